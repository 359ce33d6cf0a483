// Stand-in for the server platform's class emds.epi.decl.server.processengine.ErrorObject.
package emds.epi.decl.server.processengine;

import emds.epi.decl.server.message.Message;

public interface ErrorObject {

    /** The message the error is about, or null. */
    Message getMessage();
}
