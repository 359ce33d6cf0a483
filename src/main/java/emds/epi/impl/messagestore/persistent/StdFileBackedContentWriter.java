package emds.epi.impl.messagestore.persistent;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.ContentProvider;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.util.FileBackedMemoryOutputStream;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Content writer buffering data in memory or a temporary file, storing it as BLOB on finish
 */
public class StdFileBackedContentWriter
		extends DBContentWriterBase {

	/**
	 * instantiate a file backed content writer
	 * @throws EpiBaseException
	 */
	public StdFileBackedContentWriter()
		throws EpiBaseException {
		// empty
	}

	// constants
	static final String SQL_INSERT_MESSAGE = SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.stdfilebackedcontentwriter.SQL_INSERT_MESSAGE");

	// attributes
	private PreparedStatement blobStatement;
	private FileBackedMemoryOutputStream outputStream;
	/**
	 * Memory threshold in bytes handed to FileBackedMemoryOutputStream. The default equals MEMSIZE
	 * 1024 KByte: 1024 * 1024 = 1048576.
	 */
	private int memoryLimit = 1024 * 1024;
	private File tempPath = null;

	/**
	 * accepts parameters "MEMSIZE" - in KByte, "TEMPPATH" - path to directory for temporary files
	 * @see emds.epi.impl.messagestore.persistent.DBContentWriterBase#initialize(emds.epi.decl.server.message.ContentProvider, emds.epi.decl.server.message.MessageMetaData, java.util.Properties)
	 */
	@Override
	public void initialize(ContentProvider	contentProvider,
							MessageMetaData	metaData,
							Properties		props)
		throws EpiBaseException {
		super.initialize(contentProvider, metaData, props);
		// MEMSIZE is given in KByte and converted to bytes, e.g. "2048" gives 2097152. A
		// non-numeric value throws NumberFormatException from here. Values above 2097151 overflow
		// int.
		this.memoryLimit = 1024 * Integer.parseInt(props.getProperty("MEMSIZE", "1024") );
		// in case of a given temp path, lets check it
		if (props.containsKey("TEMPPATH") ) {
			this.tempPath = new File(props.getProperty("TEMPPATH") );
			// A missing directory is reported at initialization, before any data is buffered.
			if (!this.tempPath.exists() ) {
				throw new ConfigurationException(LocalizedStringRepository.get("exception.the_directory_{0}_doesn't_exist.", new Object[]{tempPath}) );
			}
		}
	}

	/**
	 * final insert of consumed binary
	 * @see emds.epi.impl.messagestore.persistent.DBContentWriterBase#finish()
	 */
	@Override
	public void finish()
		throws EpiBaseException {
		super.finish();
		try {
			// The buffer is closed before it is read back, so its content and count are final. If
			// getOutputStream was never called, outputStream is null and the failure surfaces as
			// the TechnicalException below.
			this.outputStream.close();
			// get ready: retrieve data and feed blob
			Connection conn = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
			InputStream	inputStream = this.outputStream.getInputStream();
			
			this.blobStatement = conn.prepareStatement(SQL_INSERT_MESSAGE);
			this.blobStatement.setString(1, this.messageIdentifier);
			// The length is the buffered byte count, so the driver reads exactly what was written.
			this.blobStatement.setBinaryStream(2, inputStream, this.outputStream.getCount() );
			this.blobStatement.executeUpdate();
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "StdFileBackedContentWriter: finish", ex);
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_store_binary_data_to_database"), ex, true);
		}
		finally {
			// The statement is closed whether or not the insert succeeded. The connection belongs
			// to the runtime context and stays open.
			ResourceHelper.close(this.blobStatement);
		}
	}

	/**
	 * delivers an output stream (file backed)
	 * @see emds.epi.impl.messagestore.persistent.DBContentWriterBase#getOutputStream()
	 */
	@Override
	protected OutputStream getOutputStream()
		throws EpiBaseException {
		// The buffer is created once; repeated calls return the same stream.
		if (this.outputStream != null) {
			return this.outputStream;
		}
		this.outputStream = new FileBackedMemoryOutputStream(this.memoryLimit, this.tempPath);
		return outputStream;
	}

	/**
	 * simple finalize method which closes and disposes all internal resources
	 * @see emds.epi.impl.messagestore.persistent.DBContentWriterBase#close()
	 */
	@Override
	public void close()
		throws EpiBaseException {
		try {
			// Only the buffer is released here; the statement was already closed in finish.
			if (this.outputStream != null) { this.outputStream.release(); }
		}
		catch (Exception e) {
			throw new TechnicalException(e, true);
		}
	}

}
