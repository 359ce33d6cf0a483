// Stand-in for the server platform's class emds.epi.decl.server.message.StructuredBinaryMessageBuilder.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.InputStream;

/**
 * Builds a binary message whose structure is parsed on demand with the given parse descriptor.
 */
public interface StructuredBinaryMessageBuilder extends MessageBuilder {

    void loadStructuredMessage(String contentType, InputStream in,
            DelayeMessageParsingDescriptor delayedParseConfiguration) throws EpiBaseException;
}
