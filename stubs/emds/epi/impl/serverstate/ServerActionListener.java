// Stand-in for the server platform's class emds.epi.impl.serverstate.ServerActionListener.
package emds.epi.impl.serverstate;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

/** Told about server actions such as SHUTDOWN and UNINSTALL. */
public interface ServerActionListener {

    String SHUTDOWN = "SHUTDOWN";

    String UNINSTALL = "UNINSTALL";

    void notifyServerAction(String action, Map<String, Object> details, DeploymentManager deploymentManager)
            throws EpiBaseException;
}
