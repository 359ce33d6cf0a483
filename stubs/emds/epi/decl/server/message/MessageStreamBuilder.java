// Stand-in for the server platform's class emds.epi.decl.server.message.MessageStreamBuilder.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.InputStream;

/**
 * Builds a message from an XML byte stream.
 */
public interface MessageStreamBuilder extends MessageBuilder {

    void buildMessageContentFromXMLStream(InputStream in) throws EpiBaseException;

    /** When set, text after the document element is ignored instead of failing the parse. */
    void setIgnoreTrailingText(boolean ignoreTrailingText);
}
