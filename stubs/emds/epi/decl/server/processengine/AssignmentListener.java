// Stand-in for the server platform's class emds.epi.decl.server.processengine.AssignmentListener.
package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;

/** Told when the process engine assigns it (data) to a variable of a referer, e.g. a ProcessToken. */
public interface AssignmentListener {

    void onDataAssigned(Object data, Object referer) throws EpiBaseException;
}
