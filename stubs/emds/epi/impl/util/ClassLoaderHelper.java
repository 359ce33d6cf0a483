// Stand-in for the server platform's class emds.epi.impl.util.ClassLoaderHelper.
package emds.epi.impl.util;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;

/**
 * Creates the classes named in the configuration (attribute {@code class} of an element).
 */
public final class ClassLoaderHelper {

    private static final String ATTRIBUTE_CLASS = "class";

    private ClassLoaderHelper() {
    }

    /**
     * Creates an instance of the element's class with its no-argument constructor and, if it is a
     * ConfigurableObject, hands it the element through loadConfiguration.
     */
    public static <T> T loadTypedClassFromConfiguration(ConfigurationElement element, Class<T> type) throws Exception {
        Class<T> implementation = loadClass(element, type);
        T instance;
        try {
            instance = implementation.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ConfigurationException("cannot create an instance of " + implementation.getName(), e);
        }
        if (instance instanceof ConfigurableObject) {
            ((ConfigurableObject) instance).loadConfiguration(element);
        }
        return instance;
    }

    /** The element's class, checked to be a subtype of the given type. */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> loadClass(ConfigurationElement element, Class<T> type) throws ConfigurationException {
        String className = element.getAttribute(ATTRIBUTE_CLASS);
        if (className == null || className.trim().isEmpty()) {
            throw new ConfigurationException("attribute " + ATTRIBUTE_CLASS + " is missing (expected a "
                    + type.getName() + ")");
        }
        Class<?> loaded;
        try {
            loaded = Class.forName(className.trim(), true, classLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            throw new ConfigurationException("cannot load class " + className.trim(), e);
        }
        if (!type.isAssignableFrom(loaded)) {
            throw new ConfigurationException("class " + loaded.getName() + " is not a " + type.getName());
        }
        return (Class<T>) loaded;
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ClassLoaderHelper.class.getClassLoader();
    }
}
