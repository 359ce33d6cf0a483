// Stand-in for the server platform's class emds.epi.decl.server.processengine.ProcessToken.
package emds.epi.decl.server.processengine;

public interface ProcessToken {

    ProcessInstance getProcessInstance();
}
