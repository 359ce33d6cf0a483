/*
 * Performs the same insert-then-select streaming into a BLOB, but through standard java.sql types
 * only. The statement is used as returned without unwrapping, and the column is read with
 * ResultSet.getBlob. The first getOutputStream call creates the row and caches a stream opened at
 * position 1. finish flushes after the base class's finish, and close releases the statement,
 * stream and result set and clears every field, including the BLOB reference.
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
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;

/**
 * Oracle specific content writer, supporting streaming of large BLOB data
 */
public class OracleContentWriter9
		extends DBContentWriterBase {

	/**
	 * Has no setup of its own. All fields start as null and are filled by the first
	 * getOutputStream call.
	 */
	public OracleContentWriter9()
		throws EpiBaseException {
		// empty
	}

	// constants
	static final String SQL_INSERT_MESSAGE = SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.oracle.oraclecontentwriter9.SQL_INSERT_MESSAGE");
	static final String SQL_SELECT_MESSAGE = SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.oracle.oraclecontentwriter9.SQL_SELECT_MESSAGE");

	// attributes
	PreparedStatement blobStatement;
	Blob jdbcBlob;
	ResultSet resSetBlob;
	OutputStream outputStream;

	/**
	 * flushes the output stream
	 * @see emds.epi.impl.messagestore.persistent.DBContentWriterBase#finish()
	 */
	@Override
	public void finish()
		throws EpiBaseException {
		super.finish();
		try {
			// Does nothing if no stream was ever opened. A flush failure is logged and wrapped in
			// a TechnicalException.
			if (this.outputStream != null) { this.outputStream.flush(); }
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "OracleContentWriter9: finish", ex);
			throw new TechnicalException("Failed to flush BLOB output stream", ex, true);
		}
	}

	/**
	 * delivers an oracle blob output stream
	 * @see emds.epi.impl.messagestore.persistent.DBContentWriterBase#getOutputStream()
	 */
	@Override
	protected OutputStream getOutputStream()
		throws EpiBaseException {
		if (this.outputStream != null) {
			return this.outputStream;
		}
		try {
			Connection conn = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
			this.blobStatement = conn.prepareStatement(SQL_INSERT_MESSAGE);
			this.blobStatement.setString(1, this.messageIdentifier);
			this.blobStatement.executeUpdate();
			// The insert statement is closed before blobStatement is reassigned to the select.
			this.blobStatement.close();

			this.blobStatement = conn.prepareStatement(SQL_SELECT_MESSAGE);
			this.blobStatement.setString(1, this.messageIdentifier);
			this.resSetBlob = this.blobStatement.executeQuery();
			// If no row comes back, the method falls through to the exception after the try block.
			if (this.resSetBlob.next() ) {
				this.jdbcBlob = this.resSetBlob.getBlob(1);
				// Writing starts at the 1-based position 1, which is the first byte of the BLOB.
				this.outputStream = this.jdbcBlob.setBinaryStream(1);
				return this.outputStream;
			}
		}
		catch (Exception ex) {
			// Only the current statement is closed. Its cause is wrapped without the localized
			// message used for the no-row case.
			ResourceHelper.close(this.blobStatement);
			throw new TechnicalException(ex, true);
		}
		throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_binary_stream_for_data"), true);
	}

	/**
	 * @see emds.epi.impl.messagestore.persistent.DBContentWriterBase#close()
	 */
	@Override
	public void close()
		throws EpiBaseException {
		try {
			// Fields that getOutputStream left unset are skipped. Closing the statement also closes
			// its result set, so the later result set close has no effect.
			ResourceHelper.close(this.blobStatement);
			if (this.outputStream != null) { this.outputStream.close(); }
			ResourceHelper.close(this.resSetBlob);
			// The fields are cleared so that the next getOutputStream call inserts and selects a
			// fresh row instead of returning a closed stream.
			this.blobStatement = null;
			this.outputStream = null;
			this.resSetBlob = null;
			this.jdbcBlob = null;
		}
		catch (Exception e) {
			throw new TechnicalException(e, true);
		}
	}

}
