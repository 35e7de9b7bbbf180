package com.alvonor.touchPTT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import stub.StartApp;
import stub.bbs.BbsServer;

/** Connections end to end: the app, started as Android starts it, against the stub BBS server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	Application app;
	Function<String, String> text;
	BbsServer bbs;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		text = StartApp.texts(app);
		bbs = new BbsServer(0, text, 120000, "http://127.0.0.1:9/pic1.jpg", "http://127.0.0.1:9/page.html");
	}

	@After
	public void tearDown() throws Exception {
		bbs.close(); // the session ends here, not in the next test
		StartApp.pump(2000, () -> StartApp.service(touchPTTService.class) == null);
		StartApp.reset();
	}

	String screen() {
		return StartApp.screen(StartApp.main() == null ? null : StartApp.main().getCurrentTerminalView());
	}

	boolean shows(String s, long ms) throws InterruptedException {
		return StartApp.pump(ms, () -> screen().contains(s));
	}

	@Test
	public void telnetLinkShowsBig5Screen() throws Exception {
		StartApp.open("telnet://127.0.0.1:" + bbs.getPort());
		assertTrue(screen(), shows(text.apply("adv_autologin_script_name"), 20000));
		assertTrue(screen(), screen().contains(BbsServer.TITLE) && screen().contains("雙色字"));
		assertTrue(bbs.events.toString(), bbs.events.containsAll(Arrays.asList("will 24", "ttype vt320", "will 31",
				"do 1", "will 3", "do 0", "wont 99")) && bbs.events.stream().anyMatch(e -> e.startsWith("naws 80x")));
	}

	@Test
	public void linkWithUserLogsInThroughAutologin() throws Exception {
		StartApp.open("telnet://guest:secret@127.0.0.1:" + bbs.getPort());
		assertTrue(screen(), shows(text.apply("adv_autologin_script_stopscript"), 30000));
		assertTrue(bbs.events.toString(), bbs.events.contains("login guest:secret"));
	}

	@Test
	public void linkWhileConnectedAsksAndRestarts() throws Exception {
		StartApp.open("telnet://127.0.0.1:" + bbs.getPort());
		assertTrue(screen(), shows(text.apply("adv_autologin_script_name"), 20000));
		StartApp.open("telnet://guest:secret@127.0.0.1:" + bbs.getPort());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the app restarts its process through AlarmReceiver; from SDK 29 on, the user taps its notification
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(StartApp.pump(10000, () -> shadowOf(nm).getNotification(2) != null));
		shadowOf(nm).getNotification(2).contentIntent.send();
		assertTrue(screen(), shows(text.apply("adv_autologin_script_stopscript"), 30000));
		assertTrue(bbs.events.toString(), bbs.events.contains("login guest:secret"));
	}

	@Test
	public void serviceWithoutHostConnectsToTheHomepage() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_homepage_protocal", "Telnet")
				.putString("settings_homepage_host", "127.0.0.1").putString("settings_homepage_port", "" + bbs.getPort()).commit();
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(200, 0));
		app.startService(new Intent(app, touchPTTService.class));
		assertTrue(bbs.events.toString(), StartApp.pump(10000, () -> bbs.events.contains("connect")));
	}

	@Test
	public void sshShowsTheSameScreen() throws Exception {
		int port = bbs.startSsh();
		bbs.sshPass = "secret";
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_homepage_protocal", "SSH")
				.putString("settings_homepage_host", "127.0.0.1").putString("settings_homepage_port", "" + port)
				.putString("settings_homepage_encoding", "Big5").putString("settings_autologin_script_name", "bbs")
				.putString("settings_autologin_script_pass", "secret")
				.putString("settings_adv_autologin_script_name", text.apply("adv_autologin_script_name")).commit();
		StartApp.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
		assertTrue(screen(), shows(text.apply("adv_autologin_script_name"), 30000));
		assertTrue(screen(), screen().contains(BbsServer.TITLE) && screen().contains("雙色字"));
		assertTrue(bbs.events.toString(), bbs.events.contains("ssh bbs:secret"));
		// autologin turned on in the settings after the window size went out: back on the main screen it logs in
		assertTrue(StartApp.pump(5000, touchPTTService::isNAWS));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_enable_autologin", true).commit();
		app.sendBroadcast(new Intent(touchPTTService.ACTION_RECV_SV_RS).addCategory(touchPTTService.touchPTT_CATEGORY), touchPTTService.PERMISSION_SV); // as mainActivity's onResume
		assertTrue(screen(), shows(text.apply("adv_autologin_script_stopscript"), 10000));
	}

	@Test
	public void typedKeysReachTheServer() throws Exception {
		StartApp.open("telnet://127.0.0.1:" + bbs.getPort());
		assertTrue(screen(), shows(text.apply("adv_autologin_script_name"), 20000));
		mainActivity main = StartApp.main();
		main.pressKey("guest\r");
		assertTrue(screen(), shows(text.apply("adv_autologin_script_pass"), 5000));
		assertTrue(screen(), screen().contains(text.apply("adv_autologin_script_name") + " guest"));
		main.pressKey("pw\r");
		assertTrue(screen(), shows(text.apply("adv_autologin_script_anykey"), 5000));
		main.pressKey(KeyEvent.KEYCODE_SPACE);
		assertTrue(screen(), shows(text.apply("adv_autologin_script_stopscript"), 5000));
		main.pressKey(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(screen(), shows("看板《" + BbsServer.BOARD + "》", 5000));
		assertTrue(bbs.events.toString(), bbs.events.contains("login guest:pw"));
		assertTrue(bbs.received(), bbs.received().matches("(?s).*\033[\\[O]C.*"));
	}

	@Test
	public void disconnectAndReconnect() throws Exception {
		bbs.silent = true; // first-data timeout
		StartApp.open("telnet://127.0.0.1:" + bbs.getPort());
		assertTrue(StartApp.pump(20000, () -> StartApp.service(touchPTTService.class) == null));
		mainActivity main = StartApp.main();
		assertEquals(String.format(app.getString(R.string.terminal_error_connect), "127.0.0.1"),
				ShadowToast.getTextOfLatestToast());
		assertTrue("the app left the connection open", StartApp.pump(3000, () -> bbs.events.contains("close")));
		bbs.silent = false;
		shadowOf(main).clickMenuItem(R.id.terminal_reconnect);
		assertTrue(screen(), shows(text.apply("adv_autologin_script_name"), 20000));
		assertEquals(2, bbs.events.stream().filter("connect"::equals).count());
		// the session notification's close action ends the session
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		n.actions[0].actionIntent.send();
		StartApp.pump(3000, () -> StartApp.service(touchPTTService.class) == null);
		assertNull(StartApp.service(touchPTTService.class));
		assertNull(touchPTTService.isRunning);
	}
}
