/*
 * Copies an XML document read from an InputStream, event by event, through a UTF-8 stream writer
 * onto the content writer's output, then wraps the stored result as a PersistentXMLMessage.
 * initializeMessageBuilder does only the inherited setup; the writer is created in
 * buildMessageContentFromXMLStream once the input's XML version is known, so that method must run
 * before getMessage. parse walks the StAX reader, copying elements, namespaces, attributes, text,
 * comments and processing instructions, naming the message type after the first element and
 * closing the document itself. Two flags tune the copy: whitespace-only SPACE events are dropped
 * by default, and ignoreTrailingText can stop reading once the root element closes.
 */
package emds.epi.impl.messagestore.persistent.xml;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.impl.messagestore.persistent.PersistentMessageBuilderImpl;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraFactoryLoader;
import emds.util.SofficoXMLEncodingWriter;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * {@link MessageStreamBuilder} implementation to build an XML {@link PersistentXMLMessage} suitable for storing in database.<br/>
 * <br/>
 * Note: the XML serialization state is limited to what {@link XMLStreamWriter} can provide; output is always written as UTF-8.<br/>
 */
public class XMLDatabaseStreamBuilder extends PersistentMessageBuilderImpl implements MessageStreamBuilder, MessageBuilder {
	
	/**
	 * Returned by getBuilderName as this builder's identifier.
	 */
	public static final String BUILDER_NAME = "MessageStreamBuilder.Database.XML";
	
	private XMLStreamWriter xmlStreamWriter = null;

	/**
	 * Reset to true at the start of each buildMessageContentFromXMLStream call, so the first
	 * element of each parsed document names the message type.
	 */
	private boolean isRootElement = true;
	
	/**
	 * Affects only SPACE events in parse; true by default, so ignorable whitespace is left out of
	 * the stored document.
	 */
	protected boolean ignoreWhitespace = true;
	
	/**
	 * When true, parse stops as soon as the root element's end tag is copied and reads nothing
	 * after it.
	 */
	private boolean ignoreTrailingText = false;

	/**
	 * Creates a new instance
	 */
	public XMLDatabaseStreamBuilder() {
	}
	
	@Override
	public void initializeMessageBuilder(BaseMessageFactory messageFactory,
			String messageIdentifier, QName messageType,
			Map<String, String> properties, QualityOfService qos, Date date)
			throws EpiBaseException {
		// Sets the attributes values
		super.initializeMessageBuilder(messageFactory, messageIdentifier, messageType, properties, qos, date);
		
	}
	
	/**
	 * Initialize the StreamWriter based on the OutputStream provided by the content writer
	 * @param xmlVersion
	 * @param streamEncoding
	 * @throws TechnicalException
	 */
	private final void initStreamWriter(String xmlVersion, String streamEncoding) throws TechnicalException {
		// Called only from buildMessageContentFromXMLStream, after the version is read from the
		// input; each call replaces xmlStreamWriter.
		XMLOutputFactory xof = OrchestraFactoryLoader.newXMLOutputFactory();
		
        try {
        	xof.setProperty( XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.TRUE );
			// The inherited contentWriter supplies the byte stream; streamEncoding must agree with
			// the encoding later declared by writeStartDocument, and the only caller passes UTF-8
			// for both.
			OutputStream outputStream = contentWriter.getOutputChannel(OutputStream.class);
			SofficoXMLEncodingWriter writer = new SofficoXMLEncodingWriter(new OutputStreamWriter (outputStream, streamEncoding));
			
			xmlStreamWriter = xof.createXMLStreamWriter(writer);
		} catch (Exception e) {
			throw new TechnicalException( 
					LocalizedStringRepository.get(
							"exception.failed_to_initialize_persistent_message"), 
					e, 
					true);
		}
	}


	public void setIgnoreWhitespace(boolean state) {
		this.ignoreWhitespace = state;
	}
	
	public void setIgnoreTrailingText(boolean val) {
		ignoreTrailingText = val;
	}
	

	public String getBuilderName() {
		return BUILDER_NAME;
	}
	
	@Override
	public String getMessageClassName() {
		return PersistentXMLMessage.class.getCanonicalName();
	}
	
	public void buildMessageContentFromXMLStream(InputStream in) throws EpiBaseException {

		XMLInputFactory inFactory = OrchestraFactoryLoader.newXMLInputFactory();
		// do not resolve external entities of the incoming document
		inFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		
		try {
			// The new reader sits on the start of the document, so getVersion reports the version
			// from the XML declaration, or null when there is none.
			XMLStreamReader reader = inFactory.createXMLStreamReader(in);
			
			String xmlVersion = reader.getVersion();
			if (xmlVersion == null) {
				// A document without a declaration is copied as version 1.0.
				xmlVersion = "1.0";
			}
			isRootElement = true;
			// Initialize the Stream writer, now knowing the input's version
			initStreamWriter(xmlVersion, "UTF-8");
			
			// The declaration is written here, which is why parse skips START_DOCUMENT; the
			// newline separates it from the root element.
			xmlStreamWriter.writeStartDocument("UTF-8", xmlVersion);
			xmlStreamWriter.writeCharacters("\n");
			
			parse(reader);
			
			// Under StAX, closing the reader frees its resources but does not close the
			// InputStream, which stays with the caller.
			reader.close();
		} catch (XMLStreamException e) {
			// Parse and write errors become a TechnicalException; TechnicalExceptions from
			// initStreamWriter pass through unchanged.
			throw new TechnicalException(e, false);
		}
		
	}

	@Override
	public Message getMessage() throws EpiBaseException {
			try{
				// There is no writeEndDocument here because parse already wrote it; flushing first
				// makes buffered output reach the content writer before super.finish.
				xmlStreamWriter.flush();
				super.finish();
			} catch (Exception e) {
				throw new TechnicalException(e, true);
			} 
			// Create and return the message object
			return new PersistentXMLMessage(messageIdentifier, messageType, contentWriter.getMessageProperties(), contentWriter.getMessageMetaData());
	}


	protected void parse(XMLStreamReader reader) throws EpiBaseException, XMLStreamException {
        // is namespace awareness necessary
        boolean isNamespaceAware = true;
        // If a reader reports namespace awareness as false, elements and attributes are written
        // with plain local names and no prefixes or namespace URIs.
        Object propertyValue = reader.getProperty(XMLInputFactory.IS_NAMESPACE_AWARE);
        if (propertyValue instanceof Boolean) {
        	if (((Boolean)propertyValue).booleanValue() == false) {
        		isNamespaceAware = false;
        	}
        }
        
        boolean atEnd = false;
        // Counts open elements: it goes up after each start tag and down after each end tag, so it
        // returns to 0 when the root closes.
        int depth = 0;
        while (!atEnd) {
        	int evtType = reader.next();
        	switch (evtType) {
        	case XMLStreamConstants.START_ELEMENT:
        		String localName = reader.getLocalName();
        		String namespaceUri = reader.getNamespaceURI();

        		if (isRootElement) {
        			setMessageType(new QName(namespaceUri, localName));
        			isRootElement = false;
        		}
        		// retrieve prefix because of declaration of namespace from this elements
        		if (isNamespaceAware && (namespaceUri != null)) {
        			String prefix = reader.getPrefix();
        			if (prefix == null) {
        				xmlStreamWriter.writeStartElement(namespaceUri, localName);
        			}
        			else {
        				xmlStreamWriter.writeStartElement(prefix, localName, namespaceUri);
        			}
        		}
        		else {
        			xmlStreamWriter.writeStartElement(localName);
        		}
        		// Write namespaces
        		int namespaceCount = reader.getNamespaceCount();
        		for (int i=0; i<namespaceCount; i++) {
        			String prefix = reader.getNamespacePrefix(i);
        			String uri = reader.getNamespaceURI(i);
        			// A null prefix denotes an xmlns="..." declaration, which is written as the
        			// default namespace.
        			if (prefix == null) {
        				xmlStreamWriter.writeDefaultNamespace(uri);
        			}
        			else {
        				xmlStreamWriter.writeNamespace(prefix, uri);
        			}
        		}
        		// Write attributes
        		int attributeCount = reader.getAttributeCount();
        		for (int i=0; i<attributeCount; i++) {
        			// localName is reused for the attribute name because the element name is no
        			// longer needed at this point.
        			localName = reader.getAttributeLocalName(i);
        			String attributeValue = reader.getAttributeValue(i);
        			String attributeNamespace = reader.getAttributeNamespace(i); 
        			if (isNamespaceAware && (attributeNamespace != null)) {
        				String prefix = reader.getAttributePrefix(i);
        				xmlStreamWriter.writeAttribute(prefix, attributeNamespace, localName, attributeValue);
        			}
        			else {
        				xmlStreamWriter.writeAttribute(localName, attributeValue);
        			}
        		}
        		depth++;
        		break;
        	case XMLStreamConstants.END_ELEMENT:
        		xmlStreamWriter.writeEndElement();
        		depth--;
        		// For input <a><b/></a><!-- c -->, the end of b leaves depth 1 and the end of a
        		// leaves 0, so with the flag set the trailing comment is never read.
        		if (ignoreTrailingText && (depth == 0)) {
        			atEnd = true;
        		}
        		break;
        	case XMLStreamConstants.CHARACTERS:
        		// text is always written, ignoreWhitespace only applies to SPACE events
        		xmlStreamWriter.writeCharacters(reader.getText());
        		break;
        	case XMLStreamConstants.ENTITY_REFERENCE:
        		// Entity references appear only when the reader does not replace them; they are
        		// copied as references by name.
        		xmlStreamWriter.writeEntityRef(reader.getLocalName());
        		break;
        	case XMLStreamConstants.PROCESSING_INSTRUCTION:
        		xmlStreamWriter.writeProcessingInstruction(reader.getPITarget(), reader.getPIData());
        		break;
        	case XMLStreamConstants.CDATA:
        		xmlStreamWriter.writeCData(reader.getText());
        		break;
        	case XMLStreamConstants.SPACE:
        		// SPACE carries whitespace the reader classifies as ignorable; with the default
        		// ignoreWhitespace these characters are dropped.
        		if (!ignoreWhitespace) {
        			xmlStreamWriter.writeCharacters(reader.getText());
        		}
        		break;
        	case XMLStreamConstants.COMMENT:
        		xmlStreamWriter.writeComment(reader.getText());
        		break;
        	case XMLStreamConstants.START_DOCUMENT:
        	case XMLStreamConstants.DTD:
        	case XMLStreamConstants.NOTATION_DECLARATION:
        	case XMLStreamConstants.ENTITY_DECLARATION:
        		// not copied to the output
        		break;        		
        	case XMLStreamConstants.END_DOCUMENT:
        		// Ends the loop when the input runs out; with ignoreTrailingText set, the loop
        		// normally stops earlier at the root's end tag.
        		atEnd = true;
        		break;
        	default:
        		// Any other event type stops the copy with an XMLStreamException, which
        		// buildMessageContentFromXMLStream turns into a TechnicalException.
        		throw new XMLStreamException("Unrecognized event type: "+reader.getEventType()+"; should not receive such types (broken stream reader?)");
        	}
        }
        // Closes any start tags still open and completes the document; after a full copy none
        // remain open.
        xmlStreamWriter.writeEndDocument();

	}
}
