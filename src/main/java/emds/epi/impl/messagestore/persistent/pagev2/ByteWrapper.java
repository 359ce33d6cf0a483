/*
 * Encodes and decodes ints and longs in byte arrays in big-endian order, most significant byte
 * first, at a given offset. Callers must leave 4 or 8 bytes of room after that offset.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

public class ByteWrapper {

    /**
     * Example: 0x01020304 at offset 0 gives the bytes 01 02 03 04.
     */
    static void writeInt(byte[] array, int offset, int data) {
        array[offset + 0] = (byte) ((data & 0xff000000) >> 24);
        array[offset + 1] = (byte) ((data & 0x00ff0000) >> 16);
        array[offset + 2] = (byte) ((data & 0x0000ff00) >> 8);
        array[offset + 3] = (byte) ((data & 0x000000ff));
    }

    static void writeLong(byte[] array, int offset, long data) {
        array[offset + 0] = (byte) ((data & 0xff00000000000000L) >> 56);
        array[offset + 1] = (byte) ((data & 0x00ff000000000000L) >> 48);
        array[offset + 2] = (byte) ((data & 0x0000ff0000000000L) >> 40);
        array[offset + 3] = (byte) ((data & 0x000000ff00000000L) >> 32);

        array[offset + 4] = (byte) ((data & 0x00000000ff000000L) >> 24);
        array[offset + 5] = (byte) ((data & 0x0000000000ff0000L) >> 16);
        array[offset + 6] = (byte) ((data & 0x000000000000ff00L) >> 8);
        array[offset + 7] = (byte) ((data & 0x00000000000000ffL));
    }

    static long readLong(byte[] array, int offset) {
        // Masking with 0xff undoes the sign extension of each byte, so a byte 0xFF adds 255 rather
        // than -1.
        long val = array[offset + 0] & 0xff;
        val = val << 8 | (array[offset + 1] & 0xff);
        val = val << 8 | (array[offset + 2] & 0xff);
        val = val << 8 | (array[offset + 3] & 0xff);
        val = val << 8 | (array[offset + 4] & 0xff);
        val = val << 8 | (array[offset + 5] & 0xff);
        val = val << 8 | (array[offset + 6] & 0xff);
        val = val << 8 | (array[offset + 7] & 0xff);
        return val;
    }

    static int readInt(byte[] array, int offset) {
        // The first byte needs no mask because shifting by 24 drops its sign-extended upper bits;
        // the other bytes are masked for the same reason as in readLong.
        return array[offset + 0] << 24 | (array[offset + 1] & 0xff) << 16 | (array[offset + 2] & 0xff) << 8 | (array[offset + 3] & 0xff);
    }
}
