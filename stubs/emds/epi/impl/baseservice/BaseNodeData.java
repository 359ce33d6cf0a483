// Stand-in for the server platform's class emds.epi.impl.baseservice.BaseNodeData.
package emds.epi.impl.baseservice;

import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;

/**
 * Settings of this server node, read from the "EnvironmentSettingsService" on every call; a
 * setting that is unset (or has no service) is false.
 * - node.deleteMessageReferrersFull: the lease cleanup deletes released referrers with one
 *   statement per table instead of in pages.
 * - node.capableOfXML11: persistent XML messages are read with XML 1.1 handling first.
 */
public final class BaseNodeData {

    private BaseNodeData() {
    }

    public static boolean isFlagDeleteMessageReffFull() {
        return isSet("node.deleteMessageReferrersFull");
    }

    public static boolean isCapableOfXML11() {
        return isSet("node.capableOfXML11");
    }

    private static boolean isSet(String name) {
        EnvironmentSettingsService settings = ServiceRegistry.getServiceInstance("EnvironmentSettingsService",
                EnvironmentSettingsService.class);
        if (settings == null) {
            return false;
        }
        String value = settings.getParameterValue(name);
        return value != null && Boolean.parseBoolean(value.trim());
    }
}
