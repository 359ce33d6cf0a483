/*
 * Reads the node records written by DocumentBuilder back from the data pages, navigating by record
 * offsets. readNodeWithOffset decodes a node from a header byte whose low two bits give the type
 * and whose other bit pairs give the byte widths of the fields that follow. readNodeWithId first
 * maps an element id to an offset through the node directory. Child access works on each element's
 * combined entry list, where attributes come first, so child position p is list entry p plus the
 * attribute count. A list entry is found either in a full chain block or in the tail stored inside
 * the element record. Every lookup repositions the one shared data stream.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.impl.messagestore.persistent.pagev2.node.PageAttribute;
import emds.epi.impl.messagestore.persistent.pagev2.node.PageElement;
import emds.epi.impl.messagestore.persistent.pagev2.node.PageNode;
import emds.epi.impl.messagestore.persistent.pagev2.node.PageText;
import emds.epi.impl.util.ResourceHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class DocumentReader {
    private PageManager pageManager;
    private NameManager nameManager;
    private NodeDirectory nodeDirectory;
    private PagedInputStream data;

    public DocumentReader(PageManager pageManager) throws IOException {
        this.pageManager = pageManager;
        nameManager = new NameManager();
        nodeDirectory = new NodeDirectory(pageManager);
        initialize();
    }

    /**
     * The name dictionary must be loaded before getTagId or getTagName can resolve anything.
     */
    public void initialize() throws IOException {
        nameManager.loadDictonary(pageManager);
        data = new PagedInputStream(pageManager, Constants.DATA_PAGE);
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public void close() throws IOException {
        pageManager.close();
        ResourceHelper.close(data);
        nodeDirectory = null;
        nameManager = null;
    }

    /**
     * Callers below treat -1 as a name that never occurs in the document and stop searching at
     * once.
     */
    public short getTagId(QName tag) {
        return nameManager.lookupName(tag);
    }

    /**
     * Only elements and attributes store a tag, so text nodes yield null.
     */
    public QName getTagName(PageNode node) {
        if (node instanceof PageElement)
            return nameManager.getTagName(((PageElement) node).getTag());
        else if (node instanceof PageAttribute)
            return nameManager.getTagName(((PageAttribute) node).getTag());
        return null;
    }

    public PageNode getNextSibling(PageNode childNode) throws IOException {
        return getSibling(childNode, childNode.getPosInParent() + 1);
    }

    public PageNode getPrevSibling(PageNode childNode) throws IOException {
        return getSibling(childNode, childNode.getPosInParent() - 1);
    }

    /**
     * The parent is read by id: writing any child gave its parent an id, so the parent is in the
     * directory. The root (parent -1) has no siblings, and a position outside 0..childCount-1
     * gives null.
     */
    private PageNode getSibling(PageNode childNode, int childPos) throws IOException {
        if (childNode.getParent() < 0)
            return null;
        PageElement parent = (PageElement) readNodeWithId(childNode.getParent());
        if (childPos >= 0 && childPos < parent.getChildCount())
            return getChild(parent, childPos);
        return null;
    }

    /**
     * childPos counts non-attribute children only; only the upper bound is checked here.
     */
    public PageNode getChild(PageElement parentNode, int childPos) throws IOException {
        if (parentNode.getChildCount() <= childPos)
            return null;
        // Skips the attribute entries, e.g. with 2 attributes child 0 is list entry 2.
        long nodePtr = getChildPtr(parentNode, childPos + parentNode.getAttributeCount());
        return readNodeWithOffset(nodePtr);
    }

    public int getElementTag(PageElement parentNode, int childPos) throws IOException {
        if (parentNode.getChildCount() <= childPos)
            return -1;
        return getNodeTag(parentNode, childPos + parentNode.getAttributeCount());
    }

    private long getChildPtrDirect(PageElement parentNode, int indexInStruct) throws IOException {
        // Tail entries sit inside the element record after getSkipOffset, shifted by 8 bytes per
        // chain pointer. Entries are SIZE_OF_NODE apart, and the +2 skips the short tag written
        // before each pointer.
        int dataOffset = parentNode.getSkipOffset() + indexInStruct * Constants.SIZE_OF_NODE + 2;
        if (parentNode.getChildPages() != null)
            dataOffset += parentNode.getChildPages().length * 8;
        data.moveTo(parentNode.getNodeOffset(), dataOffset);
        return data.readNodePtr();
    }

    private long getChildPtrFromChain(long chainPtr, int indexInStruct) throws IOException {
        data.moveTo(chainPtr, 0);
        // A chain block starts directly with its entries, with no header, so entry i sits at i *
        // SIZE_OF_NODE.
        int offset = Constants.SIZE_OF_NODE * indexInStruct + 2;
        data.moveTo(chainPtr, offset);
        return data.readNodePtr();
    }

    public long getChildPtr(PageElement parentNode, int childPos) throws IOException {
        // Positions are split by the fixed block size. If MAX_CHAIN_SIZE were 100, position 250
        // would be block 2, entry 50. When block 2 is not among the chain pages, the position lies
        // in the record's tail, where the remainder is the index. This holds because every chain
        // block is full.
        int page = childPos / Constants.MAX_CHAIN_SIZE;
        int pageIndex = childPos % Constants.MAX_CHAIN_SIZE;
        if (parentNode.getChildPages() != null) {
            if (page >= parentNode.getChildPages().length)
                return getChildPtrDirect(parentNode, pageIndex);
            else
                return getChildPtrFromChain(parentNode.getChildPages()[page], pageIndex);
        } else
            return getChildPtrDirect(parentNode, pageIndex);
    }

    private short getNodeTagDirect(PageElement parentNode, int indexInStruct) throws IOException {
        // Same offset as getChildPtrDirect without the +2, so it lands on the tag short of the
        // entry.
        int dataOffset = parentNode.getSkipOffset() + indexInStruct * Constants.SIZE_OF_NODE;
        if (parentNode.getChildPages() != null)
            dataOffset += parentNode.getChildPages().length * 8;
        data.moveTo(parentNode.getNodeOffset(), dataOffset);
        return data.readShort();
    }

    private short getChildTagFromChain(long chainPtr, int indexInStruct) throws IOException {
        data.moveTo(chainPtr, 0);
        int offset = Constants.SIZE_OF_NODE * indexInStruct;
        data.moveTo(chainPtr, offset);
        return data.readShort();
    }

    public short getNodeTag(PageElement parentNode, int childPos) throws IOException {
        // Uses the same block/tail split as getChildPtr, but returns the stored tag instead of the
        // pointer.
        int page = childPos / Constants.MAX_CHAIN_SIZE;
        int pageIndex = childPos % Constants.MAX_CHAIN_SIZE;
        if (parentNode.getChildPages() != null) {
            if (page >= parentNode.getChildPages().length)
                return getNodeTagDirect(parentNode, pageIndex);
            else
                return getChildTagFromChain(parentNode.getChildPages()[page], pageIndex);
        } else
            return getNodeTagDirect(parentNode, pageIndex);
    }

    /**
     * attPos is used as the list entry unchanged, because attributes occupy the first entries.
     */
    public PageAttribute getAttribute(PageElement parentNode, int attPos) throws IOException {
        if (parentNode.getAttributeCount() <= attPos)
            return null;
        long childPtr = getChildPtr(parentNode, attPos);
        return (PageAttribute) readNodeWithOffset(childPtr);
    }

    public PageAttribute findAttribute(PageElement parentNode, QName name) throws IOException {
        int tagId = getTagId(name);
        int offset = 0;
        if (tagId == -1)
            return null;
        // Linear scan; getAttribute returns null past the last attribute, which ends the loop.
        PageAttribute current = getAttribute(parentNode, offset);
        while (current != null) {
            if (current.getTag() == tagId)
                return current;
            current = getAttribute(parentNode, ++offset);
        }
        return null;
    }

    /**
     * Returns the position, counted among non-attribute children, of the first matching element at
     * or after offset, or -1.
     */
    public int findElementPos(PageElement parentNode, QName name, int offset)
            throws IOException {
        int tagId = -1;
        if (name != null) { // Optimized version, we don't need to deserialize
                            // the element for additional tests.
            tagId = getTagId(name);
            if (tagId == -1)
                return -1;
            // The fast path compares only the stored tag shorts and never decodes a node;
            // getElementTag yields -1 past the end, and text entries carry -1.
            long currentTag = getElementTag(parentNode, offset);
            int childCount = parentNode.getChildCount();
            while (offset < childCount) {
                if (currentTag == tagId)
                    return offset;
                currentTag = getElementTag(parentNode, ++offset);
            }
            return -1;
        } else { // Slower version, we need to deserialize full nodes for name
                 // reference.
            PageNode current = getChild(parentNode, offset);
            while (current != null) {
                if (current instanceof PageElement
                        && ((tagId == -1) || (((PageElement) current).getTag() == tagId)))
                    return offset;
                current = getChild(parentNode, ++offset);
            }
            return -1;
        }
    }

    public List<PageAttribute> getAttributes(PageElement parentNode) throws IOException {
        // Gives null rather than an empty list when the element has no attributes.
        if (parentNode.getAttributeCount() == 0)
            return null;
        List<PageAttribute> result = new ArrayList<PageAttribute>();
        for (int i = 0; i < parentNode.getAttributeCount(); i++)
            result.add(getAttribute(parentNode, i));
        return result;
    }

    public PageNode readNodeWithId(int identifier) throws IOException {
        // Only elements that received an id while being written (the root and any element with a
        // child) have a directory entry.
        if (identifier < 0)
            return null;
        return readNodeWithOffset(nodeDirectory.getNodeData64(identifier));
    }

    public PageNode readNodeWithOffset(long nodeOffset) throws IOException {
        if (nodeOffset < 0)
            return null;
        data.moveTo(nodeOffset, 0);
        byte header = data.readByte();
        // Each 2-bit code from the header tells readSized how wide the stored field is; parent and
        // position always follow the header in this order.
        int parent = (int) Constants.readSized(data, (header >> 2) & 0x3);
        int posInParent = (int) Constants.readSized(data, (header >> 4) & 0x3);
        short tag = -1;
        int childs = -1, atts = -1, structPos = -1;
        String value = null;
        byte detail = 0;
        long[] struct = null;
        int dirStruct = 0;
        // Node types: 0 element, 1 text, 2 attribute
        switch (header & 0x3) {
            case Constants.NODE_ELEMENT:
                tag = (short) Constants.readSized(data, (header >> 6) & 0x3);
                detail = data.readByte();
                atts = (int) Constants.readSized(data, (detail >> 0) & 0x3);
                childs = (int) Constants.readSized(data, (detail >> 2) & 0x3);
                structPos = (int) Constants.readSized(data, (detail >> 4) & 0x3);
                // Starts of the full chain blocks, which become the element's child pages.
                if (structPos > 0) {
                    struct = new long[structPos];
                    for (int i = 0; i < structPos; i++)
                        struct[i] = data.readLong();
                }
                // Number of entries kept in the record's own tail after the chain blocks.
                dirStruct = (int) Constants.readSized(data, (detail >> 6) & 0x3);
                return new PageElement(nodeOffset, (byte) (header & 0x3), tag, childs, atts,
                        parent, struct, posInParent, dirStruct);
            case Constants.NODE_TEXT:
                value = data.readUTF();
                return new PageText(nodeOffset, (byte) (header & 0x3), value, parent, posInParent);
            case Constants.NODE_ATTRIBUTE:
                tag = (short) Constants.readSized(data, (header >> 6) & 0x3);
                value = data.readUTF();
                return new PageAttribute(nodeOffset, (byte) (header & 0x3), tag, value, parent,
                        posInParent);
            default:
                throw new IOException("Failed to read node. Invalid type stored. Format corrupt.");
        }
    }

    public String getTextContent(PageElement parentNode) throws IOException {
        // Concatenates only the direct text children, in order; child elements and their text are
        // skipped.
        int childSize = parentNode.getChildCount();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < childSize; i++) {
            PageNode child = getChild(parentNode, i);
            if (child instanceof PageText)
                builder.append(((PageText) child).getValue());
        }
        return builder.toString();
    }
}
