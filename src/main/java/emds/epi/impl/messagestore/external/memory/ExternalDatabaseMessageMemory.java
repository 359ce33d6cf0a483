/*
 * Holds an external database message in memory. Its content is not stored; a database reference
 * and a list of data entries describe it, and it is read from the database on request.
 * intGetContent builds either a DatabaseDOM filled from the database or an
 * ExternalStructuredValue, whose nodes open connections through getDatabaseConnection.
 * intMakePersistent and exportMessageTo both feed the database reference, type and entries into a
 * DBMessageBuilder, return the message it builds, and close the builder afterwards.
 */
package emds.epi.impl.messagestore.external.memory;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.DatabaseConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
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
import emds.epi.impl.messagestore.memory.MemoryMessage;
import emds.mapping.data.StructuredValue;
import emds.util.LocalizedStringRepository;
import emds.util.MessageCheckSum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * In-memory message whose content is read from an external database.
 */
public class ExternalDatabaseMessageMemory extends MemoryMessage implements ExternalDatabaseMessage {
    private static final long serialVersionUID = 1L;
    protected String messageIdentifier;
    protected QName messageType;
    /**
     * Transient, so Java serialization of this object keeps only identifier and type of this
     * class's fields.
     */
    protected transient Reference<DatabaseEnvironmentEntry> databaseReference;
    protected transient List<DataEntrySource> dataEntries;
    protected transient MessageProperties messageProperties;

    /**
     * Constructor.
     *
     * @param databaseReference databaseReference with infos about the database
     * @param messageType       messageType of the message
     * @param dataEntries       all entries of the message
     * @param id                messageidentifier of the new message
     * @param messageProperties properties for the message
     * @param qos quality of service
     */
    public ExternalDatabaseMessageMemory(QualityOfService qos, Reference<DatabaseEnvironmentEntry> databaseReference,
                                         String id,
                                         QName messageType,
                                         List<DataEntrySource> dataEntries,
                                         MessageProperties messageProperties) {
        // MEMORY_CACHE is read here, so messageProperties must not be null.
        super(id, messageProperties.get("MEMORY_CACHE"));
        this.databaseReference = databaseReference;
        this.messageIdentifier = id;
        this.messageType = messageType;
        this.dataEntries = dataEntries;
        this.messageProperties = messageProperties;
    }

    public Connection getDatabaseConnection() throws EpiBaseException {
        LandscapeDirectory landscape = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
        DatabaseConnectionFactory databaseFactory = landscape.getConnectionFactory(databaseReference, DatabaseConnectionFactory.class);
        // The LandscapeDirectory service resolves the stored reference to a connection factory;
        // every call yields its own connection, and ExternalStructuredNode asks for one on each
        // children lookup.
        return databaseFactory.getConnection(true);
    }

    public List<DataEntrySource> getDataEntries() throws EpiBaseException {
        // Returns the list itself, not a copy; builders fed from it in intMakePersistent or
        // exportMessageTo see later changes.
        return (dataEntries);
    }

    /**
     * {@inheritDoc}
     */
    public <T extends ContentRepresentation> T intGetContent(Class<T> clsOfContent) throws EpiBaseException {

        // Classes are matched by equality, so only DOMRepresentation and StructuredValue
        // themselves are served.
        if (clsOfContent.equals(DOMRepresentation.class)) {
            DatabaseDOM databaseDOM = new DatabaseDOM();
            try {
                // DatabaseDOM reads the data through this message; a SQLException is reported with
                // the message ID in a localized text.
                databaseDOM.createFromDatabase(this);
            } catch (SQLException e) {
                throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_message_from_database:_{0}", new Object[]{this.getMessageID()}), e, true);
            }
            return clsOfContent.cast(databaseDOM);
        } else if (clsOfContent.equals(StructuredValue.class)) {
            return clsOfContent.cast(new ExternalStructuredValue(this));
        }
        // Any other representation yields null.
        return null;
    }


    public String getMessageID() {
        return this.messageIdentifier;
    }

    public MessageProperties getProperties() {
        return this.messageProperties;
    }

    public Reference<DatabaseEnvironmentEntry> getDatabaseReference() throws EpiBaseException {
        return databaseReference;
    }

    public QName getMessageType() {
        return this.messageType;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected Message intMakePersistent()
            throws EpiBaseException {
        // The MessageStore supplies a builder with PERSISTENT quality of service for the same
        // type; the entries are handed over, not the rows they describe.
        MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        Map<String, String> prop = new HashMap<String, String>();
        DBMessageBuilder builder = null;
        try {
            if (this.messageProperties != null) {
                // Properties are copied into a plain map; a null property set leaves it empty.
                prop.putAll(this.messageProperties.getUnmodifieableMap());
            }

            builder = msgStore.getMessageBuilder(this.getMessageType(), prop, DBMessageBuilder.class, QualityOfService.PERSISTENT, false);
            builder.setDatbase(this.getDatabaseReference());
            // Order as in exportMessageTo: database, type, entries, then getMessage.
            builder.setMessageType(this.getMessageType());
            for (DataEntrySource dataEntry : this.dataEntries) {
                builder.addDataEntry(dataEntry);
            }

            return builder.getMessage();
        } finally {
            // Closed even when building throws; the persistent builder closes its content writer
            // here.
            if (builder != null) builder.close();
        }
    }


    public boolean isStructured() {
        return true;
    }

    public String getFingerPrint()
            throws EpiBaseException {
        // The default fingerprint uses MD5 without hex output.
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
            if (this.messageProperties != null) {
                prop.putAll(this.messageProperties.getUnmodifieableMap());
            }

            // The import factory returns its own DBMessageBuilder, memory or persistent.
            builder = factory.getBuilderForImport(this, DBMessageBuilder.class, false, createNewIdentifier);
            // Same order as intMakePersistent: database, then type, then each entry, then
            // getMessage.
            builder.setDatbase(this.getDatabaseReference());
            builder.setMessageType(this.getMessageType());
            for (DataEntrySource dataEntry : this.dataEntries) {
                builder.addDataEntry(dataEntry);
            }

            return builder.getMessage();
        } finally {
            if (builder != null) builder.close();
        }
    }


}
