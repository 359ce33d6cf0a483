/*
 * Manages message lists kept in database rows, using the connection stored in the runtime context
 * under "DATABASECONTEXT". Each list is found by its qualified name plus a mode (scenario, system
 * or anonymous). Creating a list inserts a row with a new numeric id from the HILO identity
 * strategy. A lookup resolves name and mode back to that id, and freeing runs a fixed series of
 * delete statements against it. Creation and lookup of non-anonymous lists first acquire a global
 * lock keyed by the name's string form, and anonymous lists are stored only under persistent
 * quality of service.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.sync.LockingRequisition;
import emds.epi.decl.server.sync.LockingService;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.util.Duration;
import emds.util.SQLStatementRepository;
import emds.util.TimeUnit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.xml.namespace.QName;

public class PermanentMessageListFactory implements MessageListFactory {

	/**
	 * Mode values are written into the list row and used as query filters; getMode yields only
	 * scenario or system, so anonymous mode comes only from the anonymous-list methods.
	 */
	final static int MODE_SCENARIO = 0;
	final static int MODE_SYSTEM = 1;
	final static int MODE_ANONYMOUS = 2;
	
	final static String SQL_GET_LIST = SQLStatementRepository.get("emds.epi.impl.messagestore.permanentmessagelistfactory.SQL_GET_LIST");
	final static String SQL_GET_SCEN_LIST = SQLStatementRepository.get("emds.epi.impl.messagestore.permanentmessagelistfactory.SQL_GET_SCEN_LIST");
	final static String SQL_INSERT_MSG = SQLStatementRepository.get("emds.epi.impl.messagestore.permanentmessagelistfactory.SQL_INSERT_MSG");
	final static String SQL_CHECK_REF = SQLStatementRepository.get("emds.epi.impl.messagestore.permanentmessagelistfactory.SQL_CHECK_REF");
	
	/**
	 * Key handed to the HILO strategy, so every list id here comes from that one sequence.
	 */
	static final String LOCK_NAME = "MESSAGELIST";

	/**
	 * free runs these in array order, binding the list id as the only parameter of each.
	 */
	final static String[] SQL_DEL_ALL = { 
		SQLStatementRepository.get("emds.epi.impl.messagestore.permanentmessagelistfactory.SQL_DEL_ALL_1"),
		SQLStatementRepository.get("emds.epi.impl.messagestore.permanentmessagelistfactory.SQL_DEL_ALL_2"),
		SQLStatementRepository.get("emds.epi.impl.messagestore.permanentmessagelistfactory.SQL_DEL_ALL_3"),
		SQLStatementRepository.get("emds.epi.impl.messagestore.permanentmessagelistfactory.SQL_DEL_ALL_4")};

	private int getMode(boolean isSystem) {
		return isSystem?MODE_SYSTEM:MODE_SCENARIO;
	}
	
	@Override
	public boolean isReferenced(String messageIdentifier) throws EpiBaseException {
		Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);

		PreparedStatement statement = null;
		ResultSet resSet = null;
		
		try{

			statement = connection.prepareStatement(SQL_CHECK_REF);
			statement.setString(1,messageIdentifier);
			resSet = statement.executeQuery();
			
			// Any returned row counts as a reference; the row's columns are not read.
			if (resSet.next()) {
				return true;
			}

			return false;
		} catch (SQLException e) {
			throw new TechnicalException("Failed to check persistent message list", e, true);
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
	}
	
	@Override
	public void freeAllScenarioResources(String scenarioIdentifier) throws EpiBaseException {
		Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);

		PreparedStatement statement = null;
		ResultSet resSet = null;
		
		try{
			
			statement = connection.prepareStatement(SQL_GET_SCEN_LIST);
			statement.setString(1, scenarioIdentifier);
			statement.setInt(2, MODE_SCENARIO);
			
			resSet = statement.executeQuery();

			// Rows are read by position: column 1 is the local part, column 2 the namespace and
			// column 3 the mode, which free turns back into name and mode while this result set
			// stays open.
			while (resSet.next()) {
				free(resSet.getInt(3), new QName(resSet.getString(2),resSet.getString(1)));
			}
		} catch (SQLException e) {
			throw new TechnicalException("Failed to free persistent message list", e, true);
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
	}

	@Override
	public MessageList createMessageList(boolean isSystem, QName identifier) throws EpiBaseException {
		return createMessageList(getMode(isSystem), identifier);
	}

	private void checkMessageListName(QName identifier) throws TechnicalException {
		// The null checks come first so the length checks below cannot fail on null; a QName built
		// from a local part alone has an empty namespace and is rejected by the second check.
		if (identifier.getLocalPart()==null || identifier.getNamespaceURI()==null) {
			throw new TechnicalException("Invalid identifier for message list supplied", false);
		}
		
		if (identifier.getLocalPart().length() == 0 || identifier.getNamespaceURI().length() == 0) {
			throw new TechnicalException("Invalid identifier for message list supplied", false);
		}
	}
	
	private  MessageList createMessageList(int mode, QName identifier) throws EpiBaseException {
		checkMessageListName(identifier);
		Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
		IdentityService sequenceService = ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
		
		PreparedStatement statement = null;
		// Named lists take the global lock keyed by the qualified name's string form: prepareLock
		// is called first, then the lock is acquired for 20 seconds; anonymous lists skip both
		// steps.
		if (mode != MODE_ANONYMOUS) {
			LockingService lockingService = ServiceRegistry.getServiceInstance("LockingService", LockingService.class);
			lockingService.prepareLock("GLOBAL", identifier.toString());
			
			LockingRequisition lockRequisition = RuntimeContext.obtainContext().getContextObject(LockingRequisition.class);
			lockRequisition.aquireLock("GLOBAL", identifier.toString(), new Duration(20, TimeUnit.SECOND),true, true);
		}
		
		try{
			// The id is drawn before the insert so the same value is stored in the row and wrapped
			// in the returned list.
			long id = sequenceService.getStrategy("HILO").getLongIdentifier(LOCK_NAME);

		    statement = connection.prepareStatement(SQL_INSERT_MSG);

		    statement.setLong(1, id);
		    statement.setString(2, identifier.getLocalPart());
		    statement.setString(3, identifier.getNamespaceURI());
		    statement.setInt(4, mode);
		    // Both timestamps take the creation time, from two separate clock reads.
		    statement.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		    statement.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
		    statement.execute();
		    return new PermanentMessageList(id, mode, identifier);
		} catch (SQLException e) {
			throw new TechnicalException("Failed to create persistent message list", e, true);
		} finally {
			ResourceHelper.close(statement);
		}
	}
	
	private long getMessageListIdentifier(Connection connection, int mode, QName identifier) throws SQLException {
		PreparedStatement statement = null;
		ResultSet resSet = null;
		
		try {
			statement = connection.prepareStatement(SQL_GET_LIST);
			statement.setString(1, identifier.getLocalPart());
			statement.setString(2, identifier.getNamespaceURI());
			statement.setInt(3, mode);

			resSet = statement.executeQuery();
			
			// Returns -1 when no row matches; only the first matching row's id is used.
			if (!resSet.next()) {
				return -1;
			}
			
			return resSet.getLong(1);
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
	}
	
	@Override
	public MessageList getAnonymousMessageList(QName identifier) throws EpiBaseException {
		return intGetMessageList(MODE_ANONYMOUS, identifier);
	}

	@Override
	public MessageList getMessageList(boolean isSystem, QName identifier) throws EpiBaseException {
		return intGetMessageList(getMode(isSystem), identifier);
	}

	
	/**
	 * Yields null rather than throwing when no list matches; non-anonymous lookups acquire the
	 * same lock key as creation, for 10 seconds, without calling prepareLock.
	 */
	public  MessageList intGetMessageList(int mode, QName identifier) throws EpiBaseException {
		Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
		
		if (mode != MODE_ANONYMOUS) {
			LockingRequisition lockRequisition = RuntimeContext.obtainContext().getContextObject(LockingRequisition.class);
			lockRequisition.aquireLock("GLOBAL", identifier.toString(), new Duration(10, TimeUnit.SECOND),true, true);
		}
		try{
			
			long id = getMessageListIdentifier(connection, mode, identifier);
			if (id<0) {
				return null;
			}
			
			return new PermanentMessageList(id, mode, identifier);
		} catch (SQLException e) {
			throw new TechnicalException("Failed to retrieve persistent message list", e, true);
		}
	}
	
	public void free(boolean isSystem, QName identifier) throws EpiBaseException {
		free(getMode(isSystem),identifier);
	}

	public void freeAnonymousMessageList(QName identifier) throws EpiBaseException {
		// A null identifier returns without touching the database.
		if (identifier == null) {return;}
		free(MODE_ANONYMOUS,identifier);
	}

	public void free(int mode, QName identifier) throws EpiBaseException {
		Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
		PreparedStatement statement = null;
		try{

			long id = getMessageListIdentifier(connection, mode, identifier);
			
			// Each statement is closed and set to null inside the loop, so the finally block only
			// closes one left open by a failing step.
			for (String stmt : SQL_DEL_ALL) {
				statement = connection.prepareStatement(stmt);
				statement.setLong(1,id);
				statement.execute();
				statement.close();statement = null;
			}
		} catch (SQLException e) {
			throw new TechnicalException("Failed to free persistent message list", e, true);
		} finally {
			ResourceHelper.close(statement);
		}
	}
	
	@Override
	public MessageList createAnonymousMessageList() throws EpiBaseException {
		return createAnonymousMessageList(RuntimeContext.obtainContext().getQualityOfService());
	}

	@Override
	public MessageList createAnonymousMessageList(QualityOfService qos) throws EpiBaseException {
		
		// The anonymous name has namespace "ANONYMOUS" and a LOCALIDENT identifier as local part;
		// created in anonymous mode, it takes no lock.
		if (qos == QualityOfService.PERSISTENT) { 
			IdentityService identity = ServiceRegistry.getServiceInstance("IdentityService",IdentityService.class);
			String ident = identity.getStrategy("LOCALIDENT").getStringIdentifier("MSGLIST", "");
			return createMessageList(MODE_ANONYMOUS, new QName("ANONYMOUS",ident));
		}
		
		// Any other quality of service, null included, yields an in-memory list with no database
		// row.
		return new MessageListImpl();
	}
	
}
