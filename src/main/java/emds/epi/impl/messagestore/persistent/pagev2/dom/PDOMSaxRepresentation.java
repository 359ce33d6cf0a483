/*
 * Replays a DOM representation as SAX events by walking its tree depth first. intProcessMessage
 * fetches the document and opens the event stream with startDocument. traverseElement then sends
 * startElement with the element's attributes copied into a SAX AttributesImpl. It emits character
 * data for text children, recurses into element children and finishes with endElement. endDocument
 * closes the stream. close is passed on to the wrapped DOM representation, so closing this object
 * also closes the source it reads from.
 */
package emds.epi.impl.messagestore.persistent.pagev2.dom;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.SAXRepresentation;
import emds.util.LocalizedStringRepository;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class PDOMSaxRepresentation implements SAXRepresentation {

    private DOMRepresentation domRepresentation;
    
    public PDOMSaxRepresentation(DOMRepresentation _domRepresentation) {
        domRepresentation = _domRepresentation;
    }
    
    
    /**
     * Each attribute is given the type CDATA and takes its qualified name from Attr.getName. A map
     * of length 0 yields an empty attribute list.
     */
    private Attributes createAttributes(Element element) {
        AttributesImpl attribs = new AttributesImpl();
        NamedNodeMap nnAttrib = element.getAttributes();
        for (int i=0; i<nnAttrib.getLength(); i++) {
            Attr att = (Attr)nnAttrib.item(i);
            attribs.addAttribute(att.getNamespaceURI(), 
                    att.getLocalName(), att.getName(), "CDATA", att.getValue());
        }
        return attribs;
    }

    private void traverseElement(ContentHandler listener, Element element) throws SAXException {
        listener.startElement(element.getNamespaceURI(), element.getLocalName(), element.getTagName(), createAttributes(element));
        
            // Children are reached by following first-child and then next-sibling, so each step
            // asks the current node for its neighbour.
            for (Node node=element.getFirstChild(); node!=null; node=node.getNextSibling()) {
                // Every CharacterData child, which in DOM covers comments and CDATA sections as
                // well as text, is sent whole as one characters call. A null data value sends
                // nothing.
                if (node instanceof CharacterData) {
                    String strData = ((CharacterData)node).getData();
                    if (strData != null)
                        listener.characters(strData.toCharArray(), 0,strData.length() );
                }   
                // Element children recurse, so their events nest inside this element's start and
                // end. Other node kinds, such as processing instructions, produce no events.
                if (node instanceof Element) {
                    traverseElement(listener, (Element)node);
                }
            }
        listener.endElement(element.getNamespaceURI(), element.getLocalName(), element.getTagName());
    }
    
    public void intProcessMessage(ContentHandler listener) throws EpiBaseException {
        try {
            listener.startDocument();
            // Only the document element is walked; nodes beside it at document level produce no
            // events.
            traverseElement(listener, domRepresentation.getDocument().getDocumentElement());
            listener.endDocument();
        } catch(SAXException saxExc) {
            // A SAXException thrown by the handler stops the walk and reaches the caller as a
            // TechnicalException. In that case endDocument is never sent.
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_travers_document"), saxExc, false);
        } 
    }
    
    public void processMessage(ContentHandler listener) throws EpiBaseException {
        intProcessMessage(listener);                    
    }    
    
    /**
     * DefaultHandler implements ContentHandler, so this overload runs the same walk.
     */
    public void processMessage(DefaultHandler listener) throws EpiBaseException {
        intProcessMessage(listener);        
    }    
    
     public Document getDocumentClone() throws EpiBaseException {
        throw new TechnicalException(LocalizedStringRepository.get("exception.operation_is_not_supported"), false);
     }

    public void close() throws EpiBaseException {
        if (domRepresentation!=null) {
            domRepresentation.close();  //delegate close
        }
    }
    
    public String getRepresentationName() {
    	 return "PDOMRep.SAXRepresentation";
    }
}
