// Stand-in for the server platform's class emds.epi.decl.server.message.MessageDOMBuilder.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;

/**
 * Builds a message from a DOM document, or hands out a DOMResult to be filled (e.g. by a
 * transformation) and read when getMessage() is called.
 */
public interface MessageDOMBuilder extends MessageBuilder {

    void buildMessageContentFromDOMSource(Document document) throws EpiBaseException;

    void buildMessageFromDOMResult(DOMResult domResult) throws EpiBaseException;
}
