/*
 * Checks that the app's resources resolve the way the app's code uses them. The terminal layout
 * must inflate with the expected view types, and the preferences XML must give list preferences
 * that each name an entry once defaults are applied. The terminal popup menu must have the
 * expected items, and every symbol in the symbols asset must map to bytes that can be sent as
 * Big5. Robolectric supplies the application, the activity and the assets, and the two tests share
 * only the application field.
 */
package com.alvonor.touchPTT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Gallery;

import androidx.appcompat.widget.PopupMenu;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The resources the code names: a screen, the settings, a menu and the symbol assets. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/**
	 * Robolectric's application for the running test, used as the context for inflation,
	 * preferences and asset reads.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void terminalScreenSettingsAndMenuResolve() {
		// The layout and the AppCompat popup menu need an AppCompat theme, so inflation goes
		// through this themed wrapper instead of the bare application.
		ContextThemeWrapper themed = new ContextThemeWrapper(app, R.style.Theme_AppCompat);
		// A null parent inflates the layout detached, only so its views can be looked up by id.
		View terminal = LayoutInflater.from(themed).inflate(R.layout.act_terminal, null);
		assertTrue(terminal.findViewById(R.id.terminalSymbolsViewR) instanceof StickyGridHeadersGridView);
		assertTrue(terminal.findViewById(R.id.functionKeyGallery) instanceof Gallery);
		assertTrue(terminal.findViewById(R.id.touchgestureView) instanceof touchGestureView);

		// defaults first, as SettingsActivity's reset does: every list must then name an entry
		PreferenceManager.setDefaultValues(app, R.xml.preferences, true);
		// Preferences need an activity to attach to, and PlainSettings adds nothing of its own, so
		// only the XML is exercised.
		PreferenceActivity settings = Robolectric.buildActivity(PlainSettings.class).create().get();
		settings.addPreferencesFromResource(R.xml.preferences);
		List<ListPreference> lists = new ArrayList<>();
		collectLists(settings.getPreferenceScreen(), lists);
		// This is a floor, not an exact count: adding lists to the XML does not break the test,
		// while an empty or cut-short walk still fails it.
		assertTrue(lists.size() > 30);
		for (ListPreference list : lists) {
			// getEntry is null when the stored value matches none of the list's entry values, so
			// this catches a default that is not among them; the key serves as the failure
			// message.
			assertNotNull(list.getKey(), list.getEntry());
		}
		// mainActivity treats a missing auto-login prompt as a first start
		assertEquals(app.getString(R.string.adv_autologin_script_name), PreferenceManager
				.getDefaultSharedPreferences(app).getString("settings_adv_autologin_script_name", "fail!"));

		// The popup is anchored to the inflated terminal view but never shown; only its menu is
		// inflated and queried.
		PopupMenu popup = new PopupMenu(themed, terminal);
		popup.inflate(R.menu.terminal_menu3);
		Menu menu = popup.getMenu();
		assertNotNull(menu.findItem(R.id.terminal_openurls).getSubMenu());
		assertNotNull(menu.findItem(R.id.terminal_openurls4).getSubMenu());
		assertFalse(menu.findItem(R.id.terminal_reconnect).isVisible());
	}

	/** PreferenceActivity is abstract; this one only shows what it is given. */
	public static class PlainSettings extends PreferenceActivity {
	}

	/**
	 * A depth-first walk that appends every ListPreference under group in XML order and descends
	 * into nested groups; group itself is not added.
	 */
	private static void collectLists(PreferenceGroup group, List<ListPreference> out) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			if (p instanceof ListPreference) out.add((ListPreference) p);
			// Nested PreferenceScreens are groups, so lists on sub-screens are collected too.
			if (p instanceof PreferenceGroup) collectLists((PreferenceGroup) p, out);
		}
	}

	/** Every symbol is one Big5 character, or an entry of u2b.json, so that it sends bytes. */
	@Test
	public void everySymbolHasBig5Bytes() throws Exception {
		// u2b.json is an object keyed by decimal code points, the form the has() lookup below
		// builds with (int) c.
		JSONObject u2b = new JSONObject(asset("u2b.json"));
		JSONArray sections = new JSONArray(asset("symbols.json"));
		java.nio.charset.CharsetEncoder big5 = Charset.forName("Big5").newEncoder();
		for (int i = 0; i < sections.length(); i++) {
			// symbols.json is an array of sections, and each section keeps its symbols under list.
			JSONArray list = sections.getJSONObject(i).getJSONArray("list");
			for (int j = 0; j < list.length(); j++) {
				String code = list.getString(j);
				// An entry longer than one character is itself a JSON object whose code field is
				// the text sent; a single-character entry is used as it is.
				if (code.length() > 1) code = new JSONObject(code).getString("code");
				for (char c : code.toCharArray()) {
					// ASCII below 128 passes at once, and any other char must be encodable in Big5
					// or have a key in u2b. For example, char 0x263A passes only if the key "9786"
					// is present.
					assertTrue(code, c < 128 || big5.canEncode(c) || u2b.has(String.valueOf((int) c)));
				}
			}
		}
	}

	private String asset(String name) throws Exception {
		try (InputStream in = app.getAssets().open(name)) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// stream as one token; an empty asset makes it throw NoSuchElementException.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
