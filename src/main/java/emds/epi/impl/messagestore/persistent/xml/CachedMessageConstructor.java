/*
 * Builds one message twice, once through an XMLDatabaseMessageConstructor and once through a
 * volatile constructor obtained from the MessageStore, and links the two when the message is
 * fetched. initializeMessageBuilder must run first, because both delegates are created there and
 * every other method dereferences them. Each build call goes to the persistent side first and then
 * to the volatile side, so both receive the same sequence of elements, attributes and content.
 */
package emds.epi.impl.messagestore.persistent.xml;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.mapping.type.BasicNamespaceContext;

import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The class <code>CachedMessageConstructor</code> forwards every build step
 * to a persistent XML database constructor and to a volatile constructor.
 * The resulting persistent message references the volatile message as its
 * cached copy.
 */
public class CachedMessageConstructor implements MessageConstructor, MessageBuilder {

    /**
     * Created and initialized in initializeMessageBuilder with the caller's factory, identifier,
     * type, properties, QoS and date.
     */
    private XMLDatabaseMessageConstructor persistentConstructor;
    /**
     * Obtained from the MessageStore with QualityOfService.VOLATILE; it receives only the type and
     * properties, not the caller's factory, identifier, QoS or date.
     */
    private MessageConstructor volatileConstructor;
    
    public void initializeMessageBuilder(BaseMessageFactory messageFactory,
            String messageIdentfifier,
            QName messageType,
            Map<String, String> properties,
            QualityOfService qos,
            Date date) throws EpiBaseException {
    	MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
    	persistentConstructor = new XMLDatabaseMessageConstructor();
    	// The volatile builder is requested before the persistent one is initialized, so a failure
    	// here leaves the persistent constructor created but uninitialized.
    	volatileConstructor = messageStore
        	.getMessageBuilder(messageType,properties,MessageConstructor.class,QualityOfService.VOLATILE, false);
    	persistentConstructor.initializeMessageBuilder(messageFactory,messageIdentfifier,messageType,properties,qos,date);
    }

    public void addContent(Object contentValue) throws EpiBaseException {
    	// If the persistent call throws, the volatile call is skipped and the two copies no longer
    	// match; every forwarding method behaves this way.
    	this.persistentConstructor.addContent(contentValue);
    	this.volatileConstructor.addContent(contentValue);
    }
    
    public void addSimpleElement(QName qname, Object contentValue) throws EpiBaseException {
    	this.persistentConstructor.addSimpleElement(qname, contentValue);
    	this.volatileConstructor.addSimpleElement(qname, contentValue);
    }
    
    public void closeElement() throws EpiBaseException {
    	this.persistentConstructor.closeElement();
    	this.volatileConstructor.closeElement();
    }
    
	public void createElement(QName qname, String keyName)
			throws EpiBaseException {
    	this.persistentConstructor.createElement(qname, keyName);
    	this.volatileConstructor.createElement(qname, keyName);
	}

    public void setAttribute(String attributeName, Object contentValue) throws EpiBaseException {
    	this.persistentConstructor.setAttribute(attributeName, contentValue);
    	this.volatileConstructor.setAttribute(attributeName, contentValue);
    }

    public void setAttribute(QName attributeName, Object contentValue) throws EpiBaseException {
    	this.persistentConstructor.setAttribute(attributeName, contentValue);
    	this.volatileConstructor.setAttribute(attributeName, contentValue);
    }
    
	public void setNamespaceContext(BasicNamespaceContext namespaces) throws EpiBaseException {
      	this.persistentConstructor.setNamespaceContext(namespaces);
       	this.volatileConstructor.setNamespaceContext(namespaces);
	}
	
    public void close() throws EpiBaseException {
       	this.persistentConstructor.close();
       	this.volatileConstructor.close();
    }

	@Override
	public String getBuilderName() {
		return "CachedMessageConstructor";
	}

	@Override
	public Message getMessage() throws EpiBaseException {
		// Both messages are fetched, but only a PersistentXMLMessage records the volatile message
		// ID as its cache. Any other result is returned unlinked, and the volatile message is left
		// unreferenced here.
		Message result = this.persistentConstructor.getMessage();
		Message cache = this.volatileConstructor.getMessage();
		if (result instanceof PersistentXMLMessage) {
			((PersistentXMLMessage)result).setCachedMessage(cache.getMessageID());
		}
		return result;
	}

	@Override
	public void setMessageType(QName messageType) throws EpiBaseException { 
		this.persistentConstructor.setMessageType(messageType);
		this.volatileConstructor.setMessageType(messageType);
	}
}
