// Stand-in for the server platform's class emds.epi.decl.server.message.MessageBuilder.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;

/**
 * Builds one message: initializeMessageBuilder (by the factory), content calls of a sub-interface,
 * getMessage(), close().
 */
public interface MessageBuilder extends BaseMessageBuilder {

    Message getMessage() throws EpiBaseException;

    String getBuilderName();

    void setMessageType(QName messageType) throws EpiBaseException;
}
