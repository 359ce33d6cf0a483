package emds.epi.impl.messagestore.memory;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.ExtendedMessageConstructor;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.NamespaceDeclaration;
import emds.util.LocalizedStringRepository;

import java.util.Date;
import java.util.Map;
import java.util.Stack;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DocBuilder that creates DOM-XML data by using the given QName.
 * If the QName has a namespace the created document will be namespace aware and generated data will
 * use that namespace. Otherwise the root element is created without a namespace.
 */
public class XMLMemoryMessageConstructor implements ExtendedMessageConstructor, MessageBuilder
{
	/** document holding the generated xml tree */
	private Document document;
	/** points to the root of the document tree*/
	private Element root;
	/** namespace context to map prefixes to namespace and vice versa */
	private BasicNamespaceContext namespaceContext;
	/** counter for adding generated namespace declarations */
	private int nsCnt;
	/** message identifier of created message */
	private String messageIdentifier;
	/** message type of created message */
	private QName messageType;
	/** message properties for generated message */
	private Map<String, String> properties;
	/** stack to handle element hierarchy */
	private Stack<Element> elementStack = new Stack<>();
	
	public static final String BUILDER_NAME = "MessageConstructor.Memory.XML";
	
	
	/**
	 * Replaces the namespace context, then declares every prefix/namespace pair of the new context
	 * on the root element.
	 */
	public void setNamespaceContext(BasicNamespaceContext namespaces)
	{
		namespaceContext = namespaces;
		// The context is replaced before this call, so a root created here takes its prefix or
		// default namespace from the new declarations.
		assertRoot();
		for (NamespaceDeclaration decl : namespaces.getNamespacePairs())
		{
			String namespaceURI = decl.getNamespaceURI();
			String prefix = decl.getPrefix();
			// An empty prefix becomes the default declaration "xmlns". Any other prefix p becomes
			// "xmlns:p".
			String key = (prefix.equals("")) ? "xmlns" : "xmlns:" + prefix;
			root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, key,namespaceURI );
		}
	}
	
	/**
	 * if the root element has not been created yet it is created
	 */
	private void assertRoot()
	{
		// Lazily creates the root element named after the message type. initializeMessageBuilder
		// must have set messageType and document first.
		if (root == null)
		{
			String localPart = messageType.getLocalPart();
			String namespaceURI = messageType.getNamespaceURI();
			if (namespaceURI != null && namespaceURI.length() > 0)
			{
				if (namespaceContext.hasDefaultNamespace())
				{
					// document uses default namespace; use namespace without prefix
					root = document.createElementNS(namespaceURI, localPart);
					root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE,namespaceContext.getDefaultNamespace());
				}
				else
				{
					// A namespace without a prefix gets "rns". Registering it lets later lookups
					// find the prefix instead of declaring it again.
					String prefix = namespaceContext.getRealPrefix(namespaceURI); 
					if (prefix == null)
						prefix = "rns"; // no prefix so far; so generate a prefix
					namespaceContext.put(prefix,namespaceURI); // be sure to register this prefix
					root = document.createElementNS(namespaceURI, prefix + ':' + localPart);
					root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix,namespaceURI);
				}
			}
			else
			{
				// simply create element without using namespaces
				root = document.createElement(localPart);
			}
			document.appendChild(root);
			// The root stays at the bottom of the stack, so content added while no element is open
			// goes to the root.
			elementStack.push(root);
		}
	}
	
	public void initializeMessageBuilder(BaseMessageFactory msgFactory,
			              String messageIdentifier,
			              QName msgType,
			              Map<String, String> props, 
			              QualityOfService qos, 
			              Date date) throws TechnicalException
	{
		messageType  = msgType;
		properties = props;
		this.messageIdentifier = messageIdentifier;
		document = XMLHelper.newDocument();
		// A null message type or an empty local part is rejected. The document and the other
		// fields are assigned before this check.
		if (messageType == null || messageType.getLocalPart().length() == 0)
			throw new TechnicalException(LocalizedStringRepository.get("exception.invalid_message_type_supplied."), false);
		// The context starts with the message type's namespace as its default namespace.
		String namespaceURI = messageType.getNamespaceURI();
		// build namespace context; document will use default namespace
		namespaceContext = new BasicNamespaceContext(namespaceURI);
	}
	
	public Document getDocument()
	{
		return document;
	}
	
	/**
	 * Each createElement needs exactly one matching call. Popping the root as well leaves the
	 * stack empty, and the next peek throws EmptyStackException.
	 */
	public void closeElement()
	{
		elementStack.pop();
	}
	
	/**
	 * retrieve the element tag name for the given element
	 * 
	 * @param namespaceURI namespace of the element
	 * @param localName local name of the element
	 * @return the tag name, prefixed if the namespace requires a prefix
	 */
	private String getTagName(String namespaceURI, String localName)
	{
		// Elements in the default namespace, or mapped to an empty prefix, get no prefix.
		// Otherwise the name is prefix:localName.
		String prefix = namespaceContext.getPrefix(namespaceURI);
		/*
		 *  check if document uses default namespace
		 *  if so no prefix has to be used for the element;
		 *  otherwise get the prefix and use it
		 */
		if (namespaceContext.hasDefaultNamespace() && namespaceURI.equals(namespaceContext.getDefaultNamespace()))
			return localName; 
		if (prefix == null)
		{
			// unknown namespace gets a new prefix declared on the root, as for attributes
			prefix = "ns" + (++nsCnt);
			namespaceContext.put(prefix, namespaceURI);
			root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix,namespaceURI);
		}
		else if (prefix.equals(""))
			return localName;
		return prefix + ':' + localName;
	}
	
	/**
	 * create a new element
	 * 
	 * @param qname qname of the element to create
	 * @param bPushToStack	if true the element is put on the stack
	 * @return the created element
	 */
	private Element intCreateElement(QName qname, boolean bPushToStack)
	{
		assertRoot();
		String localPart = qname.getLocalPart();
		String namespaceURI = qname.getNamespaceURI();
		Element element = null;
		// QName never reports a null namespace URI, so an empty string here means a plain element
		// without a namespace.
		if ("".equals(namespaceURI))
		{
			element = document.createElement(localPart);
		}
		else
		{
			String prefixedName =  getTagName(namespaceURI, localPart);
			element = document.createElementNS(namespaceURI, prefixedName);
		}
		// add element to parent
		elementStack.peek().appendChild(element);
		if (bPushToStack)
			elementStack.push(element);
		return element;
	}
	
	public String getBuilderName()
	{
		return BUILDER_NAME;
	}

	@Override
	public Message getMessage()
	{
		// Ensures that even a message with no content has a root element named after the message
		// type.
		assertRoot();
		return new XMLMemoryMessage(messageIdentifier, messageType, document, properties);
	}
	
	/**
	 * adds the given content as a text node
	 * 
	 * @param element element to add the child node to
	 * @param contentValue content of the new child node
	 */
	private void addTextNode(Element element, Object contentValue)
	{
		// Null adds no text node. Any other value is written as its toString().
		if (contentValue == null)
			return;
		String strValue = contentValue.toString();
		element.appendChild(document.createTextNode(strValue));
	}
	
	public void addContent(Object contentValue) throws EpiBaseException
	{
		assertRoot();
		addTextNode(elementStack.peek(),contentValue);
	}

	@Override
	public void addCDATASection(String data) throws EpiBaseException
	{
		// As addContent, this creates the root when it is the first call.
		assertRoot();
		Element element = elementStack.peek();
		if (data == null)
			return;
		CDATASection cdata = document.createCDATASection(data);
		element.appendChild(cdata);
	}
	
	public void addSimpleElement(QName qname, Object contentValue) throws EpiBaseException
	{
		Element element = intCreateElement(qname,false);
		addTextNode(element,contentValue);
	}

	/**
	 * The element stays open for further content and attributes until closeElement is called.
	 */
	public void createElement(QName qname, String keyName)
	{
		intCreateElement(qname,true);
	}
	
	/**
	 * A null value sets no attribute. The name is used as given, without a namespace, on the
	 * element currently open.
	 */
	public void setAttribute(String attributeName, Object contentValue) throws EpiBaseException
	{
		if (contentValue == null)
			return;
		assertRoot();
		elementStack.peek().setAttribute(attributeName,contentValue.toString());
	}

	/**
	 * return a prefixed attribute name for the given namespace; 
	 * 
	 * if the given namespace has no prefix yet, a new prefix is generated and the
	 * namespace is added to the tree
	 * 
	 * @param namespaceURI namespace of attribute to get
	 * @param localName local name of attribute to get
	 * @return the prefixed name in format [prefix]:[name]
	 */
	private String getPrefixedAttrName(String namespaceURI,String localName)
	{
		// An attribute in a namespace always needs a prefix, because unprefixed attributes have no
		// namespace. Unknown namespaces get "ns1", "ns2", and so on, declared on the root so they
		// are visible throughout the tree.
		String prefix = namespaceContext.getRealPrefix(namespaceURI);
		if (prefix == null)
		{
			prefix = "ns" + (++nsCnt);
			namespaceContext.put(prefix, namespaceURI);
			root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix,namespaceURI);
		}
		return prefix + ':' + localName;
	}

	public void setAttribute(QName attributeName, Object contentValue) throws EpiBaseException
	{
		if (contentValue == null)
			return;
		assertRoot();
		String localName = attributeName.getLocalPart();
		String namespaceURI = attributeName.getNamespaceURI();
		String strValue = contentValue.toString();
		Element element = elementStack.peek(); 
		if ("".equals(namespaceURI))
		{
			element.setAttribute(localName,strValue);
		}
		else
		{
			String prefixedName =  getPrefixedAttrName(namespaceURI, localName);
			element.setAttributeNS(namespaceURI, prefixedName,strValue);
		}
	}

	/**
	 * The message type is fixed at initialization, where it names the root element, and cannot be
	 * changed later.
	 */
	public void setMessageType(QName messageType) throws EpiBaseException
	{
	  throw new TechnicalException(LocalizedStringRepository.get("exception.method_not_supported"), false);	
	}

	@Override
	public void close() throws EpiBaseException
	{
		document = null;
	}
}
