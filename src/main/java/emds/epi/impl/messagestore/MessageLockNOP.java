/*
 * Implements MessageLock as a no-op: every method, locking, unlocking and shutdown alike, returns
 * at once without touching the database or any argument, so nothing is ever locked or released.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.decl.server.message.MessageReference;
import emds.epi.decl.server.processengine.VariableContainer;

import java.sql.Connection;
import java.util.Set;

/**
 * Because each body is empty, none of these methods ever throws EpiBaseException, and a
 * requestCache set passed in comes back unchanged.
 */
public class MessageLockNOP implements MessageLock {

	/** Does nothing */
	public void lockVariableContainer(String identifier, int type, VariableContainer container, Set<MessageReference> requestCache) throws EpiBaseException {
		
	}

	/** {@inheritDoc} **/
	@Override
	public void shutdown() {
		
	}

	/** {@inheritDoc} **/
	@Override
	public void lockMessage(String identifier, int type, Message message, Set<MessageReference> requestCache) throws EpiBaseException {
		
	}

	/** Does nothing */
	public void unlockMessage(int type, String identifier, long tryTime) throws EpiBaseException {
		
	}

	/** Does nothing */
	public void unlockMessage(Connection connection, int type, String identifier, long tryTime) throws EpiBaseException {
		
	}

	/** {@inheritDoc} **/
	@Override
	public void lockMessageList(String identifier, int type, long listId) throws EpiBaseException {
	}
	
}
