// Stand-in for the server platform's class emds.util.FifoCache.
package emds.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded cache: when full, the entry put first is dropped. Thread-safe.
 */
public class FifoCache<K, V> implements Cache<K, V> {

    private static final int DEFAULT_SIZE = 1000;

    private final Map<K, V> entries;

    public FifoCache() {
        this(DEFAULT_SIZE);
    }

    public FifoCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("cache size must be positive: " + maxSize);
        }
        // insertion order (not access order): the oldest put goes first
        this.entries = new LinkedHashMap<K, V>(16, 0.75f, false) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    @Override
    public synchronized boolean containsKey(K key) {
        return entries.containsKey(key);
    }

    @Override
    public synchronized V get(K key) {
        return entries.get(key);
    }

    @Override
    public synchronized void put(K key, V value) {
        entries.put(key, value);
    }

    public synchronized V remove(K key) {
        return entries.remove(key);
    }

    @Override
    public synchronized void clear() {
        entries.clear();
    }
}
