/*
 * Caches pages per page type and writes them to storage either straight through writePageDirect or
 * through a background writer thread; subclasses supply the storage itself via readDirect and
 * writePageDirect. initializeBase must run before writing, since it records the identifier and
 * starts the writer unless the manager is read-only or THREADED disables it. Dictionary pages
 * passed to writePage stay cached and marked for writing until their cache slot is reused or flush
 * runs, while every other page type goes to evictPage at once. Reads check the type's cache, then
 * drain the writer and read from storage. close stops the writer and drops the caches, so no page
 * may be read after it.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.MessageMetaData;
import emds.util.LogHelper;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public abstract class PageManagerBase {

    protected static Logger logger = Logger.getLogger( "emds.runtime.messagestore.persistent" );

    protected String messageIdentifier;
    // One page cache per page type
    private PageCache[] cache = new PageCache[Constants.COUNT_PAGE_TYP];
    /**
     * Null when read-only, when THREADED is not "true", or after close; evictPage then writes
     * directly, or not at all when read-only.
     */
    private ThreadedWriter writer;

    private boolean isReadOnly;

    public PageManagerBase() {
        for ( int i = 0; i < Constants.COUNT_PAGE_TYP; i++ ) {
            cache[i] = new PageCache( 3, this );
        }
        writer = null;
    }

    /**
     * Writer thread class for asynchronous writing
     */
    private class ThreadedWriter extends Thread {
        /**
         * Capacity two: add blocks while two pages wait, holding callers to the writer's pace.
         */
        private LinkedBlockingQueue<BinaryPage> queue = new LinkedBlockingQueue<BinaryPage>( 2 );
        private transient volatile boolean running = true;
        private transient volatile Exception lastException;
        /**
         * Counts pages handed to add but not yet written; waitUntilEmpty spins on it.
         */
        private AtomicInteger activeSize = new AtomicInteger();
        private transient volatile boolean hadAnError = false;

        private void chekForException() throws TechnicalException {
            synchronized ( this ) {
                // hadAnError is never reset, so after one failed write every later call throws;
                // only the first throw carries the cause, because lastException is cleared.
                if ( lastException != null || hadAnError ) {
                    Exception savedException = lastException;
                    lastException = null;
                    throw new TechnicalException( "Failed to write binary page", savedException, true );
                }
            }
        }

        public void add( BinaryPage page ) throws InterruptedException, TechnicalException {

            chekForException();

            // Counted before the offer, so waitUntilEmpty cannot see zero while this page is
            // between the caller and the queue.
            activeSize.incrementAndGet();
            // Retries every five seconds while the queue is full, failing fast if the thread has
            // recorded an error in the meantime.
            while ( !queue.offer( page, 5000, TimeUnit.MILLISECONDS ) ) {
                chekForException();
            }

            chekForException();
        }

        public void shutdown() throws TechnicalException {
            chekForException();
            waitUntilEmpty();
            chekForException();

            running = false;
            // The interrupt wakes the one-second poll, so the loop sees running as false without
            // waiting out the timeout.
            this.interrupt();
            try {
                this.join();
            } catch ( InterruptedException e ) {
                LogHelper.logWarning( "Threaded message writer has been interrupted", e );
            }
        }

        public void waitUntilEmpty() {            
            // Also stops once the thread has died, because a failed write exits run without
            // decrementing activeSize and the count would otherwise never reach zero.
            while ( activeSize.get() > 0 && isAlive() ) {
                try {
                    Thread.sleep( 10 );
                } catch ( InterruptedException e ) {
                    LogHelper.logWarning( "Threaded message writer has been interrupted", e );
                }
            }
        }

        @Override
        public void run() {
            while ( running ) {
                try {
                    BinaryPage page = queue.poll( 1000, TimeUnit.MILLISECONDS );
                    if ( page != null ) {
                        writePageDirect( page );
                        activeSize.decrementAndGet();
                    }
                } catch ( Exception e ) {
                    // An interrupt after shutdown cleared running is the normal exit; any other
                    // exception, including an interrupt while still running, is recorded and ends
                    // the thread.
                    if ( ( e instanceof InterruptedException ) && !running ) {
                        return;
                    }
                    synchronized ( this ) {
                        lastException = e;
                        hadAnError = true;
                    }
                    LogHelper.logError( "Failed to write message page", e );
                    return;
                }
            }
        }
    }

    protected void initializeBase( MessageMetaData metaData, Properties props, boolean isReadOnly ) {

        messageIdentifier = metaData.getMessageIdentifier();
        boolean theadedMode = true;

        // THREADED absent means threaded mode; when present, any value other than "true" in any
        // letter case, such as "false" or "", selects direct writes.
        if ( props.containsKey( "THREADED" ) ) {
            String threadedValue = props.getProperty( "THREADED", "true" );
            if ( !threadedValue.equalsIgnoreCase( "true" ) ) {
                theadedMode = false;
            }
        }

        this.isReadOnly = isReadOnly;

        if ( !isReadOnly && theadedMode ) {
            writer = new ThreadedWriter();
            writer.start();
        }
    }

    // ==========================================================================
    //
    // Base methods
    //
    // ==========================================================================

    BinaryPage lookupCache( int pageID, short pageType ) {
        // pageType indexes the cache array directly, so it must lie between 0 and COUNT_PAGE_TYP -
        // 1.
        return cache[pageType].get( pageID );
    }

    private BinaryPage addAndRotateCache( BinaryPage page, short pageType ) throws IOException {

        cache[pageType].put( page.getId(), page );

        return page;
    }

    public abstract boolean readDirect( BinaryPage page ) throws IOException;

    public abstract void writePageDirect( BinaryPage page ) throws IOException;

    public BinaryPage aquirePage( int pageID, short pageType ) throws IOException {
        return new BinaryPage( pageID, pageType );
    }

    public void evictPage( BinaryPage page ) throws IOException {
        if ( writer == null ) {
            if ( !isReadOnly ) {
                writePageDirect( page );
            }
            return;
        }

        try {
            writer.add( page );
        } catch ( Exception e ) {
            throw new IOException( e );
        }
    }

    public void writePage( BinaryPage page ) throws IOException {
        // Non-dictionary pages go out immediately; dictionary pages are cached as dirty and reach
        // storage when their cache slot is reused or on flush.
        if ( page.getType() != Constants.DICT_PAGE ) {
            evictPage( page );
        } else {
            page.setNeedWrite( true );
            addAndRotateCache( page, ( short ) page.getType() );
        }
    }

    public BinaryPage tryReadPage( int pageID, short pageType ) throws IOException {

        return intReadPage( pageID, pageType );
    }

    public BinaryPage loadPage( int pageID, short pageType ) throws IOException {
        BinaryPage result = intReadPage( pageID, pageType );

        if ( result == null ) {
            throw new IOException( "Failed to load page: " + pageID + " of type " + pageType );
        }

        return result;
    }

    private BinaryPage intReadPage( int pageID, short pageType ) throws IOException {
        BinaryPage binaryPage;

        // Lookup of the cache to find the page 
        
        binaryPage = lookupCache( pageID, pageType );
        if ( binaryPage != null ) {
            return binaryPage;
        }

        // Not cached: wait for pending writes, then read the page from storage.
        
        if ( writer != null ) {
            // Draining first lets pages still queued for the writer reach storage before
            // readDirect looks for them.
            writer.waitUntilEmpty();
        }
        binaryPage = aquirePage( pageID, pageType );

        if ( !readDirect( binaryPage ) ) {
            // A page readDirect cannot find is not cached; tryReadPage passes the null on, while
            // loadPage turns it into an IOException.
            return null;
        }

        return addAndRotateCache( binaryPage, pageType );
    }

    public void flush() throws IOException {

        if ( cache != null ) {
            for ( int i = 0; i < Constants.COUNT_PAGE_TYP; i++ ) {
                for ( BinaryPage page : cache[i].getEntries() ) {
                    // Only pages marked for writing go out, once. Clean cached pages are skipped.
                    if ( page.isNeedWrite() ) {
                        evictPage( page );
                        // Cleared once handed off, so a second flush does not write the page
                        // again.
                        page.setNeedWrite( false );
                    }
                }
            }
        }

        if ( writer != null ) {
            writer.waitUntilEmpty();
        }
    }

    public void close() throws IOException {
        if ( writer != null ) {
            try {
                writer.shutdown();
                writer = null;
            } catch ( TechnicalException e ) {
                throw new IOException( e );
            }
        }
        cache = null;
    }

}
