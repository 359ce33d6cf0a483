package emds.epi.impl.messagestore.memory;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.impl.context.RuntimeContext;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraVirtualMachineMemory;

import java.lang.ref.SoftReference;

import javax.xml.namespace.QName;

/**
 * This version of a message factory holds each message in memory.<br/>
 * To optimize behavior it keeps a small memory queue holding the last messages<br/>
 * which have been scanned, polled, generated or exported.<br/>
 * 
 */
public class MemoryMessageFactory extends BaseMessageFactory
{
  /**
   * Cache size parameters for factory, validate only if the cache att is available.
   */
  private SoftReference<Message> cache[];
  /**
   * Next slot to overwrite; the cache is a ring buffer.
   */
  private int cachePos;
  /**
   * Used when the configuration has no cache element or a negative size.
   */
  private int cacheSize = 50;
  
  /**
   * Creates a new message factory for volatile messages
   */
  public MemoryMessageFactory()
  {
    // This factory only serves volatile messages.
    super(QualityOfService.VOLATILE);
  }

  /**
   * @see emds.epi.decl.server.message.MessageFactory#getMessageByReference(java.lang.String)
   */
  @Override
  public synchronized Message getMessageByReference(String strMessageReference)
  {
    // Linear scan; slots may be empty because they were never filled or were removed.
    for (int i = 0; i < cache.length; i++)
    {
      if (cache[i] != null)
      {
        // Soft references can be cleared by the garbage collector under memory pressure, so a
        // cached message may vanish at any time.
        Message message  = cache[i].get();
        if ((message != null) &&
            (message.getMessageID().equals(strMessageReference)))
          return message;
      } //end_if
    }//end_for
    // Null when the message was never cached, was overwritten, removed or collected.
    return null;
  }
  
  /**
   * @see emds.epi.decl.server.message.MessageFactory#getMessageProperties(java.lang.String)
   */
  @Override
  public synchronized MessageProperties getMessageProperties(String messageReference)
    throws EpiBaseException
  {
    // Re-entering the same monitor is allowed, since Java locks are reentrant.
    Message msg = getMessageByReference(messageReference);
    if (msg != null)
      return msg.getProperties();
    return null;
  }
  
  /**
   * Adds a message to the internal message cache.
   * @param message - the message which should be added.
   */
  public void addMessageToCache(Message message)
  {
    // With size 3, messages go to slots 0, 1, 2, then 0 again, so the fourth message evicts the
    // first.
    synchronized (this)
    {
      //a cache of size 0 keeps no messages
      if (cache.length == 0)
        return;

      //add link to cache.
      cache[cachePos] = new SoftReference<Message>(message);
  
      //increase cache pos
      cachePos = (cachePos + 1) % cache.length;
    }
  }

  /**
   * @see emds.epi.decl.server.message.BaseMessageFactory#isApplicable(javax.xml.namespace.QName, java.lang.Class, emds.epi.decl.common.QualityOfService, boolean)
   */
  @Override
  public boolean isApplicable(QName msgType, Class< ? extends MessageBuilder> builderInterface,
                              QualityOfService qualityOfService,
                              boolean optimizeForMassData)
  {
    // Unless alwaysApplicable is set, only volatile requests can use this factory.
    if ((!alwaysApplicable) && (qualityOfService != QualityOfService.VOLATILE))
    {
      return false;
    }
    
    boolean result =  super.isApplicable(msgType, builderInterface, 
                                           qualityOfService, optimizeForMassData );
    
    // With alwaysApplicable set, the free-memory check is skipped.
    if (alwaysApplicable)
      return result;
    
    //if it is still applicable
    if (result)
    {
      //check if we are allowed to check memory usage.
      boolean isMemoryManagerAllowed = true;
      
      // Outside an active runtime context, memory management counts as allowed.
      if (RuntimeContext.isActive())
        isMemoryManagerAllowed =
          RuntimeContext.obtainContext().isMemoryManagementAllowed();
      
      //if so, check if we have enough free memory
      if ((isMemoryManagerAllowed) &&
          (!OrchestraVirtualMachineMemory.isMemoryUsageValid()))
      {
        //if not return false and we let a warning;
        OrchestraVirtualMachineMemory.warnMemoryUsage("MemoryMessageFactory.isApplicable", EventSource.MESSAGE_STORE, EventAction.UNDEFINED, 
        "Creating volatile message. Forcing volatile message to persistent mode.");

        // Refusing lets the store choose a persistent factory instead.
        return false;
      }
    }
    
    return result;
  }

  /**
   * @see emds.epi.decl.server.message.BaseMessageFactory#loadConfiguration(emds.epi.decl.server.baseservices.ConfigurationElement)
   */
  public void loadConfiguration(ConfigurationElement element)
    throws Exception
  {
      //read general configuational setting
      super.loadConfiguration(element);
      
      //check if we have a cache attribute
      ConfigurationElement elemCache = element.getChild("cache");
      // Without a cache element, the current size is kept, 50 by default.
      if (elemCache != null)
      {
        // A missing or non-numeric size throws NumberFormatException; 0 is accepted and disables
        // caching, while negative values are ignored.
        int cacheValue = Integer.parseInt(elemCache.getAttribute("size"));
        if (cacheValue >= 0)
          cacheSize = cacheValue;
      }
      
      //create the cache of the given size
      this.cache = (SoftReference<Message>[])new SoftReference[cacheSize];
  }

  /**
   * @see emds.epi.decl.server.message.MessageFactory#importMessage(emds.epi.decl.server.message.Message)
   */
  public String importMessage(Message message) throws EpiBaseException
  {
    // Memory factories do not support import; callers always get this exception.
    throw new TechnicalException(
      LocalizedStringRepository.get(
        "exception.this_method_is_not_suppored_by_a_memory_message_factory"),false);
  }

  /**
   * @see emds.epi.decl.server.message.MessageFactory#removeMessage(java.lang.String)
   */
  @Override
  public synchronized void removeMessage(String strMessageId)
  {
    // Only the first matching slot is cleared.
    for (int i = 0; i < cache.length; i++)
    {
      if (cache[i] != null)
      {
        Message msg = cache[i].get();
        if ((msg != null) && (strMessageId.equals(msg.getMessageID())))
        {
          // The slot stays empty and cachePos is unchanged, so it is refilled only when the ring
          // wraps round to it.
          cache[i] = null;
          return;
        }
      } //if cache pos is already removed
    } //for all cache items
  }

  /**
   * @return null
   * @see emds.epi.decl.server.message.MessageFactory#getMessageMetaData(java.lang.String)
   */
  @Override
  public MessageMetaData getMessageMetaData(String messageIdentifier)
    throws EpiBaseException
  {
    // No metadata is kept for memory messages.
    return null;
  }
  
  
}
