// Stand-in for the server platform's class emds.epi.decl.server.message.PropEmpty.
package emds.epi.decl.server.message;

/**
 * Property is absent or empty.
 */
public class PropEmpty implements SearchPredicate {

    private final String property;

    public PropEmpty(String property) {
        this.property = property;
    }

    public String getProperty() {
        return property;
    }

    @Override
    public String toString() {
        return property + " is empty";
    }
}
