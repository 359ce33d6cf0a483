// Stand-in for the server platform's class emds.epi.decl.server.message.RemoteContent.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The content prepared for transfer to another node; the receiver is a RemoteMessageBuilder.
 */
public interface RemoteContent extends ContentRepresentation {

    /** Puts what the receiver needs (content length, type, ...) into the transferred properties. */
    void prepareExport(MessageProperties properties) throws EpiBaseException;

    void exportTo(OutputStream out) throws IOException;
}
