/*
 * Robolectric tests of the screens reached from Settings: the two function-button lists with their
 * editors, the landscape and portrait screen-key grid editors, and the help and tutorial screens.
 * Each test drives the widgets as a user would, with row clicks, context menus, dialogs and
 * touches. It then checks the result in the DBUtils tables or in the default SharedPreferences.
 * Every helper that acts on the UI calls SettingsActivityTest.idle() afterwards, so posted work
 * finishes before the next step.
 */
package com.alvonor.touchPTT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.roiding.rterm.bean.FunctionButton;
import com.roiding.rterm.util.DBUtils;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screens that Settings opens, each driven as the user does. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    private final android.content.Context app = RuntimeEnvironment.getApplication();

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Depth-first search returning the first EditText found, or null.
     */
    private static EditText firstEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsActivityTest.idle();
    }

    private static void clickRow(ListView lv, int pos) {
        lv.performItemClick(null, pos, 0);
        SettingsActivityTest.idle();
    }

    /** long-presses a row and picks the item with the given title from its context menu */
    private static void contextMenu(Activity a, ListView lv, int pos, int title) {
        // Lets the activity fill a fresh context menu for row pos, then invokes every item whose
        // title equals the string resource; with no match, nothing is invoked.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateContextMenu(menu, lv, new AdapterContextMenuInfo(null, pos, 0));
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(a.getText(title))) ((com.android.internal.view.menu.MenuItemImpl) menu.getItem(i)).invoke();
        SettingsActivityTest.idle();
    }

    /**
     * Joins each button as name=keys;, so a button named A with keys "a\n" gives "A=a\n;".
     */
    private static String names(List<FunctionButton> l) {
        StringBuilder b = new StringBuilder();
        for (FunctionButton f : l) b.append(f.getName()).append('=').append(f.getKeys()).append(';');
        return b.toString();
    }

    @Test
    public void functionButtonsAddEditOrderDelete() {
        DBUtils db = new DBUtils(app);
        // The table is emptied first, so the expected strings depend only on this test's steps.
        db.functionsButtonsDelegate.delete();
        FunctionButtonActivity a = Robolectric.buildActivity(FunctionButtonActivity.class).setup().get();
        ListView lv = a.getListView();
        for (String n : new String[] {"A", "B"}) {
            clickRow(lv, lv.getCount() - 1); // the add row
            // The dialog's name and keys fields share one parent, as its children 0 and 1.
            ViewGroup box = (ViewGroup) firstEditText(dialog().getWindow().getDecorView()).getParent();
            ((EditText) box.getChildAt(0)).setText(n);
            ((EditText) box.getChildAt(1)).setText(n.toLowerCase() + "\n");
            ok(dialog());
        }
        assertEquals("A=a\n;B=b\n;", names(db.functionsButtonsDelegate.get()));
        // Tapping row 0 edits A; only its keys change, to "x".
        clickRow(lv, 0);
        ((EditText) ((ViewGroup) firstEditText(dialog().getWindow().getDecorView()).getParent()).getChildAt(1)).setText("x"); // the keys
        ok(dialog());
        // Moving row 1 up puts B before A, and deleting row 0 then removes B.
        contextMenu(a, lv, 1, R.string.editfunctionbtn_moveup);
        assertEquals("B=b\n;A=x;", names(db.functionsButtonsDelegate.get()));
        contextMenu(a, lv, 0, R.string.editfunctionbtn_delete);
        assertEquals("A=x;", names(db.functionsButtonsDelegate.get()));
        // One button is left, plus the add row.
        assertEquals(2, lv.getAdapter().getCount());
        db.close();
    }

    /** the edit screen of the second list: capture a hardware key, type the keys, leave */
    private void editButton2(Intent i, String keys, int keyCode) {
        ActivityController<EditFunctionButton2Activity> c = Robolectric.buildActivity(EditFunctionButton2Activity.class, i).setup();
        PreferenceActivity e = c.get();
        // A key code of 0 skips key capture and leaves the name as it was.
        if (keyCode != 0) {
            e.findPreference("name").performClick(e.getPreferenceScreen());
            // The name dialog takes the next hardware key pressed as the button's key.
            dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            ok(dialog());
        }
        e.findPreference("keys").performClick(e.getPreferenceScreen());
        firstEditText(dialog().getWindow().getDecorView()).setText(keys);
        ok(dialog());
        // Runs the editor through to destroy, as when the user leaves it.
        c.pause().stop().destroy();
    }

    @Test
    public void secondFunctionButtonsAddEditOrderDelete() {
        DBUtils db = new DBUtils(app);
        db.functionsButtons2Delegate.delete();
        ActivityController<FunctionButton2Activity> c = Robolectric.buildActivity(FunctionButton2Activity.class).setup();
        ListView lv = c.get().getListView();
        // The last two codes of the KeyCodeKey array give two different keys for the two buttons.
        int[] codes = app.getResources().getIntArray(R.array.KeyCodeKey);
        int k1 = codes[codes.length - 1], k2 = codes[codes.length - 2];
        // With the table empty, the add row is the only row, so position 0 and getCount() - 1 name
        // the same row.
        clickRow(lv, 0); // the add row
        editButton2(shadowOf(c.get()).getNextStartedActivity(), "one", k1);
        clickRow(lv, lv.getCount() - 1);
        editButton2(shadowOf(c.get()).getNextStartedActivity(), "one", k2); // the same keys as the last button
        c.pause().resume();
        List<FunctionButton> l = db.functionsButtons2Delegate.get();
        assertEquals(2, l.size());
        assertTrue(l.get(0).getSortNumber() < l.get(1).getSortNumber()); // ordered by key code
        // The first button holds the smaller of the two key codes.
        assertEquals(Math.min(k1, k2), l.get(0).getSortNumber());
        clickRow(lv, 0);
        // Row 0 is now the button with the smaller key code; key code 0 edits only its keys.
        editButton2(shadowOf(c.get()).getNextStartedActivity(), "first", 0);
        assertEquals("first", db.functionsButtons2Delegate.get().get(0).getKeys());
        // delete from the edit screen's menu
        Intent i = new Intent(app, EditFunctionButton2Activity.class).putExtra("button", db.functionsButtons2Delegate.get().get(0));
        EditFunctionButton2Activity e = Robolectric.buildActivity(EditFunctionButton2Activity.class, i).setup().get();
        RoboMenu menu = new RoboMenu(e);
        e.onCreateOptionsMenu(menu);
        ((org.robolectric.fakes.RoboMenuItem) menu.getItem(2)).click();
        assertEquals(1, db.functionsButtons2Delegate.get().size());
        db.close();
    }

    /** double-taps the grid's first cell and types text in its key dialog; pausing saves the grid */
    private JSONObject setKey(Class<? extends Activity> editor, String prefix, String text) throws Exception {
        // Built without visible(), so the grid can be drawn first, as the comment below explains.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(editor).create().start().postCreate(null).resume();
        ViewGroup root = (ViewGroup) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        View grid = root.getChildAt(1);
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 600, android.graphics.Bitmap.Config.ARGB_8888));
        grid.draw(canvas); // as on a device, the grid is drawn before the spinners' selection callbacks run
        c.visible();
        SettingsActivityTest.idle();
        grid.draw(canvas);
        long t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart at (5, 5), inside the first cell, make the double tap that opens
        // its key dialog.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 5, 5, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 5, 5, 0));
        EditText et = firstEditText(dialog().getWindow().getDecorView());
        ((ViewGroup) et.getParent()).getChildAt(0).performClick(); // the cell held a special key: choose text
        et.setText(text);
        ok(dialog());
        c.pause();
        // Reads the grid that pausing saved under prefix_keyarray, and gives an empty object when
        // none was saved.
        return new JSONObject(PreferenceManager.getDefaultSharedPreferences(app).getString(prefix + "_keyarray", "{}"));
    }

    @Test
    public void bothGridEditorsSaveTheirKeys() throws Exception {
        android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        sp.edit().putString("screenkey2_xarray", "[0.1,0.2,0.9]").putString("screenkey2_yarray", "[0.1,0.9]") // dividers moved earlier
                .putString("screenkey2p_xarray", "[0.2,0.9]").putString("screenkey2p_yarray", "[0.1,0.5,0.6]").commit();
        // Each editor must store its own typed text under its own prefix.
        JSONObject l = setKey(SetScreenKeyActivity.class, "screenkey2", "land");
        assertTrue(l.toString(), l.toString().contains("\"land\""));
        JSONObject p = setKey(SetScreenKeyPActivity.class, "screenkey2p", "port");
        assertTrue(p.toString(), p.toString().contains("\"port\""));
        assertEquals("4", PreferenceManager.getDefaultSharedPreferences(app).getString("screenkey2_allx", null));
        // Both editors left the divider arrays stored before they ran unchanged.
        assertEquals("[0.1,0.2,0.9] [0.2,0.9]", sp.getString("screenkey2_xarray", null) + " " + sp.getString("screenkey2p_xarray", null));
    }

    @Test
    public void helpAndTutorial() {
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // The help screen's web view loads the bundled help page.
        assertEquals("file:///android_asset/help/help.htm",
                shadowOf((android.webkit.WebView) h.findViewById(R.id.view_webview)).getLastLoadedUrl());
        TutorialActivity t = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        View pic = t.findViewById(R.id.pic01);
        for (int i = 0; i < 9; i++) pic.performClick(); // tutorial02 .. tutorial10
        // After nine taps the tutorial is still open, and the tenth tap finishes it.
        assertTrue(!t.isFinishing());
        pic.performClick();
        assertTrue(t.isFinishing());
    }
}
