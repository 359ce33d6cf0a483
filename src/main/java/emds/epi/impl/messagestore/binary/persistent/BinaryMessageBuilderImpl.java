package emds.epi.impl.messagestore.binary.persistent;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.DelayeMessageParsingDescriptor;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.StructuredBinaryMessageBuilder;
import emds.epi.impl.messagestore.MessageParseConfigMarshalling;
import emds.epi.impl.messagestore.persistent.PersistentMessageBuilderImpl;
import emds.epi.impl.util.HTMLHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Provides methods to create a persistent binary-message-object. 
 */
public class BinaryMessageBuilderImpl  extends PersistentMessageBuilderImpl implements BinaryMessageBuilder, StructuredBinaryMessageBuilder {
	public long contentLength; 
	public String contentType; 
	private boolean isStructuredContent;
	private String encoding;
	
	public BinaryMessageBuilderImpl(){
	}
	
	/**Sets the content and content-type of the message
	 */
	public void setContent(String contentType, byte[] content) throws EpiBaseException {
		// A null content array throws here, before anything is written.
		contentLength=content.length;
		this.contentType = contentType;
		try {
			OutputStream out = contentWriter.getOutputChannel(OutputStream.class);
			out.write(content);
			out.flush();
		}catch(IOException exc) {
			throw new TechnicalException(exc,false);
		}
	}

	/**Loads a binary message from a stream input.
	 * @param declaredContentType the content type of the message
	 * @param contentIn The stream where the binary data to be loaded
	 */
	public void loadBinaryMessage(String declaredContentType,	InputStream contentIn) throws EpiBaseException {
		OutputStream out = contentWriter.getOutputChannel(OutputStream.class);
		intLoadBinaryMessage(out, declaredContentType,	contentIn);		
	}

	/** If define content type is generic binary, try to get the type from the data header (e.g XML, EDIFACT,HL7)
	 * @param defType the defined type
	 * @param headBytes a trunk of head bytes from the data source
	 * @param headLen the real bytes read from the trunk
	 * @return the type of the message according to the header
	 */
	private static String inferContentType(String defType, byte[] headBytes, int headLen) {
		// Fewer than three bytes cannot match any signature, so the declared type is kept.
		if (headLen < 3)
			return defType;
		
		byte b0 = headBytes[0];
		byte b1 = headBytes[1];
		byte b2 = headBytes[2];
		// EDIFACT interchanges start with a UNA or UNB segment, and HL7 v2 messages start with an
		// MSH segment.
		if ((b0 == 'U') && (b1 == 'N') && ((b2 == 'A') || (b2 == 'B'))) {
			return "text/EDIFACT";
		} else if ((b0 == 'M') && (b1 == 'S') && (b2 == 'H')) {
			return "text/hl7; charset=ISO-8859-1";
		} else if (b0 == '<') {
			String xmlContentType = XMLHelper.parseContentTypeFromHeader(headBytes);
			if (xmlContentType != null) {
				return xmlContentType;
			}
			
			xmlContentType = HTMLHelper.parseContentTypeFromHeader(headBytes);
			if (xmlContentType != null) {
				return xmlContentType;
			}
		}
		
		return defType;
	}
	
	/**Loads a binary message from an input stream.
	 * @param out the output stream where the binary data to be written
	 * @param declaredContentType the content type we guess from the message
	 * @param contentIn the binary source stream
	 */
	public void intLoadBinaryMessage(OutputStream out, String declaredContentType, InputStream contentIn) throws EpiBaseException {
		// A missing type falls back to octet-stream, which starts with "application" and is
		// therefore sniffed.
		if (declaredContentType == null) {
			declaredContentType="application/octet-stream";
		}
		
		contentLength=0;
		contentType = declaredContentType;
		try {
			int headLen = 0;
			// Header sniffing runs only for types ending in "binary" or starting with
			// "application" that do not name hl7 or EDIFACT, so the null default below is also
			// sniffed. The contains checks are case-sensitive.
			if (declaredContentType.endsWith("binary") || 
					(declaredContentType.startsWith("application") && !declaredContentType.contains("hl7") && !declaredContentType.contains("EDIFACT") )) {
				//Try to identify type by header
				byte headBytes[] = new byte[1024];
				// A single read may return fewer than 1024 bytes. The bytes it did read are
				// written out here, so the copy below continues right after them.
				headLen = contentIn.read(headBytes);		
				if (headLen > 0) {
					contentType = inferContentType(declaredContentType, headBytes, headLen);
					out.write(headBytes, 0, headLen);
				}
			} else {
				contentType = declaredContentType;
			}
			// The length counts message bytes only, not a parse configuration written earlier to
			// the same output. For example, 1024 header bytes plus 3000 copied bytes gives 4024;
			// empty input (the header read returns -1) gives 0.
			contentLength=Math.max(headLen, 0)+StreamHelper.copyToStreamLong(contentIn, out);
		}catch(Exception exc) {
			throw new TechnicalException(exc,false);
		}
	}

	/**Loads a binary message that is structured according to a delayed-message-parse-configuration.
	 * @param declaredContentType the content type of the source message
	 * @param contentIn  the stream where the original data can be received
	 * @param delayedParseConfiguration A delayed parse configuration filled with parsers, attributes, etc. but without the real message data.
	 */
	public void loadStructuredMessage(String declaredContentType, InputStream contentIn,DelayeMessageParsingDescriptor delayedParseConfiguration) throws EpiBaseException{
		OutputStream out = contentWriter.getOutputChannel(OutputStream.class);
		this.isStructuredContent = true;
		encoding = delayedParseConfiguration.getConfiguration().getDefaultEncoding();
		// The marshalled configuration must precede the data. Readers of structured content read
		// or skip it first to reach the message bytes.
		MessageParseConfigMarshalling.getInstance().writeToExternal(delayedParseConfiguration,  out);
		intLoadBinaryMessage(out, declaredContentType,	contentIn);				
	}

	/**
	 * Create the  persistent message object.
	 */
	public Message getMessage() throws EpiBaseException {
		MessageProperties properties = contentWriter.getMessageProperties();
		
		properties.put("ContentLength", Long.toString( contentLength));
		if (contentType != null) {
			// A Content-Type already present in the properties wins over the declared or inferred
			// one.
			if (!properties.containsKey("Content-Type")) {
				properties.put("Content-Type", contentType);
			}
		}
		
		if (isStructuredContent) {
			// BinaryMessagePersistent checks only for the presence of this key to know that the
			// stored data begins with a parse configuration.
			properties.put("StructuredContentBinary", "true");
			if (encoding != null) {
				properties.put("Charset", encoding);
			}
		}
			
		// The message is built only after finish, from the properties as they stand then.
		super.finish();
		
		return new BinaryMessagePersistent(QualityOfService.PERSISTENT, messageIdentifier,
				contentWriter.getMessageProperties());
	}

	/**
	 * Returns the name of the builder implementation used for this message builder instance.
	 */
	public String getBuilderName() {
		return "BinaryMessageBuilderImpl";
	}

	/**Returns the implementing message classname used by this implementation
	 */
	@Override
	public String getMessageClassName() {
		return BinaryMessagePersistent.class.getCanonicalName();
	}
}
