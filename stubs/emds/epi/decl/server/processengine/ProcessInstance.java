// Stand-in for the server platform's class emds.epi.decl.server.processengine.ProcessInstance.
package emds.epi.decl.server.processengine;

import emds.epi.decl.server.message.MessageReference;

import java.util.Set;

public interface ProcessInstance {

    String getProcessIdentifier();

    /** The message references already written for this instance, a set the message lock adds to; may be null. */
    Set<MessageReference> getReferencedMessages();
}
