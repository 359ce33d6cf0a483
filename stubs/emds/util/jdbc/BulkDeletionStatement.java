// Stand-in for the server platform's class emds.util.jdbc.BulkDeletionStatement.
package emds.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The DELETE statements run for each batch of keys: one per registered table, in the order
 * added, each "DELETE FROM table WHERE keyColumn IN (keys) [AND (extraWhere)]".
 */
public class BulkDeletionStatement {

    /** Commit after every executed DELETE (only when the connection is not in auto-commit). */
    public static final int COMMIT_MODE_PER_STATEMENT = 1;

    /** Default: no commits, the caller's transaction decides. */
    private static final int COMMIT_MODE_NONE = 0;

    private static final Logger LOGGER = Logger.getLogger("emds.runtime");

    private final List<Delete> deletes = new ArrayList<>();
    private int commitMode = COMMIT_MODE_NONE;

    private static final class Delete {
        final boolean ignoreFailure;
        final String table;
        final String keyColumn;
        final String extraWhere;

        Delete(boolean ignoreFailure, String table, String keyColumn, String extraWhere) {
            this.ignoreFailure = ignoreFailure;
            this.table = table;
            this.keyColumn = keyColumn;
            this.extraWhere = extraWhere;
        }
    }

    BulkDeletionStatement() {
    }

    public void setCommitMode(int commitMode) {
        this.commitMode = commitMode;
    }

    /**
     * Registers a DELETE on table by keyColumn.
     * @param ignoreFailure true: a failing DELETE is logged and the others still run
     * @param extraWhere further condition, or null/empty
     */
    public void addDelete(boolean ignoreFailure, String table, String keyColumn, String extraWhere) {
        deletes.add(new Delete(ignoreFailure, table, keyColumn, extraWhere));
    }

    /** Runs every registered DELETE for the keys; returns the number of rows deleted. */
    int execute(Connection connection, List<Object> keys) throws SQLException {
        if (keys.isEmpty()) {
            return 0;
        }
        int deleted = 0;
        for (Delete delete : deletes) {
            StringBuilder sql = new StringBuilder("DELETE FROM ").append(delete.table).append(" WHERE ")
                    .append(BulkUpdateStatement.inList(delete.keyColumn, keys.size()));
            if (delete.extraWhere != null && !delete.extraWhere.isBlank()) {
                sql.append(" AND (").append(delete.extraWhere).append(')');
            }
            try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
                int index = 1;
                for (Object key : keys) {
                    statement.setObject(index++, key);
                }
                deleted += statement.executeUpdate();
            } catch (SQLException e) {
                if (!delete.ignoreFailure) {
                    throw e;
                }
                LOGGER.log(Level.WARNING, "bulk deletion from " + delete.table + " failed", e);
            }
            if (commitMode == COMMIT_MODE_PER_STATEMENT && !connection.getAutoCommit()) {
                connection.commit();
            }
        }
        return deleted;
    }
}
