// Stand-in for the server platform's class emds.epi.decl.server.message.MessageFactory.
package emds.epi.decl.server.message;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Creates, finds and removes the messages of one kind of storage. The message store picks the
 * first configured factory that isApplicable for a request and finds a message's factory by the
 * prefix of its id.
 */
public interface MessageFactory {

    String getFactoryNamespacePrefix();

    boolean isApplicable(QName messageType, Class<? extends MessageBuilder> builderInterface,
            QualityOfService qualityOfService, boolean optimizeForMassData);

    <T extends MessageBuilder> T getMessageBuilder(QName messageType, Map<String, String> properties,
            Class<T> builderInterface, QualityOfService qualityOfService, boolean optimizeForMassData)
            throws EpiBaseException;

    /**
     * A builder of this factory, already initialized with the type and properties of the given
     * message, under a new id or under the import id derived from the message's id.
     */
    <T extends MessageBuilder> T getBuilderForImport(Message message, Class<T> builderInterface,
            boolean optimizeForMassData, boolean createNewIdentifier) throws EpiBaseException;

    Message getMessageByReference(String messageReference) throws EpiBaseException;

    boolean isMessageAvailable(String messageReference) throws EpiBaseException;

    MessageProperties getMessageProperties(String messageReference) throws EpiBaseException;

    MessageMetaData getMessageMetaData(String messageIdentifier) throws EpiBaseException;

    /** Copies the given message into this factory and returns the id of the copy. */
    String importMessage(Message message) throws EpiBaseException;

    void removeMessage(String messageIdentifier) throws EpiBaseException;
}
