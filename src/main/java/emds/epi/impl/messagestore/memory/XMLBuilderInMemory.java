package emds.epi.impl.messagestore.memory;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraFactoryLoader;
import emds.util.Stax2DomBuilder;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * This implementation holds the xml document as tree representation in memory.
 * It does not use a DOMRepresentaiton interface. <br/>
 * There is one restriction: if a document is passed to the builder, the document <b>must</b> 
 * be from a compatible document model (e.g. xerces).
 * 
 */
public class XMLBuilderInMemory 
  implements MessageStreamBuilder, MessageDOMBuilder, 
             MessageBuilder
{
  /**
   * The identifier for this builder
   */
  public static final String BUILDER_NAME = "MessageStreamBuilder.Memory.XML";
  
  /**
   * The current document
   */
  Document document;
  
  /**
   * We have either a document OR a DOMResult at a 'time'.
   */
  DOMResult domResult;
  
  
  /**
   * The message type
   */
  QName m_msgType;
  
  /**
   * The properties (unchangeable)
   */
  Map<String,String> m_props;
  
  /**
   * Link to the parent factory
   */
  BaseMessageFactory m_msgFactory;
  
  /**
   * Holds the message identifier
   */
  String messageIdentifier;
  
  /**
   * Is this an object, which ignores all further content (including text portions) once the 
   * the first node/element appeared?
   */
  private boolean ignoreTrailingText;
  
  /**
   * Stores the attributes of the root element of the current document.
   */
  private NamedNodeMap attributes;
  
  /**
   * @see emds.epi.decl.server.message.MessageBuilder#initializeMessageBuilder(emds.epi.decl.server.message.BaseMessageFactory, java.lang.String, javax.xml.namespace.QName, java.util.Map, emds.epi.decl.common.QualityOfService, java.util.Date)
   */
  public void initializeMessageBuilder(BaseMessageFactory msgFactory,
                                       String messageIdentfifier,
                                       QName msgType,
                                       Map<String, String> props,
                                       QualityOfService qos, Date date)
  {
    m_msgType = msgType;
    // Kept by reference, not copied.
    m_props = props;
    m_msgFactory = msgFactory;
    this.messageIdentifier = messageIdentfifier;
  }
  
  
  /**
   * @param document
   * @see emds.epi.decl.server.message.MessageDOMBuilder#buildMessageContentFromDOMSource(org.w3c.dom.Document)
   */
  @Override
  public void buildMessageContentFromDOMSource(Document document)
  {
    // A document replaces any pending DOMResult; only one of the two is held at a time.
    this.document = document;
    this.domResult = null;
    // The root element overrides the type given at initialization.
    adjustMessageType();
  }

  /***
   * This function changes the message type based on the content of the document,
   * which is set on this object.
   */
  private void adjustMessageType()
  {
    // With no document, the type and the attributes keep their previous values.
    if (this.document != null)
    {
      //get access on the root.
      Element root = this.document.getDocumentElement();
      
      //get the attribute
      attributes = root.getAttributes();
      
      //overwrite the current message type with the type of the root element
      this.m_msgType = XMLHelper.getQName(root);
    }
  }
  
  /*
   * @see emds.epi.decl.server.message.MessageStreamBuilder#setIgnoreTrailingText(boolean)
   */
  @Override
  public void setIgnoreTrailingText(boolean val)
  {
    this.ignoreTrailingText = val;
  }

  
  /**
   * @see emds.epi.decl.server.message.MessageStreamBuilder#buildMessageContentFromXMLStream(java.io.InputStream)
   */
  @Override
  public void buildMessageContentFromXMLStream(InputStream in)
    throws TechnicalException
  {
    try
    {
      // The StAX path skips whitespace and, by the field contract, anything after the first
      // element; the DOM parser keeps everything.
      if (this.ignoreTrailingText)
      {
        XMLInputFactory inFactory =
          OrchestraFactoryLoader.newXMLInputFactory();
        XMLStreamReader reader = inFactory.createXMLStreamReader(in);
        
        Stax2DomBuilder builder = new Stax2DomBuilder();
        builder.setIgnoreWhitespace(true);
        builder.setIgnoreTrailingText(true);
        try
        {
          this.document = builder.build(reader);
        } finally
        {
          // Closing the reader does not close the underlying input stream, which stays with the
          // caller.
          reader.close();
        }
      } else
      {
        this.document = XMLHelper.getDocumentBuilder().parse(in);
      }
      
      // Runs after either parse, so the type always follows the new root element.
      adjustMessageType();
    } catch (Exception e)
    {
      // Every failure, including runtime exceptions, is reported as a parse failure.
      throw new TechnicalException(LocalizedStringRepository.get(
        "exception.failed_to_parse_input_stream"),e,false);
    }
  }

  @Override
  public String getBuilderName()
  {
    // Fixed name used to identify this builder.
    return BUILDER_NAME;
  }

  /**
   * @see emds.epi.decl.server.message.MessageBuilder#getMessage()
   */
  @Override
  public Message getMessage()
  {
    //if we have a DOM-Result first export it
    if (this.domResult != null)
      buildMessageContentFromDOMSource((Document)this.domResult.getNode());
    
    //just return the message
    final XMLMemoryMessage message = new XMLMemoryMessage(this.messageIdentifier,
                                                          this.m_msgType,
                                                          this.document,
                                                          this.m_props);
    //set the attributes to the message
    message.setAttributes(getAttributes());
    
    return message;
  }
  
  /**
   * @see emds.epi.decl.server.message.MessageBuilder#setMessageType(javax.xml.namespace.QName)
   */
  public void setMessageType(QName messageType)
   throws EpiBaseException
  {
    // A later build call overrides this with the type of the root element, so set it after
    // building content.
    m_msgType = messageType;
  }


  /**
   * @see emds.epi.decl.server.message.MessageDOMBuilder#buildMessageFromDOMResult(javax.xml.transform.dom.DOMResult)
   */
  @Override
  public void buildMessageFromDOMResult(DOMResult domResult)
    throws EpiBaseException
  {
    // The document is cleared so that getMessage exports this result; the type and attributes
    // update only at that point.
    this.domResult = domResult;
    this.document = null;
  }
  
  /**
   * Returns reference to the attribute of the document, if known.
   */
  public NamedNodeMap getAttributes()
  {
    // Null until a document has been set; this is the live map of the root element.
    return this.attributes;
  }

  /**
   * @see emds.epi.decl.server.message.MessageBuilder#close()
   */
  @Override
  public void close() throws EpiBaseException
  {
    // Only the content is dropped; the type and attributes remain.
    this.document = null;
    this.domResult = null;
  }
}
