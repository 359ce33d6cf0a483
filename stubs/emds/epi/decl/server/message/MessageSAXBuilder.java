// Stand-in for the server platform's class emds.epi.decl.server.message.MessageSAXBuilder.
package emds.epi.decl.server.message;

import org.xml.sax.ContentHandler;

/**
 * Builds a message from SAX events fed into it.
 */
public interface MessageSAXBuilder extends MessageBuilder, ContentHandler {
}
