package emds.epi.impl.messagestore.binary.memory;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ContentBasedMessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializerFactory;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.DelayeMessageParsingDescriptor;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageFactory;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.RemoteContent;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.decl.server.message.StructuredBinaryMessageBuilder;
import emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.messagestore.memory.MemoryMessage;
import emds.epi.impl.util.ResourceHelper;
import emds.util.MessageCheckSum;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Implementation of a message in the memory store
 *
 */
public class BinaryMessageMemory extends MemoryMessage
{
	private static final long serialVersionUID = 1L;

	/**
	 * The message identifier
	 */
	private String messageIdentifier;
	
	/**
	 * The message type
	 */
	private QName messageType;
	
	/**
	 * The message properties
	 */
	private MessageProperties messageProperties;
	
	/**
	 * The data, might be null for persistent messages!
	 */
    private transient byte[] data;
    
    /**
     * Its presence makes the message structured. Representations other than stream and remote
     * content can then be parsed from the bytes on demand.
     */
    private transient DelayeMessageParsingDescriptor delayedParseConfiguration;
    
    /**
     * Weak, so the parsed message can be collected and parsed again later.
     */
    private transient WeakReference<Message> parsedContent;

	
    /**
     * Constructor for non persistent messages
     * 
     * @param messageIdentifier
     *     The message identifier
     * 
     * @param messageType
     * 		The message type
     * 
     * @param messageProperties
     * 		The set of properties
     * 
     * @param data
     * 		The content of the message
     */
	public BinaryMessageMemory(String messageIdentifier, QName messageType, 
			MessageProperties messageProperties, byte[] data)
	{
		// The MEMORY_CACHE property is handed to the base class. The parse below sets it to
		// "disabled" on the parsed copy.
		super(messageIdentifier, messageProperties.get("MEMORY_CACHE"));
		
		this.messageIdentifier = messageIdentifier;
		this.messageProperties = messageProperties;
		// Without a type the message is typed {urn:emds}binary.
		this.messageType = (messageType != null) ? messageType : new QName("urn:emds", "binary");
		this.data = data;
	}
	
	public BinaryMessageMemory(String messageIdentifier, QName messageType, 
			MessageProperties messageProperties, byte[] data, 
			DelayeMessageParsingDescriptor delayedParseConfiguration)
	{
		this(messageIdentifier, messageType, messageProperties, data);
		this.delayedParseConfiguration = delayedParseConfiguration;
	}

	/**
	 * Gets the requested representation
	 * @param clsOfContent
	 * 		The class of the requested representation 
	 * @return
	 * 		The requested representation, null if the representation isn't supported
	 * 
	 * @throws EpiBaseException
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends ContentRepresentation> T intGetContent(Class<T> clsOfContent) throws EpiBaseException 
	{
		
		if (clsOfContent.equals(StreamRepresentation.class)) 
		{
			// Stream and remote representations are always served from the raw bytes, whether or
			// not the message is structured.
			return clsOfContent.cast(new VolatileStreamRepresentation(messageProperties.get("Content-Type"), data, messageProperties.get("Charset")));
		}else if (clsOfContent.equals(RemoteContent.class)) 
		{
			return clsOfContent.cast(new BinaryRemoteContent(data, messageProperties.get("Content-Type"), delayedParseConfiguration));
		}else if (delayedParseConfiguration != null)
		{
			//This part can be used to parse/deserialized the message properly in case of a structured message
			return parseMessageOnDemand(clsOfContent);
		} else
		{
			return null;
		}
	}
	
	
	/**
	 * Parses a binary message on demand
	 * 
	 * @param representation
	 * 		The representation which should be loaded
	 * @return
	 * 		The message, might be null, if the message couldn't be parsed
	 */
	@SuppressWarnings("unchecked")
	private <T extends ContentRepresentation> T parseMessageOnDemand(Class<T> representation)
	throws EpiBaseException
	{
		// The caller's quality of service is saved here and restored in finally, because parsing
		// switches the context to VOLATILE.
		QualityOfService qosCurrent = RuntimeContext.obtainContext().getQualityOfService();
		//Parsing on demand!
		StreamRepresentation streamRep = getContent(StreamRepresentation.class);
		
		InputStream input = streamRep.getStream();
		boolean needClose = true;
		
		try
		{
			//check if the message was already once parsed and cashed
			synchronized (this)
			{
				// The lock covers only the cache read and write, not the parse. Two threads can
				// therefore parse at the same time, and the later write replaces the cached
				// reference.
				if (parsedContent != null)
				{
					Message cachedMsg = parsedContent.get();
					if (cachedMsg != null)
					{
						return cachedMsg.getContent(representation);
					}
				}
			} //end synchronized
			
			//Now try to create a right message deserializer to do the job
			MessageSerializerFactory serializerFactory = MessageSerializerFactoryImpl.getInstance();
			//All parsing must used volatile mode
			RuntimeContext.obtainContext().setQualityOfService(QualityOfService.VOLATILE);
			
			MessageDeSerializer messageDeSerializer = 
					serializerFactory.createMessageDeSerializer(delayedParseConfiguration.getOwnerScenario(), 
												delayedParseConfiguration.getConfiguration(), false);
			
			//Check if the serializer is context aware, and can optimized deserialization on demand
			if (messageDeSerializer instanceof ContentBasedMessageDeSerializer)
			{
				ContentBasedMessageDeSerializer deferredMessageDeSerializer = (ContentBasedMessageDeSerializer)messageDeSerializer;
				//Try a faster version of the parsing
				T content = (T)deferredMessageDeSerializer.getContent(representation, streamRep, input);
				if (content != null)
				{
					// The returned content keeps using the stream, so it must not be closed in
					// finally.
					needClose = false;
					return content;
				}
			}
			
			//Now do a regular parsing!
			Map<String, String> messageProps = new HashMap<String, String>(this.getProperties().getUnmodifieableMap());
			//disable the memory cache of the parsed message, it is only weakly cached below
			messageProps.put("MEMORY_CACHE", "disabled");
			// The cache was disabled above so the parsed message is held only through the weak
			// reference.
			Message msg = messageDeSerializer.createMessageFromStream(input, messageProps, this.isMassData());
			
			//soft cache the message
			synchronized (this)
			{
				this.parsedContent = new WeakReference<Message>(msg);
			}
			
			return msg.getContent(representation);
		}finally
		{
			if (needClose)
			{
				ResourceHelper.close(input);
				ResourceHelper.close(streamRep);
			}
			RuntimeContext.obtainContext().setQualityOfService(qosCurrent);
		}	
	}
    
	/**
     * Returns the message identifier
     * 
     * @return the message identifier
     */
    @Override
    public String getMessageID()
    {
    	return messageIdentifier;
    }
    
    /**
     * Gets the message type name
     * 
     * @return
     * 		The message type
     */
    public QName getMessageType()
    {
    	return messageType;
    }
    
    /**
     * Gets the message properties
     * 
     * @return
     * 		The message properties, 
     */
    @Override
    public MessageProperties getProperties()
    {
    	return messageProperties;
    }
    
	/**
	 * Duplicates the message content to the persistent message store
	 * 
	 * @return
	 * 		The new persistent message
	 * 
	 * @throws EpiBaseException
	 */
	@Override
	protected Message intMakePersistent() throws EpiBaseException 
	{
		MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		
		Map<String, String> prop = new HashMap<String, String>();
		ByteArrayInputStream bIn = new ByteArrayInputStream(data);
			
		// The default "binary" is used when the message has no Content-Type property.
		String contentType = "binary";
		MessageBuilder builder = null;
		if (messageProperties.containsKey("Content-Type"))
		{
			contentType = messageProperties.get("Content-Type");
		}
			
    	try
    	{
    		prop.putAll(messageProperties.getUnmodifieableMap());
    		
    		// A structured message stays structured in the persistent store, and its parse
    		// configuration is carried over.
    		if (this.delayedParseConfiguration != null)
    		{
    			//Create a persistent message of type binary/standard
    			builder = msgStore.getMessageBuilder(new QName("urn:emds:binary", "standard"), prop, StructuredBinaryMessageBuilder.class, QualityOfService.PERSISTENT, false);
    			StructuredBinaryMessageBuilder structBuilder = (StructuredBinaryMessageBuilder)builder;
    			
    			structBuilder.loadStructuredMessage(contentType, bIn, delayedParseConfiguration);
    		}else
    		{
    			//Create a persistent message of type binary/standard
    			builder = msgStore.getMessageBuilder(new QName("urn:emds:binary", "standard"), prop, BinaryMessageBuilder.class, QualityOfService.PERSISTENT, false);
    			BinaryMessageBuilder binaryBuilder = (BinaryMessageBuilder)builder;
    			
    			//Use the builder to copy all the binary data to the persistent store
    		
    			binaryBuilder.loadBinaryMessage(contentType, bIn);
    		}
    		
       		// getMessage runs before the builder is closed in finally. The builder and the byte
       		// stream are closed even when loading fails.
       		return builder.getMessage();
    	}finally
    	{
    		if (builder != null)
    		{
    			builder.close();
    		}
			
			ResourceHelper.close(bIn);
    	}
	}
	
	 /**
     * Checks if the content is structured
     * 
     * @return
     * 		True if the content is structured, false in all other cases
     */
    public boolean isStructured()
    {	
    	return (delayedParseConfiguration != null);
    }
    
	/**
	 * Gets the fingerprint
	 * @return
	 * 		The calculated fingerprint
	 * @throws EpiBaseException
	 */
	public String getFingerPrint() throws EpiBaseException
	{
		// Uses MD5, returned as base64 rather than hex.
		return this.getFingerPrint("MD5", false);
	} 
   
	/**
	 * Generates a check sum of the message with the specified algorithm
	 * @param alorithm
	 * 		The name of algorithm, which is used for the fingerprint creation
	 * @param asHex
	 * 		True if the result should be returned as hex string, false if it should be returned as base64 string
	 * @return
	 * 		The generated fingerprint
	 */
    public String getFingerPrint(String alorithm, boolean asHex) throws EpiBaseException
    {
    	return MessageCheckSum.getFingerprint(this, alorithm, asHex);
    }
	
    /**
	 * Copies the message into the given message factory
	 * 
	 * @param factory
	 * 		The factory which receives the message
	 * @param createNewIdentifier
	 * 		True if the copy should get a new identifier
	 * @return
	 * 		The exported message
	 */
	public Message exportMessageTo(MessageFactory factory, boolean createNewIdentifier) throws EpiBaseException 
    {
    	ByteArrayInputStream bIn = new ByteArrayInputStream(data);
		// The default "binary" is used when the message has no Content-Type property.
		String contentType = "binary";
		if (messageProperties.containsKey("Content-Type"))
		{
			contentType = messageProperties.get("Content-Type");
		}
		
    	MessageBuilder builder = null;
    	try
    	{
    		if (delayedParseConfiguration != null)
    		{
    			StructuredBinaryMessageBuilder structBuilder =  factory.getBuilderForImport(this,
		    			StructuredBinaryMessageBuilder.class, false, createNewIdentifier);
		    	builder = structBuilder;
		    	structBuilder.loadStructuredMessage(contentType, bIn, delayedParseConfiguration);
    		}else
    		{
    			BinaryMessageBuilder binaryBuilder =  factory.getBuilderForImport(this,
		    			BinaryMessageBuilder.class, false, createNewIdentifier);
		    	builder = binaryBuilder;
		    
		    	//Use the builder to copy all the binary data into the target factory
		    	binaryBuilder.loadBinaryMessage(contentType, bIn);
    		}
    	
			return builder.getMessage();
    	}finally
    	{
    		if (builder != null)
    		{
    			builder.close();
    		}
    		ResourceHelper.close(bIn);
    	}
    }
    
    
    /**
	 * Checks if the message is binary
	 * 
	 * @return
	 * 		Always true
	 */
	@Override
	public boolean isBinary()
	{
		return true;
	}
}
