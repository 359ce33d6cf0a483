/*
 * Keeps a message list in a relational database, where each entry is a row keyed by this list's
 * identifier and a generated reference string, plus optional key/value property rows. Most data
 * operations first call lockMessageList, which takes a database lock once per runtime context.
 * They then run repository SQL on the Connection stored in the runtime context under
 * "DATABASECONTEXT". Positions are turned into references through a paged query whose results go
 * into a FIFO cache. That cache is replaced when the lock is taken, cleared on deletes and cleared
 * on rollback. The inner entry class holds only a reference and calls back into the outer list's
 * private methods.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.common.OrcIterator;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.message.ComparePredicate;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListEntry;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.PropertyPredicate;
import emds.epi.decl.server.message.RangePredicate;
import emds.epi.decl.server.message.SearchPredicate;
import emds.epi.decl.server.message.StartsWithPredicate;
import emds.epi.decl.server.processengine.AssignmentListener;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.util.ResourceHelper;
import emds.util.Cache;
import emds.util.FifoCache;
import emds.util.SQLStatementRepository;
import emds.util.jdbc.PagedStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * Also acts as an AssignmentListener so that anonymous lists assigned to a process token get
 * locked for that process instance.
 */
public class PermanentMessageList implements MessageList, AssignmentListener
{
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger("emds.runtime");

	/**
	 * Statement texts are looked up by key when the class loads. Callers bind the list identifier
	 * as parameter 1 and then the remaining parameters in the order each method shows.
	 */
	static final String SQL_GET_SIZE = SQLStatementRepository
			.get("emds.epi.impl.messagestore.permanentmessagelist.SQL_GET_SIZE");

	static final String SQL_INSERT_MSG = SQLStatementRepository
			.get("emds.epi.impl.messagestore.permanentmessagelist.SQL_INSERT_MSG");

	static final String SQL_SEL_REF = SQLStatementRepository
			.get("emds.epi.impl.messagestore.permanentmessagelist.SQL_SEL_REF");

	static final String SQL_SELECT_MSG = SQLStatementRepository
			.get("emds.epi.impl.messagestore.permanentmessagelist.SQL_SELECT_MSG");

	static final String SQL_ADD_PROP = SQLStatementRepository
			.get("emds.epi.impl.messagestore.permanentmessagelist.SQL_ADD_PROP");

	static final String SQL_DEL_PROP = SQLStatementRepository
			.get("emds.epi.impl.messagestore.permanentmessagelist.SQL_DEL_PROP");

	static final String SQL_GET_PROPS = SQLStatementRepository
			.get("emds.epi.impl.messagestore.permanentmessagelist.SQL_GET_PROPS");

	static final String SQL_IDX_BY_REF = SQLStatementRepository
			.get("emds.epi.impl.messagestore.permanentmessagelist.SQL_IDX_BY_REF");

	/**
	 * Besides its direct use, searchAll cuts this text at its last '=' and appends its own
	 * operator, so the statement must end with a single compare against a placeholder.
	 */
	static final String SQL_SEL_INDEX = SQLStatementRepository
			.get("emds.epi.impl.messagestore.permanentmessagelist.SQL_SEL_INDEX");

	static final String SQL_SELECT_REF = SQLStatementRepository
			.get("emds.epi.impl.messagestore.permanentmessagelist.SQL_SELECT_REF");

	static final String SQL_GET_MESSAGE_BY_INDEX = SQLStatementRepository
			.get("emds.epi.impl.messagestore.permanentmessagelist.SQL_GET_MESSAGE_BY_INDEX");

	static final String SQL_SEARCH_ENTRY = SQLStatementRepository
			.get("emds.epi.impl.messagestore.permanentmessagelist.SQL_SEARCH_ENTRY");

	static final String SQL_INS_INDEX = SQLStatementRepository
			.get("emds.epi.impl.messagestore.permanentmessagelist.SQL_INS_INDEX");

	static final String SQL_LOCK_MSGLIST = SQLStatementRepository
			.get("emds.epi.impl.messagestore.permanentmessagelist.SQL_LOCK_MSGLIST");

	static final String SQL_CHECK_MSGLIST = SQLStatementRepository
			.get("emds.epi.impl.messagestore.permanentmessagelist.SQL_CHECK_MSGLIST");

	/**
	 * The two delete statements always run in this array order for each reference, both with
	 * parameters (identifier, reference), in intDeleteEntry and deleteAll.
	 */
	static final String[] SQL_DEL_ALL = {
			SQLStatementRepository
					.get("emds.epi.impl.messagestore.permanentmessagelist.SQL_DEL_ALL_1"),
			SQLStatementRepository
					.get("emds.epi.impl.messagestore.permanentmessagelist.SQL_DEL_ALL_2") };

	/**
	 * Database key of the list, bound first in every statement this class executes and part of the
	 * context key "MESSAGE.LIST." + identifier that marks the lock as held.
	 */
	private long identifier;

	/**
	 * Compared with PermanentMessageListFactory mode constants to answer isAnonymous and isSystem
	 * and to filter onDataAssigned.
	 */
	private int type;

	private QName name;

	/**
	 * Set to the time this object was constructed, not read from the database, so a reloaded
	 * instance reports its own construction time.
	 */
	private Date date;

	/**
	 * Maps zero-based positions to entry references. Being transient, it is null after
	 * deserialization, which is why code calls checkIndexCacheIsValid before touching it.
	 */
	private transient volatile Cache<Integer, String> idxToReference = new FifoCache<Integer, String>();

	public PermanentMessageList(long identifier, int type, QName name)
	{
		this.identifier = identifier;
		this.type = type;
		this.name = name;
		date = new Date();
	}

	/**
	 * Only the date is set; identifier stays 0, type 0 and name null until filled in by other
	 * means.
	 */
	public PermanentMessageList()
	{
	    date = new Date();
	}
	
	public boolean isPersistent()
	{
		return true;
	}

	public QName getMsgListIdentifier()
	{
		return name;
	}

	public long getIdentifier()
	{
		return identifier;
	}

	public boolean isAnonymous()
	{
		return type == PermanentMessageListFactory.MODE_ANONYMOUS;
	}

	public boolean isSystem()
	{
		return type == PermanentMessageListFactory.MODE_SYSTEM;
	}

	/**
	 * Reverse lookup from reference to position via SQL_IDX_BY_REF, always hitting the database. A
	 * missing row becomes a TechnicalException rather than -1.
	 */
	private int intFindIndex(String reference) throws EpiBaseException,
			RuntimeException
	{
		Connection connection = RuntimeContext.obtainContext()
				.getContextObject("DATABASECONTEXT",
						Connection.class);

		PreparedStatement statement = null;
		ResultSet resSet = null;
		try
		{
			statement = connection.prepareStatement(SQL_IDX_BY_REF);
			statement.setLong(1, identifier);
			statement.setString(2, reference);
			resSet = statement.executeQuery();
			if (!resSet.next())
			{
				throw new TechnicalException(
						"Found no message entry with id " + reference, false);
			}
			return resSet.getInt(1);
		}
		catch (SQLException e)
		{
			throw new TechnicalException(
					"Failed to find message entry with id " + reference, e,
					true);
		}
		finally
		{
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
	}

	/**
	 * Recreates the cache lost by deserialization; callers must run this before using
	 * idxToReference directly.
	 */
	private void checkIndexCacheIsValid()
	{
		if (idxToReference == null)
		{
			idxToReference = new FifoCache<Integer, String>();
		}
	}

	/**
	 * Resolves a position to a reference, serving cache hits without any query. On a miss it reads
	 * a page starting at the index and caches every returned row under index plus its row offset.
	 * A call for index 250 that returns three rows therefore fills positions 250, 251 and 252, and
	 * nearby lookups need no query.
	 */
	private String intFindReference(int index) throws EpiBaseException,
			RuntimeException
	{
		checkIndexCacheIsValid();
		if (idxToReference.containsKey(index))
		{
			return idxToReference.get(index);
		}

		Connection connection = RuntimeContext.obtainContext()
				.getContextObject("DATABASECONTEXT",
						Connection.class);

		PagedStatement statement = null;
		ResultSet resSet = null;
		int count = 0;
		// Checked only after the cache lookup; a negative key is never stored, so negatives always
		// reach this throw.
		if (index < 0)
		{
			throw new TechnicalException("Negative index not allowed", false);
		}

		try
		{
			statement = new PagedStatement(connection, SQL_SEL_REF, index, 100);
			statement.setLong(1, identifier);

			resSet = statement.executeQuery();
			if (!resSet.next())
			{
				throw new TechnicalException(
						"Found no message list entry at index " + index, false);
			}
			// The first row was already consumed by the emptiness check, so it is stored here
			// before the loop handles the remaining rows.
			String result = resSet.getString(1);
			idxToReference.put(index + count, resSet
					.getString(1));

			count++;
			while (resSet.next())
			{
				idxToReference.put(index + count, resSet
						.getString(1));
				count++;
			}
			// The positions read may stem from changes of this transaction, so a rollback drops them.
			RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
				public void rollback() {
					idxToReference.clear();
				}
			});
			// Each cache miss registers one more rollback adapter in the current context.
			return result;
		}
		catch (SQLException e)
		{
			throw new TechnicalException(
					"Failed to select ORC_MESSAGE_LIST_INDEX with index "
							+ index, e, true);
		}
		finally
		{
			ResourceHelper.close(resSet);
			if (statement != null)
			{
				statement.close();
			}
		}
	}

	/**
	 * @see emds.epi.decl.server.message.MessageList#size()
	 */
	public int size() throws EpiBaseException, RuntimeException
	{
		// The lock is taken before counting so the count matches what later index-based calls in
		// this context will see; no result row is treated as size 0.
		lockMessageList();

		Connection connection = RuntimeContext.obtainContext()
				.getContextObject("DATABASECONTEXT",
						Connection.class);

		PreparedStatement statement = null;
		ResultSet resSet = null;
		try
		{
			statement = connection.prepareStatement(SQL_GET_SIZE);
			statement.setLong(1, identifier);

			resSet = statement.executeQuery();
			if (!resSet.next())
			{
				return 0;
			}
			return resSet.getInt(1);
		}
		catch (SQLException e)
		{
			throw new TechnicalException(
					"Failed to retrieve size of message list", e, true);
		}
		finally
		{
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
	}

	/**
	 * @see emds.epi.decl.server.message.MessageList#addAll(java.util.List)
	 */
	public void addAll(List<MessageListEntry> entries) throws EpiBaseException
	{
		// The service and connection are looked up before the null check, but a null list returns
		// without taking the lock or touching the database.
		IdentityService sequenceService = ServiceRegistry
				.getServiceInstance("IdentityService",
						IdentityService.class);

		Connection connection = RuntimeContext.obtainContext()
				.getContextObject("DATABASECONTEXT",
						Connection.class);

		PreparedStatement statementMsgEntry = null;
		PreparedStatement statementMsgProp = null;

		if (entries == null)
		{
			return;
		}

		lockMessageList();

		try
		{
			statementMsgEntry = connection.prepareStatement(SQL_INSERT_MSG);
			statementMsgProp = connection.prepareStatement(SQL_ADD_PROP);

			for (MessageListEntry entry : entries)
			{
				// Each message is made persistent before its id is stored, because the entry row
				// holds only the message id.
				Message message = entry.getMessage().makePersistent();
				Map<String, String> props = entry.getProperties();

				// Every entry gets a fresh reference from the LOCALIDENT strategy; entry and
				// property rows are linked through it.
				String reference = sequenceService.getStrategy(
						"LOCALIDENT").getStringIdentifier(
						"MSGLIST", null);
				statementMsgEntry.setLong(1, identifier);
				statementMsgEntry.setString(2, reference);
				statementMsgEntry.setString(3, message.getMessageID());
				statementMsgEntry.addBatch();

				if (props != null)
				{
					for (Map.Entry<String, String> porpEntry : props.entrySet())
					{
						statementMsgProp.setLong(1, identifier);
						statementMsgProp.setString(2, reference);
						statementMsgProp.setString(3, porpEntry.getKey());
						if (porpEntry.getValue() != null)
						{
							statementMsgProp.setString(4, porpEntry.getValue());
						}
						else
						{
							// A null property value is stored as SQL NULL; intGetProperties later
							// reads it back as "".
							statementMsgProp.setNull(4, Types.VARCHAR);
						}
						statementMsgProp.addBatch();
					}
				}
			}
			// Entry rows are batched and executed before the property batch, so property rows are
			// inserted after the entry rows they reference.
			statementMsgEntry.executeBatch();
			statementMsgProp.executeBatch();
		}
		catch (SQLException e)
		{
			throw new TechnicalException("Failed to add message to message list", e,
					true);
		}
		finally
		{
			ResourceHelper.close(statementMsgEntry);
			ResourceHelper.close(statementMsgProp);
		}
	}

	/**
	 * @see emds.epi.decl.server.message.MessageList#add(emds.epi.decl.server.message.Message,
	 *      java.util.Map)
	 */
	public void add(Message message, Map<String, String> props)
			throws EpiBaseException
	{
		// Locks before persisting the message, then inserts the entry row immediately and, if
		// props is non-null, the property rows as one batch sharing the same new reference.
		lockMessageList();

		IdentityService sequenceService = ServiceRegistry
				.getServiceInstance("IdentityService",
						IdentityService.class);

		Connection connection = RuntimeContext.obtainContext()
				.getContextObject("DATABASECONTEXT",
						Connection.class);

		PreparedStatement statement = null;

		message = message.makePersistent();
		try
		{
			String reference = sequenceService.getStrategy(
					"LOCALIDENT").getStringIdentifier("MSGLIST",
					null);

			statement = connection.prepareStatement(SQL_INSERT_MSG);
			statement.setLong(1, identifier);
			statement.setString(2, reference);
			statement.setString(3, message.getMessageID());
			statement.execute();
			// The statement variable is reused for the property batch, so the first statement is
			// closed here and the finally block closes whichever one is open last.
			statement.close();
			if (props != null)
			{
				statement = connection.prepareStatement(SQL_ADD_PROP);
				for (Map.Entry<String, String> entry : props.entrySet())
				{
					statement.setLong(1, identifier);
					statement.setString(2, reference);
					statement.setString(3, entry.getKey());
					if (entry.getValue() != null)
					{
						statement.setString(4, entry.getValue());
					}
					else
					{
						statement.setNull(4, Types.VARCHAR);
					}
					statement.addBatch();
				}
				statement.executeBatch();
			}
		}
		catch (SQLException e)
		{
			throw new TechnicalException("Failed to add message to message list", e,
					true);
		}
		finally
		{
			ResourceHelper.close(statement);
		}
	}

	/**
	 * @see emds.epi.decl.server.message.MessageList#add(emds.epi.decl.server.message.Message)
	 */
	public void add(Message message) throws EpiBaseException
	{
		// Passing null props adds the entry with no property rows.
		this.add(message, null);
	}

	/**
	 * @see emds.epi.decl.server.message.MessageList#get(int)
	 */
	public Message get(int index) throws EpiBaseException
	{
		// Rejects negatives before locking, then goes index to reference (cache or paged query),
		// reference to message id, and message id to Message via the MessageStore.
		if (index < 0)
		{
			throw new TechnicalException("Negative index not allowed", false);
		}
		lockMessageList();
		String reference = intFindReference(index);
		if (reference != null)
		{
			return intGet(intGetMessageIdForRef(reference));
		}
		else
		{
			throw new TechnicalException(
					"Found no message list entry at index " + index, false);
		}
	}

	/**
	 * Takes the caller's connection and lets SQLException propagate, so the caller wraps it; a
	 * missing entry row becomes a TechnicalException here.
	 */
	private String intGetMsgId(Connection connection, String reference)
			throws SQLException, TechnicalException
	{
		PreparedStatement statement = null;
		ResultSet resSet = null;
		try
		{
			statement = connection.prepareStatement(SQL_SELECT_MSG);
			statement.setLong(1, identifier);
			statement.setString(2, reference);
			resSet = statement.executeQuery();
			if (!resSet.next())
			{
				throw new TechnicalException("Message entry [" + reference
						+ "] not found in messagelist", false);
			}
			return resSet.getString(1);
		}
		finally
		{
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
	}

	private String intGetMessageIdForRef(String reference)
			throws EpiBaseException
	{
		Connection connection = RuntimeContext.obtainContext()
				.getContextObject("DATABASECONTEXT",
						Connection.class);
		try
		{
			return intGetMsgId(connection, reference);
		}
		catch (SQLException e)
		{
			throw new TechnicalException(
					"Failed to retrieve message from message list", e, true);
		}
	}

	/**
	 * Resolves the stored message id through the MessageStore service's getMessageByReference.
	 */
	private Message intGet(String messageId) throws EpiBaseException
	{
		MessageStore messageStore = ServiceRegistry
				.getServiceInstance("MessageStore",
						MessageStore.class);
		return messageStore.getMessageByReference(messageId);
	}

	/**
	 * True if SQL_CHECK_MSGLIST returns at least one row; used by lockMessageList to tell a
	 * missing list from a busy one.
	 */
	private boolean checkExistenceOfMessageList(Connection connection)
			throws SQLException
	{
		PreparedStatement checkStmt = null;
		ResultSet resSet = null;

		try
		{
			checkStmt = connection.prepareStatement(SQL_CHECK_MSGLIST);
			checkStmt.setLong(1, identifier);

			resSet = checkStmt.executeQuery();
			if (!resSet.next())
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		finally
		{
			ResourceHelper.close(resSet);
			ResourceHelper.close(checkStmt);
		}
	}

	/*
	 * Locks the message list in the database once per runtime context,
	 * retrying up to 10 times.
	 */
	private void lockMessageList() throws EpiBaseException
	{
		RuntimeContext context = RuntimeContext.obtainContext();
		Connection connection = RuntimeContext.obtainContext()
				.getContextObject("DATABASECONTEXT",
						Connection.class);

		PreparedStatement statement = null;
		int retryCount = 0;
		try
		{
			// A context object under this key means the lock is already held in this runtime
			// context, so later calls return without another database round trip.
			String contextObject = "MESSAGE.LIST."
					+ identifier;
			if (context.containsContextObject(contextObject))
			{
				return;
			}
			// Acquire lock
			statement = connection.prepareStatement(SQL_LOCK_MSGLIST);
			statement.setLong(1, identifier);
			do
			{
				// An update count of exactly 1 means the lock was taken. Any other count leads to
				// the existence check and a one-second pause. The do-while with ++retryCount <= 10
				// runs the update at retryCount 0 through 10, which is 11 attempts and about 11
				// seconds of sleeping before the final exception.
				int size = statement.executeUpdate();
				if (size == 1)
				{
					// Another context may have changed the list since positions were cached.
					idxToReference = new FifoCache<Integer, String>();
					// Recording the lock in the context is what makes the early return above work
					// for the rest of the context's lifetime.
					context.addContextObject(
							"MESSAGE.LIST." + identifier,
							new Boolean(true));
					return;
				}
				logger
						.log(
								Level.SEVERE,
								"The lock of the messagelist failed. execupteUpdate returned an invalid result: "
										+ size);
				// Check, if messagelist still exists
				if (!checkExistenceOfMessageList(connection))
				{
					logger
							.log(
									Level.SEVERE,
									"The required messagelist is missing in the database id="
											+ identifier);
					throw new TechnicalException(
							"Failed to lock message list with id: ["
									+ identifier
									+ "]. Messagelist is not available", false);
				}
				logger
						.log(
								Level.SEVERE,
								"The required messagelist was found in the database id="
										+ identifier);
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					// An interrupted wait ends the lock attempt with a TechnicalException instead
					// of retrying.
					throw new TechnicalException(
							"Lock of message list was interrupted", true);
				}
			}
			while (++retryCount <= 10);
			throw new TechnicalException(
					"Failed to lock message list with id: [" + identifier
							+ "]. Was not possible within 10 retries", false);
		}
		catch (SQLException e)
		{
			throw new TechnicalException(
					"Failed to lock message list with id: [" + identifier
							+ "]", e, true);
		}
		finally
		{
			ResourceHelper.close(statement);
		}
	}

	/**
	 * @see emds.epi.decl.server.message.MessageList#getProperties(int)
	 */
	public Map<String, String> getProperties(int index)
			throws EpiBaseException, RuntimeException
	{
		// Fails through intFindReference when no entry exists at the index.
		lockMessageList();
		return intGetProperties(intFindReference(index));
	}

	/**
	 * Returns a new map on each call, empty when the entry has no properties. SQL NULL values
	 * become "", so callers cannot tell NULL from an empty string.
	 */
	private Map<String, String> intGetProperties(String reference)
			throws EpiBaseException
	{
		Connection connection = RuntimeContext.obtainContext()
				.getContextObject("DATABASECONTEXT",
						Connection.class);

		PreparedStatement statement = null;
		ResultSet resSet = null;

		Map<String, String> props = new HashMap<String, String>();
		try
		{
			statement = connection.prepareStatement(SQL_GET_PROPS);
			statement.setLong(1, identifier);
			statement.setString(2, reference);

			resSet = statement.executeQuery();
			while (resSet.next())
			{
				String value = resSet.getString(2);
				props.put(resSet.getString(1), value != null ? value : "");
			}
			return props;
		}
		catch (SQLException e)
		{
			throw new TechnicalException(
					"Failed to get properties of message list entry", e, true);
		}
		finally
		{
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
	}

	/**
	 * @see emds.epi.decl.server.message.MessageList#isEmpty()
	 */
	public boolean isEmpty() throws EpiBaseException
	{
		// Goes through size(), so it also takes the list lock.
		return size() == 0;
	}

	/**
	 * @see emds.epi.decl.server.message.MessageList#indexOf(emds.epi.decl.server.message.Message)
	 */
	public int indexOf(Message message) throws EpiBaseException
	{
		// Uses two queries: SQL_SELECT_REF finds the entry reference holding the message id, then
		// intFindIndex finds its position. Returns -1 when the message is not in the list; if it
		// occurs more than once, only the first row returned is used.
		lockMessageList();
		Connection connection = RuntimeContext.obtainContext()
				.getContextObject("DATABASECONTEXT",
						Connection.class);

		PreparedStatement statement = null;
		ResultSet resSet = null;

		try
		{
			statement = connection.prepareStatement(SQL_SELECT_REF);
			statement.setLong(1, identifier);
			statement.setString(2, message.getMessageID());

			resSet = statement.executeQuery();
			if (!resSet.next())
			{
				return -1;
			}
			return intFindIndex(resSet.getString(1));
		}
		catch (SQLException e)
		{
			throw new TechnicalException(
					"Failed to retrieve index of message within message list", e,
					true);
		}
		finally
		{
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
	}

	/**
	 * Deleting any existing row for the key before inserting makes this a replace, so a key holds
	 * at most the one value written last through this method.
	 */
	private void intAddProperty(String reference, String key, String value)
			throws EpiBaseException
	{
		Connection connection = RuntimeContext.obtainContext()
				.getContextObject("DATABASECONTEXT",
						Connection.class);
		PreparedStatement statement = null;
		PreparedStatement statementDel = null;

		try
		{
			statementDel = connection.prepareStatement(SQL_DEL_PROP);
			statementDel.setLong(1, identifier);
			statementDel.setString(2, reference);
			statementDel.setString(3, key);
			statementDel.execute();

			statement = connection.prepareStatement(SQL_ADD_PROP);
			statement.setLong(1, identifier);
			statement.setString(2, reference);
			statement.setString(3, key);
			if (value != null)
			{
				statement.setString(4, value);
			}
			else
			{
				statement.setNull(4, Types.VARCHAR);
			}
			statement.execute();
		}
		catch (SQLException e)
		{
			throw new TechnicalException(
					"Failed to add property to message list entry", e, true);
		}
		finally
		{
			ResourceHelper.close(statementDel);
			ResourceHelper.close(statement);
		}

	}

	/**
	 * @see emds.epi.decl.server.message.MessageList#addProperty(int,
	 *      java.lang.String, java.lang.String)
	 */
	public void addProperty(int index, String key, String value)
			throws EpiBaseException
	{
		lockMessageList();
		// Index resolution may be served from the position cache, which the lock call just before
		// it will have reset if the lock was newly taken.
		intAddProperty(intFindReference(index), key, value);
	}

	/**
	 * Already database-backed, so the list itself is returned.
	 */
	public MessageList makePersistent() throws EpiBaseException
	{
		return this;
	}

	/**
	 * @see emds.epi.decl.server.processengine.AssignmentListener#onDataAssigned(java.lang.Object,
	 *      java.lang.Object)
	 */
	public void onDataAssigned(Object data, Object referer)
			throws EpiBaseException
	{
		// Acts only for anonymous lists whose data is a PermanentMessageList and whose referer is
		// a ProcessToken. The lock goes through the MessageStore's MessageLock for the token's
		// process instance and this list's identifier.
		if (type != PermanentMessageListFactory.MODE_ANONYMOUS)
		{
			return;
		}

		if (!(data instanceof PermanentMessageList))
		{
			return;
		}

		if (!(referer instanceof ProcessToken))
		{
			return;
		}

		ProcessToken token = (ProcessToken) referer;

		MessageStore messageStore = ServiceRegistry
				.getServiceInstance("MessageStore",
						MessageStore.class);

		MessageLock messageLock = messageStore.getMessageLock();

		messageLock.lockMessageList(token.getProcessInstance()
				.getProcessIdentifier(), 2, identifier);
	}

	/**
	 * @see emds.epi.decl.server.message.MessageList#indexOf(java.lang.String,
	 *      java.lang.String)
	 */
	public int indexOf(String key, String value) throws EpiBaseException
	{
		// Finds the first entry whose property key equals the value via SQL_SEL_INDEX, then
		// converts its reference to a position; -1 when none matches.
		lockMessageList();
		Connection connection = RuntimeContext.obtainContext()
				.getContextObject("DATABASECONTEXT",
						Connection.class);

		PreparedStatement statement = null;
		ResultSet resSet = null;

		try
		{
			statement = connection.prepareStatement(SQL_SEL_INDEX);
			statement.setLong(1, identifier);
			statement.setString(2, key);
			statement.setString(3, value);

			resSet = statement.executeQuery();
			if (!resSet.next())
			{
				return -1;
			}
			return intFindIndex(resSet.getString(1));
		}
		catch (SQLException e)
		{
			throw new TechnicalException(
					"Failed to retrieve index of message list entry where " + key
							+ " is [" + value + ']', e, true);
		}
		finally
		{
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
	}

	/**
	 * The whole cache is cleared after deletion because every position after the deleted one
	 * shifts.
	 */
	public void deleteEntry(int index) throws EpiBaseException
	{
		checkIndexCacheIsValid();
		lockMessageList();
		intDeleteEntry(intFindReference(index), index);
		idxToReference.clear();
	}

	/**
	 * Each entry is cast to PermanentMessageListEntryImpl, so entries of other types fail with
	 * ClassCastException. Each delete statement is batched over all entries and executed before
	 * the next statement starts.
	 */
	public void deleteAll(List<MessageListEntry> entries)
			throws EpiBaseException
	{
		if (entries == null)
			return;

		PermanentMessageListEntryImpl intEntry;
		checkIndexCacheIsValid();
		lockMessageList();

		Connection connection = RuntimeContext.obtainContext()
				.getContextObject("DATABASECONTEXT",
						Connection.class);

		PreparedStatement statement = null;
		// Cleared before the deletes, since positions will shift regardless of which entries are
		// removed.
		idxToReference.clear();
		try
		{
			for (String stmt : SQL_DEL_ALL)
			{
				statement = connection.prepareStatement(stmt);
				for (MessageListEntry entry : entries)
				{
					intEntry = (PermanentMessageListEntryImpl) entry;
					statement.setLong(1, identifier);
					statement.setString(2, intEntry.reference);
					statement.addBatch();
				}
				statement.executeBatch();
				statement.close();
				// Nulling after close leaves the finally block to close only a statement left open
				// by a failure.
				statement = null;
			}
		}
		catch (SQLException e)
		{
			throw new TechnicalException("Failed to delete message list entry", e,
					true);
		}
		finally
		{
			ResourceHelper.close(statement);
		}
	}

	/**
	 * Runs both delete statements in order for a single reference; the index argument is not used
	 * in the queries.
	 */
	private void intDeleteEntry(String reference, int index)
			throws EpiBaseException
	{
		Connection connection = RuntimeContext.obtainContext()
				.getContextObject("DATABASECONTEXT",
						Connection.class);

		PreparedStatement statement = null;
		try
		{
			for (String stmt : SQL_DEL_ALL)
			{
				statement = connection.prepareStatement(stmt);
				statement.setLong(1, identifier);
				statement.setString(2, reference);
				statement.execute();
				statement.close();
				statement = null;
			}
		}
		catch (SQLException e)
		{
			throw new TechnicalException("Failed to delete message list entry", e,
					true);
		}
		finally
		{
			ResourceHelper.close(statement);
		}
	}

	/**
	 * Splits the search in two. SearchEvaluator.getComparePred pulls out one predicate that is
	 * pushed into SQL, and the remaining expression is checked in Java against each entry's
	 * properties. With a null expression, every entry is returned.
	 */
	public List<MessageListEntry> searchAll(SearchPredicate searchExpression)
			throws EpiBaseException
	{
		lockMessageList();

		Connection connection = RuntimeContext.obtainContext()
				.getContextObject("DATABASECONTEXT",
						Connection.class);

		PreparedStatement statement = null;
		ResultSet resSet = null;
		SearchPredicate search = null;
		SearchEvaluator evaluator = null;
		SearchPredicate pred = null;

		if (searchExpression != null)
		{
			pred = SearchEvaluator.getComparePred(searchExpression);
			if (pred != null)
			{
				search = SearchEvaluator.removeComparePred(searchExpression,
						pred);
			}
			else
			{
				search = searchExpression;
			}

			// If the extracted predicate was the whole expression, the remainder is null, no
			// evaluator is built and every SQL row is accepted.
			if (search != null)
			{
				evaluator = new SearchEvaluator(search);
			}
		}

		List<MessageListEntry> result = new ArrayList<MessageListEntry>();

		try
		{
			if (pred != null)
			{
				if (pred instanceof PropertyPredicate)
				{
					PropertyPredicate comp = (PropertyPredicate) pred;
					statement = connection.prepareStatement(SQL_SEL_INDEX);
					statement.setLong(1, identifier);
					statement.setString(2, comp.getName());
					statement.setString(3, comp.getValue());
				}
				else
				{
					// Non-property predicates reuse SQL_SEL_INDEX cut at its last '=', then append
					// an operator. For a StartsWithPredicate with name "status" and initial string
					// "NE", the text ends in "like ?" bound to "NE%". A RangePredicate uses
					// "between ? and ?" with lower and upper bounds.
					int opIdx = SQL_SEL_INDEX.lastIndexOf('=');
					if (opIdx < 0)
					{
						throw new ConfigurationException(
								"expected compare condition at end of sql statement");
					}
					String text = SQL_SEL_INDEX.substring(0, opIdx);

					if (pred instanceof StartsWithPredicate)
					{
						StartsWithPredicate startsWith = (StartsWithPredicate) pred;
						text += "like ?";
						statement = connection.prepareStatement(text);
						statement.setLong(1, identifier);
						statement.setString(2, startsWith.getName());
						statement.setString(3, startsWith.getInitialString() + "%");

					}
					else if (pred instanceof RangePredicate)
					{
						RangePredicate range = (RangePredicate) pred;
						text += "between ? and ?";
						statement = connection.prepareStatement(text);
						statement.setLong(1, identifier);
						statement.setString(2, range.getName());
						statement.setString(3, range.getLowerBound());
						statement.setString(4, range.getUpperBound());
					}
					else if (pred instanceof ComparePredicate)
					{
						ComparePredicate comp = (ComparePredicate) pred;
						// The operator from the predicate is placed into the SQL text itself,
						// while name and value stay bound parameters.
						text += comp.getOperator() + " ?";
						statement = connection.prepareStatement(text);
						statement.setLong(1, identifier);
						statement.setString(2, comp.getName());
						statement.setString(3, comp.getValue());
					}
				}
			}

			// Also reached when the extracted predicate matched none of the handled types, falling
			// back to SQL_SEARCH_ENTRY and leaving filtering to the evaluator.
			if (statement == null)
			{
				statement = connection.prepareStatement(SQL_SEARCH_ENTRY);
				statement.setLong(1, identifier);
			}

			resSet = statement.executeQuery();
			while (resSet.next())
			{
				String entryId = resSet.getString(1);
				if (evaluator != null)
				{
					// Loads the properties of each candidate row with a separate query before
					// evaluating the rest of the expression.
					if (!evaluator.evaluate(intGetProperties(entryId)))
					{
						continue;
					}
				}
				// Result entries carry only the reference; message id and properties are read
				// lazily through the inner class.
				result.add(new PermanentMessageListEntryImpl(entryId));
			}
			return result;
		}
		catch (SQLException e)
		{
			throw new TechnicalException(
					"Failed to search message list entries where " + searchExpression,
					e, true);
		}
		finally
		{
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
	}

	/**
	 * @see emds.epi.decl.server.message.MessageList#getEntries()
	 */
	public OrcIterator<MessageListEntry> getEntries() throws EpiBaseException,
			RuntimeException
	{
		// The lock is taken before the iterator is built from this list's identifier.
		lockMessageList();
		return new PermanentMessageListIterator(identifier);
	}

	/**
	 * Non-static, so each entry uses the outer list's identifier, lock and position cache.
	 */
	public class PermanentMessageListEntryImpl implements MessageListEntry
	{
		private String reference;

		/**
		 * Filled by the first getMessage call; getMessageIdentifier returns null until then.
		 */
		private String messageIdent;

		public PermanentMessageListEntryImpl(String reference)
		{
			this.reference = reference;
		}

		/**
		 * @see emds.epi.decl.server.message.MessageListEntry#getProperties()
		 */
		public Map<String, String> getProperties() throws EpiBaseException
		{
			lockMessageList();
			return intGetProperties(reference);
		}

		/**
		 * @see emds.epi.decl.server.message.MessageListEntry#getMessage()
		 */
		public Message getMessage() throws EpiBaseException
		{
			lockMessageList();
			if (messageIdent == null)
			{
				messageIdent = intGetMessageIdForRef(reference);
			}
			return intGet(messageIdent);
		}

		/**
		 * Clears the position cache after deleting, since later entries move down one position.
		 */
		public void delete() throws EpiBaseException
		{
			lockMessageList();
			intDeleteEntry(reference, -1);
			checkIndexCacheIsValid();
			idxToReference.clear();
		}

		public String getMessageIdentifier()
		{
			return messageIdent;
		}
	}

	/**
	 * @see emds.epi.decl.server.message.MessageList#getCreateDate()
	 */
	public Date getCreateDate()
	{
		// Returns the construction time held in date, not a value from the database.
		return date;
	}
}
