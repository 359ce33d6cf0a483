package emds.epi.impl.messagestore.memory;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageFactory;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.RemoteContent;
import emds.epi.decl.server.message.SAXRepresentation;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.decl.server.message.XMLContentImportBuilder;
import emds.epi.impl.messagestore.MessagePropertiesImpl;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredNodeDom;
import emds.mapping.data.StructuredValue;
import emds.util.LocalizedStringRepository;
import emds.util.MessageCheckSum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A Memory message.<br/>
 * It holds the XML document of the message in memory.
 * 
 */
public class XMLMemoryMessage extends MemoryMessage
{
  /**
   * The serialversion
   */
  private static final long serialVersionUID = 1L;

  /**
   * Implementation for dom representations
   */
  private class IntDOMRepresentation implements DOMRepresentation
  {

    /**
     * @see emds.epi.decl.server.message.DOMRepresentation#getDocument()
     */
    @Override
    public Document getDocument()
    {
      // Returns the live document, not a copy, so changes show in the message.
      return XMLMemoryMessage.this.document;
    }

    /**
     * @see emds.epi.decl.server.message.ContentRepresentation#getRepresentationName()
     */
    public String getRepresentationName()
    {
      return this.getClass().getCanonicalName();
    }

    /**
     * @see emds.epi.decl.server.message.DOMRepresentation#close()
     */
    @Override
    public void close()
      throws EpiBaseException
    {
      //no close operation in memory store
    }

    /**
     * @see emds.epi.decl.server.message.DOMRepresentation#getDocumentClone()
     */
    @Override
    public Document getDocumentClone()
      throws EpiBaseException
    {
      // A deep copy that callers may modify freely.
      return (Document)document.cloneNode(true);
    }
  }
  
  /**
   * Implementation for structured representations
   */
  private class IntStructuredValue implements StructuredValue
  {
    /**
     * @see emds.mapping.data.StructuredValue#getRoot()
     */
    @Override
    public StructuredNode getRoot()
    {
      // A new wrapper over the root element on every call.
      return new StructuredNodeDom(document.getDocumentElement());
    }

    /**
     * @see emds.mapping.data.StructuredValue#close()
     */
    @Override
    public void close()
      throws EpiBaseException
    {
      //nothing todo, since we have not stream or resource open
    }

    /**
     * @see emds.epi.decl.server.message.ContentRepresentation#getRepresentationName()
     */
    public String getRepresentationName()
    {
      //returns this class name.
      return this.getClass().getCanonicalName();
    }
  }
  
  
  
  /**
   * Implementation for remote content, which now sorts of breaks the memory store
   * contract of not producing streams.
   * TODO: Fix this by implementing a MemoryRemoteSource 
   */
  private class IntRemoteValueValue implements RemoteContent
  {
    
    /**
     * @see emds.epi.decl.server.message.RemoteContent#prepareExport(emds.epi.decl.server.message.MessageProperties)
     */
    public void prepareExport(MessageProperties properties)
      throws EpiBaseException
    {
      //only add content-type properties
      properties.put("Content-Type", "text/xml");
    }

    /**
     * @see emds.epi.decl.server.message.RemoteContent#exportTo(java.io.OutputStream)
     */
    public void exportTo(OutputStream out)
      throws IOException
    {
      // Writes straight from the DOM; nothing is buffered.
      XMLHelper.writeNode(out, document);
    }

    /**
     * @see emds.epi.decl.server.message.ContentRepresentation#close()
     */
    public void close()
      throws EpiBaseException
    {
      //nothing todo, since we have not stream or resource open
    }
    

    /**
     * @see emds.epi.decl.server.message.ContentRepresentation#getRepresentationName()
     */
    public String getRepresentationName()
    {
      // A fixed name, unlike the other representations, which use their class name.
      return "IntRemoteValueValue";
    }
  }
  
  
  /**
   * This class writes the current object as sax stream.
   */
  private class IntSaxRepresenation implements SAXRepresentation
  {
    /**
     * This functin creates the attribute set of the given operation.
     * @param element - the element to process
     * @return - the list of attributes for the given element.
     */
    private Attributes createAttributes(Element element)
    {
      // Every attribute is reported with type CDATA, including any namespace declarations the DOM
      // holds.
      AttributesImpl attribs = new AttributesImpl();
      NamedNodeMap nnAttrib = element.getAttributes();
      for (int i = 0; i < nnAttrib.getLength(); i++)
      {
        Attr att = (Attr)nnAttrib.item(i);
        attribs.addAttribute(att.getNamespaceURI(),
                             att.getLocalName(), 
                             att.getName(),
                             "CDATA",att.getValue()); //TODO: check, if it is allowed to export this element as CDATA
      }
      return attribs;
    }

    /**
     * This function dispatches comments, text content and elements.
     * Attributes are only handled, when elements are processed.
     * @param listener - the listener to get events for all elements.
     * @param element - the element to traverse
     * @throws SAXException - if we fail to produce proper sax content
     */
    private void traverseElement(ContentHandler listener, Element element)
      throws SAXException
    {
      // The qualified name comes from getTagName; namespace and local name are null for nodes
      // built without namespace support.
      listener.startElement(element.getNamespaceURI(), 
                            element.getLocalName(), 
                            element.getTagName(), 
                            createAttributes(element));
      
      Node node = element.getFirstChild();
      while (node != null)
      {
        // Only text and CDATA sections (both Text) are character data for SAX; comments are
        // skipped.
        if (node instanceof Text)
        {
          String strData = ((CharacterData)node).getData();
          if (strData != null)
            listener.characters(strData.toCharArray(), 0, strData.length());
        }
        
        // Recursion depth follows the element nesting. Processing instructions and entity
        // references are skipped.
        if (node instanceof Element)
          traverseElement(listener, (Element)node);
        
        node = node.getNextSibling();
      }
      
      listener.endElement(element.getNamespaceURI(), 
                          element.getLocalName(), 
                          element.getTagName());
    }
    
    /**
     * @see emds.epi.decl.server.message.SAXRepresentation#processMessage(org.xml.sax.ContentHandler)
     */
    public void intProcessMessage(ContentHandler listener)
      throws EpiBaseException
    {
      try
      {
        // Exactly one root element is emitted between startDocument and endDocument.
        listener.startDocument();
        
        //that's the messy path
        Element element = document.getDocumentElement();
        traverseElement(listener, element);
        
        listener.endDocument();
      } catch (SAXException e)
      {
        // Only SAX exceptions are wrapped; runtime exceptions from the handler pass through.
        throw new TechnicalException(LocalizedStringRepository.get(
                                       "exception.failed_to_travers_document"),e,false);
      }
    }
    
    /**
     * @see emds.epi.decl.server.message.SAXRepresentation#processMessage(org.xml.sax.ContentHandler)
     */
    public void processMessage(ContentHandler listener)
      throws EpiBaseException
    {
      intProcessMessage(listener);
    }
    
    /**
     * @see emds.epi.decl.server.message.SAXRepresentation#processMessage(org.xml.sax.helpers.DefaultHandler)
     */
    public void processMessage(DefaultHandler listener)
      throws EpiBaseException
    {
      // DefaultHandler is a ContentHandler, so both overloads share one traversal.
      intProcessMessage(listener);
    }


    /**
     * @see emds.epi.decl.server.message.ContentRepresentation#getRepresentationName()
     */
    public String getRepresentationName()
    {
      return this.getClass().getCanonicalName();
    }

    /**
     * @see emds.epi.decl.server.message.SAXRepresentation#close()
     */
    public void close()
      throws EpiBaseException
    {
      //nothing todo in memory based system
    }
  }
  
  /**
   * This class is a stream representation implementation.
   * It serializes the document into a byte array on demand.
   */
  private class IntStreamRepresentation implements StreamRepresentation
  {
    /**
     * The serialized document.
     */
    private byte[] xmlData;
    
    /**
     * The link to the input stream, or null if none is allocated
     */
    private InputStream in;
    
    /**
     * Creates the stream representation object
     */
    public IntStreamRepresentation()
      throws EpiBaseException
    {
    }
    
    /**
     * Initializes the byte representation of the document
     * 
     * @throws TechnicalException
     */
    private void initialize()
      throws TechnicalException
    {
      // The document is serialized only once; the bytes are reused until close.
      if (this.xmlData != null)
        return;
      //create conversion layer
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      try
      {
        // The document must not be null here.
        XMLHelper.writeNode(bOut, document);
      } catch (IOException e)
      {
        throw new TechnicalException(
                LocalizedStringRepository.get(
                "exception.failed_to_generate_stream_representation"), e,true);
      } finally
      {
        //close helper
        ResourceHelper.close(bOut);
      }
      
      //copy data
      xmlData = bOut.toByteArray();
    }

    /**
     * @see emds.epi.decl.server.message.ContentRepresentation#getRepresentationName()
     */
    public String getRepresentationName()
    {
      return this.getClass().getCanonicalName();
    }

    /**
     * @see emds.epi.decl.server.message.StreamRepresentation#close()
     */
    public void close()
      throws EpiBaseException
    {
      // After close, the next getStream serializes the document again.
      this.xmlData = null;
      this.in = null;
    }

    /**
     * @see emds.epi.decl.server.message.StreamRepresentation#getContentType()
     */
    public String getContentType()
    {
      return "text/xml";
    }

    /**
     * @see emds.epi.decl.server.message.StreamRepresentation#getContentLength()
     */
    public long getContentLength()
    {
      // Stays -1 until getStream has serialized the document.
      return (xmlData != null) ? xmlData.length : -1;
    }

    @Override
    public InputStream getStream()
      throws EpiBaseException
    {
      // Repeated calls return the same stream, so a second reader continues where the first
      // stopped.
      initialize();
      //open byte array stream on demand
      if (in == null)
       in = new ByteArrayInputStream(xmlData);
      return in;
    }
    
    /**
     * @see emds.epi.decl.server.message.StreamRepresentation#writeTo(java.io.OutputStream)
     */
    public void writeTo(OutputStream out)
      throws EpiBaseException
    {
        try
        {
          // Writes from the DOM directly and ignores any cached bytes.
          XMLHelper.writeNode(out, document);
        } catch (IOException e)
        {
          throw new TechnicalException(
                  LocalizedStringRepository.get(
                  "exception.failed_to_generate_stream_representation"), e,true);
        }
    }

    /**
     * @see emds.epi.decl.server.message.StreamRepresentation#getEncoding()
     */
    public String getEncoding()
    {
      // The document is serialized first, as getStream does; a document that cannot be, or is
      // too short to infer from, defaults to UTF-8.
      try
      {
        initialize();
      } catch (TechnicalException e)
      {
        return "UTF-8";
      }
      if (getContentLength() < 25)
        return "UTF-8";
      try
      {
        // Falls back to UTF-8 when the encoding cannot be read from the bytes.
        return XMLHelper.inferEncoding(xmlData, "UTF-8");
      } catch (IOException e)
      {
        return "UTF-8";
      }
    }
  }
  
  /**
   * The document which is hold by this message.
   * If accessing the document we assume it is not modified. So no rebuild of our 
   * other data is required.
   */
  private transient Document document;
  
  /**
   * The message type
   */
  private QName messageType;
  
  /**
   * The message identifier
   */
  private String messageIdentifier;
  
  /**
   * The message properties
   */
  private MessageProperties messageProperties;
  
  /**
   * Stores the attributes of the document, if a document is available.
   * For other message types (if available) we will not have attributes.
   */
  private NamedNodeMap attributes;
  
  /**
   * Creates a new in memory message
   * @param messageType - the message type of this object
   * @param document - the document which should be hold in memory.
   */
  public XMLMemoryMessage(String messageIdentifier,
                          QName messageType,
                          Document document,
                          Map<String,String> messageProps)
  {
    // With null properties there is no MEMORY_CACHE value, so the message is cached. The
    // superclass registers it before the fields below are assigned.
    super(messageIdentifier, 
            (messageProps != null)? messageProps.get("MEMORY_CACHE"): null );
    // The field is transient, so the document is null after deserialization.
    this.document = document;
    this.messageType = messageType;
    this.messageIdentifier = messageIdentifier;
    
    //create the message properties
    this.messageProperties = new MessagePropertiesImpl(messageIdentifier,
                                                       messageType,
                                                       messageProps);
  }
  
  /**
   * @see emds.epi.decl.server.message.Message#intGetContent(java.lang.Class)
   */
  @Override
  public <T extends ContentRepresentation> T intGetContent(Class<T> clsOfContent)
    throws EpiBaseException
  {
    // The checks run in order, so a request for a common supertype such as ContentRepresentation
    // gets the DOM representation.
    if (clsOfContent.isAssignableFrom(DOMRepresentation.class))
      return clsOfContent.cast(new IntDOMRepresentation());
    else if (clsOfContent.isAssignableFrom(SAXRepresentation.class))
      return clsOfContent.cast(new IntSaxRepresenation());
    else if (clsOfContent.isAssignableFrom(StructuredValue.class))
      return clsOfContent.cast(new IntStructuredValue());
    else if (clsOfContent.isAssignableFrom(RemoteContent.class))
      return clsOfContent.cast(new IntRemoteValueValue());
    else if (clsOfContent.isAssignableFrom(StreamRepresentation.class))
      return clsOfContent.cast(new IntStreamRepresentation());
    // Null for any representation type not listed above.
    return null;
  }

  /**
   * @see emds.epi.decl.server.message.Message#getMessageID()
   */
  @Override
  public String getMessageID()
  {
    return this.messageIdentifier;
  }

  /**
   * @see emds.epi.decl.server.message.Message#getMessageType()
   */
  public QName getMessageType()
  {
    return this.messageType;
  }

  /**
   * @see emds.epi.decl.server.message.Message#getProperties()
   */
  @Override
  public MessageProperties getProperties()
  {
    return this.messageProperties;
  }

  /**
   * Returns the hold document, <b>never</b> modify the resulting document!<br/>
   * 
   * @return the document
   */
  public Document getDocument()
  {
    return this.document;
  }
  
  /**
   * Makes the current message persistent.<br/>
   * This is done by simple re-creating a new persistent message.
   * 
   * @see emds.epi.decl.server.message.Message#intMakePersistent()
   */
  @Override
  protected Message intMakePersistent()
    throws EpiBaseException
  {
      MessageStore msgStore = 
        ServiceRegistry.getServiceInstance("MessageStore", 
                                                         MessageStore.class);
      
      // A mutable copy, since the builder is given its own map.
      Map<String,String> prop = new HashMap<String,String>();
      MessageDOMBuilder builder = null;
      try
      {
        prop.putAll(getProperties().getUnmodifieableMap());
        // A persistent DOM builder is requested for the same type and properties.
        builder = msgStore.getMessageBuilder( 
                   getMessageType(), prop, MessageDOMBuilder.class, 
                   QualityOfService.PERSISTENT, false);
        // The same document instance is passed on, not a clone.
        builder.buildMessageContentFromDOMSource(this.document);
        return builder.getMessage();
        
          
      } finally
      {
        // The builder is closed even when building fails, after the message has been taken from
        // it.
        if (builder != null) 
          builder.close();
      }
  }
  
  /**
   * @see emds.epi.decl.server.message.Message#isStructured()
   */
  @Override
  public boolean isStructured()
  {
    return true;
  }
  
  /**
   * @see emds.epi.decl.server.message.Message#getFingerPrint()
   */
  public String getFingerPrint()
    throws EpiBaseException
  {
    // MD5 with hex output disabled is the default.
    return getFingerPrint("MD5", false);
  }
  
  /**
   * @see emds.epi.decl.server.message.Message#getFingerPrint(java.lang.String, boolean)
   */
  public String getFingerPrint(String alorithm, boolean asHex)
    throws EpiBaseException
  {
    return MessageCheckSum.getFingerprint(this, alorithm, asHex);
  }

  /**
   * @see emds.epi.decl.server.message.Message#exportMessageTo(emds.epi.decl.server.message.MessageFactory, boolean)
   */
  public Message exportMessageTo(MessageFactory factory, 
                                         boolean createNewIdentifier)
    throws EpiBaseException
  {
    XMLContentImportBuilder builder = null;
    try
    {
      // Export serializes the DOM to bytes and re-imports them through the target factory.
      builder = 
        factory.getBuilderForImport(this, 
              XMLContentImportBuilder.class, false, createNewIdentifier);
      
      //TODO: May export the document directly
      //export to document
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      try
      {
        XMLHelper.writeNode(bOut, document);
        bOut.close();
      } catch (IOException e)
      {
        throw new TechnicalException(
                LocalizedStringRepository.get(
                "exception.failed_to_generate_stream_representation"), e,true);
      }
      
      // The stream holds the full serialized document, so memory use roughly doubles during
      // export.
      builder.importMessageContent(new ByteArrayInputStream(bOut.toByteArray()));
      
      return builder.getMessage();
    } finally
    {
      // Closed on every path, including a serialization failure.
      if (builder != null) builder.close();
    } 
  }


  /**
   * Gets the attributes object
   * 
   */
  public NamedNodeMap getAttributes()
  {
    // Null unless set, for example by XMLBuilderInMemory.getMessage.
    return attributes;
  }

  /**
   * Sets the attributes, to the message.
   * 
   * @param attributes
   */
  public void setAttributes(NamedNodeMap attributes)
  {
    // The map is stored by reference, not copied.
    this.attributes = attributes;
  }
}
