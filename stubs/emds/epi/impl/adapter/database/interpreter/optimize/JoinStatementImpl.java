// Stand-in for the server platform's class emds.epi.impl.adapter.database.interpreter.optimize.JoinStatementImpl.
package emds.epi.impl.adapter.database.interpreter.optimize;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Prepares the statement of a data entry that carries a join hint. The stand-in applies no join
 * optimisation: the statement is the entry's SQL as the database prepares it, so its parameters
 * and column labels are those of the SQL, and it can be re-executed once per parent row.
 */
public class JoinStatementImpl {

    private JoinStatementImpl() {
    }

    public static PreparedStatement prepare(Connection connection, String sql, String hint, String exclude)
            throws Exception {
        PreparedStatement statement = connection.prepareStatement(sql);
        statement.setFetchSize(100);
        return statement;
    }
}
