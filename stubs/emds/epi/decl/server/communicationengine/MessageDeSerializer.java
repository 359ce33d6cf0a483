// Stand-in for the server platform's class emds.epi.decl.server.communicationengine.MessageDeSerializer.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.message.Message;

import java.io.InputStream;
import java.util.Map;

/** Turns serialized content into a message; C is the configuration type it reads. */
public interface MessageDeSerializer<C extends MessageSerializationConfig> {

    /**
     * Builds a message from the stream, in the quality of service of the current runtime context,
     * with the given properties.
     */
    Message createMessageFromStream(InputStream in, Map<String, String> properties, boolean massData)
            throws EpiBaseException;
}
