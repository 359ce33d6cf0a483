/*
 * Stores a message's metadata and properties as Java-serialized objects in per-message files under
 * a configured directory, one file per kind, told apart by the ".meta" and ".prop" suffixes.
 * loadConfiguration must run first, since every file operation passes messageDirectory to
 * FileContentHelper, which builds the path from the identifier and suffix. writeMetaData and
 * writeProperties serialize whole objects; loadMetaData, loadProperties and isMessageAvailable
 * read them back; removeMessageForId deletes both files. Failures while opening, writing or
 * reading are wrapped in a TechnicalException with the underlying exception as cause.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.message.ContentProvider;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import javax.xml.namespace.QName;

public class FileSystemContentProvider implements ContentProvider, ConfigurableObject {

    /**
     * Suffix of the file holding a MessageProperties object; PageDirectoryCleanUp deletes files
     * with this suffix and with ".meta" on shutdown or uninstall.
     */
    final static String FILE_SUFFIX_PROP = ".prop";
    final static String FILE_SUFFIX_META = ".meta";

    /**
     * Base directory for every file this provider touches; null until loadConfiguration sets it.
     */
    private File messageDirectory = null;

    // ==========================================================================
    //
    // Configurable Service Implementation
    //
    // ==========================================================================

    /**
     * Reads the message directory from the "pagedirectory" attribute.
     */
    public void loadConfiguration( ConfigurationElement configurationElement )
        throws Exception {

        messageDirectory = new File(configurationElement.getAttribute("pagedirectory"));
    }


    //----------------------------------------------------------
    //
    //  Public API
    //
    //----------------------------------------------------------
    
	@Override
	public MessageMetaData writeMetaData( String messageIdentifier, QName messageType, String className, Date createDate )
		    throws EpiBaseException {

		ObjectOutputStream propStream  = null;
		
    	// The file is named from the built metadata's identifier, not the parameter, so on success
    	// the returned object is exactly the one serialized.
    	MessageMetaData metaData = new MessageMetaData( messageIdentifier, messageType, className, createDate, null);

        try {
        	// A failure opening the entry or serializing is rethrown as a TechnicalException after
        	// the finally block closes the stream.
        	propStream = new ObjectOutputStream( FileContentHelper.createOutputEntry( messageDirectory, metaData.getMessageIdentifier(),FILE_SUFFIX_META ) );
            propStream.writeObject( metaData );
        } catch ( Exception e ) {
            throw new TechnicalException( LocalizedStringRepository.get("exception.failed_to_create_message_metadata"), e, false );
        } finally {
            ResourceHelper.close(propStream);
        }
        return metaData;
	}


	@Override
	public MessageMetaData loadMetaData(String messageIdentifier)
			throws EpiBaseException {
        // intLoadMetaData returns null only when no ".meta" file exists, so that absence becomes a
        // not-found TechnicalException naming the identifier, while read failures keep their own
        // message.
        MessageMetaData metaData = intLoadMetaData(messageIdentifier);
        if ( metaData == null ) {
        	throw new TechnicalException( LocalizedStringRepository.get("exception.message_{0}_not_found_in_message_store", new Object[]{messageIdentifier}), false );
        }
        return metaData;
	}

    /**
     * Reads and deserializes the ".meta" file written by writeMetaData; null when there is none.
     * Any exception while opening or reading surfaces as a TechnicalException.
     */
    public MessageMetaData intLoadMetaData( String messageIdentifier )
            throws EpiBaseException {

        ObjectInputStream propStream = null;
        // The file's existence is checked first, so an absent message yields null instead of an
        // exception from opening the stream.
        if ( !FileContentHelper.makeFileAndPath( messageDirectory, messageIdentifier, FILE_SUFFIX_META ).exists() ) {
            return null;
        }
        try {
            propStream = new ObjectInputStream( FileContentHelper.createInputEntry( messageDirectory, messageIdentifier, FILE_SUFFIX_META ) );
            // A file holding some other type fails this cast with ClassCastException, which the
            // catch also turns into a TechnicalException.
            return ( MessageMetaData ) propStream.readObject();
        } catch ( Exception e ) {
            throw new TechnicalException( LocalizedStringRepository.get("exception.failed_to_create_message_metadata"), e, false );
        } finally {
            ResourceHelper.close(propStream);
        }
    }

	@Override
	public MessageProperties loadProperties( String messageIdentifier, QName messageType )
		    throws EpiBaseException {
		ObjectInputStream propStream = null;
		try
		{
			// Unlike intLoadMetaData, no existence check comes first, so a missing ".prop" file
			// surfaces as a TechnicalException from whatever createInputEntry or the read throws.
			propStream = new ObjectInputStream( FileContentHelper.createInputEntry( messageDirectory, messageIdentifier, FILE_SUFFIX_PROP ) );
			return ( MessageProperties ) propStream.readObject();
		} catch ( Exception e ) {
			throw new TechnicalException( LocalizedStringRepository.get("exception.failed_to_create_message_metadata"), e, false );
		} finally {
			ResourceHelper.close(propStream);
		}
	}

	@Override
	public void writeProperties( MessageMetaData metaData, MessageProperties messageProperties )
		    throws TechnicalException {
		
		ObjectOutputStream propStream  = null;
		
        try {
        	// The file is keyed by metaData's identifier; a null metaData throws
        	// NullPointerException here inside the try, so it also comes out as a
        	// TechnicalException.
        	propStream = new ObjectOutputStream( FileContentHelper.createOutputEntry( messageDirectory, metaData.getMessageIdentifier(), FILE_SUFFIX_PROP ) );
            propStream.writeObject( messageProperties );
        } catch ( Exception e ) {
            throw new TechnicalException( LocalizedStringRepository.get("exception.failed_to_create_message_metadata"), e, false );
        } finally {
            ResourceHelper.close(propStream);
        }
	}

	@Override
	public boolean isMessageAvailable( String messageIdentifier )
		    throws EpiBaseException {
        // Availability is decided by reading the ".meta" entry: false when there is none. A read
        // failure propagates as a TechnicalException.
        return intLoadMetaData(messageIdentifier) != null;
	}

	@Override
	public void removeMessage( MessageMetaData metaData ) throws EpiBaseException {
		// A null metaData throws NullPointerException here, outside any wrapping.
		removeMessageForId( metaData.getMessageIdentifier() );
	}

	@Override
	public void removeMessageForId( String messageID ) throws EpiBaseException {
		// Both deletes run whatever the first one returns; File.delete returns false for a missing
		// file and the method goes on, so removing an unknown identifier ends quietly.
		File propFile = FileContentHelper.makeFileAndPath( messageDirectory, messageID, FILE_SUFFIX_PROP);
		propFile.delete();
		File metaFile = FileContentHelper.makeFileAndPath( messageDirectory, messageID, FILE_SUFFIX_META );
		metaFile.delete();
	}

}
