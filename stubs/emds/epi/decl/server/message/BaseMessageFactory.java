// Stand-in for the server platform's class emds.epi.decl.server.message.BaseMessageFactory.
package emds.epi.decl.server.message;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.impl.util.ClassLoaderHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;

/**
 * Common part of the message factories. Configured from its {@code <MessageFactory>} element:
 * <ul>
 * <li>attribute {@code prefix} (required): the namespace prefix of the ids of its messages;</li>
 * <li>attribute {@code alwaysApplicable} ("true"/"false", default false), read by subclasses to
 * accept requests of another quality of service;</li>
 * <li>children {@code <MessageBuilder class="..."/>}: the builder classes this factory serves,
 * in order; a request for a builder interface is served by the first class implementing it.</li>
 * </ul>
 * Message ids are {@code prefix + ":" + suffix}; the suffix is a random UUID, which has no ':'
 * and stays unique across restarts and nodes.
 */
public abstract class BaseMessageFactory implements MessageFactory, ConfigurableObject {

    public static final String ATTRIBUTE_PREFIX = "prefix";
    public static final String ATTRIBUTE_ALWAYS_APPLICABLE = "alwaysApplicable";
    public static final String ELEMENT_MESSAGE_BUILDER = "MessageBuilder";

    /** Accept requests whatever their quality of service (evaluated by the subclasses). */
    protected boolean alwaysApplicable = false;

    private final QualityOfService qualityOfService;
    private String prefix;
    private List<Class<? extends MessageBuilder>> builderClasses = Collections.emptyList();

    protected BaseMessageFactory(QualityOfService qualityOfService) {
        this.qualityOfService = qualityOfService;
    }

    @Override
    public void loadConfiguration(ConfigurationElement element) throws Exception {
        String configuredPrefix = element.getAttribute(ATTRIBUTE_PREFIX);
        if (configuredPrefix == null || configuredPrefix.trim().isEmpty()) {
            throw new ConfigurationException("attribute " + ATTRIBUTE_PREFIX
                    + " not configured for message factory " + getClass().getName());
        }
        prefix = configuredPrefix.trim();
        alwaysApplicable = Boolean.parseBoolean(
                element.getAttribute(ATTRIBUTE_ALWAYS_APPLICABLE, "false").trim());

        List<Class<? extends MessageBuilder>> classes = new ArrayList<Class<? extends MessageBuilder>>();
        for (ConfigurationElement builderElement : element.getChildElements(ELEMENT_MESSAGE_BUILDER)) {
            classes.add(ClassLoaderHelper.loadClass(builderElement, MessageBuilder.class));
        }
        builderClasses = classes;
    }

    @Override
    public String getFactoryNamespacePrefix() {
        return prefix;
    }

    /**
     * True when one of the configured builder classes implements the requested interface. The
     * subclasses check quality of service and mass data before calling this.
     */
    @Override
    public boolean isApplicable(QName messageType, Class<? extends MessageBuilder> builderInterface,
            QualityOfService qualityOfService, boolean optimizeForMassData) {
        return findBuilderClass(builderInterface) != null;
    }

    /**
     * Creates the first configured builder class implementing the interface and initializes it
     * with a new message id; null when no configured class implements it.
     */
    @Override
    public <T extends MessageBuilder> T getMessageBuilder(QName messageType, Map<String, String> properties,
            Class<T> builderInterface, QualityOfService qualityOfService, boolean optimizeForMassData)
            throws EpiBaseException {
        Class<? extends T> builderClass = findBuilderClass(builderInterface);
        if (builderClass == null) {
            return null;
        }
        T builder = createBuilder(builderClass);
        builder.initializeMessageBuilder(this, getNewMessageIdentifier(), messageType, properties,
                qualityOfService, new Date());
        return builder;
    }

    @Override
    public <T extends MessageBuilder> T getBuilderForImport(Message message, Class<T> builderInterface,
            boolean optimizeForMassData, boolean createNewIdentifier) throws EpiBaseException {
        Class<? extends T> builderClass = findBuilderClass(builderInterface);
        if (builderClass == null) {
            throw new TechnicalException("message factory " + prefix + " has no builder for "
                    + builderInterface.getName(), false);
        }
        String messageIdentifier = createNewIdentifier
                ? getNewMessageIdentifier()
                : newMessageIdentifierForImport(message.getMessageID());
        Map<String, String> properties = new HashMap<String, String>();
        MessageProperties sourceProperties = message.getProperties();
        if (sourceProperties != null) {
            properties.putAll(sourceProperties.getUnmodifieableMap());
        }
        T builder = createBuilder(builderClass);
        builder.initializeMessageBuilder(this, messageIdentifier, message.getMessageType(), properties,
                qualityOfService, new Date());
        return builder;
    }

    /** A new id of this factory: prefix, ':', and a suffix without ':'. */
    public String getNewMessageIdentifier() {
        return prefix + ":" + UUID.randomUUID();
    }

    /**
     * The id an imported copy of the given message gets in this factory: the same id for the same
     * source, in this factory's namespace (the source's ':' become '_').
     */
    protected String newMessageIdentifierForImport(String messageIdentifier) {
        return prefix + ":" + messageIdentifier.replace(':', '_') + "/imp";
    }

    @Override
    public boolean isMessageAvailable(String messageReference) throws EpiBaseException {
        return getMessageByReference(messageReference) != null;
    }

    /** Copies the message into this factory under its import id and returns that id. */
    @Override
    public String importMessage(Message message) throws EpiBaseException {
        return message.exportMessageTo(this, false).getMessageID();
    }

    private <T extends MessageBuilder> Class<? extends T> findBuilderClass(Class<T> builderInterface) {
        for (Class<? extends MessageBuilder> builderClass : builderClasses) {
            if (builderInterface.isAssignableFrom(builderClass)) {
                return builderClass.asSubclass(builderInterface);
            }
        }
        return null;
    }

    private <T extends MessageBuilder> T createBuilder(Class<? extends T> builderClass) throws TechnicalException {
        try {
            return builderClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new TechnicalException("failed to create message builder " + builderClass.getName(), e, false);
        }
    }
}
