// Stand-in for the server platform's class emds.util.PropertyReader.
package emds.util;

import emds.epi.decl.server.baseservices.ConfigurationElement;

import java.util.Properties;

public final class PropertyReader {

    private PropertyReader() {
    }

    /**
     * Collects the {@code <property name=".." value=".."/>} children of the element; a property
     * without a value attribute maps to "". Never null.
     */
    public static Properties readProperties(ConfigurationElement element) {
        Properties properties = new Properties();
        if (element == null) {
            return properties;
        }
        for (ConfigurationElement property : element.getChildElements("property")) {
            String name = property.getAttribute("name");
            if (name == null || name.isEmpty()) {
                continue;
            }
            String value = property.getAttribute("value");
            properties.setProperty(name, value != null ? value : "");
        }
        return properties;
    }
}
