/*
 * Runs one terminal session (Telnet or SSH) in a background IntentService and mirrors it to a
 * separate terminal view through permission-protected broadcasts. onStart first calls
 * startSession, which loads preferences and starts two timers whose ticks are posted to
 * main-thread handlers. One timer drives the autologin prompt-matching state machine; the other
 * handles connect timeouts, network loss, anti-idle writes, idle drop and deferred window-size
 * negotiation. onHandleIntent then opens the connection and blocks in a read loop, feeding every
 * received chunk both to the view as raw text and to a local vt320 buffer used for prompt matching
 * and screen snapshots. MessageReceiver carries keystrokes, resizes and setting reloads back from
 * the view, and notifyDisconnect ends the session once and stops the service.
 */
package com.alvonor.touchPTT;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.internal.util.v_2;
import com.roiding.rterm.bean.Host;
import com.roiding.rterm.util.ChineseUtils;

import compat.NotificationChannelFactory;

import de.welvalor.jta.Wrapper;
import de.welvalor.ssh.Ssh2Wrapper;
import de.welvalor.telnet.TelnetWrapper2;
import de.welvalor.terminal.VDUBuffer;
import de.welvalor.terminal.VDUDisplay;
import de.welvalor.terminal.vt320;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * Acts as the VDUDisplay of its own vt320 buffer; the drawing callbacks below are empty, and the
 * screen reaches the view through sendPutString and buffer snapshots instead.
 */
public class touchPTTService extends IntentService implements VDUDisplay {
	
	private final String tag = "touchPTTService";
	
	/**
	 * Static session flags read by other classes: isRunning is "yes" from startSession until
	 * onDestroy and null otherwise.
	 */
	public static String isRunning = null;
	/**
	 * Autologin state from 0 to 5, where 5 means finished or cancelled; it also gates
	 * sendWindowSize.
	 */
	public static int autologin = 0;
	/**
	 * Set once window-size negotiation has been sent, which also forces autologin to finish on its
	 * next tick; exposed through isNAWS.
	 */
	private static boolean naws = false;
	public static final KeyCharacterMap DEFAULT_KEYMAP = KeyCharacterMap
			.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
	/**
	 * Notification id of the beep notification, cancelled again in notifyDisconnect.
	 */
	public static final int beep_notifi_id = 2;

	// receive message from TerminalView
	public static final String ACTION_RECV_SV_WI = "com.alvonor.touchPTT.action.recv.write.int";
	public static final String ACTION_RECV_SV_WB = "com.alvonor.touchPTT.action.recv.write.byte";
	public static final String ACTION_RECV_SV_F = "com.alvonor.touchPTT.action.recv.flush";
	public static final String ACTION_RECV_SV_BF = "com.alvonor.touchPTT.action.recv.buffer";
	public static final String ACTION_RECV_SV_RS = "com.alvonor.touchPTT.action.recv.reload.settings";
	public static final String ACTION_RECV_SV_SB = "com.alvonor.touchPTT.action.recv.sendbuffer";
	public static final String ACTION_RECV_SV_PS = "com.alvonor.touchPTT.action.recv.setWindowSize";
	public static final String ACTION_RECV_SV_AL = "com.alvonor.touchPTT.action.recv.tv.autologin";
	

	public static final String PERMISSION_SV = "com.alvonor.touchPTT.permission.server";
	public static final String SENDTO_SV_KEY = "touchPTT_SENDTO_SV";

	// send message to TerminalView
	public static final String ACTION_RECV_TV_PS = "com.alvonor.touchPTT.action.recv.putstring";
	public static final String ACTION_RECV_TV_RB = "com.alvonor.touchPTT.action.recv.requestbuffer";
	public static final String ACTION_RECV_TV_RB2 = "com.alvonor.touchPTT.action.recv.requestbuffer2";
	public static final String ACTION_RECV_TV_AL = "com.alvonor.touchPTT.action.recv.sv.autologin";
	public static final String ACTION_RECV_TV_DISCONNECT = "com.alvonor.touchPTT.action.recv.disconnect";

	public static final String PERMISSION_TV = "com.alvonor.touchPTT.permission.terminalview";
	public static final String SENDTO_TV_KEY = "touchPTT_SENDTO_TV";

	public static final String SENDTO_LA_KEY = "touchPTT_SENDTO_LA";

	// Intent Category
	public static final String touchPTT_CATEGORY = "com.alvonor.touchPTT";

	private MessageReceiver messageReceiver;
	/**
	 * Autologin timer state; the timer thread only posts messages, and autologinHandler does the
	 * work.
	 */
	private TimerTask autologinTask;
	private Timer autologinTimer;
	private Handler autologinHandler;

	protected Wrapper connection;
	protected VDUBuffer buffer;
	protected boolean connected = false;
	protected Host host;
	protected boolean ctrlPressed;
	/**
	 * Idle drop limit in milliseconds, derived from a preference in minutes; 0 disables it.
	 */
	private int idleTimeoutMillis = 0;
	/**
	 * Time of the last write to the connection or settings load, compared against
	 * idleTimeoutMillis on every timeout tick.
	 */
	protected long idletime = 0;
	/**
	 * Current terminal columns and rows; termHeight is overwritten by getautorows whenever the
	 * window size is actually sent.
	 */
	private int termWidth = TerminalView.TERM_WIDTH;
	private int termHeight = TerminalView.TERM_HEIGHT;
	/**
	 * Display size in pixels, passed with window-size requests and used to choose the row count.
	 */
	private int screenWidth = 1920;
	private int screenHeight = 1080;
	/**
	 * networkDownFlag remembers that the previous network check failed, so a drop needs two
	 * failing checks in a row.
	 */
	private boolean networkDownFlag = false, autoClose = false, antiIdle = false;
	
	private TimerTask timeoutTask;
	
	private Handler timeoutHandler;
	private Timer timeoutTimer;
	/**
	 * Looked up by reflection in onCreate; startForegroundCompat and stopForegroundCompat fall
	 * back to setForeground when the newer pair is missing.
	 */
	private Method setForegroundMethod;
	private Method startForegroundMethod;
	private Method stopForegroundMethod;
	
	private static final Class[] booleanParamTypes = {boolean.class};
	private static final Class[] startForegroundParamTypes = {int.class, Notification.class};
	private static final Class[] stopForegroundParamTypes = {boolean.class};

	/**
	 * Reused argument arrays for the reflective calls, filled just before each invoke.
	 */
	private  Object[] setForegroundArgs = new Object[1];
	private  Object[] twoArgs = new Object[2];
	private  Object[] oneArg = new Object[1];
	
	private int notificationId;
	private NotificationManager notificationManager;
	private boolean foreground = false;
	private Context serviceContext;
	/**
	 * Guards notifyDisconnect so the disconnect broadcast, close and stopSelf happen at most once
	 * per service instance.
	 */
	private boolean notifyParentOnce = true;
	/**
	 * Start time of the connect wait; the read loop sets it to -1 once the first data arrives,
	 * which the timeout handler reads as data received.
	 */
	private long lastCheckTime = 0;
	private Notification beepNotification;
	private Thread thread = null;
	private int loginAttempts = 0;
	private SharedPreferences prefs;
	private MediaPlayer beepPlayer;
	

	public touchPTTService() {
		super("touchPTTService");
	}

	@Override
	public VDUBuffer getVDUBuffer() {
		return buffer;
	}

	@Override
	public void onCreate() {
		
		// Applies the thread and VM policies supplied by mainActivity.Strictmode on API 9 and
		// above.
		if (mainActivity.sdkint() >= 9) {
			mainActivity.Strictmode strictMode = new mainActivity.Strictmode();
			strictMode.setThreadPolicy(strictMode.getTP());
			strictMode.setVmPolicy(strictMode.getVP());
		}
		super.onCreate();
		serviceContext = this;
		// The drawable resource id doubles as the id of the foreground notification.
		notificationId = R.drawable.ic_icon; 
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// getMethod also finds inherited public methods, so the startForeground/stopForeground
		// pair is used whenever the platform has it; otherwise setForeground(boolean) is looked
		// up, and stays null if that is missing too.
		try {
			startForegroundMethod = getClass().getMethod("startForeground", startForegroundParamTypes);
			stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundParamTypes);
		} catch (NoSuchMethodException e) {
			startForegroundMethod = stopForegroundMethod = null;
			try {
				setForegroundMethod = getClass().getMethod("setForeground", booleanParamTypes);
			} catch (NoSuchMethodException ee) {
			}
			return;
		}
	}

	@Override
	public void onDestroy() {
	    log(tag,"onDestroy");
		// Stops the once-a-second timeout ticks before the rest of the state is torn down.
		if(timeoutTimer!=null)timeoutTimer.cancel();
		// unregisterReceiver throws when the receiver was never registered, as happens if
		// onHandleIntent never ran, so that failure is swallowed.
		try{
			unregisterReceiver(messageReceiver);
		}catch(Exception e){
			}
		stopForegroundNotification();
		// Resets the static flags so the next service instance, and other classes reading them,
		// see no running session.
		isRunning = null;
		autologin = 0;
		naws = false;
		if(beepPlayer !=null)
		beepPlayer.release();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    log(tag,"onHandleIntent");
		// An intent arriving while a session is connected is ignored.
		if (connected)
			return;
		// receive messages from TerminalView
		IntentFilter filter = new IntentFilter(ACTION_RECV_SV_F);
		// The receiver only accepts broadcasts carrying the touchPTT category and, through the
		// permission argument, only from senders holding PERMISSION_SV.
		filter.addAction(ACTION_RECV_SV_PS);
		filter.addAction(ACTION_RECV_SV_WB);
		filter.addAction(ACTION_RECV_SV_WI);
		filter.addAction(ACTION_RECV_SV_BF);
		filter.addAction(ACTION_RECV_SV_RS);
		filter.addAction(ACTION_RECV_SV_SB);
		filter.addAction(ACTION_RECV_SV_AL);
		filter.addCategory(touchPTT_CATEGORY);
        messageReceiver = new MessageReceiver();
        // From API 33 a runtime-registered receiver has to state its export flag; this one is
        // marked exported and still requires PERMISSION_SV.
        if (Build.VERSION.SDK_INT >= 33) {
			ContextCompat.registerReceiver(this, messageReceiver, filter,PERMISSION_SV,null,ContextCompat.RECEIVER_EXPORTED);
		} else{
			registerReceiver(messageReceiver, filter, PERMISSION_SV, null);
		}
		// Uses the Host passed as the "host" extra; when it is missing or not a Host, the catch
		// builds one from the home-page preferences and the script strings in resources.
		try {
			host = (Host) intent.getSerializableExtra("host");
			if (host == null) throw new NullPointerException("host");
		} catch (Exception e) {
			host = new Host();
			host.setName("touchPTT");
			host.setProtocal(prefs.getString("settings_homepage_protocal", "SSH")
					.trim());
			host.setEncoding(prefs.getString("settings_homepage_encoding", "Big5")
					.trim());
			host.setHost(prefs.getString("settings_homepage_host", "ptt.cc")
					.trim());
			int port = 23;
			int screenWidth=1920,screenHeight=1080;
			// Port and both screen sizes are parsed in one try, so an unparsable port leaves the
			// port at 23 and also skips the width and height, which keep 1920x1080.
			try {
				port = Integer.parseInt(prefs.getString("settings_homepage_port",
						"22"));
			    screenWidth =Integer.parseInt(prefs.getString("settings_homepage_width", "1920"));
			    screenHeight=Integer.parseInt(prefs.getString("settings_homepage_height", "1080"));
			} catch (Exception e1) {
			}
			host.setPort(port);
            host.setScreenWidth(screenWidth);
            host.setScreenHeight(screenHeight);
			// Only this fallback path copies the screen size into the fields; a Host passed in the
			// intent leaves them at 1920x1080 until the view sends ACTION_RECV_SV_PS.
			this.screenHeight=screenHeight;
			this.screenWidth=screenWidth;
			host.setUser(prefs.getString("settings_autologin_script_name", ""));
			host.setPass(prefs.getString("settings_autologin_script_pass", ""));
			host.setArticlemode(getString(R.string.adv_homepage_Article_mode_script));
			host.setArticlebottom(getString(R.string.adv_homepage_Article_bottom_script));
			host.setArticletop(getString(R.string.adv_homepage_Article_top_script));
			host.setAutologinname(getString(R.string.adv_autologin_script_name));
			host.setAutologinpass(getString(R.string.adv_autologin_script_pass));
			host.setAutologinduplicate(getString(R.string.adv_autologin_script_duplicate));
			host.setAutologinanykey(getString(R.string.adv_autologin_script_anykey));
			host.setAutologinstop(getString(R.string.adv_autologin_script_stopscript));
			host.setAutologin(prefs.getBoolean("settings_enable_autologin", false));
		}
		
		// The beep sound is prepared once per session, set to the alarm stream, and played from
		// the buffer's beep callback.
		beepPlayer = MediaPlayer.create(serviceContext, R.raw.beep);
		beepPlayer.setLooping(false);
        
		final AudioAttributes attrs = new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.setFlags(AudioAttributes.FLAG_LOW_LATENCY)
				.setUsage(AudioAttributes.USAGE_ALARM)
				.setLegacyStreamType(AudioManager.STREAM_ALARM)
				.build();
		
		beepPlayer.setAudioAttributes(attrs);
		
		// Must run before the connect text below, which is written into the buffer.
		initBuffer();

		// foreground was read by loadSettings in startSession, which has already run because
		// onStart calls it before the intent is handed to the worker thread.
		if (foreground) {
			startForegroundNotification();
		} else {
			stopForegroundNotification();
		}

		int len;
		// Each read delivers at most 4096 bytes.
		byte[] buff = new byte[4096];
		try {
			String protocal = host.getProtocal();
			String h = host.getHost();
			String user = host.getUser();
			String pass = host.getPass();
			int port = host.getPort();
			
			// Arms the 12-second connect timeout checked by the timeout handler, which also prints
			// a dot each second while waiting.
			awaitingFirstData = true;
			lastCheckTime = System.currentTimeMillis();
			
			// The connecting text goes to the view and into the local buffer, so both start from
			// the same screen.
			String connectinfo = "\r" + getString(R.string.terminal_connectingto,host.getHost() + ":" + host.getPort()+"("+host.getProtocal()+")");
			sendPutString(connectinfo);
			
			((vt320)buffer).putString(connectinfo,host.getEncoding());
			
			// Telnet: connect, request a window size (normally deferred until autologin finishes),
			// then read until the stream ends or connected turns false.
			if ("Telnet".equalsIgnoreCase(protocal)) {
				connection = new TelnetWrapper2();
				try{
					connection.connect(h, port);
					connected = true;
				}catch(Exception e){
					connected = false;
					notifyDisconnect(e);
				}
				if (connected) {
					log(tag,"connected setWindowSize: "+host.getScreenWidth()+"x"+host.getScreenHeight()+","+termWidth+":"+termHeight);
					sendWindowSize(termWidth, termHeight,host.getScreenWidth(),host.getScreenHeight());
				}
				// A read of 0 goes straight back to reading; a negative length ends the loop and
				// reports a normal close.
				while (connected && ((len = connection.read(buff)) >= 0)) {
					if(len==0){
						continue;
					}
					// On the first non-empty chunk the connecting text and dots are erased from
					// the local buffer and the cleared screen is broadcast before the server data
					// is applied.
					if(awaitingFirstData){
						lastCheckTime=-1;
						awaitingFirstData=false;
						
						((vt320)buffer).deleteArea(0, 0, buffer.getColumns(), buffer.getRows(), 0);
						broadcastBuffer();
						
					}
					// ISO8859-1 maps each byte to one char from 0 to 255 without loss, so the view
					// and the vt320 both get the raw bytes, the vt320 together with the host
					// encoding.
					String s = new String(buff, 0, len, "ISO8859-1");
					sendPutString(s);
				    ((vt320)buffer).putString(s,host.getEncoding());
				}
				// Reached when the stream ends or connected was cleared elsewhere;
				// notifyDisconnect does nothing if it already ran.
				notifyDisconnect(null);
				

			} else if ("SSH".equalsIgnoreCase(protocal)) {
				try {
					// These two hosts are logged into with the fixed user "bbs" and an empty
					// password, ignoring the stored credentials.
					if ("ptt.cc".equals(h)
							|| "ptt2.cc".equals(h)) {
						connection = new Ssh2Wrapper("bbs", "", h, port);
					} else{
						// Other hosts get empty strings for missing credentials, ptt.cc for a
						// missing host name and 22 for port 0; the stored password may be an
						// encrypted value that decryptPassword unwraps.
						if (user == null) {
							user = "";
						}
						if (pass == null) {
							pass = "";
						}
						if (h == null) {
							h = "ptt.cc";
						}
						if (port == 0) {
							port = 22;
						}
					    connection = new Ssh2Wrapper(user, decryptPassword(pass), h, port);
					}
					connected = true;
				}catch(Exception e){
					connected = false;
					notifyDisconnect(e);
				}
				if (connected) {
					log(tag,"connected setWindowSize: "+host.getScreenWidth()+"x"+host.getScreenHeight()+","+termWidth+":"+termHeight);
					sendWindowSize(termWidth, termHeight,host.getScreenWidth(),host.getScreenHeight());
				}
				// Unlike the Telnet loop, a read of 0 sleeps 50 ms before polling again, and a
				// negative read breaks out.
				while (connected) {
					len = connection.read(buff);
					if (len > 0) {
						if(awaitingFirstData){
							lastCheckTime=-1;
							awaitingFirstData=false;
							
							((vt320)buffer).deleteArea(0, 0, buffer.getColumns(), buffer.getRows(), 0);
							broadcastBuffer();
						}						
						
						String s = new String(buff, 0, len, "ISO8859-1");
						sendPutString(s);
						((vt320)buffer).putString(s,host.getEncoding());

					} else if (len < 0) {
						break;
					} else {
						SystemClock.sleep(50);
					}
				}
				notifyDisconnect(null);

			}
		} catch (Exception e) {
			e.printStackTrace();
			notifyDisconnect(e);

		}
	}
	
	/**
	 * Runs only once per service instance. It tells the view the reason, which is "null" for a
	 * normal close, prints the close text, cancels the beep notification, closes the connection
	 * and stops the service.
	 */
	private void notifyDisconnect(Exception e) {
		if (notifyParentOnce) {
			notifyParentOnce = false;
			// "null" is sent for a normal close, so the view always receives a string; an
			// exception whose toString is null is mapped to it as well.
			String exception = "null";
			try {
				if (e != null) {
					exception = e.toString();
				}
				if (exception == null) {
					exception = "null";
				}
			} catch (Exception e1) {
			}
			log(tag, "nodifyParent " + exception);
			connected = false;
	
			Intent intent = new Intent();
			intent.setAction(ACTION_RECV_TV_DISCONNECT);
			intent.addCategory(touchPTT_CATEGORY);
			intent.putExtra(SENDTO_TV_KEY, exception);
			sendBroadcast(intent, PERMISSION_TV);
			sendPutString("\r\n" + this.getString(R.string.terminal_connectclose)
					+ "\r\n");
			CancelNotification(serviceContext, beep_notifi_id);
			// Failures here, including a connection that was never created, are ignored so that
			// stopSelf still runs.
			try { connection.disconnect(); } catch (Exception e1) { }
			stopSelf();
		}
	}
	
	/**
	 * Runs on the main thread for every start request; startSession must come before
	 * super.onStart, which queues the intent for onHandleIntent on the worker thread, so prefs and
	 * the timers exist before connecting.
	 */
	@Override
	public void onStart(Intent intent,int startId) {
		
		startSession();
		super.onStart(intent, startId);
	}
	
	/**
	 * Resets the per-session state, loads preferences and starts two timers; each timer thread
	 * only posts a message, so the work runs on the handler's thread.
	 */
	private void startSession() {
		
		log(tag,"onStartFunction");
		
		isRunning="yes";
		autologin = 0;
		naws = false;
		loginAttempts = 0;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		loadSettings(false);
		
		// Handler() binds to the looper of the calling thread, the main thread here because
		// startSession runs from onStart.
		autologinHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 20140101) {
					autologin();
				}
				super.handleMessage(msg);
			}
		};
		autologinTask = new TimerTask() {
			public void run() {
				Message message = Message.obtain();
				message.what = 20140101;
				autologinHandler.sendMessage(message);
			}
		};
		if(autologinTimer!=null)autologinTimer.cancel();
		autologinTimer = new Timer();
		autologin = 0;
		// Fires at once and then every 399 ms; with the 200-attempt limit in autologin this gives
		// up after about 80 seconds.
		autologinTimer.schedule(autologinTask, 0, 399);
		
		// The counters live inside the handler: counter paces anti-idle writes and counterNW paces
		// network checks, both counted in one-second ticks.
		timeoutHandler = new Handler() {
			int counter = 0;
			int counterNW = 0;

			@Override
			public void handleMessage(Message msg) {
				// Ticks do nothing until onHandleIntent has created a connection.
				if (msg.what == 70991 && connection != null) {
					
					long currTime = System.currentTimeMillis();
					
					if (awaitingFirstData) {
						log(tag, "checktimeout ");
						// -1 means the read loop already saw data, so the wait ends without a
						// timeout.
						if(lastCheckTime==-1){
							awaitingFirstData = false;
						}else if (currTime - lastCheckTime > 12 * 1000) {
							log(tag,"timeout drop "+lastCheckTime+" "	+ (currTime - lastCheckTime));
							connected = false;
							TerminalView.DisconnectException e=new TerminalView.DisconnectException("TimeoutException");
							notifyDisconnect(e);
						}else{ 
							sendPutString(".");
						    ((vt320)buffer).putString(".",host.getEncoding());
						}
					}
					
					// The post-increment makes the check run when counterNW was 16, on every 17th
					// tick, about every 17 seconds; networkable(0) accepts any connected or
					// connecting non-Bluetooth network, and only a second failed check in a row
					// drops the session.
					if (autoClose && counterNW++ > 15) {
						counterNW = 0;
						if (!networkable(0, serviceContext)) {
							if (networkDownFlag) {
							    log(tag,"networkable drop");
								connected = false;
								notifyDisconnect(null);
							}
							networkDownFlag = true;
						} else {
							networkDownFlag = false;
						}
					}

					// Runs when counter was 181, on every 182nd tick, about every three minutes,
					// writing byte 12, the code processSpecialChar produces for Ctrl+L ('l' 108
					// minus 96).
					if (antiIdle && counter++ > 180) {
						counter = 0;
						try {
								connection.write(12);
						} catch (IOException e) {
							notifyDisconnect(e);
						}
					}
					// Retries a deferred resize once a second; the flag is cleared first, and
					// sendWindowSize sets it again if the size still cannot be sent.
					if(needWindowSize){
						try {
							needWindowSize = false;
							sendWindowSize(termWidth, termHeight,screenWidth,screenHeight);
						} catch (Exception e) {
						}
					}
					// Example: a setting of "5" gives 300,000 ms, so five minutes without a write
					// from the view or the buffer drops the session.
					if (idleTimeoutMillis != 0) {
						if (currTime - idletime > idleTimeoutMillis) {
							log(tag,"idle drop");
							connected = false;
							notifyDisconnect(null);
						}
					}
				}
				super.handleMessage(msg);
			}
		};
		timeoutTask = new TimerTask() {
			public void run() {
				Message message = Message.obtain();
				message.what = 70991;
				timeoutHandler.sendMessage(message);
			}
		};
		if(timeoutTimer!=null)timeoutTimer.cancel();
		timeoutTimer = new Timer();
		// First tick after 500 ms, then every 1000 ms.
		timeoutTimer.schedule(timeoutTask, 500, 1000);
		
	}

	@Override
	public void setVDUBuffer(VDUBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public void redraw() {

	}

	@Override
	public void updateScrollBar() {
	    
	}

	@Override
	public void setColor(int index, int red, int green, int blue) {
	    
	}
	
	@Override
	public void resetColors() {	    
	}

	/**
	 * Sends an Android key code through processSpecialChar; any failure ends the session.
	 */
	public void pressKey(int keyCode) {
        log(tag,"pressKey="+keyCode);
		try {
			processSpecialChar(keyCode, 0);
		} catch (Exception e) {
			e.printStackTrace();
			notifyDisconnect(e);
		}
	}

	/**
	 * Writes the text encoded with the host encoding straight to the connection, bypassing the
	 * vt320 key handling; autologin uses it for name, password and answers.
	 */
	public void pressKey(String text) {
		log(tag, "pressKey(String)");
		try {
			connection.write(text.getBytes(host.getEncoding()));
		} catch (Exception e) {
			e.printStackTrace();
			notifyDisconnect(e);
		}
	}

	/**
	 * Returns false only for non-printing keys it does not handle; tab, arrows and enter go to the
	 * vt320 key methods, delete writes byte 8, and the Ctrl-like keys go to handleCtrlKey.
	 */
	public boolean processSpecialChar(int keyCode, int metaState) throws IOException {
		KeyCharacterMap keymap = DEFAULT_KEYMAP;
		if (!keymap.isPrintingKey(keyCode) && keyCode != KeyEvent.KEYCODE_SPACE) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_TAB:
					((vt320)buffer).keyPressed(vt320.KEY_TAB, ' ', metaState);
					return true;
				case KeyEvent.KEYCODE_SEARCH:
				case KeyEvent.KEYCODE_CTRL_LEFT:
				case KeyEvent.KEYCODE_CTRL_RIGHT:
				case KeyEvent.KEYCODE_DPAD_CENTER:
					handleCtrlKey();
					return true;
				case KeyEvent.KEYCODE_ENTER:
					((vt320)buffer).keyTyped(vt320.KEY_ENTER, ' ', metaState);
					return true;
				case KeyEvent.KEYCODE_DEL:
					connection.write(8);
					return true;
				case KeyEvent.KEYCODE_DPAD_UP:
					((vt320)buffer).keyPressed(vt320.KEY_UP, ' ', metaState);
					return true;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					((vt320)buffer).keyPressed(vt320.KEY_DOWN, ' ', metaState);
					return true;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					((vt320)buffer).keyPressed(vt320.KEY_LEFT, ' ', metaState);
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					((vt320)buffer).keyPressed(vt320.KEY_RIGHT, ' ', metaState);
					return true;
				default:
					return false;
			}
		}
		// Printing keys and space are translated through the built-in keyboard map with the given
		// meta state.
		int key = keymap.get(keyCode, metaState);
		// An armed Ctrl applies to exactly one following key and is then cleared. Example: 'c'
		// (99) becomes 3, '[' (91) becomes 27 and space becomes 0; keys outside these ranges are
		// sent unchanged.
		if (ctrlPressed && keyCode != KeyEvent.KEYCODE_CTRL_LEFT
				&& keyCode != KeyEvent.KEYCODE_CTRL_RIGHT) {
			// turn the key into its control code
			if (key >= 'a' && key <= 'z') {
				key -= 96;
			} else if (key >= 'A' && key <= '_') {
				key -= 64;
			} else if (key == ' ') {
				key = 0;
			}
			ctrlPressed = false;
		}
		connection.write(key);
		return true;
	}

	/**
	 * Builds a new beep notification on each beep; on API 26 and above its channel has lights on
	 * and no vibration or sound, which stay under the separate beep preferences.
	 */
	private void showBeepNotification() {
		String text = "Beep!";
		String pkg = getPackageName() + ".beep";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = NotificationChannelFactory.create(pkg, text, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setShowBadge(true);
			channel.enableLights(true);
			channel.setLightColor(Color.GRAY);
			channel.setVibrationPattern(null);
			channel.enableVibration(false);
			final AudioAttributes attrs = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.build();
			channel.setSound(null, null);
			notificationManager.createNotificationChannel(channel);
		}	
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this,pkg)
		.setAutoCancel(true)
		.setWhen(System.currentTimeMillis())
		.setSmallIcon(getNotificationIcon())
		.setContentTitle(text)
		.setColor(Color.rgb(228, 83, 72))
		.setVibrate(null)
		.setDefaults(Notification.DEFAULT_LIGHTS)
		.setSound(null);
							
		Intent intent = new Intent(this, mainActivity.class);
		PendingIntent contentIntent;
		// FLAG_IMMUTABLE is added from API 23 on; a tap opens mainActivity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			contentIntent = PendingIntent.getActivity(this, 0,intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			contentIntent = PendingIntent.getActivity(this, 0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
		}
		builder.setContentIntent(contentIntent);
		beepNotification = builder.build();
		notificationManager.notify(beep_notifi_id, beepNotification);
	}

	/**
	 * With a hardware keyboard the Ctrl keys only arm the modifier. Without one they toggle: the
	 * first press arms it, and a second press while armed types '+' and disarms it.
	 */
	private void handleCtrlKey() {
		if (hasHardKeyboard()) {
			ctrlPressed = true;
			return;
		}
		if (ctrlPressed) {
			((vt320)buffer).keyTyped('+', ' ', 0);
			ctrlPressed = false;
		} else {
			ctrlPressed = true;
		}
	}

	/**
	 * Handles the view's broadcasts; every action is dropped until a connection exists. Writes and
	 * flushes refresh idletime, and most failures end the session through notifyDisconnect.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		    log(tag,"recv "+action);
			if (connection != null) {
				if (ACTION_RECV_SV_WB.equals(action)) {
					try {
						// A missing byte array fails the write and ends the session.
						byte[] buf = intent.getByteArrayExtra(SENDTO_SV_KEY);
						idletime = System.currentTimeMillis();
						connection.write(buf);
					} catch (Exception e) {
						e.printStackTrace();
						notifyDisconnect(e);
					}
				} else if (ACTION_RECV_SV_WI.equals(action)) {
					try {
						// A missing int extra defaults to 12.
						int i = intent.getIntExtra(SENDTO_SV_KEY, 12);
						idletime = System.currentTimeMillis();
						connection.write(i);
					} catch (Exception e) {
						notifyDisconnect(e);
					}
				} else if (ACTION_RECV_SV_F.equals(action)) {
					try {
						idletime = System.currentTimeMillis();
						connection.flush();
					} catch (Exception e) {
						notifyDisconnect(e);
					}
				} else if (ACTION_RECV_SV_BF.equals(action)) {
					try {
						broadcastBuffer();
					} catch (Exception e) {
						notifyDisconnect(e);
					}
				} else if (ACTION_RECV_SV_AL.equals(action)) {
					try {
						log(tag, "cancelautologin");
						// The view cancelling autologin jumps the state to 5; the next tick then
						// sends the window size and stops the timer.
						autologin = 5;
					} catch (Exception e) {
						notifyDisconnect(e);
					}
				} else if (ACTION_RECV_SV_RS.equals(action)) {
					try {
						loadSettings(true);
					} catch (Exception e) {
						notifyDisconnect(e);
					}
				} else if (ACTION_RECV_SV_SB.equals(action)) {
					try {
						// Replaces the local screen with the view's serialized copy, so prompt
						// matching sees what the view shows; failures here are only printed.
						buffer.charArray = TerminalView.deserializec(intent.getStringExtra("charArray"));
						buffer.charAttributes = TerminalView.deserializei(intent.getStringExtra("charAttributes"));
						buffer.setCursorPosition(
						intent.getIntExtra("getCursorColumn", 1),
						intent.getIntExtra("getCursorRow", 1));
						((vt320)buffer)._SetCursor(intent.getIntExtra(
								"getCursorRow", 1),
								intent.getIntExtra("getCursorColumn", 1));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (ACTION_RECV_SV_PS.equals(action)) {
					try {
						// Stores the view's size so later retries reuse it, then tries to
						// negotiate it now.
						int col = intent.getIntExtra("col", 80);
						int row = intent.getIntExtra("row", 24);
						int width = intent.getIntExtra("width", 1920);
						int height = intent.getIntExtra("height", 1080);
						termWidth = col;
						termHeight = row;
						screenWidth = width;
						screenHeight = height;
						sendWindowSize(col, row,width,height);
					} catch (Exception e) {
						notifyDisconnect(e);
					}
				}
			}
		}
	}

	// logging is disabled
	private void log(String id, String text) {
	}

	/**
	 * type 1 checks mobile, 2 Wi-Fi, 3 either, and any other value any non-Bluetooth network;
	 * connected or connecting counts as up, and null entries are skipped.
	 */
	public static boolean networkable(int type, Context cx) {
		boolean ret = false;
		ConnectivityManager cmgr = (ConnectivityManager) cx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] infos = cmgr.getAllNetworkInfo();
		boolean mobile = false, wifi = false, any = false;
		for (NetworkInfo info : infos) {
			if (info != null) {
				if (info.getType() == ConnectivityManager.TYPE_WIFI
						&& info.isConnectedOrConnecting()) {
					wifi = true;
				}
				if (info.getType() == ConnectivityManager.TYPE_MOBILE
						&& info.isConnectedOrConnecting()) {
					mobile = true;
				}
				if (info.getType() != ConnectivityManager.TYPE_BLUETOOTH
						&& info.isConnectedOrConnecting()) {
					any = true;
				}
			}
		}
		switch (type) {
		case 1:
			ret = mobile;
			break;
		case 2:
			ret = wifi;
			break;
		case 3:
			ret = wifi | mobile;
			break;
		default:
			ret = any;

		}
		return ret;
	}

	/**
	 * Tells other classes whether window-size negotiation has happened in the current session.
	 */
	public static boolean isNAWS() {
		return naws;
	}

	/**
	 * Keeps an existing buffer's characters, attributes and cursor; a fresh vt320 with callbacks
	 * bound to this service is created only when none exists. Buffer size 0 and the current
	 * terminal size are applied in either case.
	 */
	private void initBuffer() {
		char[][] oldchararray = null;
		int[][] oldcharattributes = null;
		int col = 1;
		int row = 1;
		if (buffer != null) {
			oldchararray = buffer.charArray;
			oldcharattributes = buffer.charAttributes;
			col = buffer.getCursorColumn();
			row = buffer.getCursorRow();
		} else {
			buffer = new vt320(termWidth, 300) {

				@Override
				public void beep() {
					log(tag,"beep");

					// Beeps are ignored until the connection reports having been written to, and
					// while disconnected or before preferences load; then each enabled preference
					// adds a notification, a vibration (on by default) or the sound.
					if (!isConnectionWritten() || !connected || host == null || prefs == null)
						return;

					if (prefs.getBoolean("settings_beep_notifi", false)) {
						showBeepNotification();
					}
					// vibrate on beep
					if (prefs.getBoolean("settings_beep_virbate", true)) {
						vibrate();
					}
					if (prefs.getBoolean("settings_beep_sound", false)) {
						if(beepPlayer !=null){
							beepPlayer.seekTo(0);
							beepPlayer.start();
						}
					}
				}

				@Override
				public void write(byte b[]) {
					// Output produced by the vt320 goes straight to the connection and counts as
					// activity for the idle drop.
					try {
						idletime = System.currentTimeMillis();
						connection.write(b);
					} catch (Exception e) {
						notifyDisconnect(e);
					}
				}
			};
		}
		if (oldchararray != null) {
			buffer.charArray = oldchararray;
			buffer.charAttributes = oldcharattributes;
			buffer.setCursorPosition(col, row);
			((vt320)buffer)._SetCursor(col, row);
		}
		buffer.setBufferSize(0);
		buffer.setDisplay(this);
		buffer.setScreenSize(termWidth, termHeight, true);
	}
	
	/**
	 * Sends raw text for the view to draw; it is the same ISO8859-1 string the local buffer
	 * receives.
	 */
	private void sendPutString(String text) {
		Intent intent = new Intent();
		intent.setAction(ACTION_RECV_TV_PS);
		intent.addCategory(touchPTT_CATEGORY);
		intent.putExtra(SENDTO_TV_KEY, text);
		sendBroadcast(intent, PERMISSION_TV);
	}
	
	/**
	 * Negotiates only when autologin has reached 5, both pixel sizes are non-zero, the buffer has
	 * rows and the "firsttoast" preference is false; otherwise needWindowSize is set for a later
	 * retry. The columns sent are termWidth and the rows come from getautorows; col and row only
	 * appear in log text.
	 */
	private void sendWindowSize(int col, int row, int width, int height) throws IOException {
		boolean isfirsttoast = prefs.getBoolean("firsttoast", false);
		if (autologin < 5 || width == 0 || height == 0) {
			needWindowSize = true;
			return;
		}
		if (buffer.charArray.length == 0) {
			needWindowSize = true;
			return;
		}
		if (isfirsttoast) {
			needWindowSize = true;
			return;
		}
		log(tag, "sendNAWS " + autologin + " " + col + "x" + row + ","
				+ width + "x" + height + " " + isfirsttoast +" "+ isConnectionWritten());
		termHeight = getautorows(
				width,
				height,
				Integer.parseInt(prefs.getString("settings_term_rows_l",	"24")),
				Integer.parseInt(prefs.getString("settings_term_rows_p", "0")),
				prefs.getString("settings_ar_ar", "full"));
		// After the protocol-specific resize, the local buffer is resized and a full snapshot with
		// the size and the written flag goes to the view; byte 12 is written only when the
		// connection reports earlier writes, and naws makes autologin finish.
		if (connected) {
			if ("Telnet".equalsIgnoreCase(host.getProtocal())) {
				((TelnetWrapper2) connection).setWindowSize(termWidth, termHeight);
			} 
			else if ("SSH".equalsIgnoreCase(host.getProtocal())) {
				((Ssh2Wrapper) connection).setWindowSize(termWidth, termHeight);
			}
			buffer.setScreenSize(termWidth, termHeight, true);
			broadcastBufferWithWrited(isConnectionWritten());
			if (isConnectionWritten()) {
				connection.write(12);
			}
			naws = true;
			log(tag, "sendNAWS col=" + col + " row=" + termHeight + " , "
					+ width + "x" + height);
			
		}
	}

	/**
	 * Reports the autologin state to the view; unlike the other outgoing broadcasts it is sent
	 * with PERMISSION_SV.
	 */
	private void broadcastAutologin(int value) {
		log(tag, "sendautologin " + value);
		Intent intent = new Intent();
		intent.setAction(ACTION_RECV_TV_AL);
		intent.addCategory(touchPTT_CATEGORY);
		intent.putExtra(SENDTO_TV_KEY, value);
		serviceContext.sendBroadcast(intent, PERMISSION_SV);
	}

	/**
	 * Full screen snapshot for the view: characters and attributes as JSON strings plus the cursor
	 * position.
	 */
	private void broadcastBuffer() {
		Intent intent = new Intent();
		intent.setAction(ACTION_RECV_TV_RB);
		intent.addCategory(touchPTT_CATEGORY);
		intent.putExtra("charArray", serializeChars(buffer.charArray));
		intent.putExtra("charAttributes",
				serializeAttributes(buffer.charAttributes));
		intent.putExtra("getCursorColumn", buffer.getCursorColumn());
		intent.putExtra("getCursorRow", buffer.getCursorRow());
		sendBroadcast(intent, PERMISSION_TV);
	}
	
	/**
	 * Same snapshot as broadcastBuffer plus the terminal size and whether the connection has been
	 * written to.
	 */
	private void broadcastBufferWithWrited(boolean writed) {
		Intent intent = new Intent();
		intent.setAction(ACTION_RECV_TV_RB2);
		intent.addCategory(touchPTT_CATEGORY);
		intent.putExtra("charArray", serializeChars(buffer.charArray));
		intent.putExtra("charAttributes",
				serializeAttributes(buffer.charAttributes));
		intent.putExtra("getCursorColumn", buffer.getCursorColumn());
		intent.putExtra("getCursorRow", buffer.getCursorRow());
		intent.putExtra("tvth", termHeight);
		intent.putExtra("tvtw", termWidth);
		intent.putExtra("writed", writed);
		sendBroadcast(intent, PERMISSION_TV);
	}

	/**
	 * Each row becomes a JSON array string nested as a string in the outer array. put(char)
	 * resolves to put(int), so characters are sent as code numbers: a row "ab" becomes [97,98] and
	 * the result is ["[97,98]"].
	 */
	static String serializeChars(char[][] chars) {
		JSONArray jsonChars = new JSONArray();
		for (char[] row : chars) {
			JSONArray jsonRow = new JSONArray();
			for (char c : row) {
				jsonRow.put(c);
			}
			jsonChars.put(jsonRow.toString());
		}
		return jsonChars.toString();
	}

	/**
	 * Same nesting as serializeChars, with attribute ints kept as numbers.
	 */
	static String serializeAttributes(int[][] attributes) {
		JSONArray jsonAttrs = new JSONArray();
		for (int[] row : attributes) {
			JSONArray jsonRow = new JSONArray();
			for (int c : row) {
				jsonRow.put(c);
			}
			jsonAttrs.put(jsonRow.toString());
		}
		return jsonAttrs.toString();
	}

	/**
	 * Returns 24 for "fixed". Otherwise rows are the height divided by ceil(width/80/0.395),
	 * rounded up, unless the row preference for the current orientation is positive, then clamped
	 * to 24–300. Example: 1080x1920 portrait gives 34.18, ceiling 35, 1920/35 = 54.9, so 55 rows
	 * when row2 is 0; 1920x1080 landscape with row1 24 returns 24.
	 */
	public static int getautorows(int width, int height, int row1, int row2,
			String r_ar) {
		int max_row_limit = 300;
		int min_row_limit = 24;
		int rows = 24;
		if ("fixed".equals(r_ar)) {
			return rows;
		}
		double screen_ar = height;
		double char_ar = width / 80.0F / 0.395F;
		try {
			rows = (int) Math.ceil(screen_ar / Math.ceil(char_ar));
			if (width < height) {
				rows = row2 > 0 ? row2 : rows;
			} else {
				rows = row1 > 0 ? row1 : rows;
			}
			if (rows <= min_row_limit) {
				rows = min_row_limit;
			}
			if (rows >= max_row_limit) {
				rows = max_row_limit;
			}
		} catch (Exception e) {
			return rows;
		}
		return rows;
	}

	/**
	 * Any keyboard type other than KEYBOARD_NOKEYS counts as a hardware keyboard.
	 */
	private boolean hasHardKeyboard() {
		if (getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS) {
			return true;
		}
		return false;
	}

	/**
	 * InvocationTargetException and IllegalAccessException are logged and swallowed, so the caller
	 * continues.
	 */
	void invokeQuietly(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
			Log.w("ApiDemos", "Unable to invoke method", e);
		} catch (IllegalAccessException e) {
			Log.w("ApiDemos", "Unable to invoke method", e);
		}
	}


	/**
	 * Leaves the foreground state only if a foreground notification was shown, then forgets it;
	 * below sdk 5 the notification is also cancelled explicitly. Exceptions are only printed.
	 */
	private void stopForegroundNotification() {
		log(tag, "stopforeground() " + foreground);
		try {
		    if (foregroundNotification != null) {
		        stopForegroundCompat(notificationId);
		    }		    
			foregroundNotification = null;
			if (mainActivity.sdkint() < 5) {
				CancelNotification(this, notificationId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Notification foregroundNotification;
	
	/**
	 * Does nothing unless the foreground preference is on and no foreground notification exists
	 * yet, so repeated calls from loadSettings post it once. The title names the user and host
	 * when known, and the notification carries a Close action.
	 */
	private void startForegroundNotification() {
		log(tag, "startforeground() " + foreground);
		if (foreground) {
			try {
				if (foregroundNotification != null) {
					return;
				}
				if (mainActivity.sdkint() < 1) {
					return;
				}
				String title = "";
				String notification = "";
				if (host != null) {
					// A missing or empty host name becomes "".
					String hostName = host.getHost()!=null&&host.getHost().length()>0?host.getHost():"";
					title = getString(R.string.terminal_notifyTitle,hostName);
					if (host.getUser()!=null && host.getUser().length()>0) {
						title = getString(R.string.terminal_tickerText,host.getUser(),hostName);
						notification = getString(R.string.terminal_notifyText,host.getUser());
					}
				}
				String pkg = getPackageName();
				if (mainActivity.sdkint() >= 26) {
					v_2.a();
					NotificationChannel channel = NotificationChannelFactory.create(pkg, "touchPTT", NotificationManager.IMPORTANCE_LOW);
					channel.setShowBadge(false);
					notificationManager.createNotificationChannel(channel);
				}
				
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this,pkg)
							.setSmallIcon(getNotificationIcon())
							.setContentTitle(title)
							.setColor(Color.rgb(228, 83, 72))
							.setContentText(notification);
				
				Intent intent = new Intent(this, mainActivity.class);
				PendingIntent contentIntent;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					contentIntent = PendingIntent.getActivity(this, 0,intent,PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);	
				}else {
					contentIntent = PendingIntent.getActivity(this, 0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
				}
				
				// The Close action broadcasts this intent, with its data Uri, to AlarmReceiver;
				// FLAG_CANCEL_CURRENT replaces any earlier matching pending intent.
				Intent internalIntent = new Intent(this,AlarmReceiver.class);
				internalIntent.setData(Uri.parse("disconnect.touchPTT"));
				PendingIntent pendingInternalIntent;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					pendingInternalIntent = PendingIntent.getBroadcast(serviceContext,0, internalIntent,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
				}else {
					pendingInternalIntent = PendingIntent.getBroadcast(serviceContext,0, internalIntent,PendingIntent.FLAG_CANCEL_CURRENT);
				}
				
				builder.setContentIntent(contentIntent);
				builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.close), pendingInternalIntent);
				if (Build.VERSION.SDK_INT >= 33) {
					
					builder.setOngoing(true);
					builder.setAutoCancel(true);
					builder.setOnlyAlertOnce(true);

				}
				foregroundNotification = builder.build();
				// API 34 and above needs a foreground service type, here special use; API 33
				// passes 0, and older levels go through the reflective wrapper.
				if (Build.VERSION.SDK_INT >= 34) {
					startForeground(notificationId, foregroundNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
				}else if (Build.VERSION.SDK_INT >= 33) {
					startForeground(notificationId, foregroundNotification, 0);
				}else {
					startForegroundCompat(notificationId, foregroundNotification);
				}
				
			} catch (Exception e) {
				e.printStackTrace();

			}
		}

	}
	
	private int getNotificationIcon() {
		return R.drawable.notificationicon;
	}
	
	/**
	 * This is a wrapper around the new startForeground method, using the older
	 * APIs if it is not available.
	 */
	void startForegroundCompat(int id, Notification notification) {
		// If we have the new startForeground API, then use it.
		if (startForegroundMethod != null) {
			twoArgs[0] = Integer.valueOf(id);
			twoArgs[1] = notification;
			invokeQuietly(startForegroundMethod, twoArgs);
			return;
		}

		// Fall back on the old API.
		setForegroundArgs[0] = Boolean.TRUE;
		invokeQuietly(setForegroundMethod, setForegroundArgs);
		notificationManager.notify(id, notification);

	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	void stopForegroundCompat(int id) {
		// If we have the new stopForeground API, then use it.
		if (stopForegroundMethod != null) {
			oneArg[0] = Boolean.TRUE;
			invokeQuietly(stopForegroundMethod, oneArg);
			return;
		}

		// Fall back on the old API. Note to cancel BEFORE changing the
		// foreground state, since we could be killed at that point.
		notificationManager.cancel(id);
		setForegroundArgs[0] = Boolean.FALSE;
		invokeQuietly(setForegroundMethod, setForegroundArgs);
	}

	/**
	 * Buzzes once for 50 ms using alarm audio attributes.
	 */
	private void vibrate() {
		long[] pattern = { 0, 50 };
		Vibrator vibrator = (Vibrator) serviceContext.getSystemService(VIBRATOR_SERVICE);
		
		int currentapiVersion = Build.VERSION.SDK_INT;
		
		final AudioAttributes attrs = new AudioAttributes.Builder()								
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.setFlags(AudioAttributes.FLAG_LOW_LATENCY)
				.setUsage(AudioAttributes.USAGE_ALARM)
				.setLegacyStreamType(AudioManager.STREAM_ALARM)
				.build();
		
		// Pre-O devices get a pattern of no wait and one 50 ms buzz, not repeated.
		if (currentapiVersion >= Build.VERSION_CODES.O) {
			vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE),attrs);
		} else {
			vibrator.vibrate(pattern, -1, attrs);
		}
	}

	/**
	 * Static so it works with any Context; used for the beep and foreground notifications.
	 */
	public static void CancelNotification(Context ctx, int notifyId) {
	    
		NotificationManager nMgr = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
		
		nMgr.cancel(notifyId);

	}

	/**
	 * Set while waiting for the first server data after connecting; cleared by the read loop or
	 * the timeout handler.
	 */
	private boolean awaitingFirstData;
	/**
	 * True while a window-size negotiation is pending; it starts true so the size is sent once
	 * autologin finishes.
	 */
	private boolean needWindowSize=true;
	
	/**
	 * Values starting with the marker character are decrypted after every occurrence of that
	 * character is removed; other values, and values whose decryption throws, are returned
	 * unchanged.
	 */
	private String decryptPassword(String pass) {
	    try{
	    	if (pass != null && pass.length() > 0 && pass.startsWith("密")) {
	    		pass = SettingsActivity.AESEncyption.decrypt(pass.replace("密", ""),getApplicationContext());
	    	}
	    }catch(Exception e){}
		return pass;
	}
	
	/**
	 * Reads the session flags; the foreground notification is only switched when a connection
	 * exists. With reset true and nothing written yet, the host is reloaded only if host, port and
	 * protocol still match the stored ones; credentials and prompt scripts are then refreshed and
	 * autologin restarts from state 0.
	 */
	private void loadSettings(boolean reset) {

        try{
        	boolean isW = isConnectionWritten();
		    log(tag,"loadsettings "+reset+" isw "+isW);

			autoClose = prefs.getBoolean("settings_autoclose", false);
			antiIdle = prefs.getBoolean("settings_anti_idle", true);
			// Example: "10" gives 600,000 ms; a non-number throws and skips the rest, which the
			// outer catch only prints.
			idleTimeoutMillis = Integer.parseInt(prefs.getString(
					"settings_idledroptime", "0")) * 1000 * 60;
			idletime = System.currentTimeMillis();
			foreground = prefs.getBoolean("settings_foreground", true);
			if (connection != null) {
				if (foreground) {
					startForegroundNotification();
				} else {
					stopForegroundNotification();
				}
			}
			String h = prefs.getString("settings_homepage_host", "ptt.cc").trim();
			int p = Integer.parseInt(prefs.getString("settings_homepage_port", "22"));
			String pro = prefs.getString("settings_homepage_protocal", "SSH").trim();
			if (reset &&!isW && h.equals(host.getHost())
					&& p == host.getPort()
					&& pro.equals(host.getProtocal())) {
					host.setProtocal(prefs.getString("settings_homepage_protocal", "SSH").trim());
					host.setEncoding(prefs.getString("settings_homepage_encoding", "Big5").trim());
					host.setHost(prefs.getString("settings_homepage_host", "ptt.cc").trim());
					int port = 23;
					try {
						port = Integer.parseInt(prefs.getString("settings_homepage_port", "22"));
					} catch (Exception e) {
					}
					host.setPort(port);
					host.setUser(prefs.getString("settings_autologin_script_name", ""));
					host.setPass(prefs.getString("settings_autologin_script_pass", ""));
					host.setId(Long.parseLong(prefs.getString("settings_homepage_ids", "0")));
					host.setArticlemode(prefs.getString("settings_adv_homepage_Article_mode_script", getString(R.string.adv_homepage_Article_mode_script)));
					host.setArticlebottom(prefs.getString("settings_adv_homepage_Article_bottom_script", getString(R.string.adv_homepage_Article_bottom_script)));
					host.setArticletop(prefs.getString("settings_adv_homepage_Article_top_script", getString(R.string.adv_homepage_Article_top_script)));
					host.setAutologinname(prefs.getString("settings_adv_autologin_script_name",getString(R.string.adv_autologin_script_name)));
					host.setAutologinpass(prefs.getString("settings_adv_autologin_script_pass", getString(R.string.adv_autologin_script_pass)));
					host.setAutologinduplicate(prefs.getString("settings_adv_autologin_script_duplicate",getString(R.string.adv_autologin_script_duplicate)));
					host.setAutologinanykey(prefs.getString("settings_adv_autologin_script_anykey",getString(R.string.adv_autologin_script_anykey)));
					host.setAutologinstop(prefs.getString("settings_adv_autologin_script_stopscript",getString(R.string.adv_autologin_script_stopscript)));
					host.setAutologin(prefs.getBoolean("settings_enable_autologin", false));
					// The old timer is replaced because a cancelled Timer cannot be scheduled
					// again; the new task posts to the same handler.
					if (autologinTimer != null) {
						try {
							autologinTimer.cancel();
							autologinTimer.purge();
							autologinTimer = null;
						} catch (Exception e) {
						}
					}
					autologinTimer = new Timer();
					autologinTask = new TimerTask() {
						public void run() {
							Message message = Message.obtain();
							message.what = 20140101;
							autologinHandler.sendMessage(message);
						}
					};
					autologin = 0;
					naws = false;
					autologinTimer.schedule(autologinTask, 0, 399);
					broadcastAutologin(autologin);
				}

		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Returns true when no host is known or the protocol is neither Telnet nor SSH; otherwise asks
	 * the connection wrapper.
	 */
	private boolean isConnectionWritten() {
		if(host==null)return true;
		boolean isW=true;
		if ("Telnet".equalsIgnoreCase(host.getProtocal())) {
			isW = ((TelnetWrapper2) connection).isWrited();
		} else if ("SSH".equalsIgnoreCase(host.getProtocal())) {
			isW = ((Ssh2Wrapper) connection).isWrited();
		}
		return isW;
	}
	
	/**
	 * Runs on each autologin tick. It reads the cursor row of the local buffer, decodes it with
	 * the host encoding and matches configurable prompt texts: state 1 waits for the name prompt,
	 * 2 for the password prompt, 3 for a duplicate-login or any-key prompt, 4 for the stop or
	 * goodbye text, and 5 sends the pending window size and stops the timer.
	 */
	public void autologin() {
		
		loginAttempts++;
		
		// Example: on the 201st tick, about 80 seconds in, or once window-size negotiation is
		// done, the state is forced to 5 and the timer cancelled; the switch below still runs for
		// this tick.
		if(loginAttempts > 200 || naws) {
			
			log(tag,"autologin timeout!! auto cancel at "+autologin);
			
			autologin = 5;
			broadcastAutologin(autologin);
			if (autologinTimer != null) {
				try {
					autologinTimer.cancel();
					autologinTimer.purge();
					autologinTimer = null;
				} catch (Exception e) {
				}
			}
		}
		
		// Nothing is matched until the read loop has connected.
		if (!connected)
			return;

		String string = "";
		// Only the row holding the cursor is read, so a prompt on another row is not seen.
		for (int i = 0; i < buffer.getColumns(); i++) {
			string += buffer.getChar(i, buffer.getCursorRow());
		}
		String encoding = "Big5";
		if (host != null) {
			encoding = host.getEncoding();
		}
		string = ChineseUtils.decode(string.toCharArray(), encoding,getResources());
		
		log("login", autologin + " string "	+ string);
		switch (autologin) {
			case 0:
				if (host != null) {
						// Autologin starts only when the host enables it (or the host came from a
						// telnet:// link with user and password) and the "terminal_failhost"
						// preference is not set. Hosts without autologin skip straight to state 5.
						boolean enabled = host.getAutologin() != 0 || prefs.getBoolean("settings_link_autologin", false);
						if (!prefs.getBoolean("terminal_failhost", false) && enabled && autologin != 5) {
							log(tag, "connected start autologin");
							autologin = 1;
							broadcastAutologin(autologin);
						}
						// Autologin turned off makes the state jump to 5 at once, which then sends
						// the window size.
						if (!enabled) {
							autologin = 5;
						}
				}
				break;
			case 1:
				// username
				if (string.indexOf(prefs.getString("settings_adv_autologin_script_name",getString(R.string.adv_autologin_script_name))) >= 0) {
					autologin = 2;
					log("login", "name " + string);
					String name = prefs.getString("settings_autologin_script_name", "");
					if ("".equals(name) || name.length() == 0) {
						Toast.makeText(this,getText(R.string.settings_autologin_empty_user), Toast.LENGTH_LONG).show();
					}
					// The name is sent with a carriage return even when empty, after a toast warns
					// the user.
					pressKey(name + "\r");
					broadcastAutologin(autologin);
				}
				break;
			case 2:
				// password
				if (string.indexOf(prefs.getString("settings_adv_autologin_script_pass",getString(R.string.adv_autologin_script_pass))) >= 0) {
					autologin = 3;
					log("login", "pass " + string);
					String pass = prefs.getString("settings_autologin_script_pass", "");
					String decrypted = decryptPassword(pass);
					if ("".equals(decrypted) || decrypted.length() == 0) {
						Toast.makeText(this,getText(R.string.settings_autologin_empty_pass), Toast.LENGTH_LONG).show();
					}
					// Sent after decryption; an empty result is still sent after a warning toast.
					pressKey(decrypted + "\r");
					broadcastAutologin(autologin);
				}
				break;
			case 3:
				// click if duplicate
				if (string.indexOf(prefs.getString("settings_adv_autologin_script_duplicate",getString(R.string.adv_autologin_script_duplicate))) >= 0) {
					autologin = 4;
					log("login", "dup " + string);
					String dup = prefs.getString("settings_autologin_script_dup", "");
					// With "n" configured, a duplicate prompt within 15 seconds of the last
					// recorded "n" answers "y" instead. Example: "n" recorded at t and another
					// prompt at t+10 s sends "y\r"; at t+20 s the new time is recorded and the
					// configured value is sent.
					if (dup.toLowerCase().equals("n")) {
						boolean found = false;
						String mark = "login_dup_n_time";
						String ndup = null;
						try {
							ndup = prefs.getString(mark, "0");
							long lastninputlong = Long.parseLong(ndup);
							long sub = System.currentTimeMillis()	- lastninputlong;
							if (sub < 15000) {
								found = true;
							} else {
								prefs.edit().putString(mark,System.currentTimeMillis() + "").commit();
							}
						} catch (Exception e) {
						}
						if (found) {
							pressKey("y\r");
						} else {
					     	pressKey( prefs.getString("settings_autologin_script_dup", "") + "\r" );
						}
					} else {
						pressKey(prefs.getString("settings_autologin_script_dup", "") + "\r");
					}
					broadcastAutologin(autologin);
				} else if (string.indexOf(prefs.getString("settings_adv_autologin_script_anykey",
										getString(R.string.adv_autologin_script_anykey))) >=0) {
					autologin = 4;
					log("login", "anykey " + string);
					// Key code 62 goes through processSpecialChar and the keyboard map like a
					// physical key press.
					pressKey(62);
					broadcastAutologin(autologin);
				}
				break;
			case 4:
				// stop on the stop script or goodbye screen, else click if anykey
				if (string.indexOf(prefs.getString("settings_adv_autologin_script_stopscript",getString(R.string.adv_autologin_script_stopscript))) >= 0) {
					autologin = 5;
					log("login", "stop " + string);
					autologinTimer.cancel();
					broadcastAutologin(autologin);
				} else if (string.indexOf(getString(R.string.adv_autologin_script_goodbye)) >= 0) {
					autologin = 5;
					log("login", "stop " + string);
					autologinTimer.cancel();
					broadcastAutologin(autologin);
				} else if (string.indexOf(prefs.getString("settings_adv_autologin_script_anykey", "fail")) >= 0) {
					autologin = 5;
					log("login", "anykey " + string);
					pressKey(62);
					broadcastAutologin(autologin);
				}
				break;
			case 5:
				// Tries the deferred window size first; if it is still not ready, the timeout
				// handler keeps retrying after this timer is gone.
				if (needWindowSize) {
					try {
						sendWindowSize(termWidth, termHeight,screenWidth,screenHeight);
					} catch (IOException e1) {
					}
				}
				if (autologinTimer != null) {
					autologinTimer.cancel();
					autologinTimer.purge();
					autologinTimer = null;
					broadcastAutologin(autologin);
				}
				break;
		
			// Any other state only stops the timer and reports the state.
			default:
				if (autologinTimer != null) {
					autologinTimer.cancel();
					autologinTimer.purge();
					autologinTimer = null;
					broadcastAutologin(autologin);
				}
				break;
		}

	}
}
