/*
 * Builds splash metadata caches bound to one fixed folder and file name, holding the context only
 * weakly.
 */
package pelvarix;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;

public class MetaDataCacheFactory implements SplashCacheFactory {
	public String description;
	public WeakReference<Context> contextRef;

	public MetaDataCacheFactory(final Context context) {
		super();
		this.contextRef = new WeakReference<Context>(context);
	}

	@Override
	public SplashCache createCache() {
		checkContext();
		SplashMetaDataCache cache;

		cache = new SplashMetaDataCache(contextRef.get(),
    						"pelvarix_splash_metaData_cache",
    						"PelvarixSplashAdData");
    	cache.setDescription(description);

		return cache;
	}
	
	/**
	 * Sets description before the null check; a cleared context is only logged, and createCache
	 * goes on regardless.
	 */
	public void checkContext(){
		description = "it only use splash advertising meta data cache." ;
		if (contextRef.get() == null) {
			Log.e("MetaDataCacheFactory", "something wrong (context == null)");
		}
	}

}
