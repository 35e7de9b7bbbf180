/*
 * Entry activity that receives telnet URIs, turns them into a Host with fixed defaults, and hands
 * the connection to mainActivity through the default SharedPreferences. onCreate shows a black
 * screen with the app icon, or the image path stored under "currentview" when TerminalView reports
 * its service running. onStart parses the URI. With no running service it writes the host settings
 * and starts mainActivity. Otherwise shownewconnectDialog asks first and, on OK, writes the same
 * settings and schedules a broadcast to AlarmReceiver one second later. The hasUserInfo field
 * carries the URI's credential flag from onStart into the dialog's listener.
 */
package com.alvonor.touchPTT;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.roiding.rterm.bean.Host;
import com.roiding.rterm.util.DBUtils;

import java.util.Calendar;

public class Launcher extends Activity {
	/**
	 * Compile-time switch; while it is false, log returns at once and nothing reaches Log.
	 */
	public static final boolean LOG = false;
	private final void log(String tag, String msg) {
		if (LOG == false) return;
		Log.d(tag, msg);
	}
	
	/**
	 * Shared by rootLayout and backgroundView so both fill their parent.
	 */
	private final static LinearLayout.LayoutParams matchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	private Context context;
	private SharedPreferences prefs;
	private LinearLayout rootLayout;
	private ImageView backgroundView;
	private DBUtils dbUtils;
	/**
	 * Set in onStart from the URI's user-info part and read later by the dialog's OK listener,
	 * where it decides the settings_link_autologin flag.
	 */
	private boolean hasUserInfo=false;
	
	/**
	 * Thin wrapper so that the overridePendingTransition call is made through a separate class;
	 * onStart uses it only when mainActivity.sdkint() is at least 5.
	 */
	class CONTEXT {
		public void overridePendingTransition(Activity activity, int enterAnim, int exitAnim){
			activity.overridePendingTransition(enterAnim, exitAnim);
		}
	}
	
	private boolean scheduleAlarm(int requestCode,int second,int hour,int minute){
    	//Alarm time
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        calendar.add(Calendar.SECOND, second);  
        calendar.add(Calendar.MINUTE, minute);
        calendar.add(Calendar.HOUR, hour);
        
        //Create a new PendingIntent and add it to the AlarmManager
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.putExtra("apppid",android.os.Process.myPid());
  	  	Uri data=Uri.parse("telnet://touchPTT");
  	  	intent.setData(data);

        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code, so
        // repeated calls keep only the newest one. On API 23 and above the intent is rebuilt with
        // FLAG_IMMUTABLE added.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if(Build.VERSION.SDK_INT >= 23 ) {
    		pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        }
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device; if the device is asleep, the
        // alarm is delivered when it next wakes.
        am.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
        return true;
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (dbUtils == null) {
			dbUtils = new DBUtils(this);
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		context = this;
		
		// When the status bar is not requested, the window is forced fullscreen: the flag is
		// cleared first and then set.
		if (!prefs.getBoolean("settings_show_statusbar", false)) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		rootLayout = new LinearLayout(context);
		rootLayout.setBackgroundColor(Color.BLACK);
		rootLayout.setLayoutParams(matchParams);
		backgroundView = new ImageView(context);		
		backgroundView.setLayoutParams(matchParams);
		backgroundView.setScaleType(ImageView.ScaleType.FIT_START);	
		backgroundView.setImageResource(R.drawable.ic_icon );
		rootLayout.addView(backgroundView);
		
		setContentView(rootLayout);
		
		// While the terminal service runs, the icon is replaced by the image path saved under
		// "currentview"; any exception is printed and the icon stays.
		if (TerminalView.isMyServiceRunning(this)) {
			try{
				String imgfile = prefs.getString("currentview", "");
				log("LauncherActivity", "got background " + imgfile);
				// API level 5 and above load the path as a URI; older levels decode the file
				// directly into a Drawable.
				if (mainActivity.sdkint() >= 5) {
					backgroundView.setImageURI(Uri.parse(imgfile));		
				} else {					
					backgroundView.setImageDrawable(Drawable.createFromPath(imgfile));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}				
		}
				
	}

	@Override
	protected void onDestroy() {
		log("LauncherActivity", "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		log("LauncherActivity", "onStart called");
		// An activity that is already finishing does nothing further here.
		if (isFinishing()) return;
		if (mainActivity.sdkint() >= 5) {
			new CONTEXT().overridePendingTransition(this, R.anim.noanim, R.anim.noanim);
		}
		//get host info.
		Host host = new Host();
		host.setName("touchPTT");
		Intent intent = getIntent();
		Uri data = intent.getData();
		// Only a URI with the telnet scheme is handled; with no data or any other scheme, the
		// launcher screen stays up and nothing else happens.
		if (data != null) {
			log("LauncherActivity", "got Data");
			if ("telnet".equalsIgnoreCase(data.getScheme())) {
				String hostname = data.getHost();
				int port = data.getPort();
				// getPort returns -1 when the URI has no port, so the standard telnet port 23 is
				// used.
				if (port == -1) {
					port = 23;
				}
				String userInfo = data.getUserInfo();
				String username="";
				String password="";
				hasUserInfo = false;
				if (userInfo == null) {
					
				} else {
					// A limit of 2 keeps any later colons in the password: "bob:a:b" gives user
					// "bob" and password "a:b". User info without a colon gives an empty password.
					String tmp[] = userInfo.split(":", 2);
					username = tmp[0];
					if (tmp.length > 1) {
						password = tmp[1];
					}
					hasUserInfo=true;
				}
				log("LauncherActivity", "Telnet:" + hostname + ":"  + port + " " + hasUserInfo);
				host.setProtocal("Telnet");
				host.setHost(hostname);
				host.setPort(port);
				// Every launched host gets Big5 encoding, id 0 and the script strings from
				// resources, with autologin off.
				host.setEncoding("Big5");
				host.setUser(username);
				host.setPass(password);
				
				//advance related information
				host.setId(0L);
				host.setArticlemode(getString(R.string.adv_homepage_Article_mode_script));
				host.setArticlebottom(getString(R.string.adv_homepage_Article_bottom_script));
				host.setArticletop(getString(R.string.adv_homepage_Article_top_script));
				host.setAutologinname(getString(R.string.adv_autologin_script_name));
				host.setAutologinpass(getString(R.string.adv_autologin_script_pass));
				host.setAutologinduplicate(getString(R.string.adv_autologin_script_duplicate));
				host.setAutologinanykey(getString(R.string.adv_autologin_script_anykey));
				host.setAutologinstop(getString(R.string.adv_autologin_script_stopscript));
				host.setAutologin(false);
				
				// With a connection already running, the user must confirm before the settings are
				// overwritten; otherwise the settings are written and mainActivity is started at
				// once.
				if (TerminalView.isMyServiceRunning(this)) {
					log("LauncherActivity", "has connected");
					shownewconnectDialog(host);
				} else {
					log("LauncherActivity", "FREE HERE");
					// Both branches write the same keys and differ only in
					// settings_link_autologin, which is true when the URI carried user info.
					// commit() writes synchronously, so the values are stored before mainActivity
					// starts.
					if (hasUserInfo==false){
						prefs.edit().putString("settings_homepage_ids", String.valueOf(host.getId()))
								.putString("settings_homepage_protocal", host.getProtocal())
								.putString("settings_homepage_encoding", host.getEncoding())
								.putString("settings_homepage_host", host.getHost())
								.putString("settings_homepage_port", String.valueOf(host.getPort()))
								.putString("settings_autologin_script_name", host.getUser())
								.putString("settings_autologin_script_pass", host.getPass())
								.putBoolean("settings_enable_autologin", false)
								.putBoolean("settings_link_autologin", false) 
								.putString("settings_adv_homepage_Article_mode_script", host.getArticlemode())
								.putString("settings_adv_homepage_Article_bottom_script", host.getArticlebottom())
								.putString("settings_adv_homepage_Article_top_script", host.getArticletop())
								.putString("settings_adv_autologin_script_name", host.getAutologinname())
								.putString("settings_adv_autologin_script_pass", host.getAutologinpass())
								.putString("settings_adv_autologin_script_duplicate", host.getAutologinduplicate())
								.putString("settings_adv_autologin_script_anykey", host.getAutologinanykey())
								.putString("settings_adv_autologin_script_stopscript", host.getAutologinstop())
								.commit();
					}else{
						prefs.edit().putString("settings_homepage_ids", String.valueOf(host.getId()))
								.putString("settings_homepage_protocal", host.getProtocal())
								.putString("settings_homepage_encoding", host.getEncoding())
								.putString("settings_homepage_host", host.getHost())
								.putString("settings_homepage_port", String.valueOf(host.getPort()))
								.putString("settings_autologin_script_name", host.getUser())
								.putString("settings_autologin_script_pass", host.getPass())
								.putBoolean("settings_enable_autologin", false)
								.putBoolean("settings_link_autologin", true) 
								.putString("settings_adv_homepage_Article_mode_script", host.getArticlemode())
								.putString("settings_adv_homepage_Article_bottom_script", host.getArticlebottom())
								.putString("settings_adv_homepage_Article_top_script", host.getArticletop())
								.putString("settings_adv_autologin_script_name", host.getAutologinname())
								.putString("settings_adv_autologin_script_pass", host.getAutologinpass())
								.putString("settings_adv_autologin_script_duplicate", host.getAutologinduplicate())
								.putString("settings_adv_autologin_script_anykey", host.getAutologinanykey())
								.putString("settings_adv_autologin_script_stopscript", host.getAutologinstop())
								.commit();
					}
					Intent startintent = new Intent(context, mainActivity.class);
					// NEW_TASK, BROUGHT_TO_FRONT and NO_ANIMATION start or surface mainActivity
					// without a transition; this launcher then finishes.
					startintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startintent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					startintent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(startintent);
					finish();
				}
			}
		}
	}
	/**
	 * Asks whether to replace the running connection with the given host, and always returns true.
	 * OK writes the host settings as onStart does, shows a toast, schedules the one-second alarm
	 * with request code 555987 and finishes. Cancel, or cancelling the dialog, finishes without
	 * writing anything.
	 */
	protected boolean shownewconnectDialog(final Host host) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.terminal_new_connect_title);
		// The host name fills the format placeholder of the terminal_new_connect string.
		builder.setMessage(String.format(getText(R.string.terminal_new_connect).toString(),host.getHost()));
		builder.setPositiveButton(getText(R.string.ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Reads hasUserInfo as set by the onStart call that opened this dialog.
				if (hasUserInfo==false){
					prefs.edit().putString("settings_homepage_ids", String.valueOf(host.getId()))
							.putString("settings_homepage_protocal", host.getProtocal())
							.putString("settings_homepage_encoding", host.getEncoding())
							.putString("settings_homepage_host", host.getHost())
							.putString("settings_homepage_port", String.valueOf(host.getPort()))
							.putString("settings_autologin_script_name", host.getUser())
							.putString("settings_autologin_script_pass", host.getPass())
							.putBoolean("settings_enable_autologin", false)
							.putBoolean("settings_link_autologin", false) 
							.putString("settings_adv_homepage_Article_mode_script", host.getArticlemode())
							.putString("settings_adv_homepage_Article_bottom_script", host.getArticlebottom())
							.putString("settings_adv_homepage_Article_top_script", host.getArticletop())
							.putString("settings_adv_autologin_script_name", host.getAutologinname())
							.putString("settings_adv_autologin_script_pass", host.getAutologinpass())
							.putString("settings_adv_autologin_script_duplicate", host.getAutologinduplicate())
							.putString("settings_adv_autologin_script_anykey", host.getAutologinanykey())
							.putString("settings_adv_autologin_script_stopscript", host.getAutologinstop())
							.commit();
				}else{
					prefs.edit().putString("settings_homepage_ids", String.valueOf(host.getId()))
							.putString("settings_homepage_protocal", host.getProtocal())
							.putString("settings_homepage_encoding", host.getEncoding())
							.putString("settings_homepage_host", host.getHost())
							.putString("settings_homepage_port", String.valueOf(host.getPort()))
							.putString("settings_autologin_script_name", host.getUser())
							.putString("settings_autologin_script_pass", host.getPass())
							.putBoolean("settings_enable_autologin", false)
							.putBoolean("settings_link_autologin", true) 
							.putString("settings_adv_homepage_Article_mode_script", host.getArticlemode())
							.putString("settings_adv_homepage_Article_bottom_script", host.getArticlebottom())
							.putString("settings_adv_homepage_Article_top_script", host.getArticletop())
							.putString("settings_adv_autologin_script_name", host.getAutologinname())
							.putString("settings_adv_autologin_script_pass", host.getAutologinpass())
							.putString("settings_adv_autologin_script_duplicate", host.getAutologinduplicate())
							.putString("settings_adv_autologin_script_anykey", host.getAutologinanykey())
							.putString("settings_adv_autologin_script_stopscript", host.getAutologinstop())
							.commit();
				}
				Toast.makeText(context, R.string.terminal_restart_connect, Toast.LENGTH_LONG).show();
				// Instead of starting mainActivity directly, this schedules the AlarmReceiver
				// broadcast one second ahead, then the activity finishes.
				scheduleAlarm(555987,1,0,0);
				finish();
			}
		});
		builder.setNegativeButton(getText(R.string.cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
				log("LauncherActivity", "oncancel");
				finish();
			}
		});
		builder.show();
		return true;
	}
}
