/*
 * Exposes one map entry as a structured node whose children are "key" for the entry key and any
 * other name for the entry value. Selecting a child wraps the key or value in an ElementIterator,
 * giving a node named after the requested name with the map's owner as parent, so a mapping walks
 * owner, entry, then key or value. hasChildren returns true, while node value, attributes,
 * getChildren and sibling selection return null.
 */
package emds.epi.impl.messagestore.transferobject;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.util.type.SimpleType;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import javax.xml.namespace.QName;

public class ObjectMapNode implements StructuredNode {

    private ObjectStructuredNode owner;
    private Map.Entry current;
    private QName name;

    /**
     * MapIterator passes the node that holds the map field as owner, so every entry is named after
     * that node, not after the map field itself.
     */
    public ObjectMapNode(ObjectStructuredNode owner, Map.Entry current) {
        this.owner = owner;
        this.current = current;
        this.name = owner.getName(); // a map entry carries the name of its owner
    }

    public StructuredNode getParent() throws Exception {
        return owner;
    }

    public QName getName() {
        return name;
    }

    public boolean hasChildren() {
        return true;
    }

    public Object getNodeValue(SimpleType valueType, Object defaultValue) throws Exception {
        return null;
    }

    public NodeIterator getChildren() throws EpiBaseException {
        return null;
    }

    public NodeIterator selectChildren(QName elementName) throws EpiBaseException {
        if (elementName.getLocalPart().equals("key")) {
            // Key and value nodes get the owner as parent rather than this entry node, so
            // getParent on them skips the entry.
            return new ElementIterator(elementName, owner, current.getKey());
        } else {
            // A null value gives an empty iteration; keys are assumed non-null, because the node
            // built from them calls getClass() on its value.
            if (current.getValue() != null) {
                return new ElementIterator(elementName, owner, current.getValue());
            } else {
                return new EmptyIterator();
            }
        }
    }

    public NodeIterator selectNextSiblings(QName elementName) throws EpiBaseException {
        return null;
    }

    private Object getValue(String elementName) throws Exception {
        Field field = current.getClass().getDeclaredField(elementName);
        field.setAccessible(true);
        return field.get(current);
    }

    public Object getChildValue(QName elementName, SimpleType valueType, Object defaultValue) throws Exception {
        if (elementName.getLocalPart().equals("key")) {
            // Unlike the value branch, the key is always passed through valueType.cast, so
            // valueType must not be null when the key is read.
            return valueType.cast(current.getKey());
        } else if (elementName.getLocalPart().equals("value")) {
            if (current.getValue() == null) {
                return null;
            } else {
                // A null valueType returns the raw value without conversion.
                if (valueType == null) {
                    return current.getValue();
                } else {
                    return valueType.cast(current.getValue());
                }
            }
        } else {
            // Names other than key and value return the default here, whereas selectChildren maps
            // every name other than key to the value.
            return defaultValue;
        }
    }

    private String makeMethodName(Field field) {
        Class type = field.getType();
        String name = field.getName();
        if ((type.equals(Boolean.class) || type.equals(boolean.class)) && name.startsWith("is")) {
            return name;
        } else {
            return "get" + name.substring(0, 1).toUpperCase() + name.substring(1);
        }
    }

    public Collection<QName> getAttributeNames() throws EpiBaseException {
        return null;
    }

    public Object getAttrValue(QName attrName, SimpleType valueType,
                               Object defaultValue) throws Exception {
        return null;
    }
}
