/*
 * Records references from owners such as variable containers to messages and message lists by
 * inserting rows through a prepared statement on the connection held by the runtime context's
 * "DATABASECONTEXT" handler, and releases them with an update statement. The lock methods return
 * without effect when that handler is not configured, and the unlock path logs a warning instead.
 * Message rows for both lock paths are built by writeMessageReference, which can skip references
 * already in a caller-supplied set. A MessageLockManager is started by the constructor, must be
 * stopped through shutdown, and is signalled after an unlock once the transaction closes.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.decl.server.message.MessageReference;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Implementation of message lock functionality
 */
public class MessageLockImpl implements MessageLock {
	
	private static Logger logger = Logger.getLogger(MessageLockImpl.class.getCanonicalName());
	
	/**
	 * Lifetime is tied to this object: started in the constructor, stopped by shutdown, and
	 * signalled from the close callback registered by unlockMessage.
	 */
	private MessageLockManager messageLockManager = null;
	
	/**
	 * Every insert binds six parameters the same way: 1 message ID or null, 2 the value 0 for a
	 * message row or 1 for a list row, 3 owner identifier, 4 owner type, 5 list identifier or
	 * null, 6 "N".
	 */
	private String sqlInsertReference = SQLStatementRepository.get("emds.epi.impl.messagestore.SQL_INSERT_REFERENCE");
	/**
	 * Bound in unlockMessage as state string, lease time, identifier and type, in that order.
	 */
	private String sqlReleaseReference = SQLStatementRepository.get("emds.epi.impl.messagestore.SQL_UPDATE_REFERENCE");	
	
	/**
	 * constructor
	 */
	public MessageLockImpl() {
		messageLockManager = new MessageLockManager();
		messageLockManager.start();
	}
	

	/*
	 * @see emds.epi.decl.server.message.MessageLock#shutdown()
	 */
	public void shutdown() {
		messageLockManager.shutdown();
	}
	
	/**
	 * Only adds a row to the statement's batch; the caller must run executeBatch. With a null set
	 * every call adds a row, duplicates included.
	 */
	private void writeMessageReference(PreparedStatement statement, String ownerIdentifier,
			int ownerType, String messageReference,
			Set<MessageReference> alreadyWritten) throws SQLException {		
		MessageReference reference = null;
		if (alreadyWritten != null) {
			// The key is owner identifier, owner type and message ID, so the same message locked
			// for two different owners still produces two rows.
			reference = new MessageReference(ownerIdentifier, ownerType, messageReference, 0);
			if (alreadyWritten.contains(reference)) {
				// entry has already been written, do not write it again
				return;
			}
		}
		
		statement.setString(1, messageReference);
		statement.setInt(2, 0);				
		statement.setString(3, ownerIdentifier);
		statement.setInt(4, ownerType);
		statement.setNull(5, java.sql.Types.INTEGER);
		statement.setString(6, "N");			
		statement.addBatch();

		// remember entry - so we won't write it again
		if (alreadyWritten != null) {
			// Recorded only after addBatch succeeds, so a failing setter does not mark the
			// reference as written.
			alreadyWritten.add(reference);
		}
	}

	/*
	 * @see emds.epi.decl.server.message.MessageLock#lockVariableContainer(java.lang.String, int, emds.epi.decl.server.processengine.VariableContainer, java.util.Set)
	 */
	public void lockVariableContainer(String referrerIdentifier, int type, VariableContainer vars, Set<MessageReference> alreadyWritten) throws EpiBaseException {
		// A null container writes nothing and does not touch the database.
		if (vars == null) {
			return;
		}
		
		if (!RuntimeContext.isHandlerConfigured("DATABASECONTEXT")) {
			// no database context established
			return;
		}
		
		// The connection belongs to the context and is not closed here; only the statement is
		// closed in finally.
		Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
			
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(sqlInsertReference);

			// lock referred messages
			// we have to check all types:
			// Message, ErrorObjects, PermanentMessageList, MessageList (no need to recursively iterate the MessageList)
			for (Object data : vars.getProperties().values()) {				
				if (data instanceof Message) {
					// assume normal message - could be persistent
					Message message = (Message)data;
					// Volatile messages get no reference row.
					if ( message.getQualityOfService() != QualityOfService.VOLATILE ) {
						writeMessageReference(statement, referrerIdentifier, type,
								message.getMessageID(), alreadyWritten);						
					}
				} else if (data instanceof ErrorObject) {
					ErrorObject error = (ErrorObject)data;
					// An error object without a message, or with a volatile one, contributes
					// nothing.
					if ( (error.getMessage() != null) && (error.getMessage().getQualityOfService() != QualityOfService.VOLATILE) ) {
						writeMessageReference(statement, referrerIdentifier, type,
								error.getMessage().getMessageID(), alreadyWritten);						
					}
				} else if (data instanceof PermanentMessageList) {
					PermanentMessageList msgList = (PermanentMessageList)data;
					// Only anonymous permanent lists get a row; these list rows are not checked
					// against alreadyWritten.
					if (msgList.isAnonymous()) {
						statement.setNull(1, java.sql.Types.VARCHAR);
						statement.setInt(2, 1);				
						statement.setString(3, referrerIdentifier);
						statement.setInt(4, type);
						statement.setLong(5, msgList.getIdentifier());
						statement.setString(6, "N");			
						statement.addBatch();
					}
				}
				else if (data instanceof MessageList) {
					MessageList list = (MessageList)data;
					// Messages inside a plain list are deduplicated against the same set as
					// top-level messages, so a message both stored directly and held in a list is
					// written once.
					for(int i = 0; i < list.size(); ++i) {
						Message msg = list.get(i);
						if ( msg.getQualityOfService() != QualityOfService.VOLATILE ) {					
							writeMessageReference(statement, referrerIdentifier, type,
									msg.getMessageID(), alreadyWritten);	
						}						
					}
				}
			}
			
			// Runs even if nothing was added, in which case the batch is empty.
			statement.executeBatch();
		} catch (SQLException sql) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_write_message_reference"), sql, true);
		}
		finally {
			ResourceHelper.close(statement);
		}
	}
	
	/*
	 * @see emds.epi.decl.server.message.MessageLock#lockMessage(java.lang.String, int, emds.epi.decl.server.message.Message, java.util.Set)
	 */
	@Override
	public void lockMessage(String referrerIdentifier, int type, Message message, Set<MessageReference> alreadyWritten) throws EpiBaseException {
		if (!RuntimeContext.isHandlerConfigured("DATABASECONTEXT")) {
			// no database context established
			return;
		}
		
		Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
			
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(sqlInsertReference);
			// Unlike the container path, the message is not checked for null or volatile quality
			// of service here.
			writeMessageReference(statement, referrerIdentifier, type, message.getMessageID(), alreadyWritten);				
			
			statement.executeBatch();
		} catch (SQLException sql) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_write_message_reference"), sql, true);
		}
		finally {
			ResourceHelper.close(statement);
		}
	}
	
	/*
	 * @see emds.epi.decl.server.message.MessageLock#unlockMessage(int, java.lang.String, long)
	 */
	public void unlockMessage(int type, String identifier, long leaseTime) throws EpiBaseException {		
		// Unlike the lock methods, a missing database handler is logged here rather than ignored
		// silently.
		if (!RuntimeContext.isHandlerConfigured("DATABASECONTEXT")) {
			logger.warning("called unlockMessage for " + identifier + " but no database handler configured");
			return;
		}		
		
		Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
			
		// The connection overload does the work and can also be called directly with another
		// connection.
		unlockMessage(connection, type, identifier, leaseTime);
	}
	
	/*
	 * @see emds.epi.decl.server.message.MessageLock#unlockMessage(java.sql.Connection, int, java.lang.String, long)
	 */
	public void unlockMessage(Connection connection, int type, String identifier, long leaseTime) throws EpiBaseException {		
		PreparedStatement statement = null;
		int insertCount;
		
		try {			
			statement = connection.prepareStatement(sqlReleaseReference);
			// A positive lease selects the acquire-lease state and zero or negative selects
			// release, using constants not declared in this class. For example, leaseTime 5000
			// binds the lease state together with 5000.
			statement.setString(1, leaseTime > 0 ? STATE_RECORD_ACQUIRE_LEASE : STATE_RECORD_RELEASE);
			statement.setLong(2, leaseTime);
			statement.setString(3, identifier);
			statement.setInt(4, type);			
			insertCount = statement.executeUpdate();
			// An update count of zero is only logged; no exception is thrown and the close
			// callback is still registered.
			if (insertCount == 0) {
				logger.warning("Failed to insert record into ORC_MESSAGE_REFERERS_UNLOCK");
			}		
				
			// notify the lock manager after the transaction has been closed in protocol state 1
			RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
				public void close() {
				  if (getProtocollState() == 1) {
					messageLockManager.dataAvailalbe();
				  }
				}
			});
			
		} catch (SQLException e) {
			throw new TechnicalException("Failed to unlock message", e, true);
		}
		finally {
			ResourceHelper.close(statement);
		}
	}

	/*
	 * @see emds.epi.decl.server.message.MessageLock#lockMessageList(java.lang.String, int, long)
	 */
	@Override
	public void lockMessageList(String referrerIdentifier, int type, long identifier) throws EpiBaseException {
		if (!RuntimeContext.isHandlerConfigured("DATABASECONTEXT")) {
			// no database context established
			return;
		}
		
		Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
			
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(sqlInsertReference);
			// A list row has a null message ID and kind 1, the same layout as the anonymous-list
			// rows in lockVariableContainer.
			statement.setNull(1, java.sql.Types.VARCHAR);
			statement.setInt(2, 1);				
			statement.setString(3, referrerIdentifier);
			statement.setInt(4, type);
			statement.setLong(5, identifier);
			statement.setString(6, "N");			
			// Executed at once rather than batched, with no duplicate check.
			statement.execute();
			
		} catch (SQLException sql) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_write_message_list_reference"), sql, true);
		}
		finally {
			ResourceHelper.close(statement);
		}

	}

}
