/*
 * Robolectric tests that connect the app to a stub telnet BBS whose article carries links served
 * by a local stub web server, then check the link preview pane. setUp makes the web server and
 * each test makes its BbsServer, mostly through preview(), which logs in, opens the board and
 * article and taps Home until the pane holds one row per link. rows(), picture() and drawn() read
 * the rows, their cached thumbnail files and their drawn pixels. web.hits counts fetches, which
 * tells network from cache. The ResultReceiver shadow is installed for the whole class, so results
 * reach receivers later, on their own Handler.
 */
package com.alvonor.touchPTT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResultReceiver;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import stub.StartApp;
import stub.bbs.BbsServer;
import stub.web.WebServer;

/** The link preview of the stub BBS article, fetched from the stub web server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LinkPreviewTest.PostingResultReceiver.class)
public class LinkPreviewTest {

	/** Android's ResultReceiver.send posts to the receiver's Handler; Robolectric's calls it on the sender's thread. */
	@Implements(ResultReceiver.class)
	public static class PostingResultReceiver extends ShadowResultReceiver {
		/**
		 * The ResultReceiver being shadowed, injected by Robolectric; its private members are
		 * reached by reflection.
		 */
		@RealObject
		ResultReceiver real;

		/**
		 * Reads the receiver's private mHandler and posts onReceiveResult onto it, so the result
		 * is handled when that Handler's looper next runs rather than inside the sender's call.
		 */
		@Implementation
		protected void send(int resultCode, Bundle resultData) {
			Handler h = ReflectionHelpers.getField(real, "mHandler");
			h.post(() -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
					ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData)));
		}
	}

	Application app;
	Function<String, String> text;
	WebServer web;
	BbsServer bbs;
	mainActivity main;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		text = StartApp.texts(app);
		web = new WebServer();
	}

	@After
	public void tearDown() {
		StartApp.reset();
		// bbs is still null when a test fails before building its server.
		if (bbs != null)
			bbs.close();
		web.close();
	}

	String screen() {
		return StartApp.screen(main.getCurrentTerminalView());
	}

	/** Logs in to a stub BBS whose article carries the links, opens that article and then the preview. */
	void preview(String... links) throws Exception {
		// The stub BBS is built on port 0 and reached through getPort; its article lists the given
		// links in order.
		bbs = new BbsServer(0, text, 120000, links);
		StartApp.open("telnet://127.0.0.1:" + bbs.getPort());
		// Both checks are needed: the activity exists before its screen shows the autologin
		// prompt.
		assertTrue(StartApp.pump(20000, () -> StartApp.main() != null
				&& StartApp.screen(StartApp.main().getCurrentTerminalView()).contains(text.apply("adv_autologin_script_name"))));
		main = StartApp.main();
		main.pressKey("guest\rpw\r ");
		assertTrue(StartApp.pump(5000, () -> screen().contains(text.apply("adv_autologin_script_stopscript"))));
		main.pressKey("\r");
		assertTrue(StartApp.pump(5000, () -> screen().contains("看板《" + BbsServer.BOARD + "》")));
		main.pressKey("\r");
		// The article is fully shown once its last link is on screen, and currentUrls must then
		// hold every link in article order.
		assertTrue(StartApp.pump(5000, () -> screen().contains(links[links.length - 1])));
		assertEquals(Arrays.asList(links), main.currentUrls);
		shadowOf(main).clickMenuItem(android.R.id.home);
		// Home opens the pane; this waits up to 20 s until it holds exactly one row per link.
		assertTrue(StartApp.pump(20000, () -> rows().size() == links.length));
	}

	/** The rows of the preview pane. */
	List<PicViewLL> rows() {
		// Keeps only the PicViewLL children, in pane order, skipping any other views; the list is
		// empty when the pane has no rows.
		List<PicViewLL> rows = new ArrayList<>();
		ViewGroup pane = main.findViewById(R.id.terminalPicViewLL);
		for (int i = 0; i < pane.getChildCount(); i++)
			if (pane.getChildAt(i) instanceof PicViewLL)
				rows.add((PicViewLL) pane.getChildAt(i));
		return rows;
	}

	/** The picture a row shows: the cached thumbnail of its link, when its PicView2 was given that. */
	File picture(PicViewLL row) {
		Object c = ((PicView2) row.findViewById(666666)).getController();
		String thumb = CacheDBContentProvider.getcacheturl(main, row.getText());
		return c == null || thumb == null || !c.toString().contains(thumb) ? null : new File(Uri.parse(thumb).getPath());
	}

	/** Whether the row draws a pixel of the colour that the stub web server gives the picture of that name. */
	static boolean drawn(PicViewLL row, String name) {
		// The row must already be laid out with a non-zero size, or createBitmap throws.
		Bitmap b = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(b));
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		int want = name.hashCode() | 0xff000000; // opaque: Fresco fades pictures in
		for (int p : px) {
			int d = 0;
			// Sums the absolute differences of the four 8-bit channels, alpha included; the mask
			// also drops the sign bits that >> extends at shift 24.
			for (int s = 0; s < 32; s += 8)
				d += Math.abs((p >> s & 255) - (want >> s & 255));
			// For p 0xff102030 against want 0xff102535, blue and green each differ by 5, so d is
			// 10 and the pixel counts as drawn.
			if (d < 12)
				return true;
		}
		return false;
	}

	@Test
	public void previewFetchesAndShowsPicturesAndPage() throws Exception {
		String a = web.url("/pics/a.jpg"), b = web.url("/pics/b.png"), c = web.url("/pages/c.html");
		preview(a, b, c);
		List<PicViewLL> rows = rows();
		String[] pics = { "a.jpg", "b.png", "c.jpg" }; // c.html's og:image
		for (int i = 0; i < 3; i++) {
			PicViewLL row = rows.get(i);
			assertEquals(main.currentUrls.get(i), row.getText());
			File f = picture(row);
			// The cached thumbnail must exist on disk and decode as a bitmap; the path is the
			// failure message.
			assertTrue(f + "", f.exists() && BitmapFactory.decodeFile(f.getPath()) != null);
			String pic = pics[i];
			assertTrue(pic, StartApp.pump(5000, () -> drawn(row, pic))); // once Fresco has set it and faded it in
		}
		StartApp.png(main, new File("target/touchPTT-preview.png")); // the preview as it shows
		assertEquals("c", ((TextView) rows.get(2).findViewById(444666)).getText().toString());
		// Each of the four URLs, the page's image included, was fetched exactly once.
		assertEquals("1 1 1 1", web.hits("/pics/a.jpg") + " " + web.hits("/pics/b.png") + " " + web.hits("/pages/c.html")
				+ " " + web.hits("/pics/c.jpg"));
	}

	@Test
	public void secondPreviewIsServedFromTheCache() throws Exception {
		String a = web.url("/pics/a.jpg"), c = web.url("/pages/c.html");
		preview(a, c);
		// The page row's thumbnail needs both the page and its image, so the pane is closed only
		// once it is set.
		assertTrue(StartApp.pump(5000, () -> picture(rows().get(1)) != null));
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(0, rows().size());
		shadowOf(main).clickMenuItem(android.R.id.home);
		StartApp.follow();
		assertEquals(2, rows().size());
		assertTrue(picture(rows().get(0)).exists() && picture(rows().get(1)).exists());
		// The hit counts are the same as after the first opening, so the reopened pane fetched
		// nothing.
		assertEquals("1 1 1", web.hits("/pics/a.jpg") + " " + web.hits("/pages/c.html") + " " + web.hits("/pics/c.jpg"));
		assertTrue(CacheDBContentProvider.isturlcache(main, a) && CacheDBContentProvider.isturlcache(main, c));
	}

	@Test
	public void unreachableLinkReportsItsError() throws Exception {
		String dead;
		// The server closes as soon as its URL is taken, so dead names a server that no longer
		// answers.
		try (WebServer gone = new WebServer()) {
			dead = gone.url("/pics/d.jpg");
		}
		String same = web.url("/same/e.jpg"); // answered 304 Not Modified, which carries no Location
		preview(dead, same);
		PicViewLL row = rows().get(0);
		assertEquals(dead, row.getText());
		// A failed link gets no thumbnail, the text view with id 555666 turns blue, and neither
		// cache lookup knows the link.
		assertNull(picture(row));
		assertEquals(Color.BLUE, ((TextView) row.findViewById(555666)).getCurrentTextColor());
		assertTrue(!CacheDBContentProvider.isturlcache(main, dead) && !CacheDBContentProvider.ist2urlcache(main, dead));
		// The 304 link's row may fail later than the first, so it is polled.
		assertTrue(StartApp.pump(5000, () -> ((TextView) rows().get(1).findViewById(555666)).getCurrentTextColor() == Color.BLUE));
	}

	@Test
	public void linkWithNoPageUrlOpensAsAPageAndKeepsItsChecksum() throws Exception {
		preview(web.url("/pics/a.jpg"));
		String page = web.url("/pages/c.html");
		// The page link is appended to currentUrls and then passed straight to the private
		// addPicture, with null as its third argument.
		main.currentUrls.add(page); // a second link, dispatched with no page URL
		ReflectionHelpers.callInstanceMethod(main, "addPicture", ClassParameter.from(String.class, page),
				ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, null),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "1"));
		assertEquals(2, rows().size());
		// crc32Hex on the same URL twice must give the same text.
		String crc = ReflectionHelpers.callInstanceMethod(main, "crc32Hex", ClassParameter.from(String.class, page));
		assertEquals(crc, ReflectionHelpers.callInstanceMethod(main, "crc32Hex", ClassParameter.from(String.class, page)));
	}

	@Test
	public void readAheadFetchesTheLinksOfTheArticleOnScreen() throws Exception {
		// Committed synchronously before the app opens, so read-ahead is already set to 1 when the
		// app starts.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_readaheads", "1").commit();
		String a = web.url("/pics/a.jpg");
		bbs = new BbsServer(0, text, 120000, a);
		StartApp.open("telnet://127.0.0.1:" + bbs.getPort());
		assertTrue(StartApp.pump(20000, () -> StartApp.main() != null
				&& StartApp.screen(StartApp.main().getCurrentTerminalView()).contains(text.apply("adv_autologin_script_name"))));
		main = StartApp.main();
		main.pressKey("guest\rpw\r \r\r"); // to the board, then its article
		// No pane is opened, yet the article's picture gets cached after a single fetch.
		assertTrue(StartApp.pump(10000, () -> CacheDBContentProvider.isturlcache(main, a)));
		assertEquals(1, web.hits("/pics/a.jpg"));
	}
}
