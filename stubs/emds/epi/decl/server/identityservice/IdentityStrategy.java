// Stand-in for the server platform's class emds.epi.decl.server.identityservice.IdentityStrategy.
package emds.epi.decl.server.identityservice;

/**
 * One sequence of identifiers. Each value is the current time in milliseconds times 1000 plus a
 * counter, and always larger than the previous one; so values keep increasing across restarts
 * (as long as fewer than 1000 identifiers a millisecond were drawn before the restart, on
 * average).
 */
public class IdentityStrategy {

    private long last;

    /** A new identifier, larger than every earlier one. The category does not change the value. */
    public synchronized long getLongIdentifier(String category) {
        last = Math.max(System.currentTimeMillis() * 1000L, last + 1);
        return last;
    }

    /**
     * A new identifier as 16 lower-case hex digits (fixed width ASCII), so that later identifiers
     * sort after earlier ones as Java strings and in a binary collation. A non-empty qualifier is
     * put in front of it.
     */
    public String getStringIdentifier(String category, String qualifier) {
        String identifier = String.format("%016x", getLongIdentifier(category));
        return qualifier == null || qualifier.isEmpty() ? identifier : qualifier + identifier;
    }
}
