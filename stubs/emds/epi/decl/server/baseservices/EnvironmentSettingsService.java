// Stand-in for the server platform's class emds.epi.decl.server.baseservices.EnvironmentSettingsService.
package emds.epi.decl.server.baseservices;

import java.util.Properties;

/**
 * The server's environment settings: named parameters with string values.
 */
public class EnvironmentSettingsService {

    private final Properties parameters = new Properties();

    /** Host set-up: the settings, e.g. the {@code <property name value>} children of {@code <EnvironmentSettings>}. */
    public EnvironmentSettingsService(Properties parameters) {
        if (parameters != null) {
            this.parameters.putAll(parameters);
        }
    }

    /** The parameter's value, null if it is not set. */
    public String getParameterValue(String name) {
        return parameters.getProperty(name);
    }

    /** The parameter's value, the default if it is not set. */
    public String getParameterValueWithDefault(String name, String defaultValue) {
        return parameters.getProperty(name, defaultValue);
    }
}
