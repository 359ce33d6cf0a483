// Stand-in for the server platform's class emds.util.Stax2DomBuilder.
package emds.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a namespace-aware DOM document from the events of a StAX reader.
 */
public class Stax2DomBuilder {

    private boolean ignoreWhitespace;
    private boolean ignoreTrailingText;

    public Stax2DomBuilder() {
    }

    /** Drops text nodes that consist of whitespace only. */
    public void setIgnoreWhitespace(boolean ignoreWhitespace) {
        this.ignoreWhitespace = ignoreWhitespace;
    }

    /** Stops reading at the end of the root element, so whatever follows it is never parsed. */
    public void setIgnoreTrailingText(boolean ignoreTrailingText) {
        this.ignoreTrailingText = ignoreTrailingText;
    }

    /**
     * Reads from the reader's current event to the end of the document (or of the root element
     * with ignoreTrailingText). The reader is not closed.
     */
    public Document build(XMLStreamReader reader) throws XMLStreamException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new XMLStreamException("failed to create a DOM document", e);
        }

        Node current = document;
        StringBuilder text = new StringBuilder();
        boolean textIsCData = false;
        int depth = 0;
        int event = reader.getEventType();
        while (true) {
            switch (event) {
                case XMLStreamConstants.START_ELEMENT: {
                    appendText(document, current, text, textIsCData);
                    Element element = createElement(document, reader);
                    current.appendChild(element);
                    current = element;
                    depth++;
                    break;
                }
                case XMLStreamConstants.END_ELEMENT:
                    appendText(document, current, text, textIsCData);
                    current = current.getParentNode();
                    depth--;
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.SPACE:
                    if (depth > 0) {
                        if (textIsCData) {
                            appendText(document, current, text, true);
                        }
                        textIsCData = false;
                        text.append(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
                    }
                    break;
                case XMLStreamConstants.CDATA:
                    if (depth > 0) {
                        if (!textIsCData) {
                            appendText(document, current, text, false);
                        }
                        textIsCData = true;
                        text.append(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
                    }
                    break;
                case XMLStreamConstants.ENTITY_REFERENCE:
                    // an entity the reader did not replace: keep its replacement text, if any
                    if (depth > 0 && reader.getText() != null) {
                        if (textIsCData) {
                            appendText(document, current, text, true);
                        }
                        textIsCData = false;
                        text.append(reader.getText());
                    }
                    break;
                case XMLStreamConstants.COMMENT:
                    appendText(document, current, text, textIsCData);
                    current.appendChild(document.createComment(reader.getText()));
                    break;
                case XMLStreamConstants.PROCESSING_INSTRUCTION:
                    appendText(document, current, text, textIsCData);
                    current.appendChild(document.createProcessingInstruction(reader.getPITarget(),
                            reader.getPIData() != null ? reader.getPIData() : ""));
                    break;
                case XMLStreamConstants.END_DOCUMENT:
                    return document;
                default:
                    // START_DOCUMENT, DTD: nothing to build
                    break;
            }
            if (ignoreTrailingText && depth == 0 && event == XMLStreamConstants.END_ELEMENT) {
                return document;
            }
            if (!reader.hasNext()) {
                return document;
            }
            event = reader.next();
        }
    }

    private Element createElement(Document document, XMLStreamReader reader) {
        Element element = document.createElementNS(emptyToNull(reader.getNamespaceURI()),
                qualifiedName(reader.getPrefix(), reader.getLocalName()));
        for (int i = 0; i < reader.getNamespaceCount(); i++) {
            String prefix = reader.getNamespacePrefix(i);
            String uri = reader.getNamespaceURI(i);
            element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
                    prefix == null || prefix.isEmpty() ? XMLConstants.XMLNS_ATTRIBUTE : XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix,
                    uri != null ? uri : "");
        }
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            element.setAttributeNS(emptyToNull(reader.getAttributeNamespace(i)),
                    qualifiedName(reader.getAttributePrefix(i), reader.getAttributeLocalName(i)),
                    reader.getAttributeValue(i));
        }
        return element;
    }

    private void appendText(Document document, Node parent, StringBuilder text, boolean cdata) {
        if (text.length() == 0) {
            return;
        }
        String value = text.toString();
        text.setLength(0);
        if (parent.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }
        if (cdata) {
            parent.appendChild(document.createCDATASection(value));
        } else if (!(ignoreWhitespace && isXmlWhitespace(value))) {
            parent.appendChild(document.createTextNode(value));
        }
    }

    private static boolean isXmlWhitespace(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                return false;
            }
        }
        return true;
    }

    private static String qualifiedName(String prefix, String localName) {
        return prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName;
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
