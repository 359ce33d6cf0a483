// Stand-in for the server platform's class emds.epi.impl.util.LoggablePreparedStatement.
package emds.epi.impl.util;

import java.sql.PreparedStatement;

/**
 * A prepared statement that wraps the driver's statement (to log its use).
 */
public interface LoggablePreparedStatement extends PreparedStatement {

    /** The wrapped statement. */
    PreparedStatement getInnerStatement();
}
