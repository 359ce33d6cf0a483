/*
 * Checks that property changes made to a persistent message after it is built are written at
 * commit and that changes rolled back are not. Each test starts a store, works in successive
 * persistent contexts opened by context(...) and ended by commit or rollback, and always closes
 * each context in a finally block. A later context looks the message up again by its reference to
 * see what the database really holds. The second test also keeps one properties object across
 * contexts to check that a removal is saved again after a failed commit.
 */
package emds.epi.impl.messagestore.persistent;

import static emds.epi.impl.messagestore.StoreTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.messagestore.MessageStoreImpl;

/** J14: properties of a persistent message changed after it was built, saved at commit. */
class DurableMessagePropertiesTest {

    /**
     * Started by each test and stopped in tearDown.
     */
    private MessageStoreImpl store;

    @AfterEach
    void tearDown() {
        stop(store);
    }

    /** A persistent message with the given initial properties, built from a stream. */
    private Message build(Map<String, String> initial) throws Exception {
        // The final false asks for a builder without mass data; on a factory configured for mass
        // data such a request yields null (see PersistentMessageFactoryTest).
        MessageStreamBuilder builder = store.getMessageBuilder(new QName("urn:j14", "doc"), initial,
                MessageStreamBuilder.class, false);
        builder.buildMessageContentFromXMLStream(new ByteArrayInputStream("<doc/>".getBytes(StandardCharsets.UTF_8)));
        // The builder is not closed here; the message stays open in the caller's context until
        // commit.
        return builder.getMessage();
    }

    MessageProperties properties(String reference) throws Exception {
        return store.getMessageByReference(reference).getProperties();
    }

    @Test
    void changesAfterTheBuildAreSavedAtCommitAndRolledBackChangesAreNot() throws Exception {
        store = start();
        String reference;
        RuntimeContextHandle handle = context(QualityOfService.PERSISTENT);
        try {
            Map<String, String> initial = new HashMap<String, String>();
            initial.put("kept", "1");
            initial.put("changed", "2");
            initial.put("removed", "3");
            Message message = build(initial);
            reference = message.getMessageID();
            // These changes come after the build and before commit, so only the save at commit can
            // store them.
            message.getProperties().put("changed", "two");
            message.getProperties().remove("removed");
            // A 2000-character value; the check in the third context reads back only its first
            // 1023 characters.
            message.getProperties().put("added", "x".repeat(2000));
            handle.commit();
        } finally {
            handle.close();
        }

        // Second context: changes to the committed properties that are then rolled back.
        handle = context(QualityOfService.PERSISTENT);
        try {
            MessageProperties properties = properties(reference);
            properties.put("kept", "rolled back");
            properties.remove("changed");
            handle.rollback();
        } finally {
            handle.close();
        }

        // Third context: a fresh lookup shows the state after the first commit, untouched by the
        // rollback.
        handle = context(QualityOfService.PERSISTENT);
        try {
            MessageProperties properties = properties(reference);
            assertEquals("1", properties.get("kept"));
            assertEquals("two", properties.get("changed"));
            assertFalse(properties.containsKey("removed"));
            // The stored value is cut to 1023 characters, so "x" repeated 2000 times comes back as
            // "x" repeated 1023 times.
            assertEquals("x".repeat(1023), properties.get("added"));
        } finally {
            handle.close();
        }
    }

    /** A save that fails after its deletes is rolled back with them; the next save deletes again. */
    @Test
    void removalSurvivesAFailedSave() throws Exception {
        store = start();
        String reference;
        RuntimeContextHandle handle = context(QualityOfService.PERSISTENT);
        try {
            Map<String, String> initial = new HashMap<String, String>();
            initial.put("removed", "1");
            reference = build(initial).getMessageID();
            handle.commit();
        } finally {
            handle.close();
        }

        // A 300-character key makes the save at commit fail with a TechnicalException after the
        // deletes have already run.
        String tooLongKey = "k".repeat(300);
        MessageProperties properties;
        handle = context(QualityOfService.PERSISTENT);
        try {
            properties = properties(reference);
            properties.remove("removed");
            properties.put(tooLongKey, "x");
            // The failing commit rolls back the delete of "removed" along with the rest of the
            // save.
            assertThrows(TechnicalException.class, handle::commit);
        } finally {
            handle.close();
        }

        handle = context(QualityOfService.PERSISTENT);
        try {
            // The same properties object is reused, so "removed" is still marked as removed and
            // the next save must delete it again.
            properties.remove(tooLongKey);
            handle.commit();
            assertFalse(properties.containsKey("removed"));
        } finally {
            handle.close();
        }
        handle = context(QualityOfService.PERSISTENT);
        try {
            // A fresh lookup confirms that the delete reached the database.
            assertFalse(properties(reference).containsKey("removed"));
        } finally {
            handle.close();
        }
    }
}
