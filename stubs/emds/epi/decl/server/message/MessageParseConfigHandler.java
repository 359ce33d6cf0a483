// Stand-in for the server platform's class emds.epi.decl.server.message.MessageParseConfigHandler.
package emds.epi.decl.server.message;

import emds.epi.decl.modell.MessageSerializationConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes and reads the serializer-specific part of a message serialization configuration
 * (one handler class per serializer type).
 */
public interface MessageParseConfigHandler {

    void writeToExternal(MessageSerializationConfig config, OutputStream out) throws IOException;

    /** Fills the given (newly created) configuration from the stream. */
    void readFromExternal(MessageSerializationConfig config, InputStream in) throws IOException;
}
