// Stand-in for the server platform's class emds.epi.decl.server.identityservice.IdentityService.
package emds.epi.decl.server.identityservice;

import emds.epi.decl.exceptions.TechnicalException;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out identifiers that serve as database keys. Strategies: "HILO" (long keys) and
 * "LOCALIDENT" (string keys); both are unique and increasing, also across restarts.
 */
public class IdentityService {

    private final Map<String, IdentityStrategy> strategies = new HashMap<String, IdentityStrategy>();

    /** Host set-up. */
    public IdentityService() {
        strategies.put("HILO", new IdentityStrategy());
        strategies.put("LOCALIDENT", new IdentityStrategy());
    }

    /** The strategy of that name. */
    public IdentityStrategy getStrategy(String name) throws TechnicalException {
        IdentityStrategy strategy = strategies.get(name);
        if (strategy == null) {
            throw new TechnicalException("unknown identity strategy " + name, false);
        }
        return strategy;
    }
}
