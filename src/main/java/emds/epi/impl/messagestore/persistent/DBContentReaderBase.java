package emds.epi.impl.messagestore.persistent;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.ContentProvider;
import emds.epi.decl.server.message.ContentReader;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.xml.namespace.QName;

/**
 * base class for a database {@link ContentReader} to retrieve content data 
 * and message meta data for messages stored in a database
 */
public abstract class DBContentReaderBase implements ContentReader
{
	/** additional message properties */
    private MessageProperties properties;
	/**	 message type of original message */
	private QName contentType;
	/** message identifier of current message */
	protected String messageIdentifier;
	/** javaclass of content data */
	private String messageClassName;
	/** indicator if the content data is stored compressed */
	private boolean compress = false;
	/** link to content provider to support lazy initialization of properties */
	private ContentProvider contentProvider;
	
	
	/**
	 * constructor w/o a parameter
	 * 
	 * @throws EpiBaseException
	 */
	public DBContentReaderBase() throws EpiBaseException
	{}
	
	@Override
	public  void initialize(ContentProvider contentProvider, MessageMetaData metaData, Properties props,MessageProperties messageProps) throws EpiBaseException
	{
		messageIdentifier = metaData.getMessageIdentifier();
		contentType = metaData.getMessageType();
		this.contentProvider = contentProvider;
		properties = messageProps;
		messageClassName = metaData.getClassName();
		// Only "true", in any case, enables decompression. This must match the COMPRESS setting
		// used when the content was written.
		compress = props.getProperty("COMPRESS", "false").equalsIgnoreCase("true");
	}
	
	/**
	 * Properties are loaded on first use when initialize received none. A load failure is logged
	 * and null is returned, so the next call tries again.
	 */
	public MessageProperties getMessageProperties()
	{
		if (properties == null)
		{
		  try
		  {
			  properties = contentProvider.loadProperties(messageIdentifier, contentType);
		  } catch (EpiBaseException e)
		  {
			  LogHelper.logError("failed to get message properties for messag " + messageIdentifier , e);
		  }
		}
		return properties;
	}

	public QName getMessageType()
	{
		return contentType;
	}

	@Override
	public String getMessageClassName()
	{
		return messageClassName;
	}

	@Override
	public boolean isMassdata()
	{
		// messages stored in the database cannot be massdata
		return false;
	}
	
	/**
	 * return the input stream to read data from the database
	 * 
	 * @return returns the input stream to read data from
	 * @throws EpiBaseException
	 */
	protected abstract InputStream getInputStream() throws EpiBaseException;
	
	public <T> boolean supportsInputChannel(Class<T> readerClass)
	{
		// True for InputStream and for its supertypes, such as Object or Closeable.
		return readerClass.isAssignableFrom(InputStream.class);
	}
	
	/**
	 * creates a (buffered) inputstream/reader to return the data stored in the database
	 * 
	 */
	@Override
	public final <T> T getInputChannel(Class<T> readerClass) throws EpiBaseException
	{
		InputStream result = null;
		// at the moment only input stream (or one of its supertypes) supported
		if (readerClass.isAssignableFrom(InputStream.class))
		{
		  // try to get cached input stream of content data
		  result = MessageContentCache.getCachedData(messageIdentifier);
		  // not in cache so use standard implementation
		  if (result == null)
			  result = getInputStream();
		  // if stored compressed return a compressed inputstream
		  if (compress)
		  {
		    try
		    {
			    // GZIPInputStream reads the gzip header in its constructor, so a missing or
			    // corrupt header fails here as an IOException. The compressed stream is not
			    // buffered further.
			    return readerClass.cast(new GZIPInputStream(result));
		    } catch (IOException e)
		    {
				throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_zipped_inputstream"),e,true);
		    }
		  }
		  // return a buffered input stream
		  result = new BufferedInputStream(result);
		  return readerClass.cast(result);
		}
		throw new ConfigurationException("invalid reader class " + readerClass.getName() + "; only input stream supported ");
	}
}
