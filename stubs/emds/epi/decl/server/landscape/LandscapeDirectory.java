// Stand-in for the server platform's class emds.epi.decl.server.landscape.LandscapeDirectory.
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The "LandscapeDirectory" service: the databases of the landscape by name, and connection
 * factories for references to them.
 */
public class LandscapeDirectory {

    private final Map<String, DatabaseEnvironmentEntry> databases = new ConcurrentHashMap<String, DatabaseEnvironmentEntry>();

    /** Host set-up: makes a database known under the name that references to it carry. */
    public void addDatabase(String name, String url, String user, String password) {
        databases.put(name, new DatabaseEnvironmentEntry(name, url, user, password));
    }

    public <T> T getConnectionFactory(Reference<DatabaseEnvironmentEntry> reference, Class<T> factoryType)
            throws EpiBaseException {
        if (reference == null) {
            throw new ConfigurationException("no database reference given");
        }
        DatabaseEnvironmentEntry entry = databases.get(reference.getName());
        if (entry == null) {
            throw new ConfigurationException("the landscape has no database named " + reference.getName());
        }
        if (!factoryType.isAssignableFrom(DatabaseConnectionFactory.class)) {
            throw new ConfigurationException("a database offers no connection factory of type " + factoryType.getName());
        }
        return factoryType.cast(new DatabaseConnectionFactory(entry));
    }
}
