/*
 * Builds persistent external database messages. Initialization gets a content writer from the
 * persistent message factory. getMessage writes the entry list and then the database reference
 * into that writer with Java object serialization, and returns an
 * ExternalDatabaseMessagePersistent over the same objects.
 * ExternalDatabaseMessagePersistent.checkDataState reads the objects back in the same order, so
 * both sides must change together. Properties live in the writer's property set, and close ends
 * the writer.
 */
package emds.epi.impl.messagestore.external.persistent;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.ContentWriter;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.messagestore.external.DBMessageBuilderBase;
import emds.epi.impl.messagestore.persistent.PersistentMessageFactory;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Builder for persistent external database messages; entries and database reference are serialized.
 */
public class DatabaseMessageBuilder extends DBMessageBuilderBase {

    /**
     * Null until initializeMessageBuilder runs and again after close; setMessageType, getMessage
     * and close all need it set.
     */
    private ContentWriter writer = null;


    /**
     * {@inheritDoc}
     */
    public void initializeMessageBuilder(BaseMessageFactory messageFactory,
                                         String messageIdentifier, QName messageType,
                                         Map<String, String> properties,
                                         QualityOfService qos,
                                         Date messageDate)
            throws EpiBaseException {
        super.initializeMessageBuilder(messageFactory, messageIdentifier, messageType, properties, qos, messageDate);

        // The factory must be a PersistentMessageFactory, or the cast throws ClassCastException.
        PersistentMessageFactory persistentFactory = (PersistentMessageFactory) messageFactory;
        // The writer receives the persistent message class's canonical name along with identifier,
        // type and date.
        writer = persistentFactory.getContentWriter(messageIdentifier, messageType, ExternalDatabaseMessagePersistent.class.getCanonicalName(), messageDate);
        // The writer's own property set is used, so appended properties are stored with the
        // content.
        this.messageProperties = writer.getMessageProperties();
        this.messageProperties.append(properties);
    }

    /**
     * Get a finished message.
     *
     * @throws EpiBaseException failded
     * @return finished message
     */
    public Message getMessage() throws EpiBaseException {
        try {
            ObjectOutputStream out = new ObjectOutputStream(writer.getOutputChannel(OutputStream.class));
            // Entries first, then database reference; both must be serializable, and any failure
            // ends up as a TechnicalException.
            out.writeObject(this.entries);
            out.writeObject(this.database);
            out.flush();
            // Flushed before finish so every byte reaches the writer's channel.
            writer.finish();
            return new ExternalDatabaseMessagePersistent(this.database, this.messageIdentifier, this.messageType, this.entries, this.messageProperties);
        } catch (Exception e) {
            throw new TechnicalException(e, false);
        }
    }

    /**
     * The stored meta data takes the new type too, so the message is found again with it.
     */
    public void setMessageType(QName messageType) throws EpiBaseException {
        super.setMessageType(messageType);
        // The writer stores the new type too, so the stored meta data and the built message agree.
        writer.setMessageType(messageType);
    }

    public void close()
            throws EpiBaseException {
        // After close the writer is null, so the builder can't be used again.
        writer.close();
        writer = null;
    }


}
