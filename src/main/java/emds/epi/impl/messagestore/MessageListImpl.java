package emds.epi.impl.messagestore;

import emds.epi.decl.common.OrcIterator;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListEntry;
import emds.epi.decl.server.message.SearchPredicate;
import emds.epi.decl.server.processengine.AssignmentListener;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Basic implementation of the message list interface
 * This implementation is used as a value object in order to hold lists of messages.
 * 
 * The entries in the list are accessible via position (index), starting at 0.
 */
public class MessageListImpl implements MessageList, AssignmentListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Entries do not override equals or hashCode, so removal and lookup match only the same entry
	 * instance. Two entries holding the same message stay distinct.
	 */
	private class MessageListEntryImpl implements MessageListEntry, Serializable {

		private static final long serialVersionUID = 1L;
		private Message message;
		private Map<String, String> properties;

		public MessageListEntryImpl(Message message, Map<String, String> properties) {
			this.message = message;
			this.properties = properties;
		}
		
		public Map<String, String> getProperties() {
			return properties;
		}

		public Message getMessage() {
			return message;
		}
		
		/**
		 * The rollback is registered before the removal. On rollback the entry is appended at the
		 * end of the list, not put back at its former position.
		 */
		public void delete() {
			final MessageListEntryImpl messageListEntry = this;
			RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
				public void rollback() {
					intAddMessage(messageListEntry);					
				}
			});
			intDelMessage(this);
		}
		
		public String toString() {
			return message.toString();
		}

		public String getMessageIdentifier() {
			return message.getMessageID();
		}

	};	// class MessageListEntryImpl
	
	private LinkedList<MessageListEntryImpl> messages = new LinkedList<MessageListEntryImpl>();
	private QualityOfService qualityOfService = QualityOfService.UNDEFINED;
	private Date createDate;
	private boolean isSystem;
	private QName identifier;
	
	/**
	 * constructor
	 */
	public MessageListImpl() {
		qualityOfService = QualityOfService.UNDEFINED;
		createDate = new Date();
	}

	/**
	 * constructor of a named list
	 * @param isSystem system list or scenario list
	 * @param identifier name of the list
	 */
	public MessageListImpl(boolean isSystem, QName identifier) {
		this();
		this.isSystem = isSystem;
		this.identifier = identifier;
	}
	
	/**
	 * constructor
	 * @param qualityOfService quality of service of the list
	 */
	public MessageListImpl(QualityOfService qualityOfService) {
		this.qualityOfService = qualityOfService;		
		createDate = new Date();
	}	

	public boolean isPersistent() {
		return false;
	}
	
	public boolean isSystem() {
		return isSystem;
	}

	/**
	 * Synchronized on the outer list, so entries changing the list through this method lock the
	 * same object as the list's own methods.
	 */
	private synchronized void intAddMessage(MessageListEntryImpl messageListEntry) {
		messages.add(messageListEntry);
	}
	
	private synchronized void intDelMessage(MessageListEntryImpl messageListEntry) {
		messages.remove(messageListEntry);
	}

	public QName getMsgListIdentifier() {
		// null for an anonymous list
		return identifier;
	}
	
	public boolean isAnonymous() {
		return identifier == null;
	}
	
	/**
	 * @see emds.epi.decl.server.message.MessageList#size()
	 */
	@Override
	public synchronized int size() {
		return messages.size();
	}

	/**
	 * @see emds.epi.decl.server.message.MessageList#add(emds.epi.decl.server.message.Message, java.util.Map)
	 */
	@Override
	public void add(Message message, Map<String, String> props) throws EpiBaseException {
		// Null messages are rejected. A null property map is replaced by an empty HashMap, so
		// entries added here always have a map.
		if (message == null) {
			throw new TechnicalException("Not allowed to add a null-Message to the MessageList", false);
		}
		// Turn message into a persistent message if the list is persistent as well
		if ( (this.qualityOfService == QualityOfService.PERSISTENT) &&
				 (message.getQualityOfService() != QualityOfService.PERSISTENT) ) {
			// The stored message is whatever makePersistent returns, so it can be a different
			// object from the one passed in.
			message = message.makePersistent();
		}
		if (props == null) {
			props = new HashMap<String,String>();
		}
		
		final MessageListEntryImpl curEntry = new MessageListEntryImpl(message, props);
		
		// The entry is visible at once. The rollback closure removes exactly this entry instance
		// again.
		intAddMessage(curEntry);
		
		// register transaction closure
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
			public void rollback() {
				intDelMessage(curEntry);
			}			
		});
	}

	/**
	 * @see emds.epi.decl.server.message.MessageList#add(emds.epi.decl.server.message.Message)
	 */
	@Override
	public void add(Message message) throws EpiBaseException {
		add(message, null);
	}
	
	/**
	 * @see emds.epi.decl.server.message.MessageList#addProperty(int, java.lang.String, java.lang.String)
	 */
	public synchronized void addProperty(int index, String key, String value) {
		// There is no checkIndex here, so a bad index surfaces as the LinkedList's
		// IndexOutOfBoundsException rather than a TechnicalException.
		messages.get(index).getProperties().put(key, value);
	}		

	/**
	 * Callers must hold the list lock. Valid range is 0 to size-1, e.g. size 3 accepts 0, 1 and 2.
	 */
	private void checkIndex(int index) throws TechnicalException {
		if (index < 0) {
			throw new TechnicalException("Negative index not allowed", false);
		}		
		if (index >= messages.size()) {
			throw new TechnicalException("Found no message list entry at index " + index, false);
		}		
	}
	
	/**
	 * @see emds.epi.decl.server.message.MessageList#get(int)
	 */
	@Override
	public synchronized Message get(int index) throws TechnicalException {
		checkIndex(index);
		return messages.get(index).getMessage();
	}

	/**
	 * @see emds.epi.decl.server.message.MessageList#getProperties(int)
	 */
	public synchronized  Map<String, String> getProperties(int index) throws TechnicalException {
		checkIndex(index);
		return messages.get(index).getProperties();
	}

	/**
	 * @see emds.epi.decl.server.message.MessageList#isEmpty()
	 */
	public synchronized  boolean isEmpty() {
		return messages.isEmpty();
	}	

	
	/** 
	 * prints a representation of the list.
	 * @see java.lang.Object#toString()
	 */
	@Override
	public synchronized  String toString() {		
		return messages.toString();
	}
	
	public synchronized  int hashCode() {		
		return messages.hashCode();
	}	

	public synchronized  boolean equals(Object object) {		
		if (object instanceof MessageListImpl == false) {
			return false;
		}
		MessageListImpl other = (MessageListImpl)object;		
		return messages.equals(other.messages);
	}	
	
	/**
	 * @see emds.epi.decl.server.processengine.AssignmentListener#onDataAssigned
	 * (java.lang.Object, java.lang.Object)
	 */
	@Override
	public synchronized  void onDataAssigned(Object data, Object referer) throws EpiBaseException {
		// do not modify message information when given data is not a message list of this type
		if (data instanceof MessageListImpl == false) {
			return;
		}
		
		// delegate to message list entries having an assignment listener behavior 
		for ( MessageListEntry messageEntry : messages ) {
			Message message = messageEntry.getMessage(); 
			if (message instanceof AssignmentListener) {
				((AssignmentListener)message).onDataAssigned(message, referer);
			}
		}
	}
	
	/**
	 * @see emds.epi.decl.server.message.MessageList#makePersistent()
	 */
	@Override
	public synchronized  MessageList makePersistent() throws EpiBaseException {
		// Already persistent lists are returned as is. Otherwise a new list is built through add,
		// which persists each non-persistent message and registers one rollback per entry. The
		// property maps are shared with the new entries.
		if (qualityOfService == QualityOfService.PERSISTENT) {
			return this;
		}
		MessageList messageList = new MessageListImpl(QualityOfService.PERSISTENT);
		for ( MessageListEntry messageEntry : messages ) {
			messageList.add(messageEntry.getMessage(), messageEntry.getProperties());
		}		
		return messageList;	
	}
	
	/**
	 * @see emds.epi.decl.server.message.MessageList#indexOf(emds.epi.decl.server.message.Message)
	 */
	public  synchronized int indexOf(Message message) {
		// Returns the position of the first entry whose message equals the argument, or -1 when
		// none does.
		int pos = 0;
		for ( MessageListEntryImpl entry : messages ) {
			if (entry.getMessage().equals(message)) {
				return pos;
			}
			++pos;
		}	
		return -1;
	}	

	public synchronized  boolean containsMessage(String messageIdentifier) throws EpiBaseException {
		for ( MessageListEntry messageEntry : messages ) {
			if (messageEntry.getMessage().getMessageID().equals(messageIdentifier)) {
				return true;
			}
		}	
		
		return false;
	}	

	/**
	 * @see emds.epi.decl.server.message.MessageList#indexOf(java.lang.String, java.lang.String)
	 */
	public synchronized  int indexOf(String propName, String value) throws EpiBaseException {
		// Returns the first entry whose property propName equals value, or -1. The value is
		// dereferenced, so it must not be null.
		int index = 0;
		for ( MessageListEntry messageEntry : messages ) {
			Map<String, String> properties = messageEntry.getProperties();
			if ( properties.containsKey(propName)) {
				if (value.equals( properties.get(propName))) {
					return index;
				}
			}
			++index;
		}	
		return -1;
	}
	
	/**
	 * @see emds.epi.decl.server.message.MessageList#deleteEntry(int)
	 */	
	public synchronized void deleteEntry(int index) throws TechnicalException {
		checkIndex(index);
		
		// The rollback re-appends this entry at the end of the list.
		final MessageListEntryImpl messageListEntry = messages.get(index);
		
		// register transaction closure				
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
			public void rollback() {			
				intAddMessage(messageListEntry);
			}			
		});
		
		intDelMessage(messageListEntry);		
	}	
		
	public synchronized List<MessageListEntry> searchAll(SearchPredicate searchExpression) throws EpiBaseException {
		// Check against complete list of properties.				
		List<MessageListEntry> result = new ArrayList<MessageListEntry>();
		SearchEvaluator evaluator = new SearchEvaluator(searchExpression);
		for ( MessageListEntry messageEntry : messages ) {					
			// A null predicate matches every entry, so the result is a copy of the whole list in
			// order.
			if (searchExpression != null) {
				// A search expression is given, evaluate all properties of the entry.
				if (!evaluator.evaluate(messageEntry.getProperties())) {
					continue;
				}
			}
			result.add(messageEntry);
		}
		return result;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public OrcIterator<MessageListEntry> getEntries() throws EpiBaseException {
		return new OrcIterator<MessageListEntry>() {
			int pos = 0;
			
			public boolean hasNext() throws EpiBaseException {
				// The iterator reads the live list, so entries added or removed while iterating
				// change what it returns.
				return (pos < messages.size());
			}

			@Override
			public MessageListEntry next() throws EpiBaseException {
				// LinkedList.get walks from an end on each call, so a full iteration over n
				// entries costs O(n²).
				return messages.get(pos++);
			}			
		};
	}

	/**
	 * Entries are matched by identity, so only entries taken from this list, e.g. from searchAll,
	 * are removed, each as by its delete. Others are ignored. Null does nothing.
	 */
	public synchronized void deleteAll(List<MessageListEntry> entries)
				throws EpiBaseException {
		if (entries == null) {
			return;
		}
		for (MessageListEntry entry : entries) {
			if (messages.contains(entry)) {
				entry.delete();
			}
		}
	}
	
	/**
	 * Each element becomes a new entry of this list, as by add, sharing the message and property
	 * map of the given entry.
	 */
	public synchronized void addAll(List<MessageListEntry> entries)
				throws EpiBaseException {
		if (entries == null) {
			return;
		}
		for (MessageListEntry entry : entries) {
			add(entry.getMessage(), entry.getProperties());
		}
	}	
	
}
