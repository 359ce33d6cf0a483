// Stand-in for the server platform's class emds.util.jdbc.PreparedEnforcedStatement.
package emds.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A prepared query whose result is handed out only when it has data.
 */
public class PreparedEnforcedStatement implements AutoCloseable {

    private final PreparedStatement statement;

    public PreparedEnforcedStatement(Connection connection, String sql) throws SQLException {
        this.statement = connection.prepareStatement(sql);
    }

    public void setString(int index, String value) throws SQLException {
        statement.setString(index, value);
    }

    /**
     * Runs the query. Returns the result set already on its first row, or null (the result set
     * closed) when there is no row.
     */
    public ResultSet executeQueryWithNonEmptyData() throws SQLException {
        ResultSet resultSet = statement.executeQuery();
        boolean hasRow;
        try {
            hasRow = resultSet.next();
        } catch (SQLException e) {
            resultSet.close();
            throw e;
        }
        if (!hasRow) {
            resultSet.close();
            return null;
        }
        return resultSet;
    }

    /** Closes the statement and with it its result set. */
    @Override
    public void close() throws SQLException {
        statement.close();
    }
}
