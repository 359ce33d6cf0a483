/*
 * Tests every configured persistent content writer together with StdContentReader, and the
 * reader's handling of input channel types. startWith writes the writer class, COMPRESS and extra
 * writer properties into the configuration and starts the store. storeAndReadBack writes a large
 * XML message in a persistent context, checks how many files the temp folder holds during the
 * write and that the content is not cached, and then reads it back from the database. The other
 * tests cover a missing temp path, a rollback that must clear both cache and storage, and the
 * reader's input channel types.
 */
package emds.epi.impl.messagestore.persistent;

import static emds.epi.impl.messagestore.StoreTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Random;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.ContentReader;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.messagestore.MessageStoreImpl;

/** J13: every content writer with StdContentReader, chosen by configuration, read back from the database. */
class ContentWriterTest {

    /**
     * Random text: even compressed it is larger than the content cache takes, so every read goes
     * to the database.
     */
    static final String TEXT = Base64.getEncoder().encodeToString(randomBytes(1_200_000));
    /**
     * 1,200,000 random bytes become 1,600,000 Base64 characters, wrapped in one element.
     */
    static final byte[] XML = ("<data xmlns=\"urn:j13\">" + TEXT + "</data>").getBytes(StandardCharsets.UTF_8);

    /**
     * A new temporary folder for each test, passed to the writers as TEMPPATH.
     */
    @TempDir
    Path temp;

    private MessageStoreImpl store;

    @AfterEach
    void tearDown() {
        stop(store);
    }

    static byte[] randomBytes(int length) {
        byte[] data = new byte[length];
        // The fixed seed gives the same bytes on every run, so TEXT is the same each time.
        new Random(13).nextBytes(data);
        return data;
    }

    static void property(Element parent, String name, String value) {
        Element property = parent.getOwnerDocument().createElement("property");
        property.setAttribute("name", name);
        property.setAttribute("value", value);
        parent.appendChild(property);
    }

    /** The store with this writer; COMPRESS goes to the writer and the reader alike. */
    static MessageStoreImpl startWith(String writer, boolean compress, String... writerProperties) throws Exception {
        Document config = configDocument();
        Element writerElement = element(config, "contentWriter");
        // The writer name is resolved in this test's package, for example StdContentWriter becomes
        // the class of that name in this package.
        writerElement.setAttribute("class", ContentWriterTest.class.getPackageName() + "." + writer);
        property(writerElement, "COMPRESS", String.valueOf(compress));
        property(element(config, "contentReader"), "COMPRESS", String.valueOf(compress));
        // The extra properties come in name-value pairs; an odd count would fail on the missing
        // value.
        for (int i = 0; i < writerProperties.length; i += 2) {
            property(writerElement, writerProperties[i], writerProperties[i + 1]);
        }
        return start(config);
    }

    /**
     * Stores XML and reads it back; tempFiles is what the temp folder holds while the content is
     * written. Closing the context rolls back, so the large messages do not stay in the database.
     */
    void storeAndReadBack(int tempFiles) throws Exception {
        RuntimeContextHandle handle = context(QualityOfService.PERSISTENT);
        try {
            MessageStreamBuilder builder = store.getMessageBuilder(new QName("urn:j13", "data"), null,
                    MessageStreamBuilder.class, false);
            builder.buildMessageContentFromXMLStream(new ByteArrayInputStream(XML));
            // Counted after building but while the builder is still open, when a file-backed
            // writer still holds its file.
            assertEquals(tempFiles, temp.toFile().list().length);
            String reference = builder.getMessage().getMessageID();
            builder.close();
            // No cache entry, so the read that follows must go to the database.
            assertNull(MessageContentCache.getCachedData(reference));
            Message message = store.getMessageByReference(reference);
            // The text read back must equal the whole of what was written.
            assertEquals(TEXT, message.getContent(DOMRepresentation.class).getDocument().getDocumentElement().getTextContent());
        } finally {
            handle.close();
        }
    }

    /** MEMSIZE and TEMPPATH are read by the file-backed writer only; COMPRESS is the base class's, tried once. */
    @ParameterizedTest
    @CsvSource({"StdContentWriter, false, 1024, 0", "StdContentWriter, true, 1024, 0",
            "StdContentWriterJDBC30, false, 1024, 0", "DB2ContentWriter, false, 1024, 0",
            "InformixContentWriter, false, 1024, 0", "StdFileBackedContentWriter, false, 4096, 0",
            "StdFileBackedContentWriter, false, 1, 1"})
    void writerStoresWhatTheReaderReads(String writer, boolean compress, String memsize, int tempFiles) throws Exception {
        store = startWith(writer, compress, "MEMSIZE", memsize, "TEMPPATH", temp.toString());
        storeAndReadBack(tempFiles);
        // The temp folder is empty again once the context is closed.
        assertEquals(0, temp.toFile().list().length);
    }

    @Test
    void fileBackedWriterNeedsAnExistingTempPath() throws Exception {
        // The temp path points at a subfolder that is never created.
        store = startWith("StdFileBackedContentWriter", false, "TEMPPATH", new File(temp.toFile(), "missing").getPath());
        RuntimeContextHandle handle = context(QualityOfService.PERSISTENT);
        try {
            // The missing folder is reported as soon as a builder is asked for, before any content
            // is written.
            assertThrows(TechnicalException.class, () -> store.getMessageBuilder(new QName("urn:j13", "data"), null,
                    MessageStreamBuilder.class, false));
        } finally {
            handle.close();
        }
    }

    @Test
    void rolledBackMessageIsNeitherCachedNorStored() throws Exception {
        store = start();
        String reference;
        RuntimeContextHandle handle = context(QualityOfService.PERSISTENT);
        try {
            MessageStreamBuilder builder = store.getMessageBuilder(new QName("urn:j13", "data"), null,
                    MessageStreamBuilder.class, false);
            builder.buildMessageContentFromXMLStream(new ByteArrayInputStream("<data/>".getBytes(StandardCharsets.UTF_8)));
            reference = builder.getMessage().getMessageID();
            // A small message is in the content cache right after it is built.
            assertNotNull(MessageContentCache.getCachedData(reference));
            handle.rollback();
        } finally {
            handle.close();
        }
        // After the rollback its cache entry is gone as well.
        assertNull(MessageContentCache.getCachedData(reference));
        handle = context(QualityOfService.PERSISTENT);
        try {
            // In a new context the rolled-back message is not available.
            assertFalse(store.isMessageAvailable(reference));
            // Looking it up throws TechnicalException instead of returning null.
            assertThrows(TechnicalException.class, () -> store.getMessageByReference(reference));
        } finally {
            handle.close();
        }
    }

    /** The reader serves every channel type it reports supported, and refuses a narrower one. */
    @Test
    void readerServesInputStreamAndItsSupertypesOnly() throws Exception {
        store = start();
        RuntimeContextHandle handle = context(QualityOfService.PERSISTENT);
        try {
            String reference = xmlMessage(store, new QName("urn:j13", "data"), "<data/>").getMessageID();
            // The cast to PersistentMessageFactory gives access to the content reader for one
            // message.
            ContentReader reader = ((PersistentMessageFactory) store.getMessageFactoryForPrefix("DB")).getContentReader(reference);
            // Closeable is a supertype of InputStream, so it is supported and an InputStream is
            // returned.
            assertTrue(reader.supportsInputChannel(Closeable.class));
            assertInstanceOf(InputStream.class, reader.getInputChannel(Closeable.class));
            // ByteArrayInputStream is narrower than InputStream, so it is not supported and asking
            // for it throws ConfigurationException.
            assertFalse(reader.supportsInputChannel(ByteArrayInputStream.class));
            assertThrows(ConfigurationException.class, () -> reader.getInputChannel(ByteArrayInputStream.class));
            // The reader is finished before the context is closed.
            reader.finish();
        } finally {
            handle.close();
        }
    }
}
