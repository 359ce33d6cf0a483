// Stand-in for the server platform's class emds.epi.impl.serverstate.DeploymentManager.
package emds.epi.impl.serverstate;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server's deployment manager, handed to services on undeploy and shutdown. The host registers
 * its ServerActionListeners here and announces server actions through it.
 */
public class DeploymentManager {

    private final List<ServerActionListener> listeners = new CopyOnWriteArrayList<ServerActionListener>();

    /** Host set-up: a listener to tell about server actions. */
    public void addServerActionListener(ServerActionListener listener) {
        listeners.add(listener);
    }

    /** Host set-up: tells every registered listener, in registration order, about the action. */
    public void notifyServerAction(String action, Map<String, Object> details) throws EpiBaseException {
        for (ServerActionListener listener : listeners) {
            listener.notifyServerAction(action, details, this);
        }
    }
}
