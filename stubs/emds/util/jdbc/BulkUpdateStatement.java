// Stand-in for the server platform's class emds.util.jdbc.BulkUpdateStatement.
package emds.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An update run for many keys at once: the SQL restricted by "keyColumn IN (?, ...)" over the
 * keys collected with addBulkParameter. The statement's own parameters are set as usual.
 */
public class BulkUpdateStatement<T> {

    /** Keys per executed statement. */
    static final int BULK_SIZE = 100;

    private final Connection connection;
    private final String sql;
    private final String keyColumn;
    private final Class<T> keyType;
    private final Map<Integer, Timestamp> parameters = new TreeMap<>();
    private final List<T> pendingKeys = new ArrayList<>();

    public BulkUpdateStatement(Connection connection, String sql, String keyColumn, Class<T> keyType) {
        this.connection = connection;
        this.sql = sql;
        this.keyColumn = keyColumn;
        this.keyType = keyType;
    }

    public boolean hasPendingRecords() {
        return !pendingKeys.isEmpty();
    }

    public void addBulkParameter(T key) {
        pendingKeys.add(key);
    }

    /** True once BULK_SIZE keys are pending. */
    public boolean mustExecuteBulkIsFull() {
        return pendingKeys.size() >= BULK_SIZE;
    }

    /** Sets one of the statement's own parameters (1-based, as in the SQL text). */
    public void setTimestamp(int index, Timestamp value) {
        parameters.put(index, value);
    }

    /** Runs the update for the pending keys, clears them and returns the updated row count. */
    public int executeUpdate() throws SQLException {
        if (pendingKeys.isEmpty()) {
            return 0;
        }
        try (PreparedStatement statement = connection.prepareStatement(
                restrict(sql, inList(keyColumn, pendingKeys.size())))) {
            for (Map.Entry<Integer, Timestamp> parameter : parameters.entrySet()) {
                statement.setTimestamp(parameter.getKey(), parameter.getValue());
            }
            int index = countParameters(sql) + 1;
            for (T key : pendingKeys) {
                if (key == null) {
                    statement.setObject(index++, null);
                } else if (keyType == String.class) {
                    statement.setString(index++, (String) key);
                } else if (keyType == Long.class) {
                    statement.setLong(index++, (Long) key);
                } else {
                    statement.setObject(index++, key);
                }
            }
            return statement.executeUpdate();
        } finally {
            pendingKeys.clear();
        }
    }

    /** "column IN (?, ?, ...)" with count placeholders. */
    static String inList(String column, int count) {
        StringBuilder builder = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ", ?");
        }
        return builder.append(')').toString();
    }

    /**
     * Adds the condition to the statement: "WHERE (existing condition) AND condition", or
     * "WHERE condition" when the statement has no WHERE outside parentheses.
     */
    static String restrict(String sql, String condition) {
        String text = sql.trim();
        int where = -1;
        int depth = 0;
        char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"' || c == '`') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0 && text.regionMatches(true, i, "WHERE", 0, 5)
                    && (i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)) && text.charAt(i - 1) != '_')
                    && (i + 5 == text.length() || !Character.isLetterOrDigit(text.charAt(i + 5)) && text.charAt(i + 5) != '_')) {
                where = i;
            }
        }
        if (where < 0) {
            return text + " WHERE " + condition;
        }
        return text.substring(0, where) + "WHERE (" + text.substring(where + 5).trim() + ") AND " + condition;
    }

    /** Counts the ? placeholders outside quoted literals and identifiers. */
    static int countParameters(String sql) {
        int count = 0;
        char quote = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"' || c == '`') {
                quote = c;
            } else if (c == '?') {
                count++;
            }
        }
        return count;
    }
}
