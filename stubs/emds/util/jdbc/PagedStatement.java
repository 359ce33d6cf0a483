// Stand-in for the server platform's class emds.util.jdbc.PagedStatement.
package emds.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Runs a query and hands out one page of its rows: the result set starts at row firstRow
 * (0-based) and holds at most pageSize rows. Works with any JDBC driver: the statement reads at
 * most firstRow + pageSize rows and the first firstRow of them are skipped.
 */
public class PagedStatement implements AutoCloseable {

    private final PreparedStatement statement;
    private final int firstRow;

    public PagedStatement(Connection connection, String sql, int firstRow, int pageSize) throws SQLException {
        if (firstRow < 0 || pageSize <= 0) {
            throw new SQLException("invalid page: first row " + firstRow + ", page size " + pageSize);
        }
        this.firstRow = firstRow;
        this.statement = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        try {
            statement.setMaxRows((int) Math.min(Integer.MAX_VALUE, (long) firstRow + pageSize));
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
    }

    public void setLong(int index, long value) throws SQLException {
        statement.setLong(index, value);
    }

    /** The result set, positioned before row firstRow; next() moves onto it. */
    public ResultSet executeQuery() throws SQLException {
        ResultSet resultSet = statement.executeQuery();
        try {
            for (int i = 0; i < firstRow; i++) {
                if (!resultSet.next()) {
                    break;
                }
            }
        } catch (SQLException e) {
            resultSet.close();
            throw e;
        }
        return resultSet;
    }

    /** Closes the statement quietly. */
    @Override
    public void close() {
        try {
            statement.close();
        } catch (SQLException e) {
            // closing is best effort
        }
    }
}
