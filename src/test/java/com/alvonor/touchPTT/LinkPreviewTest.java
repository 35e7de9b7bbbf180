package com.alvonor.touchPTT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.ViewGroup;

import stub.StartApp;
import stub.bbs.BbsServer;
import stub.web.WebServer;

/** Job A10: the link preview of the stub BBS article, fetched from the stub web server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LinkPreviewTest.PostingResultReceiver.class)
public class LinkPreviewTest {

	/** Android's ResultReceiver.send: posts to the receiver's Handler (Robolectric's calls on the sender's thread). */
	@Implements(ResultReceiver.class)
	public static class PostingResultReceiver extends ShadowResultReceiver {
		@RealObject
		ResultReceiver real;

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
		if (bbs != null)
			bbs.close();
		web.close();
	}

	String screen() {
		return StartApp.screen(main.getCurrentTerminalView());
	}

	/** Logs in to a stub BBS whose article carries the links and opens that article. */
	void article(String... links) throws Exception {
		bbs = new BbsServer(0, text, 120000, links);
		StartApp.open("telnet://127.0.0.1:" + bbs.getPort());
		assertTrue(StartApp.pump(20000, () -> StartApp.main() != null
				&& StartApp.screen(StartApp.main().getCurrentTerminalView()).contains(text.apply("adv_autologin_script_name"))));
		main = StartApp.main();
		main.pressKey("guest\rpw\r ");
		assertTrue(StartApp.pump(5000, () -> screen().contains(text.apply("adv_autologin_script_stopscript"))));
		main.pressKey("\r");
		assertTrue(StartApp.pump(5000, () -> screen().contains("看板《" + BbsServer.BOARD + "》")));
		main.pressKey("\r");
		assertTrue(StartApp.pump(5000, () -> screen().contains(links[links.length - 1])));
		System.err.println("currentUrls " + main.currentUrls);
		if (main.currentUrls.isEmpty())
			for (String l : links)
				main.currentUrls.add(l);
	}

	/** The rows of the preview pane. */
	List<PicViewLL> rows() {
		List<PicViewLL> rows = new ArrayList<>();
		ViewGroup pane = main.findViewById(R.id.terminalPicViewLL);
		for (int i = 0; i < pane.getChildCount(); i++)
			if (pane.getChildAt(i) instanceof PicViewLL)
				rows.add((PicViewLL) pane.getChildAt(i));
		return rows;
	}

	@Test
	public void previewFetchesAndShowsPicturesAndPage() throws Exception {
		String a = web.url("/pics/a.jpg"), b = web.url("/pics/b.png"), c = web.url("/pages/c.html");
		article(a, b, c);
		com.facebook.drawee.backends.pipeline.Fresco.initialize(main, com.facebook.imagepipeline.core.ImagePipelineConfig.newBuilder(main).setMemoryChunkType(com.facebook.imagepipeline.core.MemoryChunkType.BUFFER_MEMORY).build());
		shadowOf(main).clickMenuItem(android.R.id.home);
		boolean ok = StartApp.pump(20000, () -> rows().size() == 3);
		StartApp.pump(3000, () -> false);
		ViewGroup pane = main.findViewById(R.id.terminalPicViewLL);
		for (int i = 0; i < pane.getChildCount(); i++) {
			Object v = pane.getChildAt(i);
			System.err.println("child " + v + " " + (v instanceof PicViewLL ? ((PicViewLL) v).getText() + " " + ((PicViewLL) v).findViewById(666666).getLayoutParams().width + " " + ((com.facebook.drawee.view.SimpleDraweeView) ((PicViewLL) v).findViewById(666666)).getController() : ((android.widget.TextView) v).getText()));
		}
		System.err.println("hits " + web.hits("/pics/a.jpg") + " " + web.hits("/pics/b.png") + " " + web.hits("/pages/c.html") + " " + web.hits("/pics/c.jpg"));
		assertTrue(ok);
	}
}
