// Stand-in for the server platform's class emds.util.Cache.
package emds.util;

public interface Cache<K, V> {

    boolean containsKey(K key);

    V get(K key);

    void put(K key, V value);

    void clear();
}
