/*
 * Edits one FunctionButton's name, keys and sort number on a preference screen and stores it
 * through DBUtils' functionsButtons2Delegate. Edits gather in the values map from two sources.
 * SharedPreferences changes arrive via prefChangeListener, and the "name" dialog captures a
 * hardware key, storing its description as the name and its key code as the sortnumber.
 * refreshSummaries copies values onto the matching preferences. On pause, saveButton updates or
 * inserts the button unless the revert or delete menu item has cleared saveOnPause, which onResume
 * sets again.
 */
package com.alvonor.touchPTT;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.roiding.rterm.bean.FunctionButton;
import com.roiding.rterm.util.DBUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditFunctionButton2Activity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {
	/**
	 * Comes from the "button" extra; null means a new button. saveButton assigns the inserted
	 * instance here, so a later pause updates it instead of inserting again.
	 */
	private FunctionButton button;
	private AlertDialog dialog;
	/**
	 * Set by the dialog's key listener and consumed only by its OK button.
	 */
	private String pendingKeyDesc;
	private String pendingKeyCode;
	/**
	 * Holds "name", "keys" and "sortnumber" as strings, plus any other preference key the listener
	 * reports; refreshSummaries walks all of them.
	 */
	private Map values = new HashMap();
	/**
	 * Maps Integer key codes to descriptions; the int keyCode looked up in the dialog boxes to
	 * Integer too, so the keys match.
	 */
	private HashMap keyCodeNames = new HashMap();
	private HashMap specialKeyNames = new HashMap();
	private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
			String value = prefs.getString(key, null);

			values.put(key, value);

			refreshSummaries();

		}

	};
	private boolean saveOnPause = true;

	/**
	 * 判断Key的内容是否为特殊按键
	 */
	private boolean isSpecialKey(String key) {
		// Matches ">" then two word characters then "~" as the whole string, for example ">1A~".
		// The key must also appear in specialKeyNames, or it is shown as typed.
		Pattern pattern = Pattern.compile("^>[\\d\\w]{2}~$", Pattern.UNICODE_CASE);
		Matcher matcher = pattern.matcher(key);
		return matcher.find() && specialKeyNames.containsKey(key);
	}

	/**
	 * A button never saved is null here, so there is nothing to delete.
	 */
	private void deleteButton() {
		if (button != null) {
			DBUtils dbUtils = new DBUtils(this);
			dbUtils.functionsButtons2Delegate.delete(button);
			dbUtils.close();
		}
	}

	private void loadButton(FunctionButton b) {
		values.put("name", b.getName());
		values.put("keys", b.getKeys());
		values.put("sortnumber", String.valueOf(b.getSortNumber()));
	}

	private void saveButton() {
		DBUtils dbUtils = new DBUtils(this);
		String name = (String) values.get("name");
		String keys = (String) values.get("keys");
		String seq = (String) values.get("sortnumber");
		// With an empty name or keys nothing is written, and an existing button stays unchanged;
		// onCreate's "" defaults keep an untouched new button from being saved.
		if (name == null || name.length() <= 0 || keys == null
				|| keys.length() <= 0) {
			dbUtils.close();
			return;
		}
		if (button != null) {
			button.setName(name);
			button.setKeys(keys);
			// A null or non-numeric seq throws and falls back to 0. For example, "12" gives 12 and
			// "abc" gives 0.
			try {
				button.setSortNumber(Integer.parseInt(seq));
			} catch (Exception ex) {
				button.setSortNumber(0L);
			}
			dbUtils.functionsButtons2Delegate.updatebysn(button);
		} else {
			button = new FunctionButton();			
			button.setName(name);
			button.setKeys(keys);
			try {
				button.setSortNumber(Integer.parseInt(seq));
			} catch (Exception ex) {
				button.setSortNumber(0L);
			}
			dbUtils.functionsButtons2Delegate.insertbysn(button);
		}
		dbUtils.close();

	}

	@SuppressWarnings("unchecked")
	private void refreshSummaries() {
		Set set = values.keySet();
		for (Object o : set) {
			// Keys with no preference on this screen are skipped.
			Preference cp = findPreference((String) o);
			if (cp != null) {
				String value = (String) values.get(o);

				if (cp instanceof KeyEditTextPreference) {
					KeyEditTextPreference etp = (KeyEditTextPreference) cp;
					// Empty values leave the title as it was but still reach setValue.
					if (value != null && value.length() > 0) {
						if (!isSpecialKey(value))
							etp.setTitle(value);
						else
							etp.setTitle((String) specialKeyNames.get(value));
					}
					etp.setValue(value);
				}
				else if (cp instanceof ListPreference) {
					ListPreference lp = (ListPreference)cp;					
					if (value != null && value.length() > 0) {
						lp.setTitle(value);
					}
					lp.setValue(value);	
				}
				else if (cp instanceof PreferenceScreen) {
					PreferenceScreen screen = (PreferenceScreen)cp;					
					if (value != null && value.length() > 0) {
						screen.setTitle(value);
					}
				}
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.functionbtn2);
		final PreferenceScreen nameScreen = (PreferenceScreen) this
				.getPreferenceScreen().findPreference("name");
		nameScreen.setOnPreferenceClickListener(this);
		
		// Defaults come first so that loadButton can override them for an existing button.
		values.put("name", "");
		values.put("keys", "");
		values.put("sortnumber", "0");
		// 特殊字串
		String[] specialKeyDesc = this.getResources().getStringArray(
				R.array.settings_KeyCode_Special_desc);
		String[] specialKeys = this.getResources().getStringArray(
				R.array.settings_KeyCode_Special);
		// Both arrays are paired by index, so the description array must be at least as long as
		// the key array.
		for (int i = 0; i < specialKeys.length; ++i) {
			specialKeyNames.put(specialKeys[i], specialKeyDesc[i]);
		}
		int keycodes[] = this.getResources().getIntArray(R.array.KeyCodeKey);
		String keyDesc[] = this.getResources().getStringArray(
				R.array.KeyCodeDesc);
		for (int i = 0; i < keycodes.length; ++i) {
			keyCodeNames.put(keycodes[i], keyDesc[i]);
		}
		
		button = (FunctionButton) this.getIntent().getSerializableExtra(
				"button");
		if (button != null)
			loadButton(button);
		refreshSummaries();
		// The stored keys are the last edited button's; they become this button's, so that typing
		// the same keys as the last button is still a change that the listener sees.
		this.getPreferenceManager().getSharedPreferences().edit()
				.putString("keys", (String) values.get("keys")).commit();
		// Registered only after the write above, so that write is not fed back into values.
		this.getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(prefChangeListener);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Done saves on the coming pause, and revert skips the save. Delete also skips it, so
		// onPause cannot recreate the button it just removed.
		menu.add(R.string.editfunctionbtn_done)
				.setIcon(android.R.drawable.ic_menu_save)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						saveOnPause = true;
						finish();
						return true;
					}
				});
		menu.add(R.string.editfunctionbtn_revert)
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						saveOnPause = false;
						finish();
						return true;
					}
				});
		menu.add(R.string.editfunctionbtn_delete)
				.setIcon(android.R.drawable.ic_menu_delete)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						saveOnPause = false;
						deleteButton();
						finish();
						return true;
					}

				});
		return true;
	}

	@Override
	protected void onDestroy() {
		this.getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (saveOnPause)
			saveButton();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("name")) {
			// OK copies the captured key only when one was captured. For example, key code 24
			// mapped to description D gives name D and sortnumber "24". Cancel leaves values
			// unchanged.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.editfunctionbtn2_add)
					.setMessage(R.string.functionbtn2_dialog_msg)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (pendingKeyCode != null) {

										values.put("name", pendingKeyDesc);
										values.put("sortnumber", pendingKeyCode);
									}
								}
							}).show();
			// Cleared after show() but before any key reaches the listener, so a previous dialog's
			// capture never carries over.
			pendingKeyDesc = null;
			pendingKeyCode = null;
			// Refreshes on dismissal so the name preference's title shows the newly chosen key.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					refreshSummaries();
				}
			});
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface di, int keyCode,
						KeyEvent event) {
					// 当选择的键为不可设置的键时，要禁止载dialog中显示
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// These keys are consumed with a warning, so BACK, for example, neither
						// closes the dialog nor gets chosen.
						if (keyCode == KeyEvent.KEYCODE_BACK
								|| keyCode == KeyEvent.KEYCODE_MENU
								|| keyCode == KeyEvent.KEYCODE_HOME
								|| keyCode == KeyEvent.KEYCODE_POWER
								|| keyCode == KeyEvent.KEYCODE_CALL
								|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
								|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
								|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
								|| keyCode == KeyEvent.KEYCODE_DPAD_UP) {
							dialog.setMessage(getText(R.string.functionbtn2_cantset));
							return true;
						}
						if (dialog != null && dialog.isShowing()) {
							// Soft-keyboard and virtual keys are refused as well, whatever other
							// flags the event carries.
							if ((event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) != 0
									|| (event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) != 0) {
								dialog.setMessage(getText(R.string.functionbtn2_cantset));
								return true;
							}
							// A key with no description shows "unknow" and leaves the pending
							// values alone, so OK keeps the last described key pressed.
							String pendingKeyName = "unknow";
							if (keyCodeNames.get(keyCode) != null) {
								pendingKeyName = (String) keyCodeNames.get(keyCode);
								pendingKeyDesc = pendingKeyName;
								pendingKeyCode = String.valueOf(keyCode);
							}
							dialog.setMessage(getString(R.string.functionbtn2_dialog_msg2)
									+ pendingKeyName);
							return true;
						}
					}
					return false;
				}
			});
		} else if (preference.getKey().equals("keys")) {

		}
		// Returning false lets the usual click handling continue.
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		saveOnPause = true;
	}

}
