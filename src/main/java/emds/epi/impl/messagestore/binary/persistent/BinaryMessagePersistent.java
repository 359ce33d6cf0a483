package emds.epi.impl.messagestore.binary.persistent;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ContentBasedMessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializerFactory;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.ContentReader;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.DelayeMessageParsingDescriptor;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageFactory;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.decl.server.message.StructuredBinaryMessageBuilder;
import emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.messagestore.MessageParseConfigMarshalling;
import emds.epi.impl.messagestore.persistent.PersistentMessage;
import emds.epi.impl.messagestore.persistent.PersistentMessageFactory;
import emds.epi.impl.messagestore.persistent.PersistentRemoteContent;
import emds.epi.impl.util.ResourceHelper;
import emds.util.MessageCheckSum;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**Provides methods to access binary message objects.
 */
public class BinaryMessagePersistent  extends PersistentMessage {
	private static final long serialVersionUID = 1L;
	private String messageIdentifier;
	private QName messageType;
	/**
	 * True whenever the properties contain "StructuredContentBinary", whatever its value. The
	 * stored content then begins with a marshalled parse configuration.
	 */
	private boolean isStructeredContent;
	/**
	 * The cache is not serialized and may be cleared by the garbage collector. In either case the
	 * next request parses again.
	 */
	private transient SoftReference<Message> parsedContent = null;
	
	
	
	/**
	 * Default constructor for externalization
	 */
	public BinaryMessagePersistent() {
		this.messageType = new QName("urn:emds", "binary"); 
		this.isStructeredContent = false;
	}
	/**Constructor that creates a new message with the binary.
	 * @param qos kind of qos (in memory, file-based ...)
	 * @param messageIdentifier unique identfier of the message.
	 * @param messageProperties Properties of the message.
	 * @throws EpiBaseException
	 */
	public BinaryMessagePersistent(QualityOfService qos,String messageIdentifier, MessageProperties messageProperties) throws EpiBaseException {
		this.messageType = new QName("urn:emds", "binary"); 
		initializeFromExternal(messageIdentifier, messageType, messageProperties);
		
		if (messageProperties != null) {
			if (messageProperties.containsKey("StructuredContentBinary")) {
				this.isStructeredContent = true;
			}
		}
	}
	
	/**Initializes the message from an external processor flow (i.e. origin adapter).
	 */
	@Override
	public void initializeFromExternal(String messageIdentifier,			QName messageType,MessageProperties MsgProperties) throws EpiBaseException {
		this.messageIdentifier=messageIdentifier;
		this.messageProperties = MsgProperties;
		// The flag is only ever set here, never cleared.
		if (messageProperties != null) {
			if (messageProperties.containsKey("StructuredContentBinary")) {
				this.isStructeredContent = true;
			}
		}
	}

	@Override
	public <T extends ContentRepresentation> T intGetContent(Class<T> clsOfContent) throws EpiBaseException {	
		MessageProperties props = getProperties();
		// Only an exact StreamRepresentation request lands here. It skips the configuration prefix
		// when structured, so callers see only message bytes. A missing ContentLength property
		// makes parseLong throw.
		if (clsOfContent.equals(StreamRepresentation.class)) {
			String contentLengthStr = props.get("ContentLength");
			long contentLength = Long.parseLong(contentLengthStr);
			return clsOfContent
					.cast(new PersistentStreamRepresentation(messageIdentifier,
							props.get("Content-Type"), contentLength
							, isStructeredContent,  props.get("Charset")));
		}
		else if (clsOfContent.isAssignableFrom(PersistentRemoteContent.class)) {
			MessageStore msgStore=ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);

			PersistentMessageFactory messageFactory = (PersistentMessageFactory)msgStore.getMessageFactory(messageIdentifier);			
			return clsOfContent.cast(new PersistentRemoteContent(messageFactory.getContentReader(messageIdentifier)) {
				@Override
				public void prepareExport(MessageProperties properties) throws EpiBaseException {
					super.prepareExport(properties);
					// The receiving builder tells binary and structured content by these keys.
					properties.put("isBinary", "true");
					if (isStructeredContent)
						properties.put("isStructured", "true");
				}
			});
		}  else if (isStructeredContent) {
			return parseMessageOnDemand(clsOfContent);
		}

		return null;
	}

	/**Internal method that reads the stream representation of this content.
	 */
	private StreamRepresentation getPlainStreamRepresentation()
			throws EpiBaseException {
		MessageProperties props = getProperties();
		String contentLengthStr = props.get("ContentLength");
		long contentLength = Long.parseLong(contentLengthStr);
		// No skip here: parseMessageOnDemand reads the configuration prefix itself from this
		// stream.
		return new PersistentStreamRepresentation(messageIdentifier,props.get("Content-Type"), contentLength, false,
				props.get("Charset"));

	}
	/**Loads a structured stream from the message content
	 */
	@SuppressWarnings("unchecked")
	private <T extends ContentRepresentation> T parseMessageOnDemand(Class<T> representation) throws EpiBaseException {				
		
		// The caller's QoS is saved because deserialization below switches to VOLATILE. The
		// finally block always restores it, even on failure.
		QualityOfService qosCurrent = RuntimeContext.obtainContext().getQualityOfService();
		StreamRepresentation streamRep = getPlainStreamRepresentation();
		// The stream is opened before the cache check. On a cache hit it is closed unread in the
		// finally block.
		InputStream  input = streamRep.getStream();
		boolean needClose=true;
		try {
			// Only the cache access is synchronized, so two threads may parse at the same time.
			// The last result stored wins.
			synchronized (this) {
				if (parsedContent != null) {
					Message msg = parsedContent.get();
					if (msg != null) {
						return msg.getContent(representation);
					}
				}
			}
			
			// Reading the configuration leaves the input positioned at the first message byte.
			DelayeMessageParsingDescriptor messageDescriptor =MessageParseConfigMarshalling.getInstance().readFromExternal(input);
			
			MessageSerializerFactory serializerFactory = MessageSerializerFactoryImpl.getInstance();
			RuntimeContext.obtainContext().setQualityOfService(QualityOfService.VOLATILE);

			@SuppressWarnings("rawtypes")
			MessageDeSerializer messageDeSerializer =	serializerFactory.createMessageDeSerializer(messageDescriptor.getOwnerScenario(), messageDescriptor.getConfiguration(), false);
		

			if (messageDeSerializer instanceof ContentBasedMessageDeSerializer<?>) {
				ContentBasedMessageDeSerializer deferredMessageDeSerializer = (ContentBasedMessageDeSerializer)  messageDeSerializer;
				
				//Test representation and try to read only the asked representation
				T content;
				// A content-based deserializer may build just the requested representation from
				// the stream. When it returns one, it keeps using the input, so neither the input
				// nor streamRep is closed here.
				content = (T)deferredMessageDeSerializer.getContent(representation, streamRep, input);
				if (content != null) {
					needClose = false;
					return content;
				}
			}
						
			//Parse message and read it from memory
			Map<String, String> messageProps = new HashMap<>(getProperties().getUnmodifieableMap());
			// Applied to a copy; the message's own properties are left unchanged.
			messageProps.put("MEMORY_CACHE", "disabled");		
		
			// Full parse as a fallback; the result is cached softly for later requests.
			Message msg = messageDeSerializer.createMessageFromStream(input, messageProps, isMassData());
			synchronized (this) {
				parsedContent = new SoftReference<>(msg);
			}
			  
			return msg.getContent(representation);
		}finally {
			if (needClose) {
				ResourceHelper.close(input);
				ResourceHelper.close(streamRep);
			}
			RuntimeContext.obtainContext().setQualityOfService(qosCurrent);
		}
	}

	/**Returns the unique identifier of the message
	 */
	@Override
	public String getMessageID() {
		return messageIdentifier;
	}

	/**Returns the EMDS-specific message type of this message it is always "urn:emds#binary"
	 */
	@Override
	public QName getMessageType() {
		return messageType;
	}
	/**Returns if this binary message can be parsed into a structure or not.
	 * @return True if the message can be parsed.
	 */
	public boolean isStructured() {
		return isStructeredContent;
	}
	/**Calculates the md5-hash only for this message.
	 */
	@Override
	public String getFingerPrint() throws EpiBaseException{
	  // MD5 without the hex flag.
	  return getFingerPrint("MD5", false);
	}

	/**
	 *Calculates the fingerprint of this message with the given algorithm.
	 *@param alorithm an algorithm name e.g. MD5
	 *@param asHex passed on to the checksum calculation as hex flag
	 *@return the fingerprint of this message.
	 */
	public String getFingerPrint(String alorithm, boolean asHex)throws EpiBaseException{

		return MessageCheckSum.getFingerprint(this,alorithm,asHex);

	}
	/**Creates an exact (binary) copy of this message on a factory
	 */
	@Override
	public Message exportMessageTo(MessageFactory factory, boolean createNewIdentifier) throws EpiBaseException {		
		MessageStore msgStore=ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		PersistentMessageFactory messageFactory = (PersistentMessageFactory)msgStore.getMessageFactory(messageIdentifier);
		ContentReader contentReader = messageFactory.getContentReader(messageIdentifier);
		InputStream in = contentReader.getInputChannel(InputStream.class);
		MessageBuilder builder = null;
		try {
			if (isStructured()) {
				builder = factory.getBuilderForImport(this, StructuredBinaryMessageBuilder.class,contentReader.isMassdata(), createNewIdentifier);
				// Reading the configuration from the stored stream leaves the input at the message
				// data. The builder writes the configuration back ahead of that data.
				DelayeMessageParsingDescriptor delayedParseConfiguration = MessageParseConfigMarshalling.getInstance().readFromExternal(in);
				((StructuredBinaryMessageBuilder)builder).loadStructuredMessage(getProperties().get("Content-Type"), in,delayedParseConfiguration);
			}else {
				builder = factory.getBuilderForImport(this, BinaryMessageBuilder.class,contentReader.isMassdata(), createNewIdentifier);
				((BinaryMessageBuilder)builder).loadBinaryMessage(getProperties().get("Content-Type"), in);
			}
			
			return builder.getMessage();
		}finally {
			// The reader is finished and the builder closed on success and on failure. The builder
			// stays null if getBuilderForImport throws.
			if (contentReader != null)
				contentReader.finish();
			if (builder != null)
				builder.close();
		}		
	}
	/**Returns true.
	 */
	@Override
	public boolean isBinary() {
		return true;
	}	
	/**Returns true if this message is mass-data
	 */
	@Override
	public boolean isMassData() {
		// Mass data is decided only by the identifier prefix. The identifier is null after the
		// default constructor until it is initialized.
		return messageIdentifier.startsWith("ptree");
	}	
}
