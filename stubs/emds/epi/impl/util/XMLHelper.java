// Stand-in for the server platform's class emds.epi.impl.util.XMLHelper.
package emds.epi.impl.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML utilities over JAXP. Parsers are namespace-aware and load no external entities or DTDs.
 */
public final class XMLHelper {

    private static final String FEATURE_EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";

    private static final String FEATURE_EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";

    private static final String FEATURE_LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    private static final String FEATURE_CONTINUE_AFTER_FATAL_ERROR = "http://apache.org/xml/features/continue-after-fatal-error";

    /** Default handling without the JDK's printing to System.err: fatal errors stop the parse. */
    private static final ErrorHandler QUIET_ERROR_HANDLER = new ErrorHandler() {
        @Override
        public void warning(SAXParseException exception) {
        }

        @Override
        public void error(SAXParseException exception) {
        }

        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
            throw exception;
        }
    };

    private XMLHelper() {
    }

    /** A new namespace-aware DOM parser. */
    public static DocumentBuilder getDocumentBuilder() {
        return newDocumentBuilder(QUIET_ERROR_HANDLER, false);
    }

    /**
     * A new namespace-aware DOM parser reporting to the given handler; with continueAfterFatalError
     * the parser goes on after a fatal error the handler did not throw.
     */
    public static DocumentBuilder getDocumentBuilderWithUserDefinedError(ErrorHandler errorHandler,
            boolean continueAfterFatalError) {
        return newDocumentBuilder(errorHandler, continueAfterFatalError);
    }

    private static DocumentBuilder newDocumentBuilder(ErrorHandler errorHandler, boolean continueAfterFatalError) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(FEATURE_EXTERNAL_GENERAL_ENTITIES, false);
            factory.setFeature(FEATURE_EXTERNAL_PARAMETER_ENTITIES, false);
            factory.setFeature(FEATURE_LOAD_EXTERNAL_DTD, false);
            if (continueAfterFatalError) {
                factory.setFeature(FEATURE_CONTINUE_AFTER_FATAL_ERROR, true);
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(errorHandler);
            return builder;
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("the JDK's DOM parser cannot be configured", e);
        }
    }

    /** A new namespace-aware SAX parser factory. */
    public static SAXParserFactory getParserFactory() {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(FEATURE_EXTERNAL_GENERAL_ENTITIES, false);
            factory.setFeature(FEATURE_EXTERNAL_PARAMETER_ENTITIES, false);
            factory.setFeature(FEATURE_LOAD_EXTERNAL_DTD, false);
            return factory;
        } catch (ParserConfigurationException | SAXException e) {
            throw new IllegalStateException("the JDK's SAX parser cannot be configured", e);
        }
    }

    /** A new empty namespace-aware document. */
    public static Document newDocument() {
        return getDocumentBuilder().newDocument();
    }

    /**
     * A serializer without indentation.
     *
     * @param encoding the output encoding
     * @param xmlDeclaration whether the XML declaration is written
     * @param version the XML version of the declaration ("1.0", "1.1"), null for the default
     * @param standalone "yes" or "no" for the declaration, null to leave it out
     */
    public static Transformer getTransformer(String encoding, boolean xmlDeclaration, String version, String standalone)
            throws TransformerConfigurationException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, xmlDeclaration ? "no" : "yes");
        if (encoding != null) {
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        }
        if (version != null) {
            transformer.setOutputProperty(OutputKeys.VERSION, version);
        }
        if (standalone != null) {
            transformer.setOutputProperty(OutputKeys.STANDALONE, standalone);
        }
        return transformer;
    }

    /** Serializes the node with getTransformer's settings and flushes the stream (it stays open). */
    public static void writeNode(OutputStream out, Node node, String encoding, boolean xmlDeclaration, String version,
            String standalone) throws TransformerException {
        getTransformer(encoding, xmlDeclaration, version, standalone).transform(new DOMSource(node), new StreamResult(out));
        try {
            out.flush();
        } catch (IOException e) {
            throw new TransformerException(e);
        }
    }

    /**
     * Serializes the node with an XML declaration, in the encoding and XML version its document
     * was read with (UTF-8 and 1.0 for a new document); the stream stays open.
     */
    public static void writeNode(OutputStream out, Node node) throws IOException {
        Document document = node instanceof Document ? (Document) node : node.getOwnerDocument();
        String encoding = document != null ? document.getXmlEncoding() : null;
        String version = document != null ? document.getXmlVersion() : null;
        try {
            writeNode(out, node, encoding != null ? encoding : "UTF-8", true, version != null ? version : "1.0", null);
        } catch (TransformerException e) {
            throw new IOException("failed to serialize the XML node", e);
        }
    }

    /**
     * The encoding of serialized XML: the one its declaration names, else the one its byte order
     * mark or first bytes show (UTF-16), else the default.
     */
    public static String inferEncoding(byte[] xmlData, String defaultEncoding) throws IOException {
        XMLStreamReader reader = null;
        try {
            reader = newPrologReader(xmlData);
            String declared = reader.getCharacterEncodingScheme();
            if (declared != null) {
                return declared;
            }
            if (startsWithUtf16(xmlData)) {
                return reader.getEncoding();
            }
            return defaultEncoding;
        } catch (XMLStreamException e) {
            throw new IOException("cannot read the XML declaration", e);
        } finally {
            closeQuietly(reader);
        }
    }

    /**
     * The content type of XML that starts with an XML declaration, e.g. "text/xml; charset=UTF-8"
     * (the declared encoding, else UTF-16 or UTF-8 from the first bytes); null for data without
     * an XML declaration. The header may be followed by unused zero bytes.
     */
    public static String parseContentTypeFromHeader(byte[] header) {
        if (header == null || header.length == 0) {
            return null;
        }
        XMLStreamReader reader = null;
        try {
            reader = newPrologReader(header);
            if (reader.getVersion() == null) {
                return null;
            }
            String encoding = reader.getCharacterEncodingScheme();
            if (encoding == null) {
                encoding = startsWithUtf16(header) ? reader.getEncoding() : "UTF-8";
            }
            return "text/xml; charset=" + encoding;
        } catch (XMLStreamException e) {
            return null;
        } finally {
            closeQuietly(reader);
        }
    }

    /** A reader positioned after the prolog's XML declaration; no DTD is read. */
    private static XMLStreamReader newPrologReader(byte[] data) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return factory.createXMLStreamReader(new ByteArrayInputStream(data));
    }

    private static boolean startsWithUtf16(byte[] data) {
        if (data.length < 2) {
            return false;
        }
        int b0 = data[0] & 0xFF;
        int b1 = data[1] & 0xFF;
        return (b0 == 0xFE && b1 == 0xFF) || (b0 == 0xFF && b1 == 0xFE) || (b0 == 0 && b1 == '<')
                || (b0 == '<' && b1 == 0);
    }

    private static void closeQuietly(XMLStreamReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (XMLStreamException e) {
                // nothing held beyond the byte array
            }
        }
    }

    /** The qualified name of an element or attribute ("" for no namespace or prefix). */
    public static QName getQName(Node node) {
        String localName = node.getLocalName();
        String namespace = node.getNamespaceURI();
        String prefix = node.getPrefix();
        return new QName(namespace != null ? namespace : XMLConstants.NULL_NS_URI,
                localName != null ? localName : node.getNodeName(),
                prefix != null ? prefix : XMLConstants.DEFAULT_NS_PREFIX);
    }

    /** The first child element with that (local) name, "*" for any; null if there is none. */
    public static Element getFirstChildElement(Element parent, String name) {
        return nextElement(parent.getFirstChild(), name);
    }

    /** The next sibling element with that (local) name, "*" for any; null at the end. */
    public static Element getNextSiblingElement(Element element, String name) {
        return nextElement(element.getNextSibling(), name);
    }

    private static Element nextElement(Node start, String name) {
        for (Node node = start; node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String localName = node.getLocalName();
                if ("*".equals(name) || name.equals(localName != null ? localName : node.getNodeName())) {
                    return (Element) node;
                }
            }
        }
        return null;
    }

    /** Appends {@code <name>text</name>} (no namespace) to the parent and returns it. */
    public static Element createChildElementAndContent(Document document, Element parent, String name, String text) {
        Element child = document.createElementNS(null, name);
        if (text != null) {
            child.appendChild(document.createTextNode(text));
        }
        parent.appendChild(child);
        return child;
    }
}
