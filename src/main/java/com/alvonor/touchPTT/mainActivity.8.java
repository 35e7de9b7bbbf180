package com.alvonor.touchPTT;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import com.google.android.gms.ads.AdView;
import com.roiding.rterm.util.DBUtils;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;

public class mainActivity extends AppCompatActivity implements com.alvonor.GetHttpResponse.MyResultReceiver.Receiver {

    private CONTEXT contextHelper;
    private mainActivity activity;
    
    private int savedKeystroke = 0;
    
    private boolean disconnected = false;

    private TerminalView terminalView;
    private AdView adView;
    private LinearLayout adContainer;

    private Timer blinkTimer;
    private Timer backupTimer;

    public AlertDialog logindialog;
    private AlertDialog dialog2;

    private DBUtils dbUtils;
    
    private Menu optionsMenu;
    
    private MenuItem abHideItem;
    private MenuItem abFeedbackMenuItem;
    private MenuItem abKeyboardMenuItem;
    private MenuItem abOpenUrlMenuItem;
    private MenuItem abSettingsMenuItem;
    
    private MenuItem copyMenuItem;
    private MenuItem disconnectItem;
    private MenuItem abHideMenuItem;
    
    private MenuItem fbOverflowItem;
    private MenuItem chooseAltItem;
    private MenuItem closeAltItem;
    
    private MenuItem logMenuItem;
    private MenuItem exitMenuItem;
    
    protected boolean killme = false;
    protected boolean newtask = false;
    
    protected touchGestureView mGestureView;

    private boolean abDisabled = false;
    private ArrayList symbolItems = new ArrayList();
    private boolean abMenuEnabled = true;

    private LinkedList finishedDownloads = new LinkedList();

    private boolean busy;
    
    protected SharedPreferences pref;

    /**
     * 987987 is the same value as sentinelValue and marks the height as not yet measured.
     */
    private float cachedHeight = 987987;

    private float sentinelValue=987987;
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	log("mainActivity", "onCreateOptionsMenu "); 
    	
    	// On the shown code sdkint() is always at least 1, so the else branch with the old flat
    	// menu only runs if sdkint() returns 0 or less.
    	if(sdkint()>= 1)
        {
    		if(contextHelper.getSupportActionBar(activity)!=null) contextHelper.ABTitleHide(activity);
    		
    		Menuitem me= new Menuitem(); 
    		
            abFeedbackMenuItem = menu.add(Menu.NONE, Menu.NONE, 1, R.string.menu_togglefb)
                .setIcon(R.drawable.ic_fb_button);
            me.setShowAsAction(abFeedbackMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS); 
        	
            abFeedbackMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem item){
	            	changeFunctionKeyGalleryDisplay();
	            	return true;
	            }
            });
            
            fbOverflowItem = menu.add(Menu.NONE, 400, 6, R.string.menu_togglefb)
            	.setIcon(R.drawable.ic_fb_button);
            me.setShowAsAction(fbOverflowItem, MenuItem.SHOW_AS_ACTION_NEVER); 
        	
            fbOverflowItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem item){
	            	changeFunctionKeyGalleryDisplay();
	            	return true;
	            }
            });
            
            Menu toolsMenu= menu.addSubMenu(Menu.NONE,  R.id.terminal_tools, 8, R.string.terminal_tools );
            menu.findItem(R.id.terminal_tools).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem item){		
	    			log("mainActivity", "tools onMenuItemClick");
	            	// The flag is only set by a menu key release in onKeyUp, so this delayed
	            	// reopen happens only when the tools submenu was reached through the hardware
	            	// menu key on version 19 and up.
	            	if(sdkint()>= 19 && busy)
	            	{
	            		busy=false;
	            		Handler handler = new Handler();
			        	// The 300 ms delay lets the menu opened by the key press settle before the
			        	// submenu is opened again; an immediate call would run while that menu is
			        	// still being handled.
			        	int delay = 300; 
			        	 
			        	// reopen the tools submenu after the hardware menu key press
			        	handler.postDelayed(new Runnable(){
			        	    @Override
			        	    public void run() {
			        	    	 // This uses optionsMenu, which is assigned at the end of
			        	    	 // onCreateOptionsMenu, so it is set before any menu item can be
			        	    	 // clicked.
			        	    	 optionsMenu.performIdentifierAction(R.id.terminal_tools, 0);
			        	    }
			        	}, delay);
	            	}
	            	return true;
	            }
            });
            me.setShowAsAction(menu.findItem(R.id.terminal_tools), MenuItem.SHOW_AS_ACTION_NEVER);
            
            // On versions 11 to 13 the submenu titles go through getStyledString, while other
            // versions pass the plain resource ids.
            if(sdkint()>= 11 && sdkint()<= 13)
            {
	            toolsMenu.add(Menu.NONE, R.id.terminal_copy, 0, getStyledString(R.string.copy));
	            toolsMenu.add(Menu.NONE, R.id.terminal_paste, 0, getStyledString(R.string.paste));
	            toolsMenu.add(Menu.NONE, R.id.terminal_site_history, 0, getStyledString(R.string.terminal_site_history));
	            toolsMenu.add(Menu.NONE, R.id.terminal_switch_ime, 0, getStyledString(R.string.terminal_switch_ime));
        		toolsMenu.add(Menu.NONE, R.id.terminal_share_snap, 0, getStyledString(R.string.terminal_share_snap));
        		toolsMenu.add(Menu.NONE, R.id.terminal_inputhelper, 0, getStyledString(R.string.terminal_inputhelper));
        		toolsMenu.add(Menu.NONE, R.id.terminal_help, 0, getStyledString(R.string.terminal_help));
            }
            else
            {
            	toolsMenu.add(Menu.NONE, R.id.terminal_copy, 0, R.string.copy);
	            toolsMenu.add(Menu.NONE, R.id.terminal_paste, 0, R.string.paste);
	            toolsMenu.add(Menu.NONE, R.id.terminal_site_history, 0, R.string.terminal_site_history);
	            toolsMenu.add(Menu.NONE, R.id.terminal_switch_ime, 0, R.string.terminal_switch_ime);
	            toolsMenu.add(Menu.NONE, R.id.terminal_share_snap, 0, R.string.terminal_share_snap);
	            toolsMenu.add(Menu.NONE, R.id.terminal_inputhelper, 0, R.string.terminal_inputhelper);
	            toolsMenu.add(Menu.NONE, R.id.terminal_help, 0, R.string.terminal_help);
            }
            
            abSettingsMenuItem = menu.add(Menu.NONE, 2, 1, R.string.menu_togglesym)
            		.setIcon(R.drawable.emoji2);
            me.setShowAsAction(abSettingsMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            
            abSettingsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem item){
	            	toggleSymbolPanel(false);
	            	return true;
	            }
            });
            
        	logMenuItem = menu.add(Menu.NONE, 404, 11, R.string.menu_togglesym)
                .setIcon(R.drawable.emoji2);
            me.setShowAsAction(logMenuItem, MenuItem.SHOW_AS_ACTION_NEVER);
        	
            logMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem item){
	            	toggleSymbolPanel(false);
	            	return true;
	            }
            });
            
            abKeyboardMenuItem = menu.add(Menu.NONE, 1, 2, R.string.menu_toggleinput)
            	.setIcon(R.drawable.sym_keyboard_done);
            me.setShowAsAction(abKeyboardMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            
            abKeyboardMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem item){
	            	toggleinput();
	            	return true;
	            }
            });
            
        	chooseAltItem = menu.add(Menu.NONE, 401, 7, R.string.menu_toggleinput )
        			.setIcon(R.drawable.sym_keyboard_done);
            me.setShowAsAction(chooseAltItem, MenuItem.SHOW_AS_ACTION_NEVER);
        	
            chooseAltItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem item){
	            	toggleinput();
	            	return true;
	            }
            });

            abHideItem = menu.add(0, 403, 11, R.string.menu_hide)
                .setIcon(R.drawable.ic_menu_hide);
            me.setShowAsAction(abHideItem, MenuItem.SHOW_AS_ACTION_NEVER);
            
            // This item reuses id 2 from the symbol toggle, so it cannot be told apart by id
            // alone.
            MenuItem settingsItem = menu.add(Menu.NONE, 2, 9, R.string.addressbook_settings)
            		.setIcon(android.R.drawable.ic_menu_preferences);
            me.setShowAsAction(settingsItem, MenuItem.SHOW_AS_ACTION_NEVER);
            
            settingsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem item){
		            	Intent prefsActivity = new Intent();
		            	prefsActivity.setClass(mainActivity.this, SettingsActivity.class);
		            	startActivityForResult(prefsActivity, 0);
	            	return true;
	            }
	            
            });
           
            MenuItem zoomItem = menu.add(Menu.NONE, 3, 10, "Zoom")
            		.setIcon(android.R.drawable.ic_menu_zoom);
            me.setShowAsAction(zoomItem, MenuItem.SHOW_AS_ACTION_NEVER);
            
            zoomItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem item){
	            	mGestureView.switchmagnifier();
	            	return true;
	            }
	            
            });
            // decide whether a "more" button is needed to reach the overflow menu
          	boolean hasPermanentMenuKey = checkPermanentMenuKey();
          	boolean hwMenuIcs=false;
          	if(sdkint()>= 19) hwMenuIcs=true;
          	else if(sdkint()> 10 && sdkint()< 14 ) hwMenuIcs=true;
            else hwMenuIcs=hasPermanentMenuKey;
            
  			// Whatever the branches above decided, versions 10 and below never get the "more"
  			// button's opposite case, so on these versions the "more" item is always added.
  			if(sdkint()<= 10 ) hwMenuIcs=false;
  			
  			// The debug preference forces the "more" button off, which lets the on-screen overflow
  			// path be tested on any device.
  			if((pref.getBoolean("settings_ab_debug_moremenu", false))){hwMenuIcs=true;}
  			if(!hwMenuIcs)       		
            {
  				exitMenuItem = menu.add(Menu.NONE, 4, 4, R.string.menu_more)
  						.setIcon(R.drawable.ic_menu_more);
  				me.setShowAsAction(exitMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            	
  				exitMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		            @Override
		            public boolean onMenuItemClick(final MenuItem item){	
			    		// Posting defers openOptionsMenu until after this click has been handled,
			    		// so the overflow menu opens on its own rather than inside the current
			    		// menu dispatch.
			    		Handler handler = new Handler();
			            handler.post(new Runnable(){
			        	    @Override
							public void run() {
			        	    	openOptionsMenu();
			        	    }
			        	});
			            // Returning false leaves the click unconsumed; the posted runnable does
			            // the real work.
			            return false;	
		            }  
	            });

            }
            
            getMenuInflater().inflate(R.menu.terminal_menu3, menu);
            
        }
    	else
        {
            menu.add(R.string.addressbook_settings).setIcon(android.R.drawable.ic_menu_preferences)
            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem item){
	            	Intent prefsActivity = new Intent();
	            	prefsActivity.setClass(mainActivity.this, SettingsActivity.class);
	            	startActivityForResult(prefsActivity, 0);
	            	return true;
	            }
	            
           });
            
            menu.add("Zoom").setIcon(android.R.drawable.ic_menu_zoom)
            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem item){
	            	mGestureView.switchmagnifier();
	            	return true;
	            }
            });
            
            getMenuInflater().inflate(R.menu.terminal_menu, menu); 
        }
    	
    	optionsMenu = menu;
    	
    	// The names are crossed over: copyMenuItem holds the disconnect item and disconnectItem
    	// holds the reconnect item. The branch below depends on this pairing, so exactly one of
    	// the two is visible.
    	copyMenuItem = optionsMenu.findItem(R.id.terminal_disconnect);
        disconnectItem = optionsMenu.findItem(R.id.terminal_reconnect);

        if (disconnected) {
    		// already disconnected: offer reconnect instead of disconnect
            if(copyMenuItem != null){
            	copyMenuItem.setVisible(false);
            }
            
            if(disconnectItem != null){
            	disconnectItem.setVisible(true);
            }
        } else {
        	if(copyMenuItem != null){
            	copyMenuItem.setVisible(true);
            }
            
            if(disconnectItem != null){
            	disconnectItem.setVisible(false);
            }
            
        }
        
        if(sdkint()>= 1)
        {
        	
        	abHideMenuItem = optionsMenu.findItem(R.id.terminal_hidemenu);
        	// The ids 0, 1 and 2 match the ids used in menu.add above. Id 2 is shared by the
        	// symbol toggle and the settings item, so findItem(2) returns whichever item the menu
        	// finds first. abFeedbackMenuItem was added with Menu.NONE, and the lookup for id 0
        	// relies on Menu.NONE being 0.
        	abFeedbackMenuItem = optionsMenu.findItem(0);
        	abKeyboardMenuItem = optionsMenu.findItem(1);
        	abSettingsMenuItem = optionsMenu.findItem(2);
        	abOpenUrlMenuItem = optionsMenu.findItem(R.id.terminal_openurls);
        	closeAltItem = optionsMenu.findItem(R.id.terminal_openurls4);
        	
        	// When the action-bar-disable preference is on, every shortcut item except the hide
        	// item is made visible, so all actions can still be reached without the bar.
        	if((pref.getBoolean("settings_ab_disable", false)))
        	{        		
        		updateMenuVisibility(abHideMenuItem, false);
        		updateMenuVisibility(abFeedbackMenuItem, true);
        		updateMenuVisibility(abSettingsMenuItem, true);
        		updateMenuVisibility(abKeyboardMenuItem, true);
        		updateMenuVisibility(abOpenUrlMenuItem, true);
        		
        	}else
        	{
        		// Each visibility follows its own preference, using the default given here when
        		// the key is unset.
        		updateMenuVisibility(abHideMenuItem, pref.getBoolean("settings_ab_hidemenu", true));
        		updateMenuVisibility(abFeedbackMenuItem, pref.getBoolean("settings_ab_hidemenuFB", false));
        		updateMenuVisibility(abSettingsMenuItem, pref.getBoolean("settings_ab_hidemenuST", true));
        		updateMenuVisibility(abKeyboardMenuItem, pref.getBoolean("settings_ab_hidemenuKB", false));
        		updateMenuVisibility(abOpenUrlMenuItem, pref.getBoolean("settings_ab_hidemenuOU", false));
        	}
        }
        return true;
    }
    
    /**
     * The compat helper sets show-as-action on any API level. Without it, MenuItem.setShowAsAction
     * would fail on versions that lack it, which is why the NewApi lint warning is suppressed
     * here.
     */
    @SuppressLint("NewApi")
	class Menuitem 
    {
		 public void setShowAsAction(MenuItem item, int flags) 
		 {
			  MenuItemCompat.setShowAsAction(item, flags);	
		 }
    }
	
    @Override
    protected void onDestroy() {
    	log("mainActivity","onDestroy called");
    	     	
    	if (adView!=null) adView.destroy();
    	
    	// The receiver may never have been registered or may already be unregistered, so any
    	// exception is swallowed and cleanup goes on.
    	try {
    		unregisterReceiver(terminalView.receiver);
		} catch (Exception e) {
			// receiver may already be unregistered
		}
        
        if (blinkTimer != null)
            blinkTimer.cancel();
        if (backupTimer != null)
        	backupTimer.cancel();

    	if (dbUtils != null) {
	    	dbUtils.close();
	    	dbUtils=null;
    	}

    	if(logindialog!=null)logindialog.cancel();
    	if(dialog2!=null)dialog2.cancel();
    	
    	// Only when newtask is set, an alarm is started before the activity goes away.
    	if(newtask){startAlarm(R.drawable.ic_icon,2,0,0);}
        
        if (killme) {
        	stopService(new Intent(activity,touchPTTService.class));
        	
        	// Below version 4 the notification is cancelled by hand after the service stops.
        	if (sdkint() < 4) {
        		touchPTTService.CancelNotification(this,R.drawable.ic_icon);
        	}
        	
        	Runnable killr = new Runnable() {
         	   @Override
         	   public void run(){
         	 	  android.os.Process.killProcess(android.os.Process.myPid()); 
         	   }
         	};
         	   
         	Handler h = new Handler();
         	// The 1000 ms delay lets super.onDestroy and the queued cleanup finish before the
         	// process is killed.
         	h.postDelayed(killr, 1000);
        }

        super.onDestroy();
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// Key code 4 is KEYCODE_BACK and 82 is KEYCODE_MENU.
    	if (keyCode == 4) {// back key
    		// If the picture view is showing, back closes it and the event is consumed.
    		if(isPicViewShowing()){
    			toggleReadAhead(true);
        		return true;
    		}else{
            	if (abDisabled){return super.onKeyUp(keyCode, event);}
            	// When the action bar is hidden, the first back press shows it again instead of
            	// leaving; the next back press falls through to the default handling.
            	if(!contextHelper.isABshowing(activity)){
            		if(contextHelper.getSupportActionBar(activity)!=null )
            		{
            			contextHelper.ABshow(activity);
            			return true;
            		}
            	}
    		}
    		
    	}else if(keyCode == 82) busy=true;// menu key
 
    	return super.onKeyUp(keyCode, event);
    }
    
}
