/*
 * Creates the disk LRU cache for splash ad images with a capacity argument of 30,000,000, holding
 * the context only through a weak reference. If construction throws, the error is logged and null
 * is returned, so callers must handle a null cache.
 */
package pelvarix;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImgLruCacheFactory implements SplashCacheFactory {
	public WeakReference<Context> contextRef;
	public String cacheName;

	public ImgLruCacheFactory(Context context) {
		contextRef = new WeakReference<Context>(context);
	}

	@Override
	public SplashCache createCache() {
		initCacheName();
		DiskCache<String, File> cache = null;
		try {
			cache = new PelvarixDiskLruCache(contextRef.get(),
			        "pelvarix_splash_image_cache", 30 * 1000 * 1000);
			cache.setDescription(this.cacheName);
			return cache;
		} catch (Exception e) {
			Log.e("ImgLruCacheFactory", "call create throw exception.", e);
		}

		Log.e("ImgLruCacheFactory", "unable to create PelvarixDiskLruCache.");
		return cache;
	}

	public void initCacheName() {
		this.cacheName = "it only use splash advertising image LRU cache.";
		// Only logs the problem: createCache still goes on to build the cache with the null
		// context.
		if (contextRef.get() == null) {
			Log.e("ImgLruCacheFactory", "something wrong (context == null)");
		}
	}
}
