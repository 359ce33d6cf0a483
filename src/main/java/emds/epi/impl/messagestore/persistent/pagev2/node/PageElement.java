/*
 * Holds one element decoded from a page. It adds a tag identifier, child and attribute counts and
 * a child page array to the offset, type, parent and position kept by PageNode. The constructor
 * also derives a skip offset from the encoded widths of its header fields.
 */
package emds.epi.impl.messagestore.persistent.pagev2.node;

import emds.epi.impl.messagestore.persistent.pagev2.Constants;

public class PageElement extends PageNode {

	private int childCount;
	
	private int attCount;
	
	private short tag;

	/**
	 * Stored as passed, without copying, so getChildPages hands out the same array; null is
	 * accepted and counts as length 0 in the skip offset.
	 */
	private long[] childPages;

	private int skipOffset;
	
	public PageElement(long nodeOffset, byte nodeType, short tag, int childCount, int attCount, int parent, long[] childPages, int posInParent, int directStruct) {
		super(nodeOffset, nodeType, posInParent, parent);
		this.childCount = childCount;
		this.attCount = attCount;
		this.tag = tag;
		this.childPages = childPages;
		// compute skipOffset
		skipOffset = Constants.getSizeInByte(parent) + Constants.getSizeInByte(posInParent) + 
				Constants.getSizeInByte(tag) + Constants.getSizeInByte(attCount) + Constants.getSizeInByte(childCount) + 
				Constants.getSizeInByte((childPages != null ? childPages.length : 0L)) + 
				Constants.getSizeInByte(directStruct) + 2;
	}

	/**
	 * Sum of Constants.getSizeInByte over parent, position, tag, attribute count, child count,
	 * child page count and directStruct, plus a fixed 2.
	 */
	public int getSkipOffset() {
		return skipOffset;
	}
	
	public int getChildCount() {
		return childCount;
	}

	public int getAttributeCount() {
		return attCount;
	}

	public short getTag() {
		return tag;
	}

	public long[] getChildPages() {
		return childPages;
	}

	/**
	 * Each encoded size goes into its own two-bit slot: attCount in bits 0-1, childCount in 2-3,
	 * structPos in 4-5 and curPos in 6-7. The slots stay apart only if encodeDataSize yields 0 to
	 * 3, and the cast keeps the low 8 bits.
	 */
	public static byte prepareDetailSizes(int attCount, int childCount, int structPos, int curPos) {
		int result = 0;
		// store the attCount with an offset of 0
		result |= (Constants.encodeDataSize(attCount) << 0);
		// store the childCount with an offset of 2
		result |= (Constants.encodeDataSize(childCount) << 2);
		// store the struct pos with an offset of 4
		result |= (Constants.encodeDataSize(structPos) << 4);
		// store the current pos with an offset of 6
		result |= (Constants.encodeDataSize(curPos) << 6);
		return (byte) result;
	}
}
