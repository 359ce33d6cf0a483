/*
 * Stores message content in a database BLOB in two steps. getOutputStream inserts the row with an
 * empty BLOB, selects the row again to get its BLOB and opens a stream on it. finish flushes and
 * closes that stream and writes the BLOB back with an update keyed by message identifier. close
 * releases every statement, result set, stream and BLOB that is still held.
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

public class StdContentWriter extends DBContentWriterBase {

    static final String SQL_INSERT_MESSAGE =
            SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.stdcontentwriter.SQL_INSERT_MESSAGE");
    static final String SQL_SELECT_MESSAGE =
            SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.stdcontentwriter.SQL_SELECT_MESSAGE");
    static final String SQL_UPDATE_MESSAGE =
            SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.stdcontentwriter.SQL_UPDATE_MESSAGE");
    private PreparedStatement blobStatement;
    private PreparedStatement blobStatementUpdate;
    private Blob jdbcBlob;
    private ResultSet resSetBlob;
    private OutputStream outputStream;
    /**
     * Zero-length content for the initial insert, so the row and its BLOB exist before any bytes
     * are written.
     */
    private static byte[] emtpy_blob = new byte[0];

    public StdContentWriter() throws EpiBaseException {
        super();
    }

    @Override
    public void finish() throws EpiBaseException {
        // The base class finishes first, then the BLOB is completed; if no stream was ever opened,
        // no update is issued.
        super.finish();
        try {
            if (outputStream != null) {
                outputStream.flush();
                Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
                outputStream.close();
                // Cleared so a second finish will not flush, close or update again.
                outputStream = null;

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
        // One row per writer: the insert runs only on the first call, and later calls return the
        // same stream.
        if (outputStream != null) {
            return outputStream;
        }
        try {
            Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
            // insert with EMPTY BLOB
            blobStatement = connection.prepareStatement(SQL_INSERT_MESSAGE);
            blobStatement.setString(1, messageIdentifier);
            blobStatement.setBytes(2, emtpy_blob);
            blobStatement.executeUpdate();
            // The insert statement is closed here because the field is reused for the select.
            blobStatement.close();

            // select the BLOB
            blobStatement = connection.prepareStatement(SQL_SELECT_MESSAGE);
            blobStatement.setString(1, messageIdentifier);
            resSetBlob = blobStatement.executeQuery();
            // With no row, control falls through to the exception after the try block.
            if (resSetBlob.next()) {
                jdbcBlob = resSetBlob.getBlob(1);
                outputStream = jdbcBlob.setBinaryStream(1);
                // The result set is closed once the BLOB is taken; the BLOB stays in jdbcBlob
                // until finish writes it and close frees it.
                resSetBlob.close();
                resSetBlob = null;
                return outputStream;
            }

        } catch (Exception e) {
            // Resources opened before the failure are closed and cleared here, so close will not
            // touch them again.
            ResourceHelper.close(resSetBlob);
            resSetBlob = null;
            ResourceHelper.close(blobStatement);
            blobStatement = null;
            throw new TechnicalException(e, true);
        }
        throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_binary_stream_for_data"), true);
    }

    @Override
    public void close() throws EpiBaseException {
        // Releases every held resource and clears the fields; this does not remove a row that was
        // already inserted.
        ResourceHelper.close(blobStatementUpdate);
        ResourceHelper.close(blobStatement);
        ResourceHelper.close(outputStream);
        ResourceHelper.close(resSetBlob);
        ResourceHelper.free(jdbcBlob);
        blobStatementUpdate = null;
        blobStatement = null;
        outputStream = null;
        resSetBlob = null;
        jdbcBlob = null;
    }
}
