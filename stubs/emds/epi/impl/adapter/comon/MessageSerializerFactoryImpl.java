// Stand-in for the server platform's class emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageSerializerDescriptor;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializerFactory;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.epi.impl.util.XMLHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Creates serialization configurations for the ingoing serializer types of the model and
 * deserializers for them. The only content format it parses is "XML".
 */
public class MessageSerializerFactoryImpl implements MessageSerializerFactory {

    private static final String XML_TYPE = "XML";

    private static final MessageSerializerFactoryImpl INSTANCE = new MessageSerializerFactoryImpl();

    private MessageSerializerFactoryImpl() {
    }

    public static MessageSerializerFactoryImpl getInstance() {
        return INSTANCE;
    }

    /**
     * A new configuration of the descriptor's configuration class for an ingoing serializer type
     * of the model, with its serializer type name set.
     */
    public MessageSerializationConfig createSerializationConfig(String type) throws TechnicalException {
        MessageSerializerDescriptor descriptor = findDescriptor(type);
        if (descriptor == null) {
            throw new TechnicalException("unknown serializer type: " + type, false);
        }
        try {
            Class<?> configClass = Class.forName(descriptor.getConfigClass(), true,
                    MessageSerializerFactoryImpl.class.getClassLoader());
            MessageSerializationConfig config = (MessageSerializationConfig) configClass.getDeclaredConstructor()
                    .newInstance();
            config.setSerializerTypeName(type);
            return config;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new TechnicalException("cannot create the configuration of serializer type " + type, e, false);
        }
    }

    @Override
    public MessageDeSerializer<?> createMessageDeSerializer(String ownerScenario, MessageSerializationConfig config,
            boolean validate) throws EpiBaseException {
        if (config == null) {
            throw new TechnicalException("no serialization configuration given", false);
        }
        String type = config.getSerializerTypeName();
        if (findDescriptor(type) == null || !XML_TYPE.equals(type)) {
            throw new TechnicalException("no deserializer for serializer type " + type, false);
        }
        return new XmlMessageDeSerializer(config, validate);
    }

    private static MessageSerializerDescriptor findDescriptor(String type) {
        for (MessageSerializerDescriptor descriptor : OrchestraModelImpl.getInstance()
                .getMessageSerializerDescriptors(SerializerMode.INGOING)) {
            if (descriptor.getEntryName().equals(type)) {
                return descriptor;
            }
        }
        return null;
    }

    /**
     * Parses the content as an XML document and builds a message of the root element's type from
     * it through the "MessageStore" service's MessageDOMBuilder.
     */
    private static final class XmlMessageDeSerializer implements MessageDeSerializer<MessageSerializationConfig> {

        private final MessageSerializationConfig config;

        private final boolean validate;

        XmlMessageDeSerializer(MessageSerializationConfig config, boolean validate) {
            this.config = config;
            this.validate = validate;
        }

        @Override
        public Message createMessageFromStream(InputStream in, Map<String, String> properties, boolean massData)
                throws EpiBaseException {
            Document document = parse(in);
            MessageStore store = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
            if (store == null) {
                throw new TechnicalException("no MessageStore service registered", false);
            }
            Element root = document.getDocumentElement();
            QName type = new QName(root.getNamespaceURI() == null ? "" : root.getNamespaceURI(), root.getLocalName());
            // The store adds its creation properties to the map it is given.
            Map<String, String> props = properties == null ? new HashMap<String, String>()
                    : new HashMap<String, String>(properties);
            MessageDOMBuilder builder = store.getMessageBuilder(type, props, MessageDOMBuilder.class, massData);
            if (builder == null) {
                throw new TechnicalException("no message factory builds messages of type " + type + " from a DOM", false);
            }
            try {
                builder.buildMessageContentFromDOMSource(document);
                return builder.getMessage();
            } finally {
                builder.close();
            }
        }

        private Document parse(InputStream in) throws TechnicalException {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setValidating(validate);
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                if (!validate) {
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                }
                DocumentBuilder documentBuilder = factory.newDocumentBuilder();
                documentBuilder.setErrorHandler(new ErrorHandler() {
                    @Override
                    public void warning(SAXParseException e) {
                    }

                    @Override
                    public void error(SAXParseException e) throws SAXException {
                        throw e;
                    }

                    @Override
                    public void fatalError(SAXParseException e) throws SAXException {
                        throw e;
                    }
                });
                byte[] data = in.readAllBytes();
                // Content that declares no encoding is read in the configuration's default encoding.
                InputSource source = new InputSource(new ByteArrayInputStream(data));
                source.setEncoding(XMLHelper.inferEncoding(data, config.getDefaultEncoding()));
                return documentBuilder.parse(source);
            } catch (ParserConfigurationException | SAXException | IOException e) {
                throw new TechnicalException("failed to parse the XML content of a structured message", e, false);
            }
        }
    }
}
