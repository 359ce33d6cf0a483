// Stand-in for the server platform's class emds.epi.decl.server.message.MessageStore.
package emds.epi.decl.server.message;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The message store service (registered as "MessageStore").
 */
public interface MessageStore {

    /** As the five-argument form, with the quality of service of the current runtime context. */
    <T extends MessageBuilder> T getMessageBuilder(QName messageType, Map<String, String> properties,
            Class<T> builderInterface, boolean optimizeForMassData) throws EpiBaseException;

    /** A builder of the first applicable factory, or null when no factory applies. */
    <T extends MessageBuilder> T getMessageBuilder(QName messageType, Map<String, String> properties,
            Class<T> builderInterface, QualityOfService qualityOfService, boolean optimizeForMassData)
            throws EpiBaseException;

    Message getMessageByReference(String messageReference) throws EpiBaseException;

    /** The factory named by the prefix of the message id, or null. */
    MessageFactory getMessageFactory(String messageIdentifier);

    MessageListFactory getMessageListFactory();

    MessageLock getMessageLock();
}
