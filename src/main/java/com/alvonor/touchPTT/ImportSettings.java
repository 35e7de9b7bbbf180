/*
 * Exports, imports and clears this app's settings as an IntentService, with the caller's command
 * chosen by the "command" extra and progress reported through a ResultReceiver. Export serialises
 * default SharedPreferences, the host table and two function-button tables into one JSON object,
 * zips it as the entry "touchPTT.settings" and copies the zip to a user-chosen document tree.
 * Import extracts that entry into the cache dir, replaces preferences and tables from it, and
 * branches on a database version number read from the file. Zip and unzip go through the nested
 * Zipper, and both directions derive the archive password the same way, from the stored auto-login
 * script password plus SALT.
 */
package com.alvonor.touchPTT;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.anggrayudi.storage.file.DocumentFileUtils;
import com.roiding.rterm.bean.FunctionButton;
import com.roiding.rterm.bean.Host;
import com.roiding.rterm.util.DBUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportSettings extends IntentService {
	/**
	 * Thin wrapper over zip4j that writes a single named entry, AES-256 encrypted when a non-empty
	 * password is given, and extracts entries from an archive on disk.
	 */
	public static class Zipper {
        private Context context;
        /**
         * Set by each pack call and read by unpack, so unpack can only open an encrypted archive
         * after a pack call on the same instance has stored its password.
         */
        private String password = null;

        public Zipper(Context context) {
            this.context = context;
        }

        public boolean isEncrypted(File file) throws ZipException {
            ZipFile zipFile = new ZipFile(file);

            return zipFile.isEncrypted();
        }

        public boolean isValidZip(File file) throws ZipException {
            ZipFile zipFile = new ZipFile(file);

            return zipFile.isValidZipFile();
        }

        /**
         * Wraps the array in a stream and delegates to the stream form of pack, so the data lands
         * in the zip file at tmpFile.
         */
        public void pack(byte[] data, String inZipName, String tmpFile, String password) throws ZipException {
            pack(new ByteArrayInputStream(data), inZipName, tmpFile, password);
        }
        /**
         * Streams inStream straight into a new zip written through the content resolver to
         * saveFile, instead of building a zip file on disk first.
         */
        public void packStream (InputStream inStream, String inZipName, DocumentFile saveFile, String password)  throws ZipException,FileNotFoundException, IOException{
            this.password = password;

            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setCompressionLevel(CompressionLevel.NORMAL);
            zipParameters.setOverrideExistingFilesInZip(true);
            zipParameters.setFileNameInZip(inZipName);

            ZipOutputStream zipOutputStream;

            OutputStream  outputStream = context.getContentResolver().openOutputStream(saveFile.getUri());
            // A null or empty password gives an unencrypted zip; any other value turns on AES with
            // a 256-bit key for the entry.
            if (this.password != null && this.password.length() > 0) {
                zipParameters.setEncryptFiles(true);
                zipParameters.setEncryptionMethod(EncryptionMethod.AES);
                zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);

                zipOutputStream = new ZipOutputStream(outputStream, this.password.toCharArray());
            } else {
                zipOutputStream = new ZipOutputStream(outputStream);
            }
            // Copies in 4096-byte chunks until read returns -1, so input of any length works,
            // including empty input, which gives an empty entry.
            byte[] buff = new byte[4096];

            zipOutputStream.putNextEntry(zipParameters);
            int s;
            while (true) {
                s = inStream.read(buff);
                if (s == -1) break;
                zipOutputStream.write(buff, 0, s);
            }

            // Closing the zip writes its central directory and closes the output stream.
            zipOutputStream.flush();
            zipOutputStream.closeEntry();
            zipOutputStream.close();
        }
        /**
         * Adds inStream as entry inZipName to the zip file at path tmpFile, creating the file if
         * needed; an existing entry with the same name is overwritten because of
         * setOverrideExistingFilesInZip.
         */
        public void pack(InputStream inStream, String inZipName, String tmpFile, String password) throws ZipException {
            this.password = password;

            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setCompressionLevel(CompressionLevel.NORMAL);
            zipParameters.setOverrideExistingFilesInZip(true);
            zipParameters.setFileNameInZip(inZipName);

            ZipFile zipFile;
            if (this.password != null && this.password.length() > 0) {
                zipParameters.setEncryptFiles(true);
                zipParameters.setEncryptionMethod(EncryptionMethod.AES);
                zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);

                zipFile = new ZipFile(tmpFile, this.password.toCharArray());
            } else {
                zipFile = new ZipFile(tmpFile);
            }

            zipFile.addStream(inStream, zipParameters);
        }

        /**
         * Extracts every entry of fnZip into targetPath, opening the archive with the stored
         * password only when zip4j reports it encrypted.
         */
        public void unpack(File fnZip, String targetPath) throws ZipException {
            ZipFile zipFile = new ZipFile(fnZip);

            if (zipFile.isEncrypted()) {
                zipFile = new ZipFile(fnZip, password.toCharArray());
            }

            zipFile.extractAll(targetPath);
        }
        /**
         * Extracts one entry into the app cache dir and returns its path there; the password is
         * used only for an encrypted archive, so it may be anything when the archive is plain.
         */
        public String unpackfile(File fnZip, String filename, String password) throws ZipException {
            ZipFile zipFile = new ZipFile(fnZip);

            if (zipFile.isEncrypted()) {
                zipFile = new ZipFile(fnZip, password.toCharArray());
            }

            File cacheDir = context.getCacheDir();
            File f = new File(cacheDir + File.separator + filename);
            // Removes an earlier extraction of the same name first, so the returned path never
            // points to a leftover from a previous run.
            if (f.exists()) deleteFile(context, f);
            zipFile.extractFile(filename, cacheDir.getAbsolutePath());
            return cacheDir+File.separator+filename;//解壓縮指定檔名的檔案,檔名一定要為zip中的檔名
        }
    }
	/**
	 * Set at the start of each onHandleIntent and used by showToast and the delete helpers.
	 */
	private Context appContext;
	/**
	 * Appended to the marker-prefixed password before hashing with SHA-1, in both export and
	 * import, so both derive the same archive password.
	 */
	protected static final String SALT = "@touchPTT";
	/**
	 * Created in onCreate, which runs on the main thread, so toasts posted from the worker thread
	 * of onHandleIntent show on the UI thread.
	 */
	private Handler handler;
	@Override
	public void onCreate() {
		super.onCreate();
		this.handler = new Handler();
	}
	private void log(String tag, String message) {
	}
	/**
	 * Deletes everything under the app's external files dir, or under internal files when external
	 * storage is not writable; it throws when no storage is mounted or no root dir is returned.
	 */
	private void clearCacheFiles() throws Exception{
		String state;
		state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			throw new Exception();
		}
		File root;
		if (mainActivity.isExternalStorageWritable()) {
			root = this.getExternalFilesDir(null);
		}
		else {
			root = this.getFilesDir();
		}
		if (root == null) {
			throw new Exception();
		}
		File[] files = root.listFiles();
		for (File file : files) {
			deleteFile(appContext, file);
		}
	}
	/**
	 * Builds the settings JSON, zips it into a timestamped file in the cache dir, then copies that
	 * file into a document created from the tree URI saveTo.
	 */
	private void exportSettings(String saveTo) throws Exception {
		log("ImportSettings", "settings export");
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String pass = pref.getString("settings_autologin_script_pass", "");
		String password = null;
		// With an empty stored password, password stays null and the zip is unencrypted. Otherwise
		// a value not yet carrying the marker character is encrypted and prefixed with it, so the
		// hash is always taken over the marker form, matching what import computes.
		if (pass.length() > 0) {
			if (!pass.startsWith("密")) {
				pass = "密" + SettingsActivity.AESEncyption.encrypt(pass, getApplicationContext());
			}
			pass = pass.trim();
			password = mainActivity.toSHA1(pass+SALT);
			pass = null;
			mainActivity.encryptPass(this);
		}

		// Every default preference goes in as is, so import can rebuild each entry with its
		// original type from the JSON value.
		JSONObject jsonP = new JSONObject(pref.getAll());
		JSONArray jsonH = new JSONArray();
		JSONObject jsonF = new JSONObject();
		JSONObject jsonF2 = new JSONObject();
		JSONObject jsonTop = new JSONObject();
		JSONObject jsonInfo = new JSONObject();

		// The app's version code and database format 6 are recorded, and import checks both.
		jsonInfo.put("ver", String.valueOf(this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionCode));
		jsonInfo.put("dbver", 6);

		DBUtils DB = new DBUtils(this);
		List<Host> Hosts = DB.hostDelegate.get();
		JSONObject jsonH0;

			// Each host becomes one object in the "hosts" array, using the short keys that
			// importSettings reads back for database formats 5 and 6.
			for (int i = 0; i < Hosts.size(); i ++) {
				jsonH0 = new JSONObject();
				jsonH0.put("id", Hosts.get(i).getId());
				jsonH0.put("name", Hosts.get(i).getName());
				jsonH0.put("host", Hosts.get(i).getHost());
				jsonH0.put("protocal", Hosts.get(i).getProtocal());
				jsonH0.put("port", Hosts.get(i).getPort());
				jsonH0.put("encode", Hosts.get(i).getEncoding());
				jsonH0.put("user", Hosts.get(i).getUser());
				jsonH0.put("pass", Hosts.get(i).getPass());
				jsonH0.put("amode", Hosts.get(i).getArticlemode());
				jsonH0.put("abottom", Hosts.get(i).getArticlebottom());
				jsonH0.put("atop", Hosts.get(i).getArticletop());
				jsonH0.put("aname", Hosts.get(i).getAutologinname());
				jsonH0.put("apass", Hosts.get(i).getAutologinpass());
				jsonH0.put("adupl", Hosts.get(i).getAutologinduplicate());
				jsonH0.put("aanyk", Hosts.get(i).getAutologinanykey());
				jsonH0.put("astop", Hosts.get(i).getAutologinstop());
				jsonH0.put("autol", Hosts.get(i).getAutologin());
				jsonH.put(jsonH0);
			}

			List<FunctionButton> FBs = DB.functionsButtonsDelegate.get();

			// Buttons are stored in an object keyed by their id as text, so two buttons with the
			// same id keep only the last one.
			for (int i = 0; i < FBs.size(); i++) {
				JSONObject jsonFB0 = new JSONObject();
				jsonFB0.put("id", FBs.get(i).getId());
				jsonFB0.put("sn", FBs.get(i).getSortNumber());
				jsonFB0.put("keys", FBs.get(i).getKeys());
				jsonFB0.put("name", FBs.get(i).getName());
				jsonF.put(String.valueOf(FBs.get(i).getId()), jsonFB0);
			}

			List<FunctionButton> FBs2 = DB.functionsButtons2Delegate.get();

			for (int i = 0; i < FBs2.size(); i++) {
				JSONObject jsonFB20 = new JSONObject();
				jsonFB20.put("id", FBs2.get(i).getId());
				jsonFB20.put("sn", FBs2.get(i).getSortNumber());
				jsonFB20.put("keys", FBs2.get(i).getKeys());
				jsonFB20.put("name", FBs2.get(i).getName());
				jsonF2.put(String.valueOf(FBs2.get(i).getId()), jsonFB20);
			}

			// Top-level keys are fb2s, fbs, prefs, hosts and info; importSettings requires all of
			// them but fb2s, which it reads only for format 6.
			jsonTop.put("fb2s", jsonF2);
			jsonTop.put("fbs", jsonF);
			jsonTop.put("prefs", jsonP);
			jsonTop.put("hosts", jsonH);
			jsonTop.put("info", jsonInfo);

			DocumentFile saveF = DocumentFile.fromTreeUri(appContext, Uri.parse(saveTo));
			InputStream inStream = new ByteArrayInputStream(jsonTop.toString().getBytes("UTF-8"));
			final Zipper zipper = new Zipper(this);
			// The millisecond timestamp keeps repeated exports from writing into the same
			// temporary zip.
			String tmpFile = getCacheDir().getAbsolutePath() + File.separator + System.currentTimeMillis() + ".z";
			zipper.pack(inStream, "touchPTT.settings",tmpFile, password);
			BufferedInputStream bis;
			File inFile = new File(tmpFile);
			FileInputStream fis = new FileInputStream(inFile);

                try {
                    byte[] buffer = new byte[4096];
					// Copies the finished zip into the chosen document in 4096-byte chunks; an
					// IOException is logged and rethrown, so onHandleIntent reports a failure.
					OutputStream out = DocumentFileUtils.openOutputStream(saveF, appContext);
					BufferedOutputStream bos = new BufferedOutputStream( out );
					bis = new BufferedInputStream( fis );
					int n;
					while((n = bis.read( buffer )) != -1 ) bos.write( buffer, 0, n );
					bos.flush();
					bis.close();
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
				showToast(R.string.settings_export_settings);
	}
	/**
	 * Deletes a file, or a directory with all its contents depth-first, children before the
	 * directory itself, because a directory can only be removed once empty.
	 */
	public static void deleteFile(Context context, File dirFile) {
		if (!dirFile.isFile()) {
			// 取得dir下的文件和文件夹的列表，循环遍历删除
			if (dirFile.isDirectory()) {
				File[] files = dirFile.listFiles();
				if (files == null) {
					deleteFileSafely(context, dirFile);
				} else {
					int fileSize = files.length;
					if (fileSize == 0) {
						deleteFileSafely(context, dirFile);
					} else {
						for (int i = 0; i < fileSize; i++) {
							deleteFile(context, files[i]);
						}
						deleteFileSafely(context, dirFile);
					}
				}
			}
		} else { // 文件删除
			deleteFileSafely(context, dirFile);
		}
	}
	/**
	 * Returns false for null. From API 29 on it deletes through a DocumentFile; below that it
	 * first renames the file within its parent to the current millisecond time, then deletes the
	 * renamed file and returns that result.
	 */
	public static boolean deleteFileSafely(Context context, File dir) {
		if(dir != null) {
			if (Build.VERSION.SDK_INT>=29) {
				DocumentFile dFile = DocumentFile.fromFile(dir);
				return dFile.delete();

			} else {
				String from = dir.getParent() + File.separator + System.currentTimeMillis();
				File to = new File(from);
				dir.renameTo(to);
				return to.delete();
			}
		}
		return false;
	}
	/**
	 * Replaces preferences, hosts and both function-button tables from the settings entry in the
	 * zip at zipPath; password is the hash built in onHandleIntent.
	 */
	private void importSettings(String password, String zipPath) throws Exception {
				log("ImportSettings", "settings import");
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
				byte b[] = new byte[4096];
				File zipf = new File(zipPath);
				if (!zipf.exists()) {
					throw new Exception();
				}
				BufferedInputStream bis;
				String path;
				byte[] jsonBuffer;

					final Zipper zipper = new Zipper(this);

				// Pulls only the "touchPTT.settings" entry into the cache dir and reads it fully
				// into memory, then deletes the extracted copy.
				path = zipper.unpackfile(zipf, "touchPTT.settings", password);
				zipf = new File(path);
				FileInputStream fis = new FileInputStream(zipf);
				bis = new BufferedInputStream(fis);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				int n;
				while ((n = bis.read(b, 0, b.length)) != -1) {
					baos.write(b, 0, n);
				}

				bis.close();
				fis.close();
				deleteFile(appContext, zipf);
				jsonBuffer = baos.toByteArray();

			String jsonText = new String(jsonBuffer, "UTF-8");
			JSONObject jsonTop = new JSONObject(jsonText);
			long ver;
			int DBver;
			JSONObject jsonInfo;
			JSONObject jsonP;
			jsonInfo = (JSONObject) jsonTop.get("info");
			ver = jsonInfo.getLong("ver");
			log("ImportSettings", "info ver:"+ver);
			// This one version code is taken as database format 4 without reading dbver; any other
			// version must carry dbver.
			if (ver == 110412L) {
				DBver = 4;
			} else {
				DBver = jsonInfo.getInt("dbver");
			}
			// A version mismatch only shows a warning toast; the import still goes on.
			if (this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionCode!=ver) showToast(R.string.settings_import_veralert);
			jsonP = (JSONObject) jsonTop.get("prefs");
			// Values are copied into the editor by their parsed JSON type; values of any other
			// type, such as arrays, are skipped.
			Iterator<?> keys = jsonP.keys();
			SharedPreferences.Editor editor = pref.edit();
			while( keys.hasNext() ){
				String key = keys.next().toString();
				Object value = jsonP.get(key);
				if(value.getClass().isAssignableFrom(Boolean.class)) editor.putBoolean(key,(Boolean) value);
				else if(value.getClass().isAssignableFrom(Long.class)) editor.putLong(key,(Long) value);
				else if(value.getClass().isAssignableFrom(Integer.class)) {
					// A long preference whose value fits in an int is parsed back from JSON text
					// as Integer, e.g. 5 comes back as Integer 5, so this key is forced back to
					// long, or it would be stored as an int.
					if (key.equals("settings_homepage_id")) editor.putLong(key, Long.parseLong(value.toString()));
					else editor.putInt(key, (Integer) value);

				}
				else if(value.getClass().isAssignableFrom(Double.class)) editor.putFloat(key,((Double) value).floatValue());
				else if(value.getClass().isAssignableFrom(String.class)) editor.putString(key,value.toString());
			}

			JSONArray jsonH;
			jsonH = (JSONArray) jsonTop.get("hosts");
			// One Host object is reused for every row; each insert takes the fields as set at that
			// moment.
			Host newh = new Host();
			DBUtils DB = new DBUtils(this);
			// The host table is emptied before the format check, so a dbver other than 4, 5 or 6
			// leaves it empty.
			DB.hostDelegate.delete();
			JSONObject thisRow;
			// Format 4 rows hold only the connection fields; formats 5 and 6 add the article and
			// auto-login fields.
			if (DBver == 4) {
				for (int i = 0; i < jsonH.length(); i ++) {
					thisRow = jsonH.getJSONObject(i);
					newh.setEncoding(thisRow.getString("encode"));
					newh.setHost(thisRow.getString("host"));
					newh.setId(thisRow.getLong("id"));
					newh.setName(thisRow.getString("name"));
					newh.setPass(thisRow.getString("pass"));
					newh.setPort(thisRow.getInt("port"));
					newh.setProtocal(thisRow.getString("protocal"));
					newh.setUser(thisRow.getString("user"));
					DB.hostDelegate.insert(newh);
				}
			}
			else if (DBver == 5 || DBver == 6) {
				for (int i = 0; i < jsonH.length(); i ++) {
					thisRow = jsonH.getJSONObject(i);
					newh.setEncoding(thisRow.getString("encode"));
					newh.setHost(thisRow.getString("host"));
					newh.setId(thisRow.getLong("id"));
					newh.setName(thisRow.getString("name"));
					newh.setPass(thisRow.getString("pass"));
					newh.setPort(thisRow.getInt("port"));
					newh.setProtocal(thisRow.getString("protocal"));
					newh.setUser(thisRow.getString("user"));
					newh.setArticlemode(thisRow.getString("amode"));
					newh.setArticlebottom(thisRow.getString("abottom"));
					newh.setArticletop(thisRow.getString("atop"));
					newh.setAutologinname(thisRow.getString("aname"));
					newh.setAutologinpass(thisRow.getString("apass"));
					newh.setAutologinduplicate(thisRow.getString("adupl"));
					newh.setAutologinanykey(thisRow.getString("aanyk"));
					newh.setAutologinstop(thisRow.getString("astop"));
					newh.setAutologin(thisRow.getInt("autol"));
					DB.hostDelegate.insert(newh);
				}
			}

			JSONObject jsonF;
			jsonF = (JSONObject) jsonTop.get("fbs");
			Iterator<?> keys0 = jsonF.keys();
			FunctionButton newfb = new FunctionButton();
			// The first button table is always rebuilt from "fbs", which every format must
			// contain.
			DB.functionsButtonsDelegate.delete();
			while( keys0.hasNext()){
				String key = keys0.next().toString();
				JSONObject value = jsonF.getJSONObject(key);
				newfb.setKeys(value.getString("keys"));
				newfb.setName(value.getString("name"));
				newfb.setId(value.getLong("id"));
				newfb.setSortNumber(value.getLong("sn"));
				DB.functionsButtonsDelegate.insert(newfb);
			}
			// The second button table is always emptied but refilled only from format 6 files,
			// which carry "fb2s".
			DB.functionsButtons2Delegate.delete();
			if (DBver == 6) {
				JSONObject jsonF2;
				jsonF2 = (JSONObject) jsonTop.get("fb2s");
				Iterator<?> keys1 = jsonF2.keys();
				FunctionButton newfb2 = new FunctionButton();
				while( keys1.hasNext()){
					String key = keys1.next().toString();
					JSONObject value = jsonF2.getJSONObject(key);
					newfb2.setKeys(value.getString("keys"));
					newfb2.setName(value.getString("name"));
					newfb2.setId(value.getLong("id"));
					newfb2.setSortNumber(value.getLong("sn"));
					DB.functionsButtons2Delegate.insert(newfb2);
				}
			}
			// All existing preferences are wiped first, then the editor filled above is committed,
			// so afterwards only the imported keys remain.
			PreferenceManager.getDefaultSharedPreferences(appContext).edit().clear().commit();
			editor.commit();
	}
	/**
	 * Posts the toast through handler so callers on the worker thread can use it.
	 */
	private void showToast(final int string) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, getText(string), Toast.LENGTH_LONG).show();
			}
		});
	}

	public ImportSettings() {
		super("touchPTT.importsettings");
	}
	public ImportSettings(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Stored first because showToast and the delete helpers read appContext.
		appContext = this;
		final ResultReceiver rec = workIntent.getParcelableExtra("receiver");
		String command = workIntent.getStringExtra("command");
		Bundle b = new Bundle();
		if ("import".equals(command)) {
			// The receiver gets one code when a command starts, one on success and one on failure,
			// with the exception text under EXTRA_TEXT on failure.
			rec.send(123, Bundle.EMPTY);
			try {
				log("ImportSettings", "start import");
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

				String passSet = pref.getString("settings_autologin_script_pass", null);
				String passwd = workIntent.getStringExtra("pppp");
				String loadFile = workIntent.getStringExtra("loadFile");
				// The password extra from the intent takes priority over the stored preference;
				// with neither, the empty string is used.
				String usePass = "";
				if (passwd != null) usePass=passwd;
				else if (passSet != null) usePass=passSet;
				// With neither source, "" still becomes the marker plus the encryption of "",
				// hashed with SALT, so importSettings always gets a non-empty password, which
				// unpackfile uses only if the zip is encrypted.
				if (!usePass.startsWith("密")) {
					usePass = "密" + SettingsActivity.AESEncyption.encrypt(usePass, getApplicationContext());
				}
				usePass = usePass.trim();
				passwd = mainActivity.toSHA1(usePass+SALT);
				log("ImportSettings", "start import 2");
				importSettings(passwd, loadFile);
				rec.send(234,b);
			} catch (Exception e) {
				e.printStackTrace();
				b.putString(Intent.EXTRA_TEXT, e.toString());
				showToast(R.string.settings_errorsettings);
				rec.send(345, b);
			}
		} else if ("export".equals(command)) {
			rec.send(1230, Bundle.EMPTY);
			try {
				log("ImportSettings", "start export");
				String saveTo = workIntent.getStringExtra("saveDir");
				exportSettings(saveTo);
				rec.send(2340,b);
			} catch (Exception e) {
				e.printStackTrace();
				b.putString(Intent.EXTRA_TEXT, e.toString());
				showToast(R.string.settings_errorsettings);
				rec.send(3450, b);
			}
		} else if ("clearcache".equals(command)) {
			// Clearing cache removes the storage files, then the cache database rows, then all
			// WebView cookies; any exception skips the remaining steps and reports a failure.
			try {
				this.clearCacheFiles();
				CacheDBContentProvider.deleteCacheByDate(appContext, Long.toString(System.currentTimeMillis()));
				CacheDBContentProvider.deleteAllCache(appContext);
				CookieManager.getInstance().removeAllCookie();
				rec.send(2340,b);
			} catch (Exception e) {
				b.putString(Intent.EXTRA_TEXT, e.toString());
				showToast(R.string.settings_errorsettings);
				rec.send(3450, b);
			}
		}
	}
}
