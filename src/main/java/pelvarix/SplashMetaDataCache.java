/*
 * Stores one SplashAdData object by Java serialization in a single file at
 * filesDir/folderName/fileName. Each operation rebuilds that path from the weakly held context.
 * Read and write errors are logged and swallowed: loadData then returns null, and saveData returns
 * normally whether or not the object was written.
 */
package pelvarix;

import android.content.Context;
import android.util.Log;

import com.vpon.pojo.SplashAdData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;

public class SplashMetaDataCache implements SplashCache {

	public WeakReference<Context> contextRef;
	public String folderName;
	public String fileName;

	public SplashMetaDataCache(final Context context, final String folderName,
			final String fileName) {
		super();
		this.contextRef = new WeakReference<Context>(context);
		this.folderName = folderName;
		this.fileName = fileName;
	}

	/**
	 * The description is accepted and ignored.
	 */
	public void setDescription(final String description) {
		// DO NOTHING
	}

	/**
	 * Tests only that the file exists; its contents may still fail to deserialize in loadData.
	 */
	public boolean cacheExists() {
		final File cacheFileLoc = new File(contextRef.get().getFilesDir()
				+ File.separator + folderName + File.separator + fileName);

		if (cacheFileLoc.exists()) {
			Log.d("MetaDataCache", "[splash-cache] file exists.");
			return true;
		} else {
			Log.d("MetaDataCache", "[splash-cache] file doesn't exist.");
			return false;
		}
	}

	/**
	 * Returns null when the file is missing or the read or cast fails; the broad catch also covers
	 * ClassNotFoundException and ClassCastException.
	 */
	public SplashAdData loadData() {
		FileInputStream fos = null;
		ObjectInputStream oos = null;
		SplashAdData meta_data = null;
		try {
			final File cacheFileLoc = new File(contextRef.get().getFilesDir()
					+ File.separator + folderName + File.separator + fileName);
			fos = new FileInputStream(cacheFileLoc);
			oos = new ObjectInputStream(fos);
			meta_data = (SplashAdData) oos.readObject();
		} catch (FileNotFoundException e) {
			Log.e("MetaDataCache", "[splash-cache] read MetaDataCache throw FileNotFoundException" + e.getMessage());
		} catch (Exception e) {
			Log.e("MetaDataCache", "[splash-cache] read MetaDataCache throw Exception", e);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (oos != null) {
					oos.close();
				}
			} catch (Exception e) {
				Log.e("MetaDataCache", "[splash-cache] fos.close() && oos.close() throw Exception" , e);
			}
		}

		return meta_data;
	}

	/**
	 * The folder is created here only, so it exists after the first save; FileOutputStream
	 * truncates, so each save replaces the previous object.
	 */
	public void saveData(final SplashAdData data) {
		// create cache file.
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			File metaDataCacheFolderLoc = CacheFileHelper.createDirectory(contextRef.get().getFilesDir()
					+ File.separator + folderName);
			File cacheFileLoc = new File(metaDataCacheFolderLoc+ File.separator + fileName);
			Log.i("MetaDataCache", "[splash-cache] cacheFileLocStr: " + cacheFileLoc.getAbsolutePath());
			fos = new FileOutputStream(cacheFileLoc);
			oos = new ObjectOutputStream(fos);
			// A non-serializable object makes writeObject throw NotSerializableException, an
			// IOException, which is logged below.
			oos.writeObject(data);
		} catch (FileNotFoundException e) {
			Log.e("MetaDataCache", "[splash-cache] create MetaDataCache throw FileNotFoundException" , e);
		} catch (IOException e) {
			Log.e("MetaDataCache", "[splash-cache] create MetaDataCache throw IOException" , e);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (oos != null) {
					oos.close();
				}
				Log.i("MetaDataCache", "[splash-cache] --------------END MetaDataCache Schedule--------------");
			} catch (IOException e) {
				Log.e("MetaDataCache", "[splash-cache] fos.close() && oos.close() throw Exception" , e);
			}
		}

	}

	/**
	 * Returns false when the file is absent or cannot be deleted; the folder itself is left in
	 * place.
	 */
	public boolean deleteCache() {
		File cacheFileLoc = new File(contextRef.get().getFilesDir()
				+ File.separator + folderName + File.separator + fileName);
		return cacheFileLoc.delete();
	}

}
