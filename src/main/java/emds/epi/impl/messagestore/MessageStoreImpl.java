package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.StatefulServiceImpl;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageFactory;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.util.type.XMLGregorianFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Factory for all implemented Message types like XSD, JavaBeans or CARA
 */
public class MessageStoreImpl extends StatefulServiceImpl implements MessageStore {
	/** All configured factorys as an array */
	private List<MessageFactory> m_arFactory = new ArrayList<MessageFactory>();

	/** All MessageFactorys by their namespace prefix */
	private Map<String, MessageFactory> m_mapFactory = new HashMap<String, MessageFactory>();

	/** The message list factory */
	private MessageListFactory messageListFactory = null;

	/** handle for locking this message manager */
	private MessageLock messageLock = null;

	/**
	 * Shared empty Class array handed to the superclass constructor.
	 */
	static Class[] serviceInterfaces = new Class[0];

	/** Konstante fuer Factory Element */
	public static final String ELEMENT_FACTORY = "MessageFactory";

	/** Konstante fuer Sperr Fuktionalitaet */
	public static final String ELEMENT_MESSAGE_LOCK = "MessageLock";

	public MessageStoreImpl() {
		super(serviceInterfaces);
	}

	/**
	 * Get the MessageBuilder for the message type
	 */
	@Override
	public <T extends MessageBuilder> T getMessageBuilder(QName msgType,
			Map<String, String> props, Class<T> builderInterface, boolean optimizeForMassData)
			throws EpiBaseException {
		return getMessageBuilder(msgType, props, builderInterface,
				RuntimeContext.obtainContext().getQualityOfService(),
				optimizeForMassData);
	}

	/**
	 * Get the MessageBuilder for the message type
	 */
	@Override
	public <T extends MessageBuilder> T getMessageBuilder(QName msgType,
			Map<String, String> props, Class<T> builderInterface,
			QualityOfService qualityOfService, boolean optimizeForMassData)
			throws EpiBaseException {
		try {
			// Without props a new map is created with only ORIGINATOR. A given map is modified in
			// place, so it must be mutable and its CREATIONDATE and CREATIONDATETIME entries are
			// overwritten.
			if (props == null) {
				props = new HashMap<String, String>();
				props.put("ORIGINATOR", "Not known");
			}

			// Add timestamp
			GregorianCalendar calendar = new GregorianCalendar();
			Date now = calendar.getTime();
			props.put("CREATIONDATE", now.toString());

			// Add timestamp in UTC-Format
			String xmlDateTime = XMLGregorianFormat.toXMLFormat(calendar);
			props.put("CREATIONDATETIME", xmlDateTime);

			// Factories are tried in configuration order and the first applicable one wins. If
			// none applies, the result is null rather than an exception.
			Iterator<MessageFactory> factoryIterator = m_arFactory.iterator();
			MessageFactory factory;
			while (factoryIterator.hasNext()) {
				factory = factoryIterator.next();
				if (factory.isApplicable(msgType, builderInterface,
						qualityOfService, optimizeForMassData)) {
					T messageBuilder = factory.getMessageBuilder(
							msgType,
							props,
							builderInterface,
							qualityOfService, 
							optimizeForMassData);
					return MessageResourceManager.ensureResourceCleanup(
							messageBuilder, builderInterface);
				}
			}
			return null;
		} catch (Exception e) {
			// Any failure, including an EpiBaseException from a factory, is wrapped in a
			// TechnicalException.
			throw new TechnicalException(e, false);
		}
	}

	/**
	 * Returns the message for the given reference
	 * 
	 * @param strMessageReference
	 *            Message reference starting with the namespace prefix
	 * @return Message specified by the reference
	 */
	@Override
	public Message getMessageByReference(String strMessageReference)
			throws EpiBaseException {
		// The namespace is everything before the last colon, e.g. "a:b:42" gives "a:b". A
		// reference without a colon makes substring throw StringIndexOutOfBoundsException.
		String strNamespace = strMessageReference.substring(
				0,
				strMessageReference
						.lastIndexOf(':'));
		if (m_mapFactory.containsKey(strNamespace)) {
			return m_mapFactory.get(strNamespace).getMessageByReference(
					strMessageReference);
		} else {
			return null;
		}
	}

	/**
	 * Checks whether the referenced message is available
	 */
	public boolean isMessageAvailable(String strMessageReference)
			throws EpiBaseException {
		// Same prefix rule as getMessageByReference. An unknown prefix gives false instead of an
		// exception.
		String strNamespace = strMessageReference.substring(0,
				strMessageReference
						.lastIndexOf(':'));
		if (m_mapFactory.containsKey(strNamespace)) {
			return m_mapFactory
					.get(strNamespace)
					.isMessageAvailable(strMessageReference);
		}
		return false;
	}

	/**
	 * Returns a concret MessageFactory
	 * 
	 * @param strNamespace
	 *            Namespace prefix that identifies the factory that should be
	 *            returned
	 * @return MessageFactory for the given namespace prefix
	 */
	public MessageFactory getMessageFactoryForPrefix(String strNamespace) {
		if (m_mapFactory.containsKey(strNamespace)) {
			return m_mapFactory.get(strNamespace);
		} else {
			return null;
		}
	}

	/**
	 * Configures internal variables and MessageFactories according to the
	 * configuration file
	 * 
	 * @param cfgService
	 *            XML Configuration for the service
	 */
	public void loadConfiguration(ConfigurationElement cfgService)
			throws Exception {
		ConfigurationElement[] cfgFactories = cfgService
				.getChildElements(ELEMENT_FACTORY);
		ConfigurationElement cfgFactory;
		MessageFactory factory;
		for (int nIdx = 0; nIdx < cfgFactories.length; nIdx++) {
			cfgFactory = cfgFactories[nIdx];
			factory = ClassLoaderHelper
					.loadTypedClassFromConfiguration(cfgFactory,
							MessageFactory.class);
			// Duplicate prefixes stay in the list but the map keeps only the last one. Lookups by
			// reference then reach only that factory, while getMessageBuilder still tries both.
			m_arFactory.add(factory);
			m_mapFactory.put(factory.getFactoryNamespacePrefix(), factory);
		}

		/* load also whe message Locking */
		ConfigurationElement cfgMessageLock = cfgService
				.getChild(ELEMENT_MESSAGE_LOCK);
		// MessageLock and MessageListFactory are mandatory. A missing element aborts after the
		// factories above are already registered.
		if (cfgMessageLock == null) {
			throw new ConfigurationException(
					"Element MessageLock not configured in messagestore");
		}
		messageLock = ClassLoaderHelper
				.loadTypedClassFromConfiguration(cfgMessageLock,
						MessageLock.class);
		
		/* load also the message list factory */
		ConfigurationElement cfgMessageList = cfgService
				.getChild("MessageListFactory");
		if (cfgMessageList == null) {
			throw new ConfigurationException(
					"Element <MessageListFactory> not configured in messagestore");
		}
		messageListFactory = ClassLoaderHelper
				.loadTypedClassFromConfiguration(cfgMessageList,
						MessageListFactory.class);

	}

	/**
	 * Returns the appropriate MessageFactory for the given prefix
	 * 
	 * @param messageIdentifier
	 *            full qualified prefix
	 * @return MessageFactory specified by the prefix
	 */
	@Override
	public MessageFactory getMessageFactory(String messageIdentifier) {
		// Same prefix rule as getMessageByReference: the text before the last colon selects the
		// factory.
		String namespace = messageIdentifier.substring(0,
				messageIdentifier
						.lastIndexOf(':'));
		if (m_mapFactory.containsKey(namespace)) {
			return m_mapFactory.get(namespace);
		} else {
			return null;
		}
	}

	/**
	 * Get the MessageStore name
	 */
	public String getName() {
		return "MessageStore";
	}

	/**
	 * Remove all residen data for this maessage tore
	 * 
	 * @param scenarioIdentifier
	 *            the identifier fo the scenario
	 * @param deploymentManager
	 *            the manager
	 * @throws EpiBaseException
	 *             in case of emegency
	 */
	@Override
	public void onUnDeploy(String scenarioIdentifier,
			DeploymentManager deploymentManager) throws EpiBaseException {
		super.onUnDeploy(scenarioIdentifier, deploymentManager);
		messageListFactory.freeAllScenarioResources(scenarioIdentifier);
	}

	/**
	 * Not implemeted yet
	 */
	public void shutdown(DeploymentManager deploymentManager)
			throws EpiBaseException {

	}

	/**
	 * Release resources at runtime
	 */
	public void releaseService() {
		// messageLock stays null until loadConfiguration has succeeded.
		if (messageLock != null) {
			messageLock.shutdown();
		}
	}

	/** {@inheritDoc} **/
	@Override
	public MessageListFactory getMessageListFactory() {
		return messageListFactory;
	}

	@Override
	public MessageLock getMessageLock() {
		// Null until loadConfiguration has loaded the configured MessageLock.
		return messageLock;
	}
}
