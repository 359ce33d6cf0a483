/*
 * Stores the pages of one message in a local data file as gzip blocks appended at its end, with a
 * side file that maps "pageId/type" keys to file offsets. initialize opens the data file and loads
 * that map if it exists. writePageDirect appends a block and records its offset, and readDirect
 * looks up the offset, seeks and decompresses into the page buffer. Both inner streams read and
 * write the RandomAccessFile at its current position, so every use is preceded by a seek. The map
 * lives in memory and reaches disk only through intflush, which flush and close call.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.server.message.MessageMetaData;
import emds.util.StreamHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

public class BlobFileManager extends PageManagerBase implements PageManager {

    public static final String FILE_ENDING_DATA = ".opd";
    public static final String FILE_ENDING_MAP = ".opm";

    /**
     * Key is the page id and type joined by "/", e.g. "5/1"; value is the byte offset of that
     * page's latest gzip block in the data file.
     */
    private Map<String, Long> pageMap = new HashMap<String, Long>();
    /**
     * Set on each new offset so that intflush rewrites the map file only after a change.
     */
    private boolean pageMapChanged = false;

    private RandomAccessFile dataFile;

    private File outputDirectory;
    private File pageMapFile;
    private String fileName;
    private RandomFileOutputStream fileOutput = new RandomFileOutputStream();
    private RandomFileInputStream fileInput = new RandomFileInputStream();

    private class RandomFileInputStream extends InputStream {

        @Override
        public int read() throws IOException {
            return dataFile.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            return dataFile.read(b);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return dataFile.read(b, off, len);
        }
    }

    private class RandomFileOutputStream extends OutputStream {

        @Override
        public void write(int b) throws IOException {
            dataFile.writeByte(b);
        }

        @Override
        public void write(byte[] b) throws IOException {
            dataFile.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            dataFile.write(b, off, len);
        }
    }

    @Override
    public void initialize(MessageMetaData metaData, Properties props, boolean isReadOnly) throws IOException {
        super.initializeBase(metaData, props, isReadOnly);

        if (props.containsKey("PAGEDIRECTORY")) {
            this.outputDirectory = new File(props.getProperty("PAGEDIRECTORY"));
        } else {
            this.outputDirectory = new File(".");
        }

        // the message id might contain characters we do not support in files.
        // create an adjusted message id where we replace everything that is not
        // a-z, A-Z or 0-9
        fileName = adjustMessageIdentifier(messageIdentifier);

        // Mode "rwd" makes every content write reach the storage device before the call returns.
        this.dataFile = new RandomAccessFile(new File(outputDirectory, fileName + FILE_ENDING_DATA), "rwd");
        pageMapFile = new File(outputDirectory, fileName + FILE_ENDING_MAP);
        if (pageMapFile.exists()) {
            readPageMap();
        }
    }

    /**
     * File layout, as intflush writes it: an int entry count, then for each entry a UTF key and a
     * long offset.
     */
    private void readPageMap() throws IOException {
        FileInputStream fIn = new FileInputStream(pageMapFile);
        DataInputStream dIn = new DataInputStream(fIn);
        try {
            int size = dIn.readInt();
            while (size > 0) {
                String key = dIn.readUTF();
                long value = dIn.readLong();
                pageMap.put(key, value);
                size--;
            }
        } finally {
            dIn.close();
        }
    }

    /**
     * Example: "a.b/c" becomes "a_b_c"; the length is kept and each character outside ASCII
     * letters and digits turns into an underscore.
     */
    private static String adjustMessageIdentifier(String messageIdentifier) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < messageIdentifier.length(); i++) {
            final char c = messageIdentifier.charAt(i);
            if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c >= 'A' && c <= 'Z') {
                builder.append(c);
            } else {
                builder.append('_');
            }
        }
        return builder.toString();
    }

    @Override
    public boolean readDirect(BinaryPage toLoad) throws IOException {
        long offset = getPageOffset(toLoad.getId(), toLoad.getType());
        // -1 means the key was never written; the caller gets false and the page is left
        // untouched.
        if (offset == -1) {
            return false;
        }
        dataFile.seek(offset);
        // The inner input stream reads from the seeked position, and the count that
        // readByteArrayAsZip returns becomes the page's fill size.
        toLoad.setFillSize(StreamHelper.readByteArrayAsZip(fileInput, toLoad.getPageData()));
        return true;
    }

    /**
     * Rewrites the whole map file from the in-memory map; it does nothing when no offset has
     * changed since the last write.
     */
    public void intflush() throws IOException {
        if (pageMapChanged == true) {
            FileOutputStream fOut = new FileOutputStream(new File(outputDirectory, fileName + FILE_ENDING_MAP));
            DataOutputStream dOut = new DataOutputStream(fOut);
            dOut.writeInt(pageMap.size());
            Iterator<Entry<String, Long>> iter = pageMap.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, Long> entry = iter.next();
                dOut.writeUTF(entry.getKey());
                dOut.writeLong(entry.getValue());
            }
            dOut.flush();
            dOut.close();
            pageMapChanged = false;
        }
    }

    /**
     * Writes the map as well, so that a reader opened after a flush finds every page.
     */
    @Override
    public void flush() throws IOException {
        super.flush();
        intflush();
    }

    @Override
    public void close() throws IOException {
        // The base close runs first and the data file closes last, so any page writes that the
        // base close triggers still find the file open and their offsets reach the map.
        super.close();
        intflush();
        dataFile.close();
    }

    long getPageOffset(int pageId, int type) {
        String id = pageId + "/" + type;
        if (pageMap.containsKey(id)) {
            return pageMap.get(id);
        } else {
            return -1;
        }
    }

    long getPageOffset(BinaryPage page) {
        return getPageOffset(page.getId(), page.getType());
    }

    /**
     * Each write goes at the current end of the file, so a page written again gets a new block and
     * its key is remapped, while the older block stays in the file unreferenced.
     */
    long newPageOffset(BinaryPage page) throws IOException {
        String id = page.getId() + "/" + page.getType();
        long offset = dataFile.length();
        pageMap.put(id, offset);
        pageMapChanged = true;
        return offset;
    }

    @Override
    public void writePageDirect(BinaryPage page) throws IOException {

        long offset = newPageOffset(page);
        dataFile.seek(offset);

        // Closing the gzip stream also closes fileOutput, whose close is the inherited
        // OutputStream no-op, so the data file stays open for later pages.
        GZIPOutputStream gzipOut = new GZIPOutputStream(fileOutput, 1024);
        gzipOut.write(page.getPageData(), 0, page.getFillSize());
        gzipOut.finish();
        gzipOut.close();
    }

    @Override
    public void removeAllMessageData() {
        File file = new File(outputDirectory, fileName + FILE_ENDING_DATA);
        file.delete();
        pageMapFile.delete();
    }
}
