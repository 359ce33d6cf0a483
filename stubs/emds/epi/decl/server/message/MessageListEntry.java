// Stand-in for the server platform's class emds.epi.decl.server.message.MessageListEntry.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

/**
 * One entry of a MessageList: a message and its entry properties.
 */
public interface MessageListEntry {

    Message getMessage() throws EpiBaseException;

    String getMessageIdentifier();

    Map<String, String> getProperties() throws EpiBaseException;

    /** Removes this entry from its list. */
    void delete() throws EpiBaseException;
}
