/*
 * Holds one fixed-size page buffer with an id, a type and a fill position, and appends bytes at
 * that position. The page managers read a stored page into the buffer and set the fill size, and
 * they write back only the bytes before it. The needWrite and loadedFromExternal flags are state
 * those callers keep on the page.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import java.io.IOException;

public class BinaryPage {

    /**
     * Next write position and the count of valid bytes; isFull compares it against
     * pageData.length.
     */
    private int offsetPos = 0;
    private short type;
    private int id;
    protected byte[] pageData;
    private boolean needWrite;
    private boolean loadedFromExternal = false;

    /**
     * Creates a new instance of BinaryPage
     */
    public BinaryPage(int id, short type) throws IOException {
        this.type = type;
        this.id = id;
        this.needWrite = false;

        this.pageData = new byte[PageManager.PAGE_SIZE];
    }

    public BinaryPage(int id, short type, byte[] data) {
        this.type = type;
        this.id = id;
        this.pageData = data;
    }

    public boolean isNeedWrite() {
        return needWrite;
    }

    public void setNeedWrite(boolean needWrite) {
        this.needWrite = needWrite;
    }

    public boolean isLoadedFromExternal() {
        return loadedFromExternal;
    }

    public void setLoadedFromExternal(boolean loadedFromExternal) {
        this.loadedFromExternal = loadedFromExternal;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    /**
     * Keeps the fill size, the buffer contents and both flags, so a reused page still appends
     * after the old data unless setFillSize is called.
     */
    public void resetPage(int id, short type) {
        this.id = id;
        this.type = type;
    }

    public byte[] getPageData() {
        return pageData;
    }

    /**
     * Example: id 3 with 100 bytes written gives 3 * 4194304 + 100 = 12583012, which extractPage
     * and extractOffset split back into 3 and 100; the split only holds while the fill size stays
     * below 4194304.
     */
    public long getUniquePageIdentifier() {
        // the upper bits hold the page id, the lower 22 bits the offset within the page
        return (((long) id) << 22) + offsetPos;
    }

    public static int extractPage(long identifier) {
        return (int) (identifier >> 22);
    }

    public static int extractOffset(long identifier) {
        return (int) (identifier & 0x3FFFFF);
    }

    public boolean isFull() {
        return offsetPos >= pageData.length;
    }

    public int getFreeSpace() {
        return pageData.length - offsetPos;
    }

    public int getFillSize() {
        return offsetPos;
    }

    public void setFillSize(int offsetPos) {
        this.offsetPos = offsetPos;
    }

    /**
     * There is no space check: copying past the buffer end throws from System.arraycopy before
     * offsetPos moves.
     */
    public void writeBytes(byte[] data, int offset, int length) {
        System.arraycopy(data, offset, pageData, offsetPos, length);
        offsetPos += length;
    }

    public void writeBytes(byte[] data) {
        System.arraycopy(data, 0, pageData, offsetPos, data.length);
        offsetPos += data.length;
    }

    /**
     * Always returns true; on a full page the array store throws instead.
     */
    public boolean writeByte(byte data) {
        pageData[offsetPos++] = data;
        return true;
    }
}
