// Stand-in for the server platform's class emds.epi.decl.server.communicationengine.ContentBasedMessageDeSerializer.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.StreamRepresentation;

import java.io.InputStream;

/** A deserializer that can serve one representation straight from the serialized content. */
public interface ContentBasedMessageDeSerializer<C extends MessageSerializationConfig> extends MessageDeSerializer<C> {

    /**
     * The requested representation read from input (the content of streamRep); the result owns
     * the stream and closes it. Null means the caller must fall back to createMessageFromStream.
     */
    <T extends ContentRepresentation> T getContent(Class<T> representation, StreamRepresentation streamRep,
            InputStream input) throws EpiBaseException;
}
