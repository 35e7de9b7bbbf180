package com.alvonor.touchPTT;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import androidx.appcompat.app.AppCompatActivity;
import com.roiding.rterm.bean.Host;
import com.roiding.rterm.util.ChineseUtils;
import com.roiding.rterm.util.DBUtils;
import com.alvonor.GetHttpResponse.GetHttpResponseServer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class mainActivity extends AppCompatActivity implements com.alvonor.GetHttpResponse.MyResultReceiver.Receiver {
	private static final RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
 
	private RelativeLayout favoriteLayout;
	private List functionButtons;
	protected SharedPreferences pref;

	private LinearLayout mainLayout2;
	private TimerTask keepAliveTask;

	private LinearLayout keyboardBar;
	private Timer backupTimer;

	private boolean adEnabled;

	private LinearLayout contentLayout;
	private Gallery functionGallery;

	private MenuItem closeAltItem;

	private TerminalView terminalView;
	private boolean busy;

	private CloseHandler closeHandler;

	private mainActivity activity;

	private Handler findUrlHandler;
	private CONTEXT contextHelper;

	private String adKeyword;

	private int currentPosition;
	private boolean layoutPending = false;

	private int maxWidth = 320;
	private int maxHeight = 480;
	private int baseTextSize = 48;

	private static int cachedSdkInt = -1;
	private boolean connectionClosed = false;

	private void encryptHostPasswords(final Context context) {
		final DBUtils utils = new DBUtils(context);
		final List<Host> hosts = utils.hostDelegate.get();
		for (int i = 0; i < hosts.size(); i++) {
			final Host host = hosts.get(i);
			final String hostPass = host.getPass();
			if (hostPass == null) {
				continue;
			}

			try {
				// An empty password or one already starting with the "密" marker is left as is, so
				// running this again never encrypts a value twice.
				if (hostPass.length() <= 0 || hostPass.startsWith("密")) {
					continue;
				}

				host.setPass("密" + SettingsActivity.AESEncyption.encrypt(hostPass, context));
				utils.hostDelegate.update(host, host.getId());
			} catch (final Exception localException) {
			}

		}

	}

	private float sentinelValue = 987987;

	public ArrayList<String> currentUrls = new ArrayList();
	public HashMap<String, Spannable> currentUrlcs = new HashMap();
	protected boolean killme = false;

	private int cursorRow = 0;
	private int cursorRow2 = TerminalView.TERM_HEIGHT - 1;

	public HashMap<String, String> keycodespec = new HashMap();

	protected boolean connected = false;

	private String getUrlExtension(final String lurl) {
		String extname = "";
		try {
			// 取得网址的文件名称，正常URL结尾为 "//xxxxxxxxxxx/xxxxx.xxx?x=xxx"
			// 斜线后和问号前的名称部分就是档名
			final URL url = new URL(lurl);
			String filename = url.getFile();

			// Keeps only the part after the last '/'. With "/a/b.JPG?x=1" the name is "b.JPG" and
			// the result is "jpg".
			filename = filename.substring(filename.lastIndexOf('/') + 1);
			if (filename.contains(".")) {
				// 如果斜线后有 ".xxx"

				// 去参数和锚点
				final String[] splitfn = filename.split("\\?")[0].split("#")[0].split("\\.");
				// A name like "file." splits into one piece and yields "".
				if (splitfn.length > 1) {
					extname = splitfn[splitfn.length - 1].toLowerCase();
				}
			}
			log("mainActivity", "extname=" + extname);
		} catch (final Exception e) {
		}
		return extname;
	}

	private String lastBoardName = "";

	private String detectBoardName() {
		String boardname = "";
		try {
			if (getCurrentTerminalView() == null || !terminalView.connected) {
				return boardname;
			}
			String firstrow = "";
			for (int i = 0; i < terminalView.buffer.getColumns(); i++) {
				firstrow += terminalView.buffer.getChar(i, 0);
			}
			String encode = "Big5";
			if (terminalView.host != null) {
				encode = terminalView.host.getEncoding();
			}
			String decodted = ChineseUtils.decode(firstrow.toCharArray(), encode, getResources());
			// Either header form sets the board name. When both match, the second form wins.
			final Pattern pattern = Pattern.compile("看板  ([a-zA-Z0-9-_]+)", Pattern.UNICODE_CASE);
			final Matcher m = pattern.matcher(decodted);
			if (m.find()) {
				boardname = m.group(1);
			}
			final Pattern pattern2 = Pattern.compile("看板《([a-zA-Z0-9-_]+)", Pattern.UNICODE_CASE);
			final Matcher m2 = pattern2.matcher(decodted);
			if (m2.find()) {
				boardname = m2.group(1);
			}
			// A found name is remembered with " ptt" appended, but the bare name is returned. When
			// no name is found, the remembered value with its suffix is returned instead.
			if (boardname.length() > 0) {
				lastBoardName = boardname + " ptt";
			} else {
				boardname = lastBoardName;
			}
		} catch (final Exception e) {
		}

		return boardname;
	}

	private float downloadCredit = 3f;
	private float poscredit = 3f;
	private float yspeed = 0.21f;

	private LinkedList inputQueue = new LinkedList();
	private LinkedList constQueue = new LinkedList();
	private LinkedList runningIntents = new LinkedList();

	/**
	 * Falls back to 10 when the SDK string does not parse as an int.
	 */
	public static int sdkint() {
		int sdkint;
		try {
			sdkint = Integer.valueOf(Build.VERSION.SDK).intValue();
		} catch (final Exception e) {
			sdkint = 10;
		}

		return sdkint;
	}

	/**
	 * Reaches into private TextView fields by reflection. Any failure is silently ignored and
	 * leaves the cursor unchanged.
	 */
	public static void setCursorDrawableColor(final EditText editText, final int color) {
		try {
			final Field drawableResField = TextView.class.getDeclaredField("mCursorDrawableRes");
			drawableResField.setAccessible(true);
			final int drawableResId = drawableResField.getInt(editText);
			final Field editorField = TextView.class.getDeclaredField("mEditor");
			editorField.setAccessible(true);
			final Object editor = editorField.get(editText);
			final Field drawableField = editor.getClass().getDeclaredField("mCursorDrawable");
			drawableField.setAccessible(true);
			final Drawable[] drawables = new Drawable[2];
			drawables[0] = editText.getContext().getResources().getDrawable(drawableResId);
			drawables[1] = editText.getContext().getResources().getDrawable(drawableResId);
			drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
			drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
			drawableField.set(editor, drawables);
		} catch (final Throwable ignored) {
		}
	}

	private boolean checkPermanentMenuKey() {
		boolean hasMenuKey = false;
		try {
			final Method menuKeyField = ViewConfiguration.class.getMethod("hasPermanentMenuKey", new Class[0]);
			if (menuKeyField != null) {
				hasMenuKey = (Boolean) menuKeyField.invoke(ViewConfiguration.get(activity), new Object[0]);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return hasMenuKey;
	}

	/**
	 * Returns 40 uppercase hex digits. When hashing fails, a random number string is returned
	 * instead, so the result is not stable across calls.
	 */
	public static String toSHA1(final String text) {
		try {
			final MessageDigest md = MessageDigest.getInstance("SHA-1");
			final byte[] sha1hash = md.digest(text.getBytes("UTF-8"));
			final StringBuilder sb1 = new StringBuilder();
			for (final byte b : sha1hash) {
				sb1.append(String.format("%02X", b));
			}
			return sb1.toString();
		} catch (final Exception e) {
			e.printStackTrace();
			return String.valueOf(Math.random() * Integer.MAX_VALUE);
		}
	}

	private void startQueuedDownloads() {
		try {
			// Credit refills by yspeed per call and is capped at poscredit. From 0 it takes five
			// calls (0.21 each, 1.05) to pass the "> 1" check below and start one download.
			downloadCredit += yspeed;
			if (downloadCredit > poscredit) {
				downloadCredit = poscredit;
			}
			// Nothing starts while credit is 1 or less, so credit must be above 1 for a start.
			// Running intents are still pruned either way.
			if (inputQueue.size() <= 0 || downloadCredit <= 1) {
			} else {
				// Starts at most floor(credit) intents and never more than are queued; with credit
				// 3.0 and 5 queued, 3 start and credit drops to 0.0. Each loop pass takes the head
				// of inputQueue and removes it, so the unused iterator is never advanced.
				int dlsize = (int) Math.min(Math.floor(downloadCredit), inputQueue.size());
				final Iterator i = inputQueue.iterator();
				while (dlsize > 0) {
					dlsize--;
					final Intent it = (Intent) inputQueue.getFirst();
					it.putExtra("runningp", "0%");
					it.putExtra("count", inputQueue.size());
					constQueue.add(it);
					runningIntents.add(it);
					startService(it);
					downloadCredit--;
					inputQueue.remove(it);
				}
			}
			pruneRunningIntents();

		} catch (final Exception e) {
		}
	}

	private ArrayList symbolItems = new ArrayList();
	private ArrayList normalSymbols = new ArrayList();
	private ArrayList allSymbolItems = new ArrayList();
	private ArrayList recentSymbols = new ArrayList();

	private void loadRecentSymbols() {
		try {
			log("mainActivity", "call loadSymbolRecent ");
			final String recentSymbolJson = pref.getString("recent_symbol", null);
			final String recentString = this.getString(R.string.terminal_recent);
			if (recentSymbolJson != null) {
				final JSONArray jsonArray = new JSONArray(recentSymbolJson);
				for (int i = 0; i < jsonArray.length(); i++) {
					final GridItem makeGridItem = new GridItem(jsonArray.getJSONObject(i).getString("code"), recentString, jsonArray.getJSONObject(i).getString("span"));
					makeGridItem.setSection(1);
					// The recent list is cleared only once the first entry has been built, so an
					// empty array or an early parse error keeps the old items.
					if (i == 0) {
						recentSymbols.clear();
					}
					recentSymbols.add(makeGridItem);
				}
			} else {
				return;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private PicViewLL makePicView(final String turl, final String url, final String dtid, final boolean downloadable, final int titleellipsize) {
		log("mainActivity", "makePV2 " + url + " " + dtid + " " + turl);
		String desc = null;
		// Description lookup order is the given dtid, then the cache for "desc:" plus url, then
		// the cache for "desc:" plus turl. The first non-null wins.
		if (dtid != null) {
			desc = dtid;
		}
		if (desc == null) {
			desc = CacheDBContentProvider.getcachedescturl(activity, "desc:" + url);
		}
		if (desc == null) {
			desc = CacheDBContentProvider.getcachedescturl(activity, "desc:" + turl);
		}
		if (desc != null) {

			final String dcode = "(&[\\wxX#]{2,6};)";
			final Matcher codepm = Pattern.compile(dcode).matcher(desc);
			Boolean needunescape = false;
			try {
				// Any entity-like token such as "&amp;" or "&#39;" triggers a single unescape pass
				// over the whole description.
				while (codepm.find()) {
					needunescape = true;
				}
				if (desc.contains("&#x") && desc.contains(";")) {
					needunescape = true;
				}
				if (needunescape) {
					desc = GetHttpResponseServer.unescapeHtml3(desc);
				}
				// Cut the description to a display width: 1 for plain ASCII characters, 2 for the rest
				final int maxdsize = downloadable ? 65535 : 100;
				int p = 0;
				double l = 0;
				final int maxl = Math.min(maxdsize, desc.length());
				while (p < maxl) {
					final String sa = desc.substring(p, p + 1);
					// Whitespace, ASCII letters and the listed punctuation count 1; every other
					// character, digits included, counts 2. With maxdsize 100, a text of Chinese
					// characters stops at 50 characters.
					l += sa.matches("[\\sa-zA-Z-_|\"'!~#$%^&*()=+?<>,./\\[\\]]") ? 1 : 2;
					if (l >= maxdsize) {
						break;
					}
					p++;
				}
				// Only reassigns when the cut is shorter, so a description that fits keeps its
				// original string.
				if (desc.substring(0, p).length() != desc.length()) {
					desc = desc.substring(0, p);
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		final PicViewLL pv = new PicViewLL(activity);

		// The ptt text for the url is used only when no description was found.
		if (desc == null) {
			if (currentUrlcs.get(url) != null) {
				pv.setpttText(currentUrlcs.get(url));
			}
		}
		pv.setText(url);
		if (desc != null) {
			pv.setDesc(desc);
		}
		pv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		pv.setOrientation(LinearLayout.VERTICAL);
		final MTextView descTextView = new MTextView(activity);
		descTextView.setLayoutParams(new ViewGroup.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		descTextView.setTextColor(Color.WHITE);
		descTextView.setId(444666);
		descTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize / 3.0F);
		if (desc != null) {
			descTextView.setMText(desc);
		} else {
			descTextView.setVisibility(View.GONE);
		}
		final TextView title = new TextView(activity);
		title.setLayoutParams(new ViewGroup.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		title.setId(555666);
		title.setTextColor(Color.RED);
		title.setText(url);
		title.setLines(1);
		title.setMaxLines(1);
		title.setSingleLine();
		title.setHorizontallyScrolling(true);

		if (titleellipsize == 0) {
			title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		}
		if (titleellipsize == 1) {
			title.setEllipsize(TextUtils.TruncateAt.END);
		}

		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize / 3.0F);

		title.setPaintFlags(title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		final PicView2 pic = new PicView2(activity);
		pic.setmax(maxWidth, maxHeight * 2);
		pic.setSC(1f);
		pic.setdoublesmall(true);
		pic.setId(666666);
		final VideoView v = new VideoView(activity);
		// The video view loses the toolbar height when the action bar is showing, so it fits
		// within maxHeight.
		final int abpadding = contextHelper.isABshowing(activity) ? getToolBarHeight(activity) : 0;
		v.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, maxHeight - abpadding));
		v.setId(777666);
		v.setVisibility(View.GONE);
		pv.addView(pic);
		pv.addView(v);
		pv.addView(descTextView);
		pv.addView(title);
		return pv;
	}

	private void addPicture(final String url, final boolean downloadable, final String orig, boolean intent, final boolean show, final String uppos) {
		dispatchUrl(url, downloadable, orig, intent, show, null, true, false, uppos);
	}

	/**
	 * Without crop, the bitmap is stretched to exactly width by height. With crop, it is scaled by
	 * a single factor from the smaller target side, then centred on a blank canvas of the target
	 * size unless notAddWhite is set.
	 */
	public static Bitmap zoomBitmap(final Bitmap bitmap, final int width, final int height, final boolean crop, final boolean notAddWhite) {
		Bitmap result = null;
		// The input bitmap is copied to a mutable bitmap first, using ARGB_8888 when the source
		// has no config.
		final Bitmap bitmap2 = bitmap.getConfig() != null ? bitmap.copy(bitmap.getConfig(), true) : bitmap.copy(Bitmap.Config.ARGB_8888, true);
		final int w = bitmap2.getWidth();
		final int h = bitmap2.getHeight();
		final Matrix matrix = new Matrix();
		final float scaleWidth = (float) width / w;
		final float scaleHeight = (float) height / h;
		if (!crop) {
			matrix.postScale(scaleWidth, scaleHeight);
			result = Bitmap.createBitmap(bitmap2, 0, 0, w, h, matrix, true);
		} else {
			if (width <= height) {
				matrix.postScale(scaleWidth, scaleWidth);
			} else {
				matrix.postScale(scaleHeight, scaleHeight);
			}

			result = Bitmap.createBitmap(bitmap2, 0, 0, w, h, matrix, true);
			if (notAddWhite) {
				return result;
			}
			final Bitmap result2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(result2);
			float left = 0;
			float top = 0;
			// Integer halving: with a 100-high target and a 61-high result, the top offset is 19.
			// A negative offset is clamped to 0 when drawing.
			if (width <= height) {
				top = (height - result.getHeight()) / 2;
			} else {
				left = (width - result.getWidth()) / 2;
			}
			canvas.drawBitmap(result, left < 0 ? 0f : left, top < 0 ? 0f : top, new Paint());
			result = result2;
		}
		return result;
	}

	protected boolean IsSpecKeyCode(final String keycode) {
		if (keycodespec.containsKey(keycode)) {
			return true;
		}
		return false;
	}

	public void changeFunctionKeyGalleryDisplay() {
		// The toast only warns. The gallery is still toggled when it has no buttons.
		if (functionButtons.size() == 0) {
			Toast.makeText(this, R.string.functionbtn_empty, Toast.LENGTH_SHORT).show();
		}
		if (functionGallery.getVisibility() == View.VISIBLE) {
			functionGallery.setVisibility(View.GONE);
		} else {
			functionGallery.setVisibility(View.VISIBLE);
		}
	}

	public void close(final OutOfMemoryError e) {
		log("mainActivity", "OutOfMemoryError close()");
		if (isFinishing()) {
			return;
		}

		// A garbage collection is requested before the failure flags are saved and the activity
		// finishes. With a null error the activity still finishes, but no flags are written.
		System.gc();
		if (e != null) {
			e.printStackTrace();
			connectionClosed = true;
			killme = true;
			final String errmsg = e.getLocalizedMessage();
			log("error", e.toString());
			// commit() writes synchronously, so the flags are stored before finish().
			pref.edit().putBoolean("terminal_failhost", true).putBoolean("terminal_oom", true).commit();
			Toast.makeText(mainActivity.this, getString(R.string.outofmemory), Toast.LENGTH_LONG).show();
		}
		finish();
	}

	public void disconnect(final Exception e, final int connector) {
		log("mainActivity", "disconnect " + connector);
		closeHandler.postError(e);
	}

	public void findptturl() {
		if (terminalView == null) {
			return;
		}
		if (!terminalView.connected) {
			return;
		}
		String lastrow = "";
		String pastarow = "";
		for (int i = 0; i < terminalView.buffer.getColumns(); i++) {
			lastrow += terminalView.buffer.getChar(i, TerminalView.TERM_HEIGHT - 1);
		}
		String encode = "Big5";
		if (terminalView.host != null) {
			encode = terminalView.host.getEncoding();
		}
		lastrow = ChineseUtils.decode(lastrow.toCharArray(), encode, getResources());
		// "文章選讀" on the bottom row leads to the cursor-relative search in q1. "瀏覽 第" leads to the
		// fixed-row search in q2 through message 332.
		pastarow = lastrow.trim().indexOf("文章選讀") < 0 ? "" : lastrow;
		log("ptturl", "23 " + lastrow);
		lastrow = lastrow.trim().indexOf("瀏覽 第") < 0 ? "" : lastrow;
		if (pastarow.length() > 0) {
			cursorRow2 = terminalView.buffer.getCursorRow();
			// Only a cursor between row 3 and the second-to-last row starts polling. findptturlq1
			// reads the row three away from it, and that row must stay inside the screen.
			if (cursorRow2 >= 3 && cursorRow2 <= TerminalView.TERM_HEIGHT - 2) {
				pressKey("Q");
				// Cancels any earlier poll first, so only one timer drives the url search at a
				// time.
				if (backupTimer != null) {
					backupTimer.cancel();
				}
				// Polls every 49 ms through findUrlHandler with what 331. The fresh cursorRow of 0
				// lets findptturlq1 run about 23 ticks before it gives up.
				keepAliveTask = new TimerTask() {
					@Override
					public void run() {
						final Message msg = Message.obtain();
						msg.what = 331;
						findUrlHandler.sendMessage(msg);
					}
				};
				backupTimer = new Timer(false);
				cursorRow = 0;
				backupTimer.schedule(keepAliveTask, 0, 49);
			}
		} else {
			if (lastrow.length() > 0) {
				pressKey("Q");
				if (backupTimer != null) {
					backupTimer.cancel();
				}
				keepAliveTask = new TimerTask() {
					@Override
					public void run() {
						final Message msg = Message.obtain();
						msg.what = 332;
						findUrlHandler.sendMessage(msg);
					}
				};
				backupTimer = new Timer(false);
				cursorRow = 0;
				backupTimer.schedule(keepAliveTask, 0, 49);
			}
		}
	}

	public void findptturlq1() {
		// Stops after 23 ticks, about 1.1 s at 49 ms each. Setting cursorRow to 23 below ends the
		// search on the next tick.
		if (cursorRow++ > 22) {
			backupTimer.cancel();
			return;
		}
		if (cursorRow2 < 3 || cursorRow2 == TerminalView.TERM_HEIGHT - 1) {
			return;
		}
		log("mainActivity", "findq1 " + cursorRow);
		final int fbcur = cursorRow2;
		// Reads three rows below the cursor, or three rows above it when the cursor is within 9
		// rows of the bottom.
		final int fcur = (fbcur < TerminalView.TERM_HEIGHT - 9 ? fbcur + 3 : fbcur - 3);
		String s = "";
		for (int i = 0; i < terminalView.buffer.getColumns(); i++) {
			s += terminalView.buffer.getChar(i, fcur);
		}
		String encode = "Big5";
		if (terminalView.host != null) {
			encode = terminalView.host.getEncoding();
		}
		s = ChineseUtils.decode(s.toCharArray(), encode, getResources());
		if (s.indexOf("文章網址:") >= 0) {
			final Pattern pattern = Pattern.compile("https?://(.*)html", Pattern.UNICODE_CASE);
			final Matcher m = pattern.matcher(s);
			if (m.find()) {
				log("mainActivity", "found q1 " + m.group(0));
				final Uri webpage = Uri.parse(m.group(0));
				final Intent inte = new Intent(Intent.ACTION_VIEW, webpage);
				final PackageManager packageManager = getPackageManager();
				final List<ResolveInfo> list = packageManager.queryIntentActivities(inte, PackageManager.MATCH_DEFAULT_ONLY);
				// With no default handler for the link, a chooser is shown instead of starting the
				// view intent directly.
				if (list.isEmpty()) {
					final Intent intent2 = Intent.createChooser(inte, getText(R.string.choose) + " APP");
					startActivity(intent2);
				} else {
					startActivity(inte);
				}
			}
			// A space is sent and polling ends once the url line or the "no url on this board"
			// notice is seen, whether or not a link was parsed.
			pressKey(" ");
			cursorRow = 23;
			backupTimer.cancel();
			return;
		}
		if (s.indexOf("本看板目前不提供文章網址") >= 0) {
			pressKey(" ");
			cursorRow = 23;
			backupTimer.cancel();
			return;
		}
	}

	public void findptturlq2() {
		if (cursorRow++ > 22) {
			backupTimer.cancel();
			return;
		}

		log("mainActivity", "findq2 " + cursorRow);
		// The url line is read from the fourth row from the bottom.
		final int fcur = TerminalView.TERM_HEIGHT - 4;
		String s = "";
		for (int i = 0; i < terminalView.buffer.getColumns(); i++) {
			s += terminalView.buffer.getChar(i, fcur);
		}
		String encode = "Big5";
		if (terminalView.host != null) {
			encode = terminalView.host.getEncoding();
		}
		s = ChineseUtils.decode(s.toCharArray(), encode, getResources());
		if (s.indexOf("文章網址:") >= 0) {
			final Pattern pattern = Pattern.compile("https?://(.*)html", Pattern.UNICODE_CASE);
			final Matcher m = pattern.matcher(s);
			if (m.find()) {
				log("mainActivity", "found q2 " + m.group(0));
				final Uri webpage = Uri.parse(m.group(0));
				final Intent inte = new Intent(Intent.ACTION_VIEW, webpage);
				final PackageManager packageManager = getPackageManager();
				final List<ResolveInfo> list = packageManager.queryIntentActivities(inte, PackageManager.MATCH_DEFAULT_ONLY);
				if (list.isEmpty()) {
					final Intent intent2 = Intent.createChooser(inte, getText(R.string.choose) + " APP");
					startActivity(intent2);
				} else {
					startActivity(inte);
				}
			}
			pressKey(" ");
			cursorRow = 23;
			backupTimer.cancel();
			return;
		}
		if (s.indexOf("本看板目前不提供文章網址") >= 0) {
			pressKey(" ");
			cursorRow = 23;
			backupTimer.cancel();
			return;
		}
	}

	public TerminalView getCurrentTerminalView() {
		return terminalView;
	}

	protected void initpicview() {
		log("mainActivity", "initpicview() " + currentUrls.size() + " urls");
		newlastdate();
		showABTitle(false);
		// Ads stay disabled while the picture views are built and are re-enabled just before
		// layout.
		adEnabled = false;
		int urliterate = 0;

		for (final String url : currentUrls) {
			final String title = "" + urliterate;
			addTitleView(url, urliterate);
			addPicture(url, false, url, false, false, title);
			urliterate++;
		}
		try {
			for (final String url : currentUrls) {
				for (final Iterator i = runningIntents.iterator(); i.hasNext();) {
					final Intent it = (Intent) i.next();
					final String turl = it.getStringExtra("url");
					final String orig = it.getStringExtra("turl");
					if (url.equals(turl) || url.equals(orig)) {
						final String runningpercent = it.getStringExtra("runningp");
						// Running intents still at "0%", or with no progress, do not update the
						// status line.
						if (runningpercent == null || "0%".equals(runningpercent)) {
						} else {
							setRunningStatus(turl, orig, runningpercent);
						}
					}
				}
			}
		} catch (final Exception e) {
		}

		adEnabled = true;
		layoutPicViews();
		showABTitle(false);
		// Loading the advertisement is posted to mainLayout2, so it runs after the views added
		// above are queued.
		mainLayout2.post(new Runnable() {
			@Override
			public void run() {
				loadAdvertisement();
			}
		});
	}

	public boolean isPicViewShowing() {
		return keyboardBar.getVisibility() == View.VISIBLE ? true : false;
	}

	/* Checks if external storage is available to at least read */
	public boolean isExternalStorageReadable() {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	public boolean isHardwareKeyboardAvailable() {
		return getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
	}

}
