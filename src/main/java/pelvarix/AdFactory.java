package pelvarix;

import android.content.Context;

/**
 * Static factory for image download tasks; every call goes through the shared INSTANCE, so
 * replacing INSTANCE changes what create returns.
 */
public class AdFactory {
	public static AdFactory INSTANCE = new AdFactory();

	public static ImageDownloadTask create(Context context,
	        ImageDownloadTask.ImageLoadListener listener, PelvarixDiskLruCache cacheDataStore) {
		return INSTANCE.newController(context, listener, cacheDataStore);
	}

	public final ImageDownloadTask newController(Context context,
	        ImageDownloadTask.ImageLoadListener listener, PelvarixDiskLruCache imageCache) {
		return new ImageDownloadTask(context, listener, imageCache);
	}
}
