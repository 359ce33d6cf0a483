/*
 * Presents a Java object graph as structured nodes by reading fields reflectively. A child name is
 * looked up as a field on the object's class and then on its superclasses, and the field's value
 * decides the iteration: a collection gives one node per element, a map one ObjectMapNode per
 * entry, any other non-null value a single node, and null an empty iteration. Objects of a simple
 * type, as judged by the type handler, are leaves whose value is passed through the requested
 * type; other objects have children but no node value. Child nodes keep this node as parent and
 * carry the requested child name.
 */
package emds.epi.impl.messagestore.transferobject;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.util.type.SimpleType;
import emds.webservice.type.AnalyzerConfig;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import javax.xml.namespace.QName;

public class ObjectStructuredNode implements StructuredNode {

    private ObjectStructuredNode owner;
    private Object current;
    /**
     * Fixed at construction from the runtime class, so it depends on the object itself, not on the
     * declared type of the field that held it.
     */
    private boolean isSimple;
    private QName name;

    public ObjectStructuredNode(ObjectStructuredNode owner, Object current) {
        this.owner = owner;
        this.current = current;
        this.isSimple = ObjectHelper.isSimpleType(current.getClass(), AnalyzerConfig.CONFIG_GETTER_SETTER_SERIALIZABLE);
        // Nodes built this way are named from the simple class name in the urn:emds:java
        // namespace; the other constructor takes the name from the caller.
        this.name = ObjectHelper.makeName(current);
    }

    public ObjectStructuredNode(QName name, ObjectStructuredNode owner, Object current) {
        this.owner = owner;
        this.current = current;
        this.isSimple = ObjectHelper.isSimpleType(current.getClass(), AnalyzerConfig.CONFIG_GETTER_SETTER_SERIALIZABLE);
        this.name = name;
    }

    public StructuredNode getParent() throws Exception {
        return owner;
    }

    public QName getName() {
        return name;
    }

    public boolean hasChildren() {
        return !isSimple;
    }

    public Object getNodeValue(SimpleType valueType, Object defaultValue) throws Exception {
        if (isSimple) {
            return valueType.cast(current);
        } else {
            // A complex object has no single value, so the caller's default is returned.
            return defaultValue;
        }
    }

    public NodeIterator getChildren() throws EpiBaseException {
        return null;
    }

    public NodeIterator selectChildren(QName elementName) throws EpiBaseException {
        try {
            // Fields are read directly, private ones included, not through getters, so a child
            // name must match a field name exactly. Example: selecting "items" on an object whose
            // superclass declares a List field items gives one node per list element, each named
            // "items".
            Object value = getValue(elementName.getLocalPart());
            if (value instanceof Collection) {
                return new CollectionIterator(elementName, this, (Collection) value);
            } else if (value instanceof Map) {
                return new MapIterator(elementName, this, (Map) value);
            } else {
                if (value != null) {
                    return new ElementIterator(elementName, this, value);
                } else {
                    return new EmptyIterator();
                }
            }
        } catch (Exception e) {
            // Reflection failures, such as a field that cannot be made accessible, become a
            // TechnicalException.
            throw new TechnicalException("Failed to create object iterator", e, false);
        }
    }

    public NodeIterator selectNextSiblings(QName elementName) throws EpiBaseException {
        return null;
    }

    // reads the field from the given class, walking up the superclasses until it is found
    private Object getValue(Class currentClass, String elementName) throws Exception {
        try {
            Field field = currentClass.getDeclaredField(elementName);
            field.setAccessible(true);
            return field.get(current);
        } catch (NoSuchFieldException e) {
            // Example: for a field declared on a grandparent class, the search goes class, parent,
            // grandparent; once the superclass is null without a match the result is null, so an
            // unknown name looks the same as a null field.
            if (currentClass.getSuperclass() != null) {
                return getValue(currentClass.getSuperclass(), elementName);
            } else {
                return null;
            }
        }
    }

    private Object getValue(String elementName) throws Exception {
        try {
            // Same lookup as the class-based overload, started at the runtime class of the wrapped
            // object.
            Field field = current.getClass().getDeclaredField(elementName);
            field.setAccessible(true);
            return field.get(current);
        } catch (NoSuchFieldException e) {
            if (current.getClass().getSuperclass() != null) {
                return getValue(current.getClass().getSuperclass(), elementName);
            } else {
                return null;
            }
        }
    }

    public Object getChildValue(QName elementName, SimpleType valueType, Object defaultValue) throws Exception {
        Object value = getValue(elementName.getLocalPart());
        // A missing field and a field holding null both give the caller's default.
        if (value == null) {
            return defaultValue;
        } else {
            return valueType.cast(value);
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

    public Object getAttrValue(QName attrName, SimpleType valueType, Object defaultValue) throws Exception {
        return null;
    }

}
