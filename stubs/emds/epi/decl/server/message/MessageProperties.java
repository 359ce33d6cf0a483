// Stand-in for the server platform's class emds.epi.decl.server.message.MessageProperties.
package emds.epi.decl.server.message;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The string properties of a message.
 */
public interface MessageProperties {

    void put(String key, String value);

    String get(String key);

    boolean containsKey(String key);

    void remove(String key);

    /** Copies all entries of the map (null: nothing). */
    void append(Map<String, String> properties);

    /** A read-only view of all properties (spelled so by the callers). */
    Map<String, String> getUnmodifieableMap();

    QName getMessageType();
}
