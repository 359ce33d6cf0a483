// Stand-in for the server platform's class emds.epi.decl.server.cluster.ClusterService.
package emds.epi.decl.server.cluster;

/**
 * The cluster this node belongs to; registered only when the server runs in a cluster.
 */
public interface ClusterService {

    /** The state of this node; 0 lets the node run cluster-wide background work. */
    int getNodeState();
}
