// Stand-in for the server platform's class emds.epi.decl.server.baseservices.ConfigurableObject.
package emds.epi.decl.server.baseservices;

/**
 * An object created from the configuration; it receives its configuration element after creation.
 */
public interface ConfigurableObject {

    void loadConfiguration(ConfigurationElement element) throws Exception;
}
