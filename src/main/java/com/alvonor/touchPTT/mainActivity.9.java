package com.alvonor.touchPTT;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class mainActivity extends AppCompatActivity implements com.alvonor.GetHttpResponse.MyResultReceiver.Receiver {

	private RelativeLayout rootLayout;
	private TerminalView terminalView;
	public ClipboardManager cm;
	protected SharedPreferences pref;
	protected PowerManager.WakeLock m_wake_lock;

	private MenuItem abHideMenuItem;
	private MenuItem abFeedbackMenuItem;
	private MenuItem abOpenUrlMenuItem;
	private MenuItem abKeyboardMenuItem;
	private MenuItem abSettingsMenuItem;

	private CONTEXT contextHelper;
	private AdView adView;
	private SensorManager sensorManager;
	private mainActivity activity;
	private boolean   busy ;
	protected touchGestureView mGestureView;

	private float   sentinelValue = 987987f;

	public ArrayList<String> currentAIDs=new ArrayList<String>();
	public ArrayList<String> currentUrls=new ArrayList<String>();
	public ArrayList<String> currentAPPUrls=new ArrayList<String>();

	private int retryCount = 0  ;
	protected boolean killme = false;

	protected boolean enable_menu_openptturl = false;

	private boolean paused = false;
	private boolean abMenuEnabled = true;
	private static int cachedSdkInt = -1;
	private Menu optionsMenu;

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		log("mainActivity", "onOptionsItemSelected "+item.getItemId());
		// Any menu selection clears busy.
		busy = false ;

		switch (item.getItemId()) {
			case android.R.id.home:
				log("mainActivity", "home icon press");
				toggleReadAhead(false);
				return true;

			// The raw id 403 hides the action bar, the same as terminal_hidemenu.
			case 403:
				contextHelper.ABhide(activity);
				return true;

			case R.id.terminal_paste:
				if(cm.hasText()) showPasteDialog();
				return true;
			case R.id.terminal_switch_ime:
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	            imm.showInputMethodPicker();
	            return true;
			case R.id.terminal_inputhelper:
				showInputHelper();
				return true;
			case R.id.terminal_disconnect:
				// With the fd-alert setting on, the user confirms in a dialog. Otherwise killme is
				// set before disconnect runs.
				if(pref.getBoolean("settings_show_fdalert",false)) showclosedialog();
				else {
					killme = true ;
					disconnect(null, 4);
				}
			return true;
			case R.id.terminal_site_history:
				showsitehistoryDialog();
				return true;
			case R.id.terminal_reconnect:
				reconnect();
				return true;
			case R.id.terminal_copy:
				mGestureView.copymode();
				return true;
			case R.id.terminal_hidemenu:
				contextHelper.ABhide(activity);

				return true;
			case R.id.terminal_help:
				Intent in1 = new Intent();
				in1.setClass(this, HelpActivity.class);
				startActivity(in1);
				return true;
			case R.id.terminal_share_snap:
				// The terminal bitmap is written to a temp PNG in the cache dir and shared through
				// FileProvider. The authority string must match the provider declared for this
				// app. The read-URI flag lets the receiving app open the file. A write IOException
				// is ignored and sharing still proceeds. Any other failure is logged and nothing
				// is shared.
				if(terminalView!=null) try {
					Intent sendIntent =  new Intent(android.content.Intent.ACTION_SEND);
					sendIntent.setType("image/png");
					String append = ""+(System.currentTimeMillis());
					File share_file = File.createTempFile(append, ".png", getCacheDir());
					FileOutputStream outstream ;
					try {
						outstream = new FileOutputStream(share_file);
						terminalView.bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
						outstream.flush();
						outstream.close();
					} catch (IOException e) {
					}

					Uri uri = FileProvider.getUriForFile(
						activity,
						"com.alvonor.touchPTT.sharesnap.fileprovider",
						share_file);
					Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
						.setStream(uri)
						.setType("image/png")
						.getIntent()
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(shareIntent , getText(R.string.terminal_share_via)));

				} catch (Exception e) {
					Log.e("mainActivity", e.getMessage());
					e.printStackTrace();
				}
				return true;
			// On API 19 and up this entry does not build anything itself. It re-triggers
			// terminal_openurls through optionsMenu 300 ms later, so optionsMenu must already be
			// set by then. Below API 19 it falls through into terminal_openurls.
			case R.id.terminal_openurls4:
				log("mainActivity", "terminal_openurls4");
				if(sdkint() >= 19) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							optionsMenu.performIdentifierAction(R.id.terminal_openurls, 0);
						}
					}, 300);
					return true;
				}
				// below API 19 the URL submenu is filled here directly
			case R.id.terminal_openurls:
				
				// The submenu is rebuilt on every open. Clearing it first keeps entries from
				// piling up across repeated opens.
				item.getSubMenu().clear();

				if (!contextHelper.isABshowing(activity)) {
					MenuItem tmp = item  
						.getSubMenu()
						.add(0, item.getSubMenu().size(), 0,
						getResources().getString(R.string.menu_preview))
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {  
							public boolean onMenuItemClick(MenuItem select) {
								toggleReadAhead(false);
								return false;
							}  
						});  
					// On API 11 to 13 titles are replaced with styled text. Other levels keep the
					// plain string.
					if (sdkint() >= 11 && sdkint() <= 13)
						tmp.setTitle(createStyledText(getResources().getString(R.string.menu_preview)));
				}

				if(enable_menu_openptturl) {
					MenuItem tmp = item  
						.getSubMenu()
						.add(0, item.getSubMenu().size(), 0,
						getResources().getString(R.string.menu_openptturl))
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {  
							public boolean onMenuItemClick(MenuItem select) {
								findptturl();
								return false;
							}  
						});  
					if (sdkint() >= 11 && sdkint() <= 13)
						tmp.setTitle(createStyledText(getResources().getString(R.string.menu_openptturl)));
				}

				for (int index = 0; index < currentUrls.size(); index++) {
					String urlname = currentUrls.get(index);
					// Long URLs are shortened for display only: the first 23 chars, then "...",
					// then the last 15, for 41 chars in all. A 60-char URL shows as chars 0 to 22,
					// "...", then chars 45 to 59.
					if(urlname.length() > 42) urlname =
						 urlname.subSequence(0, 23)
							+ "..."
							+ urlname.subSequence(urlname.length() - 15,
												  urlname.length());
					MenuItem tmp = null;
					if (sdkint() >= 11 && sdkint() <= 13) {
						// Item ids reuse the list index, so ids repeat across the URL, APP and AID
						// lists. The click handlers therefore work from the item title and never
						// from the id.
						tmp = item.getSubMenu().add(0, index, 0, createStyledText(urlname));
					} else tmp = item.getSubMenu().add(0, index, 0, urlname);
					tmp.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem select) {
							// The full URL is taken from the condensed title set below, not from
							// the visible title, which may be shortened.
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String)select.getTitleCondensed()));
							// If no activity handles the URL as a default, a chooser is shown
							// instead of launching directly.
							if(getPackageManager().queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()){
								startActivity(Intent.createChooser(browserIntent, getText(R.string.choose) + " APP"));
							}else{
								startActivity(browserIntent);
							}  
							return false;
						}
					}).setTitleCondensed(currentUrls.get(index));
				}

				if(pref.getBoolean("settings_enable_open_APP",true))
				for (int index = 0; index < currentAPPUrls.size(); index++) {
					String urlname = currentAPPUrls.get(index);
					if(urlname.length() > 42) urlname =
						 urlname.subSequence(0, 23)
							+ "..."
							+ urlname.subSequence(urlname.length() - 15,
												  urlname.length());
					// The condensed title holds the untruncated APP URL that the click handler
					// parses.
					MenuItem tmp = item.getSubMenu().add(0, index, 0, urlname).setTitleCondensed(   
						currentAPPUrls.get(index)
						).setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem select) {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String)select.getTitleCondensed()));
								if(getPackageManager().queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()){
									startActivity(Intent.createChooser(browserIntent, getText(R.string.choose) + " APP"));
								}else{
									startActivity(browserIntent);
								}  
								return false;
							}
						});
					if (sdkint() >= 11 && sdkint() <= 13)
						tmp.setTitle(createStyledText(urlname));
				}
				if(pref.getBoolean("settings_enable_open_AID",true))
				for (int index = 0; index < currentAIDs.size(); index++) {
					MenuItem tmp = item  
						.getSubMenu()
						.add(0, index, 0, currentAIDs.get(index))
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {  
							public boolean onMenuItemClick(MenuItem select) {
								// Ctrl is cleared first so the keys sent below are not taken as
								// control combinations.
								if(getCurrentTerminalView().ctrlPressed) getCurrentTerminalView().ctrlPressed = false;
								try{
									String text = (String)select.getTitle();
									// A long form such as "#1AbCdEfG (Board)" matches: # plus 8
									// word or dash chars, then 1 to 12 in parentheses. It sends "
									// sBoard\r\r #1AbCdEfG (Board)\r\r". Any other title is sent
									// as " " + title + "\r\r". Failures while sending are ignored.
									Pattern p = Pattern.compile ("^(#[\\w-]{8}) \\(([\\w-]{1,12})\\)", Pattern.UNICODE_CASE);
									Matcher m = p.matcher(text);
									if(m.find()){
										log("mainActivity","Long AID "+text);
										log("mainActivity",m.group(1)+" "+m.group(2));
										pressKey(" s"+m.group(2)+"\r\r "+text+"\r\r");
									}else {
										pressKey(" "+text+"\r\r");
									}
								}catch(Exception e){
								}
								return false;
							}  
						});  
					if (sdkint() >= 11 && sdkint() <= 13)
						tmp.setTitle(createStyledText(currentAIDs.get(index)));
				}
				
				// The copy entry appears only when at least one URL, APP URL or AID was collected.
				if((currentUrls.size()+currentAPPUrls.size()+currentAIDs.size()) > 0) {
					MenuItem tmp = item  
						.getSubMenu()
						.add(0, item.getSubMenu().size(), 0,
								getResources().getString(R.string.menu_copy_urls))
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {  
							public boolean onMenuItemClick(MenuItem select) {
								showcopyurlDialog();
								
								return false;
							}  
						});  
					if (sdkint() >= 11 && sdkint() <= 13)
						tmp.setTitle(createStyledText(getResources().getString(R.string.menu_copy_urls)));
						
				}
				// The manual URL and low-key-code entries are always appended last, after any
				// collected entries.
				MenuItem tmp = item  
					.getSubMenu()
					.add(0, item.getSubMenu().size(), 0,
							getResources().getString(R.string.menu_manual_openurl))
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {  
						public boolean onMenuItemClick(MenuItem select) {
							showUrlDialog("https://");
							
							return false;
						}  
					});  
				if (sdkint() >= 11 && sdkint() <= 13)
					tmp.setTitle(createStyledText(getResources().getString(R.string.menu_manual_openurl)));
				tmp = item  
					.getSubMenu()
					.add(0, item.getSubMenu().size(), 0,
							getResources().getString(R.string.menu_manual_open_lowkey_code))
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {  
						public boolean onMenuItemClick(MenuItem select) {
							showLowKeyCodeDialog();
							return false;
						}  
					});  
				if (sdkint() >= 11 && sdkint() <= 13)
					tmp.setTitle(createStyledText(getResources().getString(R.string.menu_manual_open_lowkey_code)));
				// Leaves the switch and reaches the common return true, so the event counts as
				// handled.
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * super.onPause runs first. Ads are paused, both sensor listeners are unregistered, and any
	 * held wake lock is released.
	 */
	@Override
	public void onPause() {
		super.onPause();

		log("mainActivity", "onPause called");
		if(adView!=null)  adView.pause();
		
	    paused = true;
	    sensorManager.unregisterListener(orientationListener);
	    sensorManager.unregisterListener(gestureSensorListener);
	    if(m_wake_lock != null && m_wake_lock.isHeld()){
		  log("mainActivity", "wakelock release");
		  m_wake_lock.release();
		  // Nulling the lock after release means a later resume has to obtain a new one. It also
		  // keeps release from running twice.
		  m_wake_lock = null ;
	    }	
	}

	
	/**
	 * When the action bar setting is disabled, visibility is fixed regardless of the per-item
	 * settings: hide off, the other four on. Otherwise each item follows its own preference, with
	 * hide and settings on by default.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		log("mainActivity", "onPrepareOptionsMenu " );
		busy = false;

		if(pref.getBoolean("settings_ab_disable",false)){
			updateMenuVisibility(abHideMenuItem, false);
			updateMenuVisibility(abFeedbackMenuItem, true);
			updateMenuVisibility(abSettingsMenuItem, true);
			updateMenuVisibility(abKeyboardMenuItem, true);
			updateMenuVisibility(abOpenUrlMenuItem, true);
		}else{
			updateMenuVisibility(abHideMenuItem, pref.getBoolean("settings_ab_hidemenu",true));
			updateMenuVisibility(abFeedbackMenuItem, pref.getBoolean("settings_ab_hidemenuFB",false));
			updateMenuVisibility(abSettingsMenuItem, pref.getBoolean("settings_ab_hidemenuST",true));
			updateMenuVisibility(abKeyboardMenuItem, pref.getBoolean("settings_ab_hidemenuKB",false));
			updateMenuVisibility(abOpenUrlMenuItem, pref.getBoolean("settings_ab_hidemenuOU",false));
		}
		
        // The super call returns whether the menu is shown.
        return super.onPrepareOptionsMenu(menu);  
    }
	
}
