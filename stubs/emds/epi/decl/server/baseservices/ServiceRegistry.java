// Stand-in for the server platform's class emds.epi.decl.server.baseservices.ServiceRegistry.
package emds.epi.decl.server.baseservices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's services by name.
 */
public final class ServiceRegistry {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<String, Object>();

    private ServiceRegistry() {
    }

    /** Host set-up: registers (or replaces) a service; null removes it. */
    public static void registerService(String name, Object service) {
        if (service == null) {
            SERVICES.remove(name);
        } else {
            SERVICES.put(name, service);
        }
    }

    /** The service of that name, null if none is registered. */
    public static <T> T getServiceInstance(String name, Class<T> type) {
        return type.cast(SERVICES.get(name));
    }
}
