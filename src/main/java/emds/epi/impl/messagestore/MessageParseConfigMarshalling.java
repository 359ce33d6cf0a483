package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageSerializerDescriptor;
import emds.epi.decl.modell.OrchestraModel;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.decl.server.message.DelayeMessageParsingDescriptor;
import emds.epi.decl.server.message.MessageParseConfigHandler;
import emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Serialize the MessageParseConfig to streams and unmarshall the data.
 */
public class MessageParseConfigMarshalling {
    /** Our supported version informatione for external serializaiton */
    private static byte SER_VERSION = 0x00;

    /** Our only handle */
    private static MessageParseConfigMarshalling instance;

    /** Keeps all parsing handler by their types */
    private Map< String, MessageParseConfigHandler > parsingHandler;

    /**
     * Construct a new instance
     */
    private MessageParseConfigMarshalling() throws TechnicalException {
        // One handler per INGOING serializer descriptor, keyed by entry name. If any handler fails
        // to load, construction aborts with TechnicalException.
        parsingHandler = new HashMap< String, MessageParseConfigHandler >();
        OrchestraModel modell = OrchestraModelImpl.getInstance();
        ClassLoader classLoader = MessageParseConfigMarshalling.class.getClassLoader();
        for( MessageSerializerDescriptor entry: modell.getMessageSerializerDescriptors( SerializerMode.INGOING ) ) {
            try {
                String className = entry.getSerializerClass();
                Class<?> handlerClass = classLoader.loadClass( className );
                // The handler class needs a public no-argument constructor and must implement
                // MessageParseConfigHandler. Otherwise the ClassCastException is wrapped like any
                // other load failure.
                Object handler = handlerClass.newInstance();
                parsingHandler.put( entry.getEntryName(), ( MessageParseConfigHandler ) handler );
            } catch( Exception e ) {
                LogHelper.logError( "failed to initalize MessageParseConfigHandler", e );
                throw new TechnicalException( "failed to initalize MessageParseConfigHandler", e, false );
            }
        }

    }

    /**
     * Get the instance of this handler
     * 
     * @return handle to our handler
     * @throws TechnicalException
     *             in case of emergency
     */
    public static MessageParseConfigMarshalling getInstance() throws TechnicalException {
        // If the constructor throws, instance stays null and the next call tries again.
        if( instance == null ) {
            instance = new MessageParseConfigMarshalling();
        }
        return instance;
    }

    /** Get an handler for the given type name */
    private MessageParseConfigHandler getHandler( String type ) throws TechnicalException {
        MessageParseConfigHandler handler = parsingHandler.get( type );
        if( handler == null ) { throw new TechnicalException( LocalizedStringRepository.get( "exception.no_handle_found" ), false ); }
        return handler;
    }

    /**
     * Serialize the parsing descriptor into a stream
     * 
     * @param parsingDescriptor
     *            what to serialize
     * @param out
     *            where to write
     * @throws TechnicalException
     */
    public void writeToExternal( DelayeMessageParsingDescriptor parsingDescriptor, OutputStream out ) throws TechnicalException {
        // The handler is resolved before anything is written, so an unknown serializer type writes
        // no bytes at all.
        MessageSerializationConfig config = parsingDescriptor.getConfiguration();
        MessageParseConfigHandler handler = getHandler( config.getSerializerTypeName() );
        try {
            // Stream layout: version byte, owner scenario, serializer type name, encoding byte,
            // parse mode byte, then handler data. readFromExternal depends on this exact order.
            out.write( SER_VERSION );
            StreamHelper.writeString( out, parsingDescriptor.getOwnerScenario() );
            StreamHelper.writeString( out, config.getSerializerTypeName() );
            // The byte cast keeps only the low 8 bits and read() returns 0..255, so only values in
            // that range round-trip. For example, 256 comes back as 0.
            out.write( ( byte ) config.getEncodingMode() );
            out.write( ( byte ) config.getParseMode() );
            handler.writeToExternal( config, out );
        } catch( IOException e ) {
            throw new TechnicalException( LocalizedStringRepository.get( "exception.failed_to_write_serialization_confg" ), false );
        }
    }

    /**
     * Read the descriptor from a stream
     * 
     * @param in
     *            where to read from
     * @return a new created descriptor
     * @throws TechnicalException
     *             in case of emergeny
     */
    public DelayeMessageParsingDescriptor readFromExternal( InputStream in ) throws TechnicalException {
        MessageSerializationConfig config = null;
        byte version = 0;
        String type = null;
        int encoding = 0;
        int parseMode = 0;
        MessageParseConfigHandler handler = null;
        String scenario = null;
        try {
            // Fields are consumed in the order writeToExternal wrote them, so the handler starts
            // reading at its own data.
            version = ( byte ) in.read();
            scenario = StreamHelper.readString( in );
            type = StreamHelper.readString( in );
            encoding = in.read();
            parseMode = in.read();
            handler = getHandler( type );
            // A fresh config is created for the type and gets its encoding and parse mode before
            // the handler fills in the rest from the stream.
            config = MessageSerializerFactoryImpl.getInstance().createSerializationConfig( type );
            config.setEncodingMode( encoding );
            config.setParseMode( parseMode );
            handler.readFromExternal( config, in );
            return new DelayeMessageParsingDescriptor( scenario, config );
        } catch( IOException io ) {
            throw new TechnicalException( LocalizedStringRepository.get( "exception.failed_to_read_serialization_confg" ), false );

        }
    }
}
