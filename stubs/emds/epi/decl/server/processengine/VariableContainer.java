// Stand-in for the server platform's class emds.epi.decl.server.processengine.VariableContainer.
package emds.epi.decl.server.processengine;

import java.util.Map;

public interface VariableContainer {

    /** The variables by name. */
    Map<String, Object> getProperties();
}
