/*
 * Extends lease expiry times for rows selected by a query bound to a lease type and the status
 * "P". Column 1 of each row holds an object key and column 2 a duration in milliseconds. Each key
 * is added to a shared BulkUpdateStatement, and every batch executes with both timestamp
 * parameters set to now plus the duration of its group. Duplicate keys are skipped only when they
 * are adjacent, and a batch is flushed whenever the duration changes, so the query is expected to
 * order its rows by key and duration.
 */
package emds.epi.impl.messagestore;

import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.util.jdbc.BulkUpdateStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * update a caching object that a message or message part is locked by a client
 * 
 *
 */
public class LeaseObjectUpdate<T> {

	/**
	 * The logger uses MessageLockManager's name, so these messages appear under that manager's
	 * category.
	 */
	static Logger logger = Logger.getLogger( MessageLockManager.class.getCanonicalName());

	private String sqlSelectStatement;
	private BulkUpdateStatement<T> bulkUpdate;
	private int leaseType;
	private Class<T> columnType;

	public LeaseObjectUpdate( String sqlSelectStatement, BulkUpdateStatement<T> bulkUpdate, int leaseType, Class<T> columnType) {
		
		this.sqlSelectStatement = sqlSelectStatement;
		this.bulkUpdate = bulkUpdate;
		this.leaseType = leaseType;
		this.columnType = columnType;
	}

	
	/**
	 * Long columns are read through getLong, so SQL NULL becomes 0 rather than null; any type
	 * other than String or Long goes through getObject and an unchecked cast.
	 */
	private T getColumn(ResultSet resSet, int pos ) throws SQLException {
		
		if (columnType.equals( String.class )) {
			return (T) resSet.getString( pos);
		} else if (columnType.equals( Long.class) ) {
			return (T)new Long( resSet.getLong(pos));
		} else {
			return (T) resSet.getObject(pos);
		}
	}
	
	/**
	 * updatem an object based on the given update statement
	 * @throws Exception
	 */
	public int updateLeasesObject() throws Exception {
		
		RuntimeContext runtimeContext   = RuntimeContext.obtainContext();
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resSet = null;
		
		int updCnt = 0;
		int refCnt = 0;
		T referenceObject = null;
		// The value -1 means no duration group has started yet; the first row with a different
		// duration switches to its own group.
		long timeValueGroup = -1;
		
		try {

			connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class); 
			connection.setAutoCommit(true);
			statement = connection.prepareStatement( sqlSelectStatement );
			statement.setInt(1, leaseType);
			statement.setString(2, "P" );
		
			resSet = statement.executeQuery();
			while (resSet.next() ) {
				
				T currentObject = getColumn( resSet, 1 );
				// Only adjacent repeats are skipped: keys A, A, B give refCnt 2, while A, B, A
				// give 3 and add A to the batch twice.
				if (referenceObject != null && referenceObject.equals( currentObject )) {
					// we have already locked this object
					// this happens if the current message is fetched by more than one message recipient
					continue;
				}
				refCnt++;
				referenceObject = currentObject;
				long timeValue = resSet.getLong(2);
				
				// all new times must be bulk updated so we execute the update 
				if ( timeValueGroup != timeValue) {
					if ( this.bulkUpdate.hasPendingRecords() ) {
						updCnt += executeLeaseUpdate( this.bulkUpdate, timeValueGroup );
					}
					timeValueGroup = timeValue;
				}
				bulkUpdate.addBulkParameter( referenceObject );
				if ( bulkUpdate.mustExecuteBulkIsFull() ) {
					// A full batch is flushed early with the current group's duration, and the
					// group continues into a fresh batch.
					updCnt += executeLeaseUpdate( this.bulkUpdate, timeValueGroup );
				}
					
			}
			// execute the rest
			if ( this.bulkUpdate.hasPendingRecords() ) {
				updCnt += executeLeaseUpdate( this.bulkUpdate, timeValueGroup );
			}
			
			// updCnt counts rows the updates changed, and refCnt counts distinct keys, so a
			// difference is only logged at INFO and is not treated as an error.
			if ( updCnt != refCnt && logger.isLoggable( Level.INFO)) {
				logger.info( "updated " + updCnt + " ORC_MESSAGE but found " + refCnt + " ORC_MESSAGE_REFERERS to unlock" );
			}
			
			return updCnt;
		} catch (Exception ex) {
			logger.log( Level.SEVERE, "Failed to update the lease times for messages", ex);
			throw ex;
		} finally {
			// Only the result set and the statement are closed; the connection stays with the
			// runtime context.
			ResourceHelper.close( resSet );
			ResourceHelper.close( statement );
		}
	}

	

	private int executeLeaseUpdate( BulkUpdateStatement<?> updateStatement, long leaseTime) throws SQLException {
		
		// With leaseTime 60000 the expiry is one minute from now, and the same Timestamp is bound
		// to both parameters.
		Timestamp data = new Timestamp( System.currentTimeMillis() + leaseTime);
		updateStatement.setTimestamp(1, data );
		updateStatement.setTimestamp(2, data );
		return updateStatement.executeUpdate();
	}
	
}
