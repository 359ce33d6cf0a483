/*
 * Serializes a Java object into a DOM document once, at construction, so the object can be read as
 * XML like any other message content. The type is analyzed from the object's getters, and the
 * object is written under a root element created from its fully qualified class name, using the
 * urn:emds:java namespace with the emds prefix.
 */
package emds.epi.impl.messagestore.transferobject;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.util.swing.EmptyProgressIndicator;
import emds.webservice.factory.WSException;
import emds.webservice.transformer.DOMEmitter;
import emds.webservice.type.AnalyzerConfig;
import emds.webservice.type.TypeAnalyzer;
import emds.webservice.type.WSType;

import java.util.HashMap;

import org.w3c.dom.Document;

public class ObjectDOMRepresentation implements DOMRepresentation {

    private Document document;

    public ObjectDOMRepresentation(Object object) throws EpiBaseException {
        try {
            // analyze the object's type via its getters and write the object into a DOM document
            WSType type = TypeAnalyzer.analyzeType("", new HashMap<String, WSType>(),
                    object.getClass(), null, new EmptyProgressIndicator(), AnalyzerConfig.CONFIG_GETTER);
            DOMEmitter dom = new DOMEmitter("urn:emds:java", "emds");
            dom.createElement(object.getClass().getName());
            type.writeObject(dom, object);
            dom.closeElement();
            document = dom.getDocument();
        } catch (WSException e) {
            // Failures of type analysis or writing surface as a TechnicalException that wraps the
            // WSException.
            throw new TechnicalException("failed to create ObjectDOMRepresentation", e, false);
        }
    }

    public String getRepresentationName() {
        return "ObjectDOMRepresentation";
    }

    /**
     * Holds only an in-memory document, so closing releases nothing and the document stays
     * readable afterwards.
     */
    @Override
    public void close() throws EpiBaseException {
    }

    @Override
    public Document getDocument() throws EpiBaseException {
        // Returns the same document on every call, so a caller's changes are seen by later
        // callers; getDocumentClone returns a deep copy instead.
        return document;
    }

    public Document getDocumentClone() throws EpiBaseException {
        return (Document) document.cloneNode(true);
    }
}
