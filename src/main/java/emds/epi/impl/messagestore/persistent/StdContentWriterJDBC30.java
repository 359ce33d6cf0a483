/*
 * Writes message content into a BLOB created from the context's connection and inserts the row
 * only when finish runs. getOutputStream creates the BLOB and opens its stream lazily, finish
 * closes the stream and inserts the identifier together with the BLOB, and close frees the stream
 * and the BLOB. If finish is never called, no row is written for the message.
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
import java.sql.SQLException;
import java.util.logging.Level;

public class StdContentWriterJDBC30 extends DBContentWriterBase {

    static final String SQL_INSERT_MESSAGE =
            SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.stdcontentwriter.SQL_INSERT_MESSAGE");
    private Blob jdbcBlob;
    private OutputStream outputStream;

    public StdContentWriterJDBC30() throws EpiBaseException {
        super();
    }

    @Override
    public void finish() throws EpiBaseException {
        // The stream is flushed and closed before the insert so the BLOB holds all the written
        // bytes. The statement is local and is always closed in the finally block.
        super.finish();
        PreparedStatement blobStatementInsert = null;
        try {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
                // Cleared so a repeated finish does not insert a second row.
                outputStream = null;

                Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
                blobStatementInsert = connection.prepareStatement(SQL_INSERT_MESSAGE);

                blobStatementInsert.setString(1, messageIdentifier);
                blobStatementInsert.setBlob(2, jdbcBlob);
                blobStatementInsert.executeUpdate();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "StdContentWriter30: finish", e);
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_store_binary_data_to_database"), e, true);
        } finally {
            ResourceHelper.close(blobStatementInsert);
        }
    }

    @Override
    protected OutputStream getOutputStream() throws EpiBaseException {
        // Returns the existing stream so all writes go into the same BLOB.
        if (outputStream != null) {
            return outputStream;
        }
        try {
            Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
            jdbcBlob = connection.createBlob();
            // Position 1 is the first byte of the BLOB in JDBC, so writing starts at the
            // beginning.
            outputStream = jdbcBlob.setBinaryStream(1);
            return outputStream;

        } catch (SQLException e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_binary_stream_for_data"), e, true);
        }
    }

    @Override
    public void close() throws EpiBaseException {
        // Frees the stream and the BLOB without touching the database row.
        ResourceHelper.close(outputStream);
        outputStream = null;
        ResourceHelper.free(jdbcBlob);
        jdbcBlob = null;
    }
}
