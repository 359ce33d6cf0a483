package emds.epi.impl.messagestore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.example.MessageStoreExample;

/**
 * Starts and stops the store the way the example does, from config/messagestore.xml or from a
 * copy of it that a test has changed.
 */
public final class StoreTestSupport {

    private StoreTestSupport() {
    }

    /** A fresh copy of config/messagestore.xml. */
    public static Document configDocument() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new File("config/messagestore.xml"));
    }

    /** The first element of that name in the document (e.g. "Service", "MessageLock"). */
    public static Element element(Document config, String name) {
        return (Element) config.getElementsByTagName(name).item(0);
    }

    public static MessageStoreImpl start() throws Exception {
        return start(configDocument());
    }

    public static MessageStoreImpl start(Document config) throws Exception {
        return MessageStoreExample.start(new ConfigurationElement(config.getDocumentElement()));
    }

    /** A message built from XML text by the store's stream builder, in the context's quality of service. */
    public static Message xmlMessage(MessageStoreImpl store, QName type, String xml) throws Exception {
        MessageStreamBuilder builder = store.getMessageBuilder(type, null, MessageStreamBuilder.class, false);
        builder.buildMessageContentFromXMLStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Message message = builder.getMessage();
        builder.close();
        return message;
    }

    public static void stop(MessageStoreImpl store) {
        if (store != null) {
            store.releaseService();
        }
        ServiceRegistry.registerService("MessageStore", null);
    }

    /** Opens a runtime context with the given quality of service; it becomes the thread's current one. */
    public static RuntimeContextHandle context(QualityOfService qualityOfService) {
        RuntimeContextHandle handle = RuntimeContext.createContext(false);
        RuntimeContext.obtainContext().setQualityOfService(qualityOfService);
        return handle;
    }
}
