/*
 * Base for messages with persistent quality of service. Properties come from the message store's
 * factory on the first getProperties call and are held in a transient field, so a deserialized
 * message fetches them again on next use. onDataAssigned passes any persistent message assigned to
 * a process token to the factory's checkAndSetReferer.
 */
package emds.epi.impl.messagestore.persistent;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageFactory;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.AssignmentListener;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.impl.messagestore.BaseMessage;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * Abstract base implementation for a persistent message.
 * 
 *
 */
public abstract class PersistentMessage extends BaseMessage implements AssignmentListener, Message, Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Transient, so it is null after deserialization and getProperties reloads it.
     */
    protected transient MessageProperties messageProperties;
    protected MessageMetaData messageMetaData;
    
    @Override
    public MessageProperties getProperties() throws EpiBaseException {
        if (messageProperties == null) {
            final MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
            
            final MessageFactory messageFactory = messageStore.getMessageFactory(getMessageID());
            messageProperties = messageFactory.getMessageProperties(getMessageID());
        }

        return messageProperties;
    }
    
    /**
     * Initializes all fields of the message from the given parameters.
     * 
     * @param messageIdentifier Message identifier.
     * @param messageType Type of this message.
     * @param properties Message properties.
     * @throws EpiBaseException if an exception occurs.
     */
    public abstract void initializeFromExternal(String messageIdentifier, QName messageType, MessageProperties properties)
            throws EpiBaseException;
    
    
    @Override
    public void onDataAssigned(Object data, Object referer) throws EpiBaseException {
        // Data that is not a persistent message, or a referer that is not a process token, is
        // ignored.
        if(!(data instanceof PersistentMessage)) {
            return;
        }

        if(!(referer instanceof ProcessToken)) {
            return;
        }
        
        final MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        // The factory for this message ID must be a PersistentMessageFactory, otherwise the cast
        // throws ClassCastException.
        final PersistentMessageFactory messageFactory = (PersistentMessageFactory) msgStore.getMessageFactory(getMessageID());

        // The assigned message is passed on, which need not be this instance.
        messageFactory.checkAndSetReferer((Message) data, (ProcessToken) referer);        
    }
    
    @Override
    public String toString() {
        return getMessageID();
    }
    
    public boolean isMassData() {
        return false;
    }
    
    @Override
    public final QualityOfService getQualityOfService() {
        return QualityOfService.PERSISTENT;
    }
    
    /**
     * Already persistent, so it returns the same instance; final keeps subclasses from changing
     * this.
     */
    @Override
    public final Message makePersistent() throws EpiBaseException {
        return this;
    }
}
