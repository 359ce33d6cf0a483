// Stand-in for the server platform's class emds.epi.decl.server.landscape.DatabaseConnectionFactory.
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.util.LogHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connections to one database of the landscape. A connection belongs to the active runtime
 * context: each context gets one connection per database and commit mode, the same one on every
 * call, and it is closed when the context ends.
 */
public class DatabaseConnectionFactory {

    private final DatabaseEnvironmentEntry database;

    DatabaseConnectionFactory(DatabaseEnvironmentEntry database) {
        this.database = database;
    }

    public Connection getConnection(boolean autoCommit) throws EpiBaseException {
        if (!RuntimeContext.isActive()) {
            throw new TechnicalException("a connection to database " + database.getName()
                    + " needs an active runtime context", false);
        }
        RuntimeContext context = RuntimeContext.obtainContext();
        String key = "LANDSCAPE.DATABASE." + database.getName() + (autoCommit ? ".AUTOCOMMIT" : ".TRANSACTIONAL");
        if (context.containsContextObject(key)) {
            return context.getContextObject(key, Connection.class);
        }
        Connection connection;
        try {
            connection = DriverManager.getConnection(database.getUrl(), database.getUser(), database.getPassword());
            connection.setAutoCommit(autoCommit);
        } catch (SQLException e) {
            throw new TechnicalException("cannot connect to database " + database.getName(), e, false);
        }
        context.addContextObject(key, connection);
        context.registerMember(new ConnectionMember(connection, autoCommit));
        return connection;
    }

    /** Ends the connection with its context: commits when the context committed, else rolls back. */
    private static final class ConnectionMember extends TransactionAdapter {

        private final Connection connection;

        private final boolean autoCommit;

        ConnectionMember(Connection connection, boolean autoCommit) {
            this.connection = connection;
            this.autoCommit = autoCommit;
        }

        @Override
        public void rollback() {
            if (!autoCommit) {
                try {
                    connection.rollback();
                } catch (SQLException e) {
                    // the connection is closed at context end in any case
                }
            }
        }

        @Override
        public void close() {
            try {
                if (!autoCommit) {
                    if (getProtocollState() == 1) {
                        connection.commit();
                    } else {
                        connection.rollback();
                    }
                }
            } catch (SQLException e) {
                LogHelper.logError("failed to end the transaction on a landscape database connection", e);
            } finally {
                try {
                    connection.close();
                } catch (SQLException e) {
                    // already unusable
                }
            }
        }
    }
}
