/*
 * Helpers for the paged tests. config and pagedFactory rewrite the configuration of the
 * MessageFactory whose prefix is PG. store and read each open their own persistent context, so a
 * message written by store and later fetched by read has gone through a committed round trip. xml
 * turns any message's DOM view into a string so tests can compare it with the source.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.messagestore.MessageStoreImpl;
import emds.epi.impl.messagestore.StoreTestSupport;
import emds.epi.impl.util.XMLHelper;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The paged factory of config/messagestore.xml (prefix PG) and its variants, for the tests. */
final class PagedStores {

    /**
     * Put in front of the simple class names passed to config.
     */
    static final String PACKAGE = "emds.epi.impl.messagestore.persistent.pagev2.";
    static final QName TYPE = new QName("urn:t", "order");

    private PagedStores() {
    }

    /** The config with the paged factory's PAGEMANAGER, THREADED and content provider replaced. */
    static Document config(String pageManager, String threaded, String provider) throws Exception {
        Document config = StoreTestSupport.configDocument();
        Element factory = pagedFactory(config);
        NodeList properties = factory.getElementsByTagName("property");
        // getElementsByTagName gives a live list. Walking from the end means each copy appended
        // below, which sits after its original, has an index higher than i and is never visited.
        for (int i = properties.getLength() - 1; i >= 0; i--) {
            Element property = (Element) properties.item(i);
            if (property.getAttribute("name").equals("PAGEMANAGER")) {
                property.setAttribute("value", PACKAGE + pageManager);
                // A shallow clone keeps the property's attributes, so the THREADED entry keeps the
                // same shape before its name and value are overwritten.
                Element copy = (Element) property.cloneNode(false);
                copy.setAttribute("name", "THREADED");
                copy.setAttribute("value", threaded);
                property.getParentNode().appendChild(copy);
            }
        }
        ((Element) factory.getElementsByTagName("persistence").item(0)).setAttribute("class", provider);
        return config;
    }

    /**
     * Returns the first MessageFactory whose prefix is PG, and throws if the configuration has
     * none.
     */
    static Element pagedFactory(Document config) {
        NodeList factories = config.getElementsByTagName("MessageFactory");
        for (int i = 0; i < factories.getLength(); i++) {
            Element factory = (Element) factories.item(i);
            if (factory.getAttribute("prefix").equals("PG")) {
                return factory;
            }
        }
        throw new IllegalStateException("no paged factory in the configuration");
    }

    /** Builds the XML as a mass-data message in a context of its own; returns the reference. */
    static String store(MessageStoreImpl store, String xml) throws Exception {
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            MessageStreamBuilder builder = store.getMessageBuilder(TYPE, null, MessageStreamBuilder.class, true);
            builder.buildMessageContentFromXMLStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            // Read before the builder is closed. If anything above throws, the finally closes the
            // handle without a commit.
            String reference = builder.getMessage().getMessageID();
            builder.close();
            handle.commit();
            return reference;
        } finally {
            handle.close();
        }
    }

    /** The message found by reference in a new context, read as DOM and written out. */
    static String read(MessageStoreImpl store, String reference) throws Exception {
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            // Runs in a fresh context, so the message is only found if an earlier context
            // committed it.
            return xml(store.getMessageByReference(reference));
        } finally {
            handle.close();
        }
    }

    /** The message's DOM view imported into a JDK document and written out without declaration. */
    static String xml(Message message) throws Exception {
        DOMRepresentation dom = message.getContent(DOMRepresentation.class);
        try {
            Document copy = XMLHelper.newDocument();
            // The deep import copies the root and all its children into a JDK document before it
            // is written out. The DOM view is closed in the finally even if the transform fails.
            copy.appendChild(copy.importNode(dom.getDocument().getDocumentElement(), true));
            StringWriter out = new StringWriter();
            XMLHelper.getTransformer("UTF-8", false, null, null).transform(new DOMSource(copy), new StreamResult(out));
            return out.toString();
        } finally {
            dom.close();
        }
    }
}
