/*
 * The start command (the host's part, not a test of the suite: run it by name). It starts the stub BBS server
 * (its article links to the stub web server, started too) and launches the app under Robolectric as a user
 * does: a telnet://[user:pass@]127.0.0.1:PORT link resolved by the package manager to Launcher (ACTION_VIEW),
 * then mainActivity and touchPTTService as Android would start them, following what the app itself asks for
 * (activities and services it starts, activities it finishes, services it stops, alarms it sets, its process
 * ending). Prints the terminal's rows and writes a PNG of the screen.
 *
 *   mvn -B test -Dtest=StartApp [-Dstart.user=guest -Dstart.pass=secret] [-Dstart.png=target/touchPTT-screen.png]
 *
 * The tests drive the app through the same static methods.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.alvonor.touchPTT.TerminalView;
import com.alvonor.touchPTT.mainActivity;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.roiding.rterm.util.ChineseUtils;

import stub.bbs.BbsServer;
import stub.web.WebServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	static final List<ServiceController<? extends Service>> services = new ArrayList<>();
	/** Android's start ids: a new one for every start; stopSelf(id) stops only after the latest start */
	static int startIds;
	static final java.util.Map<Service, Integer> lastStartId = new java.util.HashMap<>();

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String user = System.getProperty("start.user");
		String pass = System.getProperty("start.pass", "");
		try (WebServer web = new WebServer(); BbsServer bbs = new BbsServer(0, texts(app), 10 * 60 * 1000,
				web.url("/pics/pic1.jpg"), web.url("/pics/pic2.png"), web.url("/pages/page.html"))) {
			String url = "telnet://" + (user == null ? "" : user + ":" + pass + "@") + "127.0.0.1:" + bbs.getPort();
			System.out.println("stub BBS on 127.0.0.1:" + bbs.getPort() + ", opening " + url);
			open(url);
			String wait = user == null ? texts(app).apply("adv_autologin_script_name")
					: texts(app).apply("adv_autologin_script_stopscript");
			pump(30000, () -> main() != null && screen(main().getCurrentTerminalView()).contains(wait));
			pump(500, () -> false);
			mainActivity main = main();
			System.out.println(main == null ? "mainActivity is not running" : screen(main.getCurrentTerminalView()));
			System.out.println("the server got: " + bbs.events);
			if (main != null) {
				File png = new File(System.getProperty("start.png", "target/touchPTT-screen.png"));
				png(main, png);
				System.out.println("screen written to " + png.getAbsolutePath());
			}
		} finally {
			reset();
		}
	}

	/** Ends what runs (as the user leaving the app) and forgets it; the tests call it after each test. */
	public static void reset() {
		for (ServiceController<? extends Service> s : services) {
			try {
				s.destroy();
			} catch (RuntimeException e) {
			}
		}
		services.clear();
		for (ActivityController<? extends Activity> c : activities) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
			}
		}
		activities.clear();
	}

	/** The app's text for a string resource name (the prompts the stub BBS shows). */
	public static Function<String, String> texts(Context c) {
		return name -> c.getString(c.getResources().getIdentifier(name, "string", c.getPackageName()));
	}

	/** Opens a link as Android does for a tap on it: the activity that the package manager resolves it to. */
	public static void open(String url) {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
	}

	/** Starts an activity for an intent (explicit, or resolved through the manifest) and follows the app. */
	public static void start(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		// the device plays sounds (Robolectric's MediaPlayer needs to be told what a media source holds)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		if (intent.getComponent() == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
		}
		if (activities.isEmpty()) {
			// Fresco's Java-only pipeline: its native one (libimagepipeline) doesn't load on the JVM. The app's
			// Fresco.initialize(context) turns NativeCodeSetup back on, so this pipeline is made the only one.
			ImagePipelineConfig.Builder fresco = ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY);
			fresco.experiment().setNativeCodeDisabled(true);
			ImagePipelineFactory.forceSingleInstance();
			ImagePipelineFactory.shutDown();
			ImagePipelineFactory.initialize(fresco.build());
		}
		app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		follow();
	}

	/** The running mainActivity, or null. */
	public static mainActivity main() {
		for (ActivityController<? extends Activity> c : activities) {
			if (c.get() instanceof mainActivity) {
				return (mainActivity) c.get();
			}
		}
		return null;
	}

	/** The running service of a class, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		for (ServiceController<? extends Service> c : services) {
			if (cls.isInstance(c.get())) {
				return (T) c.get();
			}
		}
		return null;
	}

	/**
	 * Runs the main looper in step with the clock for up to ms, doing Android's part after each step, until
	 * done says so; returns done's last answer.
	 */
	public static boolean pump(long ms, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		long last = System.currentTimeMillis();
		while (true) {
			follow();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
	}

	/** Android's part: starts what the app started, stops what it stopped or finished, fires due alarms. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void follow() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication sa = shadowOf(app);
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = sa.getNextStartedActivity()) != null;) {
			Class<? extends Activity> cls = appClass(i);
			if (cls == null) {
				continue;
			}
			ActivityController<? extends Activity> running = null;
			for (ActivityController<? extends Activity> c : activities) {
				if (c.get().getClass() == cls && !c.get().isFinishing()) {
					running = c;
				}
			}
			if (running != null && cls == mainActivity.class) {
				running.newIntent(i); // singleTask
			} else {
				activities.add(Robolectric.buildActivity(cls, i).setup());
			}
		}
		for (Intent i; (i = sa.getNextStartedService()) != null;) {
			Class cls = appClass(i);
			if (cls == null) {
				continue;
			}
			ServiceController<? extends Service> c = null;
			for (ServiceController<? extends Service> s : services) {
				if (s.get().getClass() == cls) {
					c = s;
				}
			}
			if (c == null) {
				c = Robolectric.buildService(cls, i).create();
				services.add(c);
			}
			lastStartId.put(c.get(), ++startIds);
			c.withIntent(i).startCommand(0, startIds);
		}
		for (Intent i; (i = sa.getNextStoppedService()) != null;) {
			for (ServiceController<? extends Service> s : new ArrayList<>(services)) {
				if (i.getComponent() != null && s.get().getClass().getName().equals(i.getComponent().getClassName())) {
					services.remove(s);
					s.destroy();
				}
			}
		}
		for (ServiceController<? extends Service> s : new ArrayList<>(services)) {
			int stopId = shadowOf(s.get()).getStopSelfId();
			if (shadowOf(s.get()).isStoppedBySelf() && (stopId == 0 || stopId == lastStartId.get(s.get()))) {
				services.remove(s);
				s.destroy();
			}
		}
		for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
			if (c.get().isFinishing()) {
				activities.remove(c);
				c.pause().stop().destroy();
			}
		}
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
			if (a.getTriggerAtMs() <= System.currentTimeMillis()) {
				am.fireAlarm(a);
			}
		}
		if (ShadowProcess.wasKilled(Process.myPid())) {
			// The app killed its own process: what ran in it ends (here with its callbacks, as the JVM lives on),
			// and the next start is a new process with another pid.
			ShadowProcess.clearKilledProcesses();
			ShadowProcess.setPid(Process.myPid() + 1);
			for (ServiceController<? extends Service> s : services) {
				s.destroy();
			}
			services.clear();
			for (ActivityController<? extends Activity> c : activities) {
				c.pause().stop().destroy();
			}
			activities.clear();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("rawtypes")
	static Class appClass(Intent i) {
		try {
			ComponentName c = i.getComponent();
			return c == null || !c.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()) ? null
					: Class.forName(c.getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** The terminal's rows as text, decoded as the app decodes them. */
	public static String screen(TerminalView tv) {
		StringBuilder s = new StringBuilder();
		for (int r = 0; tv != null && r < tv.buffer.getRows(); r++) {
			char[] row = new char[tv.buffer.getColumns()];
			for (int c = 0; c < row.length; c++) {
				row[c] = tv.buffer.getChar(c, r);
			}
			s.append(ChineseUtils.decode(row, tv.host == null ? "Big5" : tv.host.getEncoding(), tv.getResources())
					.replaceAll("\\s+$", "")).append('\n');
		}
		return s.toString();
	}

	/** Writes a PNG of the activity's window. */
	public static void png(Activity a, File file) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
