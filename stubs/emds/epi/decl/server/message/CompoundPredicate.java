// Stand-in for the server platform's class emds.epi.decl.server.message.CompoundPredicate.
package emds.epi.decl.server.message;

/**
 * Two predicates joined by a logical operator.
 */
public class CompoundPredicate implements SearchPredicate {

    public static final String AND = "AND";

    private final SearchPredicate lhs;
    private final String operator;
    private final SearchPredicate rhs;

    public CompoundPredicate(SearchPredicate lhs, String operator, SearchPredicate rhs) {
        this.lhs = lhs;
        this.operator = operator;
        this.rhs = rhs;
    }

    public SearchPredicate getLhs() {
        return lhs;
    }

    public String getOperator() {
        return operator;
    }

    public SearchPredicate getRhs() {
        return rhs;
    }

    @Override
    public String toString() {
        return "(" + lhs + " " + operator + " " + rhs + ")";
    }
}
