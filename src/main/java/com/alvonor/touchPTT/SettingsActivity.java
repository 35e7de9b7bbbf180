/*
 * Shows the app's stored settings as a preference screen and keeps entry summaries and enabled
 * states in step with the stored values. It also handles action entries such as reset, history
 * clearing, links, symbol choice, import, export and cache clearing. A shared-preference listener
 * reacts to each stored change, clamping some values and setting activity results for the caller.
 * Import, export and cache clearing pass a storage-permission check through
 * PermissionResultCallback, then start ImportActivty or the ImportSettings service with a
 * MyResultReceiver whose result codes return to onReceiveResult. Password, name and host entries
 * get rewired edit dialogs that use a tracked keyboard-visibility flag.
 */
package com.alvonor.touchPTT;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.roiding.rterm.bean.FunctionButton;
import com.roiding.rterm.util.DBUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own MyResultReceiver target, as the click listener for the action entries, and as
 * the keyboard-visibility listener registered at the end of onCreate.
 */
public class SettingsActivity extends PreferenceActivity implements MyResultReceiver.Receiver,
		Preference.OnPreferenceClickListener,OnKeyboardVisibilityListener {
	/**
	 * Set to this at the start of onCreate; the anonymous listeners and permission callbacks reach
	 * the activity through it, so it is null until onCreate runs.
	 */
	SettingsActivity activity;
	/**
	 * Created on the first result code 123 or 1230 and reused afterwards; the other result codes
	 * dismiss it only if it already exists.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set when a host, port, protocol, encoding, autologin name or password value changes;
	 * onDestroy then shows a host-change toast. Nothing in this class sets it back to false.
	 */
	protected boolean hostChanged = false;
	/**
	 * Sent as the "pppp" extra for pending action 5; the other actions send null.
	 */
	private String pendingExtra = null;

	/**
	 * Refreshes summaries and dependent enabled states whenever a stored value changes. It is
	 * registered at the end of onCreate and in onStart, and unregistered in onStop, in onDestroy,
	 * and on result code 123.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		// preference change listener

		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			// from Android 11 on, the clear() of reset to defaults reports a null key
			if (key == null) return;

			// These six connection keys only raise the host-change flag here; their summaries are
			// refreshed in the branches below, and the two autologin keys also recheck the
			// autologin checkbox.
			if (key.equals("settings_homepage_host")
					|| key.equals("settings_homepage_port")
					|| key.equals("settings_homepage_protocal")
					|| key.equals("settings_homepage_encoding")
					|| key.equals("settings_autologin_script_name")
					|| key.equals("settings_autologin_script_pass")) {// show alert
				hostChanged = true;
				if (key.equals("settings_autologin_script_name")
						|| key.equals("settings_autologin_script_pass")) {
					updateAutologinState(key);
				}
			}

			// Keys starting with settings_screenkey_ hold a gesture code, and the summary shows
			// the description at the same index in the paired string arrays, so both arrays need
			// the same length. An unknown code gives a null summary. settings_screenkey2_usenew
			// does not match this prefix and reaches its own branch below.
			if (key.startsWith("settings_screenkey_")) {
				Map<String,String> gestures = new HashMap<String, String>();
				String[] keys=activity.getResources().getStringArray(R.array.settings_gestures_key);
				String[] desc=activity.getResources().getStringArray(R.array.settings_gestures_desc);
				for(int i=0;i<keys.length;i++)
				{
					gestures.put(keys[i], desc[i]);
				}

				Preference bogusPreference = getPreferenceScreen()
						.findPreference(key);
				bogusPreference.setSummary(gestures.get(""
						+ bogusPreference.getSharedPreferences().getString(
								bogusPreference.getKey(), "")));
			} else if (key.equals("settings_custom_screenkey_1")
					|| key.equals("settings_custom_screenkey_2")
					|| key.equals("settings_custom_screenkey_3")
					|| key.equals("settings_custom_screenkey_4")
					|| key.equals("settings_term_rows_p")
					|| key.equals("settings_term_rows_l")
					|| key.equals("settings_ar_width")
					|| key.equals("settings_ar_height")
					|| key.equals("settings_mzoom")
					|| key.equals("settings_enable_font_path")
					|| key.equals("settings_homepage_host")
					|| key.equals("settings_autologin_script_dup")
					|| key.equals("settings_autologin_script_name")) {

				// These edit-text keys show their raw text as the summary; the cast throws if a
				// key in this list is bound to another preference type.
				EditTextPreference bogusPreference = (EditTextPreference) findPreference(key);
				bogusPreference.setSummary(bogusPreference.getText());

				// Row counts are clamped: 500 becomes 300, 10 becomes 24, -5 becomes 0, while 0
				// and anything from 24 to 300 stay, and non-numeric text becomes 24. Each setText
				// stores the clamped value, which re-enters this listener and refreshes the
				// summary set above with a value that then passes unchanged.
				if (key.equals("settings_term_rows_p")
						|| key.equals("settings_term_rows_l")) {
					try {
						int rows = Integer.parseInt(bogusPreference.getText());
						if (rows > 300)
							bogusPreference.setText("300");
						if (rows < 24 && rows > 0)
							bogusPreference.setText("24");
						if (rows < 0)
							bogusPreference.setText("0");
					} catch (Exception e) {
						bogusPreference.setText("24");
					}
				}

			} else if (key.equals("settings_homepage_port")) {
				// An emptied port is replaced with 23 and committed, which re-enters this listener
				// once with the new value; the summary is then read back from storage.
				EditTextPreference bogusPreference = (EditTextPreference) findPreference(key);

				if ("".equals(bogusPreference.getSharedPreferences()
						.getString(bogusPreference.getKey(), ""))) {
					bogusPreference.getSharedPreferences().edit()
							.putString(key, "23").commit();
				}

				bogusPreference.setSummary(bogusPreference
						.getSharedPreferences().getString(
								bogusPreference.getKey(), ""));
			} else if (key.equals("settings_homepage_protocal")
					|| key.equals("settings_homepage_encoding")
					|| key.equals("settings_blinktime")
					|| key.equals("settings_readaheads")
					|| key.equals("settings_cachelifetime")
					|| key.equals("settings_ar_fixed")
					|| key.equals("settings_ar_SO")
					|| key.equals("settings_fixdpadoption")
					|| key.equals("settings_fixdpad_up")
					|| key.equals("settings_fixdpad_left")
					|| key.equals("settings_fixdpad_down")
					|| key.equals("settings_fixdpad_right")
					|| key.equals("settings_ar_ar")) {
				// The stored value must match one of the list's entries, since getEntry is null
				// otherwise and toString would throw.
				ListPreference bogusPreference = (ListPreference) findPreference(key);
				bogusPreference.setSummary(bogusPreference.getEntry().toString());
				// The aspect-ratio mode decides which size inputs are editable. Custom enables
				// width and height; fixed enables the fixed-ratio list and disables both row
				// counts; any other value leaves width, height and the fixed list disabled and
				// keeps the rows editable. onCreate applies the same rules on load.
				if (key.equals("settings_ar_ar")) {
					boolean isCustom = false;
					boolean isFixed = false;

					if ("custom".equals(bogusPreference.getValue())) {
						isCustom = true;
						isFixed = false;
					} else if ("fixed".equals(bogusPreference.getValue())) {
						isFixed = true;
						isCustom = false;
					}

					{
						EditTextPreference bogusPreference2 = (EditTextPreference) findPreference("settings_ar_width");
						bogusPreference2.setSummary(bogusPreference2.getText());
						bogusPreference2.setEnabled(isCustom);
					}

					{
						EditTextPreference bogusPreference2 = (EditTextPreference) findPreference("settings_ar_height");
						bogusPreference2.setSummary(bogusPreference2.getText());
						bogusPreference2.setEnabled(isCustom);
					}

					{
						EditTextPreference bogusPreference2 = (EditTextPreference) findPreference("settings_term_rows_p");
						bogusPreference2.setSummary(bogusPreference2.getText());
						bogusPreference2.setEnabled(!isFixed);
					}

					{
						EditTextPreference bogusPreference2 = (EditTextPreference) findPreference("settings_term_rows_l");
						bogusPreference2.setSummary(bogusPreference2.getText());
						bogusPreference2.setEnabled(!isFixed);
					}

					{
						ListPreference bogusPreference2 = (ListPreference) findPreference("settings_ar_fixed");
						bogusPreference2.setEnabled(isFixed);
						bogusPreference2.setSummary(bogusPreference2.getEntry().toString());
					}

				} else if (key.equals("settings_homepage_protocal")) {
					// Choosing SSH or Telnet, in any letter case, overwrites the port with 22 or
					// 23; other protocols leave the port alone. setText stores the port, which
					// re-enters this listener for the port key.
					if ("SSH".equalsIgnoreCase(bogusPreference.getValue())) {
						EditTextPreference etpref = (EditTextPreference) findPreference("settings_homepage_port");
						etpref.setText("22");
					} else if ("Telnet".equalsIgnoreCase(bogusPreference
							.getValue())) {
						EditTextPreference etpref = (EditTextPreference) findPreference("settings_homepage_port");
						etpref.setText("23");
					}
				}
			} else if (key.equals("settings_screenkey2_usenew")) {
				// The nine-box screen stays usable only while the new screen-key layout is turned
				// off.
				CheckBoxPreference bogusPreference = (CheckBoxPreference)findPreference("settings_screenkey2_usenew");
				
				PreferenceScreen ps = (PreferenceScreen) getPreferenceScreen()
						.findPreference("settings_screenkey_set9box");

				if(bogusPreference.isChecked())
					ps.setEnabled(false);
				else
					ps.setEnabled(true);
			}
			
			// These layout and font keys set activity result 77777 for whoever started this
			// screen. The last setResult before finishing wins, so result 88888 from
			// onReceiveResult replaces it.
			if (key.equals("settings_ar_ar")
					|| key.equals("settings_ar_width")
					|| key.equals("settings_ar_center")
					|| key.equals("settings_term_rows_p")
					|| key.equals("settings_term_rows_l")
					|| key.equals("settings_ar_SO")
					|| key.equals("settings_mzoom")
					|| key.equals("settings_enable_font")
					|| key.equals("settings_enable_font_path")
					|| key.equals("settings_ar_fixed")
					|| key.equals("settings_ar_height")) {

				activity.setResult(77777);

			}
		}

	};
	
	/**
	 * Permissions checked before import, export and cache clearing; onCreate replaces the array
	 * with an empty one on API 33 and up.
	 */
	String[] storagePermissions = new String[] { 
	        Manifest.permission.READ_EXTERNAL_STORAGE,
	        Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	private	void log(String tag, String msg){
	}
	
	/**
	 * Writes two device-dependent defaults and mirrors them into the loaded checkboxes. The
	 * volume-down option is set when an installed input method's package name contains the given
	 * text, and menu hiding at start is set below API 11. Each value is committed before its
	 * checkbox is looked up, so it stays stored even when the lookup throws, for example before
	 * the layout is loaded. All exceptions are swallowed.
	 */
	private void applyDeviceDefaults() {
		try {
			final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			List<InputMethodInfo> inputs = imm.getInputMethodList();
			for (InputMethodInfo input : inputs) {
				log("SettingsActivity", input.getPackageName());
				if(input.getPackageName().contains("sonyericsson test")){
					PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this)
					.edit()
					.putBoolean("settings_volumedown_fn", true)
					.commit();
					
					((CheckBoxPreference)findPreference(
							"settings_volumedown_fn")).setChecked(
							true);
					break;
				}
			}

			if(mainActivity.sdkint()<11)
			{
				try {
					PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this)
					.edit()
					.putBoolean("settings_ab_onstart_hidemenu", true)
					.commit();
					
					((CheckBoxPreference)findPreference(
							"settings_ab_onstart_hidemenu")).setChecked(
							true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Adds up file lengths under directory, recursing into every entry that is not a file.
	 * Example: a 100-byte file plus a subfolder holding a 50-byte file gives 150.
	 */
	public static long folderSize(File directory) {
		File[] files = directory.listFiles();
		 
		long size = 0L;
		 
		for (File file : files) {
		if (file.isFile())
			 size += file.length();
		else 
			 size += folderSize(file);
		}
		return size;
	}
	
	/**
	 * Inserts the default function buttons without deleting existing rows, so callers clear both
	 * tables first. The first table is filled only when disableFirst is false, with sort numbers
	 * 0, 1, 2… by array position. The second is always filled, with sort numbers parsed from the
	 * codekey array, so a non-numeric entry throws. Paired arrays must have the same length.
	 */
	public static void initFunctionBtns(Context context, final boolean disableFirst)
	{
		int i=0;
		DBUtils db = new DBUtils(context);
		
		if(!disableFirst)
		{
			String[] keys=context.getResources().getStringArray(R.array.function_buttons_key);
			String[] desc = context.getResources().getStringArray(R.array.function_buttons_desc);
			for(i=0;i<keys.length;i++)
			{
				FunctionButton btn = new FunctionButton();
				btn.setName(desc[i]);
				btn.setKeys(keys[i]);
				btn.setSortNumber(i);
				db.functionsButtonsDelegate.insert(btn);
			}
		}
		
		{
			String[] codekeys=context.getResources().getStringArray(R.array.function_buttons2_codekey);
			String[] keys=context.getResources().getStringArray(R.array.function_buttons2_key);
			String[] desc=context.getResources().getStringArray(R.array.function_buttons2_desc);

			for(i=0;i<keys.length;i++)
			{
				FunctionButton btn = new FunctionButton();
				btn.setName(desc[i]);
				btn.setKeys(keys[i]);
				btn.setSortNumber(Integer.parseInt(codekeys[i]));
				db.functionsButtons2Delegate.insert(btn);
			}
		}
		db.close();
	}

	/**
	 * Starts a storage-permission check whose result goes to a new PermissionResultCallback
	 * carrying pendingAction as its request code. Codes 2 to 5 select the action
	 * launchImportExport runs once access is granted; code 1 is the plain check made in onStart.
	 */
	private void requestPermissionsFor(int pendingAction) {
		com.fadai.library.PermissionUtils.checkMorePermissions(activity,
						storagePermissions, new PermissionResultCallback(this, pendingAction));
	}

	/**
	 * Maps an action code to a command: 2 is import, 3 export, 4 clearcache, and 5 import with
	 * pendingExtra as the pppp extra. Any other code returns without doing anything.
	 */
	private void launchImportExport(int pendingAction) {
		final String command;
		final String pppp;
		switch (pendingAction) {
		case 2:
			command = "import";
			pppp = null;
			break;
		case 3:
			command = "export";
			pppp = null;
			break;
		case 4:
			command = "clearcache";
			pppp = null;
			break;
		case 5:
			command = "import";
			pppp = pendingExtra;
			break;
		default:
			return;
		}

		// Cache clearing runs in the ImportSettings service, while import and export open
		// ImportActivty. Both get a MyResultReceiver bound to this activity through a Handler made
		// on the calling UI thread, so the result codes reach onReceiveResult on that thread.
		if (pendingAction == 4) {
			final MyResultReceiver mReceiver = new MyResultReceiver(new Handler());
			mReceiver.setReceiver(activity);
			Intent startService = new Intent(Intent.ACTION_SYNC, null,
					activity, ImportSettings.class);
			startService.putExtra("receiver", mReceiver);
			startService.putExtra("command", command);
			startService.putExtra("pppp", pppp);
			startService(startService);
		} else {
			final MyResultReceiver mReceiver = new MyResultReceiver(new Handler());
			mReceiver.setReceiver(activity);
			Intent intent = new Intent(activity, ImportActivty.class);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("command", command);
			intent.putExtra("pppp", pppp);
			startActivity(intent);
		}
	}

	@SuppressLint("Override")
	@Override
	public boolean isValidFragment(String fragmentName) {

		// Only the mainActivity class name is accepted as a fragment; the framework refuses to
		// load any other fragment name.
		if (mainActivity.class.getName().equals(fragmentName)) { // Return true for only the
			// mainActivity fragment
			return true;
		}

		return false;
	}

	/**
	 * Loads the layout, adapts entries to the API level and hardware, wires intents and click
	 * listeners, fills summaries, may show the what's-new dialog, and registers the change
	 * listener. If the main block throws, all settings and function buttons are reset and the
	 * activity finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		activity = this;

		// If loading the layout throws, stored values are reset to the XML defaults and the layout
		// is loaded again; a second failure propagates out of onCreate.
		try {
			addPreferencesFromResource(R.xml.preferences);
		} catch (Exception e) {
			Log.e("SettingsActivity", "reset default values");
			PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
			applyDeviceDefaults();
			addPreferencesFromResource(R.xml.preferences);
		}
		
		try {
			Bundle bun=this.getIntent().getExtras();
			if(bun!=null)
			{
				// On a first-run launch, the device defaults are applied before the tutorial
				// opens.
				if(bun.getBoolean("firsttime", false))
				{
					applyDeviceDefaults();
					showTutorial();
				}
			}
		} catch (Exception e) {
		}
		
		// From API 33 on, the permission list is emptied, so the checks started by
		// requestPermissionsFor run with no permissions in it.
		if (mainActivity.sdkint() >= 33) {
			storagePermissions = new String[] {
			};
		}

		mainActivity.sdkint();
		
		// At API 3 and below, the custom font entries are cleared, disabled and removed from the
		// screen.
		if (mainActivity.sdkint() <= 3) {
			EditTextPreference bogusPreference = (EditTextPreference) findPreference("settings_enable_font_path");
			bogusPreference.setText("");
			bogusPreference.setEnabled(false);
			getPreferenceScreen().removePreference(bogusPreference);

			CheckBoxPreference bogusPreference2 = (CheckBoxPreference) findPreference("settings_enable_font");
			bogusPreference2.setChecked(false);
			bogusPreference2.setEnabled(false);
			getPreferenceScreen().removePreference(bogusPreference2);

		}
		
		try {
			CheckBoxPreference ps = (CheckBoxPreference) findPreference("settings_ab_disable");
			boolean hasKey = hasHardwareMenuKey();
			// A menu key is assumed on API 10 and below. The disable-action-bar option follows the
			// menu key on API 14 and up and on API 10 and below, and is always disabled on API 11
			// to 13. Example: API 12 disables it whatever the key; API 21 without a menu key also
			// disables it.
			if (mainActivity.sdkint() <= 10) {
				hasKey = true;
			}
			if (mainActivity.sdkint() >= 14 || mainActivity.sdkint() <= 10) {
				ps.setEnabled(hasKey);
			} else {
				ps.setEnabled(false);
			}

			
			{
				// Immersive mode needs API 19, so below that the option is unchecked and disabled.
				if(mainActivity.sdkint()<19)
				{
					CheckBoxPreference bogusPreference2 = (CheckBoxPreference) findPreference("settings_Immersive");
					bogusPreference2.setEnabled(false);
					bogusPreference2.setChecked(false);
				}
			}
			
			// The two function-button screens open their editor activities through an intent
			// instead of a click listener.
			PreferenceScreen functionButtonScreen = (PreferenceScreen) getPreferenceScreen()
					.findPreference("settings_function_button");
			Intent functionButtonIntent = new Intent();
			functionButtonIntent.setClass(SettingsActivity.this, FunctionButtonActivity.class);
			functionButtonScreen.setIntent(functionButtonIntent);

			PreferenceScreen functionButton2Screen = (PreferenceScreen) getPreferenceScreen()
					.findPreference("settings_function_button2");
			Intent functionButton2Intent = new Intent();
			functionButton2Intent.setClass(SettingsActivity.this, FunctionButton2Activity.class);
			functionButton2Screen.setIntent(functionButton2Intent);

			// Each action screen routes its tap to onPreferenceClick, which dispatches on the
			// preference key.
			PreferenceScreen resetScreen = (PreferenceScreen) getPreferenceScreen()
					.findPreference("settings_reset_to_default");
			resetScreen.setOnPreferenceClickListener(this);

			PreferenceScreen clearHistoryScreen = (PreferenceScreen) getPreferenceScreen()
					.findPreference("settings_clear_history");
			clearHistoryScreen.setOnPreferenceClickListener(this);

			PreferenceScreen lookMeScreen = (PreferenceScreen) getPreferenceScreen()
					.findPreference("settings_look_me");
			lookMeScreen.setOnPreferenceClickListener(this);

			PreferenceScreen emailMeScreen = (PreferenceScreen) getPreferenceScreen()
					.findPreference("settings_email_me");
			emailMeScreen.setOnPreferenceClickListener(this);

			PreferenceScreen ezHelpScreen = (PreferenceScreen) getPreferenceScreen()
					.findPreference("settings_ez_helpme");
			ezHelpScreen.setOnPreferenceClickListener(this);

			PreferenceScreen helpScreen = (PreferenceScreen) getPreferenceScreen()
					.findPreference("settings_help_me");
			helpScreen.setOnPreferenceClickListener(this);

			PreferenceScreen tutorialScreen = (PreferenceScreen) getPreferenceScreen()
					.findPreference("settings_tutorial");
			tutorialScreen.setOnPreferenceClickListener(this);

			PreferenceScreen importScreen = (PreferenceScreen) getPreferenceScreen()
					.findPreference("settings_import_settings");
			importScreen.setOnPreferenceClickListener(this);

			PreferenceScreen exportScreen = (PreferenceScreen) getPreferenceScreen()
					.findPreference("settings_export_settings");
			exportScreen.setOnPreferenceClickListener(this);

			PreferenceScreen goHomepageScreen = (PreferenceScreen) getPreferenceScreen()
					.findPreference("settings_go_homepage");
			goHomepageScreen.setOnPreferenceClickListener(this);

			PreferenceScreen fansPageScreen = (PreferenceScreen) getPreferenceScreen()
					.findPreference("settings_go_fanspage");
			fansPageScreen.setOnPreferenceClickListener(this);

			PreferenceScreen cacheSizeScreen = (PreferenceScreen) getPreferenceScreen()
					.findPreference("settings_cachesize");
			cacheSizeScreen.setOnPreferenceClickListener(this);

			PreferenceScreen customSymbolScreen = (PreferenceScreen) getPreferenceScreen()
					.findPreference("settings_symbol_custom_compact");
			customSymbolScreen.setOnPreferenceClickListener(this);

			{
				// Landscape and portrait screen-key layouts open separate editor activities.
				PreferenceScreen screenKeyLandscapeScreen = (PreferenceScreen) getPreferenceScreen()
						.findPreference("settings_screenkey2_setnew_l");
				Intent screenKeyLandscapeIntent = new Intent();
				screenKeyLandscapeIntent.setClass(SettingsActivity.this, SetScreenKeyActivity.class);
				screenKeyLandscapeScreen.setIntent(screenKeyLandscapeIntent);
				
				PreferenceScreen screenKeyPortraitScreen = (PreferenceScreen) getPreferenceScreen()
						.findPreference("settings_screenkey2_setnew_p");
				Intent screenKeyPortraitIntent = new Intent();
				screenKeyPortraitIntent.setClass(SettingsActivity.this, SetScreenKeyPActivity.class);
				screenKeyPortraitScreen.setIntent(screenKeyPortraitIntent);
				
			}
			
			{
				// The host entry also gets this class as its click listener, so onPreferenceClick
				// can rewire its edit dialog.
				EditTextPreference bogusPreference = (EditTextPreference) findPreference("settings_homepage_host");
				bogusPreference.setSummary(bogusPreference.getText());
				bogusPreference.setOnPreferenceClickListener(this);
			}

			{
				EditTextPreference bogusPreference2 = (EditTextPreference) findPreference("settings_homepage_port");
				bogusPreference2.setSummary(bogusPreference2.getText());
			}

			{
				EditTextPreference bogusPreference2 = (EditTextPreference) findPreference("settings_mzoom");
				bogusPreference2.setSummary(bogusPreference2.getText());
			}

			{
				EditTextPreference bogusPreference2 = (EditTextPreference) findPreference("settings_enable_font_path");
				bogusPreference2.setSummary(bogusPreference2.getText());
			}

			{
				// No summary is set for the password entry here; it only gets the click listener
				// that replaces its dialog buttons.
				EditTextPreference bogusPreference2 = (EditTextPreference) findPreference("settings_autologin_script_pass");
				bogusPreference2.setOnPreferenceClickListener(this);
			}

			{
				EditTextPreference bogusPreference2 = (EditTextPreference) findPreference("settings_autologin_script_name");
				bogusPreference2.setOnPreferenceClickListener(this);
			}

			{
				ListPreference bogusPreference2 = (ListPreference) findPreference("settings_homepage_protocal");
				bogusPreference2.setSummary(bogusPreference2.getEntry().toString());
			}

			{
				ListPreference bogusPreference2 = (ListPreference) findPreference("settings_homepage_encoding");
				bogusPreference2.setSummary(bogusPreference2.getEntry().toString());
			}

			{
				ListPreference bogusPreference2 = (ListPreference) findPreference("settings_blinktime");
				bogusPreference2.setSummary(bogusPreference2.getEntry().toString());
			}

			{
				ListPreference bogusPreference2 = (ListPreference) findPreference("settings_readaheads");
				bogusPreference2.setSummary(bogusPreference2.getEntry().toString());
			}

			{

				ListPreference bogusPreference2 = (ListPreference) findPreference("settings_fixdpadoption");
				bogusPreference2.setSummary(bogusPreference2.getEntry().toString());
			}

			{
				ListPreference bogusPreference2 = (ListPreference) findPreference("settings_fixdpad_up");
				bogusPreference2.setSummary(bogusPreference2.getEntry().toString());
			}
			{
				ListPreference bogusPreference2 = (ListPreference) findPreference("settings_fixdpad_left");
				bogusPreference2.setSummary(bogusPreference2.getEntry().toString());
			}
			{
				ListPreference bogusPreference2 = (ListPreference) findPreference("settings_fixdpad_down");
				bogusPreference2.setSummary(bogusPreference2.getEntry().toString());
			}
			{
				ListPreference bogusPreference2 = (ListPreference) findPreference("settings_fixdpad_right");
				bogusPreference2.setSummary(bogusPreference2.getEntry().toString());
			}

			{
				ListPreference bogusPreference2 = (ListPreference) findPreference("settings_screenkey_lt");
				bogusPreference2.setSummary(bogusPreference2.getEntry().toString());
			}
			{
				ListPreference bogusPreference2 = (ListPreference) findPreference("settings_screenkey_mt");
				bogusPreference2.setSummary(bogusPreference2.getEntry().toString());
			}
			{
				ListPreference bogusPreference2 = (ListPreference) findPreference("settings_screenkey_rt");
				bogusPreference2.setSummary(bogusPreference2.getEntry().toString());
			}

			{
				ListPreference bogusPreference2 = (ListPreference) findPreference("settings_screenkey_lm");
				bogusPreference2.setSummary(bogusPreference2.getEntry().toString());
			}
			{
				ListPreference bogusPreference2 = (ListPreference) findPreference("settings_screenkey_mm");
				bogusPreference2.setSummary(bogusPreference2.getEntry().toString());
			}
			{
				ListPreference bogusPreference2 = (ListPreference) findPreference("settings_screenkey_rm");
				bogusPreference2.setSummary(bogusPreference2.getEntry().toString());
			}

			{
				ListPreference bogusPreference2 = (ListPreference) findPreference("settings_screenkey_lb");
				bogusPreference2.setSummary(bogusPreference2.getEntry().toString());
			}
			{
				ListPreference bogusPreference2 = (ListPreference) findPreference("settings_screenkey_mb");
				bogusPreference2.setSummary(bogusPreference2.getEntry().toString());
			}
			{
				ListPreference bogusPreference2 = (ListPreference) findPreference("settings_screenkey_rb");
				bogusPreference2.setSummary(bogusPreference2.getEntry().toString());
			}

			{
				ListPreference bogusPreference2 = (ListPreference) findPreference("settings_ar_SO");
				
				{
					// The new-layout checkbox is applied to the nine-box screen on load, the same
					// way the change listener handles it later.
					CheckBoxPreference bogusPreference3 = (CheckBoxPreference)findPreference("settings_screenkey2_usenew");
					
					PreferenceScreen set9box = (PreferenceScreen) getPreferenceScreen()
							.findPreference("settings_screenkey_set9box");

					if(bogusPreference3.isChecked())
						set9box.setEnabled(false);
					else
						set9box.setEnabled(true);
				}

				// set items
				CharSequence[] entries;
				CharSequence[] entryValues;

				// Reverse landscape and reverse portrait are offered only from API 9; below that
				// only L, P and S exist. getEntry afterwards needs the stored value to be one of
				// the offered codes.
				if (mainActivity.sdkint() >= 9) {
					entries = new CharSequence[] { getString(R.string.settings_ar_L),
							getString(R.string.settings_ar_P),
							getString(R.string.settings_ar_S),
							getString(R.string.settings_ar_RL),
							getString(R.string.settings_ar_RP) };
					entryValues = new CharSequence[] { "L", "P", "S", "RL", "RP" };
				} else {
					entries = new CharSequence[] { getString(R.string.settings_ar_L),
							getString(R.string.settings_ar_P),
							getString(R.string.settings_ar_S) };
					entryValues = new CharSequence[] { "L", "P", "S" };
				}

				bogusPreference2.setEntries(entries);
				bogusPreference2.setEntryValues(entryValues);
				bogusPreference2.setDefaultValue("S");
				bogusPreference2.setSummary(bogusPreference2.getEntry().toString());
			}

			{
				ListPreference bogusPreference2 = (ListPreference) findPreference("settings_ar_ar");
				bogusPreference2.setSummary(bogusPreference2.getEntry().toString());

				// Applies the same custom/fixed enabling rules as the change listener's
				// settings_ar_ar branch, once on load; the cache-lifetime summary is also filled
				// in this block.
				boolean isCustom = false;
				boolean isFixed = false;
				if ("custom".equals(bogusPreference2.getValue())) {
					isCustom = true;
					isFixed = false;
				} else if ("fixed".equals(bogusPreference2.getValue())) {
					isFixed = true;
					isCustom = false;
				}

				{
					ListPreference bogusPreference3 = (ListPreference) findPreference("settings_cachelifetime");
					bogusPreference3.setSummary(bogusPreference3.getEntry().toString());
				}

				{
					ListPreference bogusPreference3 = (ListPreference) findPreference("settings_ar_fixed");
					bogusPreference3.setSummary(bogusPreference3.getEntry().toString());
					bogusPreference3.setEnabled(isFixed);
				}

				{
					EditTextPreference bogusPreference3 = (EditTextPreference) findPreference("settings_ar_width");
					bogusPreference3.setSummary(bogusPreference3.getText());
					bogusPreference3.setEnabled(isCustom);
				}

				{
					EditTextPreference bogusPreference3 = (EditTextPreference) findPreference("settings_ar_height");
					bogusPreference3.setSummary(bogusPreference3.getText());
					bogusPreference3.setEnabled(isCustom);
				}

				{
					EditTextPreference bogusPreference3 = (EditTextPreference) findPreference("settings_term_rows_p");
					bogusPreference3.setSummary(bogusPreference3.getText());
					bogusPreference3.setEnabled(!isFixed);
				}

				{
					EditTextPreference bogusPreference3 = (EditTextPreference) findPreference("settings_term_rows_l");
					bogusPreference3.setSummary(bogusPreference3.getText());
					bogusPreference3.setEnabled(!isFixed);
				}
			}
			
			{
				EditTextPreference bogusPreference2 = (EditTextPreference) findPreference("settings_autologin_script_name");
				bogusPreference2.setSummary(bogusPreference2.getText());
			}
			
			{
				EditTextPreference bogusPreference2 = (EditTextPreference) findPreference("settings_autologin_script_dup");
				bogusPreference2.setSummary(bogusPreference2.getText());
			}
			
			{
				PreferenceScreen versionScreen = (PreferenceScreen) getPreferenceScreen()
						.findPreference("settings_version");

				try {
					PackageInfo pinfo = getPackageManager().getPackageInfo(
							getPackageName(), 0);

					versionScreen.setSummary(getText(R.string.version) + ":"
							+ pinfo.versionName);

					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(this);
					// The what's-new dialog appears once per installed version name: it shows when
					// the stored whatsnewsVER differs, and then the current name is committed.
					if (!pinfo.versionName.equals(sp.getString("whatsnewsVER",
							""))) {
						AlertDialog.Builder newbuilder = new AlertDialog.Builder(
								activity);

						WebView wb = new WebView(activity);
						wb.setLayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT));

						wb.getSettings().setDefaultTextEncodingName("UTF-8");
						wb.loadDataWithBaseURL("",
								getString(R.string.whatsnew_msg), "text/html",
								"UTF-8", "");

						Rect visibleFrame = new Rect();
						Window window = activity.getWindow();
						window.getDecorView().getWindowVisibleDisplayFrame(
								visibleFrame);

						// The web view's minimum size is 85% of the window's visible frame; for
						// example, a 1080 by 1920 frame gives at least 918 by 1632.
						wb.setMinimumWidth((int) (visibleFrame.width() * 0.85f));
						wb.setMinimumHeight((int) (visibleFrame.height() * 0.85f));

						newbuilder.setView(wb);
						newbuilder.setNegativeButton(R.string.ok, null);

						AlertDialog alertDialog = newbuilder.create();
						alertDialog.show();

						sp.edit()
								.putString("whatsnewsVER", pinfo.versionName)
								.commit();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			{
				PreferenceScreen gestureScreen = (PreferenceScreen) getPreferenceScreen()
						.findPreference("settings_screenkeyPS");
				gestureScreen.setOnPreferenceClickListener(this);

				{
					// Fills the gesture screen's child summaries from its root adapter. Each
					// gesture code maps to its description, while the four custom screen keys show
					// their raw stored text instead. An item whose lookup throws, such as one
					// holding a non-string value, is skipped by the per-item catch.
					Adapter adapter = gestureScreen.getRootAdapter();

					Map<String,String> gestures = new HashMap<String, String>();
					String[] keys=getResources().getStringArray(R.array.settings_gestures_key);
					String[] desc=getResources().getStringArray(R.array.settings_gestures_desc);
					for(int i=0;i<keys.length;i++)
					{
						gestures.put(keys[i], desc[i]);
					}

					for (int i = 0; i < adapter.getCount(); i++) {
						try {
							Object o = adapter.getItem(i);
							if (o instanceof Preference) {
								Preference bogusPreference = (Preference) o;
								bogusPreference
										.setSummary(gestures.get(""
												+ bogusPreference
														.getSharedPreferences()
														.getString(
																bogusPreference
																		.getKey(),
																"")));
								if ("settings_custom_screenkey_1"
										.equals(bogusPreference.getKey())) {
									bogusPreference
											.setSummary(bogusPreference
													.getSharedPreferences()
													.getString(
															bogusPreference
																	.getKey(),
															""));
								}
								if ("settings_custom_screenkey_2"
										.equals(bogusPreference.getKey())) {
									bogusPreference
											.setSummary(bogusPreference
													.getSharedPreferences()
													.getString(
															bogusPreference
																	.getKey(),
															""));
								}
								if ("settings_custom_screenkey_3"
										.equals(bogusPreference.getKey())) {
									bogusPreference
											.setSummary(bogusPreference
													.getSharedPreferences()
													.getString(
															bogusPreference
																	.getKey(),
															""));
								}
								if ("settings_custom_screenkey_4"
										.equals(bogusPreference.getKey())) {
									bogusPreference
											.setSummary(bogusPreference
													.getSharedPreferences()
													.getString(
															bogusPreference
																	.getKey(),
															""));
								}
							}
						} catch (Exception e) {
						}
					}
				}
			}

			{
				// the focus size can only be set when the magnifier is not fullscreen
				if (!PreferenceManager.getDefaultSharedPreferences(this)
						.getBoolean("settings_magnifier_fullscreen", true)) {
					getPreferenceScreen().findPreference(
							"settings_magnifier_focus_width").setEnabled(true);
					getPreferenceScreen().findPreference(
							"settings_magnifier_focus_height").setEnabled(true);
				}
			}

			{
				// Without an accelerometer, the flip-key option is disabled.
				SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				Sensor mAccelerometer = mSensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				if (mAccelerometer == null) {
					getPreferenceScreen().findPreference(
							"settings_enable_flip_key").setEnabled(false);
				}
			}

			// referesh view content
			getPreferenceManager().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(
							prefChangeListener);
		} catch (Exception e) {
			// Any failure in the main setup resets everything: both function-button tables are
			// rebuilt, all stored settings are cleared and re-defaulted, and the activity finishes
			// after a toast.
			e.printStackTrace();
			Log.e("SettingsActivity", "onCreate fail. reset default values.");

			Toast.makeText(
					activity,
					activity.getText(R.string.error) + "!! "
							+ activity.getText(R.string.settings_reset_to_default),
					Toast.LENGTH_SHORT).show();

			DBUtils db = new DBUtils(activity);
			db.functionsButtonsDelegate.delete();
			db.functionsButtons2Delegate.delete();
			db.close();
			initFunctionBtns(activity, false);

			PreferenceManager.getDefaultSharedPreferences(activity).edit()
					.clear().commit();

			// readAgain true makes the defaults apply again; after the clear every key is unset,
			// so each one gets its XML default, and the device defaults are then layered on top.
			PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
			applyDeviceDefaults();
			addPreferencesFromResource(R.xml.preferences);
			
			activity.finish();
		}

		// Starts tracking keyboard visibility, which the edit dialogs in onPreferenceClick use to
		// decide whether to toggle the soft keyboard.
		registerKeyboardListener(this);
	}

	/**
	 * Last visibility reported by the layout listener; false until the first change is seen.
	 */
	private boolean keyboardVisible;

	@Override
	protected void onDestroy() {
		this.getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
		// The host-change toast shows when the screen is destroyed if any connection value changed
		// while it was open.
		if(hostChanged){
				Toast.makeText(activity, R.string.settings_host_change,
						Toast.LENGTH_SHORT).show();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches taps by preference key and always returns false, so the framework goes on with
	 * its default click handling afterwards.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// preference tap action

		if (preference.getKey().equals("settings_email_me")) {
			String mail="";
			try {
				String v = ""+Build.VERSION.SDK_INT;
				// The mail body lists the device maker, model, API level and release, then is
				// URI-encoded; if formatting fails, the body stays empty.
				mail = String.format("%s %s <br>\r\nAPI %s Android %s <br>\r\n"
						+ "作者你好，我有問題！"
						+ " <br>\r\n"
						+ "", Build.MANUFACTURER, Build.MODEL,v,
								Build.VERSION.RELEASE
								);
				mail = Uri.encode(mail);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A sendto intent carrying the subject and body in the mailto URI, offered through a
			// chooser.
			final Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:exampledev.mail@mail.example" +
					"?subject=" + getText(R.string.app_name)
					
					+ "&body=" + mail));
			startActivity(Intent.createChooser(intent, getText(R.string.choose)+" APP"));
			
		} else if (preference.getKey().equals("settings_import_settings")) {
			new AlertDialog.Builder(SettingsActivity.this)
			.setTitle(R.string.settings_import_settings)
			.setMessage(R.string.settings_import_settings_summary)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which) {
				}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which) {
					// Import, export and cache clearing ask for confirmation first, then start the
					// permission check with action codes 2, 3 and 4; the action itself runs from
					// the permission callback.
					requestPermissionsFor(2);
				}
			})
			.show();
			
		} else if (preference.getKey().equals("settings_export_settings")) {
			
			new AlertDialog.Builder(SettingsActivity.this)
			.setTitle(R.string.settings_export_settings)
			.setMessage(R.string.settings_export_settings_summary)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which) {
				}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which) {
					requestPermissionsFor(3);
				}
			})
			.show();

		} else if (preference.getKey().equals("settings_cachesize")) {
			
			new AlertDialog.Builder(SettingsActivity.this)
			.setTitle(R.string.settings_clearcache_title)
			.setMessage(R.string.settings_clearcache_message)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which) {
				}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which) {
					requestPermissionsFor(4); //clear cache
					
				}
			})
			.show();

		} else if(preference.getKey().equals("settings_symbol_custom_compact"))
		{
			// Rows for the symbol dialog: ItemTitle is the shown title, ItemTitleEN the English
			// key saved to storage, and ItemTrue is "1" or "0" for the check state. The checkbox
			// listeners edit these rows while the dialog is open.
			final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
			try {
				boolean showZH=false;
				String currentLang=Locale.getDefault().getLanguage().toLowerCase();
				// Chinese titles are used for any default locale whose language code starts with
				// zh.
				if(currentLang.startsWith("zh"))
				{
					showZH=true;
				}
				InputStream is = activity.getAssets().open("symbols.json");

				// The whole asset is read in one call into a buffer sized by available(). A read
				// or parse error leaves items holding whatever rows were added so far, and the
				// dialog still opens.
				int size = is.available();

				byte[] buffer = new byte[size];

				is.read(buffer);

				is.close();

				String json = new String(buffer, "UTF-8");

				JSONArray obj = new JSONArray(json);
				for(int i=0;i<obj.length();i++)
				{
					JSONObject row = obj.getJSONObject(i);
					
					String title = null;
					String enkey = row.getJSONObject("title").getString("en");
					if(enkey != null && enkey.equals(title))
					{
						
					}
					title = row.getJSONObject("title").getString("en");
					if(showZH)
						title = row.getJSONObject("title").getString("zh");
					
					// Each JSON row needs a title object with en, zh and def strings; def is the
					// default check state used when no selection is stored yet.
					String def = row.getJSONObject("title").getString("def");

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("ItemTitle", title);
					map.put("ItemTitleEN", enkey);
					map.put("ItemTrue",def);
					items.add(map);
				}
				
				String symbols = PreferenceManager
						.getDefaultSharedPreferences(SettingsActivity.this)
						.getString("custom_symbol", null);
				// Once a selection is stored, it overrides every default: rows whose English key
				// is in the stored array are checked, and all others are unchecked.
				if(symbols != null)
				{
					ArrayList<String> chks = new ArrayList<String>();
		
					JSONArray symbolarray = new JSONArray(symbols);
					for(int i=0;i<symbolarray.length();i++)
					{
						chks.add(symbolarray.getString(i));
					}
					
					for (HashMap<String, String> mapS : items) {
						if (chks.contains(mapS.get("ItemTitleEN"))) {
							mapS.put("ItemTrue", "1");
						} else {
							mapS.put("ItemTrue", "0");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			ListView lv = new ListView(activity);  
			SimpleAdapter sa=new SimpleAdapter(activity,items, 
					R.layout.item_compact_symbol_list, 
					new String[]{"ItemTitle"}, 
					new int[]{R.id.compactlisttext1}){
			
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
		
					// The view id compactlisttext1 is both the adapter's text target and the
					// checkbox, so the row title becomes the checkbox label.
					View view = super.getView(position, convertView, parent);
		
					HashMap<String, String> map = (HashMap<String, String>) getItem(position);
		
					CheckBox cbx = (CheckBox) view.findViewById(R.id.compactlisttext1);
		
					cbx.setTag(position);
					
					if ("1".equals(map.get("ItemTrue")))
						cbx.setChecked(true);
					else 
						cbx.setChecked(false);
					
					cbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
		
									// Rows are found by comparing the checkbox label with
									// ItemTitle rather than by position, so rows sharing a title
									// change together. Because setChecked runs before the new
									// listener is set, a recycled view's previous listener fires
									// first, but it matches on the label already rebound to the
									// current row.
									for (HashMap<String, String> mapS : items) {
										if (buttonView.getText().equals(
												mapS.get("ItemTitle"))) {
		
											if (isChecked)
												mapS.put("ItemTrue", "1");
											else
												mapS.put("ItemTrue", "0");
		
										}
		
									}
		
								}
		
							});
		
					return view;
				}
			};
			
			lv.setAdapter(sa);

			new AlertDialog.Builder(SettingsActivity.this)
			.setTitle(R.string.settings_symbol_custom_compact_title)
			.setView(lv)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// Cancel discards the edits, which live only in items. OK stores the English
					// keys of checked rows as a JSON array under custom_symbol, the same format
					// read above.
					JSONArray nj = new JSONArray();
					for (HashMap<String, String> mapS : items) {
						if ("1".equals(mapS.get("ItemTrue")))
						{
							nj.put(mapS.get("ItemTitleEN"));
						}
					}
					
					PreferenceManager
					.getDefaultSharedPreferences(SettingsActivity.this)
					.edit().putString("custom_symbol", nj.toString())
					.commit();

					log("SettingsActivity", "save custom compact: " + nj.toString());
				}
			})
			.show();
					
		}
		else if (preference.getKey().equals("settings_help_me")) {

			Intent intent = new Intent();
			intent.setClass(SettingsActivity.this,HelpActivity.class);
			startActivity(intent);
		
		} else if (preference.getKey().equals("settings_tutorial")) {

			Intent intent = new Intent();
			intent.setClass(SettingsActivity.this,TutorialActivity.class);
			startActivity(intent);
		
		} else if (preference.getKey().equals("settings_ez_helpme")) {

			// Each link entry opens its URI through a chooser of viewing apps; the fans-page link
			// appends the app name to its path.
			Uri uri = Uri.parse("http://goo.gl/sNbir");
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,uri), getText(R.string.choose)+" APP"));
			
		} else if (preference.getKey().equals("settings_go_homepage")) {

			Uri uri = Uri.parse("https://exampledev.example");
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,uri), getText(R.string.choose)+" APP"));
			
		} else if (preference.getKey().equals("settings_go_fanspage")) {

			Uri uri = Uri.parse("http://facebook.com/" + getText(R.string.app_name));
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,uri), getText(R.string.choose)+" APP"));

		} else if (preference.getKey().equals("settings_look_me")) {

			Uri uri = Uri.parse("market://search?q=pub:exampledev");
			
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,uri), getText(R.string.choose)+" APP"));

		} else if (preference.getKey().equals("settings_reset_to_default")) {

			new AlertDialog.Builder(SettingsActivity.this)
			.setTitle(R.string.settings_reset_to_default)
			.setMessage(R.string.settings_reset_to_default_summary)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which) {
				}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				// After confirmation, reset rebuilds both function-button tables, clears and
				// re-defaults all stored settings, reapplies the device defaults and finishes, the
				// same sequence as onCreate's failure path.
				public void onClick(DialogInterface dialog,int which) {
					DBUtils db = new DBUtils(activity);
					db.functionsButtonsDelegate.delete();
					db.functionsButtons2Delegate.delete();
					db.close();
					initFunctionBtns(activity, false);

					PreferenceManager.getDefaultSharedPreferences(activity)
							.edit().clear().commit();

					PreferenceManager.setDefaultValues(SettingsActivity.this,
							R.xml.preferences, true);
					applyDeviceDefaults();
					addPreferencesFromResource(R.xml.preferences);
					activity.finish();
				}
			})
			.show();
			
		} else if (preference.getKey().equals("settings_clear_history")) {
			
			new AlertDialog.Builder(SettingsActivity.this)
			.setTitle(R.string.settings_clear_history)
			.setMessage(R.string.settings_clear_history_summary)
			.setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int which) {
					}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which) {
					DBUtils db = new DBUtils(activity);
					// Clearing history deletes only the host table's rows; settings and function
					// buttons are untouched.
					db.hostDelegate.delete();
					db.close();
				}
			})
			.show();
			
		} else if (preference.getKey().equals("settings_autologin_script_pass")) {

			// Rewires the password entry's already-created edit dialog. Its text box is filled
			// with the stored value, decrypted when it carries AESEncyption.prefix, and its OK
			// button and IME action store the new text encrypted.
			try {
				final SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(activity);

				EditText et = ((EditTextPreference) preference)
						.getEditText();

				String newpass = et.getText().toString();

				String etpass = sp.getString(preference.getKey(), "");

				et.setText(etpass);
				
				log("SettingsActivity","etpass " + etpass);

				// replace removes every occurrence of the prefix, then jni2 in the native mainndk
				// class decrypts the rest.
				if (etpass.startsWith(AESEncyption.prefix)) {
					etpass = etpass.replace(AESEncyption.prefix, "");
					etpass = AESEncyption.decrypt(etpass, this);
					newpass = etpass;
					et.setText(etpass);
					log("SettingsActivity","newpass " + etpass);
				}

				final EditTextPreference pref = (EditTextPreference) preference;
				final Dialog dialog = pref.getDialog();
				View btn1;
				// Nothing is rewired when the dialog has no positive button, so the dialog keeps
				// its default behaviour.
				if ((btn1 = dialog.findViewById(android.R.id.button1)) != null) {

					final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					
                    // The keyboard is toggled on only when the layout listener saw it hidden; the
                    // dismiss listener toggles it again only if it is visible at that point.
                    if (!keyboardVisible){
                    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
					et.setImeOptions(
							EditorInfo.IME_FLAG_NO_EXTRACT_UI
							| EditorInfo.IME_FLAG_NO_FULLSCREEN
							);
					
					// On API 16 and up, this second call replaces the first and adds forced ASCII
					// input; both keep the extract UI and the fullscreen editor off.
					if(mainActivity.sdkint()>=16)
						et.setImeOptions(
								EditorInfo.IME_FLAG_NO_FULLSCREEN
								| EditorInfo.IME_FLAG_NO_EXTRACT_UI
								| EditorInfo.IME_FLAG_FORCE_ASCII
								);
					
					et.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					et.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
					et.requestFocus();
					et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						public boolean onEditorAction(TextView v,
								int actionId, KeyEvent event) {
							
							// Done, Go, Send and unspecified actions all save the same way as the
							// OK button; returning false lets the editor's default handling run as
							// well.
							if(	actionId == EditorInfo.IME_ACTION_DONE 
									|| actionId ==EditorInfo.IME_ACTION_UNSPECIFIED
									|| actionId ==EditorInfo.IME_ACTION_GO
									|| actionId ==EditorInfo.IME_ACTION_SEND
									)
							{
								log("SettingsActivity","IME_ACTION_DONE onClick");
								
 
								String newpass=et.getText().toString();
								try {
									String newpass2 = newpass.trim();
									
									// An empty field stores an empty string. Any non-empty text,
									// even just spaces, has CR and LF removed, is encrypted with
									// jni1, and is stored with AESEncyption.prefix in front.
									// Example: saving an empty field clears the stored password,
									// and updateAutologinState then unchecks autologin.
									if (newpass.length() > 0)
										newpass2 = AESEncyption.prefix
												+ AESEncyption.encrypt(
														newpass.replace("\n",
																"").replace(
																"\r", ""),
														SettingsActivity.this.getApplicationContext());
	
									sp.edit().putString(preference.getKey(), newpass2)
											.commit();
	
									// Runs after the commit so that it reads the new value.
									updateAutologinState(preference.getKey());
	
									log("SettingsActivity","okpass " + newpass + " newpass " + newpass2);
	
								} catch (Exception e) {
									e.printStackTrace();
								}
								// The dialog is dismissed even when encryption throws, in which
								// case nothing new is stored.
								dialog.dismiss();
								
							}
	
							return false;
						}
					});
					
					log("SettingsActivity","btn1 found");
					// Replacing the button view's click listener bypasses the dialog's own
					// positive-button handling, so only the encrypted value written here is
					// stored.
					btn1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							log("SettingsActivity","ok onClick");

							String newpass=et.getText().toString();
							try {
								String newpass2 = newpass.trim();
								
								if (newpass.length() > 0)
									newpass2 = AESEncyption.prefix
											+ AESEncyption.encrypt(
													newpass.replace("\n",
															"").replace(
															"\r", ""),
													SettingsActivity.this.getApplicationContext());

								sp.edit().putString(preference.getKey(), newpass2)
										.commit();

								updateAutologinState(preference.getKey());

								log("SettingsActivity","okpass " + newpass + " newpass " + newpass2);

							} catch (Exception e) {
								e.printStackTrace();
							}
							dialog.dismiss();
						}
					});

					View btn2;
					// Cancel is replaced as well and only dismisses the dialog.
					if ((btn2 = dialog.findViewById(android.R.id.button2)) != null) {
						log("SettingsActivity","btn2 found");
						btn2.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								log("SettingsActivity","cancel onClick");
								dialog.dismiss();
							}
						});
					}
					
					((EditTextPreference) preference).getDialog().setOnDismissListener(
							new Dialog.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									log("SettingsActivity", "onDismiss");
									final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									
									// On dismiss, the keyboard is toggled again only if it is
									// still visible, which hides it after the forced show.
									if(keyboardVisible)
										imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
								}
							});
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				
				
			}
		
		} else if (preference.getKey().equals("settings_autologin_script_name")
				||preference.getKey().equals("settings_homepage_host")) {
			
			// Same rewiring for the autologin name and the host, but the text is stored trimmed
			// and unencrypted, and the summary is updated directly.
			try {
				final SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(activity);

				EditText et = ((EditTextPreference) preference)
						.getEditText();

				String etpass = sp.getString(preference.getKey(), "");

				et.setText(etpass);
				// Single line, so Enter triggers the IME action instead of adding a line.
				et.setSingleLine();
				
				final EditTextPreference pref = (EditTextPreference) preference;
				final Dialog dialog = pref.getDialog();
				View btn1;
				if ((btn1 = dialog.findViewById(android.R.id.button1)) != null) {
                  
                    final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    
                    if (!keyboardVisible){
                    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                        
					// IME_ACTION_DONE is ORed into the options; on API 16 and up, the second call
					// replaces the first and adds forced ASCII input.
					et.setImeOptions(
							EditorInfo.IME_ACTION_DONE
							| EditorInfo.IME_FLAG_NO_EXTRACT_UI
							| EditorInfo.IME_FLAG_NO_FULLSCREEN
							);
					
					if(mainActivity.sdkint()>=16)
						et.setImeOptions(
								EditorInfo.IME_ACTION_DONE
								| EditorInfo.IME_FLAG_NO_FULLSCREEN
								| EditorInfo.IME_FLAG_NO_EXTRACT_UI
								| EditorInfo.IME_FLAG_FORCE_ASCII
								);

					et.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
							| InputType.TYPE_TEXT_VARIATION_URI);
					et.requestFocus();
					et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

						public boolean onEditorAction(TextView v,
								int actionId, KeyEvent event) {
							
							if(	actionId == EditorInfo.IME_ACTION_DONE 
									|| actionId ==EditorInfo.IME_ACTION_UNSPECIFIED
									|| actionId ==EditorInfo.IME_ACTION_GO
									|| actionId ==EditorInfo.IME_ACTION_SEND
									)
							{
								log("SettingsActivity","IME_ACTION_DONE onClick");

								// Example: "  abc  " is stored and shown as "abc". The commit also
								// fires the change listener, which flags a host change for these
								// keys.
								String newpass = et.getText().toString().trim();
								
								sp.edit().putString(preference.getKey(), newpass).commit();

								preference.setSummary(newpass);

								updateAutologinState(preference.getKey());
								log("SettingsActivity",preference.getKey() + " " + newpass);
								
								dialog.dismiss();
							}
	
							return false;
						}
					});
					
					log("SettingsActivity","btn1 found");

					btn1.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							log("SettingsActivity","ok onClick");

							String newpass = et.getText().toString().trim();
							
							sp.edit().putString(preference.getKey(), newpass).commit();

							preference.setSummary(newpass);

							updateAutologinState(preference.getKey());
							log("SettingsActivity",preference.getKey() + " " + newpass);
							
							dialog.dismiss();
						}
					});

					View btn2;
					if ((btn2 = dialog.findViewById(android.R.id.button2)) != null) {
						log("SettingsActivity","btn2 found");

						btn2.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								log("SettingsActivity","cancel onClick");
								dialog.dismiss();
							}
						});
					}
					
					((EditTextPreference) preference).getDialog().setOnDismissListener(
							new Dialog.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									log("SettingsActivity", "onDismiss");
									final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									
									if(keyboardVisible)
										imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
								}
							});
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}

		return false;
	}

	/**
	 * Opens the user-info subscreen by finding its position in the homepage screen's adapter and
	 * simulating a tap there, then starts the tutorial over it. Both screens must exist in the
	 * loaded layout.
	 */
	private void showTutorial() {
		PreferenceScreen homepageScreen = (PreferenceScreen) findPreference("settings_homepage_title");
		PreferenceScreen userInfoScreen = (PreferenceScreen) findPreference("settings_userinfo_option");

		Adapter adapter = homepageScreen.getRootAdapter();

		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item.equals(userInfoScreen)) {
				homepageScreen.onItemClick(null, null, i, 0);
				break;
			}
		}

		Intent intent = new Intent();
		intent.setClass(SettingsActivity.this,TutorialActivity.class);
		startActivity(intent);
	
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Result codes from the import/export activity and the cache service. 345, 3450 and 2340
		// dismiss the progress dialog and recompute the cache size; 234 dismisses it, sets result
		// 88888 and finishes; 123 and 1230 show the progress dialog. Unknown codes are ignored.
		switch (resultCode) {
		case 345:
			
			if(progressDialog!=null)
				progressDialog.dismiss();
			updateCacheSizeSummary();
			break;
		case 3450:
			
			if(progressDialog!=null)
				progressDialog.dismiss();
			updateCacheSizeSummary();
			break;
		case 234:
			
			if(progressDialog!=null)
				progressDialog.dismiss();
			activity.setResult(88888);
			activity.finish();
			break;
		case 2340:
			if(progressDialog!=null)
				progressDialog.dismiss();
			updateCacheSizeSummary();
			break;
		// No break: 123 first stops reacting to preference changes, then falls through to show the
		// progress dialog like 1230. The listener is registered again on the next onStart.
		case 123:
			getPreferenceManager().getSharedPreferences()
			.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
		case 1230:
	        if (progressDialog == null) {
			    progressDialog = new ProgressDialog(activity);
			}
			
			progressDialog.setMessage(getText(R.string.loading));
			progressDialog.setCancelable(false);
			progressDialog.show();

			break;
		default:
			break;
		}
	}

	
	/**
	 * Encrypts and decrypts stored passwords through the native mainndk methods jni1 and jni2,
	 * passing the context along; a new mainndk is created for each call.
	 */
	static public class AESEncyption {
		/**
		 * Marks stored values as encrypted: writers prepend it, readers strip it before
		 * decrypting, and updateAutologinState treats a non-empty value without it as plain text.
		 */
		final static public String prefix = "密";

		static public String encrypt(String str, Context sc) throws Exception {
			return new mainndk().jni1(sc, str);
		}

		static public String decrypt(String str, Context sc) throws Exception {
			return new mainndk().jni2(sc, str);
		}

	}

	
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		{
			// Request codes 0 and 1 come from the plain check and get a callback that does
			// nothing. Codes 2 to 5 run the pending action once granted; otherwise they toast the
			// refused permissions, adding the app-settings dialog when the user chose not to be
			// asked again.
			if (requestCode == 0 || requestCode == 1) {
				com.fadai.library.PermissionUtils.onRequestMorePermissionsResult(
						activity, storagePermissions,
						new com.fadai.library.PermissionUtils.PermissionCheckCallBack() {
							@Override
							public void onHasPermission() {

							}

							@Override
							public void onUserHasAlreadyTurnedDown(String... permission) {
							}

							@Override
							public void onUserHasAlreadyTurnedDownAndDontAsk(String... permission) {
							}
						});
			}
			else if (requestCode == 2 || requestCode == 3 || requestCode == 4 || requestCode == 5) {
				com.fadai.library.PermissionUtils.onRequestMorePermissionsResult(
						activity, storagePermissions,
						new com.fadai.library.PermissionUtils.PermissionCheckCallBack() {
							@Override
							public void onHasPermission() {
								runPendingAction(requestCode);
							}

							@Override
							public void onUserHasAlreadyTurnedDown(String... permission) {
								Toast.makeText(activity, getString(R.string.settings_showexplain_message,
										Arrays.toString(permission)), Toast.LENGTH_LONG).show();
							}

							@Override
							public void onUserHasAlreadyTurnedDownAndDontAsk(String... permission) {
								Toast.makeText(activity, getString(R.string.settings_showexplain_message,
										Arrays.toString(permission)), Toast.LENGTH_LONG).show();
								showPermissionSettingsDialog();
							}
						});
			}
		}
	}
	
	/**
	 * Runs the import, export or cache action for codes 2 to 5; launchImportExport ignores any
	 * other code.
	 */
	final void runPendingAction(int requestCode) {
		launchImportExport(requestCode);
	}
	
	final boolean isEncryptedSettingsPending(boolean reverse) {
		return false;
	}

	@Override
	protected void onStart() {

		// Each start repeats the plain permission check (code 1), refreshes the cache-size
		// summary, and re-registers the change listener that onStop removed.
		requestPermissionsFor(1);

		updateCacheSizeSummary();
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(prefChangeListener);
		
		super.onStart();
		
	}

	@Override
	protected void onStop() {

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		// On leaving, terminal_failhost is cleared unless terminal_oom is set.
		if(!sp.getBoolean("terminal_oom", false))
			sp.edit().putBoolean("terminal_failhost", false).commit();
		
		// While stopped, changes to stored values no longer reach this screen's listener.
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(prefChangeListener);

		super.onStop();

	}
	
	private boolean hasHardwareMenuKey() {
		boolean bHasMenuKey = false;

		try {
			ViewConfiguration config = ViewConfiguration.get(this.activity);
			// Calls ViewConfiguration.hasPermanentMenuKey by reflection; any failure, such as an
			// API level without that method, yields false. The method exists from API 14, which
			// matches the API check in onCreate.
			Method hasMenuKeyMethod = ViewConfiguration.class
					.getMethod("hasPermanentMenuKey");

			bHasMenuKey = (Boolean) hasMenuKeyMethod.invoke(config, new Object[] {});

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bHasMenuKey;
	}

	// reports keyboard shown/hidden by comparing the visible frame with the root view height
	private void registerKeyboardListener(final OnKeyboardVisibilityListener listener) {
		final View parentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private boolean alreadyOpen;
			private final int defaultKeyboardHeightDP = 100;
			// The threshold is 148 dp (100 plus 48), which is 296 px at a density of 2.0. A 1920
			// px root with a 1000 px visible frame gives a difference of 920 and counts as shown;
			// a difference of 100 does not.
			private final int estimatedKeyboardDP = defaultKeyboardHeightDP + 48;
			private final Rect rect = new Rect();

			@Override
			public void onGlobalLayout() {
				DisplayMetrics displayMetrics = parentView.getResources().getDisplayMetrics();
				int estimatedKeyboardHeight = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, estimatedKeyboardDP, displayMetrics);
				parentView.getWindowVisibleDisplayFrame(rect);
				int heightDiff = parentView.getRootView().getHeight() - (rect.bottom - rect.top);
				boolean isShown = heightDiff >= estimatedKeyboardHeight;

				// Only transitions are reported: layouts that repeat the same state are dropped,
				// and alreadyOpen starts false, so a keyboard that starts hidden reports nothing.
				if (isShown == alreadyOpen) {
					return;
				}
				alreadyOpen = isShown;
				listener.onVisibilityChanged(isShown);
			}
		});
	}

	/**
	 * Names the refused permissions in the message and runs then when OK is tapped; the dialog has
	 * no cancel button.
	 */
	final void showPermissionExplanation(String[] permission, DialogInterface.OnClickListener then) {
		new AlertDialog.Builder(this.activity)
				.setTitle(R.string.settings_showexplain_title)
				.setMessage(getString(R.string.settings_showexplain_message,
						Arrays.toString(permission)))
				.setPositiveButton(R.string.ok, then)
				.show();
	}

	
	/**
	 * Offers to open this app's system settings page through the permission library; Cancel just
	 * closes the dialog.
	 */
	private void showPermissionSettingsDialog() {
		new AlertDialog.Builder(activity)
		.setTitle(R.string.settings_needpermissions_title)
		.setMessage(R.string.settings_needpermissions_message)
		.setPositiveButton(R.string.settings_needpermissions_go,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						com.fadai.library.PermissionUtils.toAppSetting(activity);
					}
				})
		.setNegativeButton(R.string.cancel, null)
		.show();
	}

	/**
	 * For the name or password key, sets the autologin checkbox from whether both stored values
	 * are non-empty: when both are filled it is checked and a toast shows, and when either is
	 * empty it is unchecked. For the password key, a non-empty stored value without
	 * AESEncyption.prefix is then passed to mainActivity.encryptPass.
	 */
	private void updateAutologinState(String key) {
		if ("settings_autologin_script_pass".equals(key)
				|| "settings_autologin_script_name".equals(key)) {
			final SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(activity);

			String name = sp.getString("settings_autologin_script_name", "");
			String pass = sp.getString("settings_autologin_script_pass", "");

			if (name != null && name.length() > 0 && pass != null
					&& pass.length() > 0) {
				((CheckBoxPreference) findPreference("settings_enable_autologin"))
						.setChecked(true);
				Toast.makeText(this.activity, R.string.settings_autologin_on, Toast.LENGTH_SHORT)
						.show();
			} else if ((name != null && name.length() == 0 || (pass != null && pass
					.length() == 0))) {
				((CheckBoxPreference) findPreference("settings_enable_autologin"))
						.setChecked(false);
			}
		}

		if ("settings_autologin_script_pass".equals(key)) {
			{
				String epass = PreferenceManager.getDefaultSharedPreferences(
						activity).getString("settings_autologin_script_pass",
						"");
				if (!epass.startsWith(AESEncyption.prefix) && epass.length() > 0) {
					mainActivity.encryptPass(this.activity);
				}
			}
		}
	}

	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Returns true only when external storage is mounted read-write; a read-only mount gives
		// false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	public static String readableFileSize(long size) {
		if(size <= 0) return "0";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// Picks the unit from the base-1024 logarithm and formats with at most one decimal.
		// Example: 1536 gives about 1.06, so group 1, and 1536/1024 = 1.5, shown as "1.5 KB";
		// 3145728 gives group 2 and "3 MB". Zero or negative sizes give "0".
		int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
	
	/**
	 * Shows the total size of this app's external files directory on the cache entry, only when
	 * storage is mounted and the directory exists; any error leaves the previous summary in place.
	 */
	private void updateCacheSizeSummary() {
		try {
		PreferenceScreen cacheSizeScreen = (PreferenceScreen) getPreferenceScreen()
				.findPreference("settings_cachesize");
		if(isExternalStorageWritable())
		{
			File f = getExternalFilesDir(null);
			
			if(f!=null){
				cacheSizeScreen.setSummary(readableFileSize(folderSize(f)));
			}
		}}catch (Exception e) {
		}
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		// Kept for the edit dialogs, which decide from it whether to toggle the soft keyboard.
		keyboardVisible = visible;
		log("SettingsActivity", "keyboard visible " + visible);
	}
}
