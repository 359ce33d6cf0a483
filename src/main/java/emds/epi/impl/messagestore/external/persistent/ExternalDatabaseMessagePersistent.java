/*
 * Persistent form of an external database message. Its stored content is the serialized entry list
 * and database reference, and the database rows are read only when content is requested. A message
 * is either built by the persistent builder with everything in hand, or created empty and filled
 * through initializeFromExternal, which loads the stored entries at once. checkDataState is the
 * lazy loader that the data accessors call, and it returns at once when dataEntries is set.
 * Content, connections and exports then work as in the memory variant.
 */
package emds.epi.impl.messagestore.external.persistent;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.DatabaseConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.message.ContentReader;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.DBMessageBuilder;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.DataEntrySource;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageFactory;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.messagestore.external.DatabaseDOM;
import emds.epi.impl.messagestore.external.ExternalDatabaseMessage;
import emds.epi.impl.messagestore.external.ExternalStructuredValue;
import emds.epi.impl.messagestore.persistent.PersistentMessage;
import emds.epi.impl.messagestore.persistent.PersistentMessageFactory;
import emds.mapping.data.StructuredValue;
import emds.util.LocalizedStringRepository;
import emds.util.MessageCheckSum;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Persistent message whose content is read from an external database.
 */
public class ExternalDatabaseMessagePersistent extends PersistentMessage implements ExternalDatabaseMessage {
    private static final long serialVersionUID = 1L;

    protected String messageIdentifier;
    protected QName messageType;

    /**
     * Transient, restored by checkDataState from the stored content rather than by Java
     * serialization of this object.
     */
    protected transient Reference<DatabaseEnvironmentEntry> databaseReference;
    protected transient List<DataEntrySource> dataEntries;


    /**
     * Used by the persistent builder; with non-null entries, checkDataState never reads the store
     * for this instance.
     */
    public ExternalDatabaseMessagePersistent(Reference<DatabaseEnvironmentEntry> databaseReference,
                                             String id,
                                             QName messageType,
                                             List<DataEntrySource> dataEntries,
                                             MessageProperties messageProperties) {
        this.databaseReference = databaseReference;
        this.messageIdentifier = id;
        this.messageType = messageType;
        this.dataEntries = dataEntries;
        this.messageProperties = messageProperties;
    }

    /**
     * Creates an empty message; the identifier must be set before any data accessor runs, since
     * checkDataState looks up the store by it.
     */
    public ExternalDatabaseMessagePersistent() {
    }

    /**
     * {@inheritDoc}
     */
    public void initializeFromExternal(String messageID, QName messageType,
                                       MessageProperties properties)
            throws EpiBaseException {
        this.messageIdentifier = messageID;
        this.messageType = messageType;
        this.messageProperties = properties;
        // Loads the entries right away, so unreadable content fails here instead of on first use.
        checkDataState();
    }

    /**
     * Loads the data entries and the database reference from the stored content if not loaded yet.
     */
    public void checkDataState() throws EpiBaseException {
        ContentReader reader = null;
        ObjectInputStream in = null;
        // Loaded state hangs on dataEntries alone; databaseReference is assigned before it during
        // loading.
        if (dataEntries != null) return;
        MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        // The factory holding this identifier must be a PersistentMessageFactory, or the cast
        // fails.
        PersistentMessageFactory messageFactory = (PersistentMessageFactory) msgStore.getMessageFactory(messageIdentifier);
        reader = messageFactory.getContentReader(messageIdentifier);
        try {
            in = new ObjectInputStream(reader.getInputChannel(InputStream.class));
            // The read order must match the write order in the persistent DatabaseMessageBuilder:
            // entries first, then the database reference. dataEntries is set only once both are
            // read, so a failed read is retried on the next call.
            List<DataEntrySource> entries = (List<DataEntrySource>) in.readObject();
            databaseReference = (Reference<DatabaseEnvironmentEntry>) in.readObject();
            dataEntries = entries;
            in.close();
        } catch (Exception e) {
            throw new TechnicalException(e, false);
        } finally {
            // The reader is finished whether the read succeeds or throws.
            reader.finish();
        }


    }

    public Connection getDatabaseConnection() throws EpiBaseException {
        // The reference is null until the stored content is read, so it is loaded first.
        checkDataState();
        LandscapeDirectory landscape = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
        DatabaseConnectionFactory databaseFactory = landscape.getConnectionFactory(databaseReference, DatabaseConnectionFactory.class);
        return databaseFactory.getConnection(true);
    }

    public List<DataEntrySource> getDataEntries() throws EpiBaseException {
        checkDataState();
        return (dataEntries);
    }

    /**
     * {@inheritDoc}
     */
    public <T extends ContentRepresentation> T intGetContent(Class<T> clsOfContent) throws EpiBaseException {
        // Loads entries before building content, so DatabaseDOM and the structured value find
        // them.
        checkDataState();
        // Equality match as in the memory message: only DOMRepresentation and StructuredValue are
        // served, anything else gets null.
        if (clsOfContent.equals(DOMRepresentation.class)) {
            DatabaseDOM databaseDOM = new DatabaseDOM();
            try {
                databaseDOM.createFromDatabase(this);
            } catch (SQLException e) {
                throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_message_from_database:_{0}", new Object[]{this.getMessageID()}), e, true);
            }
            return clsOfContent.cast(databaseDOM);
        } else if (clsOfContent.equals(StructuredValue.class)) {
            return clsOfContent.cast(new ExternalStructuredValue(this));
        }
        return null;
    }


    public String getMessageID() {
        return this.messageIdentifier;
    }

    public Reference<DatabaseEnvironmentEntry> getDatabaseReference() throws EpiBaseException {
        // Loading on demand keeps this accessor valid for instances made by the no-argument
        // constructor.
        checkDataState();
        return databaseReference;
    }

    public QName getMessageType() {
        return this.messageType;
    }


    public boolean isStructured() {
        return true;
    }

    public String getFingerPrint()
            throws EpiBaseException {
        // MD5 without hex output, the same default as the memory variant.
        return getFingerPrint("MD5", false);
    }

    public String getFingerPrint(String alorithm, boolean asHex)
            throws EpiBaseException {
        return MessageCheckSum.getFingerprint(this, alorithm, asHex);
    }

    public Message exportMessageTo(MessageFactory factory, boolean createNewIdentifier)
            throws EpiBaseException {
        Map<String, String> prop = new HashMap<String, String>();
        DBMessageBuilder builder = null;
        try {
            // Inside the try, so a load failure still runs the finally block; builder is null then
            // and nothing is closed.
            checkDataState();
            if (this.messageProperties != null) {
                prop.putAll(this.messageProperties.getUnmodifieableMap());
            }

            // The import factory returns its own DBMessageBuilder, memory or persistent. A persistent
            // one serializes the entries again into the new message's content.
            builder = factory.getBuilderForImport(this, DBMessageBuilder.class, false, createNewIdentifier);
            builder.setDatbase(this.getDatabaseReference());
            builder.setMessageType(this.getMessageType());
            // dataEntries is non-null here because checkDataState ran above.
            for (DataEntrySource dataEntry : this.dataEntries) {
                builder.addDataEntry(dataEntry);
            }

            return builder.getMessage();
        } finally {
            if (builder != null) builder.close();
        }
    }


}
