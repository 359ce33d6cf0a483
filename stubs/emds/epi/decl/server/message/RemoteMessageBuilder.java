// Stand-in for the server platform's class emds.epi.decl.server.message.RemoteMessageBuilder.
package emds.epi.decl.server.message;

import java.io.IOException;
import java.io.InputStream;

/**
 * Receives a message sent by another node through RemoteContent.exportTo.
 */
public interface RemoteMessageBuilder extends MessageBuilder {

    void importFrom(InputStream in) throws IOException;
}
