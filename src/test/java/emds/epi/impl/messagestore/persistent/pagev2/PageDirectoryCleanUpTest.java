/*
 * Tests the removal of paged messages and the emptying of the page folder target/pages, and builds
 * a union and a split of paged messages. Paged messages come from PagedStores.store. The helpers
 * files and writerThreads count, in turn, the page files of one message and the live threaded
 * writers, so a test can check that removal leaves neither behind.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.messagestore.MessageStoreImpl;
import emds.epi.impl.messagestore.MessageUnion;
import emds.epi.impl.messagestore.StoreTestSupport;
import emds.epi.impl.messagestore.persistent.PersistentMessageFactory;
import emds.epi.impl.messagestore.scriptlet.MessageSplit;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.example.MessageStoreExample;

import java.io.File;
import java.util.HashMap;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/** J26: removal of paged messages, the page folder clean-up, union and split of paged messages. */
class PageDirectoryCleanUpTest {

    static final String XML = "<order id=\"1\" xmlns=\"urn:t\"><item n=\"a\">x</item>y<item/></order>";
    /**
     * The folder the paged stores of this test write their pages to.
     */
    static final File PAGES = new File("target/pages");

    @Test
    void removeMessageRemovesPagesAndMetadata() throws Exception {
        MessageStoreImpl store = StoreTestSupport.start();
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            String reference = PagedStores.store(store, XML);
            PersistentMessageFactory factory = (PersistentMessageFactory) store.getMessageFactory(reference);
            // Importing a paged message into its own factory makes a copy whose id is the
            // reference plus "/imp".
            String copy = factory.importMessage(store.getMessageByReference(reference));
            assertEquals(reference + "/imp", copy);
            assertTrue(factory.isMessageImported(reference));
            // Counted before the removals, so each removal must end any writer thread it had
            // started.
            int writers = writerThreads();
            // Both the original and its copy must lose every page file, their availability and
            // their .meta file.
            for (String id : new String[] {reference, copy}) {
                assertTrue(files(id) > 0);
                factory.removeMessage(id);
                assertEquals(0, files(id));
                assertFalse(factory.isMessageAvailable(id));
                assertFalse(new File(PAGES, FileContentHelper.normalizeName(id) + ".meta").exists());
            }
            assertEquals(writers, writerThreads());
            // Removing an id a second time does not throw.
            factory.removeMessage(reference);
        } finally {
            handle.close();
            StoreTestSupport.stop(store);
        }
    }

    @Test
    void shutdownAndCleanUpEmptyThePageFolder() throws Exception {
        MessageStoreImpl store = StoreTestSupport.start();
        try {
            PagedStores.store(store, XML);
            // A deploy notification leaves existing pages in place.
            new PageDirectoryCleanUp().notifyServerAction("DEPLOY", new HashMap<String, Object>(), new DeploymentManager());
            assertTrue(PAGES.list().length > 0);
            // Stopping the store empties the page folder, and cleanUp does the same for pages
            // stored later.
            MessageStoreExample.stop(store);
            assertEquals(0, PAGES.list().length);
            PagedStores.store(store, XML);
            PageDirectoryCleanUp.cleanUp();
            assertEquals(0, PAGES.list().length);
        } finally {
            StoreTestSupport.stop(store);
        }
    }

    @Test
    void unionAndSplitOfPagedMessages() throws Exception {
        MessageStoreImpl store = StoreTestSupport.start();
        String first = PagedStores.store(store, XML);
        String second = PagedStores.store(store, "<order xmlns=\"urn:t\"/>");
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            Message union = MessageUnion.combineMessage(new QName("urn:t", "all"), new Message[] {
                store.getMessageByReference(first), store.getMessageByReference(second)}, true);
            // A union made with true is paged, so its id has the "PG:" prefix.
            assertTrue(union.getMessageID().startsWith("PG:"));
            // In the union each inner order loses its own xmlns, which the enclosing all element
            // already declares.
            assertEquals("<all xmlns=\"urn:t\">" + XML.replace(" xmlns=\"urn:t\"", "") + "<order/></all>",
                    PagedStores.xml(union));
            // Split with true gives back the two orders, the first as mass data and with its XML
            // unchanged.
            MessageList parts = MessageSplit.splitMessage(union, true);
            assertEquals(2, parts.size());
            assertTrue(parts.get(0).isMassData());
            assertEquals(XML, PagedStores.xml(parts.get(0)));
            assertEquals("<order xmlns=\"urn:t\"/>", PagedStores.xml(parts.get(1)));
            handle.commit();
        } finally {
            handle.close();
            StoreTestSupport.stop(store);
        }
    }

    /** Page files of the message (FileHelper keeps ':' and turns '/' into '_'). */
    private static int files(String id) {
        // Page file names are the id with '/' turned into '_', then '_' and a digit; copy
        // "PG:7/imp" matches "PG:7_imp_0".
        String name = id.replace('/', '_') + "_";
        return PAGES.list((dir, file) -> file.startsWith(name) && Character.isDigit(file.charAt(name.length()))).length;
    }

    private static int writerThreads() {
        // Only threads whose class name ends with "$ThreadedWriter" are counted.
        return (int) Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().endsWith("$ThreadedWriter")).count();
    }
}
