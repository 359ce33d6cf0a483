package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.Message;

/**
 * just  base class for the message storage
 * 
 *
 */
public abstract  class  BaseMessage implements Message {
	
	
	/**
	 * internaly retrieve the content 
	 * @param representation
	 * @return
	 * @throws EpiBaseException
	 */
	public abstract <T extends ContentRepresentation> T intGetContent(Class<T> representation) throws EpiBaseException;

	/**
	 * Content from intGetContent is always handed back through ensureResourceCleanup, so
	 * subclasses implement intGetContent instead of overriding this method.
	 */
	@Override
	public <T extends ContentRepresentation> T getContent(
			Class<T> representation) throws EpiBaseException {
		T content = intGetContent(representation);
		return MessageResourceManager.ensureResourceCleanup(content, representation);
	}

	/**
	 * Default for all subclasses; a subclass whose content is binary must override this.
	 */
	public boolean isBinary() {
		return false;
	}

	

}
