package com.alvonor.touchPTT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import stub.StartApp;
import stub.bbs.BbsServer;

/** Jobs A5-A9, A12, A16: the main screen, connected to the stub BBS server as ConnectionTest starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	static final String UP = "\033[\\[O]A", DOWN = "\033[\\[O]B";

	Application app;
	Function<String, String> text;
	BbsServer bbs;
	mainActivity main;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		text = StartApp.texts(app);
		bbs = new BbsServer(0, text, 120000, "http://127.0.0.1:9/pic1.jpg", "http://127.0.0.1:9/page.html");
	}

	@After
	public void tearDown() {
		StartApp.reset();
		bbs.close();
	}

	/** Opens the app on the stub server and waits for its login prompt. */
	void start() throws Exception {
		StartApp.open("telnet://127.0.0.1:" + bbs.getPort());
		assertTrue(StartApp.pump(20000, () -> StartApp.main() != null
				&& StartApp.screen(StartApp.main().getCurrentTerminalView()).contains(text.apply("adv_autologin_script_name"))));
		main = StartApp.main();
	}

	/** Logs in and walks to the board (the BBS screens of ConnectionTest). */
	void board() throws Exception {
		main.pressKey("guest\rpw\r ");
		assertTrue(StartApp.pump(5000, () -> screen().contains(text.apply("adv_autologin_script_stopscript"))));
		main.pressKey("\r");
		assertTrue(StartApp.pump(5000, () -> screen().contains("看板《" + BbsServer.BOARD + "》")));
	}

	String screen() {
		return StartApp.screen(main.getCurrentTerminalView());
	}

	/** Waits until the server has received bytes matching regex (after the bytes it had before). */
	boolean sent(int from, String regex) throws InterruptedException {
		return StartApp.pump(5000, () -> bbs.received().substring(from).matches("(?s).*" + regex + ".*"));
	}

	void menu(int id) throws InterruptedException {
		Menu menu = ReflectionHelpers.getField(main, "optionsMenu");
		assertNotNull(menu);
		menu.performIdentifierAction(id, 0);
		StartApp.pump(100, () -> false);
	}

	AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	void click(AlertDialog d, int button) throws InterruptedException {
		d.getButton(button).performClick();
		StartApp.pump(100, () -> false);
	}

	void touch(View v, int action, long down, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	@Test
	public void longPressRepeatsArrowsAndZoomMagnifies() throws Exception {
		start();
		TerminalView tv = main.getCurrentTerminalView();
		touchGestureView gv = main.findViewById(R.id.touchgestureView);
		int cursor = tv.buffer.getCursorRow(), n = bbs.received().length();
		// a long press two rows above the cursor row jumps up: gesture ^2, two Up keys
		float y = (cursor - 2) * tv.CHAR_HEIGHT + 2;
		long down = SystemClock.uptimeMillis();
		touch(gv, MotionEvent.ACTION_DOWN, down, 100, y);
		StartApp.pump(1300, () -> false);
		touch(gv, MotionEvent.ACTION_UP, down, 100, y);
		assertTrue(bbs.received(), sent(n, UP + UP));
		// one row below: gesture v1, one Down key
		n = bbs.received().length();
		y = (cursor + 1) * tv.CHAR_HEIGHT + 2;
		down = SystemClock.uptimeMillis();
		touch(gv, MotionEvent.ACTION_DOWN, down, 100, y);
		StartApp.pump(1300, () -> false);
		touch(gv, MotionEvent.ACTION_UP, down, 100, y);
		assertTrue(bbs.received(), sent(n, DOWN));
		// the Zoom item turns the magnifier on and off
		menu(3);
		assertTrue(gv.magnifierOn);
		gv.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(gv.getWidth(), gv.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888)));
		menu(3);
		assertFalse(gv.magnifierOn);
	}

	@Test
	public void softKeyboardAndInputBoxSendText() throws Exception {
		start();
		InputMethodManager imm = (InputMethodManager) app.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		menu(1);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		menu(1);
		// with the volume-down setting the keyboard item opens the inline input box instead
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_volumedown_fn", true).commit();
		main.volumedown_fn = true;
		menu(1);
		EditText box = main.findViewById(R.id.inputEditText);
		assertEquals(View.VISIBLE, box.getVisibility());
		int n = bbs.received().length();
		box.setText("box1");
		main.findViewById(R.id.inputbtn).performClick();
		assertTrue(bbs.received(), sent(n, "box1"));
		assertEquals(View.GONE, box.getVisibility());
	}

	@Test
	public void pasteDialogAndInputHelperSendText() throws Exception {
		start();
		main.cm.setText("p1\np2");
		menu(R.id.terminal_paste);
		int n = bbs.received().length();
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(bbs.received(), sent(n, "p1\rp2"));
		menu(R.id.terminal_inputhelper);
		AlertDialog helper = dialog();
		((EditText) helper.findViewById(R.id.text)).setText("h1\nh2");
		n = bbs.received().length();
		click(helper, DialogInterface.BUTTON_POSITIVE);
		assertTrue(bbs.received(), sent(n, "h1\rh2"));
		assertFalse(helper.isShowing());
	}

	@Test
	public void symbolPanelSendsBig5AndKeepsRecentSymbols() throws Exception {
		start();
		menu(2);
		View panel = main.findViewById(R.id.terminalSymbolsViewer);
		assertEquals(View.VISIBLE, panel.getVisibility());
		ArrayList<?> items = ReflectionHelpers.getField(main, "symbolItems");
		android.widget.GridView grid = main.findViewById(R.id.terminalSymbolsViewR);
		int star = 0; // the grid's position of the first symbol (★), past its section header
		while (grid.getAdapter().getItem(star) != items.get(0)) {
			star++;
		}
		int n = bbs.received().length();
		grid.performItemClick(null, star, star);
		assertTrue(bbs.received(), sent(n, "\u00a1\u00b9")); // ★ in Big5: A1 B9
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("recent_symbol", "").contains("★"));
	}
}
