/*
 * Satisfies ContentProvider without keeping anything: writeMetaData only builds and returns a new
 * MessageMetaData, the load methods return null, isMessageAvailable reports false, and the write,
 * change and remove methods do nothing.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.message.ContentProvider;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;

import java.util.Date;

import javax.xml.namespace.QName;

public class MemoryContentProvider implements ContentProvider, ConfigurableObject {

	/**
	 * No configuration is read; any element is accepted.
	 */
	public void loadConfiguration( ConfigurationElement element ) throws Exception {
	}

	@Override
	public MessageMetaData writeMetaData( String messageIdentifier, QName messageType, String className, Date createDate )
			throws EpiBaseException {
		return new MessageMetaData( messageIdentifier, messageType, className, createDate, null );
	}

	@Override
	public MessageMetaData loadMetaData( String messageIdentifier ) throws EpiBaseException {
		// Returns null for every identifier, where FileSystemContentProvider throws a not-found
		// TechnicalException, so callers switching providers must handle null.
		return null;
	}

	@Override
	public MessageProperties loadProperties( String messageIdentifier, QName messageType ) throws EpiBaseException {
		return null;
	}

	@Override
	public void writeProperties( MessageMetaData metaData, MessageProperties messageProperties )
			throws TechnicalException {

	}

	public void changeMessageType( String messageIdentifier, QName messageType ) throws EpiBaseException {

	}

	@Override
	public boolean isMessageAvailable( String messageIdentifier ) throws TechnicalException {
		// False even right after writeMetaData for the same identifier, since nothing written is
		// retained.
		return false;
	}

	@Override
	public void removeMessage( MessageMetaData metaData ) throws EpiBaseException {

	}

	@Override
	public void removeMessageForId( String messageID ) throws EpiBaseException {

	}
}
