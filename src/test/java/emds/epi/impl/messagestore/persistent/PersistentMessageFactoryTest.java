/*
 * Tests how the persistent message factory reads its configuration. It covers a required part that
 * is missing, the supportsMassData flag compared with the mass data flag of a builder request, and
 * the selection of the Oracle reader and writer classes. Tests edit the DOM returned by
 * configDocument and pass it to start. tearDown stops whatever store the field still holds.
 */
package emds.epi.impl.messagestore.persistent;

import static emds.epi.impl.messagestore.StoreTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.message.ContentWriter;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.messagestore.MessageStoreImpl;
import emds.epi.impl.messagestore.persistent.oracle.OracleContentReader;
import emds.epi.impl.messagestore.persistent.oracle.OracleContentWriter;
import emds.epi.impl.messagestore.persistent.oracle.OracleContentWriter9;

/** J17: the configuration of the persistent message factory. */
class PersistentMessageFactoryTest {

    private MessageStoreImpl store;

    @AfterEach
    void tearDown() {
        stop(store);
    }

    /**
     * The factory's element is found as the parent of its persistence element.
     */
    static Element factory(Document config) {
        return (Element) element(config, "persistence").getParentNode();
    }

    @ParameterizedTest
    @CsvSource({"persistence, exception.persistence_not_configured_in_the_configuration",
            "contentReader, exception.contentReader_not_configured_in_the_configuration",
            "contentWriter, exception.contentWriter_not_configured_in_the_configuration",
            "supportsMassData, exception.attribute_supportsMassData_not_configured_in_the_configuration"})
    void missingPartIsAConfigurationError(String part, String message) throws Exception {
        Document config = configDocument();
        Element factory = factory(config);
        // supportsMassData is an attribute of the factory element and the other parts are child
        // elements, so the part is removed from whichever form it takes.
        if (factory.hasAttribute(part)) {
            factory.removeAttribute(part);
        } else {
            factory.removeChild(element(config, part));
        }
        // Starting fails with a ConfigurationException whose message is the key given in the CSV
        // row.
        assertEquals(message, assertThrows(ConfigurationException.class, () -> start(config)).getMessage());
    }

    @Test
    void massDataFlagMustMatchTheRequest() throws Exception {
        Document config = configDocument();
        // The upper-case "TRUE" is read as true: a request without mass data gets null, and a
        // request with mass data gets a builder.
        factory(config).setAttribute("supportsMassData", "TRUE");
        store = start(config);
        RuntimeContextHandle handle = context(QualityOfService.PERSISTENT);
        try {
            QName type = new QName("urn:j17", "doc");
            assertNull(store.getMessageBuilder(type, null, MessageStreamBuilder.class, false));
            assertNotNull(store.getMessageBuilder(type, null, MessageStreamBuilder.class, true));
        } finally {
            handle.close();
        }
    }

    /** No Oracle database is at hand: the Oracle classes are configured, not run (a writer is closed unused). */
    @Test
    void oracleReaderAndWritersAreSelectable() throws Exception {
        // Each writer class gets its own configuration and store, which is stopped at the end of
        // the same iteration.
        for (Class<?> writer : new Class<?>[] {OracleContentWriter.class, OracleContentWriter9.class}) {
            Document config = configDocument();
            element(config, "contentReader").setAttribute("class", OracleContentReader.class.getName());
            element(config, "contentWriter").setAttribute("class", writer.getName());
            store = start(config);
            PersistentMessageFactory factory = (PersistentMessageFactory) store.getMessageFactoryForPrefix("DB");
            // Metadata for an id under the "DB" prefix, used both to choose the writer and to
            // choose the reader.
            MessageMetaData metaData = new MessageMetaData("DB:oracle", new QName("doc"), null, null, null);
            ContentWriter contentWriter = factory.getForMessage(metaData);
            assertInstanceOf(writer, contentWriter);
            // a writer that never opened its blob stream closes quietly
            contentWriter.close();
            assertInstanceOf(OracleContentReader.class, factory.getContentReader("DB:oracle", metaData, null));
            stop(store);
        }
        // The last store was already stopped in the loop, so the field is cleared before tearDown
        // runs.
        store = null;
    }
}
