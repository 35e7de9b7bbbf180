package com.alvonor.touchPTT;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import com.google.android.gms.ads.AdView;
import com.roiding.rterm.bean.Host;

import de.welvalor.terminal.vt320;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class mainActivity extends AppCompatActivity implements com.alvonor.GetHttpResponse.MyResultReceiver.Receiver {
	private static int cachedSdkInt = -1;
	private Menu optionsMenu;
	private MenuItem disconnectItem;
	private MenuItem copyMenuItem;
	private Host currentHost;
	TextView titleView;
	private FrameLayout terminalContainer;
	private AdView adView;
	private TerminalView terminalView;
	private int skippedCount;
	protected boolean enable_sk2=false;
	private Handler messageHandler;
	private TimerTask blinkTask;
	private Timer blinkTimer;
	private Handler findUrlHandler;
	private CONTEXT contextHelper;
	private MenuItem abHideItem;
	private MenuItem fbOverflowItem;
	public AlertDialog logindialog;
	protected touchGestureView mGestureView;
	private MenuItem exitMenuItem;
	protected SharedPreferences pref;
	private boolean optionsMenuOpen;
	private mainActivity activity;
	private RelativeLayout favoriteLayout;
	private boolean connectionClosed = false;
	private float sentinelValue = 987987;
	public ArrayList<String> currentUrls = new ArrayList<String>();
	private int counter=0;
	protected boolean killme=false;
	protected boolean connected =false;
	protected boolean redraw=false;
	private boolean disconnected=false;
	private boolean finishOnError=false;
	protected int sk2_c=0;
	protected boolean enable_Immersive =false;
	private ArrayList normalSymbols = new ArrayList();
	private boolean isLoading=false;
	private float baseSpacing = 3; //space around key
	private LinkedList inputQueue = new LinkedList();
	private LinkedList activeDownloads = new LinkedList();
	private LinkedList finishedDownloads = new LinkedList();

	@Override
	public void onStart() {
		super.onStart();
		log("mainActivity", "onStart called");
		if (isFinishing()) return;
		finishOnError = false;
		if (sdkint() >= 5)
			contextHelper.overridePendingTransition(this,R.anim.noanim,R.anim.noanim);
		if (pref.getBoolean("settings_ab_disable", false) == true)
			contextHelper.ABhide(activity);
		else if (pref.getBoolean("settings_ab_onstart_hidemenu", false) == true)
			contextHelper.ABhide(activity);
		else
			contextHelper.ABshow(activity);
		cleanCache();
		messageHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 2468) {
					startQueuedDownloads();
					long curr = System.currentTimeMillis();
					if (mGestureView.desctime != 0 && curr - mGestureView.desctime > 1500) {
						mGestureView.cleardesc();
						mGestureView.desctime = 0;
					}
					if (mGestureView.showsk == true) {
						if (!enable_sk2 || sk2_c > 2) {
							mGestureView.clearskaera();
							if (enable_sk2) sk2_c=0;
							mGestureView.showsk = false;
						} else sk2_c++;
					}

					if (getCurrentTerminalView() !=null){
						if (getCurrentTerminalView().ctrlPressed){
							if (!mGestureView.showctrl)mGestureView.drawCtrlText();
						}else {
							if (mGestureView.showctrl)mGestureView.clearCtrl();
						}
					}
				}

				super.handleMessage(msg);
			}
		};
		blinkTask = new TimerTask() {
			public void run() {
				Message msg = Message.obtain();
				msg.what = 2468;
				messageHandler.sendMessage(msg);
			}
		};
		blinkTimer = new Timer(false);
		blinkTimer.schedule(blinkTask, 1000, 200);

		findUrlHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 331:
					findptturlq1();
					break;
				case 332:
					findptturlq2();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		updateLayoutMetrics();
		if ( pref.getBoolean("terminal_failhost", false)){
		} else {
		currentHost = new Host();

		currentHost.setName("touchPTT");
		currentHost.setProtocal(pref.getString("settings_homepage_protocal",
				"SSH").trim());
		currentHost.setEncoding(pref.getString("settings_homepage_encoding",
				"").trim());
		currentHost.setHost(pref.getString("settings_homepage_host", "")
				.trim());
		int port2;
		try {
			port2 = Integer.parseInt(pref
					.getString("settings_homepage_port", "22"));
		} catch (Exception e) {
			port2 = 23;
		}
		currentHost.setPort(port2);
		currentHost.setUser(pref.getString("settings_autologin_script_name", ""));
		currentHost.setPass(pref.getString("settings_autologin_script_pass", ""));
		currentHost.setId(Long.parseLong(pref.getString("settings_homepage_ids", "0")));
		currentHost.setArticlemode(pref.getString("settings_adv_homepage_Article_mode_script", getString(R.string.adv_homepage_Article_mode_script)));
		currentHost.setArticlebottom(pref.getString("settings_adv_homepage_Article_bottom_script", getString(R.string.adv_homepage_Article_bottom_script)));
		currentHost.setArticletop(pref.getString("settings_adv_homepage_Article_top_script", getString(R.string.adv_homepage_Article_top_script)));
		
		currentHost.setAutologinname(pref.getString("settings_adv_autologin_script_name", getString(R.string.adv_autologin_script_name)));
		currentHost.setAutologinpass(pref.getString("settings_adv_autologin_script_pass", getString(R.string.adv_autologin_script_pass)));
		currentHost.setAutologinduplicate(pref.getString("settings_adv_autologin_script_duplicate", getString(R.string.adv_autologin_script_duplicate)));
		currentHost.setAutologinanykey(pref.getString("settings_adv_autologin_script_anykey", getString(R.string.adv_autologin_script_anykey)));
		currentHost.setAutologinstop(pref.getString("settings_adv_autologin_script_stopscript", getString(R.string.adv_autologin_script_stopscript)));
		currentHost.setAutologin(pref.getBoolean("settings_enable_autologin", false));

		if (TerminalView.isMyServiceRunning(activity))
			connected = true;
		else
			connected = false;
		log("login", "connected "+connected+" "+touchPTTService.autologin);
		if (getCurrentTerminalView() == null) {
			try {
				if (connected) {
					redraw = true;
				}
				TerminalView view = new TerminalView(this, null);
				view.mainactivity=this;view.startConnection(currentHost);
				terminalView = view;
			} catch (Exception e) {
				e.printStackTrace();
				disconnect(e, 15);
			}
		}

		refreshView();
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		log("mainActivity", "onStop called");
		removeAdView(false);
		finishOnError = true;
		inputQueue.clear();
		activeDownloads.clear();
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		toggleReadAhead(true);
		toggleSymbolPanel(true);
		cleanCache();
		if (logindialog!= null && logindialog.isShowing() ){ logindialog.dismiss();
			if ( terminalView != null ) terminalView.requestFocus();
		}
		if (getCurrentTerminalView() != null) {
			try {
				FileOutputStream out = openFileOutput("currentview", 0);
				terminalView.bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
				
				String tmp="";
				if (sdkint()>4)tmp= Uri.fromFile(mainActivity.this.getFileStreamPath("currentview")).toString(); else tmp= mainActivity.this.getFileStreamPath("currentview").getAbsolutePath();
				pref.edit().putString("currentview",tmp).commit();
				log("mainActivity", "currentview path "+tmp);
						
			} catch (Exception e) {
				e.printStackTrace();
			}
			terminalContainer.removeView(getCurrentTerminalView());
		}
		if ( !connectionClosed && getCurrentTerminalView() ==null){
			Toast.makeText(this, R.string.terminal_connectclose, Toast.LENGTH_SHORT).show();
		}
		System.gc();
	}
	public void pressCustomKey(String key, boolean asSpecialKey) {
		log("mainActivity", "pressCustomKey(String)");
		Matcher scrollLeftMatcher;
		Matcher scrollRightMatcher;
		boolean scrollLeft;
		try {
			if (IsSpecKeyCode(key) && asSpecialKey) {
				if (">00~".equals(key)) {
					pressKey(19);
				} else if (">01~".equals(key)) {
					pressKey(20);
				} else if (">02~".equals(key)) {
					pressKey(21);
				} else if (">03~".equals(key)) {
					pressKey(22);
				} else if (">04~".equals(key)) {
					pressKey(new byte[]{});
				} else if (">05~".equals(key)) {
					pressKey(new byte[]{});
				} else if (">06~".equals(key)) {
					pressKey(new byte[]{});
				} else if (">07~".equals(key)) {
					pressKey(new byte[]{});
				} else if (">08~".equals(key)) {
					pressKey(new byte[]{});
				} else if (">09~".equals(key)) {
					pressKey(new byte[]{});
				} else if (">10~".equals(key)) {
					pressKey('\t');
				} else if (">11~".equals(key)) {
					pressKey(new byte[]{});
				} else if (">12~".equals(key)) {
					pressKey(66);
				} else if (">13~".equals(key)) {
					pressKey(62);
				} else if (">14~".equals(key)) {
					pressKey(new byte[]{});
				} else if (">15~".equals(key)) {
					pressMetaKey(114);
				} else if (">94~".equals(key)) {
					if (sdkint() < 19) openOptionsMenu();
					else optionsMenuOpen = false;
					optionsMenu.performIdentifierAction(R.id.terminal_tools, 0);
				} else if (">95~".equals(key)) {
					if (sdkint() < 19) openOptionsMenu();
					optionsMenu.performIdentifierAction(R.id.terminal_openurls, 0);
				} else if (">96~".equals(key)) {
					mGestureView.switchmagnifier();
				} else if (">97~".equals(key)) {
					changeFunctionKeyGalleryDisplay();
				} else if (">98~".equals(key)) {
					toggleinput();
				} else if (">99~".equals(key)) {
					openOptionsMenu();
				} else if (">93~".equals(key)) {
					findptturl();
				} else if (">92~".equals(key)) {
					toggleReadAhead(false);
				} else if (">91~".equals(key)) {
					toggleSymbolPanel(false);
				}
				return;
			}
			getCurrentTerminalView().ctrlPressed = false;
			String text = key.replace('\n', '\r');
			scrollLeftMatcher = Pattern.compile("", 64).matcher(text);
			scrollRightMatcher = Pattern.compile("", 64).matcher(text);
			scrollLeft = scrollLeftMatcher.find();
			if (!scrollLeft && !scrollRightMatcher.find()) {
				// '^' turns the next character into a control key
				boolean ctrlNext = false;
				for (char c : text.toCharArray()) {
					if (c == '^') {
						pressMetaKey(114);
						ctrlNext = true;
					} else {
						if (ctrlNext) {
							char lower = String.valueOf(c).toLowerCase().charAt(0);
							pressKey(TerminalView.DEFAULT_KEYMAP.getEvents(new char[]{lower})[0].getKeyCode());
						} else
							pressKey(c);
						ctrlNext = false;
					}
				}
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			disconnect(e, 9);
			return;
		}
		try {
			if (scrollLeft) {
				log("mainActivity", scrollLeftMatcher.group(1));
				int percent = Integer.parseInt(scrollLeftMatcher.group(1));
				int displaywidth = mGestureView.displaywidth;
				int step = displaywidth * percent / 100;
				TerminalView view = getCurrentTerminalView();
				int offsetW = view.offsetW;
				int offsetWs = view.offsetWs;
				if (offsetW + offsetWs < -step) {
					view.offsetWs = offsetWs + step;
					view.fullRedraw();
				} else if (offsetW + offsetWs < 0) {
					view.offsetWs = offsetWs - (offsetW + offsetWs);
					view.fullRedraw();
				}
				log("mainActivity", percent + " " + step + " " + view.offsetWs + " " + view.offsetW + " " + displaywidth);
			} else {
				log("mainActivity", scrollRightMatcher.group(1));
				int percent = Integer.parseInt(scrollRightMatcher.group(1));
				int displaywidth = mGestureView.displaywidth;
				int step = displaywidth * percent / 100;
				TerminalView view = getCurrentTerminalView();
				int screenWidth = view.SCREEN_WIDTH;
				int offsetW = view.offsetW;
				int offsetWs = view.offsetWs;
				if (screenWidth + offsetW + offsetWs - step > displaywidth) {
					view.offsetWs = offsetWs - step;
					view.fullRedraw();
				} else if (screenWidth + offsetW + offsetWs > mGestureView.displaywidth) {
					view.offsetWs = offsetWs - (screenWidth + offsetW + offsetWs - displaywidth);
					view.fullRedraw();
				}
				log("mainActivity", percent + " " + step + " " + view.offsetWs + " " + view.offsetW + " " + displaywidth);
			}
		} catch (Exception e) {
		}
	}
	public void pressKey(String text) {
		log("mainActivity", "pressKey(String)");
		try {
			terminalView.write(text.getBytes(terminalView.host.getEncoding()));
		} catch (Exception e) {
			e.printStackTrace();
			disconnect(e, 10);
		}
	}
	public void pressMetaKey(int keyCode) {
		log("mainActivity", "pressMetaKey=" + keyCode);
		try {
			terminalView.processSpecialChar(keyCode, 65, false);
		} catch (Exception e) {
			e.printStackTrace();
			disconnect(e, 12);
		}
	}
	protected void readahead() {
		if (isPicViewShowing() == true) {
			log("mainActivity", "pic show ! no readahead!");
			return;
		}
		log("mainActivity", "readahead() " + currentUrls.size() + " urls");
		newlastdate();
		skippedCount = 0;
		inputQueue.clear();
		showABTitle(false);
		
		int p=0;
		for (String lastUrl : currentUrls) {
			addTitleView(lastUrl,p);
			addPicture(lastUrl, false, lastUrl, false, true ,p+"");
			p++;
		}
		showABTitle(false);
		return;
	}
	public void reconnect() {
		if (terminalView != null) {
			disconnected = false;
			if (copyMenuItem != null)
				copyMenuItem.setVisible(true);
			if (disconnectItem != null)
				disconnectItem.setVisible(false);
			if (TerminalView.isMyServiceRunning(activity))return;
			
			if (terminalView.receiver != null) {
				try {
					unregisterReceiver(terminalView.receiver);
				} catch (Exception e) {
				}
			}
			((vt320) terminalView.buffer).reset();
			killme = false;
			try {
				Host tmp = terminalView.host;
				TerminalView view = new TerminalView(this, null);view.mainactivity=this;
				view.startConnection(tmp);
				terminalView = view;
			} catch (Exception e) {
				disconnect(e, 14);
			}
			refreshView();
		}
	}
	public void refreshView() {
		try {
			showView(0);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			close(e);// out of memory error handle
		} catch (Exception e) {
			e.printStackTrace();
			close(e, 1);// exit by refresh error
		}
	}
	@SuppressLint("NewApi")
	public void setImmersiveModeEnabled(boolean enable) {
		if (enable_Immersive && sdkint() >= 19) {
	        if (android.os.Build.VERSION.SDK_INT >= 30) {
	            WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
	            windowInsetsController.setSystemBarsBehavior( WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);// Configure the behavior of the hidden system bars.	        
	            if (enable) {
	                windowInsetsController.hide( WindowInsetsCompat.Type.navigationBars());
	            }else {
	                windowInsetsController.show( WindowInsetsCompat.Type.navigationBars());
	            } 
	        	return;
	        }
			int newUiOptions = activity.getWindow()
					.getDecorView().getSystemUiVisibility();
			if (sdkint() >= 14) {
				// Navigation bar hiding
				if (enable) {
					newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				} else {
					newUiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				}
			}

			if (pref.getBoolean("settings_show_statusbar", false) == false
					&& sdkint() >= 16) {
				if (enable) {
					// Systembar hiding (available since Android 4.1)
					newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
				} else {
					newUiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
				}
			}

			if (sdkint() >= 19) {
				// Sticky immersive mode
				if (enable) {
					newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				} else {
					newUiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				}
			}

			activity.getWindow().getDecorView()
					.setSystemUiVisibility(newUiOptions);
		}
	}
	@SuppressLint("NewApi")
	protected void showABTitle(boolean error) {
		if (contextHelper.getSupportActionBar(activity) != null) {
			if (currentUrls.size() == 0) {
				contextHelper.ABTitleHide(activity);
			} else {
				contextHelper.ABTitleShow(activity);
				if (!isPicViewShowing()) {
					if (skippedCount <= countPicViews())
						skippedCount = countPicViews();
					if (skippedCount > currentUrls.size())
						skippedCount = currentUrls.size();
					if (error) {
						titleView.setText("< " + currentUrls.size());
					} else {
						int size = currentUrls.size();
						int done = skippedCount;
						if (size == done) {
							// urls listed twice are counted once
							int duplicates = 0;
							for (String url : currentUrls) {
								int matches = 0;
								for (String other : currentUrls) {
									if (url.equals(other))
										matches++;
								}
								if (matches == 2)
									duplicates++;
							}
							int unique = done - duplicates / 2;
							titleView.setText("< " + unique + "/" + unique);
						} else if (inputQueue.size() <= 0 && finishedDownloads.size() <= 0) {
							titleView.setText("< " + skippedCount + "/" + skippedCount);
						} else {
							titleView.setText("< " + skippedCount + "/" + currentUrls.size());
						}
					}
				} else {
					int shown = countPicViews();
					if (inputQueue.size() <= 0 && finishedDownloads.size() <= 0) {
						titleView.setText(shown + "/" + shown);
					} else {
						titleView.setText(shown + "/" + currentUrls.size());
					}
				}
			}
		}
	}
}
