// Stand-in for the server platform's class emds.epi.decl.server.baseservices.StatefulServiceImpl.
package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.serverstate.DeploymentManager;

/**
 * Base of a service that keeps state across requests. The host tells it when a scenario is
 * undeployed.
 */
public abstract class StatefulServiceImpl {

    /**
     * @param serviceInterfaces the interfaces the service offers; the stand-in's registry finds
     *        services by name only, so they are not kept
     */
    protected StatefulServiceImpl(Class<?>[] serviceInterfaces) {
    }

    /** A scenario was undeployed; the base keeps no scenario state. */
    public void onUnDeploy(String scenarioIdentifier, DeploymentManager deploymentManager) throws EpiBaseException {
    }
}
