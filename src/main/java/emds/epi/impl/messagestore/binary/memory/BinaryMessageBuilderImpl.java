package emds.epi.impl.messagestore.binary.memory;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.DelayeMessageParsingDescriptor;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.StructuredBinaryMessageBuilder;
import emds.epi.impl.messagestore.MessagePropertiesImpl;
import emds.epi.impl.util.HTMLHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.StreamHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Memory store implementation of the message type binary
 *
 */
public class BinaryMessageBuilderImpl implements BinaryMessageBuilder, StructuredBinaryMessageBuilder
{
    /**
     * The content is held as given. getMessage hands this same array to the message without
     * copying it.
     */
    private byte[] volatileData = null;
	
	private QName messageType;
	
	private MessageProperties messageProperties;
	
	private String messageIdentifier;
	
	private long contentLength;
	
	private DelayeMessageParsingDescriptor delayedParseConfiguration;
	
	/**
	 * Initializes the builder
	 * 
	 * @param messageFactory 
	 * 		The factory which is used to create the message
	 * @param messageIdentfifier
	 * 		The identifier of the message
	 * @param properties
	 * 		The set of default properties
	 * @param qos
	 * 		The quality of service
	 * @throws EpiBaseException
	 */
	public void initializeMessageBuilder(BaseMessageFactory messageFactory, 
			String messageIdentfifier, QName messageType, Map<String, String> properties, 
			QualityOfService qos, Date date) throws EpiBaseException
	{
		// messageFactory, qos, date and messageType are not kept here. The type is set only
		// through setMessageType. This must run before setContent or a load call, because those
		// write into messageProperties.
		this.messageIdentifier = messageIdentfifier;
		this.messageProperties = new MessagePropertiesImpl();
		this.messageProperties.append(properties);
	}
	
	
	private String inferContentType(String defType)
	{
		// At least three bytes are needed for the signature checks below. Shorter content keeps
		// the given type.
		if (contentLength < 3) return defType;
		
		// Content is sniffed only when the given type is missing, ends in "binary", or is a
		// generic application type other than hl7 or EDIFACT. A specific type is kept.
		if (defType == null || 
			defType.endsWith("binary") || 
			(defType.startsWith("application") && 
			 !defType.contains("hl7") && !defType.contains("EDIFACT")))
		{
			byte b0 = volatileData[0];
			byte b1 = volatileData[1];
			byte b2 = volatileData[2];
			
			// "UNA" or "UNB" is read as EDIFACT, "MSH" as HL7 with a fixed ISO-8859-1 charset. A
			// leading '<' is tried as an XML header, then as an HTML header, and the given type is
			// kept if neither yields one.
			if (b0 == 'U' && b1 == 'N' &&
					(b2 == 'A' || b2 == 'B'))
			{
				return "text/EDIFACT";
			}else if (b0 == 'M' && b1 == 'S' &&
					b2 == 'H')
			{
				return "text/hl7; charset=ISO-8859-1";
			}else if (b0 == '<')
			{
				String contentType = XMLHelper.parseContentTypeFromHeader(volatileData);
				if (contentType != null) return contentType;
				
				contentType = HTMLHelper.parseContentTypeFromHeader(volatileData);
				if (contentType != null) return contentType;
				
			}
		}
		
		return defType;
	}
	
	/**
	 * Sets the message content
	 * 
	 * @param content
	 * 		The byte array to be used as message content
	 */
	public void setContent(String contentType, byte[] content)
	throws EpiBaseException
	{
		this.volatileData = content;
		this.contentLength = content.length;
		
    		contentType = inferContentType(contentType);
    		messageProperties.put("ContentLength", Integer.toString(content.length));
    		// A Content-Type already present in the properties wins over the given or inferred
    		// type.
    		if (contentType != null && !messageProperties.containsKey("Content-Type"))
    		{
    			messageProperties.put("Content-Type", contentType);
    		}
	}
	
	@Override
	public void loadBinaryMessage(String contentType, InputStream in) throws EpiBaseException
	{
		try
		{
			contentLength = 0;
    		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    		// The length comes from the copy, so it is a long and can exceed what setContent
    		// records.
    		contentLength = StreamHelper.copyToStreamLong(in, bOut);
    		
    		bOut.close();
    		volatileData = bOut.toByteArray();
    		
    		contentType = inferContentType(contentType);
    		
    		messageProperties.put("ContentLength", Long.toString(contentLength));
    		if (contentType != null && !messageProperties.containsKey("Content-Type"))
    		{
    			messageProperties.put("Content-Type", contentType);
    		}
		}catch(Exception exp)
		{
			// Any failure, including a read error from the stream, surfaces as a
			// TechnicalException.
			throw new TechnicalException(exp, false);
		}
	}
	
	@Override
	public void loadStructuredMessage(String contentType, InputStream in, DelayeMessageParsingDescriptor delayedParseConfiguration) throws EpiBaseException
	{
		loadBinaryMessage(contentType, in);
		// As in the persistent store, the configuration's default encoding is the charset of the
		// stream representation, unless the message has one already (e.g. copied on import), as
		// for Content-Type.
		String encoding = delayedParseConfiguration.getConfiguration().getDefaultEncoding();
		if (encoding != null && !messageProperties.containsKey("Charset"))
		{
			messageProperties.put("Charset", encoding);
		}
		
		// Stored only after the load succeeds. getMessage then builds a structured message instead
		// of a plain binary one.
		this.delayedParseConfiguration = delayedParseConfiguration;
	}
	
	/**
	 * Returns the message
	 * 
	 * @return
	 * 		The new message object
	 * @throws EpiBaseException
	 */
	public Message getMessage() throws EpiBaseException
	{
		if (delayedParseConfiguration != null)
		{
			return new BinaryMessageMemory(messageIdentifier, messageType, messageProperties, volatileData, delayedParseConfiguration);
		}else
		{
			return new BinaryMessageMemory(messageIdentifier, messageType, messageProperties, volatileData);
		}
	}

	/**
	 * Closes the message builder, nothing to release here
	 * 
	 * @throws EpiBaseException
	 */
	public void close() throws EpiBaseException
	{
		
	}

	public String getBuilderName()
	{
		return "BinaryMessageBuilderImpl";
	}


	public void setMessageType(QName messageType) throws EpiBaseException
	{
		this.messageType = messageType;
	}

}
