/*
 * Turns a stream of SAX events into a UTF-8 XML document written to the content writer's output
 * stream, then wraps the stored result as a PersistentXMLMessage. initializeMessageBuilder must
 * run first: it does the inherited setup, reads an optional XML version from the properties and
 * creates the XMLStreamWriter that every SAX callback writes to. The callbacks then copy elements,
 * attributes, namespace declarations and text onto that writer, and the first element seen sets
 * the message type. getMessage closes the document, flushes, lets the superclass finish and builds
 * the message from the content writer's properties and metadata.
 */
package emds.epi.impl.messagestore.persistent.xml;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.ContentProvider;
import emds.epi.decl.server.message.ContentWriter;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.MessageSAXBuilder;
import emds.epi.impl.messagestore.persistent.PersistentMessageBuilderImpl;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraFactoryLoader;
import emds.util.SofficoXMLEncodingWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * {@link MessageSAXBuilder} implementation to build an XML {@link PersistentXMLMessage} suitable for storing in database.<br/>
 * <br/>
 * Note: the XML serialization state is limited to what {@link XMLStreamWriter} can provide; output is always written as UTF-8.<br/>
 */
public class XMLDatabaseSaxBuilder extends PersistentMessageBuilderImpl implements MessageSAXBuilder, MessageBuilder {
	
	/**
	 * Returned by getBuilderName as this builder's identifier.
	 */
	public static final String BUILDER_NAME = "MessageSAXBuilder.Database.XML";
	
	/**
	 * Key looked up in the initialization properties; when present, its value replaces the default
	 * version passed to writeStartDocument.
	 */
	public static final String PROP_XML_VERSION = "XMLVersion";
	
	private XMLStreamWriter xmlStreamWriter = null;

	/**
	 * True until the first startElement call, which uses the root element's name as the message
	 * type; nothing in this class sets it back to true.
	 */
	private boolean isRootElement = true;
	
	/**
	 * XML version declared by startDocument; stays 1.0 unless PROP_XML_VERSION is given.
	 */
	private String xmlVersion = "1.0";

	/**
	 * Creates a new instance
	 */
	public XMLDatabaseSaxBuilder() {
	}
	
	/**
	 * Must run before any SAX callback, since each of them uses xmlStreamWriter, which is assigned
	 * only here or in initForTest.
	 */
	@Override
	public void initializeMessageBuilder(BaseMessageFactory messageFactory,
			String messageIdentifier, QName messageType,
			Map<String, String> properties, QualityOfService qos, Date date)
			throws EpiBaseException {
		// Sets the attributes values
		super.initializeMessageBuilder(messageFactory, messageIdentifier, messageType, properties, qos, date);
		// ...and more specific here
		if (properties.containsKey(PROP_XML_VERSION)) {
			// For example, properties {XMLVersion=1.1} make startDocument declare version 1.1.
			xmlVersion = properties.get(PROP_XML_VERSION);
		}
		
		// Initialize the StreamWriter based on the OutputStream provided by the content writer
		XMLOutputFactory xof = OrchestraFactoryLoader.newXMLOutputFactory();
        try {
        	// Repairing mode lets the writer add namespace declarations for the prefixes and URIs
        	// passed to writeStartElement and writeAttribute.
        	xof.setProperty( XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.TRUE );
			// The inherited contentWriter supplies the byte stream; the UTF-8 OutputStreamWriter
			// here agrees with the encoding startDocument declares.
			OutputStream outputStream = contentWriter.getOutputChannel(OutputStream.class);
			SofficoXMLEncodingWriter writer = new SofficoXMLEncodingWriter(new OutputStreamWriter (outputStream, "UTF-8"));
			
			xmlStreamWriter = xof.createXMLStreamWriter(writer);
		} catch (Exception e) {
			// Any failure, whether from the factory property, the output channel or the writer
			// creation, is wrapped in a localized TechnicalException that keeps the cause.
			throw new TechnicalException( 
					LocalizedStringRepository.get(
							"exception.failed_to_initialize_persistent_message"), 
							e,
							false);
		} 
		
	}
	

	public String getBuilderName() {
		return BUILDER_NAME;
	}

	@Override
	public Message getMessage() throws EpiBaseException {
			// terminate output (just in case)
			try{
				// Closes any start tags still open, so a caller that never sent endDocument still
				// gets a complete document.
				xmlStreamWriter.writeEndDocument();
				xmlStreamWriter.flush();
				// The flush comes before super.finish so that buffered characters reach the
				// content writer's stream before it is finished.
				super.finish();
			} catch (Exception e) {
				throw new TechnicalException( 
						LocalizedStringRepository.get(
								"exception.failed_to_write_persistent_message"), 
								e, 
								true);
			} 
			// Create and return the message object
			return new PersistentXMLMessage(messageIdentifier, messageType, contentWriter.getMessageProperties(), contentWriter.getMessageMetaData());
	}


	@Override
	public void characters(char[] chars, int start, int length) throws SAXException {
		try {
			// The writer escapes characters such as < and &, so SAX text is stored as character
			// data and is not read back as markup.
			xmlStreamWriter.writeCharacters(chars, start, length);
		} catch (XMLStreamException e) {
			throw new SAXException(e);
		}
	}


	@Override
	public void endDocument() throws SAXException {
		try {
			xmlStreamWriter.writeEndDocument();
		} catch (XMLStreamException e) {
			throw new SAXException(e);
		}
	}


	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		try {
			// SAX names are ignored: the writer closes whichever element it has open, so the
			// callbacks must arrive properly nested.
			xmlStreamWriter.writeEndElement();
		} catch (XMLStreamException e) {
			throw new SAXException(e);
		}
	}


	/**
	 * The end of a prefix scope is not passed to the writer; only the bindings made in
	 * startPrefixMapping reach it.
	 */
	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}


	@Override
	public void ignorableWhitespace(char[] chars, int start, int length)
			throws SAXException {
		// process as regular text
		try {
			xmlStreamWriter.writeCharacters(chars, start, length);
		} catch (XMLStreamException e) {
			throw new SAXException(e);
		}
	}


	/**
	 * Processing instructions from the SAX source are dropped and do not appear in the stored
	 * document.
	 */
	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
	}


	@Override
	public void setDocumentLocator(Locator locator) {
	}


	@Override
	public void skippedEntity(String name) throws SAXException {
	}


	@Override
	public void startDocument() throws SAXException {
		try {
			// The declared encoding is fixed to UTF-8 to agree with the OutputStreamWriter created
			// during initialization.
			xmlStreamWriter.writeStartDocument("UTF-8", xmlVersion);
		} catch (XMLStreamException e) {
			throw new SAXException(e);
		}
	}


	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attributes) throws SAXException {
		try {
			// Parsers that are not namespace-aware report an empty local name, so the qualified
			// name is used instead.
			if (localName.length() == 0) {
				localName = qName;
			}

			if (isRootElement) {
				// For example, a root <ord:order xmlns:ord="urn:x"> sets the message type to
				// {urn:x}order.
				setMessageType(new QName(namespaceURI, localName));
				isRootElement = false;
			}
			
			if (namespaceURI.equals("")) {
				xmlStreamWriter.writeStartElement(localName);
			}
			else {
				// because of setting setRepairingNamespaces(true) prefix may be incorrect, we can actually get prefix from qname
				int colonIdx = qName.indexOf(':');
				// An index above 0 requires at least one prefix character: for qName "ord:order"
				// the index is 3 and the prefix is "ord". Without a colon, the writer picks a
				// prefix for the URI itself.
				if (colonIdx > 0) {
					String prefix = qName.substring(0, colonIdx);
					xmlStreamWriter.writeStartElement(prefix, localName, namespaceURI);
				}
				else {
					xmlStreamWriter.writeStartElement(namespaceURI, localName);
				}
			}
			
			int length = attributes.getLength();
			for (int i=0; i<length; i++) {
				String attrNamespace = attributes.getURI(i);
				String attrLocalName = attributes.getLocalName(i);
				String attrValue = attributes.getValue(i);
				String attrQName = attributes.getQName(i);
				
				// Attributes in no namespace are written unqualified, falling back to the
				// qualified name when the local name is empty.
				if (attrNamespace.equals("")) {
					if (attrLocalName.length() == 0) {
						attrLocalName = attrQName;
					}
					xmlStreamWriter.writeAttribute(attrLocalName, attrValue);
				}
				else if (attrNamespace.equals("http://www.w3.org/2000/xmlns/")) {
					// Parsers that report namespace declarations as attributes use the xmlns
					// namespace; an empty local name marks the default namespace, and StAX treats
					// the prefix "xmlns" as a request to write the default namespace.
					if (attrLocalName.length() == 0) {
						xmlStreamWriter.writeNamespace("xmlns", attrValue);
					}
					else {
						xmlStreamWriter.writeNamespace(attrLocalName, attrValue);
					}
				}
				else {
					// because of setting setRepairingNamespaces(true) prefix may be incorrect, we can actually get prefix from qname
					int colonIdx = attrQName.indexOf(':');
					// As with elements, the prefix comes from the qualified name: for attrQName
					// "x:id" the prefix is "x", and if the local name was empty, "id" is taken
					// from after the colon.
					if (colonIdx > 0) {
						String prefix = attrQName.substring(0, colonIdx);
						if (attrLocalName.length() == 0) {
							attrLocalName = attrQName.substring(colonIdx+1);
						}
						xmlStreamWriter.writeAttribute(prefix, attrNamespace, attrLocalName, attrValue);
					}
					else {
						if (attrLocalName.length() == 0) {
							attrLocalName = attrQName;
						}
						xmlStreamWriter.writeAttribute(attrNamespace, attrLocalName, attrValue);
					}
				}
			}
		} catch (Exception e) {
			// Runtime exceptions as well as stream errors become a SAXException naming the
			// element.
			throw new SAXException("failed to write xml element " + localName, e);
		}
	}


	@Override
	public void startPrefixMapping(String prefix, String nsUri)
			throws SAXException {
		try {
			// An empty prefix means a default-namespace mapping; these bindings guide the
			// repairing writer's choice of prefixes for later elements.
			if (prefix.length() == 0) {
				xmlStreamWriter.setDefaultNamespace(nsUri);
			}
			else {
				xmlStreamWriter.setPrefix(prefix, nsUri);
			}
		} catch (XMLStreamException e) {
			throw new SAXException(e);
		}
	}
	
	

	@Override
	public String getMessageClassName() {
		// Names the same class that getMessage instantiates.
		return PersistentXMLMessage.class.getCanonicalName();
	}
	
	/**
	 * Initializes the builder directly on the given stream, with a stub content writer
	 * @param out
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	void initForTest(OutputStream out) throws XMLStreamException, IOException {
		// Initialize the StreamWriter directly on the given OutputStream
		XMLOutputFactory xof = OrchestraFactoryLoader.newXMLOutputFactory();
		xof.setProperty( XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.TRUE );
	
		// Unlike initializeMessageBuilder, the writer here writes UTF-8 bytes straight to the
		// given stream, without the superclass setup.
		xmlStreamWriter = xof.createXMLStreamWriter(out, "UTF-8");
		// The stub content writer lets getMessage run: finish closes the stream writer, and the
		// null properties and metadata are passed into the resulting message.
		contentWriter = new ContentWriter () {

			@Override
			public void setMessageType(QName messageType) {
				// NOOP
			}

			@Override
			public void initialize(ContentProvider contentProvider,
					MessageMetaData receiverMetaData,
					Properties metaDataDefinitions) throws EpiBaseException {
			}

			@Override
			public MessageProperties getMessageProperties() {
				return null;
			}

			@Override
			public void finish() throws EpiBaseException {
				try {
					// Under StAX, closing the XMLStreamWriter does not close the underlying
					// OutputStream, so the caller still owns out.
					xmlStreamWriter.close();
				} catch (XMLStreamException e) {
					throw new TechnicalException (e, false);
				}
			}

			@Override
			public void close() throws EpiBaseException {
				// NOOP
			}

			public <T> boolean supportsOutputChannel(Class<T> channelClass) {
				return false;
			}

			@Override
			public <T> T getOutputChannel(Class<T> channelClass)
					throws EpiBaseException {
				// Because this returns null, calling initializeMessageBuilder after initForTest
				// would fail to build its OutputStreamWriter and raise a TechnicalException.
				return null;
			}

			@Override
			public MessageMetaData getMessageMetaData() {
				return null;
			}

			@Override
			public void removeMessage() {
			}
			
		};
		
	}
}
