/*
 * Prepares or reuses the SQL statement of a data entry and binds its parameters, taking join
 * column values from the current row of a parent result set.
 */
package emds.epi.impl.messagestore.external;

import emds.epi.decl.server.message.DataEntrySource;
import emds.epi.decl.server.message.JoinColumn;
import emds.epi.impl.adapter.database.interpreter.optimize.JoinStatementImpl;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseEntryHelper {
	public static PreparedStatement getStatement(DataEntrySource entry, Connection connection, ResultSet parent) throws SQLException {
		PreparedStatement statement = entry.getStatement();
		// The prepared statement is cached on the entry, so later calls, such as one per parent
		// row, only rebind parameters.
		if (statement == null) {
			if (entry.getHint() == null) {
				statement = connection.prepareStatement(entry.getSqlStatement());
				statement.setFetchSize(100);
			} else {
				try {
					statement = JoinStatementImpl.prepare(connection, entry.getSqlStatement(), entry.getHint(), entry.getExclude());
				}
				catch (Exception e) {
					if (e instanceof SQLException)
						throw (SQLException)e;
					throw new SQLException("Failed to establish bnl");
				}
			}
			
			entry.setStatement(statement);
		}

		// Parameters bind 1-based in expression order; a JoinColumn reads the named parent column,
		// so parent must stand on a row whenever any expression is one.
		int pos = 1;
		for (Serializable expression : entry.getExpressions()) {
			if (expression instanceof JoinColumn)
				statement.setObject(pos++, parent.getObject(((JoinColumn)expression).getColumn()));
			else
				statement.setObject(pos++, expression);
		}
		return statement;
	}

}
