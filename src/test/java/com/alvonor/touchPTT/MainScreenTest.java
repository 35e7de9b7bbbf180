/*
 * Robolectric tests of the main terminal screen against a stub BBS that setUp starts with two
 * links in its article. Each test calls start() to open the app and wait for the login prompt, and
 * some then call board() to reach the board list. Input is driven through touches, options-menu
 * ids, dialogs and key events. The result is checked mostly through sent(), which matches only the
 * bytes the server received after a mark n taken before the action. The helpers fetch the latest
 * dialog, the ActivityController from StartApp's static list and views by class. tearDown resets
 * StartApp and closes the server.
 */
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

/** The main screen, connected to the stub BBS server as ConnectionTest starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Regexes for the cursor keys: ESC followed by either '[' or 'O' and then A or B, so both
	 * cursor-key modes match; UP + UP matches two in a row.
	 */
	static final String UP = "\033[\\[O]A", DOWN = "\033[\\[O]B";

	Application app;
	Function<String, String> text;
	BbsServer bbs;
	mainActivity main;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		text = StartApp.texts(app);
		// Only the article's links are given, picture first; no test here fetches them.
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
		// Waiting for cursor row 3 as well makes sure the board list has finished drawing before
		// later keys are pressed.
		assertTrue(StartApp.pump(5000, () -> screen().contains("看板《" + BbsServer.BOARD + "》") && screen().contains("文章選讀")
				&& main.getCurrentTerminalView().buffer.getCursorRow() == 3));
	}

	String screen() {
		return StartApp.screen(main.getCurrentTerminalView());
	}

	/** Waits until the server has received bytes matching regex (after the bytes it had before). */
	boolean sent(int from, String regex) throws InterruptedException {
		// The substring drops the bytes that arrived before the mark, and (?s) lets the
		// surrounding .* cross line breaks. For example, with "abc" received before and n = 3, a
		// later ESC [ A ESC [ A satisfies UP + UP.
		return StartApp.pump(5000, () -> bbs.received().substring(from).matches("(?s).*" + regex + ".*"));
	}

	void menu(int id) throws InterruptedException {
		// The activity's private options menu must already exist; after performing the item, the
		// main looper is idled so posted work runs before any check.
		Menu menu = ReflectionHelpers.getField(main, "optionsMenu");
		assertNotNull(menu);
		menu.performIdentifierAction(id, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	void click(AlertDialog d, int button) throws InterruptedException {
		d.getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The controller that StartApp drives main with (as Android does: pause/resume, configuration changes). */
	org.robolectric.android.controller.ActivityController<?> controller() {
		// Searches StartApp's private static activities list for the controller whose activity is
		// main, and returns null if none matches.
		for (Object c : (java.util.List<?>) ReflectionHelpers.getStaticField(StartApp.class, "activities")) {
			if (((org.robolectric.android.controller.ActivityController<?>) c).get() == main) {
				return (org.robolectric.android.controller.ActivityController<?>) c;
			}
		}
		return null;
	}

	void touch(View v, int action, long down, float x, float y) {
		// The same down time is given to every event of one gesture, so the view can measure how
		// long the press lasted; the meta state is 0.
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
		// A condition that is never true just lets 1.3 s pass with the app running, so the press
		// is held long.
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
		// Drawing with the magnifier on runs its drawing path; the bitmap has the view's size, so
		// the view must be laid out.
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
		// The keyboard item shows the soft input; the second call toggles it back before the
		// setting changes.
		assertTrue(shadowOf(imm).isSoftInputVisible());
		menu(1);
		// with the volume-down setting the keyboard item opens the inline input box instead
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_volumedown_fn", true).commit();
		// Pausing and resuming makes the activity see the newly committed preference.
		controller().pause().resume();
		menu(1);
		EditText box = main.findViewById(R.id.inputEditText);
		assertEquals(View.VISIBLE, box.getVisibility());
		int n = bbs.received().length();
		box.setText("box1");
		main.findViewById(R.id.inputbtn).performClick();
		assertTrue(bbs.received(), sent(n, "box1"));
		// After sending, the input box hides itself.
		assertEquals(View.GONE, box.getVisibility());
	}

	@Test
	public void keyboardTextKeyCodeMapAndSpecialKeysReachTheHost() throws Exception {
		com.roiding.rterm.bean.FunctionButton f7 = new com.roiding.rterm.bean.FunctionButton();
		f7.setName("F7");
		f7.setKeys("seven\n");
		// The sort number holds the hardware key code, binding the button to F7; it is written
		// before start() so the screen loads it.
		f7.setSortNumber(android.view.KeyEvent.KEYCODE_F7);
		com.roiding.rterm.util.DBUtils db = new com.roiding.rterm.util.DBUtils(app);
		db.functionsButtons2Delegate.insert(f7);
		db.close();
		start();
		TerminalView tv = main.getCurrentTerminalView();
		assertTrue(tv.onCheckIsTextEditor());
		int n = bbs.received().length();
		// Text committed through the terminal's input connection is sent in the connection's
		// encoding.
		tv.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText("z9中", 1);
		assertTrue(bbs.received(), sent(n, "z9\u00a4\u00a4")); // 中 in Big5: A4 A4
		for (int key : new int[] { android.view.KeyEvent.KEYCODE_F7, android.view.KeyEvent.KEYCODE_ENTER,
				android.view.KeyEvent.KEYCODE_DPAD_UP }) {
			main.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key));
		}
		// F7 sends its keys with \n turned into \r, Enter sends \r and DPAD_UP sends an Up
		// sequence, in the order pressed.
		assertTrue(bbs.received(), sent(n, "seven\r\r" + UP));
		// The terminal view does not consume Back, leaving it to the activity.
		assertFalse(tv.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
				new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void pasteDialogAndInputHelperSendText() throws Exception {
		start();
		// main.cm is written directly, so the paste dialog offers this text; line breaks reach the
		// host as \r.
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
		// Confirming the input helper also closes it.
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
		// Finds by identity the adapter position holding the first entry of symbolItems; the
		// section header shifts positions past 0.
		while (grid.getAdapter().getItem(star) != items.get(0)) {
			star++;
		}
		int n = bbs.received().length();
		grid.performItemClick(null, star, star);
		assertTrue(bbs.received(), sent(n, "\u00a1\u00b9")); // ★ in Big5: A1 B9
		// A sent symbol is also kept in the recent_symbol preference.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("recent_symbol", "").contains("★"));
	}

	@Test
	public void functionKeyGallerySendsSpecialKeys() throws Exception {
		SettingsActivity.initFunctionBtns(app, false); // the default buttons, as a first run writes them
		start();
		android.widget.Gallery gallery = main.findViewById(R.id.functionKeyGallery);
		menu(0);
		assertEquals(View.VISIBLE, gallery.getVisibility());
		int n = bbs.received().length();
		gallery.performItemClick(null, 5, 5); // the default buttons' sixth: >10~, Tab
		assertTrue(bbs.received(), sent(n, "\t"));
		// A pick from the function-key gallery also hides the gallery.
		assertEquals(View.GONE, gallery.getVisibility());
	}

	@Test
	public void copyModeCopiesScreenTextAndShareSendsPng() throws Exception {
		start();
		menu(R.id.terminal_copy);
		touchGestureView gv = main.findViewById(R.id.touchgestureView);
		assertTrue(gv.copymodeOn);
		TerminalView tv = main.getCurrentTerminalView();
		float y = 1.5f * tv.CHAR_HEIGHT; // row 1: the title
		long down = SystemClock.uptimeMillis();
		// Drags from x = 1 across the whole width in 20 px steps, selecting the full title row;
		// lifting the finger copies the selection and leaves copy mode.
		touch(gv, MotionEvent.ACTION_DOWN, down, 1, y);
		for (int x = 20; x < gv.getWidth(); x += 20) {
			touch(gv, MotionEvent.ACTION_MOVE, down, x, y);
		}
		touch(gv, MotionEvent.ACTION_UP, down, gv.getWidth() - 1, y);
		assertTrue(main.cm.getText().toString(), main.cm.getText().toString().contains(BbsServer.TITLE));
		assertFalse(gv.copymodeOn);
		// share snapshot: a PNG of the screen through the FileProvider
		menu(R.id.terminal_share_snap);
		// The share arrives as a chooser wrapping the send intent whose stream is the snapshot
		// URI.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri png = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.alvonor.touchPTT.sharesnap.fileprovider", png.getAuthority());
		try (InputStream in = app.getContentResolver().openInputStream(png)) {
			byte[] head = new byte[4];
			assertEquals(4, in.read(head));
			// The first four bytes must be the PNG file signature; ISO-8859-1 maps each byte to
			// one char.
			assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));
		}
	}

	@Test
	public void openUrlsMenuOpensLinksArticleUrlTypedUrlAndLowKeyCode() throws Exception {
		// The option must be on before start() so that the article-URL item exists.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_enable_open_ptt_url", true).commit();
		start();
		board();
		main.pressKey("\r"); // the article: TerminalView collects the links on the screen
		// The article has fully arrived once both links are collected and its bottom row shows.
		assertTrue(StartApp.pump(5000, () -> main.currentUrls.size() == 2
				&& StartApp.screen(main.getCurrentTerminalView()).contains("瀏覽 第"))); // its bottom row too
		// article URL: the app sends Q and reads the URL the BBS shows
		assertEquals("http://127.0.0.1:9/page.html", urlItem(0).getData().toString());
		assertTrue(bbs.received().contains("Q"));
		// Submenu item 1 opens the picture link.
		assertEquals("http://127.0.0.1:9/pic1.jpg", urlItem(1).getData().toString());
		// copy URLs: the last row copies them all
		urlItem(3);
		ListView list = find(dialog().getWindow().getDecorView(), ListView.class);
		// Row 2 of the copy list copies every link, each followed by \n, in currentUrls order.
		list.performItemClick(null, 2, 2);
		assertEquals("http://127.0.0.1:9/pic1.jpg\nhttp://127.0.0.1:9/page.html\n", main.cm.getText().toString());
		// a typed URL and a low key code
		urlItem(4);
		((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText("http://127.0.0.1:9/typed");
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://127.0.0.1:9/typed", started().getData().toString());
		urlItem(5);
		((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText("abc\n");
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The low-key-code entry treats "abc" as a search term; its trailing newline is dropped
		// from the query.
		assertEquals("https://google.com/search?q=abc", started().getData().toString());
	}

	@Test
	public void siteHistoryConnectsToAnotherHostAndDeletesOne() throws Exception {
		// A second stub server without links; its host row is inserted before start() so the site
		// history lists it.
		try (BbsServer other = new BbsServer(0, text, 120000)) {
			com.roiding.rterm.bean.Host h = new com.roiding.rterm.bean.Host();
			h.setProtocal("Telnet");
			h.setEncoding("Big5");
			h.setHost("127.0.0.1");
			h.setPort(other.getPort());
			h.setAutologinname(text.apply("adv_autologin_script_name"));
			com.roiding.rterm.util.DBUtils db = new com.roiding.rterm.util.DBUtils(app);
			db.hostDelegate.insert(h);
			start();
			click(historyRow(other.getPort(), false), DialogInterface.BUTTON_POSITIVE);
			// the app restarts through AlarmReceiver; from SDK 29 on, the user taps its notification
			android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			// The app is expected to post its restart notification under id 2; sending its content
			// intent reopens the app on the other host.
			assertTrue(StartApp.pump(10000, () -> shadowOf(nm).getNotification(2) != null));
			shadowOf(nm).getNotification(2).contentIntent.send();
			assertTrue(StartApp.pump(20000, () -> StartApp.main() != null
					&& StartApp.screen(StartApp.main().getCurrentTerminalView()).contains(text.apply("adv_autologin_script_name"))));
			// Proves the reopened app connected to the other server, not the first.
			assertTrue(other.events.toString(), other.events.contains("connect"));
			main = StartApp.main();
			// main is now the reopened activity; long-pressing the first server's row and
			// confirming deletes that host from the table.
			click(historyRow(bbs.getPort(), true), DialogInterface.BUTTON_POSITIVE);
			for (Object o : db.hostDelegate.get()) {
				assertFalse(((com.roiding.rterm.bean.Host) o).getPort() == bbs.getPort());
			}
			db.close();
		}
	}

	/** Opens the site history, taps (or long-presses) the row of the host on port; returns the dialog it opens. */
	AlertDialog historyRow(int port, boolean longPress) throws InterruptedException {
		menu(R.id.terminal_site_history);
		ListView list = find(dialog().getWindow().getDecorView(), ListView.class);
		int row = 0;
		// Each list item is a map whose "host" entry is a Host; the loop stops at the first row
		// with a matching port.
		while (((com.roiding.rterm.bean.Host) ((java.util.Map<?, ?>) list.getItemAtPosition(row)).get("host")).getPort() != port) {
			row++;
		}
		if (longPress) {
			assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, row, row)); // consumed: no click follows
		} else {
			list.performItemClick(null, row, row);
		}
		return dialog();
	}

	@Test
	public void stopCancelsTheBlinkTimer() throws Exception {
		start();
		java.util.TimerTask blink = ReflectionHelpers.getField(main, "blinkTask");
		// A full pause, stop, start and resume cycle; the task read before it must stay idle
		// afterwards.
		controller().pause().stop().start().resume();
		// scheduledExecutionTime is the last time the task was due, so if the task is no longer
		// scheduled it cannot change during the wait.
		long last = blink.scheduledExecutionTime();
		StartApp.pump(600, () -> false);
		assertEquals(last, blink.scheduledExecutionTime()); // the stopped screen's timer runs no more
	}

	@Test
	public void actionBarHidesAndShowsFullscreenAndRowsFollowOrientation() throws Exception {
		// The portrait screen gets 26 rows and the landscape screen 30.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_term_rows_p", "26")
				.putString("settings_term_rows_l", "30").commit();
		start();
		// the host's first size is the portrait screen's, before any relayout
		assertTrue(bbs.events.toString(), StartApp.pump(5000, () -> bbs.events.stream().anyMatch(e -> e.startsWith("naws"))));
		assertEquals("naws 80x26", bbs.events.stream().filter(e -> e.startsWith("naws")).findFirst().get());
		// No status-bar type is requested visible, so the screen starts full screen.
		assertEquals(0, main.getWindow().getInsetsController().getRequestedVisibleTypes()
				& android.view.WindowInsets.Type.statusBars());
		menu(403);
		// The action bar hides after a delay, hence the 500 ms wait.
		StartApp.pump(500, () -> false);
		assertFalse(main.getSupportActionBar().isShowing());
		main.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP,
				android.view.KeyEvent.KEYCODE_BACK));
		StartApp.pump(500, () -> false);
		assertTrue(main.getSupportActionBar().isShowing());
		// After the action bar returns, the host is still told 80x26.
		assertTrue(bbs.events.toString(), StartApp.pump(5000, () -> bbs.events.contains("naws 80x26")));
		// Switching to landscape must make the app report 30 rows to the host.
		RuntimeEnvironment.setQualifiers("+land");
		controller().configurationChange(); // the manifest's configChanges: onConfigurationChanged, no restart
		assertTrue(bbs.events.toString(), StartApp.pump(5000, () -> bbs.events.contains("naws 80x30")));
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "w480dp-h854dp")
	public void bannerShowsInThePreviewWithTheBoardKeyword() throws Exception {
		start();
		board();
		main.pressKey("\r"); // the article, with its links
		assertTrue(StartApp.pump(5000, () -> main.currentUrls.size() == 2));
		shadowOf(main).clickMenuItem(android.R.id.home);
		// The banner view exists only after the pane has opened.
		assertTrue(StartApp.pump(5000, () -> ReflectionHelpers.getField(main, "adView") != null));
		com.google.android.gms.ads.AdView ad = ReflectionHelpers.getField(main, "adView");
		assertEquals(View.VISIBLE, ad.getVisibility());
		// The banner sits two levels below the preview pane container, and its request's keywords
		// include the board name.
		assertEquals(main.findViewById(R.id.terminalPicViewL), ad.getParent().getParent());
		assertTrue(ad.getAdRequest().getKeywords().contains(BbsServer.BOARD));
	}

	/** Opens the Open URLs submenu and picks its entry i; returns the view intent started by then (or null). */
	Intent urlItem(int i) throws InterruptedException {
		menu(R.id.terminal_openurls);
		Menu sub = ((Menu) ReflectionHelpers.getField(main, "optionsMenu")).findItem(R.id.terminal_openurls).getSubMenu();
		((androidx.appcompat.view.menu.MenuBuilder) sub).performItemAction(sub.getItem(i), 0);
		return started();
	}

	/** The next activity the app started outside itself (a view intent, or the one a chooser wraps). */
	Intent started() throws InterruptedException {
		long end = System.currentTimeMillis() + 3000;
		Intent i;
		// Polls for up to 3 s, sleeping 20 ms of real time and then advancing the main looper 20
		// ms, so both background threads and posted work can progress.
		while ((i = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
		// A chooser is unwrapped to the intent it offers; any other intent is returned as is.
		return i != null && Intent.ACTION_CHOOSER.equals(i.getAction()) ? i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
	}

	/**
	 * Depth-first, parent before children, returning the first view of the class found, or null.
	 */
	static <T> T find(View v, Class<T> c) {
		if (c.isInstance(v)) {
			return c.cast(v);
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			T t = find(((android.view.ViewGroup) v).getChildAt(i), c);
			if (t != null) {
				return t;
			}
		}
		return null;
	}
}
