package emds.epi.impl.messagestore.persistent.oracle;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.util.LoggablePreparedStatement;
import emds.epi.impl.util.SQLProxy;
import emds.util.LocalizedStringRepository;
import emds.util.jdbc.DecoratedPreparedStatement;

import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;

import oracle.jdbc.OraclePreparedStatement;

/**
 * Helper class to unwrap and infer oracle-jdbc driver classes
 */
public class OracleHelper {

	/**
	 * unwraps a potential {@link OraclePreparedStatement}
	 * 
	 * @param statement
	 *            the statement to infer
	 * @return an {@link OraclePreparedStatement} or an exception in case
	 *         non-inferable
	 * @throws TechnicalException
	 */
	@SuppressWarnings("unchecked")
	public static OraclePreparedStatement inferStatement(PreparedStatement statement) throws TechnicalException {
		// Wrappers are peeled recursively until the driver's own statement is reached. A statement
		// that is already Oracle's is returned unchanged.
		if (statement instanceof OraclePreparedStatement) {
			return (OraclePreparedStatement) statement;
		} else if (statement instanceof LoggablePreparedStatement) {
			return inferStatement(((LoggablePreparedStatement) statement).getInnerStatement());
		} else if (statement instanceof DecoratedPreparedStatement) {
			return inferStatement(((DecoratedPreparedStatement) statement).getInnner());
		} else if (statement instanceof Proxy) { // lets try to unwrap
			// Every Proxy is assumed to use an SQLProxy handler. Any other handler raises
			// ClassCastException rather than TechnicalException.
			SQLProxy<PreparedStatement> proxy = (SQLProxy<PreparedStatement>) Proxy.getInvocationHandler(statement);
			return inferStatement(proxy.getSqlObject());
		}
		// This is reached when no wrapper layer yields an OraclePreparedStatement, e.g. a
		// statement from another driver.
		throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_get_oracle_statement"), false);
	}
}
