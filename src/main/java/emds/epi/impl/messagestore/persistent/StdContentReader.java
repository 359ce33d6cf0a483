/*
 * Reads a stored message's content from the database for DBContentReaderBase. The first
 * getInputStream call queries the content row by message identifier on the context's connection
 * and keeps the statement, the result set and the binary stream. finish closes those three
 * resources.
 */
package emds.epi.impl.messagestore.persistent;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.util.IdempotentClosingStream;
import emds.util.SQLStatementRepository;
import emds.util.jdbc.PreparedEnforcedStatement;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;

public class StdContentReader extends DBContentReaderBase {

    /**
     * Looked up once by key when the class loads.
     */
    static final String SQL_SELECT_MESSAGE =
            SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.stdcontentreader.SQL_SELECT_MESSAGE");
    private PreparedEnforcedStatement statement;
    private ResultSet resultSet;
    private InputStream inputStream;

    public StdContentReader() throws EpiBaseException {
        super();
    }

    @Override
    public void finish() throws EpiBaseException {
        // Closes the stream, then the result set, then the statement, the reverse of the order in
        // which getInputStream opens them.
        ResourceHelper.close(inputStream);
        ResourceHelper.close(resultSet);
        ResourceHelper.close(statement);
    }

    @Override
    protected InputStream getInputStream() throws EpiBaseException {
        try {
            // Lazy: the query runs only on the first call, and later calls return the same stream
            // until finish.
            if (inputStream == null) {
                Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
                statement = new PreparedEnforcedStatement(connection, SQL_SELECT_MESSAGE);
                statement.setString(1, messageIdentifier);
                resultSet = statement.executeQueryWithNonEmptyData();
                // A null result means no row with data, which is reported as a missing message
                // rather than an empty one.
                if (resultSet == null) {
                    throw new TechnicalException("no message found in ORC_MESSAGE_DATA for message id [" + messageIdentifier + ']', true);
                }
                // WARNING: This wrapper is very important!
                // It ensures, that stream is closed only ONCE!
                inputStream = new IdempotentClosingStream(resultSet.getBinaryStream(1));
            }
            return inputStream;
        } catch (EpiBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new TechnicalException("Failed to read message from ORC_MESSAGE_DATA for message id [" + messageIdentifier + ']', e, true);
        }
    }
}
