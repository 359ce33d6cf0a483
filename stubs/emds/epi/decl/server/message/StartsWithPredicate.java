// Stand-in for the server platform's class emds.epi.decl.server.message.StartsWithPredicate.
package emds.epi.decl.server.message;

/**
 * Property {@code name} starts with a given string.
 */
public class StartsWithPredicate implements SearchPredicate {

    private final String name;
    private final String initialString;

    public StartsWithPredicate(String name, String initialString) {
        this.name = name;
        this.initialString = initialString;
    }

    public String getName() {
        return name;
    }

    public String getInitialString() {
        return initialString;
    }

    @Override
    public String toString() {
        return name + " starts with '" + initialString + "'";
    }
}
