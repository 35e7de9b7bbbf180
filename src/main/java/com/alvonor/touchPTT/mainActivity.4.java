package com.alvonor.touchPTT;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.common.base.Strings;
import com.roiding.rterm.bean.Host;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.io.FileFilter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class mainActivity extends AppCompatActivity implements com.alvonor.GetHttpResponse.MyResultReceiver.Receiver
{
	private LinkedList activeDownloads = new LinkedList<>();
	public ArrayList<String> currentUrls = new ArrayList<>();

	protected SharedPreferences pref;
	private CONTEXT contextHelper;

	private MenuItem closeAltItem, chooseAltItem, abHideItem, logMenuItem, exitMenuItem;
	private boolean abDisabled = false;

	private MenuItem pushFileItem;

    private RelativeLayout mainLayout;
    private RelativeLayout rootLayout;
    private LinearLayout mainLayout2;
	private LinkedList finishedDownloads = new LinkedList<>();
	private boolean blinkOn = false;
	private Host currentHost;
	private LinearLayout keyboardBar;
    private LinearLayout.LayoutParams bottomParams;
    private LinearLayout.LayoutParams fullWidthParams;
    private LinearLayout.LayoutParams contentParams;
    private AdView adView;
    private LinearLayout adContainer;
	private int adHeight = 0;
	private TextView activePicText;
	TextView titleView;
	private int recentLimit;
	protected touchGestureView mGestureView;
	private LinkedList inputQueue = new LinkedList<>();
	private RelativeLayout favoriteLayout;
	private StickyGridHeadersGridView favoriteGrid;
	private StickyGridAdapter favoriteAdapter;
	private LinearLayout contentLayout;
	private LinearLayout contentLayout2;
	private boolean adLoaded = false;
	private boolean adsAllowed = true;
	private String adKeyword;
	private boolean adEnabled;
	private static final RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	private static int cachedSdkInt = -1;
	private mainActivity activity;
	private boolean connectionClosed = false;
	private float sentinelValue = 987987.0f;
	private ArrayList recentSymbols = new ArrayList<>();
	private CRC32 crc = null;
	private float scaleRatio = 3.0f;

	private void setRunningStatus(String url, String turl, String px)
	{
		final int childCount = mainLayout2.getChildCount();
		boolean updated = false;
		connectionClosed = false;
		//先在await layout 找看看
		for (int i = 0; i < childCount; ++i)
		{
			try
			{
				if (mainLayout2.getChildAt(i) instanceof TextView && "running".equals(((TextView) mainLayout2.getChildAt(i)).getTag()))
				{
					// The displayed text starts with a 4-wide padded px and one space, so
					// substring(5) strips that prefix and leaves the url. A text shorter than 5
					// characters throws, which lands in the catch and stops a new row from being
					// added.
					if (((TextView) mainLayout2.getChildAt(i)).getText().toString().substring(5).equals(url) || ((TextView) mainLayout2.getChildAt(i)).getText().toString().substring(5).equals(turl))
					{
						updated = true;
						if (turl != null && turl.length() > 0)
							((TextView) mainLayout2.getChildAt(i)).setText(Strings.padStart(px, 4, ' ') + " " + turl);
						else
							((TextView) mainLayout2.getChildAt(i)).setText(Strings.padStart(px, 4, ' ') + " " + url);
					}
				}
			}
			catch (Exception e)
			{
				// A failure on any row marks the status as closed, which suppresses adding a new
				// running row below even if no match was found.
				connectionClosed = true;
				e.printStackTrace();
			}
		}

		//沒有在 await layout
		if (!updated && !connectionClosed)
		{
			TextView tv = new TextView(activity);
			if (turl != null && turl.length() > 0)
				tv.setText(Strings.padStart(px, 4, ' ') + " " + turl);
			else
				tv.setText(Strings.padStart(px, 4, ' ') + " " + url);
			tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			tv.setTextColor(Color.RED);
			tv.setLines(1);
			tv.setTag("running");

			mainLayout2.addView(tv);
			showABTitle(false);
		}

		//更改 mapview 裡的 running status
		for (Object psi : finishedDownloads)
		{
			Intent ps = (Intent) psi;
			// url is dereferenced without a null check, so a null url throws here; turl may be
			// null.
			if (url.equals(ps.getStringExtra("url")) || (turl != null && turl.equals(ps.getStringExtra("turl"))))
			{
				ps.putExtra("runningp", px);
			}
		}
	}

	private void toggleSymbolPanel(boolean hide)
	{
		// The symbol panel only works with big5 hosts; other encodings get a toast and the panel
		// state is left unchanged.
		if (!currentHost.getEncoding().toLowerCase().equals("big5"))
		{
			Toast.makeText(activity, R.string.terminal_symbol_big5_only, Toast.LENGTH_LONG).show();
		}
		else if (contentLayout.getVisibility() == View.GONE && !hide)
        {
            mGestureView.setVisibility(View.GONE);
            favoriteLayout.setLayoutParams(fullWidthParams);
            favoriteGrid.setLayoutParams(fullWidthParams);
            contentLayout.setVisibility(View.VISIBLE);
            favoriteAdapter.notifyDataSetChanged();
            favoriteAdapter.startMarquee();
        }
		else
        {
            contentLayout.clearFocus();
            mGestureView.requestFocus();
            mGestureView.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            favoriteAdapter.stopMarquee();
        }
	}

	private void toggleReadAhead(boolean hide)
	{
		if (keyboardBar.getVisibility() == View.GONE && !hide) {
            // The read-ahead hint is shown only on the first opening, after which the flag is
            // committed as false.
            if (pref.getBoolean("showonce_readahead", true)) {
                pref.edit().putBoolean("showonce_readahead", false).commit();
                Toast.makeText(activity, R.string.terminal_readahead_once, Toast.LENGTH_LONG).show();
            }

            mGestureView.setVisibility(View.GONE);
            mainLayout.setLayoutParams(bottomParams);
            contentLayout2.setLayoutParams(contentParams);
            keyboardBar.setVisibility(View.VISIBLE);
            initpicview();
        } else {
            mainLayout.setLayoutParams(bottomParams);
            contentLayout2.setLayoutParams(contentParams);
            mGestureView.setVisibility(View.VISIBLE);
            mainLayout2.removeAllViews();
            keyboardBar.clearFocus();
            mGestureView.requestFocus();
            keyboardBar.setVisibility(View.GONE);
			// Closing read-ahead only hides the ad, so it can reappear without being requested
			// again.
			removeAdView(true);

        }

	}

	private SpannableString getStyledString(int textId)
	{
		return createStyledText(getResources().getString(textId));
	}

	private SpannableString createStyledText(String value)
	{
		SpannableString ss = new SpannableString(value);
		ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, ss.length(), 0);
		ss.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), 0, ss.length(), 0);
		return ss;
	}

	public static long byteArrayToInt(byte[] b)
	{
		// Interprets b as big-endian two's complement; values wider than 8 bytes keep only the low
		// 64 bits. An empty array throws NumberFormatException.
		return new BigInteger(b).longValue();
	}

	public static float convertDpToPixel(float dp, Context context)
	{
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Density scaling against the 160 dpi baseline. Example: at 480 dpi, 10dp becomes 10 * 3 =
		// 30px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public static float convertPixelsToDp(float px, Context context)
	{
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	public static void delEmptyFolder(Context c, File dir)
	{
		// listFiles returns null when dir is not a directory or cannot be read; in that case
		// nothing is done.
		if (dir.listFiles() == null)
			return;
		File[] fl = dir.listFiles();
		long count = 0;
		for (File f : fl)
		{
			count++;
			if (f.isDirectory())
			{
				delEmptyFolder(c, f);
			}
		}
		// Only a directory that was already empty before its children were visited is deleted. A
		// parent whose subfolders become empty during this pass survives until the next call.
		if (count == 0 && dir.isDirectory())
		{
			ImportSettings.deleteFile(c, dir);
		}
	}

	public static void encryptPass(Context c)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(c);
		String thepass = mPref.getString("settings_autologin_script_pass", "");

		// The marker character prefix means the value is already encrypted, so the value is
		// encrypted at most once. If encryption throws, the plain value stays stored.
		if (thepass.length() > 0 && !thepass.startsWith("密"))
		{
			try
			{
				thepass = "密" + SettingsActivity.AESEncyption.encrypt(thepass, c);
				mPref.edit().putString("settings_autologin_script_pass", thepass).commit();
			}
			catch (Exception e)
			{

			}
		}
	}

	private void addRecentSymbol(String symbol, String akey)
	{
		String re = getString(R.string.terminal_recent);
		GridItem gi = new GridItem(symbol, re, akey);
		gi.setSection(1);
		// max is computed but the list is never trimmed to it, so recentSymbols can grow past
		// recentLimit.
		int max = Math.min(recentLimit, recentSymbols.size());
		boolean newadd = true;
		// Removing inside the forward loop and inserting at index 0 shifts the later entries up by
		// one. Entry i+1 is then checked again at i+1 after the shift, and duplicates collapse
		// into the single new head item.
		for (int i = 0; i < recentSymbols.size(); ++i)
		{
			if (((GridItem) recentSymbols.get(i)).getCode().equals(symbol))
			{
				newadd = false;

				//如果已經在清單裡了，只要置頂就好
				recentSymbols.remove(i);
				recentSymbols.add(0, gi);
			}
		}
		//如果他是全新加入的，否則就只要置頂而已
		if (newadd)
		{
			recentSymbols.add(0, gi);
		}

		log("mainActivity", "addSymbolRecent " + symbol);
	}

	public static Bitmap getBitmapFromByte(Resources res, byte[] p, int reqWidth,
								 int reqHeight, float hitratio) {
		Bitmap b;

		// First decode with inJustDecodeBounds=true to check dimensions
		try {

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(p, 0, p.length, options);

			// Raw height and width of image
			final int width = options.outWidth;
			final int height = options.outHeight;
			int inSampleSize;

			// Sample size is one more than the integer ratio on the tighter axis. Example: a
			// 4000x3000 image with a 1000x1000 request gives ratios 4 and 3, so inSampleSize is 5.
			// Because of the +1 it is never below 2, even when the image is already smaller than
			// requested. reqWidth or reqHeight of zero throws ArithmeticException, which the catch
			// below turns into the fallback drawable.
			if (width / reqWidth > height / reqHeight) {
				inSampleSize = (width / reqWidth) + 1;
			} else {
				inSampleSize = (height / reqHeight) + 1;
			}

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			options.inSampleSize = inSampleSize;
			
			b = BitmapFactory.decodeByteArray(p, 0, p.length, options);
			
			// The width compared here is the decoded width scaled by hitratio, not the raw width,
			// so the fast path returns the subsampled bitmap untouched whenever its scaled width
			// fits reqWidth.
			final int totalWH = (int) (options.outWidth * hitratio);
			if (totalWH <= reqWidth)//fast
			{
				return b;
			} 
			
			final Matrix matrix = new Matrix();
			// The scale factor becomes reqWidth over the scaled width. Example: reqWidth 800 and
			// totalWH 1000 give 0.8 on both axes, so the aspect ratio is kept.
			hitratio = (float)reqWidth / totalWH; 
			matrix.postScale(hitratio, hitratio);
			
			Bitmap outputBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
			// The source is recycled only after createBitmap has produced the scaled copy, so the
			// caller only ever holds outputBitmap.
			b.recycle();
			return outputBitmap;
			
		} catch (Exception e) {
			// Any failure, including a null array or a zero requested size, yields the placeholder
			// drawable rather than null.
			return BitmapFactory.decodeResource(res, R.drawable.invisiblepicture);
		}

	}

	public static Bitmap getBitmapFromFile(String p, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(p, options);

		// Raw height and width of image
		final int width = options.outWidth;
		final int height = options.outHeight;
		int inSampleSize;

		// Same sizing rule as getBitmapFromByte, with no catch: a zero reqWidth or reqHeight
		// throws here, and an unreadable file leaves both dimensions at -1, so inSampleSize comes
		// out as 1.
		if (width / reqWidth > height / reqHeight) {
			inSampleSize = (width / reqWidth) + 1;
		} else {
			inSampleSize = (height / reqHeight) + 1;
		}

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(p, options);
	}

	public static Bitmap getBitmapFromId(Resources res, int id, int reqWidth,
			int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, id, options);

		// Raw height and width of image
		final int width = options.outWidth;
		final int height = options.outHeight;
		int inSampleSize;

		// Same sizing rule as the file variant; divide by zero on a zero request size is not
		// caught.
		if (width / reqWidth > height / reqHeight) {
			inSampleSize = (width / reqWidth) + 1;
		} else {
			inSampleSize = (height / reqHeight) + 1;
		}

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeResource(res, id, options);
	}

	public static String getEncoding(String str)
	{
		String encode = "";
		try
		{
			// Each charset is tried in order, and the first whose encode/decode round trip
			// reproduces the string wins. Pure ASCII therefore always reports BIG5. An empty
			// string is returned only when every round trip fails or throws; a null str is
			// swallowed the same way.
			if (str.equals(new String(str.getBytes("BIG5"), "BIG5")))
			{
				encode = "BIG5";
				return encode;
			}
		}
		catch (Exception ex)
		{
		}

		try
		{
			if (str.equals(new String(str.getBytes("GB2312"), "GB2312")))
			{
				encode = "GB2312";
				return encode;
			}
		}
		catch (Exception ex)
		{
		}

		try
		{
			if (str.equals(new String(str.getBytes("ISO-8859-1"), "ISO-8859-1")))
			{
				encode = "ISO-8859-1";
				return encode;
			}
		}
		catch (Exception ex)
		{
		}

		try
		{
			if (str.equals(new String(str.getBytes("UTF-8"), "UTF-8")))
			{
				encode = "UTF-8";
				return encode;
			}

		}
		catch (Exception ex)
		{
		}

		try
		{
			if (str.equals(new String(str.getBytes("GBK"), "GBK")))
			{
				encode = "GBK";
				return encode;
			}

		}
		catch (Exception ex)
		{
		}

		return encode;
	}

	public static int getNumCores()
	{
		// Private Class to display only CPU devices in the directory listing
		class CpuFilter implements FileFilter
		{
			@Override
			public boolean accept(File pathname)
			{
				// Check if filename is "cpu", followed by one or more digits
				if (Pattern.matches("cpu[0-9]+", pathname.getName()))
				{
					return true;
				}
				return false;
			}
		}

		try
		{
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFilter());
			// Return the number of cores (virtual CPU devices)
			return files.length;
		}
		catch (Exception e)
		{
			// Default to return 1 core
			return 1;
		}
	}

	public static int getToolBarHeight(Context context)
	{
		// The resolved toolbar height is cached process-wide in the static field, so the first
		// context's density decides it for all later calls.
		if (cachedSdkInt > 0)
			return cachedSdkInt;

		final int size;

		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier("action_bar_size", "dimen", "android");
		// Uses the platform action_bar_size dimension when the resource exists, otherwise 56dp
		// converted with this device's density.
		if (resourceId > 0)
			size = resources.getDimensionPixelSize(resourceId);
		else
			size = (int) convertDpToPixel(context, 56);

		cachedSdkInt = size;
		return size;
	}

	private void openHostSession(String title, String surl)
	{
		openSession(title, null, surl);
	}

	public static byte[] hexStringToByteArray(String encoded)
	{
		final int len = encoded.length();
		final byte result[] = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
		{
			// Two hex digits form one byte, high nibble first. Example: "1f" gives 0x1F = 31. An
			// odd length throws StringIndexOutOfBounds on the last pair, and non-hex characters
			// give digit -1, which corrupts that byte.
			result[i / 2] = (byte) ((Character.digit(encoded.charAt(i), 16) << 4) + Character.digit(encoded.charAt(i + 1), 16));
		}
		return result;
	}

	private void openSession(String turl, String url, String picKey)
	{
		PicViewLL pv = makePicView("", turl, url, false, 0);
		addPicView(pv, "", turl, picKey, null);
	}

	public static boolean isExternalStorageWritable()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			return true;
		}
		return false;
	}

	private void loadAdvertisement()
	{
		mainActivity.this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				log("mainActivity", "call advloadad()");

                int mvWidth = mainLayout2.getWidth();
                final float mvdp = convertPixelsToDp(mvWidth, activity);
                log("mainActivity", "advloadad " + mvdp);
                final AdSize usedad;
                boolean enablead;

                // Banner size is chosen by the layout width in dp. Example: 600dp gets
                // FULL_BANNER, and below 350dp no ad is shown, though BANNER's height is still
                // reserved in adHeight.
                if (mvdp >= 870)
                {
                    usedad = AdSize.LEADERBOARD;
                    log("mainActivity", "AdSize = LEADERBOARD " + mvWidth + " " + mvdp);
                    enablead = true;
                }
                else if (mvdp >= 555)
                {
                    usedad = AdSize.FULL_BANNER;
                    log("mainActivity", "AdSize = FULL_BANNER " + mvWidth + " " + mvdp);
                    enablead = true;
                }
                else if (mvdp >= 350)
                {
                    usedad = AdSize.BANNER;
                    log("mainActivity", "AdSize = BANNER " + mvWidth + " " + mvdp);
                    enablead = true;
                }
                else
                {
                	//no enough space
                    usedad = AdSize.BANNER;
                    log("mainActivity", "AdSize = NOAD " + mvWidth + " " + mvdp);
                    enablead = false;
                }

                adHeight = usedad.getHeightInPixels(activity);
                updateLayoutMetrics();

                // The dark container is created even when the ad itself is disabled, as long as
                // there are urls, so the reserved bottom strip can show empty.
                if (adContainer == null && adsAllowed && currentUrls.size() > 0)
                {
                    adContainer = new LinearLayout(activity);
                    RelativeLayout.LayoutParams adContainerParam = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, adHeight);
                    adContainerParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    adContainerParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    adContainerParam.setMargins(0, 0, 0, 0);
                    adContainer.setLayoutParams(adContainerParam);
                    adContainer.setTag("adll1");
                    adContainer.setPadding(0, 0, 0, 0);
                    adContainer.setBackgroundColor(Color.rgb(38, 38, 38));
                    adContainer.setGravity(Gravity.LEFT);
                    rootLayout.addView(adContainer);
                }

                if (enablead && adEnabled && adsAllowed && currentUrls.size() > 0)
                {
                    // An AdView is built and loaded only once; later calls just make the existing
                    // one visible again.
                    if (adView == null)
                    {
                        adView = new AdView(activity);
                        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

                        adView.setAdListener(new AdListener()
                        {
                        });

                        adView.setAdSize(usedad);
                        // adViewParams is a static shared instance, so its rules and margins
                        // persist across activity instances.
                        adViewParams.setMargins(0, 0, 0, 0);
                        adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        adViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        adView.setLayoutParams(adViewParams);

                        adView.setPadding(0, 0, 0, 0);
                        adContainer.addView(adView);

                        // Bottom padding keeps the list clear of the ad strip, with 10px to spare.
                        mainLayout2.setPadding(0, 0, 0, adHeight + 10);
                        rootLayout.postInvalidate();

                        adLoaded = true;

                        String akey = detectBoardName();
                        if (akey.length() == 0) {
                            akey = "touchPTT";
                        }

                        adView.setVisibility(View.VISIBLE);
                        AdRequest adRequest;

                        AdRequest.Builder requestBuilder = new AdRequest.Builder().addKeyword(akey);
                        adRequest = requestBuilder.build();

                        adView.loadAd(adRequest);
                        log("mainActivity", "advloadad!");
                    }

                    adView.setVisibility(View.VISIBLE);
                }
                else
                {
                    log("mainActivity", "advloadad fail! ls=" + inputQueue.size() + " rls=" + finishedDownloads.size() + " fr="
                            + adEnabled + " ok=" + enablead + " ad=" + adsAllowed + " adv=" + (adView == null) + " isAB="
                            + contextHelper.isABshowing(activity));
                }
			}

		});
	}

	private void removeAdView(boolean softrm)
	{
		if (adView != null)
		{
			adView.setVisibility(View.GONE);
			// A soft removal only hides the ad. The AdView and container stay attached, so the
			// next load shows the same ad without a new request.
			if (softrm)
			{
				return;
			}

			adContainer.removeAllViews();
			adView.destroy();
			adView = null;
			rootLayout.removeView(adContainer);
			adContainer = null;
			adLoaded = false;

			rootLayout.postInvalidate();
		}
	}

	private byte[] intToByteArray(int intValue)
	{
		byte[] b = BigInteger.valueOf(intValue).toByteArray();
		return b;
	}

	private void sendAutoLoginBroadcast(int tabid)
	{
		Intent intent = new Intent();
		intent.setAction("com.alvonor.touchPTT.action.recv.tv.autologin");
		intent.addCategory("com.alvonor.touchPTT");
		intent.putExtra("touchPTT_SENDTO_SV", tabid);
		activity.sendBroadcast(intent, "com.alvonor.touchPTT.permission.server");

	}

	private void pruneRunningIntents()
	{
		for (Iterator it = finishedDownloads.iterator(); it.hasNext();)
		{
			Intent a = (Intent) it.next();
			// Each call ages every finished intent by one. An intent is dropped on the call where
			// its count would reach 1501.
			int count = a.getIntExtra("removefrommap", 0) + 1;
			if (count > 1500)
			{
				it.remove();
			}
			else
				a.putExtra("removefrommap", count);
		}
	}

	private String crc32Hex(String input)
	{
		try
		{
			// The single CRC32 is reused and never reset, so each value depends on all earlier
			// inputs, not just this one.
			if (crc == null)
				crc = new CRC32();
			crc.update(input.getBytes());
			String hex = Long.toHexString(crc.getValue());
			return hex;
		}
		catch (Exception e)
		{}
		return input;
	}

	private void cleanCache()
	{
		// The three-day default applies only if reading the preference throws. A missing key falls
		// back to the one-day string 86400000.
		long cache_life = 1000 * 60 * 60 * 24 * 3;
		try
		{
			cache_life = Long.parseLong(pref.getString("settings_cachelifetime", "86400000"));
			log("mainActivity", "cachelife " + cache_life);
		}
		catch (Exception e)
		{

		}
		// Get all caches
		ArrayList cl = CacheDBContentProvider.getallurl(activity);
		HashMap<String, String> tw;
		if (cl.size() > 0)
		{
			log("mainActivity", "cache " + cl.size() + " urls.");
			for (int ii = 0; ii < cl.size(); ++ii)
			{
				tw = null;
				try
				{
					tw = (HashMap<String, String>) cl.get(ii);

					// Entries whose turl starts with desc: or ext: keep their files regardless of
					// age. The database rows are still purged by date below.
					if (Long.parseLong(tw.get("date")) + cache_life < System.currentTimeMillis()
							&& !tw.get("turl").startsWith("desc:") && !tw.get("turl").startsWith("ext:"))
					{
						log("mainActivity",
								"del " + Long.parseLong(tw.get("date")) + "+" + cache_life + "="
										+ (Long.parseLong(tw.get("date")) + cache_life));
						// del the file
						if (tw.get("picurl") != null)
						{
							try
							{
								log("mainActivity", "del " + ii + " > " + (String) tw.get("date") + " "
										+ (String) tw.get("picurl"));
								File tf = new File(Uri.parse((String) tw.get("picurl")).getPath());
								ImportSettings.deleteFile(activity, tf);
							}
							catch (Exception e)
							{
								log("mainActivity", e.toString());
							}
						}

						if (tw.get("surl") != null)
						{
							try
							{
								log("mainActivity", "del " + ii + " > " + (String) tw.get("date") + " "
										+ (String) tw.get("surl"));
								File tf = new File(Uri.parse((String) tw.get("surl")).getPath());
								ImportSettings.deleteFile(activity, tf);
							}
							catch (Exception e)
							{
								log("mainActivity", e.toString());
							}
						}
					}

				}
				catch (Exception e)
				{
					log("mainActivity", e.toString());
				}
			}
		}
		CacheDBContentProvider.deleteCacheByDate(activity,
				Long.toString(System.currentTimeMillis() - cache_life));
		try
		{
			// delete the empty folder.
			File usedf;
			// Empty-folder cleanup runs on external files when media is mounted, otherwise on
			// internal storage.
			if (isExternalStorageWritable())
				usedf = getExternalFilesDir(null);
			else
				usedf = getFilesDir();
			if (usedf != null)
				delEmptyFolder(activity, usedf);
		}
		catch (Exception e)
		{
		}

	}

}
