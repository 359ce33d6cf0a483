// Stand-in for the server platform's class emds.util.jdbc.DecoratedPreparedStatement.
package emds.util.jdbc;

import java.sql.PreparedStatement;

/**
 * A prepared statement that wraps another one (for logging, enforcing, ...).
 */
public interface DecoratedPreparedStatement extends PreparedStatement {

    /** The wrapped statement. */
    PreparedStatement getInnner();
}
