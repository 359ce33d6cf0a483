// Stand-in for the server platform's class emds.webservice.type.WSType.
package emds.webservice.type;

import emds.util.type.SimpleTypes;
import emds.webservice.factory.WSException;
import emds.webservice.transformer.DOMEmitter;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Java type as analysed by TypeAnalyzer. writeObject writes a value as the content of the
 * emitter's open element: a simple value as text; a bean as one child element per non-null
 * property (a list-valued property as one element per entry); a list as "item" elements; a map
 * as "entry" elements with "key" and "value". A value of a subclass, or of a type that was only
 * known as Object / interface / abstract class, is written as its runtime class.
 */
public final class WSType {

    enum Kind { SIMPLE, ANY, LIST, MAP, COMPLEX }

    /** What the analysis ran with, to analyse runtime classes the same way. */
    static final class Context {
        final String namespace;
        final Map<String, WSType> knownTypes;
        final AnalyzerConfig config;
        /** the objects being written, to stop at a cyclic reference */
        private final Set<Object> path = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

        Context(String namespace, Map<String, WSType> knownTypes, AnalyzerConfig config) {
            this.namespace = namespace;
            this.knownTypes = knownTypes;
            this.config = config;
        }

        WSType resolve(Class<?> runtimeClass) throws WSException {
            return TypeAnalyzer.analyze(this, runtimeClass, null);
        }
    }

    static final class Property {
        private final String name;
        private final Method getter;
        private final WSType type;

        Property(String name, Method getter, WSType type) {
            this.name = name;
            this.getter = getter;
            this.type = type;
            try {
                // public getters of non-public classes
                getter.setAccessible(true);
            } catch (RuntimeException e) {
                // not accessible by reflection; invoke reports it if it matters
            }
        }
    }

    private final Class<?> javaClass;
    private final Kind kind;
    private final Context context;
    private List<Property> properties = new ArrayList<Property>();
    private WSType elementType;

    private WSType(Class<?> javaClass, Kind kind, Context context) {
        this.javaClass = javaClass;
        this.kind = kind;
        this.context = context;
    }

    static WSType simple(Class<?> javaClass, Context context) {
        return new WSType(javaClass, Kind.SIMPLE, context);
    }

    static WSType any(Class<?> javaClass, Context context) {
        return new WSType(javaClass, Kind.ANY, context);
    }

    static WSType list(Class<?> javaClass, Context context) {
        return new WSType(javaClass, Kind.LIST, context);
    }

    static WSType map(Class<?> javaClass, Context context) {
        return new WSType(javaClass, Kind.MAP, context);
    }

    static WSType complex(Class<?> javaClass, Context context) {
        return new WSType(javaClass, Kind.COMPLEX, context);
    }

    void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    void setElementType(WSType elementType) {
        this.elementType = elementType;
    }

    /** Writes value as the content of the emitter's open element; null writes nothing. */
    public void writeObject(DOMEmitter emitter, Object value) throws WSException {
        if (value == null) {
            return;
        }
        if (kind == Kind.SIMPLE) {
            emitter.addText((String) SimpleTypes.STRING.cast(value));
            return;
        }
        if (kind == Kind.ANY || (kind == Kind.COMPLEX && value.getClass() != javaClass)) {
            context.resolve(value.getClass()).writeObject(emitter, value);
            return;
        }
        if (!context.path.add(value)) {
            throw new WSException("cyclic reference to an object of type " + value.getClass().getName());
        }
        try {
            if (kind == Kind.LIST) {
                for (Object element : elements(value)) {
                    writeElement(emitter, "item", elementType, element);
                }
            } else if (kind == Kind.MAP) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    emitter.createElement("entry");
                    writeElement(emitter, "key", null, entry.getKey());
                    writeElement(emitter, "value", null, entry.getValue());
                    emitter.closeElement();
                }
            } else {
                for (Property property : properties) {
                    Object propertyValue = read(property, value);
                    if (propertyValue == null) {
                        continue;
                    }
                    if (isList(propertyValue)) {
                        WSType entryType = property.type.kind == Kind.LIST ? property.type.elementType : null;
                        for (Object element : elements(propertyValue)) {
                            writeElement(emitter, property.name, entryType, element);
                        }
                    } else {
                        writeElement(emitter, property.name, property.type, propertyValue);
                    }
                }
            }
        } finally {
            context.path.remove(value);
        }
    }

    /** One element named elementName holding value (empty for null), typed by type or, for null, by the value's class. */
    private void writeElement(DOMEmitter emitter, String elementName, WSType type, Object value) throws WSException {
        emitter.createElement(elementName);
        if (value != null) {
            (type != null ? type : context.resolve(value.getClass())).writeObject(emitter, value);
        }
        emitter.closeElement();
    }

    private static boolean isList(Object value) {
        return value instanceof Collection || (value.getClass().isArray() && !(value instanceof byte[]));
    }

    private static Iterable<?> elements(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        List<Object> result = new ArrayList<Object>();
        for (int i = 0; i < Array.getLength(value); i++) {
            result.add(Array.get(value, i));
        }
        return result;
    }

    private static Object read(Property property, Object bean) throws WSException {
        try {
            return property.getter.invoke(bean);
        } catch (InvocationTargetException e) {
            throw new WSException("getter of property " + property.name + " failed", e.getCause());
        } catch (IllegalAccessException | RuntimeException e) {
            throw new WSException("cannot read property " + property.name, e);
        }
    }
}
