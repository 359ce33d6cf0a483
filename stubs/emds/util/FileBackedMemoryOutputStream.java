// Stand-in for the server platform's class emds.util.FileBackedMemoryOutputStream.
package emds.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Keeps written bytes in memory up to a limit; beyond it everything goes to a temporary file.
 * After close() the content can be read back with getInputStream(); release() deletes the file.
 */
public class FileBackedMemoryOutputStream extends OutputStream {

    private final int memoryLimit;
    private final File directory;

    private ByteArrayOutputStream memory = new ByteArrayOutputStream();
    private File tempFile;
    private OutputStream fileOut;
    private long count;
    private boolean closed;

    /**
     * @param memoryLimit bytes kept in memory before spilling to a file
     * @param directory folder for the temporary file, or null for the system's temp folder
     */
    public FileBackedMemoryOutputStream(int memoryLimit, File directory) {
        this.memoryLimit = memoryLimit;
        this.directory = directory;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public synchronized void write(byte[] data, int offset, int length) throws IOException {
        if (closed) {
            throw new IOException("stream is closed");
        }
        if (fileOut == null && count + length > memoryLimit) {
            spill();
        }
        if (fileOut != null) {
            fileOut.write(data, offset, length);
        } else {
            memory.write(data, offset, length);
        }
        count += length;
    }

    private void spill() throws IOException {
        tempFile = File.createTempFile("msgdata", ".tmp", directory);
        fileOut = new BufferedOutputStream(new FileOutputStream(tempFile));
        memory.writeTo(fileOut);
        memory = null;
    }

    @Override
    public synchronized void flush() throws IOException {
        if (fileOut != null) {
            fileOut.flush();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        if (fileOut != null) {
            fileOut.close();
        }
    }

    /** The number of bytes written. */
    public synchronized long getCount() {
        return count;
    }

    /** A new stream over everything written; only after close(). */
    public synchronized InputStream getInputStream() throws IOException {
        if (!closed) {
            throw new IOException("stream must be closed before it is read back");
        }
        if (tempFile != null) {
            return new BufferedInputStream(new FileInputStream(tempFile));
        }
        if (memory == null) {
            throw new IOException("stream has been released");
        }
        return new ByteArrayInputStream(memory.toByteArray());
    }

    /** Closes the stream and drops its content: the memory buffer and the temporary file. */
    public synchronized void release() throws IOException {
        close();
        memory = null;
        if (tempFile != null) {
            File file = tempFile;
            tempFile = null;
            Files.deleteIfExists(file.toPath());
        }
    }
}
