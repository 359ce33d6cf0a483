package emds.epi.impl.messagestore.persistent.pagev2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.messagestore.MessageStoreImpl;
import emds.epi.impl.messagestore.StoreTestSupport;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** J24: each page manager (one of them threaded) and each content provider. */
class PageManagerTest {

    static final String FILES = PagedStores.PACKAGE + "FileSystemContentProvider";
    static final String DATABASE = "emds.epi.impl.messagestore.persistent.DatabaseContentProvider";
    static final String XML = "<order id=\"1\" xmlns=\"urn:t\"><item n=\"a\">x</item>y<item/></order>";

    @ParameterizedTest
    @CsvSource({"FilePageManager, true, " + FILES, "BlobFileManager, false, " + DATABASE,
            "DatabasePageManager, false, " + FILES})
    void messageIsStoredAndReadBack(String pageManager, String threaded, String provider) throws Exception {
        MessageStoreImpl store = StoreTestSupport.start(PagedStores.config(pageManager, threaded, provider));
        try {
            assertEquals(XML, PagedStores.read(store, PagedStores.store(store, XML)));
        } finally {
            StoreTestSupport.stop(store);
        }
    }

    /** A blob file message is readable once getMessage returned, before the builder is closed. */
    @Test
    void blobFileMessageIsReadableBeforeTheBuilderIsClosed() throws Exception {
        MessageStoreImpl store = StoreTestSupport.start(PagedStores.config("BlobFileManager", "true", FILES));
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            MessageStreamBuilder builder = store.getMessageBuilder(PagedStores.TYPE, null, MessageStreamBuilder.class, true);
            builder.buildMessageContentFromXMLStream(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
            String reference = builder.getMessage().getMessageID();
            assertEquals(XML, PagedStores.xml(store.getMessageByReference(reference)));
            builder.close();
            handle.commit();
        } finally {
            handle.close();
            StoreTestSupport.stop(store);
        }
    }
}
