// Stand-in for the server platform's class emds.epi.decl.server.message.PropertyPredicate.
package emds.epi.decl.server.message;

/**
 * Property {@code name} equals {@code value}.
 */
public class PropertyPredicate implements SearchPredicate {

    private final String name;
    private final String value;

    public PropertyPredicate(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + " = '" + value + "'";
    }
}
