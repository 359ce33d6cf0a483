// Stand-in for the server platform's class emds.epi.decl.server.message.MessageListFactory.
package emds.epi.decl.server.message;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;

/**
 * Creates, finds and frees message lists. Named lists are kept per name and per kind (system or
 * application/scenario list); the namespace of an application list's name is its scenario.
 */
public interface MessageListFactory {

    MessageList createMessageList(boolean isSystem, QName identifier) throws EpiBaseException;

    /** The named list, or null. */
    MessageList getMessageList(boolean isSystem, QName identifier) throws EpiBaseException;

    void free(boolean isSystem, QName identifier) throws EpiBaseException;

    /** Frees every application list of the scenario (on undeploy). */
    void freeAllScenarioResources(String scenarioIdentifier) throws EpiBaseException;

    /** True when a list refers to the message. */
    boolean isReferenced(String messageIdentifier) throws EpiBaseException;

    /** An anonymous list of the quality of service of the current runtime context. */
    MessageList createAnonymousMessageList() throws EpiBaseException;

    MessageList createAnonymousMessageList(QualityOfService qualityOfService) throws EpiBaseException;

    MessageList getAnonymousMessageList(QName identifier) throws EpiBaseException;

    void freeAnonymousMessageList(QName identifier) throws EpiBaseException;
}
