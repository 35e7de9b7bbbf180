package pelvarix;

/**
 * A cache on disk: the value stored under a key, or null.
 */
public interface DiskCache<K, V> extends SplashCache {
    V get(K key);
}
