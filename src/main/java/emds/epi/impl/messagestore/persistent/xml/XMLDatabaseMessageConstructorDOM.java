/*
 * Builds a persistent XML message as an in-memory DOM tree and writes it to the content writer's
 * output channel only when getMessage is called. initializeMessageBuilder creates the document and
 * root element and pushes the root onto elementStack. The top of that stack receives new children,
 * text and attributes; createElement pushes onto it and closeElement pops. Prefixes come from
 * namespaceContext, and each namespace missing from it gets a new nsN prefix declared on the root,
 * numbered by a counter shared by elements and attributes. initializeMessageBuilder must run
 * before any other call, since the others need the document, the root or the stack.
 */
package emds.epi.impl.messagestore.persistent.xml;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.impl.messagestore.persistent.PersistentMessageBuilderImpl;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.NamespaceDeclaration;
import emds.util.LocalizedStringRepository;

import java.io.OutputStream;
import java.util.Date;
import java.util.Map;
import java.util.Stack;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLDatabaseMessageConstructorDOM extends PersistentMessageBuilderImpl implements MessageConstructor, MessageBuilder {

	private Document document;
	private Element root;
	private BasicNamespaceContext namespaceContext;
	/**
	 * Counter for generated prefixes, reset to 0 for each message, so the first generated prefix
	 * is ns1.
	 */
	private int nsCnt;
	/**
	 * Set by initializeMessageBuilder and used both for the root's name and for the returned
	 * message.
	 */
	private QName messageType;
	
	/**
	 * Open elements, with the root at the bottom; the top is the current parent.
	 */
	private Stack<Element> elementStack = new Stack<Element>();	

	public final static String BUILDER_NAME = "MessageConstructor.Memory.XML";


	
	public XMLDatabaseMessageConstructorDOM(){
		super();
	}

	/**
	 * Replaces the prefix map and declares every pair as an xmlns attribute on the root. An empty
	 * prefix becomes the default xmlns, which replaces the default set from the message type.
	 * Needs the root, so it must follow initializeMessageBuilder.
	 */
	@Override
	public void setNamespaceContext(BasicNamespaceContext namespaces) {
		namespaceContext = namespaces;
		for (NamespaceDeclaration decl : namespaces.getNamespacePairs()) {
			String namespaceURI = decl.getNamespaceURI();
			String prefix 		= decl.getPrefix();
			String key;
			if (prefix.equals("")) {
				key = "xmlns";
			} else {
				key = "xmlns:" + prefix;
			}
			root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, key, namespaceURI);
		}		
	}


	
	@Override
	public void initializeMessageBuilder(
			BaseMessageFactory messageFactory,
			String messageIdentfifier, 
			QName msgType, 
			Map<String, String> properties,
			QualityOfService qos,
			Date arriveDate)
	throws EpiBaseException {
		messageType = msgType;
		super.initializeMessageBuilder(messageFactory, messageIdentfifier, messageType, properties, qos, arriveDate);
		
		document = XMLHelper.newDocument();	
	  	
		namespaceContext = new BasicNamespaceContext();
		nsCnt = 0;	    		


		String localPart = messageType.getLocalPart();   		
		String namespaceURI = messageType.getNamespaceURI();		
		if ((namespaceURI != null) && (namespaceURI.length() > 0)) {
			root = document.createElementNS(namespaceURI, localPart);
			// The message type's namespace is declared as the root's default, so the serialized
			// root is unprefixed.
			root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", namespaceURI);
		} else {
    		root = document.createElement(localPart);
    	}
		document.appendChild(root);
		
		elementStack.push(root);				
	}



	@Override
	public void closeElement() {
		// Only pops, because elements are attached to their parent when they are created. Popping
		// more times than elements were opened empties the stack, and the next peek then throws
		// EmptyStackException.
		elementStack.pop();
	}



	/**
	 * Returns the qualified element name for a namespace. For example, with an empty map, the
	 * first unknown namespace is recorded as ns1 and declared on the root, and the element is
	 * named ns1:item. A namespace mapped to the empty prefix gives the bare local name.
	 */
	private String getTagName(String namespaceURI, String localName) {
		String prefix = namespaceContext.getPrefix(namespaceURI);
		// An unknown namespace gets a new prefix declared on the root, as for attributes, so the
		// root keeps its own default declaration.
		if (prefix == null) {
			prefix = "ns" + ++nsCnt;
			namespaceContext.put(prefix, namespaceURI);
			root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, namespaceURI);
		}
		if (prefix.equals("")) {
			return localName;
		} else {
			return prefix + ':' + localName;
		}		
	}



	/**
	 * Creates the element in its namespace, or in none for an empty URI, and appends it to the
	 * current parent. Pushing it makes it the parent for the calls that follow.
	 */
	private Element intCreateElement(QName qname, boolean bPushToStack) {

		Element element;
		
		String namespaceURI = qname.getNamespaceURI();
		if ("".equals(namespaceURI)) {
			element = document.createElementNS(null, qname.getLocalPart());
		} else {
			element = document.createElementNS(namespaceURI, getTagName(namespaceURI, qname.getLocalPart()));
		}
		elementStack.peek().appendChild(element);
		if (bPushToStack) {
			elementStack.push(element);
		}
		return element;
	}

	


	public String getBuilderName() {
		return BUILDER_NAME;
	}



	@Override
	public Message getMessage() throws EpiBaseException {
    	try {			
			// The whole tree is serialized in one pass as UTF-8 with XML version 1.0. Only
			// TransformerException is caught, and it is wrapped with a localized message.
			XMLHelper.writeNode(contentWriter.getOutputChannel(OutputStream.class), this.document, "UTF-8", true, "1.0", "no");
			super.finish();
		} catch (TransformerException e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_write_persistent_message"), e, true);
		}
		return new PersistentXMLMessage(messageIdentifier, messageType, contentWriter.getMessageProperties(), this.contentWriter.getMessageMetaData());	
	}

	
	private void addTextNode(Element element, Object contentValue) {
		if (contentValue == null) return;
		String strValue = contentValue.toString();
		element.appendChild(document.createTextNode(strValue));	
	}


	
	@Override
	public void addContent(Object contentValue) throws EpiBaseException {
		addTextNode(elementStack.peek(), contentValue);
	}

	@Override
	public void addSimpleElement(QName qname, Object contentValue) throws EpiBaseException {
		// Not pushed, so the element stays a leaf and the current parent does not change.
		Element element = intCreateElement(qname, false);
		addTextNode(element, contentValue);
	}
	
	@Override
	public void createElement(QName qname, String keyName) {
		intCreateElement(qname, true);
	}

	@Override
	public void setAttribute(String attributeName, Object contentValue) throws EpiBaseException {		
		if (contentValue == null) return;
		// Plain attribute on the current parent; null values are ignored.
		elementStack.peek().setAttribute(attributeName, contentValue.toString());
	}



	/**
	 * The returned name always has a prefix and a colon, since an unprefixed attribute has no
	 * namespace. An unknown namespace gets a new nsN prefix declared on the root, counted by the
	 * same counter as element prefixes.
	 */
	private String getPrefixedAttrName(String namespaceURI, String localName) { 		
		String prefix = namespaceContext.getRealPrefix(namespaceURI); 
		if (prefix == null) { 
			prefix = "ns" + ++nsCnt; 
			namespaceContext.put(prefix, namespaceURI); 
			root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, namespaceURI); 
		}
		return prefix + ':' + localName;		
	}


	
	@Override
	public void setAttribute(QName attributeName, Object contentValue) throws EpiBaseException {
		if (contentValue == null) return;				
		
		String localName = attributeName.getLocalPart();
		String namespaceURI = attributeName.getNamespaceURI();		
		String strValue = contentValue.toString();
		
		Element element = elementStack.peek();

		if ("".equals(namespaceURI)) {
			element.setAttribute(localName, strValue);			
		} else {			
			String prefixedName = getPrefixedAttrName(namespaceURI, localName);
			element.setAttributeNS(namespaceURI, prefixedName, strValue);			
		}
	}



	/**
	 * Changing the type after initialization is not supported, and this always throws.
	 */
	@Override
	public void setMessageType(QName messageType)
			throws EpiBaseException {
		throw new TechnicalException(LocalizedStringRepository.get("exception.method_not_supported"), false);
	}



	@Override
	public void close() throws EpiBaseException {
		// Drops the tree before the inherited close runs.
		this.document = null;
		super.close();
	}


	
	@Override
	public String getMessageClassName() {
		return PersistentXMLMessage.class.getCanonicalName();
	}
}
