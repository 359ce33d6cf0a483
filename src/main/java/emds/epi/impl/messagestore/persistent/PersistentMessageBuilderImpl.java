package emds.epi.impl.messagestore.persistent;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.ContentWriter;
import emds.epi.decl.server.message.MessageBuilder;

import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Abstract base implementation for a persistent message builder.
 * 
 *
 */
public abstract class PersistentMessageBuilderImpl implements MessageBuilder {
    protected ContentWriter contentWriter;
    
    protected String messageIdentifier;
    protected QName messageType;

    /**
     * Initializes this message builder.
     * 
     * @param messageFactory Factory which started initialization.
     * @param messageIdentfifier Message identifier.
     * @param messageType Message type.
     * @param properties Initial properties.
     * @param qos Quality of service.
     * @param date Date passed to the content writer.
     * @throws EpiBaseException if initialization fails.
     */
    public void initializeMessageBuilder(BaseMessageFactory messageFactory, String messageIdentfifier,
            QName messageType, Map<String, String> properties, QualityOfService qos, Date date) throws EpiBaseException {
        // Throws ClassCastException unless the factory is a PersistentMessageFactory.
        PersistentMessageFactory factory = (PersistentMessageFactory) messageFactory;
        

        this.messageIdentifier = messageIdentfifier; 
        this.messageType = messageType;
        
        // The writer must exist before the properties are appended below. getMessageClassName is
        // called on the subclass while this builder is still being initialized.
        contentWriter = factory.getContentWriter(messageIdentifier, messageType,  getMessageClassName(), date);

        // Add all custom properties
        contentWriter.getMessageProperties().append(properties);
    }
    

    /**
     * Keeps the builder's type and the writer's type the same.
     */
    public void setMessageType(QName messageType) throws EpiBaseException {
        this.messageType = messageType;
        
        contentWriter.setMessageType(messageType);
    }
    
    
    /**
     * finish and close need initializeMessageBuilder to have run first, because contentWriter is
     * null until then.
     */
    public void finish() throws EpiBaseException {
        contentWriter.finish();
    }
    

    @Override
    public void close() throws EpiBaseException {
        contentWriter.close();
    }
    
    public abstract String getMessageClassName();
}
