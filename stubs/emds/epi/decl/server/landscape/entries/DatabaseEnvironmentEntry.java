// Stand-in for the server platform's class emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry.
package emds.epi.decl.server.landscape.entries;

/** A database of the landscape: its name and the JDBC settings to reach it. */
public class DatabaseEnvironmentEntry {

    private final String name;

    private final String url;

    private final String user;

    private final String password;

    public DatabaseEnvironmentEntry(String name, String url, String user, String password) {
        this.name = name;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
