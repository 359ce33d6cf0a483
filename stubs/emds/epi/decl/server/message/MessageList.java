// Stand-in for the server platform's class emds.epi.decl.server.message.MessageList.
package emds.epi.decl.server.message;

import emds.epi.decl.common.OrcIterator;
import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * An ordered list of messages, each entry with its own string properties. Named lists are
 * created and found through the MessageListFactory; anonymous lists are not registered by name.
 */
public interface MessageList extends Serializable {

    int size() throws EpiBaseException;

    boolean isEmpty() throws EpiBaseException;

    void add(Message message) throws EpiBaseException;

    void add(Message message, Map<String, String> properties) throws EpiBaseException;

    /** Adds one new entry per given entry, with that entry's message and properties. */
    void addAll(List<MessageListEntry> entries) throws EpiBaseException;

    Message get(int index) throws EpiBaseException;

    Map<String, String> getProperties(int index) throws EpiBaseException;

    void addProperty(int index, String key, String value) throws EpiBaseException;

    /** Position of the message, or -1. */
    int indexOf(Message message) throws EpiBaseException;

    /** Position of the first entry whose property has the value, or -1. */
    int indexOf(String propertyName, String value) throws EpiBaseException;

    void deleteEntry(int index) throws EpiBaseException;

    /** Deletes the given entries (entries taken from this list). */
    void deleteAll(List<MessageListEntry> entries) throws EpiBaseException;

    /** The entries whose properties match the predicate (all entries for null). */
    List<MessageListEntry> searchAll(SearchPredicate searchExpression) throws EpiBaseException;

    OrcIterator<MessageListEntry> getEntries() throws EpiBaseException;

    MessageList makePersistent() throws EpiBaseException;

    Date getCreateDate();

    boolean isPersistent();

    boolean isSystem();

    boolean isAnonymous();

    QName getMsgListIdentifier();
}
