/*
 * Keeps named message lists in memory under a handle built from a system/application flag and the
 * list's QName. Creating and freeing a list change the map at once, and each registers a rollback
 * with the current RuntimeContext that undoes the change. The public methods that touch the map
 * are synchronized on the factory, and the rollback callbacks lock the same monitor. Anonymous
 * lists are created without ever being stored.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class VolatileMessageListFactory implements MessageListFactory
{
	/**
	 * The map is keyed by handle. Only the synchronized methods and the rollback callbacks, which
	 * lock this factory, read or change it.
	 */
	private Map<String, MessageListImpl> messageListStore = new HashMap<String, MessageListImpl>();
	
	private String createHandle(boolean isSystem, QName identifier)
	{
		// For example, false with QName("urn:x","orders") gives "APP_{urn:x}orders", since
		// QName.toString puts the namespace in braces.
		return (isSystem ? "SYS" : "APP") + "_" + identifier.toString();
	}
	
	private boolean isSystemHandle(String handle)
	{
		return handle.startsWith("SYS");
	}
	
	/**
	 * Scans every stored list, so its cost grows with the number and size of lists.
	 */
	public synchronized boolean isReferenced(String messageIdentifier) throws EpiBaseException
	{
		for(MessageListImpl msgList : messageListStore.values())
		{
			if (msgList.containsMessage(messageIdentifier))
			{
				return true;
			}
		}
		
		return false;
	}
	
	
	private void checkMessageListName(QName identifier) throws TechnicalException
	{
		// Both the local part and the namespace must be non-null and non-empty. The namespace is
		// later matched against scenario identifiers when lists are freed per scenario.
		if (identifier.getLocalPart() == null || identifier.getNamespaceURI() == null)
		{
			throw new TechnicalException("Invalid identifier for message list supplied", false);
		}else if (identifier.getLocalPart().length() == 0 || identifier.getNamespaceURI().length() == 0)
		{
			throw new TechnicalException("Invalid identifier for message list supplied", false);
		}
	}
	
	public synchronized MessageList createMessageList(boolean isSystem, QName identifier)
	throws EpiBaseException
	{
		checkMessageListName(identifier);
		final MessageListImpl result = new MessageListImpl(isSystem, identifier);
		final String handle = createHandle(isSystem, identifier);
		
		// An existing list under the same handle is replaced. Rollback brings it back, or removes
		// the handle when there was none.
		final MessageListImpl replaced = messageListStore.put(handle, result);
		// The rollback runs later, outside this method's lock, so it takes the factory monitor
		// itself.
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
			public void rollback() 
			{
				//drop the newly created list again
				synchronized (VolatileMessageListFactory.this)
				{
					if (replaced != null) messageListStore.put(handle, replaced);
					else messageListStore.remove(handle);
				}
			}
		});
		return result;
	}

	public synchronized MessageList getMessageList(boolean isSystem, QName identifier)
	throws EpiBaseException
	{
		String handle = createHandle(isSystem, identifier);
		
		// A handle that is not present gives null rather than an exception.
		if (messageListStore.containsKey(handle))
		{
			return messageListStore.get(handle);
		}else
		{
			return null;
		}
	}

	public synchronized void free(boolean isSystem, QName identifier) throws EpiBaseException
	{
		final String handle = createHandle(isSystem, identifier);
		if (messageListStore.containsKey(handle))
		{
			final MessageListImpl messageToDel = messageListStore.get(handle);
			
			//restore the list
			RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
				public void rollback() 
				{
					synchronized (VolatileMessageListFactory.this)
					{
						messageListStore.put(handle, messageToDel);
					}
				}
			});
			
			messageListStore.remove(handle);
		}
	}
	
	@Override
	public synchronized void freeAllScenarioResources(String scenarioIdentifier) throws EpiBaseException
	{
		List<String> delList = new ArrayList<String>();
		for(String handle : messageListStore.keySet())
		{
			// System lists are never freed by scenario.
			if (isSystemHandle(handle)) continue;
			
			// Dropping the 4-character "APP_" prefix leaves the QName's string form for
			// QName.valueOf. For example, "APP_{urn:x}orders" gives namespace "urn:x".
			QName identifier = QName.valueOf(handle.substring(4));
			if (identifier.getNamespaceURI().equals(scenarioIdentifier))
			{
				delList.add(handle);
			}
		}
		
		// Removal happens in a second loop because removing entries while iterating keySet would
		// throw ConcurrentModificationException.
		for(String handle : delList)
		{
			messageListStore.remove(handle);
		}
	}
	
	
	
	@Override
	public MessageList createAnonymousMessageList() throws EpiBaseException
	{
		return createAnonymousMessageList(RuntimeContext.obtainContext().getQualityOfService());
	}
	
	public MessageList createAnonymousMessageList(QualityOfService qos) throws EpiBaseException
	{
		// The quality of service is ignored, and the list is never added to the map, so it cannot
		// be looked up by name later.
		return new MessageListImpl();
	}
	
	public void freeAnonymousMessageList(QName identifier) throws EpiBaseException
	{
		//do nothing
	}
	
	public MessageList getAnonymousMessageList(QName identifier) throws EpiBaseException
	{
		// Anonymous lists are never stored, so no lookup can find one.
		return null;
	}
}
