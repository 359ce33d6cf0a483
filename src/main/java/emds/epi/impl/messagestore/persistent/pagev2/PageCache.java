/*
 * Keeps at most cacheSize pages in a map, with a ring array recording insertion order and counter
 * pointing at the next slot to reuse, the oldest. Putting a new key there drops that slot's
 * previous page, first passing it to pageManager.evictPage when it is marked for writing; putting
 * a present key moves it to the newest position and evicts nothing.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PageCache {

    private Map<Integer, BinaryPage> cache = new HashMap<Integer, BinaryPage>();

    private Integer[] fifo;
    private int counter = 0;
    private PageManagerBase pageManager;

    private int cacheSize;

    public PageCache( int cacheSize, PageManagerBase pageManager ) {
        init( cacheSize );
        this.pageManager = pageManager;
    }

    public Collection<BinaryPage> getEntries() {
        return cache.values();
    }

    protected void init( int cacheSize ) {
        fifo = new Integer[ cacheSize ];
        this.cacheSize = cacheSize;
    }

    public void put( Integer key, BinaryPage value ) throws IOException {
        if ( cache.containsKey( key ) ) {

            int keyPos = -1;
            for ( int i = 0; i < cacheSize; i++ ) {
                if ( fifo[i] != null && fifo[i].equals( key ) ) {
                    keyPos = i;
                    break;
                }
            }

            // A re-put rotates the key to the newest position by shifting the slots between
            // counter and the key up one step. Example with size 3, fifo [A,B,C], counter 0: put B
            // gives [B,A,C] and counter 1, so reading from counter gives A, C, B.
            if ( keyPos > counter ) {
                for ( int i = keyPos; i > counter; i-- ) {
                    fifo[i] = fifo[i - 1];
                }
            } else if ( keyPos < counter ) {
                // When the key lies before counter the shift wraps around: with fifo [A,B,C] and
                // counter 2, put A gives [C,B,A] and counter 0.
                for ( int i = keyPos; i > 0; i-- ) {
                    fifo[i] = fifo[i - 1];
                }

                fifo[0] = fifo[cacheSize - 1];
                for ( int i = cacheSize - 1; i > counter; i-- ) {
                    fifo[i] = fifo[i - 1];
                }
            }
        } else {
            // A new key reuses the slot at counter. The page held there is handed to evictPage
            // before it is dropped when it is marked for writing, so it gets written out; a page
            // that was only read is dropped unwritten.
            if ( fifo[counter] != null ) {
                if ( cache.containsKey( fifo[counter] ) && cache.get( fifo[counter] ).isNeedWrite() ) {
                    pageManager.evictPage( cache.get( fifo[counter] ) );
                }
                cache.remove( fifo[counter] );
            }
        }

        fifo[counter] = key;
        cache.put( key, value );

        counter = ( counter + 1 ) % fifo.length;
    }

    public BinaryPage get( Integer key ) {
        return cache.get( key );
    }

    public boolean containsKey( Integer key ) {
        return cache.containsKey( key );
    }

    public void remove( Integer key ) {
        cache.remove( key );
        for ( int i = 0; i < cacheSize; i++ ) {
            if ( key.equals( fifo[i] ) ) {
                fifo[i] = null;
            }
        }
    }

}
