package emds.epi.impl.messagestore.persistent.pagev2;

import java.io.IOException;

/**
 * Fixed-width values indexed by node number, spread over pages of one page type. Both widths fill
 * the same bytes per page: 1024*1024 * 4 = 512*1024 * 8 = 4194304.
 */
public abstract class PagedArrayBase
{

	// Entries per page for 32 bit and 64 bit values
	private static final int MAX_NODE_ON_PAGE_32 = 1024*1024;
	private static final int MAX_NODE_ON_PAGE_64 = 512*1024;

	private PageManager pageManager = null;
	private BinaryPage currentWrite = null;
	private int lastPageID = -1;
	private short pageType = 0;

	public PagedArrayBase( short pageType, PageManager pageManager )
	{
		this.pageManager = pageManager;
		this.pageType = pageType;
	}

	private static int getPage32( int nodeId )
	{
		return nodeId / MAX_NODE_ON_PAGE_32;
	}
	
	private static int getPage64( int nodeId )
	{
		return nodeId / MAX_NODE_ON_PAGE_64;
	}
	
	/**
	 * Writes out the page being filled before switching to another one. Pages beyond the last
	 * known one are created in ID sequence up to the requested one, each marked full; those passed
	 * over are written out at once, so every page up to the last can be loaded and any position on
	 * it read back later.
	 */
	private void ensurePageAvailable( int page ) throws IOException
	{
		if( currentWrite != null && currentWrite.getId() != page )
			pageManager.writePage( currentWrite );
		
		while( page > lastPageID )
		{
			this.currentWrite = new BinaryPage( ++lastPageID, pageType );
			// We fill the pages for Random Access
			this.currentWrite.setFillSize( this.currentWrite.getFreeSpace() );
			if( page > lastPageID )
				pageManager.writePage( currentWrite );
		}
		if( currentWrite == null || currentWrite.getId() != page )
			this.currentWrite = pageManager.loadPage( page, pageType );

	}

	public void setNodeData32( int node, int data ) throws IOException
	{
		ensurePageAvailable( getPage32( node ) );
		// % binds tighter than <<, so this is (node % MAX) * 4. Example: node 1,500,000 is on page
		// 1 at byte 451,424 * 4 = 1,805,696.
		int posOnPage = node % MAX_NODE_ON_PAGE_32 << 2;	
		ByteWrapper.writeInt( this.currentWrite.getPageData(), posOnPage, data );
	}

	public void setNodeData64( int node, long data ) throws IOException
	{
		ensurePageAvailable( getPage64( node ) );
		int posOnPage = node % MAX_NODE_ON_PAGE_64 << 3;
		ByteWrapper.writeLong( this.currentWrite.getPageData(), posOnPage, data );
	}
	
	/**
	 * Reads through the page manager, not through the page held for writing.
	 */
	public int getNodeData32( int nodeId ) throws IOException
	{
		BinaryPage binPage = pageManager.loadPage( getPage32( nodeId ),
			this.pageType );

		int posOnPage = nodeId % MAX_NODE_ON_PAGE_32 << 2;

		return ByteWrapper.readInt( binPage.getPageData(), posOnPage );
	}

	public long getNodeData64( int nodeId ) throws IOException
	{
		BinaryPage binPage = pageManager.loadPage( getPage64( nodeId ),
			this.pageType );

		int posOnPage = nodeId % MAX_NODE_ON_PAGE_64 << 3;
		return ByteWrapper.readLong( binPage.getPageData(), posOnPage );
	}

	/**
	 * Only the page currently held for writing is written here; earlier pages were written when
	 * the write position moved off them.
	 */
	public void store( PageManager pageManager ) throws IOException
	{
		if( currentWrite != null )
			pageManager.writePage( currentWrite );

	}	
}
