package com.alvonor.touchPTT;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class CacheDBContentProvider extends ContentProvider {

	/**
	 * Every helper uses this as the URI authority, so the resolver reaches this provider only when
	 * it is registered under the same name.
	 */
	public static final String CP_URI = "com.alvonor.touchPTT.CacheDB";

	protected static final String DB_NAME = "cache.db";
	protected static final String URL_COL = "url";
	protected static final String PICTABLE_NAME = "piccache";
	protected static final String PICURL_COL = "picurl";
	protected static final String SURL_COL = "surl";
	protected static final String TURL_COL = "turl";
	protected static final String DATE_COL = "date";
	/**
	 * Opened once in onCreate and shared by every query, insert and delete.
	 */
	private SQLiteDatabase database;

	private class CacheDbHelper extends SQLiteOpenHelper {

		public CacheDbHelper(Context context) {
			// Version 1; SQLiteOpenHelper runs onCreate below only when the database file has no
			// tables yet.
			super(context, DB_NAME, null, 1);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id INTEGER PRIMARY KEY aliases SQLite's rowid, which normally grows with each
			// insert, so the "_id DESC" ordering used by query puts the newest row first.
			String sql = "CREATE TABLE IF NOT EXISTS " + PICTABLE_NAME
					+ "  (_id INTEGER PRIMARY KEY, " + URL_COL + " TEXT, "
					+ PICURL_COL + " TEXT, " + SURL_COL + " TEXT, "
					+ TURL_COL + " TEXT, " + DATE_COL + " INTEGER );";
			db.execSQL(sql);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}

	// Query parameters are used as they are; the encoding is not applied.
	private String normalizeParam(String param, String encoding) {
		return param;

	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// Delete runs at most one statement, chosen in the order delallturl, delallpic, delall,
		// deldate. For example, a URI carrying both delallturl and deldate removes only the rows
		// whose turl is set.
		String dateParam = null;
		try {
			dateParam = normalizeParam(uri.getQueryParameter("deldate"), "UTF-8");
		} catch (Exception e) {
		}
		
		String delallpic = null;
		try {
			delallpic = normalizeParam(uri.getQueryParameter("delallpic"), "UTF-8");

		} catch (Exception e1) {

		}
		String delallturl = null;
		try {
			delallturl = normalizeParam(uri.getQueryParameter("delallturl"), "UTF-8");
		} catch (Exception e1) {

		}
		String delall = null;
		try {
			delall = normalizeParam(uri.getQueryParameter("delall"), "UTF-8");
		} catch (Exception e1) {

		}
		try {
			// delallturl and delallpic act on mere presence, whatever their value, while delall
			// must equal "true" exactly; NOTNULL is SQLite's postfix form of IS NOT NULL.
			if (delallturl!=null) {
				database.delete(PICTABLE_NAME,TURL_COL+" NOTNULL ",null);
			} else if (delallpic!=null) {
				database.delete(PICTABLE_NAME,PICURL_COL+" NOTNULL ",null);
			} else if ("true".equals(delall)) {
				database.execSQL("DELETE FROM "+PICTABLE_NAME);
			} else if (dateParam!=null) {				
					
					// date has INTEGER affinity, so SQLite compares the bound text numerically:
					// deldate=1000 removes a row dated 999 but keeps one dated 1000.
					database.delete(PICTABLE_NAME,DATE_COL+"<? ",new String[]{dateParam});
	
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Always 0, whatever was removed, and errors are only printed above, so callers cannot
		// learn the outcome.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri _uri, ContentValues values) {
		String inserturl = null;
		try {
			inserturl = normalizeParam(_uri.getQueryParameter("inserturl"), "UTF-8");
		} catch (Exception e) {
		}
		// Any value of inserturl enables the insert. Rows with the same url are deleted first, so
		// this path keeps one row per exact url. The match is case-sensitive here, unlike the
		// NOCASE lookups in query.
		if (inserturl!=null) {
			try {
				database.delete(PICTABLE_NAME,URL_COL+"=? ", new String[]{values.getAsString(URL_COL)});
				database.insert(PICTABLE_NAME, null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		CacheDbHelper helper = new CacheDbHelper(this.getContext());
		// getReadableDatabase normally yields a writable database, which insert and delete rely
		// on, and falls back to read-only only when it cannot open one for writing.
		database = helper.getReadableDatabase();

		return (database == null) ? false : true;

	}

	@Override
	public Cursor query(Uri _uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The caller's projection, selection and sortOrder are ignored. The first non-null
		// parameter in the order checked below picks a fixed one-column query, and no recognised
		// parameter, or any exception, gives null.
		String ispiccache = null;
		try {
			ispiccache = normalizeParam(_uri.getQueryParameter("ispiccache"), "UTF-8");
		} catch (Exception e) {
		}
		String getsurl = null;
		try {
			getsurl = normalizeParam(_uri.getQueryParameter("getsurl"), "UTF-8");
		} catch (Exception e) {
		}
		String gett2url = null;
		try {
			gett2url = normalizeParam(_uri.getQueryParameter("gett2url"), "UTF-8");
		} catch (Exception e) {
		}
		String getturl = null;
		try {
			getturl = normalizeParam(_uri.getQueryParameter("getturl"), "UTF-8");
		} catch (Exception e) {
		}
		String getpicurl = null;
		try {
			getpicurl = normalizeParam(_uri.getQueryParameter("getpicurl"), "UTF-8");
		} catch (Exception e) {
		}
		String getpicturl = null;
		try {
			getpicturl = normalizeParam(_uri.getQueryParameter("getpicturl"), "UTF-8");
		} catch (Exception e) {
		}
		String getdescturl = null;
		try {
			getdescturl = normalizeParam(_uri.getQueryParameter("getdescturl"), "UTF-8");
		} catch (Exception e) {
		}
		String getallurl = null;
		try {
			getallurl = normalizeParam(_uri.getQueryParameter("getallurl"), "UTF-8");
		} catch (Exception e) {
		}
		try {

			if (getallurl!=null) {
				// Column order url, surl, picurl, date, turl is what getallurl reads by index 0 to
				// 4.
				Cursor c = database.query(PICTABLE_NAME, new String[]{URL_COL,SURL_COL,PICURL_COL,DATE_COL,TURL_COL}, null, null, "" , "", "_id DESC");
				return c;
			} else if (getsurl!=null) {
				Cursor c = database.query(PICTABLE_NAME, new String[]{SURL_COL}, URL_COL+"=? COLLATE NOCASE ", new String[]{getsurl}, ""  , "", "_id DESC");
				return c;
				
			}  else if (gett2url!=null) {
				Cursor c = database.query(PICTABLE_NAME, new String[]{URL_COL}, TURL_COL+"=? COLLATE NOCASE ", new String[]{gett2url}, ""  , "", "_id DESC");
				return c;
				
			} else if (getturl!=null) {
				Cursor c = database.query(PICTABLE_NAME, new String[]{SURL_COL}, TURL_COL+"=? COLLATE NOCASE ", new String[]{getturl}, ""  , "", "_id DESC");
				return c;
				
			} else if (getdescturl!=null) {
				Cursor c = database.query(PICTABLE_NAME, new String[]{TURL_COL}, URL_COL+"=? COLLATE NOCASE ", new String[]{getdescturl}, ""  , "", "_id DESC");
				return c;
				
			} else if (getpicturl!=null) {
				Cursor c = database.query(PICTABLE_NAME, new String[]{PICURL_COL}, TURL_COL+"=? COLLATE NOCASE ", new String[]{getpicturl}, ""  , "", "_id DESC");
				return c;
				
			} else if (getpicurl!=null) {
				Cursor c = database.query(PICTABLE_NAME, new String[]{PICURL_COL}, URL_COL+"=? COLLATE NOCASE ", new String[]{getpicurl}, ""  , "", "_id DESC");
				return c;
				
			} else if (ispiccache!=null) {
				Cursor c = database.query(PICTABLE_NAME, new String[]{DATE_COL}, URL_COL+"=? COLLATE NOCASE ", new String[]{ispiccache}, ""  , "", "_id DESC");
				return c;
			}
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Update takes the insert path, so its URI needs inserturl, rows are replaced by url, and
		// the selection is ignored.
		insert(uri, values);
		return 0;
	}
	
	/**
	 * Returns the surl of the newest row whose turl equals url, ignoring case. For example, a row
	 * (url=A, surl=S, turl=T) makes getcacheturl(ctx, "t") return "S". Gives null when nothing
	 * matches or on any error.
	 */
	public static String getcacheturl(Context context,String url) {
		String turl=null;
		ContentResolver cr = context.getContentResolver();		
		try {												
			Cursor csr = cr.query(Uri.parse("content://"+
					CP_URI+
					"/?getturl="+URLEncoder.encode(url,"UTF-8")
					), null, null, null, null);	
			if (csr!=null){
				if (csr.getCount()>0){
					csr.moveToFirst();		
					turl = csr.getString(0);
				}
				csr.close();
											
			}			
		} catch (Exception e) {
		}
		return turl;
		
	}
	
	/**
	 * Returns the url column of the newest row whose turl equals url, ignoring case, or null.
	 */
	public static String getcachet2url(Context context,String url) {
		String desturl=null;
		ContentResolver cr = context.getContentResolver();		
		try {												
			Cursor csr = cr.query(Uri.parse("content://"+
					CP_URI+
					"/?gett2url="+URLEncoder.encode(url,"UTF-8")
					), null, null, null, null);	
			if (csr!=null){
				if (csr.getCount()>0){
					csr.moveToFirst();		
					desturl = csr.getString(0);
				}
				csr.close();
											
			}			
		} catch (Exception e) {
		}
		return desturl;
		
	}
	
	/**
	 * Returns the surl of the newest row whose url matches, ignoring case, or null.
	 */
	public static String getcachesurl(Context context,String url) {
		String sourl=null;
		ContentResolver cr = context.getContentResolver();		
		try {												
			Cursor csr = cr.query(Uri.parse("content://"+
					CP_URI+
					"/?getsurl="+URLEncoder.encode(url,"UTF-8")
					), null, null, null, null);	
			if (csr!=null){
				if (csr.getCount()>0){
					csr.moveToFirst();		
					sourl = csr.getString(0);
				}
				csr.close();
											
			}			
		} catch (Exception e) {
		}
		return sourl;
		
	}
	
	public static boolean isturlcache(Context context,String url) {
		if (url==null) return false;
		try {
			String picf = getcacheturl(context,url);
			if (picf==null) return false;
			java.io.File file = new java.io.File(android.net.Uri.parse(picf).getPath());
			if (file.exists()) return true; else return false;
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Only checks that some row's turl matches; no file is checked.
	 */
	public static boolean ist2urlcache(Context context,String url) {
		if (url==null) return false;
		try {
			String picf = getcachet2url(context,url);
			if (picf==null) return false;			
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Like isturlcache, but the surl is looked up by the url column.
	 */
	public static boolean isspiccache(Context context,String url) {
		if (url==null) return false;
		try {
			String picf = getcachesurl(context,url);
			if (picf==null) return false;
			java.io.File file = new java.io.File(android.net.Uri.parse(picf).getPath());
			if (file.exists()) return true; else return false;
		} catch (Exception e) {
		}
		return false;
	}
	
	public static boolean ispictcache(Context context,String url) {
		if (url==null) return false;
		try {
			String picf = getcachepicturl(context,url);
			if (picf==null) return false;
			java.io.File file = new java.io.File(android.net.Uri.parse(picf).getPath());
			if (file.exists()) return true; else return false;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Returns the picurl of the newest row whose turl matches, ignoring case, or null.
	 */
	public static String getcachepicturl(Context context,String url) {
		String picturl=null;
		ContentResolver cr = context.getContentResolver();		
		try {												
			Cursor csr = cr.query(Uri.parse("content://"+
					CP_URI+
					"/?getpicturl="+URLEncoder.encode(url,"UTF-8")
					), null, null, null, null);	
			if (csr!=null){
				if (csr.getCount()>0){
					csr.moveToFirst();		
					picturl = csr.getString(0);
				}
				csr.close();
											
			}			
		} catch (Exception e) {
		}
		return picturl;
		
	}

	/**
	 * Returns the turl of the newest row whose url matches, ignoring case, or null.
	 */
	public static String getcachedescturl(Context context,String url) {
		String desturl=null;
		ContentResolver cr = context.getContentResolver();		
		try {												
			Cursor csr = cr.query(Uri.parse("content://"+
					CP_URI+
					"/?getdescturl="+URLEncoder.encode(url,"UTF-8")
					), null, null, null, null);	
			if (csr!=null){
				if (csr.getCount()>0){
					csr.moveToFirst();		
					desturl = csr.getString(0);
				}
				csr.close();
											
			}			
		} catch (Exception e) {
		}
		return desturl;
		
	}

	/**
	 * Returns the picurl of the newest row whose url matches, ignoring case, or null.
	 */
	public static String getcachepicurl(Context context,String url) {
		String picurl=null;
		ContentResolver cr = context.getContentResolver();		
		try {												
			Cursor csr = cr.query(Uri.parse("content://"+
					CP_URI+
					"/?getpicurl="+URLEncoder.encode(url,"UTF-8")
					), null, null, null, null);	
			if (csr!=null){
				if (csr.getCount()>0){
					csr.moveToFirst();		
					picurl = csr.getString(0);
				}
				csr.close();
				return picurl;				
			}			
		} catch (Exception e) {
		}
		return picurl;
		
	}

	public static boolean ispiccache(Context context,String url) {
		if (url==null) return false;
		try {
			String picf = getcachepicurl(context,url);
			if (picf==null) return false;
			java.io.File file = new java.io.File(android.net.Uri.parse(picf).getPath());
			if (file.exists()) return true; else return false;
		} catch (Exception e) {
		}
		return false;
	}
	
	public static void insertURLtoDB(Context context,String desturl,String sourl,String picurl,String date,String turl){
		ContentValues cv = new ContentValues();
		cv.put(URL_COL, desturl);
		cv.put(SURL_COL, sourl);
		cv.put(PICURL_COL, picurl);
		// The date string lands in an INTEGER column, so numeric text is stored as a number and
		// deleteCacheByDate can compare it.
		cv.put(DATE_COL, date);
		cv.put(TURL_COL, turl);
		ContentResolver cr = context.getContentResolver();
		
		cr.insert(Uri.parse("content://"+
				CP_URI+
				"/?inserturl=add"
				), cv);
	}
	
	public static void deleteAllTurlCache(Context context) {
		ContentResolver cr = context.getContentResolver();		
		cr.delete(Uri.parse("content://"+
				CP_URI+
				"/?delallturl=true"
				),null,null);					
		
	}

	public static void deleteAllPicCache(Context context) {
		ContentResolver cr = context.getContentResolver();		
		cr.delete(Uri.parse("content://"+
				CP_URI+
				"/?delallpic=true"
				),null,null);					
	}

	public static void deleteAllCache(Context context) {
		ContentResolver cr = context.getContentResolver();		
		cr.delete(Uri.parse("content://"+
				CP_URI+
				"/?delall=true"
				),null,null);					
	}

	/**
	 * A null maxdate makes URLEncoder throw, which is caught, so nothing is deleted.
	 */
	public static void deleteCacheByDate(Context context,String maxdate) {
		ContentResolver cr = context.getContentResolver();		
		try {												
			cr.delete(Uri.parse("content://"+
					CP_URI+
					"/?deldate="+URLEncoder.encode(maxdate,"UTF-8")
					),null,null);					
		} catch (Exception e) {
		}
		
	}

	/**
	 * Not guarded by try: a null cursor yields an empty list. Rows come newest first, one map per
	 * row keyed by column name.
	 */
	public static ArrayList<HashMap<String, String>> getallurl(Context context) {
		ArrayList<HashMap<String, String>> al = new ArrayList<HashMap<String, String>>();
		ContentResolver cr = context.getContentResolver();		
		Cursor csr = cr.query(Uri.parse("content://"+
				CP_URI+
				"/?getallurl=true"
				), null, null, null, null);	
		if (csr!=null){
			if (csr.getCount()>0){
				csr.moveToFirst();		
				for(int i=0;i<csr.getCount();i++){
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put(URL_COL, csr.getString(0));
					hm.put(SURL_COL, csr.getString(1));
					hm.put(PICURL_COL, csr.getString(2));
					hm.put(DATE_COL, csr.getString(3));
					hm.put(TURL_COL, csr.getString(4));
					al.add(hm);
					csr.moveToNext();		
					
				}
			}
			csr.close();
										
		}			
		return al;
		
	}

}
