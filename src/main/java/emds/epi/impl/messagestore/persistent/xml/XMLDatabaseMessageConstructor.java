/*
 * Streams a persistent XML message into the content writer's output channel through a StAX writer,
 * instead of building a tree in memory. initializeMessageBuilder opens a UTF-8 writer and starts
 * the document. assertRoot writes the root element, named after the message type, only on the
 * first call that needs it, so setNamespaceContext can still put declarations on the root's start
 * tag. createElement and closeElement open and close nested elements, and attributes and text go
 * onto whatever is open at that moment. getMessage closes the root and the document and returns a
 * PersistentXMLMessage, so initializeMessageBuilder must come first and getMessage last.
 */
package emds.epi.impl.messagestore.persistent.xml;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.ExtendedMessageConstructor;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.impl.messagestore.persistent.PersistentMessageBuilderImpl;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.NamespaceDeclaration;
import emds.util.OrchestraFactoryLoader;
import emds.util.SofficoXMLEncodingWriter;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Builder for a persistent XML Message.<p>
 * 
 */
public class XMLDatabaseMessageConstructor extends 
	PersistentMessageBuilderImpl implements ExtendedMessageConstructor, MessageBuilder {

	public final static String BUILDER_NAME = "MessageConstructor.Database.XML";
	
	private AttributesImpl xmlAttribs = new AttributesImpl();	

	private XMLStreamWriter streamWriter = null;
	/**
	 * Declarations already emitted to the stream. setNamespaceContext checks it so that a default
	 * or prefix already declared is not written again. It is created in initializeMessageBuilder
	 * and must exist before assertRoot runs.
	 */
	private BasicNamespaceContext writtenNamespaces = null;

	
	/**
	 * Prefix map that chooses how element and attribute names are written. setNamespaceContext
	 * replaces it, and assertRoot may add the rns prefix to it.
	 */
	private BasicNamespaceContext namespaceContext;

	/**
	 * Set once the root start tag has been written, after which assertRoot does nothing.
	 */
	private boolean rootWritten = false;
	
	public XMLDatabaseMessageConstructor(){
		super();
	}

	/**
	 * Replaces the prefix map and forces the root to be written with it. It then declares the
	 * map's default namespace and each non-empty prefix on the start tag still open, which is the
	 * root if no element or text has followed. A prefix counts as undeclared when
	 * writtenNamespaces maps it to the empty string. Each declaration is recorded there, so
	 * repeated calls add only new ones.
	 */
	public void setNamespaceContext(BasicNamespaceContext namespaces) 
			throws EpiBaseException {
		namespaceContext = namespaces;
		try {
			assertRoot();
			String defaultNamespace = "";
			if (namespaces.hasDefaultNamespace() && !writtenNamespaces.hasDefaultNamespace()) {
				defaultNamespace = namespaces.getDefaultNamespace();
				streamWriter.setDefaultNamespace(defaultNamespace);
				streamWriter.writeDefaultNamespace(defaultNamespace);
				writtenNamespaces.setDefaultNamespace(defaultNamespace);
			}
			
			for (NamespaceDeclaration decl : namespaces.getNamespacePairs()) {
				String namespaceURI = decl.getNamespaceURI();
				String prefix 		= decl.getPrefix();
				if (!prefix.equals("") && "".equals(writtenNamespaces.getNamespaceURI(prefix))){
					streamWriter.setPrefix(prefix, namespaceURI);
					streamWriter.writeNamespace(prefix, namespaceURI);
					writtenNamespaces.addNamespace(prefix, namespaceURI);
				}
			}				
		}
		catch(XMLStreamException xse) {
			throw new TechnicalException(xse, false);
		}
	}


	/**
	 * Writes the root start tag for messageType on first use. A namespaced type uses the map's
	 * real prefix if there is one. Otherwise it becomes the default declaration if it matches the
	 * map's default, and failing that it gets the fixed prefix rns, which is also put into the
	 * map. A type without a namespace gives an unprefixed root.
	 */
	private void assertRoot() throws XMLStreamException {
		
		if (rootWritten) return;

		if (namespaceContext == null){
			namespaceContext = new BasicNamespaceContext();
		}
		String localPart = messageType.getLocalPart();
		String namespaceURI = messageType.getNamespaceURI();		
		if ((namespaceURI != null) && (namespaceURI.length() > 0)) {
			String prefix = namespaceContext.getRealPrefix(namespaceURI);
			if (prefix != null) {				
				streamWriter.writeStartElement(prefix, localPart, namespaceURI);
			} else if (namespaceContext.hasDefaultNamespace() &&
					   namespaceURI.equals(namespaceContext.getDefaultNamespace())) { 
				streamWriter.writeStartElement(localPart);				
				// the writer does not repair namespaces, so the root declares its default itself
				streamWriter.setDefaultNamespace(namespaceURI);
				streamWriter.writeDefaultNamespace(namespaceURI);
				writtenNamespaces.setDefaultNamespace(namespaceURI);
			} else {
				prefix = "rns";
				namespaceContext.put(prefix, namespaceURI);
				streamWriter.writeStartElement(prefix, localPart, namespaceURI);																
			}
		} else {
			streamWriter.writeStartElement(localPart);
		}
		rootWritten = true;
	}


	
	/**
	 * Initializes the inherited state, then opens the stream: the content writer's output stream
	 * is wrapped as a UTF-8 writer, a StAX writer is created on it, and the XML declaration is
	 * written. The root is not written here. The prefix map is built from the message type's
	 * namespace URI, and writtenNamespaces starts empty.
	 */
	public void initializeMessageBuilder(
			BaseMessageFactory messageFactory,
			String messageIdentfifier, 
			QName messageType, 
			Map<String, String> properties,
			QualityOfService qos,
			Date arriveDate)
	throws EpiBaseException {
		try {
			super.initializeMessageBuilder(messageFactory, messageIdentfifier, messageType, properties, qos, arriveDate);
			
			XMLOutputFactory xof = OrchestraFactoryLoader.newXMLOutputFactory();

			namespaceContext = new BasicNamespaceContext(messageType.getNamespaceURI());

			// Create XMLStreamWriter
			OutputStream outputStream = contentWriter.getOutputChannel(OutputStream.class);			
			SofficoXMLEncodingWriter writer = new SofficoXMLEncodingWriter(new OutputStreamWriter(outputStream, "UTF-8"));			
			streamWriter =  xof.createXMLStreamWriter(writer);	

			// write document
			streamWriter.writeStartDocument("UTF-8", "1.0");
				
			writtenNamespaces = new BasicNamespaceContext();
		} catch (Exception e) {
			throw new TechnicalException(e, true);
		}
	}




	
	/**
	 * A null value writes nothing. Otherwise toString() is written as escaped character data.
	 */
	private void writeContentValue(Object contentValue) throws XMLStreamException {		
		if (contentValue == null) return;
		String strValue = contentValue.toString();
		streamWriter.writeCharacters(strValue);

	}


	
	/**
	 * Does not call assertRoot, so it must follow an element or attribute call that has already
	 * written the root.
	 */
	public void addContent(Object contentValue) throws EpiBaseException {
		try {			
			writeContentValue(contentValue);
		} catch (XMLStreamException e) {
			throw new TechnicalException(e, true);
		}
	}
	
	@Override
	public void addCDATASection(String data) throws EpiBaseException {
		if (data == null) return;
		try {
			streamWriter.writeCData(data);
		} catch (XMLStreamException e) {
			throw new TechnicalException(e, true);
		}
	}
	
	/**
	 * Writes a complete leaf element. createElement opens it (and the root, if needed), the value
	 * becomes its text, and the element is ended at once, so no closeElement call is needed for
	 * it.
	 */
	public void addSimpleElement(QName qname, Object contentValue) throws EpiBaseException {
		
		createElement(qname, null);
		try {
			writeContentValue(contentValue);
			streamWriter.writeEndElement();
			xmlAttribs.clear();
		} catch (Exception e) {
			throw new TechnicalException(e, true);
		}
	}

	/**
	 * Ends the innermost open element and flushes buffered output to the channel.
	 */
	public void closeElement() throws EpiBaseException {
		try {
			streamWriter.writeEndElement();
			streamWriter.flush();
		} catch (Exception e) {
			throw new TechnicalException(e, true);
		}
	}

	
	/**
	 * Opens an element that stays open until closeElement. Its attributes must be set before any
	 * text or child.
	 */
	public void createElement(QName qname, String keyName) throws EpiBaseException {
		try {
			assertRoot();		
			
			String namespaceURI = qname.getNamespaceURI();
			String localPart = qname.getLocalPart();
    		// An element with no namespace, or with the context's default, is written unprefixed.
    		// The first undeclares a default namespace in scope; the second relies on
    		// setNamespaceContext having declared that default on the root.
    		if ("".equals(namespaceURI)) {
    			String inScope = streamWriter.getNamespaceContext().getNamespaceURI(XMLConstants.DEFAULT_NS_PREFIX);
    			streamWriter.writeStartElement(localPart);
    			if (inScope != null && !inScope.isEmpty()) {
    				streamWriter.setDefaultNamespace("");
    				streamWriter.writeDefaultNamespace("");
    			}
    		} else if (!namespaceContext.hasDefaultNamespace() ||
    				    !namespaceURI.equals(namespaceContext.getDefaultNamespace())){    			
    			// A namespace other than the map's default is written with the map's prefix. If
    			// getPrefix returns null, the namespace becomes this element's own default, scoped
    			// to it and its descendants, and the method returns early.
    			String prefix = namespaceContext.getPrefix(namespaceURI);
    			
    			if (prefix == null) {
    				streamWriter.setDefaultNamespace(namespaceURI);              
    				streamWriter.writeStartElement(namespaceURI, localPart);
        			streamWriter.writeDefaultNamespace(namespaceURI);          
        			return;
    			}
				streamWriter.writeStartElement(prefix, localPart, namespaceURI);
    		} else {
    			streamWriter.writeStartElement(localPart);
    		}
		} catch (Exception e) {
			throw new TechnicalException("failed to write element " + qname, e, true);
		}
	}

	/**
	 * Writes an attribute without a namespace on the open start tag, and a null value adds
	 * nothing. As with StAX generally, this must come right after the element's start tag, before
	 * its text or children.
	 */
	public void setAttribute(String attributeName, Object contentValue) throws EpiBaseException {
		if (contentValue == null) return;
		try {
			assertRoot();		
			streamWriter.writeAttribute(attributeName, contentValue.toString());
		} catch (XMLStreamException e) {
			throw new TechnicalException(e, true);
		}
	}


	
	/**
	 * A namespaced attribute takes the map's real prefix, then any prefix the writer already has
	 * bound. Failing both, a new prefix is declared on the current start tag and is only in scope
	 * within that element.
	 */
	public void setAttribute(QName attributeName, Object contentValue) throws EpiBaseException {
		if (contentValue == null) return;
		try {
			assertRoot();

			String namespaceURI = attributeName.getNamespaceURI();
			String localPart = attributeName.getLocalPart();
			String strValue = contentValue.toString();
			
			if ("".equals(namespaceURI)) {
				streamWriter.writeAttribute(localPart, strValue);			
			} else {
				
				String prefix = namespaceContext.getRealPrefix(namespaceURI);
				if (prefix == null) {   // Namespace im allgemeinen namespace context nicht vorhanden -> mglw. Namespace schon im XMLStream gesetzt
					prefix = streamWriter.getPrefix(namespaceURI);
					if (prefix == null) { // Namespace nicht im XMLStream vorhanden, muss geschrieben werden
						
						NamespaceContext currentNamespaces = streamWriter.getNamespaceContext();
						// This placeholder only forces the loop to run for namespaces other than
						// XML Schema instance. For that namespace, xsi is kept when unbound.
						// Otherwise, and for every other namespace, the loop tries ns1, ns2 and so
						// on until the writer finds no binding; for example, if ns1 is already
						// bound, a new namespace gets ns2.
						String foundNs = "dummy";
						if (XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(namespaceURI)) {
							prefix = "xsi";
							foundNs = currentNamespaces.getNamespaceURI(prefix);
						}
						int nsCnt = 0;
						while (foundNs != null && !foundNs.isEmpty()) {
							nsCnt++;
							prefix = "ns" + nsCnt;
							foundNs = currentNamespaces.getNamespaceURI(prefix);							
						}						
						// The declaration must be written on the open start tag before the
						// attribute that uses its prefix.
						streamWriter.writeNamespace(prefix, namespaceURI);
				        streamWriter.setPrefix(prefix, namespaceURI);
					}
				}
		    	streamWriter.writeAttribute(prefix, namespaceURI, localPart, strValue);
			}
		} catch (XMLStreamException e) {
			throw new TechnicalException(e, true);
		}
	}


	
	public String getBuilderName() {
		return BUILDER_NAME;
	}



	/**
	 * assertRoot makes sure a root exists even when no element or attribute was added.
	 * writeEndElement closes the innermost open element, which is the root only if every
	 * createElement was matched by closeElement, and writeEndDocument closes any still open. After
	 * the flush, finish() completes the inherited persistence, and the message carries the id and
	 * type plus the content writer's properties and metadata.
	 */
	@Override
	public Message getMessage() throws EpiBaseException {
		try {
			assertRoot();
			streamWriter.writeEndElement();
			streamWriter.writeEndDocument();
			streamWriter.flush();
			super.finish();
		} catch (Exception e) {
			throw new TechnicalException(e, true);
		}
		return new PersistentXMLMessage(messageIdentifier, messageType, this.contentWriter.getMessageProperties(), this.contentWriter.getMessageMetaData());	
	}

	
	
	@Override
	public String getMessageClassName() {
		return PersistentXMLMessage.class.getCanonicalName();
	}
}
