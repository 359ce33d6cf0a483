/*
 * Keeps copies of recently written small message contents in memory so they can be read without
 * the store. CachedOutputStream forwards every write to an inner stream and copies it into a
 * buffer until the buffer grows past MAX_DATA_LIMIT. After that, only the inner stream receives
 * data. beforeFinish puts the buffered bytes into a shared cache keyed by identifier and registers
 * a transaction member that removes the entry on rollback. getCachedData returns a stream over the
 * cached bytes, or null when nothing is cached.
 */
package emds.epi.impl.messagestore.persistent;

import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.util.ResourceHelper;
import emds.util.FifoCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;

/**
 * Very simple cache which only caches small messages.
 *
 */
public class MessageContentCache {
    /**
     * Checked after each write with a strict greater-than, so content of exactly 1048576 bytes is
     * still cached but 1048577 bytes is not.
     */
    public final static int MAX_DATA_LIMIT = 1048576;

    /**
     * Entries are soft references, so the garbage collector may clear cached arrays under memory
     * pressure; the cache is created with the value 300.
     */
    private static FifoCache<String, SoftReference<byte[]>> dataCache = new FifoCache<String, SoftReference<byte[]>>(300);
    
    public static class CachedOutputStream extends OutputStream {
        private ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        private OutputStream inner = null;
        
        private String identifier = null;
        
        public CachedOutputStream(String identifier, OutputStream inner) {
            this.inner = inner;
            this.identifier = identifier;
        }
        
        /**
         * Once dropped, bOut stays null for good, so later writes skip copying and beforeFinish
         * caches nothing.
         */
        private void checkMaxDataSize() {
            if(bOut == null) {
                return;
            }
            
            if(bOut.size() > MessageContentCache.MAX_DATA_LIMIT) {
                ResourceHelper.close(bOut);
                bOut = null;
            }
        }
        
        @Override
        public void write(int b) throws IOException {
            // The inner stream is written first; if it throws, the copy is not extended.
            inner.write(b);
            if(bOut != null) {
                bOut.write(b);
                checkMaxDataSize();
            }
        }
        
        @Override
        public void write(byte[] b) throws IOException {
            inner.write(b);
            if(bOut != null) {
                bOut.write(b);
                checkMaxDataSize();
            }
        }
        
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            inner.write(b, off, len);
            if(bOut != null) {
                bOut.write(b, off, len);
                checkMaxDataSize();
            }
        }
        
        @Override
        public void close() throws IOException {
            inner.close();
            if(bOut != null) {
                bOut.close();
            }
        }
        
        @Override
        public void flush() throws IOException {
            inner.flush();
            if(bOut != null) {
                bOut.flush();
            }
        }
        
        /**
         * Must be called after the last write, since it snapshots the buffer into the cache and
         * then stops copying.
         */
        public void beforeFinish() {
            if(bOut != null) {
                addToCache(identifier, bOut.toByteArray());
                
                ResourceHelper.close(bOut);
                bOut = null;
            }
        }
    }
    
    private static void addToCache(final String identifier, byte[] data) {
        dataCache.put(identifier, new SoftReference<byte[]>(data));
        
        // Removing the entry on rollback keeps content from a rolled-back transaction from being
        // served from the cache.
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
            public void rollback() {
                dataCache.remove(identifier);
            }
        });
    }
    
    
    public static CachedOutputStream injectMessageDataCache(String identifier, OutputStream outer) {
        return new CachedOutputStream(identifier, outer);
    }
    
    
    public static InputStream getCachedData(String identifier) {
        SoftReference<byte[]> data = dataCache.get(identifier);
        
        if(data != null) {
            // A cleared soft reference yields null here and is treated as a miss.
            byte[] result = data.get();
            if(result != null) {
                // Each call gets its own stream over the same shared array.
                return new ByteArrayInputStream(result);
            }
        }
        
        return null;
    }
}
