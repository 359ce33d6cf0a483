/*
 * Streams a message's binary content straight into an Oracle BLOB instead of buffering it first.
 * The first getOutputStream call inserts a row for messageIdentifier, selects that row back and
 * opens a writing stream on its BLOB, which later calls return again. finish flushes that stream
 * after the base class's finish has run. close releases the stream, the result set, the statement
 * and the BLOB, and sets each field to null. A later getOutputStream call then inserts and selects
 * again.
 */
package emds.epi.impl.messagestore.persistent.oracle;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.messagestore.persistent.DBContentWriterBase;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;

import javax.xml.namespace.QName;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

/**
 * Oracle specific content writer, supporting streaming of large BLOB data
 */
public class OracleContentWriter extends DBContentWriterBase {

	/**
	 * constructor
	 * @throws EpiBaseException
	 */
	public OracleContentWriter() throws EpiBaseException {
		// empty
	}

	// constants
	static final String SQL_INSERT_MESSAGE = SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.oracle.oraclecontentwriter.SQL_INSERT_MESSAGE");
	static final String SQL_SELECT_MESSAGE = SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.oracle.oraclecontentwriter.SQL_SELECT_MESSAGE");

	// attributes
	PreparedStatement orig;
	BLOB jdbcBlob;
	ResultSet resSetBlob;
	OutputStream outputStream;
	QName messageType;

	/**
	 * flushes the output stream
	 * @see emds.epi.impl.messagestore.persistent.DBContentWriterBase#finish()
	 */
	@Override
	public void finish() throws EpiBaseException {
		// The base class's finish runs before the flush. If the flush fails, the error is logged
		// and rethrown as a TechnicalException.
		super.finish();
		try {
			// If getOutputStream was never called, outputStream is null and nothing is flushed.
			if (this.outputStream != null) { this.outputStream.flush(); }
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "OracleContentWriter: finish", ex);
			throw new TechnicalException("Failed to flush BLOB output stream", ex, true);
		}
	}

	/**
	 * delivers an oracle blob output stream
	 * @see emds.epi.impl.messagestore.persistent.DBContentWriterBase#getOutputStream()
	 */
	@Override
	protected OutputStream getOutputStream() throws EpiBaseException {
		if (this.outputStream != null) {
			return this.outputStream;
		}
		try {

			Connection conn = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);

			// The insert statement is closed before orig is reused for the select, so only one
			// statement from this writer is open at a time.
			orig = conn.prepareStatement(SQL_INSERT_MESSAGE);
			// The wrapper returned by the connection is unwrapped to the driver statement. orig
			// keeps the wrapper so that it can be closed later.
			OraclePreparedStatement oracleStmt = OracleHelper.inferStatement(orig);
			oracleStmt.setString(1, this.messageIdentifier);
			oracleStmt.executeUpdate();
			orig.close();

			orig = conn.prepareStatement(SQL_SELECT_MESSAGE);
			oracleStmt = OracleHelper.inferStatement(orig);
			oracleStmt.setString(1, this.messageIdentifier);
			this.resSetBlob = oracleStmt.executeQuery();
			// The select must find the row that was just inserted. If it finds none, control
			// leaves the try and reaches the exception at the end of the method.
			if (this.resSetBlob.next() ) {
				this.jdbcBlob = ((OracleResultSet) this.resSetBlob).getBLOB(1);
				
				// JDBC BLOB positions are 1-based, so position 1 writes from the first byte of the
				// BLOB.
				this.outputStream = this.jdbcBlob.setBinaryStream(1);
	
				return this.outputStream;
			}
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "failed to create binary stream", ex);
			// On failure only the current statement is released. orig is set to null so that close
			// does not close it a second time.
			ResourceHelper.close(this.orig);
			this.orig = null;
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_binary_stream_for_data"), ex, true);
		}
		// Reached only when the select returned no row. Unlike the catch branch, this exception
		// has no cause attached.
		throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_binary_stream_for_data"), true);
	}

	/**
	 * closes the output stream, clears BLOB and statement 
	 * @see emds.epi.impl.messagestore.persistent.DBContentWriterBase#close()
	 */
	@Override
	public void close() throws EpiBaseException {
		try {
			// The stream is released first, then the result set, then the statement. The BLOB is
			// freed last.
			ResourceHelper.close(this.outputStream);
			this.outputStream = null;
			ResourceHelper.close(this.resSetBlob);
			this.resSetBlob = null;
			ResourceHelper.close(this.orig);
			this.orig = null;
			ResourceHelper.free(this.jdbcBlob);
			this.jdbcBlob = null;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "failed to close OracleContentWriter", e);
			throw new TechnicalException("failed to close OracleContentWriter", e, true);
		}
	}

}
