/*
 * Reads a stored message's binary content as a stream from an Oracle BLOB column. getInputStream
 * runs the select for messageIdentifier on the connection kept in the runtime context under
 * "DATABASECONTEXT". It keeps the statement, the result set and the stream in fields and returns
 * the same stream on later calls. finish closes the three in the reverse of the order they were
 * created.
 */
package emds.epi.impl.messagestore.persistent.oracle;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.messagestore.persistent.DBContentReaderBase;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

/**
 * Oracle specific content reader
 * 
 */
public class OracleContentReader extends DBContentReaderBase {

	/**
	 * constructor
	 * @throws EpiBaseException
	 */
	public OracleContentReader() throws EpiBaseException {
		// empty
	}

	// constants
	static final String SQL_SELECT_MESSAGE = SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.oracle.oraclecontentreader.SQL_SELECT_MESSAGE");

	// attributes
	private PreparedStatement orig;
	private OracleResultSet resultSet;
	private InputStream inputStream;


	@Override
	public void finish() throws EpiBaseException {
		// The stream is closed first, then the result set it reads from, then the statement that
		// produced that result set.
		ResourceHelper.close(this.inputStream);
		ResourceHelper.close(this.resultSet);
		ResourceHelper.close(this.orig);
	}

	/**
	 * @see emds.epi.impl.messagestore.persistent.DBContentReaderBase#getInputStream()
	 */
	@Override
	protected InputStream getInputStream()
		throws EpiBaseException {
		try {
			if (this.inputStream == null) {
				// get ready: retrieve data and feed blob
				Connection conn = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);

				this.orig = conn.prepareStatement(SQL_SELECT_MESSAGE);
				// OracleHelper peels logging, decorating and proxy wrappers off the statement down
				// to the driver's own statement, or throws TechnicalException. orig still holds
				// the outer wrapper, and finish closes that wrapper.
				OraclePreparedStatement oraStatement = OracleHelper.inferStatement(this.orig);
				oraStatement.setString(1, this.messageIdentifier);

				this.resultSet = (OracleResultSet) oraStatement.executeQuery();

				this.resultSet.next();
				// getBLOB is an Oracle result set method, which is why the result set is cast. The
				// stream reads column 1 of the row that next() moved to.
				this.inputStream = this.resultSet.getBLOB(1).getBinaryStream();
			}
			return inputStream;
		}
		catch (Exception ex) {
			// Every failure, including a statement that cannot be unwrapped, is rethrown as a
			// TechnicalException carrying the cause.
			throw new TechnicalException(ex, true);
		}
	}

}
