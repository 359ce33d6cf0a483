// Stand-in for the server platform's class emds.util.StreamHelper.
package emds.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

public final class StreamHelper {

    private static final int BUFFER_SIZE = 8192;

    private StreamHelper() {
    }

    /** Copies in to its end into out and flushes out; neither stream is closed. */
    public static void copyToStream(InputStream in, OutputStream out) throws IOException {
        copyToStreamLong(in, out);
    }

    /** Copies in to its end into out, flushes out and returns the number of bytes copied. */
    public static long copyToStreamLong(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            count += n;
        }
        out.flush();
        return count;
    }

    /** Reads exactly length bytes; an earlier end of stream throws EOFException. */
    public static byte[] read(InputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("negative length: " + length);
        }
        byte[] data = new byte[length];
        int offset = 0;
        while (offset < length) {
            int n = in.read(data, offset, length - offset);
            if (n < 0) {
                throw new EOFException("stream ended after " + offset + " of " + length + " bytes");
            }
            offset += n;
        }
        return data;
    }

    /** Writes four bytes, high byte first. */
    public static void writeInt(OutputStream out, int value) throws IOException {
        out.write((value >>> 24) & 0xFF);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    /** Reads four bytes, high byte first; EOFException at the end of the stream. */
    public static int readInt(InputStream in) throws IOException {
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();
        int b4 = in.read();
        if ((b1 | b2 | b3 | b4) < 0) {
            throw new EOFException();
        }
        return (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
    }

    /** Writes the UTF-8 byte count (-1 for null) followed by the UTF-8 bytes. */
    public static void writeString(OutputStream out, String value) throws IOException {
        if (value == null) {
            writeInt(out, -1);
            return;
        }
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        writeInt(out, data.length);
        out.write(data);
    }

    /** Reads a string written by writeString; null comes back as null. */
    public static String readString(InputStream in) throws IOException {
        int length = readInt(in);
        if (length == -1) {
            return null;
        }
        if (length < 0) {
            throw new IOException("invalid string length: " + length);
        }
        return new String(read(in, length), StandardCharsets.UTF_8);
    }

    /**
     * Inflates exactly one gzip member (RFC 1952) from in into buffer and returns the number of
     * bytes it held. Unlike GZIPInputStream it stops at the end of that member, so a following
     * member is not read into the buffer. Bytes of the stream after the member may have been
     * consumed. A member larger than the buffer throws IOException.
     */
    public static int readByteArrayAsZip(InputStream in, byte[] buffer) throws IOException {
        CRC32 crc = new CRC32();
        readGzipHeader(in);
        Inflater inflater = new Inflater(true);
        try {
            byte[] input = new byte[BUFFER_SIZE];
            byte[] probe = new byte[1];
            int filled = 0;
            int inputLength = 0;
            while (!inflater.finished()) {
                if (inflater.needsInput()) {
                    int n = in.read(input);
                    if (n < 0) {
                        throw new EOFException("unexpected end of gzip data");
                    }
                    inflater.setInput(input, 0, n);
                    inputLength = n;
                }
                int n;
                if (filled < buffer.length) {
                    n = inflater.inflate(buffer, filled, buffer.length - filled);
                    crc.update(buffer, filled, n);
                    filled += n;
                } else {
                    n = inflater.inflate(probe);
                    if (n > 0) {
                        throw new IOException("gzip data larger than the buffer of " + buffer.length + " bytes");
                    }
                }
                if (n == 0 && inflater.needsDictionary()) {
                    throw new ZipException("gzip data needs a preset dictionary");
                }
            }
            // trailer: CRC-32 and size, little-endian; its first bytes may be the unread tail of
            // the last input chunk
            byte[] trailer = new byte[8];
            int remaining = inflater.getRemaining();
            int fromInput = Math.min(remaining, 8);
            System.arraycopy(input, inputLength - remaining, trailer, 0, fromInput);
            if (fromInput < 8) {
                byte[] rest = read(in, 8 - fromInput);
                System.arraycopy(rest, 0, trailer, fromInput, rest.length);
            }
            if (littleEndianInt(trailer, 0) != (int) crc.getValue()) {
                throw new ZipException("gzip CRC mismatch");
            }
            if (littleEndianInt(trailer, 4) != (int) inflater.getBytesWritten()) {
                throw new ZipException("gzip size mismatch");
            }
            return filled;
        } catch (DataFormatException e) {
            throw new ZipException("invalid gzip data: " + e.getMessage());
        } finally {
            inflater.end();
        }
    }

    private static void readGzipHeader(InputStream in) throws IOException {
        int id1 = in.read();
        if (id1 < 0) {
            throw new EOFException("no gzip member");
        }
        int id2 = readByte(in);
        if (id1 != 0x1f || id2 != 0x8b) {
            throw new ZipException("not in gzip format");
        }
        if (readByte(in) != 8) {
            throw new ZipException("unsupported gzip compression method");
        }
        int flags = readByte(in);
        read(in, 6); // modification time, extra flags, operating system
        if ((flags & 4) != 0) { // FEXTRA
            int length = readByte(in) | (readByte(in) << 8);
            read(in, length);
        }
        if ((flags & 8) != 0) { // FNAME
            skipZeroTerminated(in);
        }
        if ((flags & 16) != 0) { // FCOMMENT
            skipZeroTerminated(in);
        }
        if ((flags & 2) != 0) { // FHCRC
            read(in, 2);
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("unexpected end of gzip header");
        }
        return b;
    }

    private static void skipZeroTerminated(InputStream in) throws IOException {
        while (readByte(in) != 0) {
            // skip
        }
    }

    private static int littleEndianInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
    }
}
