package emds.epi.impl.messagestore.persistent;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;

import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;

/**
 * database specific implementation of {@link DBContentWriterBase} that stores the incoming output stream
 * to an empty BLOB column in the database 
 * 
 */
public class DB2ContentWriter extends DBContentWriterBase
{
	/** sql statement to write new message record to database */
	static final String SQL_INSERT_MESSAGE = SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.SQL_INSERT_MESSAGE");
	/** sql statement to get empty BLOB from database */
	static final String SQL_SELECT_MESSAGE = SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.SQL_SELECT_MESSAGE");
	/** sql statement to update blob content in database */
	static final String SQL_UPDATE_MESSAGE = SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.SQL_UPDATE_MESSAGE");
	
	/** statement used to create empty blob and to get the blob back from DB */
	private PreparedStatement blobStatement;
	/** statement to update BLOB */
	private PreparedStatement blobStatementUpdate;
	/** blob fetched from database */
	private Blob jdbcBlob;
	/** result set used to retrieve empty blob */
	private ResultSet resSetBlob;
	/** blob output stream to write storage data */
	private OutputStream outputStream;
	/** define a 0-sized array to initialize the empty blob */
	private static byte[] emtpy_blob = new byte[0];
	
	public DB2ContentWriter() throws EpiBaseException
	{
		logger.log(Level.FINEST,"DB2ContentWriter");
	}
	
	@Override
	public void finish() throws EpiBaseException
	{
		logger.log(Level.FINEST,"enter finish");
		// The base finish runs first, so the gzip trailer and the cache stream reach the blob
		// stream before it is flushed and written back.
		super.finish();
		try
		{
			// is a blob constructed; so flush the output stream
			if (outputStream != null)
			{
			  logger.log(Level.FINEST,"flushing outputstream");
			  outputStream.flush();
			}
			// The update statement exists only when getOutputStream found the inserted row.
			if (blobStatementUpdate != null)
			{
				logger.log(Level.FINEST,"Doing update of blob statement");
				blobStatementUpdate.execute();
			}
			logger.log(Level.FINEST,"leave finish");
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"DB2ContentWriter: finish",e);
			throw new TechnicalException("Failed to flush BLOB output stream",e,true);
		}
	}

	/**
	 * overwritten to get the outputstream writing data to the database field
	 */
	@Override
	protected OutputStream getOutputStream() throws EpiBaseException
	{
		// Inserts a row with a zero-length blob, selects it again to get a writable Blob, and
		// prepares the update that finish executes. Repeated calls return the same stream.
		logger.log(Level.FINER,"enter getOutputStream");
		// if the blob stream does not exist create it 
		if (outputStream != null)
			return outputStream;
		logger.log(Level.FINER,"creating new outputstream");
		try
		{
			Connection connection =  RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",Connection.class);
			
			logger.log(Level.FINER,"prepare statements");
			
			// insert a new message record with an empty blob
			blobStatement = connection.prepareStatement(SQL_INSERT_MESSAGE);
			blobStatement.setString(1, messageIdentifier);
			// A zero-length array rather than null, so the row holds an empty blob that can be
			// selected and written into.
			blobStatement.setBytes(2, emtpy_blob);
			blobStatement.executeUpdate();
			// The insert statement is closed before the field is reused. The select statement
			// stays open until close(), because its result set backs the blob.
			blobStatement.close();
			
			logger.log(Level.FINER,"reading empty blob from database");
			
			blobStatement = connection.prepareStatement(SQL_SELECT_MESSAGE);
			blobStatement.setString(1, messageIdentifier);
			resSetBlob = blobStatement.executeQuery();
			// at least one record is expected
			if (resSetBlob.next())
			{
				logger.log(Level.FINER,"Obtaining empty blob from database");
				// get the blob and open a stream to write into it
				jdbcBlob = resSetBlob.getBlob(1);
				// JDBC blob positions start at 1, so writing begins at the first byte.
				outputStream = jdbcBlob.setBinaryStream(1);
				blobStatementUpdate = connection.prepareStatement(SQL_UPDATE_MESSAGE);
				blobStatementUpdate.setBlob(1, jdbcBlob);
				blobStatementUpdate.setString(2, messageIdentifier);
				// the update statement is executed on finish
				logger.log(Level.FINER,"returning outputstream to caller");
				return outputStream;
			}
		} catch (Exception e)
		{
			// on error simply close statement but throw exception to indicate the fault
			ResourceHelper.close(blobStatement);
			throw new TechnicalException(e,true); 
		}
		// Reached when the select returns no row for the identifier just inserted.
		throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_binary_stream_for_data"), true);
	}
	

	@Override
	public void close() throws EpiBaseException
	{
		logger.log(Level.FINER,"enter close");
		try
		{
			logger.log(Level.FINEST,"closing open resources");
			ResourceHelper.close(blobStatement);
			ResourceHelper.close(outputStream);
			ResourceHelper.close(resSetBlob);
			ResourceHelper.close(blobStatementUpdate);
			logger.log(Level.FINER,"all resources closed");
			// Resetting the fields makes a later getOutputStream create a new row and stream
			// instead of returning the closed one.
			blobStatement = null;
			outputStream = null;
			resSetBlob = null;
			blobStatementUpdate = null;
		} catch (Exception e)
		{
			throw new TechnicalException(e,true);
		}
		
	}
	
}
