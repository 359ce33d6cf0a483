/*
 * Declares the page-store contract for one message: initialize it with the message metadata,
 * properties and read-only flag; write, evict and read pages by id and type; then flush, close or
 * drop all data.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.MessageMetaData;

import java.io.IOException;
import java.util.Properties;

public interface PageManager {

    /**
     * Equals 4,194,304 bytes.
     */
    public final static int PAGE_SIZE = 1024 * 1024 * 4;

    void initialize( MessageMetaData metaData, Properties props, boolean isReadOnly ) throws IOException, EpiBaseException;

    void writePage( BinaryPage page ) throws IOException;

    void evictPage( BinaryPage page ) throws IOException;

    BinaryPage tryReadPage( int pageID, short pageType ) throws IOException;

    BinaryPage loadPage( int pageID, short pageType ) throws IOException;

    void flush() throws IOException;

    void close() throws IOException;

    void removeAllMessageData() throws EpiBaseException;

}
