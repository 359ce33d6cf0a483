package emds.epi.impl.messagestore.memory;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.messagestore.BaseMessage;

import java.io.Serializable;

/**
 * This is a message implementation which keeps the document in memory.<br/>
 * There is a cache of persistent message (IMessage), which are linked with 
 * messages. Because each non-persistent message also checks if there is a preexisting {@link Message}.
 * 
 */
public abstract class MemoryMessage extends BaseMessage
  implements Message, Serializable
{
  /**
   * The serial version
   */
  private static final long serialVersionUID = 1L;
  
  /**
   * Holds a link to the matching persistent message. No reference to the persistent version is hold during
   * serialize process.
   */
  private transient Message persistentMessage;
  
  /**
   * Creates a new memory message
   * @param messageIdentifier - the message identifier of the message
   * @param memoryCacheAtt - the MEMORY_CACHE attribute; "disabled" keeps the message out of the cache
   */
  public MemoryMessage(String messageIdentifier, String memoryCacheAtt) 
  {
    // The factory registered for this identifier must be a MemoryMessageFactory, otherwise the
    // cast throws ClassCastException.
    MessageStore msgStore =
      ServiceRegistry.getServiceInstance("MessageStore",MessageStore.class);
    
    MemoryMessageFactory messageFactory = (MemoryMessageFactory)
      msgStore.getMessageFactory(messageIdentifier);
    
    // Only the exact, case-sensitive value "disabled" keeps the message out of the cache; null or
    // any other value caches it.
    if ((memoryCacheAtt != null) && (memoryCacheAtt.equals("disabled")))
    {
      //nothing to do when the message is not allowed to cache
      //TODO: Document also the attribute MEMORY_CACHE in documentation
    } else
      messageFactory.addMessageToCache(this);
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    return getMessageID();
  }
  
  /**
   * Concrete implementation of {@link MemoryMessage#makePersistent()}
   * @return the persistent version of this message
   */
  protected abstract Message intMakePersistent() throws EpiBaseException;
  
  /**
   * The developer must take care by overwriting this method,
   * that the returned message is permanent accessible.
   * 
   * @see emds.epi.decl.server.message.Message#makePersistent()
   */
  @Override
  public Message makePersistent() throws EpiBaseException
  {
    //synchronize this block. Is used to handle multiple calls to @see intMakePersistent
    // from different threads. Since intMakePersistent can spawn new threads all causing
    // a call to makePeristent
    synchronized (this)
    {
      //already persistent
      if (persistentMessage != null)
        return persistentMessage;
    }

    //prevent multiple calls
    if (RuntimeContext.obtainContext().containsContextObject(
            "MemoryMessage.Cached" + getMessageID()))
    {
      // Another call in the same runtime context already built a persistent copy, so that copy is
      // reused instead of persisting again.
      return RuntimeContext.obtainContext().getContextObject(
              "MemoryMessage.Cached" + getMessageID(),
              Message.class);
    }
    
    // Runs outside the lock, so calls to makePersistent from threads spawned here can reach the
    // check above without waiting on this monitor.
    final Message persistMsg = intMakePersistent();
    
    // Stored before the transaction member is registered, so later calls in this context find the
    // copy through the check above.
    RuntimeContext.obtainContext().addContextObject(
            "MemoryMessage.Cached" + getMessageID(),
            persistMsg);
    
    //and set the time when the message memory can be cleared.
    RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {

      /* (non-Javadoc)
       * @see emds.epi.impl.context.TransactionAdapter#close()
       */
      @Override
      public void close()
      {
        // The persistent copy is kept on the message only when the protocol state is 1 at close;
        // otherwise a later context persists again.
        if (super.getProtocollState() == 1)
          synchronized (MemoryMessage.this)
          {
            // The first copy kept wins; later closes do not replace it.
            if (persistentMessage == null)
              persistentMessage = persistMsg;
          }
      }
    });
    
    // The caller gets the copy at once, although the field is only set when the context closes.
    return persistMsg;
  }

  /**
   * @see emds.epi.decl.server.message.Message#isMassData()
   */
  @Override
  public boolean isMassData()
  {
    // Memory messages never report mass data.
    return false;
  }

  /** 
   * The mem message is always volatile
   * 
   * @see emds.epi.decl.server.message.Message#getQualityOfService()
   */
  @Override
  final public QualityOfService getQualityOfService()
  {
    // Final, so every subclass matches the VOLATILE quality of service of MemoryMessageFactory.
    return QualityOfService.VOLATILE;
  }
}
