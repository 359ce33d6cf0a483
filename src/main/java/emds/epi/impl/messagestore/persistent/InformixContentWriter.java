/*
 * Writes message content into a database BLOB in steps. getOutputStream inserts a row with an
 * empty BLOB for the message identifier, selects that BLOB back and opens a stream into it from
 * its first byte. finish flushes and closes that stream, then writes the Blob back with an update.
 * close releases the statements, stream and result set. Callers therefore write to the stream
 * between getOutputStream and finish, and call close last. All statements use the context
 * Connection stored under "DATABASECONTEXT".
 */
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
 * Implementation of a message content writer for Informix.
 * 
 *
 */
public class InformixContentWriter extends DBContentWriterBase {
    /**
     * Takes the message identifier and the initial BLOB bytes.
     */
    static final String SQL_INSERT_MESSAGE = SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.SQL_INSERT_MESSAGE");
    
    /**
     * Takes the message identifier and yields the BLOB in column 1.
     */
    static final String SQL_SELECT_MESSAGE = SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.SQL_SELECT_MESSAGE");
    
    /**
     * Takes the Blob first and the message identifier second.
     */
    static final String SQL_UPDATE_MESSAGE = SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.SQL_UPDATE_MESSAGE");
    
    private PreparedStatement blobStatement;
    private PreparedStatement blobStatementUpdate;
    private Blob jdbcBlob;
    private ResultSet resSetBlob;
    private OutputStream outputStream;
    /**
     * A zero-length array shared by all instances, used only to create the row before the BLOB is
     * read back.
     */
    private static byte[] emtpy_blob = new byte[0];
 
    /**
     * Creates an instance of this class.
     * 
     * @throws EpiBaseException if creation fails.
     */
    public InformixContentWriter() throws EpiBaseException {
    }
    
    @Override
    public void finish() throws EpiBaseException {
        super.finish();
        
        try {
            // A null stream means getOutputStream never succeeded, so no update runs and only the
            // superclass finish takes effect.
            if (outputStream != null) {
                outputStream.flush();
                
                Connection connection = RuntimeContext.obtainContext().getContextObject(
                        "DATABASECONTEXT", Connection.class);
                
                // Closed before the update so that every written byte is in the Blob handed to
                // setBlob.
                outputStream.close();
                
                blobStatementUpdate = connection.prepareStatement(SQL_UPDATE_MESSAGE);
                blobStatementUpdate.setBlob(1, jdbcBlob);
                blobStatementUpdate.setString(2, messageIdentifier);
                blobStatementUpdate.executeUpdate();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "StdContentWriter: finish", e);
            throw new TechnicalException("Failed to flush BLOB output stream", e, true);
        } finally {
            ResourceHelper.close(blobStatementUpdate);
        }
    }

    @Override
    protected OutputStream getOutputStream() throws EpiBaseException {
        // Repeated calls return the same stream, so the row is inserted only once until close
        // resets the field.
        if (outputStream != null)
            return outputStream;
        
        try {
            Connection connection = RuntimeContext.obtainContext().getContextObject(
                    "DATABASECONTEXT", Connection.class);
            blobStatement = connection.prepareStatement(SQL_INSERT_MESSAGE);
            blobStatement.setString(1, messageIdentifier);
            blobStatement.setBytes(2, emtpy_blob);
            blobStatement.executeUpdate();
            blobStatement.close();

            blobStatement = connection.prepareStatement(SQL_SELECT_MESSAGE);
            blobStatement.setString(1, messageIdentifier);
            resSetBlob = blobStatement.executeQuery();

            if (resSetBlob.next()) {
                jdbcBlob = resSetBlob.getBlob(1);
                // JDBC Blob positions start at 1, so writing begins at the first byte of the empty
                // BLOB.
                outputStream = jdbcBlob.setBinaryStream(1);
                resSetBlob.close();
                resSetBlob = null;
     
                return outputStream;
            }
        } catch (Exception e) {
            ResourceHelper.close(blobStatement);

            throw new TechnicalException(e, true);
        }

        // Reached when the select finds no row for the identifier just inserted.
        throw new TechnicalException(
                LocalizedStringRepository.get("exception.failed_to_create_binary_stream_for_data"), true);
    }

    @Override
    public void close() throws EpiBaseException {
        ResourceHelper.close(blobStatementUpdate);
        ResourceHelper.close(blobStatement);
        ResourceHelper.close(outputStream);
        ResourceHelper.close(resSetBlob);
        
        blobStatement = null;
        outputStream = null;
        resSetBlob = null;
    }
}
