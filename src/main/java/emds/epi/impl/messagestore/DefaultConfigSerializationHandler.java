package emds.epi.impl.messagestore;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.message.MessageParseConfigHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * an empty handler of a messgager serialization configuration
 * 
 *
 */
public class DefaultConfigSerializationHandler implements MessageParseConfigHandler {

	public DefaultConfigSerializationHandler() {
	}

	
	/**
	 * Nothing to prepare, since this handler neither writes nor reads any data.
	 */
	public void initialize( Class<MessageSerializationConfig> targetClass) throws IOException {
		
	}

	/**
	 * Writes nothing, and readFromExternal reads nothing, so both sides stay consistent and
	 * configs handled here add no bytes to the stream.
	 */
	@Override
	public void writeToExternal( MessageSerializationConfig original, OutputStream out ) throws IOException {
		// struct not implemented yet
		
	}

	@Override
	public void readFromExternal( MessageSerializationConfig original, InputStream in ) throws IOException {
		// struct not implemented yet
		
		
	}

	
}
