package pelvarix;

/**
 * Makes one of the splash ad's caches.
 */
public interface SplashCacheFactory {
    SplashCache createCache();
}
