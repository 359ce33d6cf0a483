/*
 * Walks the entries of one stored message list while holding two result sets open: one with the
 * list's entries and one with the properties of all those entries. Both queries run in the
 * constructor. The property cursor is moved forward alongside the entry cursor, so each entry
 * collects the property rows that share its reference; this depends on both queries returning rows
 * in matching order by reference. The statements are closed when the runtime context closes the
 * registered transaction member. An entry loads its message from the message store only when
 * asked.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.common.OrcIterator;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageListEntry;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class PermanentMessageListIterator implements OrcIterator<MessageListEntry>  {
	
	final static String SQL_GET_INDEX_REF = SQLStatementRepository.get("emds.epi.impl.messagestore.PermanentMessageListIterator.SQL_GET_INDEX_REFERENCES");
	final static String SQL_GET_PROPS = SQLStatementRepository.get("emds.epi.impl.messagestore.PermanentMessageListIterator.SQL_GET_PROPERTIES");

	private PreparedStatement statementEntry = null;
	private ResultSet resSetEntry = null;
	private PreparedStatement statementProps = null;
	private ResultSet resSetProps = null;

	/**
	 * Each flag records whether its cursor is on a row not yet used; both cursors are advanced
	 * once during initialization.
	 */
	private boolean hasNext;
	private boolean hasNextProp;
	
	private long messageListIdentifier;
	
	
	public PermanentMessageListIterator(long messageListIdentifier) throws EpiBaseException {
		this.messageListIdentifier = messageListIdentifier;
		initIterator();
		
		// The iterator has no close method of its own; its resources are released through this
		// member when the runtime context closes it.
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
			public void close() {
				closeResources();
				}
			});
	}
	
	private void closeResources() {
		ResourceHelper.close(statementEntry);
		ResourceHelper.close(resSetEntry);
		ResourceHelper.close(statementProps);
		ResourceHelper.close(resSetProps);
	}
	
	private void initIterator() throws EpiBaseException  {
		Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
		
		try {
			statementEntry = connection.prepareStatement(SQL_GET_INDEX_REF);
			statementEntry.setLong(1,messageListIdentifier);
			resSetEntry = statementEntry.executeQuery();
			hasNext = resSetEntry.next();
			
			statementProps = connection.prepareStatement(SQL_GET_PROPS);
			statementProps.setLong(1, messageListIdentifier);
			resSetProps = statementProps.executeQuery();
			hasNextProp = resSetProps.next();

		} catch (SQLException e) {
			// Resources are closed here because the transaction member is registered only after
			// initIterator returns.
			closeResources();
			throw new TechnicalException("Failed to select ORC_MESSAGE_LIST_INDEX with index ", e, true);
		}
	}

	private class MessageListEntryImpl implements MessageListEntry {

		private String messageIdentifier;
		private Map<String, String> props;

		public MessageListEntryImpl(String messageIdentifier, Map<String, String> props) {
			this.messageIdentifier = messageIdentifier;
			this.props = props;
		}
		
		public Map<String, String> getProperties() throws EpiBaseException {
			return props;
		}

		/**
		 * Looks the message up in the store on every call; nothing is cached in the entry.
		 */
		public Message getMessage() throws EpiBaseException {
			MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
			return messageStore.getMessageByReference(this.messageIdentifier);
		}

		public void delete() throws EpiBaseException {
			throw new TechnicalException("Not supported", false);
		}

		public String getMessageIdentifier() {
			return messageIdentifier;
		}
	}
	
	@Override
	public boolean hasNext() {
		return hasNext;
	}
	
	// Collects the properties of the current entry by walking the property result set alongside the entry result set
	private Map<String, String> getProperties() throws TechnicalException {
		try {
			Map<String, String> result = new HashMap<String, String>();
			
			// Column 1 of the entry row is the reference matched against column 1 of the property
			// rows, whose columns 2 and 3 hold key and value.
			final String reference = this.resSetEntry.getString(1);
			
			// Example: for entry reference "b" and property rows "b","b","c", the loop does not
			// move, both "b" rows are collected, and the cursor stops on "c" for a later entry; an
			// entry with no matching rows gets an empty map.
			while (this.hasNextProp && reference.compareTo(this.resSetProps.getString(1))<0) {
				this.hasNextProp = this.resSetProps.next();
			}
			
			if (this.hasNextProp && reference.equals(this.resSetProps.getString(1))) {
				while (this.hasNextProp && reference.equals(this.resSetProps.getString(1))) {
					result.put(this.resSetProps.getString(2),this.resSetProps.getString(3));
					this.hasNextProp = this.resSetProps.next();
				}
			}
			
				
			return result;  
			
		} catch (SQLException sql) {
			throw new TechnicalException("Failed to generate properties",sql,false);
		}

	}

	@Override
	public MessageListEntry next() throws TechnicalException {
		try{
			

			// Both arguments read the current entry row before resSetEntry.next moves the cursor;
			// column 2 holds the message identifier.
			MessageListEntryImpl result = 
					new MessageListEntryImpl(
							this.resSetEntry.getString(2),
							getProperties()
							);
			
			this.hasNext = this.resSetEntry.next();
			
			return result;
		} catch (SQLException e) {
			throw new TechnicalException("Failed to create entry", e, true);
		}
	}
}
