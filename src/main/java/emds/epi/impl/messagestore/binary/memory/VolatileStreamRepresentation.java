package emds.epi.impl.messagestore.binary.memory;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.util.LocalizedStringRepository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**Generates a stream representation from memory data
 */
public class VolatileStreamRepresentation implements StreamRepresentation {
	InputStream stream;
	byte data[];
	String contentType;
	String encoding;
	/**Creates the volatile stream representation with its type and data
	 * @param contentType the content type
	 * @param data the data
	 * @param encoding the charset of the data (if text based)
	 */
	public VolatileStreamRepresentation(String contentType, byte data[], String encoding) {
		this.data = data;
		this.contentType = contentType;
		this.encoding = encoding;
	}

	public String getEncoding() {
		return encoding;
	}

	public long getContentLength() {
		return data.length;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * The stream is created once and then shared, so a later call returns the same and possibly
	 * already consumed stream, not a fresh one starting at the first byte.
	 */
	public InputStream getStream() throws EpiBaseException {
		if (stream == null) {
			stream = new ByteArrayInputStream(data);
		}
		return stream;
	}

	/**
	 * Always writes the whole array, however far the shared stream has been read.
	 */
	public void writeTo(OutputStream out) throws EpiBaseException {
		try {
			out.write(data);
		}catch(IOException exc) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_generate_stream_representation"),exc,true);
		}
	}

	/**
	 * Only a stream handed out by getStream exists to be closed.
	 */
	public void close() throws EpiBaseException {
		try {
			if (stream != null)
				stream.close();
		}catch(Exception exc) {
			throw new TechnicalException(exc,false);
		}		
	}
	public String getRepresentationName() {
		return "StreamRepresentation.Volatile";
	}

}
