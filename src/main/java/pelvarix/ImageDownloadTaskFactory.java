/*
 * Builds ImageDownloadTask instances. The static create delegates to newTask on the public
 * INSTANCE field, which constructs a task from the context, listener and disk cache.
 */
package pelvarix;

import android.content.Context;

public class ImageDownloadTaskFactory {
	public static ImageDownloadTaskFactory INSTANCE = new ImageDownloadTaskFactory();

	public static ImageDownloadTask create(Context context,
	        ImageDownloadTask.ImageLoadListener listener, PelvarixDiskLruCache cacheDataStore) {
		return INSTANCE.newTask(context, listener, cacheDataStore);
	}

	public final ImageDownloadTask newTask(Context context,
	        ImageDownloadTask.ImageLoadListener listener, PelvarixDiskLruCache imageCache) {
		return new ImageDownloadTask(context, listener, imageCache);
	}
}
