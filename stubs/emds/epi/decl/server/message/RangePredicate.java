// Stand-in for the server platform's class emds.epi.decl.server.message.RangePredicate.
package emds.epi.decl.server.message;

/**
 * Property {@code name} between a lower and an upper bound, both inclusive.
 */
public class RangePredicate implements SearchPredicate {

    private final String name;
    private final String lowerBound;
    private final String upperBound;

    public RangePredicate(String name, String lowerBound, String upperBound) {
        this.name = name;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public String getName() {
        return name;
    }

    public String getLowerBound() {
        return lowerBound;
    }

    public String getUpperBound() {
        return upperBound;
    }

    @Override
    public String toString() {
        return name + " between '" + lowerBound + "' and '" + upperBound + "'";
    }
}
