/*
 * Handles two broadcasts, told apart by their data URI: one that restarts or reopens the app and
 * one that shuts it down. For the alarm URI, a pid extra equal to the current process means the
 * alarm is cancelled and set again one second ahead, the service stopped and the process killed. A
 * pid from another process instead brings up mainActivity, or on SDK 29 and later posts a
 * notification and a toast. scheduleAlarm and cancelAlarm build matching PendingIntents (same
 * class, data URI and request code), so cancelAlarm finds what scheduleAlarm set.
 */
package com.alvonor.touchPTT;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import compat.NotificationChannelFactory;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
	/* Handles the "telnet://touchPTT" alarm and the
	 * "disconnect.touchPTT" exit request.
	 * The pid extra tells whether the alarm belongs to
	 * the running process: if it does, the service is stopped
	 * and the process killed; otherwise the main activity
	 * is brought up (or a notification is shown on Android 10+).
	 */
	private Context context;
	/**
	 * Read from the apppid extra on each broadcast, defaulting to -1, and written back into any
	 * alarm scheduled here, so the next alarm carries this process's id.
	 */
	private int pid;
	
	private void log(String tag, String msg) {
		}
	@Override
	public void onReceive(Context c, Intent intent) {
		log("AlarmReceiver","onReceive");
		// Stored in a field because scheduleAlarm and cancelAlarm read it; both depend on this
		// assignment having run first.
		context = c;
		pid = -1;
		if(intent.getExtras()!=null)
			pid = intent.getExtras().getInt(("apppid"),-1);
		log("AR","pid:"+pid);
		
		if((intent.getData()!=null) && 
				(intent.getData().toString().equals("telnet://touchPTT"))) {
			try {
				// The -1 check covers a missing extra; an alarm stamped with pid 1234 and received
				// in process 1234 takes this branch.
				if((Process.myPid()==pid) && (-1!=pid)) {
					final int iconid = R.drawable.ic_icon;
					cancelAlarm(iconid);
					// The new alarm still carries this pid; received in a different process it no
					// longer matches, so it takes the else branch and reopens the activity.
					scheduleAlarm(iconid,1,0,0);
					context.stopService(new Intent(context,touchPTTService.class));
                    
                    if(mainActivity.sdkint()<4)
        			   touchPTTService.CancelNotification(context,iconid);                 
					// The process is killed here, so no later code in this branch runs.
					Process.killProcess(pid);
				} else {
					if((-1!=pid)) {
						Intent startMainActivity = 
								new Intent(context,mainActivity.class);
						startMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startMainActivity.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						startMainActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						
						// From SDK 29 the notification and toast replace the activity start, and
						// the startMainActivity intent is used only on older releases.
						if(mainActivity.sdkint()>=29) {
							beepnotifi(context);
							Toast.makeText(context, 
									R.string.androidQerror, 
									Toast.LENGTH_LONG).show();
							} else {
								context.startActivity(startMainActivity);
								}						
						// Clears any alarm still pending under the same request code so it does
						// not fire again.
						cancelAlarm(R.drawable.ic_icon);
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
					}
				}
        
        // Not an else-if: both checks run, but one data string can equal only one of the two URIs.
        if((intent.getData()!=null) && 
				(intent.getData().toString().equals("disconnect.touchPTT"))) {
			try {
				final int iconid = R.drawable.ic_icon;
				cancelAlarm(iconid);
				context.stopService(
						new Intent(context,touchPTTService.class));
				
                // beep_notifi_id is the notification posted by beepnotifi, so it is cleared
                // unconditionally here, apart from the icon-id notification.
                if(mainActivity.sdkint()<4) 
                	touchPTTService.CancelNotification(context,iconid);
                
                touchPTTService.CancelNotification(context,touchPTTService.beep_notifi_id);                
				// Kills the current process directly rather than the process named by the pid
				// extra.
				Process.killProcess(Process.myPid());
				} catch(Exception e) {
					e.printStackTrace();
					}
				}
		}
	
	/**
	 * Adds sec, min and hour to the current time (1, 0, 0 gives one second from now) and sets a
	 * one-shot RTC alarm that sends the telnet URI back to this receiver; RTC does not wake a
	 * sleeping device. Always returns true.
	 */
	private boolean scheduleAlarm(
			int iconid, int sec, int hour, int min) {
		Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(System.currentTimeMillis());
	    cal.add(Calendar.SECOND, sec);
	    cal.add(Calendar.MINUTE, min);
        cal.add(Calendar.HOUR, hour);
	    
	    PendingIntent sender = null; 
	    Intent alarmintent = new Intent(context,AlarmReceiver.class);
	    alarmintent.putExtra("apppid",pid);
	    alarmintent.setData(Uri.parse("telnet://touchPTT"));
	    // FLAG_IMMUTABLE is added only from SDK 23, and FLAG_CANCEL_CURRENT replaces any matching
	    // PendingIntent so the new pid extra takes effect.
	    if(android.os.Build.VERSION.SDK_INT>=23) {
	    sender = PendingIntent.getBroadcast(context,
	    		   iconid,
                   alarmintent,
                   PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_CANCEL_CURRENT);
	    } else {
	       sender = PendingIntent.getBroadcast(context,
				iconid,
	            alarmintent,
	            PendingIntent.FLAG_CANCEL_CURRENT);
	    	}
	    AlarmManager am = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
	    am.set(AlarmManager.RTC,
	    		   cal.getTimeInMillis(),
	    		   sender);	    
	    return true;
		}
	/**
	 * PendingIntent matching ignores extras, so the pid put here does not affect which alarm is
	 * found. With FLAG_NO_CREATE getBroadcast returns null when nothing matches, and the cancel is
	 * then skipped. Always returns true.
	 */
	private boolean cancelAlarm(int iconid) {
		PendingIntent sender = null; 
	    Intent alarmintent = new Intent(context,AlarmReceiver.class);
	    alarmintent.putExtra(("apppid"),pid);
	    alarmintent.setData(Uri.parse("telnet://touchPTT"));
	    if(android.os.Build.VERSION.SDK_INT>=23) {
		    sender = PendingIntent.getBroadcast(context,
		    		   iconid,
	                   alarmintent,
	                   PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_NO_CREATE);
	    } else {
	    	sender = PendingIntent.getBroadcast(context,
	    		   iconid,
	    		   alarmintent,
	    		   PendingIntent.FLAG_NO_CREATE);
		    }
	    AlarmManager am = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
	    if(null!=sender) {
	    	log("AR","***cancel alarm***");     
	    	try {
	    		am.cancel(sender);
	    		} catch(Exception e) {
	    			e.printStackTrace();
	    			}
    	} else {
    		log("AR","!!!no cancel alarm!!!");
    		}
	    return true;
		}
	
	/**
	 * Posts an auto-cancelling notification that opens mainActivity under the shared
	 * beep_notifi_id, so each call replaces the previous one. On Android O and later it first
	 * registers a silent, non-vibrating channel whose ID is built from the package name.
	 */
	protected static void beepnotifi(Context ctx) {
		    NotificationManager nm = (NotificationManager)ctx.getSystemService(
		    		ctx.NOTIFICATION_SERVICE);
		    String contentText = ctx.getString(R.string.androidQerror);
		    final String NOTIFICATION_CHANNEL_ID = ctx.getPackageName()+".beep";
		    
		    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {	
				  
		              NotificationChannel mChannel = 
		        		  		NotificationChannelFactory.create(NOTIFICATION_CHANNEL_ID, 
		        		  		           "Beep!", 
		                                   NotificationManager.IMPORTANCE_DEFAULT);
		              
		              mChannel.setShowBadge(true);
		              mChannel.enableLights(true);
		              mChannel.setLightColor(Color.GRAY);
		              mChannel.setVibrationPattern(null);
		              mChannel.enableVibration(false);
		              
		              AudioAttributes audioAttributes = new AudioAttributes.Builder()
		                      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
		                      .setUsage(AudioAttributes.USAGE_NOTIFICATION)
		                      .build();
		                            
		              mChannel.setSound(null, null);		             
		              // Creating a channel whose ID already exists does not reset settings the
		              // user has changed for it.
		              nm.createNotificationChannel(mChannel);	            
		              }

		    
		    int androidcolorbtn = Color.rgb(228,83,72);
		    NotificationCompat.Builder notifBuilder = 
		    		new NotificationCompat.Builder(ctx,NOTIFICATION_CHANNEL_ID)
			              .setAutoCancel(true)
			              .setWhen(System.currentTimeMillis())
			              .setSmallIcon(getNotificationIcon())
			              .setContentTitle(contentText)
			              .setColor(androidcolorbtn)
			              .setVibrate(null)
				          .setDefaults(Notification.DEFAULT_LIGHTS)
				          .setSound(null);


    		Intent notifIntent = new Intent(ctx,mainActivity.class);
    		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every call and
    		// refreshes its extras.
    		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notifIntent, 
    				PendingIntent.FLAG_UPDATE_CURRENT);
    		notifBuilder.setContentIntent(contentIntent);

		    nm.notify(touchPTTService.beep_notifi_id,notifBuilder.build());
		}
	
	private static int getNotificationIcon() {
		return R.drawable.notificationicon;
		}

}
