package emds.epi.impl.messagestore.persistent;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.ContentProvider;
import emds.epi.decl.server.message.ContentWriter;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.xml.namespace.QName;

/**
 * base for all database content writer
 * used to store the data in the BLOB field 
 * 
 */
public abstract class DBContentWriterBase implements ContentWriter
{
    /** message store specific logger */
    protected static Logger logger = Logger.getLogger("emds.runtime.messagestore.persistent");
	/** sql statement to store the message type set after initialize in the message meta data */
	static final String SQL_UPDATE_MESSAGE_TYPE = SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.dbcontentwriterbase.SQL_UPDATE_MESSAGE_TYPE");
	
	/** message ID of the message to be written */
	protected String messageIdentifier;
	
	/** durable message properties of massage */
	private DurableMessageProperties messageProperties;
	/** message type of the current message */
	private QName messageType;
	/** indicator if the data should be stored compressed */
	private boolean compress = false;
	/**gzipOutputStream used for storing compressed data;
	 *   only set in case compression is requested 
	 */
	private GZIPOutputStream gzipOut = null;
	/** link to content provider; needed for late storing of message properties */
	private ContentProvider contentProvider;
	/** message meta data used for message storage */
	private MessageMetaData metaData;
	/** cache stream wrapping the database output stream */
	private MessageContentCache.CachedOutputStream cachedOutputStream;
	
	/**
	 * constructor 
	 * 
	 * @throws EpiBaseException
	 */
	public DBContentWriterBase() throws EpiBaseException
	{
	}
	
	@Override
	public void initialize(ContentProvider contentProvider, MessageMetaData metaData, Properties props) throws EpiBaseException
	{
		messageIdentifier = metaData.getMessageIdentifier();
		messageType = metaData.getMessageType();
		this.metaData = metaData;
		// create the message properties to allow late storage
		messageProperties = new DurableMessageProperties(messageIdentifier,messageType,null);
		// Only "true", in any case, enables compression. The reader must use the same setting.
		compress = props.getProperty("COMPRESS","false").equalsIgnoreCase("true");
		this.contentProvider = contentProvider;
	}
	
	@Override
	public void removeMessage()
	{
		// nothing to do
	}

	/**
	 * finish() writes the gzip trailer without closing the underlying stream. The trailer must
	 * reach the cache and database stream before beforeFinish and the subclass's write-back.
	 */
	@Override
	public void finish() throws EpiBaseException
	{
		// flush gzip stream if defined
		if (gzipOut != null)
		{
			try
			{
			  gzipOut.flush();
			  gzipOut.finish();
			} catch (IOException e)
			{
				throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_write_compressed_data"),e,true);
			}
		}
		if (cachedOutputStream != null)
			cachedOutputStream.beforeFinish();
		// Properties are written on every finish, even when no output channel was requested.
		contentProvider.writeProperties(metaData, messageProperties);
	}

	public String getMessageID()
	{
		return messageIdentifier;
	}

	@Override
	public MessageProperties getMessageProperties()
	{
		return messageProperties;
	}

	@Override
	public void setMessageType(QName messageType) throws EpiBaseException
	{
		// The stored meta data takes the new type, so the message is found again with it. The
		// properties created in initialize keep the type given there.
		this.messageType = messageType;
		PreparedStatement statement = null;
		try
		{
			Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
			statement = connection.prepareStatement(SQL_UPDATE_MESSAGE_TYPE);
			statement.setString(1, messageType.toString());
			statement.setString(2, messageIdentifier);
			statement.executeUpdate();
		} catch (Exception e)
		{
			throw new TechnicalException(e, true);
		} finally
		{
			ResourceHelper.close(statement);
		}
	}

	/**
	 * getter to the database output stream that receives the content data
	 * 
	 * @return output stream to put the data into the DB
	 */
	protected abstract OutputStream getOutputStream() throws EpiBaseException;

	/**
	 * indicates that a {@link #getOutputChannel(Class)} call for the given builder class is supported
	 * 
	 * @param builderClass class or interface of requested content builder
	 */
	public <T> boolean supportsOutputChannel(Class<T> builderClass)
	{
		// True for OutputStream and for its supertypes, such as Object or Closeable.
		return builderClass.isAssignableFrom(OutputStream.class);
	}
	
	@Override
	public final <T> T getOutputChannel(Class<T> builderClass) throws EpiBaseException
	{
		if (!builderClass.isAssignableFrom(OutputStream.class))
			throw new TechnicalException(LocalizedStringRepository.get("exception.only_outputstream_supported"),false);
		OutputStream result = getOutputStream();
		// inject a cache stream in front of the database stream
		cachedOutputStream = MessageContentCache.injectMessageDataCache(messageIdentifier, result);
		result = cachedOutputStream;
		if (compress)
		{
			// create a gzip stream with fastest compressing 
			try
			{
				// GZIPOutputStream has no constructor taking a level, so the protected Deflater is
				// set in an instance initializer. BEST_SPEED trades compressed size for speed.
				gzipOut = new GZIPOutputStream(result)
				{
					{
                      def.setLevel (java.util.zip.Deflater.BEST_SPEED);
					}
				};
				return builderClass.cast(gzipOut);
			}
			catch (IOException e)
			{
				throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_zipped_outputstream"),e,true);
			}
		}
		// This buffer is not kept by the writer, so finish cannot flush it. The caller must flush
		// or close it before finish.
		return builderClass.cast(new BufferedOutputStream(result));
	}

	@Override
	public MessageMetaData getMessageMetaData()
	{
		return metaData;
	}
}
