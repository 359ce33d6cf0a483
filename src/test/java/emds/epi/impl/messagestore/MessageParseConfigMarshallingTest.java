/*
 * Checks that MessageParseConfigMarshalling writes a parsing descriptor (an owner scenario plus
 * its serialization configuration) to a stream and reads it back with every field intact. It also
 * checks that the reader stops at the end of the descriptor. A serializer type name with no
 * handler must fail in both directions, and the write must fail before anything reaches the
 * stream.
 */
package emds.epi.impl.messagestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.message.DelayeMessageParsingDescriptor;
import emds.util.StreamHelper;

public class MessageParseConfigMarshallingTest {

    /** J30 */
    @Test
    void descriptorIsWrittenAndReadBackEqual() throws Exception {
        MessageSerializationConfig config = new MessageSerializationConfig();
        config.setSerializerTypeName("XML");
        config.setEncodingMode(3);
        config.setParseMode(2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The descriptor is written first, so everything after it in the buffer belongs to the
        // caller and not to the marshaller.
        MessageParseConfigMarshalling.getInstance().writeToExternal(new DelayeMessageParsingDescriptor("orders", config), out);
        // These trailing bytes act as a marker: if the reader consumed more than the descriptor,
        // they would be missing at the last assertion.
        out.write(new byte[] { 'd', 'a', 't', 'a' });

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        DelayeMessageParsingDescriptor read = MessageParseConfigMarshalling.getInstance().readFromExternal(in);
        assertEquals("orders", read.getOwnerScenario());
        assertEquals("XML", read.getConfiguration().getSerializerTypeName());
        assertEquals(3, read.getConfiguration().getEncodingMode());
        assertEquals(2, read.getConfiguration().getParseMode());
        // All four marker bytes must still be unread, so readFromExternal takes exactly the bytes
        // that writeToExternal produced.
        assertEquals("data", new String(in.readAllBytes(), "US-ASCII"));
    }

    /** A serializer type without a handler is refused on writing (before any byte) and on reading. */
    @Test
    void unknownSerializerTypeIsRefused() throws Exception {
        MessageSerializationConfig config = new MessageSerializationConfig();
        config.setSerializerTypeName("UNKNOWN");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertThrows(TechnicalException.class, () -> MessageParseConfigMarshalling.getInstance()
                .writeToExternal(new DelayeMessageParsingDescriptor("orders", config), out));
        // An empty buffer shows the type name is checked before the first byte is written, so a
        // refused write leaves the stream untouched.
        assertEquals(0, out.size());

        // The descriptor is built by hand: a leading zero byte, the owner name and the type name
        // in StreamHelper's string format, then two zero bytes. The reader therefore meets the
        // unknown type name just as it would in a real stream.
        out.write(0);
        StreamHelper.writeString(out, "orders");
        StreamHelper.writeString(out, "UNKNOWN");
        out.write(new byte[] { 0, 0 });
        assertThrows(TechnicalException.class, () -> MessageParseConfigMarshalling.getInstance()
                .readFromExternal(new ByteArrayInputStream(out.toByteArray())));
    }
}
