// Stand-in for the server platform's class emds.util.jdbc.DelayedBulkDeletion.
package emds.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes in rounds: selects up to selectSize keys from the key table (rows matching the
 * condition), then runs the registered DELETEs of the BulkDeletionStatement for them in batches
 * of deleteSize keys; repeats until no full round of keys is left.
 */
public class DelayedBulkDeletion {

    private final String selectHint;
    private final String table;
    private final String keyColumn;
    private final String where;
    private final int selectSize;
    private final int deleteSize;
    private final BulkDeletionStatement bulkDeletionStatement = new BulkDeletionStatement();

    /**
     * @param selectHint text put right after SELECT in the key query (e.g. an optimizer hint), or ""
     * @param table the table the keys are read from
     * @param keyColumn the key column, the same column name in the DELETEs
     * @param where condition selecting the rows whose keys are deleted
     * @param selectSize keys read per round
     * @param deleteSize keys per DELETE statement
     */
    public DelayedBulkDeletion(String selectHint, String table, String keyColumn, String where,
            int selectSize, int deleteSize) {
        if (selectSize <= 0 || deleteSize <= 0) {
            throw new IllegalArgumentException("sizes must be positive: " + selectSize + ", " + deleteSize);
        }
        this.selectHint = selectHint;
        this.table = table;
        this.keyColumn = keyColumn;
        this.where = where;
        this.selectSize = selectSize;
        this.deleteSize = deleteSize;
    }

    public BulkDeletionStatement getBulkDeletionStatement() {
        return bulkDeletionStatement;
    }

    /** Runs all rounds; returns the number of rows the DELETEs removed. */
    public int executeBulkDeletion(Connection connection) throws SQLException {
        StringBuilder select = new StringBuilder("SELECT ");
        if (selectHint != null && !selectHint.isBlank()) {
            select.append(selectHint).append(' ');
        }
        select.append("DISTINCT ").append(keyColumn).append(" FROM ").append(table);
        if (where != null && !where.isBlank()) {
            select.append(" WHERE ").append(where);
        }

        int deleted = 0;
        while (true) {
            List<Object> keys = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(select.toString())) {
                statement.setMaxRows(selectSize);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        keys.add(resultSet.getObject(1));
                    }
                }
            }
            if (keys.isEmpty()) {
                return deleted;
            }
            int roundDeleted = 0;
            for (int from = 0; from < keys.size(); from += deleteSize) {
                roundDeleted += bulkDeletionStatement.execute(connection,
                        keys.subList(from, Math.min(keys.size(), from + deleteSize)));
            }
            deleted += roundDeleted;
            // a short round was the last one; a round that deleted nothing would repeat forever
            if (keys.size() < selectSize || roundDeleted == 0) {
                return deleted;
            }
        }
    }
}
