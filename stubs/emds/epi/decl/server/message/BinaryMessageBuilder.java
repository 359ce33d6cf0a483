// Stand-in for the server platform's class emds.epi.decl.server.message.BinaryMessageBuilder.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.InputStream;

/**
 * Builds a binary message from bytes of a given content type.
 */
public interface BinaryMessageBuilder extends MessageBuilder {

    void loadBinaryMessage(String contentType, InputStream in) throws EpiBaseException;

    void setContent(String contentType, byte[] content) throws EpiBaseException;
}
