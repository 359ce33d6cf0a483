package emds.epi.impl.messagestore;

import emds.epi.decl.server.message.MessageProperties;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The properties of a message: string keys and values, kept in a map of their own.
 * The constructors fill the map directly, so subclasses that override put or append are
 * not called before their own fields are set.
 */
public class MessagePropertiesImpl implements MessageProperties, Serializable {

	private static final long serialVersionUID = 1L;

	protected String messageIdentifier;

	protected Map<String, String> messageProperties = new HashMap<String, String>();

	private QName messageType;

	public MessagePropertiesImpl() {
	}

	public MessagePropertiesImpl(String messageIdentifier, QName messageType, Map<String, String> initial) {
		this.messageIdentifier = messageIdentifier;
		this.messageType = messageType;
		if (initial != null) {
			messageProperties.putAll(initial);
		}
	}

	public void put(String key, String value) {
		messageProperties.put(key, value);
	}

	public String get(String key) {
		return messageProperties.get(key);
	}

	public boolean containsKey(String key) {
		return messageProperties.containsKey(key);
	}

	public void remove(String key) {
		messageProperties.remove(key);
	}

	public void append(Map<String, String> mapToAppend) {
		if (mapToAppend != null) {
			messageProperties.putAll(mapToAppend);
		}
	}

	public Map<String, String> getUnmodifieableMap() {
		return Collections.unmodifiableMap(messageProperties);
	}

	public QName getMessageType() {
		return messageType;
	}

	public String getMessageIdentifier() {
		return messageIdentifier;
	}

	public void setMessageIdentifier(String messageIdentifier) {
		this.messageIdentifier = messageIdentifier;
	}

	/**
	 * Replaces the contents with the given map, without going through put.
	 */
	public void setMessageProperties(Map<String, String> properties) {
		messageProperties.clear();
		if (properties != null) {
			messageProperties.putAll(properties);
		}
	}
}
