// Stand-in for the server platform's class emds.util.xml.XML10To11Stream.
package emds.util.xml;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Passes an XML document through unchanged, except that an XML declaration of version 1.0 at its
 * start is rewritten to version 1.1 (so a parser accepts the characters only XML 1.1 allows).
 * The rewrite keeps the byte length. UTF-8 (with or without BOM), other ASCII-compatible
 * encodings and UTF-16 (either byte order) are recognised.
 */
public class XML10To11Stream extends FilterInputStream {

    private static final int HEAD_LIMIT = 512;

    private static final Pattern VERSION_1_0 = Pattern.compile("^<\\?xml\\s+version\\s*=\\s*([\"'])1\\.0\\1");

    private boolean headChecked;
    private boolean replaced;

    public XML10To11Stream(InputStream in) {
        super(in);
    }

    /** True once the stream's declaration has been rewritten from 1.0 to 1.1. */
    public boolean hasReplacedVersionTag() {
        return replaced;
    }

    @Override
    public int read() throws IOException {
        checkHead();
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        checkHead();
        return in.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        checkHead();
        return in.skip(n);
    }

    @Override
    public int available() throws IOException {
        checkHead();
        return in.available();
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized void mark(int readlimit) {
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    /** Reads the head (up to the first '>'), patches the version and puts the head back in front. */
    private void checkHead() throws IOException {
        if (headChecked) {
            return;
        }
        headChecked = true;
        byte[] head = new byte[HEAD_LIMIT];
        int count = 0;
        boolean closed = false;
        while (count < HEAD_LIMIT && !closed) {
            int n = in.read(head, count, HEAD_LIMIT - count);
            if (n < 0) {
                break;
            }
            for (int i = count; i < count + n; i++) {
                if (head[i] == '>') {
                    closed = true;
                }
            }
            count += n;
        }
        patchVersion(head, count);
        in = new SequenceInputStream(new ByteArrayInputStream(head, 0, count), in);
    }

    private void patchVersion(byte[] head, int count) {
        int offset = 0;
        int width = 1;
        int lowByte = 0;
        if (count >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
            offset = 3;
        } else if (count >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
            offset = 2; width = 2; lowByte = 1;
        } else if (count >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
            offset = 2; width = 2; lowByte = 0;
        } else if (count >= 2 && head[0] == 0 && head[1] == '<') {
            width = 2; lowByte = 1;
        } else if (count >= 2 && head[0] == '<' && head[1] == 0) {
            width = 2; lowByte = 0;
        }
        StringBuilder text = new StringBuilder();
        for (int pos = offset; pos + width <= count; pos += width) {
            int highByte = width == 2 ? head[pos + 1 - lowByte] : 0;
            text.append(highByte == 0 ? (char) (head[pos + lowByte] & 0xFF) : '\uFFFD');
        }
        Matcher matcher = VERSION_1_0.matcher(text);
        if (matcher.find()) {
            // the last character of the match is the quote, the one before it the '0' of "1.0"
            int zeroChar = matcher.end() - 2;
            head[offset + zeroChar * width + lowByte] = '1';
            replaced = true;
        }
    }
}
