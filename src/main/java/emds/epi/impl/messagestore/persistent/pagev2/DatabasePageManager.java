/*
 * Stores each page of a message as one gzip-compressed database row keyed by message identifier,
 * page id and page type, over a JDBC connection taken from the runtime context. Statements are
 * prepared on first use and reused until close. readDirect marks each page it loads as loaded from
 * outside, and writePageDirect uses that flag to choose an UPDATE of the existing row over an
 * INSERT of a new one. SQL errors are rethrown as IOException.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;
import emds.util.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.zip.GZIPOutputStream;

public class DatabasePageManager extends PageManagerBase implements PageManager {
    static final String SQL_INSERT = SQLStatementRepository.get(
            "emds.epi.impl.messagestore.persistent.pagev2.databasepagemanager.SQL_INSERT");

    static final String SQL_SELECT = SQLStatementRepository.get(
            "emds.epi.impl.messagestore.persistent.pagev2.databasepagemanager.SQL_SELECT");

    static final String SQL_UPDATE = SQLStatementRepository.get(
            "emds.epi.impl.messagestore.persistent.pagev2.databasepagemanager.SQL_UPDATE");

    private PreparedStatement insertDocument;
    private PreparedStatement selectDocument;
    private PreparedStatement updateDocument;

    private Connection connection;

    @Override
    public void initialize(MessageMetaData metaData, Properties props, boolean isReadOnly)
            throws EpiBaseException {
        super.initializeBase(metaData, props, isReadOnly);

        // The connection belongs to the runtime context; close releases only the statements, not
        // the connection.
        connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
    }

    @Override
    public boolean readDirect(BinaryPage toLoad) throws IOException {

        ResultSet rs = null;
        try {
            if (selectDocument == null) {
                selectDocument = connection.prepareStatement(SQL_SELECT);
            }

            selectDocument.setString(1, messageIdentifier);
            selectDocument.setInt(2, toLoad.getId());
            selectDocument.setInt(3, toLoad.getType());

            rs = selectDocument.executeQuery();
            if (!rs.next()) {
                return false;
            }

            // Only the first column is read, as the compressed page, and its decompressed length
            // becomes the fill size.
            ByteArrayInputStream bIn = new ByteArrayInputStream(rs.getBytes(1));
            toLoad.setFillSize(StreamHelper.readByteArrayAsZip(bIn, toLoad.getPageData()));
            // Records that a row exists, so a later writePageDirect updates it instead of
            // inserting another row.
            toLoad.setLoadedFromExternal(true);
            return true;
        } catch (SQLException e) {
            throw new IOException(e);
        } finally {
            // Only the result set is closed; the prepared statement stays open for reuse.
            ResourceHelper.close(rs);
        }
    }

    @Override
    public void writePageDirect(BinaryPage page) throws IOException {
        try {
            // Both statements are prepared together, so a non-null insertDocument means
            // updateDocument is ready too.
            if (insertDocument == null) {
                insertDocument = connection.prepareStatement(SQL_INSERT);
                updateDocument = connection.prepareStatement(SQL_UPDATE);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(PageManager.PAGE_SIZE);
            // The anonymous subclass's initializer sets the protected deflater to the fastest
            // level before any data is written.
            GZIPOutputStream gzipOut = new GZIPOutputStream(out) {
                {
                    def.setLevel(java.util.zip.Deflater.BEST_SPEED);
                }
            };
            gzipOut.write(page.getPageData(), 0, page.getFillSize());
            gzipOut.finish();
            gzipOut.close();

            byte[] bytes = out.toByteArray();

            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Insert page: msgId = " + messageIdentifier + ", id = " + page.getId() + ", type = " + page
                        .getType() + ", pagesize = " + bytes.length);
            }
            // Parameter order differs between the two statements: the update binds the bytes first
            // and the insert binds them third, matching each SQL text from the repository.
            if (page.isLoadedFromExternal()) {
                updateDocument.setBytes(1, bytes);
                updateDocument.setString(2, messageIdentifier);
                updateDocument.setInt(3, page.getId());
                updateDocument.setInt(4, page.getType());
                updateDocument.execute();
            } else {
                insertDocument.setString(1, messageIdentifier);
                insertDocument.setInt(2, page.getId());
                insertDocument.setBytes(3, bytes);
                insertDocument.setInt(4, page.getType());
                insertDocument.execute();
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        super.close();

        ResourceHelper.close(insertDocument);
        ResourceHelper.close(selectDocument);
        ResourceHelper.close(updateDocument);

    }

    @Override
    public void removeAllMessageData() {
    }
}
