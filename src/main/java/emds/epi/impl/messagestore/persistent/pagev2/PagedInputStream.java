/*
 * Reads one page type of a page manager as a continuous byte stream. It starts at page 0, offset 0
 * and moves to the next page ID whenever the current page's fill size is used up; the first page
 * ID that cannot be read ends the stream. moveTo jumps to a position given as a packed page
 * pointer. The read helpers decode big-endian values and length-prefixed UTF-8 strings, partly
 * through a shared 8-byte buffer.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class PagedInputStream extends InputStream {
	
	private PageManager pageManager;
	private short pageType;
	private int offset;
	private int fillSize;
	private BinaryPage currentPage;
	private byte[] currentData;
	private boolean isEmpty = false;
	

	public PagedInputStream(PageManager pageManager, short pageType) throws IOException {
		this.pageManager = pageManager;
		this.pageType = pageType;
		loadPage(0, 0);
	}
	
	/**
	 * An offset past one page carries into later pages: offset 10 plus an addOffset of PAGE_SIZE +
	 * 5 lands on the following page at offset 15.
	 */
	public void moveTo(long nodeData, int addOffset) throws IOException {
		int page = BinaryPage.extractPage(nodeData);
		int pageOffset = BinaryPage.extractOffset(nodeData) + addOffset;
		
		int newPage = page + pageOffset / PageManager.PAGE_SIZE;
		
		loadPage(newPage, pageOffset % PageManager.PAGE_SIZE);
		if( this.currentPage == null)
			throw new IOException("Failed to load required Page: " + 
					nodeData + " of type " + addOffset);
	}

	@Override
	public int read() throws IOException {
		if( isEmpty )
			return -1;
		
		// Once the page's filled bytes are used, the next ID is loaded at offset 0. If that page
		// is missing, currentData becomes null and -1 is returned, and isEmpty keeps later calls
		// at -1.
		if( offset >= fillSize ) {
			loadPage( currentPage.getId() + 1, 0);
		}
		if( currentData == null )
			return -1;
		
		return 0xFF & currentData[offset ++];
	}
	

	private void loadPage(int pageId, int newOffset) throws IOException {
		this.currentPage = pageManager.tryReadPage(pageId, pageType);
		if( this.currentPage == null ) {
			currentData = null;
			this.isEmpty = true;
			return;
		}
		
		this.isEmpty = false;
		this.offset = newOffset;
		this.currentData = this.currentPage.getPageData();
		this.fillSize = this.currentPage.getFillSize();
	}
	

	/**
	 * Five bytes, most significant first, form a 40-bit value; for example, bytes 00 00 00 01 02
	 * give 258.
	 */
	public long readNodePtr() throws IOException {
		byte data0 = (byte) read();
		byte data1 = (byte) read();
		byte data2 = (byte) read();
		byte data3 = (byte) read();
		byte data4 = (byte) read();
		
		return (0xFFL & data0) << 32 |
			(0xFFL & data1) << 24 | 
			(0xFFL & data2) << 16 |
			(0xFFL & data3) << 8  |
			0xFFL & data4;
		
	}

	public short readShort() throws IOException {
		readFully(this.buffer, 2);
		return (short) (( 0xFF & buffer[0])<<8 | (0xFF & buffer[1]));
	}

	public byte readByte() throws IOException {
		return (byte) read();
	}

	public int readInt() throws IOException {
		readFully(this.buffer, 4);
				
		return (( 0xFF & buffer[0] ) << 24 | 
			 ( 0xFF & buffer[1] ) << 16 |
			 ( 0xFF & buffer[2] ) << 8 | 
			 ( 0xFF & buffer[3] ) );
	}
	
	byte[] buffer = new byte[8];

	public long readLong() throws IOException {
		readFully(this.buffer, 8);
				
		return ( 0xFFL & buffer[0] ) << 56 |
			( 0xFFL & buffer[1] ) << 48 |
			( 0xFFL & buffer[2] ) << 40 |
			( 0xFFL & buffer[3] ) << 32 |
			( 0xFFL & buffer[4] ) << 24 |
			( 0xFFL & buffer[5] ) << 16 |
			( 0xFFL & buffer[6] ) << 8 | 
			( 0xFFL & buffer[7] ) ; 
	}

	/**
	 * Relies on InputStream.read(byte[], int, int), which calls read() once per byte, and fills
	 * data from index 0. If the stream ends before len bytes, EOFException is thrown.
	 */
	public void readFully(byte[] data, int len) throws IOException {
		int offset = 0;
		int count = data.length;
		
		while( len > 0 ) {
			count = read(data, offset, len);
			if( count < 0 )
				throw new EOFException();
			offset += count;
			len -= count;
		}
	}

	public String readUTF() throws IOException {
		short stextLen = readShort();
		int textLen = stextLen & 0xFFFF;
		
		// a length of 0xFFFF marks a following 32 bit length
		if( stextLen == -1 )
			textLen = readInt();
		
		byte[] textVal = new byte[textLen];
		
		readFully(textVal, textLen);
		
		return new String(textVal, "UTF-8");
	}
	
	/**
	 * Only drops the page data; the page manager stays open.
	 */
	public void close() throws IOException {
		super.close();
		this.currentData = null;
	}

}
