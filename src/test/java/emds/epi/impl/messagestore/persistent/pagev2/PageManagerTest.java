/*
 * Tests each page manager with a content provider, then the paged structures directly on a file
 * page manager in a temporary folder. The parameterized test stores and reads back one XML
 * document through a store configured by PagedStores.config. The other tests write with
 * PagedOutputStream, NodeDirectory or NameManager, close or flush, and then read the data back,
 * often through a new manager on the same folder. pages builds a non-threaded file page manager
 * for one message. Each test closes its page manager at the end.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.messagestore.MessageStoreImpl;
import emds.epi.impl.messagestore.StoreTestSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** J24: each page manager (one of them threaded) and each content provider; the paged structures on a file page manager. */
class PageManagerTest {

    /**
     * Class names of the two content providers chosen by the parameterized test.
     */
    static final String FILES = PagedStores.PACKAGE + "FileSystemContentProvider";
    static final String DATABASE = "emds.epi.impl.messagestore.persistent.DatabaseContentProvider";
    static final String XML = "<order id=\"1\" xmlns=\"urn:t\"><item n=\"a\">x</item>y<item/></order>";

    /**
     * Each row gives the page manager class name, whether it writes in its own thread, and the
     * content provider class.
     */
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
        // A threaded blob file manager with the file system provider.
        MessageStoreImpl store = StoreTestSupport.start(PagedStores.config("BlobFileManager", "true", FILES));
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            // true asks for a mass data builder, which this configuration supports.
            MessageStreamBuilder builder = store.getMessageBuilder(PagedStores.TYPE, null, MessageStreamBuilder.class, true);
            builder.buildMessageContentFromXMLStream(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
            String reference = builder.getMessage().getMessageID();
            // Read while the builder is still open; it is closed only afterwards.
            assertEquals(XML, PagedStores.xml(store.getMessageByReference(reference)));
            builder.close();
            handle.commit();
        } finally {
            handle.close();
            StoreTestSupport.stop(store);
        }
    }

    /** Pages only read are dropped from the cache unwritten, so a stale copy does not overwrite newer data. */
    @Test
    void pagesOnlyReadAreNotWrittenBackFromTheCache(@TempDir File folder) throws Exception {
        // Four pages are first written holding 1.
        FilePageManager pages = pages(folder);
        for (int id = 0; id < 4; id++) {
            pages.writePage(page(id, 1));
        }
        // Page 0 is loaded only for reading before it is rewritten with 2.
        pages.loadPage(0, (short) 0);
        pages.writePage(page(0, 2));
        for (int id = 1; id < 4; id++) {
            // These loads move the cache on; the earlier read copy of page 0 must not be written
            // back over the 2.
            pages.loadPage(id, (short) 0);
        }
        assertEquals(2, pages.loadPage(0, (short) 0).getPageData()[0]);
        pages.close();
    }

    /** Nodes on pages beyond the next one, written in any order, keep their own values. */
    @Test
    void nodeDirectoryKeepsNodesOnDistantPages(@TempDir File folder) throws Exception {
        FilePageManager pages = pages(folder);
        NodeDirectory directory = new NodeDirectory(pages);
        // Nodes 1, 1048577 and 524289 are set out of ascending order and lie on distant pages.
        int[] nodes = {1, 2 * 512 * 1024 + 1, 512 * 1024 + 1};
        for (int node : nodes) {
            // Each node holds its own number plus 10, so a mix-up shows as a wrong value.
            directory.setNodeData64(node, node + 10L);
        }
        directory.store(pages);
        pages.flush();
        pages.close();
        // A new page manager on the same folder reads the directory back from disk.
        NodeDirectory read = new NodeDirectory(pages(folder));
        for (int node : nodes) {
            assertEquals(node + 10L, read.getNodeData64(node));
        }
    }

    /** Values wider than 32 bits keep their width; -1 (a root's parent) stays 4 bytes. */
    @Test
    void sizedValuesAreReadBackWhole(@TempDir File folder) throws Exception {
        FilePageManager pages = pages(folder);
        // -1, 300 and 2^32: -1 keeps 4 bytes and 2^32 needs 8.
        long[] values = {-1, 300, 1L << 32};
        PagedOutputStream out = new PagedOutputStream(pages, (short) 0);
        for (long value : values) {
            // Each value is written and read with the size code encodeDataSize gives it, so both
            // sides agree on the width.
            Constants.writeSizedFixed(out, value, Constants.encodeDataSize(value));
        }
        out.close();
        PagedInputStream in = new PagedInputStream(pages, (short) 0);
        for (long value : values) {
            assertEquals(value, Constants.readSized(in, Constants.encodeDataSize(value)));
        }
        assertEquals(4, Constants.getSizeInByte(-1));
        assertEquals(8, Constants.getSizeInByte(1L << 32));
        pages.close();
    }

    /** A stream read to its end reads again after moving back to a stored position. */
    @Test
    void inputStreamReadsAgainAfterMovingBackFromItsEnd(@TempDir File folder) throws Exception {
        FilePageManager pages = pages(folder);
        PagedOutputStream out = new PagedOutputStream(pages, (short) 0);
        out.write(new byte[] {5, 6});
        out.close();
        PagedInputStream in = new PagedInputStream(pages, (short) 0);
        // The two bytes are read, so the next read returns -1 at the end.
        in.read(new byte[2]);
        assertEquals(-1, in.read());
        // moveTo(0, 1) goes back to the second byte written, so the read gives 6.
        in.moveTo(0, 1);
        assertEquals(6, in.read());
        pages.close();
    }

    /** A loaded dictionary hands out ids after its own to new names. */
    @Test
    void loadedDictionaryGivesNewNamesUnusedIds(@TempDir File folder) throws Exception {
        FilePageManager pages = pages(folder);
        NameManager names = new NameManager();
        names.lookupOrCreate(new QName("urn:t", "a"));
        names.lookupOrCreate(new QName("urn:t", "b"));
        names.storeDictonary(pages);
        NameManager loaded = new NameManager();
        loaded.loadDictonary(pages);
        // After the two stored names, the loaded dictionary gives the new name id 2.
        assertEquals(2, loaded.lookupOrCreate(new QName("urn:t", "c")));
        pages.close();
    }

    /** A file page manager of one message in the folder, writing without a thread. */
    private static FilePageManager pages(File folder) throws Exception {
        Properties props = new Properties();
        // Pages go to the test's folder, and writes happen in the calling thread.
        props.setProperty("PAGEDIRECTORY", folder.getPath());
        props.setProperty("THREADED", "false");
        FilePageManager pages = new FilePageManager();
        // Metadata for one message with id "PG:t" and the paged type; false opens it for writing.
        pages.initialize(new MessageMetaData("PG:t", PagedStores.TYPE, null, null, null), props, false);
        return pages;
    }

    private static BinaryPage page(int id, int value) throws Exception {
        // A page of the given id holding the value as its first byte, which loadPage reads back
        // from getPageData()[0].
        BinaryPage page = new BinaryPage(id, (short) 0);
        page.writeByte((byte) value);
        return page;
    }
}
