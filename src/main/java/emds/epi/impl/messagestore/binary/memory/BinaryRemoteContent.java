/*
 * Wraps a binary message's bytes, content type and optional delayed-parse configuration so they
 * can be written out for another store. prepareExport records length, type and binary or
 * structured markers in the given properties. exportTo writes the marshalled parse configuration,
 * when there is one, followed by the raw bytes.
 */
package emds.epi.impl.messagestore.binary.memory;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.DelayeMessageParsingDescriptor;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.RemoteContent;
import emds.epi.impl.messagestore.MessageParseConfigMarshalling;

import java.io.IOException;
import java.io.OutputStream;

public class BinaryRemoteContent implements RemoteContent
{
	byte[] data;
	String contentType;
	DelayeMessageParsingDescriptor delayedParseConfiguration;
	
	public BinaryRemoteContent(byte[] data, String contentType, DelayeMessageParsingDescriptor delayedParseConfiguration)
	{
		this.data = data;
		this.contentType = contentType;
		this.delayedParseConfiguration = delayedParseConfiguration;
	}
	
	public void prepareExport(MessageProperties properties)
	throws EpiBaseException
	{
		// The length is taken from the wrapped array at the time of the call.
		properties.put("ContentLength", Integer.toString(data.length));
		properties.put("Content-Type", contentType);
		// The receiving builder tells binary and structured content by these keys.
		properties.put("isBinary", "true");
		if (delayedParseConfiguration != null)
			properties.put("isStructured", "true");
	}	
	
	public void exportTo(OutputStream out) throws IOException
	{
		// Only structured content gets the configuration header, and it comes before the bytes.
		// This matches the "isStructured" marker that prepareExport adds.
		if (delayedParseConfiguration != null)
		{
			try
			{
				MessageParseConfigMarshalling.getInstance().writeToExternal(delayedParseConfiguration, out);
			} catch (TechnicalException e)
			{
				//convert to io error
				throw new IOException(e);
			}
		}
		
		out.write(data);
		out.flush();
	}	
	
	public void close() throws EpiBaseException
	{
		
	}
	
	/**
	 * Gets the name of the representation
	 * @return
	 * 		The name of the representation
	 */
	public String getRepresentationName()
	{
		return "BinaryRemoteContent";
	}
}
