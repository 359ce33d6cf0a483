package emds.epi.impl.messagestore.memory;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.DelayeMessageParsingDescriptor;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.RemoteMessageBuilder;
import emds.epi.impl.messagestore.MessageParseConfigMarshalling;
import emds.epi.impl.messagestore.MessagePropertiesImpl;
import emds.epi.impl.messagestore.binary.memory.BinaryMessageMemory;
import emds.epi.impl.util.XMLHelper;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This is a remote message builder implementation. It does not support real streaming, instead it buffers
 * all data in memory. It always returns an in-memory message.
 * 
 */
public class MemoryRemoteMessageBuilder
  implements MessageBuilder, RemoteMessageBuilder
{
  /**
   * The content data when we write binary data to this builder
   */
  private byte volatileData[] = null;
  
  /**
   * The message type of this builder
   */
  private QName messageType;
  
  /**
   * The meta data
   */
  MessageProperties messageProperties;
  
  /**
   * The message identifier
   */
  String messageIdentifier;
  
  /**
   * The size of the message, if known at importFrom time
   */
  int size;
  
  /**
   * Is it a binary message or an XML-Message (Default is XML)
   */
  boolean isBinary, isStructured;
 
  /**
   * The document, which is used to parse the incoming stream
   */
  Document document;
  
  /**
   * Holds the link to the delayed binary descriptor defining how to parse the incoming stream.
   */
  DelayeMessageParsingDescriptor delayedDescriptor = null;
  
  /**
   * @see emds.epi.decl.server.message.MessageBuilder#initializeMessageBuilder(emds.epi.decl.server.message.BaseMessageFactory, java.lang.String, javax.xml.namespace.QName, java.util.Map, emds.epi.decl.common.QualityOfService, java.util.Date)
   */
  @Override
  public void initializeMessageBuilder(BaseMessageFactory messageFactory,
                                       String messageIdentfifier,
                                       QName messageType,
                                       Map<String, String> properties,
                                       QualityOfService qos, Date date)
    throws EpiBaseException
  {
    this.messageIdentifier = messageIdentfifier;
    this.messageProperties = new MessagePropertiesImpl();
    // The builder keeps its own copy of the given properties.
    this.messageProperties.append(properties);
    
    this.messageType = messageType;
    
    // Only the presence of a key counts, not its value: "isBinary" set to "false" still selects
    // the binary path.
    this.isStructured = properties.containsKey("isStructured");
    this.isBinary = properties.containsKey("isBinary");
  }

  /**
   * @param in
   * @throws IOException
   * @see emds.epi.decl.server.message.RemoteMessageBuilder#importFrom(java.io.InputStream)
   */
  public void importFrom(InputStream in)
    throws IOException
  {
    // Binary content is read as raw bytes; everything else is parsed as XML.
    if (isBinary)
    {
      //check if a prefix header is waiting for us
      if (isStructured)
      {
        try
        {
          // A structured binary stream starts with the parse descriptor, so it must be read before
          // the content bytes.
          this.delayedDescriptor = 
              MessageParseConfigMarshalling.getInstance().readFromExternal(in);
        } catch (TechnicalException e)
        {
          // Wrapped so the failure fits the IOException signature of importFrom.
          throw new IOException(e);
        }
      }
      
      //get the length information
      int contentLength = Integer.parseInt(
                messageProperties.get("ContentLength"));
      
      //and read the data
      this.volatileData = StreamHelper.read(in, contentLength);
    } else
    {
      try
      {
        // The whole XML stream is parsed into a DOM in memory.
        this.document = XMLHelper.getDocumentBuilder().parse(in);
      } catch (SAXException e)
      {
        // The SAX failure becomes an IOException carrying only its message text.
        throw new IOException(e.getMessage());
      }
    }
  }

  /**
   * @see emds.epi.decl.server.message.MessageBuilder#close()
   */
  @Override
  public void close() throws EpiBaseException
  {
    //nothing to do for a memory store.
  }

  /**
   * @see emds.epi.decl.server.message.MessageBuilder#getBuilderName()
   */
  @Override
  public String getBuilderName()
  {
    //just return this class name
    return "MemoryRemoteMessageBuilder";
  }

  /**
   * @see emds.epi.decl.server.message.MessageBuilder#getMessage()
   */
  @Override
  public Message getMessage() throws EpiBaseException
  {
    //if we have binary data -> create the binary data object
    if (isBinary)
      return new BinaryMessageMemory(messageIdentifier, messageType, messageProperties,
                                 volatileData, delayedDescriptor);
    
    //otherwise we have an xml based message
    return new XMLMemoryMessage(messageIdentifier, messageType,
                                document, messageProperties.getUnmodifieableMap());
  }

  /**
   * The type given at initialization is kept; this call has no effect.
   */
  @Override
  public void setMessageType(QName messageType) throws EpiBaseException
  {
    // we don't support a change of the message type
  }
}
