/*
 * Builds external database messages that stay in memory. Initialization records the type, quality
 * of service and identifier, along with a new property set. getMessage then wraps the database
 * reference and the entries gathered on the base builder into an ExternalDatabaseMessageMemory.
 * The message holds the builder's entry list itself.
 */
package emds.epi.impl.messagestore.external.memory;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.messagestore.MessagePropertiesImpl;
import emds.epi.impl.messagestore.external.DBMessageBuilderBase;

import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Builder for external database messages held in memory.
 */
public class DatabaseMessageBuilder extends DBMessageBuilderBase {
    /**
     * {@inheritDoc}
     */
    public void initializeMessageBuilder(BaseMessageFactory messageFactory,
                                         String messageIdentifier, QName messageType,
                                         Map<String, String> properties, QualityOfService qos, Date messageDate)
            throws EpiBaseException {
        super.initializeMessageBuilder(messageFactory, messageIdentifier, messageType, properties, qos, messageDate);
        // Set again after the base call, so getMessage uses this call's arguments whatever the
        // base stored.
        this.messageType = messageType;
        this.qos = qos;
        this.messageIdentifier = messageIdentifier;

        // A new property set per initialization; the memory message later reads MEMORY_CACHE from
        // it, so it must exist before getMessage.
        this.messageProperties = new MessagePropertiesImpl();
        this.messageProperties.append(properties);
    }

    /**
     * Get a finished message.
     *
     * @throws EpiBaseException failded
     * @return finished message
     */
    public Message getMessage() throws EpiBaseException {
        // The callers in the message classes call setDatbase, setMessageType and addDataEntry
        // before this, which is how database and entries get filled.
        return new ExternalDatabaseMessageMemory(qos, this.database, messageIdentifier, this.messageType, entries, this.messageProperties);
    }
}
