package com.alvonor.touchPTT;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.alvonor.GetHttpResponse.GetHttpResponseServer;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mainActivity extends AppCompatActivity implements com.alvonor.GetHttpResponse.MyResultReceiver.Receiver {
	private static int selectedIndex = -1;

	private int maxWidth = 320;
	private int maxHeight = 480;
	private float aspectRatio = 0.21F;

	private boolean isLoading = false;

	private float downloadCredit = 3.0F;
	private float favoriteAcredit = 3.0F;
	private int columnWidth;

	@SuppressWarnings("rawtypes")
	private ArrayList symbolItems = new ArrayList();
	private ArrayList normalSymbols = new ArrayList();
	private ArrayList allSymbolItems = new ArrayList();
	private ArrayList recentSymbols = new ArrayList();
	private StickyGridAdapter favoriteAdapter;

	protected HashMap<Integer, Integer> symbolsuao = new HashMap<Integer, Integer>();
	/**
	 * 是否正在顯示完整符號內容
	 */
	private boolean fullSymbolMode = false;
	private boolean reInputMode = false;
	private boolean autoDisplay = true;

	private int gridColumns = 10;
	private int recentLimit;
	private CRC32 crc = null;
	TextView titleView;

	private int baseTextSize = 48;

	private float scaledDensity = 1.0F;

	private MenuItem abHideMenuItem;

	private MenuItem abFeedbackMenuItem;

	private MenuItem abKeyboardMenuItem;

	private MenuItem abOpenUrlMenuItem;

	private MenuItem abSettingsMenuItem;

	private MenuItem abHideItem;

	private MenuItem fbOverflowItem;

	private MenuItem chooseAltItem;

	private MenuItem closeAltItem;

	private MenuItem logMenuItem;

	private EditText inputEdit;

	private RelativeLayout mainLayout;

	private LinearLayout mainLayout2;

	private StickyGridHeadersGridView favoriteGrid;

	private boolean hostHidden = false;
	private mainActivity activity;
	private CONTEXT contextHelper;

	private boolean abAutoHide = true;

	/**
	 * 其他等待下載中的縮圖網址  ,暫存
	 */
	public ArrayList<String> currentUrls = new ArrayList<String>();

	protected SharedPreferences pref;

	/**
	 * 隱藏的 overlap 高度
	 */
	private int bottomInset = 0;

	private float sentinelValue = 987987.0F;
	private float cachedHeight = 987987.0F;

	@SuppressLint("NewApi")
	class Menuitem {
		public void setShowAsAction(MenuItem item, int type) {
			MenuItemCompat.setShowAsAction(item, type);
		}
	}

	private void refreshRecentSymbols() {
		// 最近快取起來的符號表
		symbolItems.clear();
		// Recent symbols come first, capped at recentLimit, which updateLayoutMetrics sets from
		// the column count.
		int limit = Math.min(recentLimit, recentSymbols.size());
		for (int i = 0; i < limit; i++) {
			symbolItems.add((GridItem) recentSymbols.get(i));
		}
		if (fullSymbolMode)
			symbolItems.addAll(allSymbolItems);
		else
			symbolItems.addAll(normalSymbols);

		if (favoriteAdapter != null)
			favoriteAdapter.notifyDataSetChanged();
		log("mainActivity", "refreshSymbolRecent ");
	}

	private LinkedList inputQueue = new LinkedList();
	private LinkedList activeDownloads = new LinkedList();

	private void removeExpiredIntents() {
		try {
			Iterator iterator = activeDownloads.iterator();
			while (iterator.hasNext()) {
				Intent intent = (Intent) iterator.next();
				// An intent older than 15 seconds counts as expired; a missing startDate reads as
				// 0, so such an intent is always dropped.
				if (System.currentTimeMillis() - intent.getExtras().getLong("startDate", 0L) > 15000L) {
					iterator.remove();
				}
			}
		} catch (Exception e) {
		}
	}

	private void clearLimitsForUrl(String e) {
		if (e == null)
			return;
		try {
			log("mainActivity", "removelimits " + e);
			for (Object obj : activeDownloads) {
				Intent intent = (Intent) obj;
				// Setting startDate to 0 makes the intent expire on the next removeExpiredIntents
				// sweep, which frees the url for queueing again.
				if (e.equals(intent.getStringExtra("turl"))) {
					intent.putExtra("startDate", 0L);
				}
				if (e.equals(intent.getStringExtra("url"))) {
					intent.putExtra("startDate", 0L);
				}
			}
		} catch (Exception e1) {
		}
	}

	private void log(String tag, String s) {
	}

	private void saveRecentSymbols() {
		JSONArray jarray = new JSONArray();
		// At most 20 recent symbols are stored; a null span is saved as an empty string so every
		// entry has the key.
		for (int i = 0; i < Math.min(20, recentSymbols.size()); i++) {
			JSONObject ob = new JSONObject();
			try {
				ob.put("code", ((GridItem) recentSymbols.get(i)).getCode());
				if (((GridItem) recentSymbols.get(i)).getSpan() != null)
					ob.put("span", ((GridItem) recentSymbols.get(i)).getSpan());
				else
					ob.put("span", "");
				jarray.put(ob);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		log("mainActivity", "saveSymbolRecent " + jarray.toString());
		// commit writes synchronously, so the list is on disk before this returns.
		pref.edit().putString("recent_symbol", jarray.toString()).commit();
	}

	/**
	 * 透過系統啟動一個背景計時器
	 * */
	private boolean startAlarm(int id, int seconds, int hours, int minutes) {
		log("mainActivity", "StartAlarm " + seconds + "," + minutes + "," + hours);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// The offsets add up; 30 seconds and 1 minute fire 90 seconds from now.
		cal.add(Calendar.SECOND, seconds);
		cal.add(Calendar.MINUTE, minutes);
		cal.add(Calendar.HOUR, hours);
		Intent intent = new Intent(this, AlarmReceiver.class);
		int pid = android.os.Process.myPid();
		intent.putExtra("apppid", pid);
		// 每次給不同uri，android才會分別新建立 PendingIntent 否則會全部被蓋過
		intent.setData(Uri.parse("telnet://touchPTT"));
		// Reusing the same id with FLAG_CANCEL_CURRENT replaces an earlier alarm of that id.
		PendingIntent sender = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// From API 23 the intent is built again with FLAG_IMMUTABLE added, replacing the first
		// one.
		if (Build.VERSION.SDK_INT >= 23) {
			sender = PendingIntent.getBroadcast(this, id, intent, (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC does not wake the device; the alarm fires once the device is awake.
		am.set(AlarmManager.RTC, cal.getTimeInMillis(), sender);

		return true;
	}

	private void updateMenuVisibility(MenuItem m, boolean b) {

		new Menuitem();

		if (m == abHideMenuItem) {
			if (b) {
				if (abHideMenuItem != null)
					abHideMenuItem.setVisible(false);
				if (abHideItem != null)
					abHideItem.setVisible(true);
			} else {
				if (abHideMenuItem != null)
					abHideMenuItem.setVisible(true);
				if (abHideItem != null)
					abHideItem.setVisible(false);
			}
			// When the action bar is not showing, both hide items are hidden whatever b asks for.
			if (!contextHelper.isABshowing(activity)) {
				if (abHideMenuItem != null)
					abHideMenuItem.setVisible(false);
				if (abHideItem != null)
					abHideItem.setVisible(false);
			}
		} else if (m == abKeyboardMenuItem) {
			if (b) {
				if (abKeyboardMenuItem != null)
					abKeyboardMenuItem.setVisible(false);
				if (chooseAltItem != null)
					chooseAltItem.setVisible(true);
			} else {
				if (abKeyboardMenuItem != null)
					abKeyboardMenuItem.setVisible(true);
				if (chooseAltItem != null)
					chooseAltItem.setVisible(false);
			}
		} else if (m == abSettingsMenuItem) {
			if (b) {
				if (abSettingsMenuItem != null)
					abSettingsMenuItem.setVisible(false);
				if (logMenuItem != null)
					logMenuItem.setVisible(true);
			} else {
				if (abSettingsMenuItem != null)
					abSettingsMenuItem.setVisible(true);
				if (logMenuItem != null)
					logMenuItem.setVisible(false);
			}
		} else if (m == abFeedbackMenuItem) {
			if (b) {
				if (abFeedbackMenuItem != null)
					abFeedbackMenuItem.setVisible(false);
				if (fbOverflowItem != null)
					fbOverflowItem.setVisible(true);
			} else {
				if (abFeedbackMenuItem != null)
					abFeedbackMenuItem.setVisible(true);
				if (fbOverflowItem != null)
					fbOverflowItem.setVisible(false);
			}
		} else if (m == abOpenUrlMenuItem) {
			if (b) {
				if (abOpenUrlMenuItem != null)
					abOpenUrlMenuItem.setVisible(false);
				if (closeAltItem != null)
					closeAltItem.setVisible(true);
			} else {
				if (abOpenUrlMenuItem != null)
					abOpenUrlMenuItem.setVisible(true);
				if (closeAltItem != null)
					closeAltItem.setVisible(false);
			}
		} else {
			if (b) {
				if (m != null)
					m.setVisible(false);
			} else {
				if (m != null)
					m.setVisible(true);
			}
		}
	}

	private void layoutPicViews() {
		int count = mainLayout2.getChildCount();
		ArrayList<PicViewLL> collection = new ArrayList<PicViewLL>();
		for (int i = 0; i < count; i++) {
			try {
				if (mainLayout2.getChildAt(i) instanceof PicViewLL) {
					// Even and odd child positions alternate between two dark backgrounds; the
					// parity counts all children, not only picture views.
					if ((i % 2) == 0) {
						((PicViewLL) mainLayout2.getChildAt(i)).setBackgroundColor(0xff000000);
					} else {
						((PicViewLL) mainLayout2.getChildAt(i)).setBackgroundColor(0xff090909);
					}
					collection.add((PicViewLL) mainLayout2.getChildAt(i));
				}
			} catch (Exception e) {
			}
		}

		int id = 100;
		Boolean first = true;
		for (PicViewLL view : collection) {
			view.setId(id);
			view.setFocusable(true);
			if (first == true) {
				view.requestFocus();
				first = false;
			}

			// 設定下方連結
			if (id < 99 + collection.size()) {
				view.setNextFocusDownId(id + 1);
				view.setNextFocusRightId(id + 1);
				if (sdkint() >= 11)
					view.setNextFocusForwardId(id + 1);
			}
			if (id > 100) {
				view.setNextFocusUpId(id - 1);
				view.setNextFocusLeftId(id - 1);
			}
			id++;
		}

	}

	/**
	 * 按鍵切換全螢幕時選定可見
	 */

	@SuppressLint("NewApi")
	private void setFullscreen(boolean b) {
		// From API 30 only the status bar is hidden or shown through the insets controller.
		if (Build.VERSION.SDK_INT >= 30) {
			// API 30 / Android 11 以上改用 WindowInsetsController
			WindowInsetsController controller = getWindow().getInsetsController();
			if (controller != null) {
				if (b) {
					// 隱藏狀態列
					controller.hide(WindowInsets.Type.statusBars());
				} else {
					// 顯示狀態列
					controller.show(WindowInsets.Type.statusBars());
				}
			}
		} else {
			// 其他版本沿用 FLAG_FULLSCREEN，並延遲重複設定
			if (b) {
				// Below API 30 the flag is set again after 500 and 1200 ms, and cleared again at
				// 500, 1200 and 2000 ms, so a late system change is overridden.
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
										WindowManager.LayoutParams.FLAG_FULLSCREEN);
							}
						}, 700);
					}
				}, 500);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
									}
								}, 800);
							}
						}, 700);
					}
				}, 500);
			}
		}
	}

	/**
	 * 更新 UI 縮放邊界參數
	 */
	private void updateLayoutMetrics() {
		log("mainActivity", "setmaxWH");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Height keeps a 10% margin over the hidden overlap; with 1000 px and an inset of 100,
		// maxHeight is 890.
		maxHeight = (dm.heightPixels - (int) (bottomInset * 1.1));
		maxWidth = (int) (dm.widthPixels * 0.89f);
		baseTextSize = Math.min(maxHeight, maxWidth) / 6;
		scaledDensity = dm.scaledDensity;
		log("mainActivity", "scaledDensity:" + scaledDensity + ",dm.widthPixels:" + dm.widthPixels + ",maxWidth:" + maxWidth + " w/sD:" + ((float) maxWidth / scaledDensity));

		float density = dm.density;

		int keyLength = (int) (dm.widthPixels * 0.8);
		inputEdit.setLayoutParams(new LinearLayout.LayoutParams((int) (keyLength), LinearLayout.LayoutParams.WRAP_CONTENT, density));

		// Integer division truncates before the double conversion; 1080 px at 480 dpi gives 2.0.
		double sysTabletSize = dm.widthPixels / dm.densityDpi;

		double realTabletSize = (((double) dm.widthPixels * 2) / (double) dm.heightPixels);
		// Width-to-height ratio times two, floored at 2; 1080 x 1920 gives 1.125, raised to 2.
		if (realTabletSize < 2) realTabletSize = 2;

		realTabletSize = Math.max(realTabletSize, sysTabletSize);
		// The column count ends up between 2 and 10, floored to a whole number.
		realTabletSize = Math.floor(Math.min(realTabletSize, 10.0)); // 決定符號顯示格數，最大取10

		// 使用者自訂的符號欄數 (2 - 10)
		try {
			int tablet_size = Integer.parseInt(pref.getString("settings_symbol_custom_NumColumns", "0"));
			// Only a custom value from 2 to 10 overrides the computed count; "0", other values and
			// unparsable text keep it.
			if (tablet_size > 1 && tablet_size < 11) {
				realTabletSize = tablet_size;
			}
		} catch (Exception e) {
		}

		log("mainActivity", "tablet size:" + tabletSize() + " , tsize:" + realTabletSize);

		double dimmenLimit = dm.widthPixels / 2.0;

		// Columns share half the screen width; 1080 px with 4 columns gives 135 px each.
		columnWidth = (int) Math.floor(dimmenLimit / (realTabletSize));
		gridColumns = (int) realTabletSize;
		favoriteGrid.setColumnWidth(columnWidth);
		favoriteGrid.setNumColumns(gridColumns);
		// Fewer columns keep more recent rows: under 5 columns three rows, under 7 two, otherwise
		// one.
		if (realTabletSize < 5) {
			recentLimit = gridColumns * 3;
		} else if (realTabletSize < 7) {
			recentLimit = gridColumns * 2;
		} else {
			recentLimit = (int) (gridColumns);
		}

		// The adapter is created once and later only resized, so the grid keeps the same
		// symbolItems list.
		if (favoriteAdapter == null) {
			favoriteAdapter = new StickyGridAdapter(activity, symbolItems, columnWidth);
			favoriteGrid.setAdapter(favoriteAdapter);
		} else {
			favoriteAdapter.setItemheight(activity, symbolItems, columnWidth);
		}
		int barHeight = getToolBarHeight(activity) * 2;
		int tmp = barHeight / 5;
		int titlesize = 0;
		// Portrait uses a sixth of twice the toolbar height for the title size, landscape a fifth.
		if (dm.heightPixels > dm.widthPixels) {
			titlesize = barHeight / 6;
		} else {
			titlesize = tmp;
		}

		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titlesize);

	}

	/**
	 * 依可見範圍啟動或暫停各縮圖動畫
	 */
	private void updateAnimations() {
		int count = mainLayout2.getChildCount();
		try {
			for (int i = 0; i < count; i++) {
				if (mainLayout2.getChildAt(i) instanceof PicViewLL) {
					PicViewLL obj = (PicViewLL) mainLayout2.getChildAt(i);
					Rect rect = new Rect();
					obj.getHitRect(rect);
					// Starts animation only for views with some part inside the visible area, and
					// stops the rest.
					if (obj.getLocalVisibleRect(rect)) {
						obj.startAnim();
					} else {
						obj.stopAnim();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 加入網址下載佇列，使用預設下載大小
	 */
	private void startUrlDownload(String s, String turl, boolean notry, boolean noImgPopup, boolean isThumb,
			String uindex) {
		// The default load size is 307200 bytes, 300 KiB.
		startUrlDownloadWithSize(s, turl, notry, noImgPopup, isThumb, uindex, 307200L);
	}

	/**
	 * 加入網址下載佇列
	 */
	private void startUrlDownloadWithSize(String s, String turl, boolean notry, boolean noImgPopup, boolean isThumb,
			String uindex, long loadSize) {
		log("mainActivity", "startanyurl " + loadSize + " " + s);
		Intent urlIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
		urlIntent.putExtra("action", "anyurl");
		com.alvonor.GetHttpResponse.MyResultReceiver uWrarR = new com.alvonor.GetHttpResponse.MyResultReceiver(
				new Handler());
		uWrarR.setReceiver(activity);
		urlIntent.putExtra("receiver", uWrarR);
		urlIntent.putExtra("loadsize", loadSize);
		urlIntent.putExtra("url", s);
		urlIntent.putExtra("uindex", uindex);
		urlIntent.putExtra("turl", turl);
		urlIntent.putExtra("notry", notry);
		urlIntent.putExtra("downloadonly", noImgPopup);
		addToQueue(urlIntent, isThumb);
	}

	private void addToQueue(Intent intent, boolean isThumb) {
		// Expired active downloads are swept first so a url stuck for more than 15 seconds can be
		// queued again rather than rejected as a duplicate.
		removeExpiredIntents();
		log("mainActivity", "add url " + intent.getStringExtra("url"));
		for (Object obj : inputQueue) {
			Intent qintern = (Intent) obj;
			// A request is a duplicate only when both url and turl match; a null url or turl on a
			// queued intent throws here.
			if (qintern.getStringExtra("url").equals(intent.getStringExtra("url"))
					&& qintern.getStringExtra("turl").equals(intent.getStringExtra("turl"))) {
				log("mainActivity", "Oops!? double A !? 1 " + qintern.getStringExtra("url"));
				return;
			}
		}
		for (Object obj : activeDownloads) {
			Intent qintern = (Intent) obj;
			if (qintern.getStringExtra("url").equals(intent.getStringExtra("url"))
					&& qintern.getStringExtra("turl").equals(intent.getStringExtra("turl"))) {
				log("mainActivity", "Oops!? double A !? 2 " + qintern.getStringExtra("url"));
				return;
			}
		}
		// The timestamp is what removeExpiredIntents and clearLimitsForUrl later compare against.
		intent.putExtra("startDate", System.currentTimeMillis());
		if (isThumb) {
			// Thumbnails jump to the front of the queue; full downloads wait at the back.
			inputQueue.addFirst(intent);
		} else {
			inputQueue.add(intent);
		}
	}

	/**
	 * 將符號轉成位元組，優先使用自訂對照表，否則以 Big5 編碼
	 */
	private byte[] symbolToBytes(String s) {
		char[] chars = s.toCharArray();
		int code = 0;
		for (int i = 0; i < chars.length; i++) {
			// Packs each char into its own byte slot of an int, shifted 8 bits per position; a
			// two-char string "ab" gives 0x61 | (0x62 << 8). Chars above 0xFF overlap the next
			// slot, and only the first four chars fit in 32 bits.
			code |= chars[i] << i * 8;
		}
		byte[] bytes;
		// The custom table in symbolsuao is checked before Big5, so an entry there overrides the
		// standard encoding for that packed code.
		if (symbolsuao.containsKey(code)) {
			bytes = codeToBytes(symbolsuao.get(code).intValue());
		} else {
			bytes = null;
			try {
				bytes = s.getBytes("Big5");
				// This one packed code gets a fixed two-byte sequence in place of whatever the
				// Big5 encoder returned for it.
				if (code == 24417) {
					bytes = new byte[] { -58, -47 };
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// May be null when Big5 is unsupported and the code is not in the custom table; callers
		// must handle a null array.
		return bytes;
	}

	private int countPicViews() {
		int count = mainLayout2.getChildCount();
		int pvcount = 0;
		for (int i = 0; i < count; i++) {
			try {
				if (mainLayout2.getChildAt(i) instanceof PicViewLL) {
					pvcount++;
				}
			} catch (Exception e) {
			}
		}
		log("mainActivity", "PvCount:" + pvcount);
		return pvcount;
	}

	private void removeTitleView(String i) {
		int count = mainLayout2.getChildCount();
		for (int c = 0; c < count; c++) {
			try {
				if (mainLayout2.getChildAt(c) instanceof TextView) {
					// The tag is compared as a string, matching the "" + i tag set in
					// addTitleView.
					if (i.equals(((TextView) mainLayout2.getChildAt(c)).getTag())) {
						mainLayout2.removeView(((TextView) mainLayout2.getChildAt(c)));
					}
				}
			} catch (Exception e) {
			}
		}
		showABTitle(false);
	}

	private void removeRunningTitles(String eMsg, String eMsg2) {
		int count = mainLayout2.getChildCount();
		// Removing a view shifts later children down while count stays fixed, so a view after a
		// removed one is skipped, and reads past the end are caught.
		for (int c = 0; c < count; c++)
			try {
				if (mainLayout2.getChildAt(c) instanceof TextView) {
					if ("running".equals(((TextView) mainLayout2.getChildAt(c)).getTag())) {
						if (((TextView) mainLayout2.getChildAt(c)).getText().toString().contains(eMsg) || ((TextView) mainLayout2.getChildAt(c)).getText().toString().contains(eMsg2))
							mainLayout2.removeView(((TextView) mainLayout2.getChildAt(c)));
					}
				}
			} catch (Exception e) {
			}
		showABTitle(false);
	}

	private void addTitleView(String s, int i) {
		TextView tv = new TextView(activity);
		tv.setText("" + s);
		// Zero height and INVISIBLE keep this a placeholder that takes no vertical space until
		// addPicView replaces it.
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0));
		tv.setTextColor(Color.BLUE);
		tv.setLines(1);
		tv.setTag("" + i);
		tv.setVisibility(View.INVISIBLE);
		mainLayout2.addView(tv);
		showABTitle(false);
	}

	private void addPicView(PicViewLL i, String turl, String s, String index, String localHashCode) {
		boolean istrue = false;
		int y = 0;
		for (String url : currentUrls) {
			try {

				if (url.equals(turl) || url.equals(s)) {
					// Added only when the url sits in currentUrls at the same position as index; a
					// non-numeric index is caught and never matches.
					if (Integer.valueOf(index) == y) { // 符合索引順序
						istrue = true;
					}
				}
			} catch (Exception e) {
			}
			y++;
		}
		int count = mainLayout2.getChildCount();
		// The tag joins index and url, so the same url at two positions is treated as two views.
		String tag = index + s;
		for (int j = 0; j < count; j++) {
			try {
				if (mainLayout2.getChildAt(j) instanceof PicViewLL) {
					if (tag.equals((String) ((PicViewLL) mainLayout2.getChildAt(j)).getTag())) {
						istrue = false; // 已經有了
					}
				}
			} catch (Exception e) {
			}
		}
		if (istrue) {
			try {
				int index2 = Integer.valueOf(index);
				// index is used as the child position, so it must not exceed the current child
				// count or addView throws and the view is silently dropped.
				mainLayout2.addView(i, index2);
				removeTitleView(index);
				i.setFocusable(true);
				i.setTag((index + s));
				if ("".equals(turl)) {
					log("mainActivity", "empty url " + s);
					i.loadimage(null, null);
				} else {
					// 已經有圖了，傳入本地 HashCode 比對是否已經有了
					i.loadimage(turl, localHashCode);
				}
				mainLayout.postInvalidate();
				new Handler().postDelayed(new Runnable() {
					public void run() {
						// hostHidden acts as a guard so overlapping calls schedule only one
						// animation refresh until the 333 ms callback clears it.
						if (hostHidden) {
							return;
						}
						new Handler().postDelayed(new Runnable() {
							public void run() {
								updateAnimations();
								hostHidden = false;
							}
						}, 333);
						hostHidden = true;

					}
				}, 100);
			} catch (Exception e) {
			}
		}
		showABTitle(false);

		// Once the download queue is empty the advertisement load is posted to run after the
		// current layout pass.
		if (inputQueue.size() == 0) {
			mainLayout2.post(new Runnable() {
				@Override
				public void run() {
					loadAdvertisement();
				}
			});
		}
	}


}
