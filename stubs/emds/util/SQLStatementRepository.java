// Stand-in for the server platform's class emds.util.SQLStatementRepository.
package emds.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * SQL text by key, read once from the classpath resource /sql/messagestore.properties.
 */
public final class SQLStatementRepository {

    static final String RESOURCE = "/sql/messagestore.properties";

    private SQLStatementRepository() {
    }

    private static final class Holder {
        static final Properties STATEMENTS = load();
    }

    private static Properties load() {
        Properties statements = new Properties();
        try (InputStream in = SQLStatementRepository.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("SQL statement resource " + RESOURCE + " not found on the classpath");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                statements.load(reader);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("failed to read SQL statement resource " + RESOURCE, e);
        }
        return statements;
    }

    /** Returns the statement for the key; an unknown key throws IllegalArgumentException. */
    public static String get(String key) {
        String statement = Holder.STATEMENTS.getProperty(key);
        if (statement == null) {
            throw new IllegalArgumentException("no SQL statement for key '" + key + "' in " + RESOURCE);
        }
        return statement.trim();
    }
}
