/*
 * Creates, locates and removes persistent messages whose metadata, properties and content are kept
 * by a configured ContentProvider. loadConfiguration must run first, because it sets the provider,
 * the ContentReader and ContentWriter classes with their properties, and the mass-data flag. Each
 * reader or writer request creates a fresh instance of the configured class and initializes it
 * with the provider, the message metadata and the configured properties. Message objects are
 * rebuilt by loading the stored class name and handing it the reference, type and properties.
 * Removal goes through a writer for regular messages and through the provider alone for
 * identifiers it does not report as available.
 */
package emds.epi.impl.messagestore.persistent;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.ContentProvider;
import emds.epi.decl.server.message.ContentReader;
import emds.epi.decl.server.message.ContentWriter;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.util.LocalizedStringRepository;
import emds.util.PropertyReader;

import java.util.Date;
import java.util.Properties;

import javax.xml.namespace.QName;

public class PersistentMessageFactory extends BaseMessageFactory implements ConfigurableObject {

    /**
     * Names of the child elements and the attribute that loadConfiguration reads from the
     * factory's configuration element.
     */
    static final String ELEMENT_PERSISTENCE = "persistence";
    static final String ELEMENT_CONTENT_READER = "contentReader";
    static final String ELEMENT_CONTENT_WRITER = "contentWriter";
    static final String ATTRIBUTE_SUPPORTS_MASSDATA = "supportsMassData";
    /**
     * Set only by loadConfiguration; every metadata, property, availability and removal call in
     * this class goes through it.
     */
    private ContentProvider contentProvider;
    /**
     * Instantiated with newInstance on every reader request, so the configured class needs an
     * accessible no-argument constructor.
     */
    private Class<ContentReader> contentReaderClass;
    protected Properties contentReaderProps;
    private Class<ContentWriter> contentWriterClass;
    protected Properties contentWriterProps;
    /**
     * Parsed from the supportsMassData attribute; isApplicable only accepts requests whose
     * mass-data flag equals this value.
     */
    private boolean supportsMassData;

    public PersistentMessageFactory() {
        super(QualityOfService.PERSISTENT);
    }

    /**
     * Writes the metadata record for a new message first, so the writer is initialized with the
     * metadata the provider actually stored.
     */
    public ContentWriter getContentWriter(String messageIdentifier, QName messageType, String className, Date date)
            throws EpiBaseException {
        ContentWriter contentWriter = null;
        try {
            contentWriter = contentWriterClass.newInstance();
        } catch (Exception e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_content_reader_for_message:_{0}", new Object[]{messageIdentifier}), e, false);
        }
        MessageMetaData metaData = contentProvider.writeMetaData(messageIdentifier, messageType, className, date);
        contentWriter.initialize(contentProvider, metaData, contentWriterProps);
        return contentWriter;
    }

    /**
     * Builds a writer for a message whose metadata already exists, without writing metadata again;
     * removeMessage relies on this.
     */
    public ContentWriter getForMessage(MessageMetaData metaData) throws EpiBaseException {
        ContentWriter contentWriter = null;
        try {
            contentWriter = contentWriterClass.newInstance();
        } catch (Exception e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_content_reader_for_message:_{0}", new Object[]{metaData.getMessageIdentifier()}), e, false);
        }
        contentWriter.initialize(contentProvider, metaData, contentWriterProps);
        return contentWriter;
    }

    /**
     * With null metadata this delegates to the single-argument overload, which loads the metadata
     * by identifier and passes no message properties.
     */
    public ContentReader getContentReader(String messageIdentifier, MessageMetaData metaData,
            MessageProperties messageProperties) throws EpiBaseException {
        ContentReader contentReader = null;
        if (metaData == null) {
            return getContentReader(messageIdentifier);
        }
        try {
            contentReader = contentReaderClass.newInstance();
        } catch (Exception e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_content_reader_for_message:_{0}", new Object[]{messageIdentifier}), e, false);
        }
        contentReader.initialize(contentProvider, metaData, contentReaderProps, messageProperties);
        return contentReader;
    }

    /**
     * Loads the metadata from the provider and initializes the reader with null message
     * properties.
     */
    public ContentReader getContentReader(String messageIdentifier) throws EpiBaseException {
        MessageMetaData metaData = contentProvider.loadMetaData(messageIdentifier);
        ContentReader contentReader = null;
        try {
            contentReader = contentReaderClass.newInstance();
        } catch (Exception e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_content_reader_for_message:_{0}", new Object[]{messageIdentifier}), e, false);
        }
        contentReader.initialize(contentProvider, metaData, contentReaderProps, null);
        return contentReader;
    }

    public ContentProvider getPersistenceProvider() {
        return contentProvider;
    }

    /**
     * Loads the class through this factory's class loader and casts it to PersistentMessage; a
     * missing class, a failed instantiation or a wrong type all end up as the same
     * TechnicalException.
     */
    public Message createMessageFromData(String messageClass, String messageReference, QName messageType,
            MessageProperties messageProperties) throws EpiBaseException {
        try {
            PersistentMessage message = (PersistentMessage) getClass().getClassLoader().loadClass(messageClass).newInstance();
            message.initializeFromExternal(messageReference, messageType, messageProperties);
            return message;
        } catch (Exception e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_message_class"), e, false);
        }
    }

    /**
     * Rebuilds a message from its stored class name and type plus its freshly loaded properties.
     */
    public Message getMessageByReference(String messageReference) throws EpiBaseException {
        MessageMetaData metaData = contentProvider.loadMetaData(messageReference);
        return createMessageFromData(metaData.getClassName(), messageReference, metaData.getMessageType(),
                contentProvider.loadProperties(messageReference, null));
    }

    /**
     * The mass-data flag must match exactly. For example, a factory configured with
     * supportsMassData="true" rejects a request with optimizeForMassData false, even for
     * PERSISTENT. The quality-of-service check is skipped only when alwaysApplicable is set.
     */
    @Override
    public boolean isApplicable(QName msgType, Class<? extends MessageBuilder> builderInterface,
        QualityOfService qualityOfService, boolean optimizeForMassData) {
        if (optimizeForMassData != supportsMassData) {
            return false;
        }
        if (!alwaysApplicable && (qualityOfService != QualityOfService.PERSISTENT)) {
            return false;
        }
        return super.isApplicable(msgType, builderInterface, qualityOfService, optimizeForMassData);
    }

    /**
     * Checks are nested in order: persistence, then contentReader, then contentWriter, then the
     * supportsMassData attribute. The first missing one raises a ConfigurationException.
     * contentReader and contentWriter are read as children of the factory element, not of
     * persistence. The attribute must be non-empty, and only "true" in any letter case enables
     * mass data, so "yes" gives false.
     */
    @Override
    public void loadConfiguration(ConfigurationElement element) throws Exception {
        super.loadConfiguration(element);

        ConfigurationElement persistence = element.getChild(ELEMENT_PERSISTENCE);
        if (persistence != null) {
            contentProvider = ClassLoaderHelper.loadTypedClassFromConfiguration(persistence,
                    ContentProvider.class);
            ConfigurationElement elementContentReader = element.getChild(ELEMENT_CONTENT_READER);
            if (elementContentReader != null) {
                contentReaderClass = ClassLoaderHelper.loadClass(elementContentReader, ContentReader.class);
                contentReaderProps = PropertyReader.readProperties(elementContentReader);
                ConfigurationElement elementContentWriter = element.getChild(ELEMENT_CONTENT_WRITER);
                if (elementContentWriter != null) {
                    contentWriterClass = ClassLoaderHelper.loadClass(elementContentWriter, ContentWriter.class);
                    contentWriterProps = PropertyReader.readProperties(elementContentWriter);
                    String massData = element.getAttribute(ATTRIBUTE_SUPPORTS_MASSDATA, null);
                    if ((massData == null) || (massData.length() == 0)) {
                        throw new ConfigurationException(LocalizedStringRepository.get("exception.attribute_{0}_not_configured_in_the_configuration", new Object[]{ATTRIBUTE_SUPPORTS_MASSDATA}));
                    }
                    supportsMassData = massData.equalsIgnoreCase("true");
                } else {
                    throw new ConfigurationException(LocalizedStringRepository.get("exception.{0}_not_configured_in_the_configuration",
                            new Object[]{ELEMENT_CONTENT_WRITER}));
                }
            } else {
                throw new ConfigurationException(LocalizedStringRepository.get("exception.{0}_not_configured_in_the_configuration",
                        new Object[]{ELEMENT_CONTENT_READER}));
            }
        } else {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.{0}_not_configured_in_the_configuration",
                    new Object[]{ELEMENT_PERSISTENCE}));
        }
    }

    /**
     * Locks the message for the token's process instance through the registered MessageStore's
     * lock and passes the instance's referenced messages along.
     */
    public void checkAndSetReferer(Message message, ProcessToken token) throws EpiBaseException {
        MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        MessageLock messageLock = messageStore.getMessageLock();
        ProcessInstance processInstance = token.getProcessInstance();
        messageLock.lockMessage(processInstance.getProcessIdentifier(), 2, message, processInstance.getReferencedMessages());
    }

    public MessageProperties getMessageProperties(String messageReference) throws EpiBaseException {
        return contentProvider.loadProperties(messageReference, null);
    }

    /**
     * Replaces everything up to the first colon with this factory's namespace prefix and appends
     * "/imp". With prefix P, "x:123" becomes "P:123/imp". An identifier without a colon is kept
     * whole, because indexOf returns -1 and substring(0) is the full string.
     */
    protected String newMessageIdentifierForImport(String messageIdentifier) {
        int idx = messageIdentifier.indexOf(":");
        return getFactoryNamespacePrefix() + ":" + messageIdentifier.substring(idx + 1) + "/imp";
    }

    public boolean isMessageAvailable(String messageIdentifier) throws EpiBaseException {
        return contentProvider.isMessageAvailable(messageIdentifier);
    }

    /**
     * An identifier counts as imported when the provider has a message under its derived import
     * identifier.
     */
    public boolean isMessageImported(String messageIdentifier) throws EpiBaseException {
        return contentProvider.isMessageAvailable(newMessageIdentifierForImport(messageIdentifier));
    }

    /**
     * For a message the provider reports as available, the writer removes the content before the
     * provider removes the metadata, since the writer is built from that metadata. Any other
     * identifier is handed to removeMessageForId.
     */
    public void removeMessage(String messageIdentifier) throws EpiBaseException {
        if (contentProvider.isMessageAvailable(messageIdentifier)) // standard
        {
            MessageMetaData metaData = contentProvider.loadMetaData(messageIdentifier);
            ContentWriter contentWriter = getForMessage(metaData);
            contentWriter.removeMessage();
            contentProvider.removeMessage(metaData);
        } else // import or reference
         {
            contentProvider.removeMessageForId(messageIdentifier);
        }
    }

    public MessageMetaData getMessageMetaData(String messageIdentifier) throws EpiBaseException {
        return contentProvider.loadMetaData(messageIdentifier);
    }

}
