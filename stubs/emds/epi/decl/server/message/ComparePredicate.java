// Stand-in for the server platform's class emds.epi.decl.server.message.ComparePredicate.
package emds.epi.decl.server.message;

/**
 * Property {@code name} compared with {@code value} (string order) by one of the operators
 * &lt;, &lt;=, &gt;, &gt;=. The operator text is pasted into SQL, so only these four are accepted.
 */
public class ComparePredicate implements SearchPredicate {

    private final String name;
    private final String operator;
    private final String value;

    public ComparePredicate(String name, String operator, String value) {
        if (operator == null) {
            throw new IllegalArgumentException("compare operator missing");
        }
        String op = operator.trim();
        if (!op.equals("<") && !op.equals("<=") && !op.equals(">") && !op.equals(">=")) {
            throw new IllegalArgumentException("unsupported compare operator: " + operator);
        }
        this.name = name;
        this.operator = op;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /** The operator as SQL text: one of &lt;, &lt;=, &gt;, &gt;=. */
    public String getOperator() {
        return operator;
    }

    /** True when the property must be lower than the value (&lt; or &lt;=). */
    public boolean isLower() {
        return operator.charAt(0) == '<';
    }

    /** True when equality matches too (&lt;= or &gt;=). */
    public boolean coversEqual() {
        return operator.endsWith("=");
    }

    @Override
    public String toString() {
        return name + " " + operator + " '" + value + "'";
    }
}
