/*
 * Drives SettingsActivity under Robolectric the way a user would: tapping preferences, typing into
 * their dialogs, pressing dialog buttons, and following export and import through ImportActivty
 * and the ImportSettings service. Every test builds its own activity over the default
 * SharedPreferences and the host database, and later steps read back what earlier steps wrote. The
 * gesture helpers idle the main looper after acting, because the activity's dialog and result work
 * is posted there. runService swaps the service's result receiver so that results reach the screen
 * on the main thread, as they would on a device.
 */
package com.alvonor.touchPTT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import com.roiding.rterm.bean.Host;
import com.roiding.rterm.util.DBUtils;
import java.io.File;
import java.util.function.BooleanSupplier;
import net.lingala.zip4j.ZipFile;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The settings screen's jobs, each through SettingsActivity as the user meets it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * setUp sets both fields for each test; sp is the default preferences file that
     * SettingsActivity reads and writes.
     */
    private Application app;
    private SharedPreferences sp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        // Registers the cache provider under its URI, so the CacheDBContentProvider helpers used
        // by the cache-clearing test can reach it.
        Robolectric.setupContentProvider(CacheDBContentProvider.class, CacheDBContentProvider.CP_URI);
    }

    static void idle() {
        // Runs every task already posted to the paused main looper; without this, posted clicks,
        // dialog callbacks and result deliveries would not happen before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SettingsActivity open() {
        // setup() runs the lifecycle through resume and visible, so the preference screen, and any
        // dialog shown while opening, exist on return.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** taps a preference (inside its sub-screen too) as the list does */
    private static void tap(SettingsActivity a, String key) {
        // findPreference searches the whole tree and the click is given the root screen, so
        // preferences inside sub-screens can be tapped the same way.
        a.findPreference(key).performClick(a.getPreferenceScreen());
        idle();
    }

    /**
     * Presses the positive button of a dialog that is already showing, then idles so that whatever
     * its listener posts finishes.
     */
    private static void ok(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** types into an EditTextPreference's dialog, as SettingsActivity customised it, and presses OK */
    private static void type(SettingsActivity a, String key, String text) {
        tap(a, key);
        EditTextPreference p = (EditTextPreference) a.findPreference(key);
        p.getEditText().setText(text);
        // button1 is the positive button; clicking it stores the typed text and runs the
        // activity's change handling, whose effects the tests check.
        p.getDialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    @Test
    public void hostAndLogin() throws Exception {
        // The controller is kept so the same activity can be driven through stop and restart
        // below.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        // The surrounding spaces show that the stored host is trimmed.
        type(a, "settings_homepage_host", " bbs.example ");
        assertEquals("bbs.example", sp.getString("settings_homepage_host", null));
        ((ListPreference) a.findPreference("settings_homepage_protocal")).setValue("SSH");
        // Choosing SSH rewrites the port to 22, and switching back to Telnet below rewrites it to
        // 23.
        assertEquals("22", sp.getString("settings_homepage_port", null));
        // after a sub-screen (onStop, onStart) the settings still react
        c.pause().stop().restart().start().resume();
        ((ListPreference) a.findPreference("settings_homepage_protocal")).setValue("Telnet");
        assertEquals("23", sp.getString("settings_homepage_port", null));

        type(a, "settings_autologin_script_name", "guest");
        type(a, "settings_autologin_script_pass", "pw 1");
        String stored = sp.getString("settings_autologin_script_pass", "");
        // The stored form is the prefix followed by ciphertext, and the plain password must not
        // appear in it.
        assertTrue(stored, stored.startsWith(SettingsActivity.AESEncyption.prefix) && !stored.contains("pw 1"));
        // decrypt takes the value without its prefix, and substring(1) drops that one-character
        // prefix.
        assertEquals("pw 1", SettingsActivity.AESEncyption.decrypt(stored.substring(1), app));
        // Storing a password switches auto-login on as well.
        assertTrue(sp.getBoolean("settings_enable_autologin", false));
        // reopening the dialog shows the password decrypted
        tap(a, "settings_autologin_script_pass");
        assertEquals("pw 1", ((EditTextPreference) a.findPreference("settings_autologin_script_pass")).getEditText().getText().toString());
    }

    @Test
    public void screenLayoutClampsRowsAndAsksForARebuild() {
        SettingsActivity a = open();
        EditTextPreference rows = (EditTextPreference) a.findPreference("settings_term_rows_p");
        // setText goes through the same change handling as typing: 500 is stored as 300 and 10 as
        // 24, the bounds the screen replaces them with.
        rows.setText("500");
        assertEquals("300", sp.getString("settings_term_rows_p", null));
        rows.setText("10");
        assertEquals("24", sp.getString("settings_term_rows_p", null));
        // After the row change the activity's result code is 77777.
        assertEquals(77777, shadowOf(a).getResultCode());
        ListPreference ar = (ListPreference) a.findPreference("settings_ar_ar");
        // Choosing custom enables the width field and disables the fixed option.
        ar.setValue("custom");
        assertTrue(a.findPreference("settings_ar_width").isEnabled());
        assertFalse(a.findPreference("settings_ar_fixed").isEnabled());
        // cache lifetime: its summary follows the choice
        ListPreference life = (ListPreference) a.findPreference("settings_cachelifetime");
        // The last entry value is chosen, and the summary must then equal that entry's display
        // text.
        life.setValue(life.getEntryValues()[life.getEntryValues().length - 1].toString());
        assertEquals(life.getEntry(), a.findPreference("settings_cachelifetime").getSummary());
    }

    @Test
    public void gestureSummaryShowsTheKeyDescription() {
        SettingsActivity a = open();
        // keys and desc are parallel arrays, so choosing keys[1] must make the summary desc[1] and
        // not the raw key.
        String[] keys = app.getResources().getStringArray(R.array.settings_gestures_key);
        String[] desc = app.getResources().getStringArray(R.array.settings_gestures_desc);
        ((ListPreference) a.findPreference("settings_screenkey_lt")).setValue(keys[1]);
        assertEquals(desc[1], a.findPreference("settings_screenkey_lt").getSummary());
    }

    @Test
    public void compactSymbolsAreSavedByTheirEnglishTitle() throws Exception {
        SettingsActivity a = open();
        tap(a, "settings_symbol_custom_compact");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Each checkbox in the dialog's custom view is tagged with its position, so tag 0 is the
        // first symbol section.
        CheckBox first = (CheckBox) d.findViewById(android.R.id.custom).findViewWithTag(0);
        // The prior state is recorded so the test holds whichever sections start out checked.
        boolean was = first.isChecked();
        first.performClick();
        ok(d);
        // saved by the English title, which this (English) locale shows
        assertEquals(!was, new JSONArray(sp.getString("custom_symbol", null)).toString().contains("\"" + first.getText() + "\""));
    }

    @Test
    public void versionAndWhatsNewOncePerVersion() {
        SettingsActivity a = open();
        // The summary ends with a colon and the version name, which this test expects to be 1.0.
        assertTrue(a.findPreference("settings_version").getSummary().toString().endsWith(":1.0"));
        // The first open shows the what's-new dialog and stores the version in whatsnewsVER. With
        // that value stored, a second open shows none, which is why the recorded dialog is reset
        // in between.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("1.0", sp.getString("whatsnewsVER", null));
        ShadowAlertDialog.reset();
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void firstRunOpensTheUserInfoScreenAndTheTutorial() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("firsttime", true)).setup().get();
        // The firsttime extra makes the screen start TutorialActivity and open the user-info
        // sub-screen as a dialog.
        assertEquals(TutorialActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(((android.preference.PreferenceScreen) a.findPreference("settings_userinfo_option")).getDialog().isShowing());
    }

    /** ImportActivty's folder picker answers with the tree of dir; the service it starts runs to its end */
    private Activity pickFolder(Activity settings, File dir) throws Exception {
        // A one-slot array keeps the activity reference usable inside the lambda given to
        // runService.
        final Activity[] imp = new Activity[1];
        // The settings screen has just started ImportActivty, and that intent, with its extras,
        // builds it.
        Intent i = shadowOf(settings).getNextStartedActivity();
        imp[0] = Robolectric.buildActivity(ImportActivty.class, i).setup().get();
        Intent pick = shadowOf(imp[0]).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // ImportActivty asks for a document tree. The test answers RESULT_OK with
        // DirDocumentsProvider's tree URI for dir, so export and import work on a real folder.
        shadowOf(imp[0]).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(DirDocumentsProvider.tree(dir)));
        // ImportActivty finishes once the service's result has reached it, so that is the stop
        // condition.
        runService(() -> imp[0].isFinishing());
        return imp[0];
    }

    /** runs the ImportSettings intent that the screen started, until done says its end reached the screen */
    static void runService(BooleanSupplier done) throws Exception {
        // Takes the next unconsumed started-service intent, which must be the one started just
        // before this call.
        Intent s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric's ResultReceiver.send runs the receiver on the sending thread; Android posts it to the receiver's handler
        final ResultReceiver screen = s.getParcelableExtra("receiver");
        // This receiver goes in place of the screen's receiver and reposts each result to the main
        // looper, where idle() hands it to the original.
        s.putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                new Handler(Looper.getMainLooper()).post(() -> screen.send(code, data));
            }
        });
        // create followed by startCommand(0, 1) runs the service as the system would for a single
        // start.
        Robolectric.buildService(ImportSettings.class, s).create().startCommand(0, 1);
        // Polls up to 200 times with a 50 ms pause each, about ten seconds in all. If done never
        // holds, this returns quietly and the caller's assertions fail.
        for (int t = 0; t < 200 && !done.getAsBoolean(); t++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void exportEncryptedAndImportOnACleanApp() throws Exception {
        File dir = new File(app.getCacheDir(), "picked");
        // The password is stored in the same prefixed, encrypted form that the settings screen
        // writes.
        sp.edit().putString("settings_homepage_host", "bbs.example")
                .putString("settings_autologin_script_pass", SettingsActivity.AESEncyption.prefix + SettingsActivity.AESEncyption.encrypt("pw", app)).commit();
        DBUtils db = new DBUtils(app);
        Host h = new Host();
        h.setName("home");
        h.setHost("bbs.example");
        h.setPort(23);
        h.setProtocal("Telnet");
        h.setEncoding("Big5");
        // mainActivity saves every field of a host
        h.setUser("guest");
        h.setPass("");
        h.setArticlemode("");
        h.setArticlebottom("");
        h.setArticletop("");
        h.setAutologinname("");
        h.setAutologinpass("");
        h.setAutologinduplicate("");
        h.setAutologinanykey("");
        h.setAutologinstop("");
        db.hostDelegate.insert(h);
        db.close();

        SettingsActivity a = open();
        tap(a, "settings_export_settings");
        // Confirming the export dialog makes the screen start ImportActivty to pick the target
        // folder.
        ok(ShadowAlertDialog.getLatestDialog());
        assertTrue(pickFolder(a, dir).isFinishing());
        // The export writes touchPTT.settings into the picked folder as an encrypted zip.
        File zip = new File(dir, "touchPTT.settings");
        assertTrue(new ZipFile(zip).isEncrypted());

        // a clean app where the user has typed the same password
        sp.edit().clear().putString("settings_autologin_script_pass", SettingsActivity.AESEncyption.prefix + SettingsActivity.AESEncyption.encrypt("pw", app)).commit();
        db = new DBUtils(app);
        // All hosts are deleted, so finding the host afterwards shows that the import restored it.
        db.hostDelegate.delete();
        db.close();
        a = open();
        tap(a, "settings_import_settings");
        ok(ShadowAlertDialog.getLatestDialog());
        pickFolder(a, dir);
        // After an import the screen sets result code 88888 and finishes.
        assertEquals(88888, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertEquals("bbs.example", sp.getString("settings_homepage_host", null));
        db = new DBUtils(app);
        // The restored database holds the exported host as its first entry.
        assertEquals("home", db.hostDelegate.get().get(0).getName());
        db.close();
    }

    @Test
    public void clearCacheResetAndClearHistory() throws Exception {
        // getExternalFilesDir needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File pic = new File(app.getExternalFilesDir(null), "1/p.jpg");
        pic.getParentFile().mkdirs();
        pic.createNewFile();
        // The file is registered as the cached picture for its URL, so clearing the cache has both
        // a file and a database row to remove.
        CacheDBContentProvider.insertURLtoDB(app, "http://x/p.jpg", Uri.fromFile(pic).toString(), Uri.fromFile(pic).toString(), "1", "http://x/p.jpg");
        DBUtils db = new DBUtils(app);
        Host h = new Host();
        h.setName("home");
        h.setHost("bbs.example");
        db.hostDelegate.insert(h);
        db.close();
        sp.edit().putString("settings_homepage_host", "bbs.example").commit();

        SettingsActivity a = open();
        tap(a, "settings_cachesize");
        ok(ShadowAlertDialog.getLatestDialog());
        // The condition holds only once the file is gone and the summary reads 0, that is, once
        // the service's result has reached the screen.
        runService(() -> !pic.exists() && "0".equals(a.findPreference("settings_cachesize").getSummary()));
        assertFalse(pic.exists());
        assertFalse(CacheDBContentProvider.ispiccache(app, "http://x/p.jpg"));
        assertEquals("0", a.findPreference("settings_cachesize").getSummary());

        tap(a, "settings_clear_history");
        ok(ShadowAlertDialog.getLatestDialog());
        db = new DBUtils(app);
        // Clearing history removes every saved host.
        assertTrue(db.hostDelegate.get().isEmpty());

        tap(a, "settings_reset_to_default");
        ok(ShadowAlertDialog.getLatestDialog());
        // The reset finishes the screen and drops the stored host. It also rebuilds both
        // function-button tables with one row per key in their arrays.
        assertTrue(a.isFinishing());
        assertFalse("bbs.example".equals(sp.getString("settings_homepage_host", null)));
        assertEquals(app.getResources().getStringArray(R.array.function_buttons_key).length, db.functionsButtonsDelegate.get().size());
        assertEquals(app.getResources().getStringArray(R.array.function_buttons2_key).length, db.functionsButtons2Delegate.get().size());
        db.close();
    }
}
