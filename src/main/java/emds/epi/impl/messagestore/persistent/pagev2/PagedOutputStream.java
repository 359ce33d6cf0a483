/*
 * Collects bytes into a current BinaryPage that is created lazily, numbered from 0 upward, and
 * handed to the PageManager once full; the next write then starts a fresh page. close passes on
 * the last, partly filled page. The typed write helpers encode values big-endian into a shared
 * scratch buffer and go through the same paging path, so a multi-byte value can straddle two
 * pages.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class writes serialized output into binary pages, and jumps to a new page when the current one
 * gets to its limit. Filled pages are handed to the page manager.
 */
public class PagedOutputStream extends OutputStream {

	private BinaryPage currentPage;
	private PageManager pageManager;
	private short pageType;
	/**
	 * Number given to the next page created; starts at 0 and grows by one per page.
	 */
	private int pageCount;

	public PagedOutputStream(PageManager pageManager, short pageType) {
		this.pageManager = pageManager;
		this.pageType = pageType;
	}

	public void ensurePageCreated() throws IOException {
		if (currentPage == null) {
			currentPage = new BinaryPage(pageCount++, pageType);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		int openSize = len;
		int dataOffset = off;
		while (openSize > 0) {
			if (currentPage == null) ensurePageCreated();
			int freeSpace = currentPage.getFreeSpace();
			int writeSpace = freeSpace;
			// Writes the smaller of the free space and the remaining length; with 10 bytes free
			// and 25 to write, 10 go here, the page is handed over, and the other 15 continue on a
			// new page.
			if (freeSpace > openSize) writeSpace = openSize;
			currentPage.writeBytes(b, dataOffset, writeSpace);
			dataOffset+=writeSpace;
			openSize-=writeSpace;
			if (currentPage.isFull()) switchPage();
		}
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(int value) throws IOException {
		// Here a full page is handed over only when the next byte arrives, whereas the array write
		// switches right after filling it.
		if ((currentPage != null) && currentPage.isFull()) switchPage();
		if (currentPage == null) ensurePageCreated();
		currentPage.writeByte((byte) value);
	}

	public long getPageAndOffset() throws IOException {
		if (currentPage == null) ensurePageCreated();
		return currentPage.getUniquePageIdentifier();
	}

	private void switchPage() throws IOException {
		if (currentPage == null) return;
		pageManager.writePage(currentPage);
		currentPage = null;
	}

	@Override
	public void close() throws IOException {
		super.close();
		if (currentPage != null)	pageManager.writePage(currentPage);
	}

	/**
	 * Scratch buffer shared by all multi-byte writers and overwritten by each call.
	 */
	byte[] buffer = new byte[8];

	public void writeShort(long value) throws IOException {
		buffer[0] = (byte) ((value >> 8) & 0xFF);
		buffer[1] = (byte) (value & 0xFF);
		write(buffer,0,2);
	}

	public void writeByte(long value) throws IOException {
		write((byte) (value & 0xFF));
	}


	public void writeInt(long value) throws IOException {
		 buffer[3] = (byte) (value       & 0xFF);
		 buffer[2] = (byte) ((value>>8)  & 0xFF);
		 buffer[1] = (byte) ((value>>16) & 0xFF);
		 buffer[0] = (byte) ((value>>24) & 0xFF);
		 write(buffer, 0, 4);
	}

	/**
	 * Five bytes, big-endian, keeping the low 40 bits of the value.
	 */
	public void writeNodePtr(long value) throws IOException {
		 buffer[4] = (byte) (value       & 0xFF);
		 buffer[3] = (byte) ((value>>8)  & 0xFF);
		 buffer[2] = (byte) ((value>>16) & 0xFF);
		 buffer[1] = (byte) ((value>>24) & 0xFF);
		 buffer[0] = (byte) ((value>>32) & 0xFF);
		 write(buffer, 0, 5);
	}

	public  void writeLong(long value) throws IOException {
		buffer[7] = (byte) (value       & 0xFF);
		buffer[6] = (byte) ((value>>8)  & 0xFF);
		buffer[5] = (byte) ((value>>16) & 0xFF);
		buffer[4] = (byte) ((value>>24) & 0xFF);
		buffer[3] = (byte) ((value>>32) & 0xFF);
		buffer[2] = (byte) ((value>>40) & 0xFF);
		buffer[1] = (byte) ((value>>48) & 0xFF);
		buffer[0] = (byte) ((value>>56) & 0xFF);
		write(buffer, 0, 8);
	}

	public void writeUTF(String value) throws IOException {
		byte[] result =  value.getBytes("UTF-8");
		// Lengths up to 0x7FFF fit the 2-byte prefix; longer ones write 0xFFFF and then a 4-byte
		// length, so 40000 bytes gives FF FF 00 00 9C 40.
		if (result.length  > 0x7FFF) {
			writeShort(-1);
			writeInt(result.length);
		} else {
			writeShort(result.length);
		}
		write(result);
	}

}
