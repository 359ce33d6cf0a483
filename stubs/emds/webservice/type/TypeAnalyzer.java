// Stand-in for the server platform's class emds.webservice.type.TypeAnalyzer.
package emds.webservice.type;

import emds.util.swing.EmptyProgressIndicator;
import emds.webservice.factory.WSException;
import emds.webservice.type.handler.SimpleTypeHandler;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Analyses a Java class into a WSType: a simple type, a list (array or Collection), a map, or a
 * bean whose properties are found with java.beans.Introspector (getters; with
 * CONFIG_GETTER_SETTER_SERIALIZABLE only properties that also have a setter, of Serializable
 * beans). Property types are analysed in turn. Every analysed type is registered in knownTypes
 * under its name ("{namespace}local"), so repeated and recursive types are analysed once.
 * Object, interfaces and abstract classes are resolved from the runtime class when written.
 */
public final class TypeAnalyzer {

    private static final SimpleTypeHandler SIMPLE_TYPES = new SimpleTypeHandler();

    private TypeAnalyzer() {
    }

    /**
     * @param namespace namespace of the type names
     * @param knownTypes the types analysed so far, by name; new ones are added
     * @param type the class to analyse
     * @param typeName the name to register the type under; null names it after the class
     * @param progress progress indicator of the analysis
     * @param config which properties count
     */
    public static WSType analyzeType(String namespace, Map<String, WSType> knownTypes, Class<?> type,
            QName typeName, EmptyProgressIndicator progress, AnalyzerConfig config) throws WSException {
        return analyze(new WSType.Context(namespace == null ? "" : namespace, knownTypes, config), type, typeName);
    }

    /** Analyses type within one analysis (its namespace, known types and config). */
    static WSType analyze(WSType.Context context, Class<?> type, QName typeName) throws WSException {
        QName name = typeName != null ? typeName : new QName(context.namespace, type.getName());
        String key = name.toString();
        WSType known = context.knownTypes.get(key);
        if (known != null) {
            return known;
        }
        WSType result;
        if (SIMPLE_TYPES.isApplicable(type, context.config)) {
            result = WSType.simple(type, context);
        } else if (type.isArray()) {
            result = WSType.list(type, context);
            context.knownTypes.put(key, result);
            result.setElementType(analyze(context, type.getComponentType(), null));
            return result;
        } else if (Collection.class.isAssignableFrom(type)) {
            result = WSType.list(type, context);
        } else if (Map.class.isAssignableFrom(type)) {
            result = WSType.map(type, context);
        } else if (type == Object.class || type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            result = WSType.any(type, context);
        } else {
            if (context.config.isSerializableRequired() && !Serializable.class.isAssignableFrom(type)) {
                throw new WSException("type " + type.getName() + " is not Serializable");
            }
            result = WSType.complex(type, context);
            // registered before its properties, so a recursive type finds itself
            context.knownTypes.put(key, result);
            result.setProperties(analyzeProperties(context, type));
            return result;
        }
        context.knownTypes.put(key, result);
        return result;
    }

    private static List<WSType.Property> analyzeProperties(WSType.Context context, Class<?> type) throws WSException {
        BeanInfo info;
        try {
            info = Introspector.getBeanInfo(type, Object.class);
        } catch (IntrospectionException e) {
            throw new WSException("failed to analyse type " + type.getName(), e);
        }
        List<WSType.Property> properties = new ArrayList<WSType.Property>();
        for (PropertyDescriptor descriptor : info.getPropertyDescriptors()) {
            Method getter = descriptor.getReadMethod();
            if (getter == null || descriptor.getPropertyType() == null
                    || (context.config.isSetterRequired() && descriptor.getWriteMethod() == null)) {
                continue;
            }
            WSType propertyType = analyze(context, descriptor.getPropertyType(), null);
            properties.add(new WSType.Property(descriptor.getName(), getter, propertyType));
        }
        return properties;
    }
}
