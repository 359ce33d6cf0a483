// Stand-in for the server platform's class emds.epi.decl.common.QualityOfService.
package emds.epi.decl.common;

/**
 * Quality of service of a message, a message list or a runtime context.
 */
public enum QualityOfService {
    UNDEFINED,
    VOLATILE,
    PERSISTENT
}
