package emds.epi.impl.messagestore;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;
import emds.util.jdbc.BulkDeletionStatement;
import emds.util.jdbc.BulkUpdateStatement;
import emds.util.jdbc.DelayedBulkDeletion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles the cleanup of representing old unreferenc data
 */
public final class MessageLockManager extends Thread {
	/**
	 * Shared logger. Each cycle logs its counts at INFO, and each failing step logs at SEVERE
	 * before rethrowing.
	 */
	static Logger logger = Logger.getLogger(MessageLockManager.class
												.getCanonicalName());

	/* minimal delay beetwen to of the threads start */
	static final long MIN_DELAY_BETWEEN_CLEAN = 10000;

	/* the time when a cleanup will force */
	static final long FORCED_CLEAN_DELAY = 100000;

	/** Update the query to request a new time based lease for all ids */
	private static final String SQL_UPDATE_MESSAGELIST_LEASE = SQLStatementRepository
																		.get("emds.epi.impl.messagestore.messagelockmanager.SQL_UPDATE_MESSAGELIST_LEASE");

	/** Update the query to the new time based lease for all message ids */
	private static final String SQL_UPDATE_MESSAGE_LEASE = SQLStatementRepository
																 .get("emds.epi.impl.messagestore.messagelockmanager.SQL_UPDATE_MESSAGE_LEASE");

	/**
	 * Query to load already leased message ids for updateing the time base
	 * leases
	 */
	private static final String SQL_LOAD_MESSAGE_LEASES = SQLStatementRepository
																 .get("emds.epi.impl.messagestore.messagelockmanager.SQL_LOAD_MESSAGE_LEASES");

	/**
	 * Query to load already leased message list ids for updateing the time base
	 * leases
	 */
	private static final String SQL_LOAD_MESSAGELIST_LEASES = SQLStatementRepository
																		.get("emds.epi.impl.messagestore.messagelockmanager.SQL_LOAD_MESSAGELIST_LEASES");

	/** Syntax parameter number one must change the requeststate */
	private static final String SQL_CHANGE_LEASE_STATE = SQLStatementRepository
																 .get("emds.epi.impl.messagestore.messagelockmanager.SQL_CHANGE_LEASE_STATE");

	/**
	 * Deletes unlock entries of a specific type of referrer. Syntax parameter
	 * 1 is type parameter 2 is referrer type
	 */
	private static final String SQL_DELETE_REFERER_UNLOCK = SQLStatementRepository
																	  .get("emds.epi.impl.messagestore.messagelockmanager.SQL_DELETE_REFERER_UNLOCK");

	/** Syntax parameter 1 and 3 are the referrer type, parameter 2 is the type */
	private static final String SQL_DELETE_REFERRER_ENTRIES = SQLStatementRepository
																		.get("emds.epi.impl.messagestore.messagelockmanager.SQL_DELETE_REFERRER_ENTRIES");

	/**
	 * Syntax parameter 1 is the date for wich no touch is needed. Touch
	 * if this date is reached
	 */
	private static final String SQL_TOUCH_MESSAGES = SQLStatementRepository
																 .get("emds.epi.impl.messagestore.messagelockmanager.SQL_TOUCH_MESSAGES");

	/**
	 * Syntax parameter 1 is the date for wich no touch is needed. Touch
	 * if this date is reached
	 */
	private static final String SQL_TOUCH_MESSAGELIST = SQLStatementRepository
																.get("emds.epi.impl.messagestore.messagelockmanager.SQL_TOUCH_MESSAGELIST");

	/** Is the thread running or shutdowning */
	private volatile boolean isRunning = true;

	/** signal releases to wake up the thread */
	private AtomicInteger dataAvailCount = new AtomicInteger();

	/** Constructs a new instance */
	public MessageLockManager() {
		// A daemon thread does not keep the JVM alive. This must be set before start(), which is
		// why it is done in the constructor.
		setDaemon(true);
	}

	/** Mark all lease requests for session free */
	private int markAllLeaseRequests() throws Exception {
		// Runs SQL_CHANGE_LEASE_STATE twice with different state pairs and returns the sum of both
		// row counts. With auto-commit on, each pass commits on its own, independently of the
		// run() handle.
		RuntimeContext runtimeContext = RuntimeContext.obtainContext();
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = runtimeContext.getContextObject("DATABASECONTEXT",
					Connection.class);
			connection.setAutoCommit(true);
			statement = connection.prepareStatement(SQL_CHANGE_LEASE_STATE);
			statement.setString(1, "P");
			statement.setString(2, "A");
			int processCnt = statement.executeUpdate();
			// The prepared statement is reused for the second pass, so only the two parameters are
			// replaced.
			statement.setString(1, "D");
			statement.setString(2, "R");
			return processCnt + statement.executeUpdate();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to mark all lease requests", e);
			throw e;
		} finally {
			ResourceHelper.close(statement);
		}
	}

	/** Delete referrers for an given type */
	private int deleteForType(String type, int refType)
			throws Exception {
		// The node flag selects one set-based delete per table over the paged bulk deletion. Both
		// paths return the number of referrer rows removed.
		if(BaseNodeData.isFlagDeleteMessageReffFull()) {
			return deleteForTypeFull(type, refType);
		}
		return deleteForTypePaged(type, refType);
	}
	
	/** Delete referrers for an given type in pages */
	private int deleteForTypePaged(String type, int refType) throws Exception {
		RuntimeContext runtimeContext = RuntimeContext.obtainContext();
		Connection connection = null;
		DelayedBulkDeletion bulkDeleter = new DelayedBulkDeletion("",
				"ORC_MESSAGE_REFERERS_UNLOCK", "MRE_REFERRER_ID",
				"MRE_FLAG = '" + type + "' and MRE_REF_TYPE = " + refType, 500,
				100);
		bulkDeleter.getBulkDeletionStatement().setCommitMode(
				BulkDeletionStatement.COMMIT_MODE_PER_STATEMENT);
		// Rows are deleted from ORC_MESSAGE_REFERERS before ORC_MESSAGE_REFERERS_UNLOCK, both
		// keyed by MRE_REFERRER_ID and restricted to the same referrer type.
		bulkDeleter.getBulkDeletionStatement().addDelete(false,
				"ORC_MESSAGE_REFERERS", "MRE_REFERRER_ID",
				"MRE_REF_TYPE = " + refType);
		bulkDeleter.getBulkDeletionStatement().addDelete(false,
				"ORC_MESSAGE_REFERERS_UNLOCK", "MRE_REFERRER_ID",
				"MRE_REF_TYPE = " + refType);
		connection = runtimeContext.getContextObject("DATABASECONTEXT",
				Connection.class);
		// Auto-commit is off because COMMIT_MODE_PER_STATEMENT leaves the commits to the bulk
		// statement.
		connection.setAutoCommit(false);
		int size = bulkDeleter.executeBulkDeletion(connection);
		// A large batch counts as a data signal. For example, 6000 deleted rows make the next wait
		// in run() end after the first 10 s sleep instead of up to 100 s.
		if (size >= 5000) {
			dataAvailCount.incrementAndGet();
		}
		return size;
	}

	/** Delete referrers for an given type in one statement */
	private int deleteForTypeFull(String type, int refType)
			throws Exception {
		RuntimeContext runtimeContext = RuntimeContext.obtainContext();
		Connection connection = null;
		PreparedStatement statement = null;
		PreparedStatement deleteStmt = null;
		int deleteCntReferrers = 0;
		try {
			connection = runtimeContext.getContextObject("DATABASECONTEXT",
					Connection.class);
			connection.setAutoCommit(true);
			// Referrer entries are removed before their unlock rows. Only the referrer count is
			// returned; the unlock count is just logged.
			deleteStmt = connection.prepareStatement(SQL_DELETE_REFERRER_ENTRIES);
			deleteStmt.setInt(1, refType);
			deleteStmt.setString(2, type);
			deleteStmt.setInt(3, refType);
			deleteCntReferrers = deleteStmt.executeUpdate();

			statement = connection.prepareStatement(SQL_DELETE_REFERER_UNLOCK);
			statement.setString(1, type);
			statement.setInt(2, refType);
			int deleteCntUnlock = statement.executeUpdate();
			if (deleteCntUnlock > 0 && logger.isLoggable(Level.INFO)) {
				logger.info("deleted " + deleteCntUnlock
						+ " ORC_MESSAGE_REFERERS_UNLOCK");
			}
			return deleteCntReferrers;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to delete referrers for type "
					+ type, e);
			throw e;
		} finally {
			ResourceHelper.close(deleteStmt);
			ResourceHelper.close(statement);
		}
	}

	/**
	 * Touch a message to force the deletion at the correct time. This is
	 * useful in case of database topology changes for messages currently
	 * written in transit
	 */
	public void touchUnusedMessages() throws Exception {
		touchUnusedObjects(SQL_TOUCH_MESSAGES);
	}

	/**
	 * Touch a message to force the deletion at the correct time. This is
	 * useful in case of database topology changes for messages currently
	 * written in transit
	 */
	public void touchUnusedMessagesLists() throws Exception {
		touchUnusedObjects(SQL_TOUCH_MESSAGELIST);
	}

	/**
	 * Runs the given statement with one timestamp parameter, the cutoff 86400000 ms (24 * 60 * 60
	 * * 1000) before now. Auto-commit makes the update permanent at once.
	 */
	public void touchUnusedObjects(String sqlStatement) throws Exception {
		RuntimeContext runtimeContext = RuntimeContext.obtainContext();
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = runtimeContext.getContextObject("DATABASECONTEXT",
					Connection.class);
			connection.setAutoCommit(true);
			statement = connection.prepareStatement(sqlStatement);

			// objects untouched for one day (24 hours)
			statement.setTimestamp(1, new Timestamp(System.currentTimeMillis()
					- 86400000L));
			statement.executeUpdate();
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Failed to update the lease times for messages", e);
			throw e;
		} finally {
			ResourceHelper.close(statement);
		}
	}

	/**
	 * Updates the message collections for which some message leases exists. The
	 * time based lease manager counts from the time when the last lease was
	 * entered
	 */
	public int updateMessageLeases() throws Exception {
		Connection connection = null;
		RuntimeContext runtimeContext = RuntimeContext.obtainContext();
		connection = runtimeContext.getContextObject("DATABASECONTEXT",
				Connection.class);
		connection.setAutoCommit(true);
		// Message ids are loaded and updated as Strings keyed on MES_MESSAGE_ID. The list variant
		// uses Long ids keyed on MLI_ID.
		BulkUpdateStatement<String> update = new BulkUpdateStatement<String>(
				connection, SQL_UPDATE_MESSAGE_LEASE, "MES_MESSAGE_ID", String.class);
		LeaseObjectUpdate<String> leaseUpdate = new LeaseObjectUpdate<String>(
				SQL_LOAD_MESSAGE_LEASES, update, 0, String.class);
		return leaseUpdate.updateLeasesObject();
	}

	/**
	 * Updates the message collections for which some message leases exists. The
	 * time based lease manager counts from the time when the last lease was
	 * entered
	 */
	public int updateMessageListLeases() throws Exception {
		Connection connection = null;
		RuntimeContext runtimeContext = RuntimeContext.obtainContext();
		connection = runtimeContext.getContextObject("DATABASECONTEXT",
				Connection.class);
		connection.setAutoCommit(true);
		BulkUpdateStatement<Long> update = new BulkUpdateStatement<Long>(
				connection, SQL_UPDATE_MESSAGELIST_LEASE, "MLI_ID", Long.class);
		LeaseObjectUpdate<Long> leaseUpdate = new LeaseObjectUpdate<Long>(
				SQL_LOAD_MESSAGELIST_LEASES, update, 1, Long.class);
		return leaseUpdate.updateLeasesObject();
	}

	/** Signals new data arrived */
	public void dataAvailalbe() {
		// Signals add up until the next cycle resets them. Any positive count ends the current
		// wait at its next 10 s check.
		dataAvailCount.incrementAndGet();
	}

	/** Execute the main task */
	@Override
	public void run() {
		setName("MessageLockManager");
		while (isRunning) {
			/*
			 * wait until the forced time reached or a minimum of locks are
			 * marked for release
			 */
			long nextForceTime = System.currentTimeMillis() + FORCED_CLEAN_DELAY;
			// Sleeps in 10 s steps for at most 100 s, so there are at most 10 checks per wait. An
			// interrupt only cuts a sleep short; the isRunning check after it is what ends the
			// thread.
			while (System.currentTimeMillis() < nextForceTime) {
				try {
					Thread.sleep(MIN_DELAY_BETWEEN_CLEAN);
				} catch (InterruptedException e) {
					// ignored
				}
				if (!isRunning) {
					return;
				}
				if (dataAvailCount.get() > 0) {
					break;
				}
			}

			/* lets do the work */
			ClusterService clusterService = ServiceRegistry
					.getServiceInstance("ClusterService", ClusterService.class);
			// Work runs only without a cluster service or with node state 0. Otherwise the counter
			// is kept, so a pending signal ends the next wait after one sleep.
			if (clusterService == null
					|| clusterService.getNodeState() == 0) {
				RuntimeContextHandle handle = RuntimeContext.createContext(false);
				// Reset before the work, so signals raised during this cycle, including the one
				// from a large paged deletion, trigger the next cycle early.
				dataAvailCount.set(0);
				try {

					// releasing read locks
					// for period
					int leaseCnt = markAllLeaseRequests();
					if (logger.isLoggable(Level.INFO)) {
						logger.info("marked " + leaseCnt
								+ " ORC_MESSAGE_REFERERS_UNLOCK for release");
					}
					/* sequentieller Ablauf erforderlich */
					deleteForType("D", 1);
					deleteForType("D", 4);
					deleteForType("D", 5);

					// lock time based collections
					// for period
					int updCnt = updateMessageLeases();
					if (logger.isLoggable(Level.INFO)) {
						logger.info("updated " + updCnt
								+ " ORC_MESSAGEs");
					}
					// for period
					int updLstCnt = updateMessageListLeases();
					if (logger.isLoggable(Level.INFO)) {
						logger.info("updated " + updLstCnt
								+ " ORC_MESSAGE_LISTs");
					}

					// delete persistent referers in some case per period
					int deleteCntReferrers = deleteForType("P", 2);
					if (logger.isLoggable(Level.INFO)) {
						logger.info("deleted " + deleteCntReferrers
								+ " ORC_MESSAGE_REFERERS");
					}

					touchUnusedMessages();
					touchUnusedMessagesLists();
					// Commit only after every step succeeded. Any exception rolls the handle back
					// and the loop simply continues with the next cycle.
					handle.commit();
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Lease clean-up cycle failed and was rolled back", e);
					handle.rollback();
				} finally {
					handle.close();
				}
			}
		}
	}

	/**
	 * Starts the shutdown process of the background thread and waits a small
	 * time for completetion
	 */
	public void shutdown() {
		// Clear the flag first so that the interrupted thread returns at its check. join waits at
		// most 5 s and may return while a cleanup cycle is still running.
		isRunning = false;
		interrupt();
		try {
			join(5000);
		} catch (InterruptedException e) {
			// ignord
		}
	}

}
