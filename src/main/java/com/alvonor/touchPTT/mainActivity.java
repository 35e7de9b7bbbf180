package com.alvonor.touchPTT;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import com.alvonor.GetHttpResponse.GetHttpResponseServer;
import com.alvonor.GetHttpResponse.MyResultReceiver;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.common.base.Strings;
import com.roiding.rterm.bean.FunctionButton;
import com.roiding.rterm.bean.Host;
import com.roiding.rterm.util.ChineseUtils;
import com.roiding.rterm.util.DBUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import de.welvalor.terminal.vt320;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding one terminal view plus its modal dialogs. Each dialog is kept in a field so its
 * show method can refuse to open a second copy while the first is still showing.
 */
// Main terminal activity: settings fields, the close handler and gesture types, and the
// sensor and layout listeners used for flip gestures, sensor panning and keyboard tracking.
public class mainActivity extends AppCompatActivity implements com.alvonor.GetHttpResponse.MyResultReceiver.Receiver {

	protected boolean sizechange=false;
	protected  boolean writed=true;
	protected  boolean iddqd=false;//enables sensor-driven horizontal panning

    private boolean flipEnabled=false;//enables flip gestures from the orientation sensor
    protected int mzoom=26;
    protected boolean enable_font=false;
    protected String font_path="yourfont.ttf";
    protected Typeface defaultTypeface=Typeface.MONOSPACE;
    protected boolean cursor_line=false;
    protected boolean mcursor_line=true;
    protected boolean autozoomin=false;
    protected boolean volumedown_fn=false;

    protected boolean connected=false;

	protected boolean redraw=false;
	protected String ar_SO="S";

    private boolean disconnected=false;
    protected boolean firsttoast=false;
    private boolean finishOnError=false;
    protected boolean enable_edge_key=true;
    protected int sk2_c=0;

    protected boolean enable_menu_openptturl=false;
    protected HashMap<Integer,String> sk2_descMap=new HashMap<Integer, String>();

    private boolean paused=false;
    private int maxWidth=320;
    private int maxHeight=480;
    private int baseTextSize=48;
    private float scaledDensity=1.0f;
    protected boolean enable_readahead=false;

    private boolean hideMenuEnabled=false;

    private boolean hideMenuFeedback=false;

    private boolean hideMenuOpenUrl=false;
    private boolean hideMenuKeyboard=false;
    private boolean debugMoreMenu=false;
    private boolean abDisabled=false;
    protected boolean enable_Immersive=false;

    protected boolean enable_LGJfont=true;
    protected boolean enable_Symbol_compact=false;
    private ArrayList symbolItems=new ArrayList();
    private ArrayList normalSymbols=new ArrayList();
    private ArrayList allSymbolItems=new ArrayList();
    private ArrayList recentSymbols=new ArrayList();
    protected HashMap<Integer, Integer> symbolsuao=new HashMap<Integer, Integer> ();
    private boolean closeSymbolsOnPick=true;
    private boolean symbolToast=false;
    private boolean anyUrlEnabled=true;
    private boolean animRefreshPending=false;

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        private int previousKeyboardHeight = 0;

		@Override
        public void onGlobalLayout() {

			// Layout passes can arrive before the terminal view exists; nothing is measured then,
			// and previousKeyboardHeight stays unchanged.
			if(terminalView==null) return;
            // 1. get the visible display frame
            Rect keyboardRect = new Rect();
            terminalView.getWindowVisibleDisplayFrame(keyboardRect);

            // 2. get screen height
            int screenHeight = terminalView.getRootView().getHeight();
            // 3. keyboard height is what the visible frame leaves uncovered at the bottom
            int keyboardHeight = screenHeight - keyboardRect.bottom;
            // The static keyboardh is overwritten on every layout pass, so it is 0 or small when
            // no keyboard is shown.
            keyboardh=keyboardHeight;
            // 4. a difference of more than 15% of the screen height counts as an opened keyboard
            if (keyboardHeight > screenHeight * 0.15 && previousKeyboardHeight==0) {

                log("mainActivity", "keyboard is opened");
                terminalView.getFocusedRect(terminalView.FocusedRect);
                terminalView.requestRectangleOnScreen(terminalView.FocusedRect,true);

            }else{
            	// Any later layout change after the keyboard was showing, whether it is resized or
            	// closed, scrolls the focused rectangle back into view.
            	if(previousKeyboardHeight>0){
            		terminalView.getFocusedRect(terminalView.FocusedRect);
                    terminalView.requestRectangleOnScreen(terminalView.FocusedRect,true);
            	}

            }

            previousKeyboardHeight = keyboardHeight;
        }
    };
    private CRC32 crc=null;
        protected String ar_width="";
        protected String ar_height="";
        protected boolean ar_center=true;
        protected float ar_fixed=1.65f;
        public final static boolean LOG = false;
		/**
		 * keyboardh is static, so the last measured height is shared across instances of this
		 * activity.
		 */
		protected static int keyboardh=0;
        private Button inputButton;
        private EditText inputEdit;
        private AlertDialog closeDialog,
                            deleteHostDialog,
                            pasteDialog,
                            urlDialog,
                            copyUrlsDialog,
                            lowKeyCodeDialog,
        					siteHistoryDialog,
        					newConnectDialog;
        public AlertDialog logindialog;
        protected int sk2_allxline;
        protected int sk2_allyline;
        protected double[] sk2_x;
        protected double[] sk2_y;

        private static final LinearLayout.LayoutParams  FILL_PARENT = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        private static final LinearLayout.LayoutParams FILL_WRAP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        private static final RelativeLayout.LayoutParams ABS_CENTER = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        /**
         * pendingIndex is static, so its value is shared by every instance of this activity; -1 is
         * its starting value.
         */
        private static int pendingIndex = -1;
        /**
         * 300*1024 = 307200 bytes.
         */
        public static final long anyurlloadsize=300*1024;
         private int gridColumns=10;

         TextView titleView;
         private TextView infoView;

         protected static final int DIALOG_INPUT_HELP = 0;

         private boolean abHideMenuChecked=false;

         class CloseHandler extends Handler {

             @Override
             public void handleMessage(Message msg) {
                 // msg.obj is cast to Exception, so any message delivered here must carry an
                 // Exception or null.
                 Exception e = (Exception) msg.obj;
                 // Every message this handler receives ends in close with mode 2, whatever its
                 // what value is.
                 close(e, 2);
             }

             public void postError(Exception e) {
                 // Messages with what 0 are cleared before the error is queued; the error itself
                 // is sent with what -1.
                 removeMessages(0);
                 obtainMessage(-1, e).sendToTarget();
             }

         }

        private CloseHandler closeHandler;
        private Menu optionsMenu;
        private MenuItem abOpenUrlMenuItem;
        private MenuItem abHideMenuItem;
        private MenuItem abHideItem;
        private MenuItem abFeedbackMenuItem;
        private MenuItem abSymbolMenuItem;
        private MenuItem abKeyboardMenuItem;
        private MenuItem moreMenuItem;
        private MenuItem reconnectMenuItem;
        private MenuItem symbolOverflowItem;
        private Handler messageHandler;
        private TimerTask blinkTask;
        private Timer blinkTimer;
        private Handler keepAliveHandler;
        private TimerTask urlPollTask;
        private Timer keepAliveTimer;

		private boolean rotationFailed;

    		private String customKeyOne;
			private String customKeyTwo;
			private String customKeyFour;

private String customKeyThree;

        private boolean adEnabled;

		private String adKeyword;

		private StickyGridHeadersGridView symbolGrid;
		private StickyGridAdapter symbolAdapter;

		private int retryCount=0;
		protected touchGestureView mGestureView;
		protected PowerManager.WakeLock m_wake_lock;
	    private AdView adView;
	    private DBUtils dbUtils;
	    private SensorManager sensorManager;
	    private ActionBarHelper contextHelper=null;
	    private Host currentHost;
	    private mainActivity thisActivity;
   	    public ClipboardManager cm;
		private boolean debugEnabled=false;
		private float azimuth;
		private float pitch;
		private float roll;
		protected SharedPreferences pref;

	    protected Integer orientation;

	    protected char sckey_fu='u';
	    protected char sckey_fd='d';

	    protected char sckey_lt='[';
	    protected char sckey_mt='H';
	    protected char sckey_rt='u';

	    protected char sckey_lm='L';
	    protected char sckey_mm='e';
	    protected char sckey_rm='S';

	    protected char sckey_lb=']';
	    protected char sckey_mb='E';
	    protected char sckey_rb='d';

	    protected char sckey_su='u';
	    protected char sckey_sd='d';

	    protected char sckey_sl='X';
	    protected char sckey_sr='y';

	    protected char sckey_et='n';
	    protected char sckey_eb='n';

	    protected char sckey_el='p';
	    protected char sckey_er='6';

		private LinearLayout picListLayout;

	    // 987987 marks a reading that has not been taken yet
	    private float lastAzimuth=987987;
	    private float lastRoll=987987;
	    private float lastPitch=987987;
	    private float lastYawFiltered=987987;
	    private long lastFlipTime=0;
	    private long lastPanTime=0;
    	public Map<String, Gesture> gestureMap = new HashMap<String,Gesture>();
    	public ArrayList<String> currentAIDs=new ArrayList<String>();
		public HashMap<String, Spannable> currentUrlcs=new HashMap<String,Spannable>() ;
public ArrayList<String> currentAPPUrls=new ArrayList<String>();

		private int requestCount=0;

	    protected long fliptime = 900;
	    protected int slowdowntime = 300;

	    protected int setfulltimes = 0;
	    protected float flipsens = 3f;

	    protected float sksize = 0.18f;

	    protected float readingsens = 1f;
	    protected float pagesens = 8f;
	    protected boolean readinginv = true;
	    protected boolean rowjump = true;
	    protected boolean killme = false;

        protected boolean newtask=false;

        protected boolean inputON=false;
        protected boolean prefshowsk=false;
        private MenuItem disconnectMenuItem;

	    private float[] gravityValues = new float[3];
	    private float[] magnetValues = new float[3];
	    private float[] orientationValues = new float[3];

	    private float[] rotationMatrix = new float[9];
	    private float[] remappedMatrix = new float[9];
	    private int urlPollTicks=0;
	    /**
	     * urlCursorRow starts at the bottom row of the terminal (TERM_HEIGHT - 1).
	     */
	    private int urlCursorRow=TerminalView.TERM_HEIGHT - 1;

	    private LinearLayout symbolPanel;
private LinearLayout picRightLayout;

private LinearLayout picViewer;
	    private RelativeLayout picLeftLayout;
	    private RelativeLayout rootLayout;
	    private FrameLayout terminalContainer;
		private LinearLayout adContainer;
	    private RelativeLayout symbolLeftLayout;
	    private Gallery functionGallery;
		private boolean menuVisible=false;
		public HashMap<String, String> keycodedesc2 = new HashMap<String, String>();
		public HashMap<String, String> keycodespec = new HashMap<String, String>();
		public HashMap<Integer, String> keycodes = new HashMap<Integer,String>();

		/**
		 * keycode is not set by the constructor and stays null until it is assigned.
		 */
		public class Gesture {
			  public Gesture(String type, String desc){
			    this.type = type;
			    this.desc = desc;
			  }
			  public String type;
			  public String desc;
			  public int[] keycode;
			}

		private List functionButtons;

		private MenuItem copyUrlsMenuItem;
		public int blinktime=1;
		private int urlCursorRowBackup;
		private MenuItem chooseHostMenuItem;
		private MenuItem importSettingsMenuItem;
		private LinearLayout.LayoutParams fullWidthParams ;
		private LinearLayout.LayoutParams fullLayoutParams;
		private LinearLayout.LayoutParams buttonParams;
		private LinearLayout.LayoutParams bottomParams;
		private String[] gestureKeys;
		private String[] gestureDescs;
		protected String Articlebottom;
		protected String Articletop;
		protected String Articlemode;

	    // flips pages when the device is tilted forward or backward
	    private final SensorEventListener gestureSensorListener = new SensorEventListener() {

	        @Override
	        public void onSensorChanged(SensorEvent event) {
	            int type = event.sensor.getType();
	            boolean flipped = false;
	            boolean up = true;
	            // Both listeners write the same gravity, magnet and orientation arrays, so
	            // readings from either listener feed the other's next calculation.
	            if (type != Sensor.TYPE_ACCELEROMETER) {
	                if (type != Sensor.TYPE_MAGNETIC_FIELD) {
	                    return;
	                }
	                for (int i = 0; i < 3; i++) {
	                    magnetValues[i] = event.values[i];
	                }
	            } else {
	                System.arraycopy(event.values, 0, gravityValues, 0, 3);
	            }
	            // getRotationMatrix needs both gravity and magnetic data; until both arrays hold
	            // usable readings it returns false and orientationValues keeps its previous
	            // contents.
	            if (SensorManager.getRotationMatrix(rotationMatrix, null, gravityValues, magnetValues)) {
	                // Remapping X and Z measures orientation for a device held upright facing the
	                // user, rather than lying flat.
	                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
	                SensorManager.getOrientation(remappedMatrix, orientationValues);
	                updateOrientation();
	            } else {
	                markRotationFailed();
	            }
	            long now = System.currentTimeMillis();
	            if (flipEnabled) {
	                float azimuthValue = orientationValues[0];
	                float rollValue = orientationValues[2];
	                // Pitch is multiplied by 10 so that the 0.5 dead band and flipsens are
	                // compared in tenths of a radian.
	                float pitchValue = orientationValues[1] * 10f;
	                // The 987987 sentinel is replaced by the first real reading, so the first
	                // event never produces a delta from the sentinel.
	                if (lastAzimuth == 987987f) {
	                    lastAzimuth = azimuthValue;
	                }
	                if (lastRoll == 987987f) {
	                    lastRoll = rollValue;
	                }
	                if (lastPitch == 987987f) {
	                    lastPitch = pitchValue;
	                }
	                // The elapsed check is taken before lastFlipTime is seeded, so the very first
	                // flip after startup is still allowed when the clock is past fliptime.
	                boolean timeElapsed = now - lastFlipTime > fliptime;
	                if (lastFlipTime == 0) {
	                    lastFlipTime = now;
	                }
	                // Pitch changes under 0.5 (pitch is scaled by 10, so about 0.05 rad) return
	                // early without updating the last values, so slow drift accumulates until it
	                // crosses flipsens and then counts as one tilt.
	                if (Math.abs(pitchValue - lastPitch) < 0.5) {
	                    return;
	                }
	                // A tilt counts as a flip only when the scaled pitch moved more than flipsens
	                // since the last stored reading; with flipsens 3 that is about 0.3 rad.
	                if (Math.abs(pitchValue - lastPitch) > flipsens) {
	                    // A falling pitch means tilting forward, which sends the "up" key; a
	                    // rising pitch sends the "down" key.
	                    up = pitchValue < lastPitch;
	                    flipped = true;
	                }
	                // Flips closer together than fliptime milliseconds (900 by default) are
	                // dropped, but the last readings are still updated below so the next flip is
	                // measured from here.
	                if (timeElapsed && flipped) {
	                    lastFlipTime = now;
	                    if (up) {
	                        mGestureView.mOnGestureListener.onGestureEvent(Character.toString(sckey_fu));
	                    } else {
	                        mGestureView.mOnGestureListener.onGestureEvent(Character.toString(sckey_fd));
	                    }
	                }
	                lastAzimuth = azimuthValue;
	                lastPitch = pitchValue;
	                lastRoll = rollValue;
	            }
	        }

	        @Override
	        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	    };

	    // pans the terminal sideways when the device is turned left or right
	    private final SensorEventListener orientationListener = new SensorEventListener() {

	        @Override
	        public void onSensorChanged(SensorEvent event) {
	            int type = event.sensor.getType();
	            if (type != Sensor.TYPE_ACCELEROMETER) {
	                if (type != Sensor.TYPE_MAGNETIC_FIELD) {
	                    return;
	                }
	                for (int i = 0; i < 3; i++) {
	                    magnetValues[i] = event.values[i];
	                }
	            } else {
	                System.arraycopy(event.values, 0, gravityValues, 0, 3);
	            }
	            if (SensorManager.getRotationMatrix(rotationMatrix, null, gravityValues, magnetValues)) {
	                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
	                SensorManager.getOrientation(remappedMatrix, orientationValues);
	                updateOrientation();
	            } else {
	                markRotationFailed();
	            }
	            if (iddqd) {
	                long now = System.currentTimeMillis();
	                float azimuthValue = orientationValues[0];
	                if (lastYawFiltered == 987987f) {
	                    lastYawFiltered = azimuthValue;
	                }
	                // The baseline is not moved after a pan step, so holding the device turned
	                // keeps panning every 250 ms until an edge is reached.
	                float delta = lastYawFiltered - azimuthValue;
	                // Panning is throttled to one step per 250 ms, and the timestamp is updated
	                // even when no step is taken.
	                if (now - lastPanTime > 250L) {
	                    int displaywidth = mGestureView.displaywidth;
	                    // azimuth wrapped around +-pi: restart from the new reading
	                    if (delta > 4f && lastYawFiltered > 0f && azimuthValue < 0f) {
	                        lastYawFiltered = azimuthValue;
	                    } else if (delta < -4f && lastYawFiltered < 0f && azimuthValue > 0f) {
	                        lastYawFiltered = azimuthValue;
	                    } else {
	                        double change = delta;
	                        // A turn of more than 0.15 rad one way shifts the view right by up to
	                        // 50 px; the offset is clamped so offsetW + offsetWs never goes above
	                        // 0.
	                        if (change > 0.15) {
	                            log("mainActivity", lastYawFiltered - azimuthValue + " + " + delta);
	                            TerminalView currentTerminalView = getCurrentTerminalView();
	                            int offsetW = currentTerminalView.offsetW;
	                            int offsetWs = currentTerminalView.offsetWs;
	                            // Example: offsetW + offsetWs = -120 becomes -70; at -30 offsetWs
	                            // is raised by 30 so the sum becomes exactly 0.
	                            if (offsetW + offsetWs < -50) {
	                                offsetWs += 50;
	                                currentTerminalView.offsetWs = offsetWs;
	                                currentTerminalView.fullRedraw();
	                            } else if (offsetW + offsetWs < 0) {
	                                currentTerminalView.offsetWs = offsetWs - (offsetW + offsetWs);
	                                currentTerminalView.fullRedraw();
	                            }
	                        } else if (change < -0.15) {
	                            TerminalView currentTerminalView = getCurrentTerminalView();
	                            int screenWidth = currentTerminalView.SCREEN_WIDTH;
	                            int offsetW = currentTerminalView.offsetW;
	                            int offsetWs = currentTerminalView.offsetWs;
	                            // Shifting left stops when the right edge, screenWidth + offsetW +
	                            // offsetWs, would pass inside displaywidth; the last step is
	                            // clamped to end exactly at displaywidth.
	                            if (screenWidth + offsetW + offsetWs - 50 > displaywidth) {
	                                offsetWs -= 50;
	                                currentTerminalView.offsetWs = offsetWs;
	                                currentTerminalView.fullRedraw();
	                            } else if (screenWidth + offsetW + offsetWs > mGestureView.displaywidth) {
	                                currentTerminalView.offsetWs = offsetWs - (screenWidth + offsetW + offsetWs - displaywidth);
	                                currentTerminalView.fullRedraw();
	                            }
	                        }
	                    }
	                    lastPanTime = now;
	                }
	            } else {
	                // While panning is off, the baseline follows the current azimuth, so enabling
	                // it does not cause a sudden jump.
	                lastYawFiltered = orientationValues[0];
	            }
	        }

	        @Override
	        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	    };
	    private boolean sensorsActive=false;
	    public long lastdatedir=0;
	    private float aspectRatio=0.21f;
	    private LinkedList inputQueue=new LinkedList();
	    private LinkedList activeDownloads=new LinkedList();
	    private LinkedList finishedDownloads=new LinkedList();
		private boolean adLoaded=false;
		private boolean adsAllowed=true;
		private String lastBoardName="";

	/**
	 * The activity passed as Context and receiver in every request built below.
	 */
	private mainActivity activity;
	private float sentinelValue = (float) 987987.0;
	private int skippedCount;
	private MenuItem fbOverflowItem;

	/**
	 * Starts at 3 and is raised by one on each fast dispatch.
	 */
	private float downloadCredit = 3.0f;

	/**
	 * Routes one link to a handler, checked in this order: local cache, host-page cache, short
	 * links, then per-site rules, then a plain image load. The first matching branch wins, so a
	 * new site rule must go above any broader rule that would also match its URLs. Every network
	 * branch sends a GetHttpResponseServer intent through addToQueue; the result comes back to
	 * this activity as the Receiver.
	 */
	private void dispatchUrl(String qurl, boolean notry, String turl,
			boolean fastdl, boolean downloadOnly, String desc,
			boolean allowOpenHost, boolean nodate, String uindex) {
		log("mainActivity", "parseurl "+ downloadOnly+" "+qurl+" < "+turl+" desc "+desc);
		String qlcs = getUrlExtension(qurl);
		PicViewLL pv;
		// Each fast download raises downloadCredit by one, including the recursive gif/gifv call
		// below.
		if (fastdl) downloadCredit++;

		// A cache hit on the page URL shows the stored result at once, with no network request.
		if (CacheDBContentProvider.isturlcache(activity, turl)) {

			// In download-only mode nothing is shown unless a picture view is already up. Such
			// links only raise skippedCount.
			if (downloadOnly && !isPicViewShowing()) {
				skippedCount++;
				return;
			}
			pv = makePicView(qurl, turl, desc, false, 0);
			// Descriptions are cached under an "ext:" key. The page URL is tried first, then the
			// link itself.
			String picurl = "ext:" + turl;

			String res = CacheDBContentProvider.getcacheturl(activity, turl);
			String ext = CacheDBContentProvider.getcachedescturl(activity,picurl);

			if (ext==null)
				ext = CacheDBContentProvider.getcachedescturl(activity,"ext:"+qurl);

			addPicView(pv, res, turl, uindex, ext);
			log("mainActivity", "add pv "+turl+" ext " +ext);
		} else if (CacheDBContentProvider.ist2urlcache(activity, turl)) {
			if (downloadOnly && !isPicViewShowing()) {
				skippedCount++;
				return;
			}

			openHostSession(qurl, uindex);
		} else if ((qurl.toLowerCase().startsWith("https://tinyurl.com/") && !qurl.equalsIgnoreCase("https://tinyurl.com/"))
				|| (qurl.toLowerCase().startsWith("https://x.co/") && !qurl.equalsIgnoreCase("https://x.co/"))
				|| (qurl.toLowerCase().startsWith("https://t.co/") && !qurl.equalsIgnoreCase("https://t.co/"))
				|| (qurl.toLowerCase().startsWith("https://j.mp/") && !qurl.equalsIgnoreCase("https://j.mp/"))
				|| (qurl.toLowerCase().startsWith("https://tr.im/") && !qurl.equalsIgnoreCase("https://tr.im/"))
				|| (qurl.toLowerCase().startsWith("https://tiny.cc/") && !qurl.equalsIgnoreCase("https://tiny.cc/"))
				|| (qurl.toLowerCase().startsWith("https://on.fb.me/") && !qurl.equalsIgnoreCase("https://on.fb.me/"))
				|| (qurl.toLowerCase().startsWith("https://bit.ly/") && !qurl.equalsIgnoreCase("https://bit.ly/"))
				|| (qurl.toLowerCase().startsWith("https://is.gd/") && !qurl.equalsIgnoreCase("https://is.gd/"))
				|| (qurl.toLowerCase().startsWith("https://goo.gl/") && !qurl.equalsIgnoreCase("https://goo.gl/"))
				|| (qurl.toLowerCase().startsWith("https://iob.imgur.com/") && !qurl.equalsIgnoreCase("https://iob.imgur.com/"))
				|| (qurl.toLowerCase().startsWith("http://iob.imgur.com/") && !qurl.equalsIgnoreCase("http://iob.imgur.com/"))
				|| (qurl.toLowerCase().startsWith("http://goo.gl/") && !qurl.equalsIgnoreCase("http://goo.gl/"))
				|| (qurl.toLowerCase().startsWith("http://bit.ly/") && !qurl.equalsIgnoreCase("http://bit.ly/"))
				|| (qurl.toLowerCase().startsWith("http://bitly.com/") && !qurl.equalsIgnoreCase("http://bitly.com/"))
				|| (qurl.toLowerCase().startsWith("http://0rz.tw/") && !qurl.equalsIgnoreCase("http://0rz.tw/"))
				|| (qurl.toLowerCase().startsWith("http://x.co/") && !qurl.equalsIgnoreCase("http://x.co/"))
				|| (qurl.toLowerCase().startsWith("http://t.co/") && !qurl.equalsIgnoreCase("http://t.co/"))
				|| (qurl.toLowerCase().startsWith("http://j.mp/") && !qurl.equalsIgnoreCase("http://j.mp/"))
				|| (qurl.toLowerCase().startsWith("http://tr.im/") && !qurl.equalsIgnoreCase("http://tr.im/"))
				|| (qurl.toLowerCase().startsWith("http://y.ahoo.it/") && !qurl.equalsIgnoreCase("http://y.ahoo.it/"))
				|| (qurl.toLowerCase().startsWith("http://yhoo.it/") && !qurl.equalsIgnoreCase("http://yhoo.it/"))
				|| (qurl.toLowerCase().startsWith("http://tiny.cc/") && !qurl.equalsIgnoreCase("http://tiny.cc/"))
				|| (qurl.toLowerCase().startsWith("http://is.gd/") && !qurl.equalsIgnoreCase("http://is.gd/"))
				|| (qurl.toLowerCase().startsWith("http://on.fb.me/") && !qurl.equalsIgnoreCase("http://on.fb.me/"))
				|| (qurl.toLowerCase().startsWith("http://tinyurl.com/") && !qurl.equalsIgnoreCase("http://tinyurl.com/"))
				|| (qurl.toLowerCase().startsWith("http://puu.sh/") && !qurl.equalsIgnoreCase("http://puu.sh/")) &&
				(!qurl.toLowerCase().contains(".jpeg")&&!qurl.toLowerCase().contains(".jpg")&&!qurl.toLowerCase().contains(".gif")&&!qurl.toLowerCase().contains(".png")))
		{
			// old platforms fall back to plain http
			if (qurl
					.toLowerCase()
					.startsWith(
							"https://") && sdkint() < android.os.Build.VERSION_CODES.GINGERBREAD) {
				qurl="http://"+qurl.substring(8);
			}

			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);

			// "shorturl" makes the service resolve the short link. The result comes back to this
			// activity.
			intent.putExtra("action", "shorturl");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);

			intent.putExtra("receiver", mReceiver);

			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("downloadonly", downloadOnly);

			addToQueue(intent, fastdl);
		} else if (qurl
				.toLowerCase()
				.startsWith("http://ppt.cc/")
				&& !qurl.equalsIgnoreCase("http://ppt.cc/")
				) {

			if (!qurl
					.toLowerCase().contains("@.jpg")) {
				// The "@.jpg" suffix is added only once, so re-dispatching the same link does not
				// stack it.
				qurl = qurl + "@.jpg";
			}
			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);

			intent.putExtra("action", "loadimage");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("desc", desc);
			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("downloadonly", downloadOnly);
			intent.putExtra("lastdatedir", lastdatedir);
			// Display limits are sent so the service can size the image for this screen.
			intent.putExtra("maxWidth", maxWidth);
			intent.putExtra("maxHeight", maxHeight);
			intent.putExtra("scaledDensity", scaledDensity);
			addToQueue(intent, fastdl);
		} else if ((qurl
				.toLowerCase()
				.startsWith(
						"http://imgur.com/a/")
				&& !qurl.equalsIgnoreCase("http://imgur.com/a/"))
				||
				(qurl.toLowerCase().
						startsWith("https://imgur.com/a/")
						&& !qurl.equalsIgnoreCase("https://imgur.com/a/")
				) ||
				((qurl.toLowerCase().
						startsWith("http://m.imgur.com/a/"))
						&& !qurl.equalsIgnoreCase("http://m.imgur.com/a/")
				) ||
				(qurl.toLowerCase().
						startsWith("https://m.imgur.com/a/")
						&& !qurl.equalsIgnoreCase("https://m.imgur.com/a/")
				)
								||
								((qurl.toLowerCase().
										startsWith("http://i.imgur.com/a/"))
										&& !qurl.equalsIgnoreCase("http://i.imgur.com/a/")
								) ||
								(qurl.toLowerCase().
										startsWith("https://i.imgur.com/a/")
										&& !qurl.equalsIgnoreCase("https://i.imgur.com/a/")
								)
									)
		{
			// imgur album
			try {
				// Removes a trailing ".jpg" (4 characters) so the album id stands alone. The check
				// is case-insensitive here but case-sensitive in the i.imgur blocks below.
				if (qurl.toLowerCase().endsWith(".jpg"))
					qurl = qurl.substring(0, qurl.length()
							- 4);

				// keep only the album id when the path is longer
				if (Uri.parse(qurl).getPathSegments().size()>2) {
					log("mainActivity", "imgura path error? =" + qurl);
					qurl="https://imgur.com/a/"+Uri.parse(qurl).getPathSegments().get(1);
					try {
						log("mainActivity", "imgura new path =" + qurl);
					}catch(Exception e2){}
				}
			}catch(Exception e2){}

			if (qurl.toLowerCase().
					startsWith("http://i.imgur.com/a/")&& !qurl.equalsIgnoreCase("http://i.imgur.com/a/")) {

				qurl = qurl
						.replaceAll("(?i)http://i.imgur.com/",
								"https://imgur.com/");
				if (qurl.endsWith(".jpg"))
					qurl = qurl.substring(0,qurl.length() - 4);
			}

			if (qurl.toLowerCase().
					startsWith("https://i.imgur.com/a/")&& !qurl.equalsIgnoreCase("https://i.imgur.com/a/")) {

				qurl = qurl
						.replaceAll("(?i)https://i.imgur.com/",
								"https://imgur.com/");
				if (qurl.endsWith(".jpg"))
					qurl = qurl.substring(0,qurl.length() - 4);
			}

			if (qurl.toLowerCase().
					startsWith("http://m.imgur.com/a/")&& !qurl.equalsIgnoreCase("http://m.imgur.com/a/")) {

				qurl = qurl
						.replaceAll("(?i)http://m.imgur.com/",
								"https://imgur.com/");
			}

			if (qurl.toLowerCase().
					startsWith("https://m.imgur.com/a/")&& !qurl.equalsIgnoreCase("https://m.imgur.com/a/")) {

				qurl = qurl
						.replaceAll("(?i)https://m.imgur.com/",
								"https://imgur.com/");
			}

			try {
				// The last segment may carry extra ids or an index. Example: "XYZ,abc#2" gives
				// hash "XYZ", which then forms the ajaxalbums JSON URL. On any exception qurl
				// keeps its earlier form.
				String hash = Uri.parse(qurl).getLastPathSegment();
				if (hash.contains(","))
					hash=hash.substring(0, hash.indexOf(","));
				if (hash.contains("#"))
					hash=hash.substring(0, hash.indexOf("#"));
				log("mainActivity","hash="+hash);
				qurl = "https://imgur.com/ajaxalbums/getimages/"+hash+"/hit.json?all=true";
			}catch(Exception e2){}

			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);

			intent.putExtra("action", "imgura");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("downloadonly", downloadOnly);

			addToQueue(intent, fastdl);

		} else if ((qurl
				.toLowerCase()
				.startsWith(
						"http://imgur.com/")
				&& !qurl.equalsIgnoreCase("http://imgur.com/")
				&& !qurl.toLowerCase().startsWith(
				"http://imgur.com/a/"))
				||
				(qurl
						.toLowerCase()
						.startsWith(
								"https://imgur.com/")
						&& !qurl.equalsIgnoreCase("https://imgur.com/")
						&& !qurl.toLowerCase().startsWith(
						"https://imgur.com/a/"))
				||
				(qurl
						.toLowerCase()
						.startsWith(
								"http://m.imgur.com/")
						&& !qurl.equalsIgnoreCase("http://m.imgur.com/")
						&& !qurl.toLowerCase().startsWith(
						"http://m.imgur.com/a/"))
				||
				(qurl
						.toLowerCase()
						.startsWith(
								"https://m.imgur.com/")
						&& !qurl.equalsIgnoreCase("https://m.imgur.com/")
						&& !qurl.toLowerCase().startsWith(
						"https://m.imgur.com/a/"))

		) {//imgur page
			// "id1,id2,...#n" picks the n-th image
			if (qurl.contains(",") && qurl.contains("#")) {
			try {

				// The fragment is a zero-based index into the comma-separated ids. Example:
				// ".../aaa,bbb,ccc#1" gives "bbb". A non-numeric or out-of-range fragment throws,
				// is swallowed, and leaves qurl unchanged.
				String imageId = Uri.parse(qurl)
						.getLastPathSegment().split(",")[Integer
						.parseInt(Uri
								.parse(qurl).getFragment())];
				log("mainActivity", imageId);
				qurl = "https://imgur.com/" + imageId;
			}catch(Exception e2){}
			}


			if (qurl.toLowerCase().startsWith(
					"http://m.imgur.com/")&& !qurl.equalsIgnoreCase("http://m.imgur.com/") && !qurl.toLowerCase().startsWith(
					"http://imgur.com/a/"))
				qurl = qurl
						.replaceAll("(?i)http://m.imgur.com/",
								"https://imgur.com/");


			if (qurl.toLowerCase().startsWith(
					"https://m.imgur.com/")&& !qurl.equalsIgnoreCase("https://m.imgur.com/") && !qurl.toLowerCase().startsWith(
					"https://m.imgur.com/a/"))
				qurl = qurl
						.replaceAll("(?i)https://m.imgur.com/",
								"https://imgur.com/");

			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);

			intent.putExtra("action", "imgur");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("downloadonly", downloadOnly);

			addToQueue(intent, fastdl);

		} else if (qurl
				.toLowerCase()
				.startsWith(
						"http://www.fotopu.com/image/")
				&& !qurl.equalsIgnoreCase("http://www.fotopu.com/image/")) {

			try {

				// The page path is swapped for the fullsize path with the same last segment. If
				// parsing fails, the original URL is sent.
				qurl = "http://www.fotopu.com/fullsize/"+Uri.parse(qurl).getLastPathSegment();

			} catch (Exception e) {
			}

			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);

			intent.putExtra("action", "fotopu");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("downloadonly", downloadOnly);

			addToQueue(intent, fastdl);

		} else if (qurl
				.toLowerCase()
				.startsWith(
						"http://picmoe.net/d.php?id=")
				&& !qurl.equalsIgnoreCase("http://picmoe.net/d.php?id=")) {

			// picmoe
			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);

			intent.putExtra("action", "picmoe");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("downloadonly", downloadOnly);

			addToQueue(intent, fastdl);

		} else if (qurl
				.toLowerCase()
				.startsWith(
						"http://imgs.tw/")
				&& !qurl.equalsIgnoreCase("http://imgs.tw/")
				&& !qurl.toLowerCase().startsWith(
				"http://imgs.tw/i/")) {

			// imgs.tw
			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);

			intent.putExtra("action", "imgstw");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("downloadonly", downloadOnly);

			addToQueue(intent, fastdl);

		} else if (qurl
				.toLowerCase()
				.startsWith(
						"https://tw.celebrity.yahoo.com/photos/")
				&& !qurl.equalsIgnoreCase("https://tw.celebrity.yahoo.com/photos/")
				||
				(qurl.toLowerCase().
						startsWith("http://photo.xuite.net/")
						&& !qurl.equalsIgnoreCase("http://photo.xuite.net/")
				)
				|| (qurl.toLowerCase()
				.startsWith(
						"http://instagram.com/p/")
				&& !qurl.equalsIgnoreCase("http://instagram.com/p/")
		)
				) {
			// These hosts are handed to the generic page download with no URL rewriting.
			startUrlDownload(qurl, turl, notry, downloadOnly, fastdl, uindex);

		} else if (qurl
				.toLowerCase().
				contains("/status/")
				&&
				(qurl.toLowerCase().
						startsWith("https://m.twitter.com/")
						&& !qurl.equalsIgnoreCase("https://mobile.twitter.com/")
				||
				qurl.toLowerCase().
						startsWith("http://m.twitter.com/")
						&& !qurl.equalsIgnoreCase("http://mobile.twitter.com/")
				||
				qurl
						.toLowerCase()
						.startsWith(
								"https://mobile.twitter.com/")
						&& !qurl.equalsIgnoreCase("https://mobile.twitter.com/")
				||
				qurl
						.toLowerCase()
						.startsWith(
								"http://mobile.twitter.com/")
						&& !qurl.equalsIgnoreCase("http://mobile.twitter.com/")
				||
				qurl
						.toLowerCase()
						.startsWith(
								"https://twitter.com/")
						&& !qurl.equalsIgnoreCase("https://twitter.com/")
				||
				qurl
						.toLowerCase()
						.startsWith(
								"http://twitter.com/")
						&& !qurl.equalsIgnoreCase("http://twitter.com/")))
		{ // tweet, fetched from the mobile site

			qurl=qurl.replaceAll("(?i)/twitter.com/",
					"/mobile.twitter.com/");

			qurl=qurl.replaceAll("(?i)/m.twitter.com/",
					"/mobile.twitter.com/");

			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);

			intent.putExtra("action", "twitter");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);
			intent.putExtra("receiver", mReceiver);

			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("downloadonly", downloadOnly);

			addToQueue(intent, fastdl);
		} else if (qurl
				.toLowerCase().startsWith(
						"http://www.dropbox.com/")
				&& !qurl.equalsIgnoreCase("http://www.dropbox.com/")
				||
				(qurl.toLowerCase().startsWith(
						"https://www.dropbox.com/")
						&& !qurl.equalsIgnoreCase("https://www.dropbox.com/"))) {

			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);
			intent.putExtra("action", "dropbox");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("downloadonly", downloadOnly);

			addToQueue(intent, fastdl);

		} else if ((qurl
				.toLowerCase().startsWith(
						"http://flic.kr/")
				&& !qurl.equalsIgnoreCase("http://flic.kr/")) ||
				(qurl.toLowerCase()
						.startsWith(
								"https://flic.kr/")
						&& !qurl.equalsIgnoreCase("https://flic.kr/")) ||
				((qurl.toLowerCase().startsWith(
						"http://m.flickr.com/")
						&& !qurl.equalsIgnoreCase("http://m.flickr.com/")) ||
				(qurl.toLowerCase().startsWith(
						"http://www.flickr.com/")
						&& !qurl.equalsIgnoreCase("http://www.flickr.com/"))
				)
				||
				(qurl.toLowerCase().startsWith(
						"https://m.flickr.com/")
						&& !qurl.equalsIgnoreCase("https://m.flickr.com/")) ||
				(qurl.toLowerCase()
						.startsWith(
								"https://www.flickr.com/")
						&& !qurl.equalsIgnoreCase("https://www.flickr.com/"))
				) { // use flickr parser

			if (qurl.toLowerCase().startsWith(
					"http://m.flickr.com/")) {

				qurl = qurl
						.replaceAll("(?i)http://m.flickr.com/",
								"http://www.flickr.com/");

			}

			if (qurl.toLowerCase().startsWith(
					"https://m.flickr.com/")) {

				qurl = qurl
						.replaceAll("(?i)https://m.flickr.com/",
								"http://www.flickr.com/");

			}

			if (qurl.toLowerCase()
					.startsWith(
							"https://www.flickr.com/")) {

				qurl = qurl
						.replaceAll("(?i)https://www.flickr.com/",
								"http://www.flickr.com/");

			}

			// short links are resolved through photo.gne
			if (qurl.toLowerCase().startsWith(
					"http://flic.kr/")&& !qurl.equalsIgnoreCase("http://flic.kr/")|| qurl.toLowerCase()
					.startsWith(
							"https://flic.kr/")&& !qurl.equalsIgnoreCase("https://flic.kr/")) {

				qurl = Uri.parse(qurl).getLastPathSegment();
				qurl ="https://www.flickr.com/"
						+ "photo.gne?rb=1&short=" + qurl;
			}
			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);
			intent.putExtra("action", "flickr");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("downloadonly", downloadOnly);

			addToQueue(intent, fastdl);

		} else if ((qurl.toLowerCase().startsWith(
				"http://www.twitch.tv/")
				&& !qurl.equalsIgnoreCase("http://www.twitch.tv/")
				||
				qurl.toLowerCase().startsWith(
						"https://www.twitch.tv/")
						&& !qurl.equalsIgnoreCase("https://www.twitch.tv/"))
				||
				(qurl.toLowerCase().startsWith(
				"http://twitch.tv/")
		&& !qurl.equalsIgnoreCase("http://twitch.tv/")
		||
		qurl.toLowerCase().startsWith(
				"https://twitch.tv/")
				&& !qurl.equalsIgnoreCase("https://twitch.tv/"))) {
			// keep only the channel part of the path
			try {
				if (Uri.parse(qurl).getPathSegments().size()>1) {
					log("mainActivity", "twitch path error? =" + qurl);
					qurl="https://twitch.tv/"+Uri.parse(qurl).getPathSegments().get(0);
					try {
						log("mainActivity", "twitch new path =" + qurl);
					}catch(Exception e2){}
				}
			}catch(Exception e2){}

				String channel = Uri.parse(qurl).getLastPathSegment();

				if (Pattern
						.compile("[a-zA-Z0-9_]+").matcher(channel).find()) {

						// daily token: MD5 of the date and the app signature
						try {
							Signature signature = activity
									.getPackageManager()
									.getPackageInfo(
											activity.getPackageName(),
											android.content.pm.PackageManager.GET_SIGNATURES).signatures[0];

							SimpleDateFormat parser = new SimpleDateFormat(
									"yyyyMMdd");

							// The date is formatted in the device's default time zone, so the
							// token changes at local midnight. The string is the date followed by
							// the first signing certificate as chars.
							String s = parser.format(new Date())+ signature.toCharsString();
							MessageDigest md = MessageDigest
									.getInstance("MD5");
							// Signum 1 keeps the digest non-negative. "%032X" left-pads with zeros
							// to 32 uppercase hex digits, the full width of a 16-byte MD5, so
							// leading zero bytes are not dropped.
							BigInteger hash = new BigInteger(1,
									md.digest(s.getBytes()));

							// If any step above throws, qurl stays the twitch.tv URL, and that URL
							// is still sent with action "twitch_json".
							qurl = adKeyword + "twitch.php?s=" + channel
									+ "&p="
									+ String.format("%032X", hash);

						} catch (Exception e) {
						}

					Intent intent = new Intent(Intent.ACTION_SYNC, null,
							activity, GetHttpResponseServer.class);
					intent.putExtra("action", "twitch_json");

					com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
							new Handler());
					mReceiver.setReceiver(activity);
					// The twitch request always starts at step 0.
					intent.putExtra("step", 0);
					intent.putExtra("receiver", mReceiver);
					intent.putExtra("url", qurl);
					intent.putExtra("uindex", uindex);
					intent.putExtra("turl", turl);
					intent.putExtra("notry", notry);
					intent.putExtra("downloadonly", downloadOnly);

					addToQueue(intent, fastdl);

				} else {
					if (!qurl.equals(turl)) {
						// A fixed "0" is stored here. The other fallback branch stores the current
						// time in milliseconds in the same field.
						String noturl = "0";
						CacheDBContentProvider.insertURLtoDB(
								activity,
								qurl,
								null,
								null,
								noturl,
								turl);
					}
					// Same download-only rule as the cache branches, but the action bar title is
					// also refreshed before returning.
					if (downloadOnly && !isPicViewShowing()) {
						skippedCount++;
						showABTitle(false);
						return;
					}
					// Opens the page URL when one is given and falls back to the link itself.
					if (turl != null)
						openHostSession(turl, uindex);
					else
						openHostSession(qurl, uindex);
				}

		} else if ((qurl.toLowerCase().startsWith(
				"http://www.youtube.com/watch?")
				&& !qurl.equalsIgnoreCase("http://www.youtube.com/watch?"))
				||
				(qurl.toLowerCase().startsWith(
						"http://www.youtube.com/v/")
						&& !qurl.equalsIgnoreCase("http://www.youtube.com/v/"))
				||
				(qurl.toLowerCase().startsWith(
						"http://m.youtube.com/details?")
						&& !qurl.equalsIgnoreCase("http://m.youtube.com/details?"))
				||
				(qurl.toLowerCase().startsWith(
						"http://m.youtube.com/watch?")
						&& !qurl.equalsIgnoreCase("http://m.youtube.com/watch?"
				))
				||
				(qurl.toLowerCase().startsWith(
						"http://youtu.be/")
						&& !qurl.equalsIgnoreCase("http://youtu.be/"))
				||
				(qurl.toLowerCase().startsWith(
						"https://www.youtube.com/watch?")
						&& !qurl.equalsIgnoreCase("https://www.youtube.com/watch?"))
				||
				(qurl.toLowerCase().startsWith(
						"https://www.youtube.com/v/")
						&& !qurl.equalsIgnoreCase("https://www.youtube.com/v/"))
				||
				(qurl.toLowerCase().startsWith(
						"https://m.youtube.com/details?")
						&& !qurl.equalsIgnoreCase("https://m.youtube.com/details?"))
				||
				(qurl.toLowerCase().startsWith(
						"https://m.youtube.com/watch?")
						&& !qurl.equalsIgnoreCase("https://m.youtube.com/watch?"))
				||
				(qurl.toLowerCase().startsWith(
						"https://youtu.be/")
						&& !qurl.equalsIgnoreCase("https://youtu.be/"))
				) {

			// This site group is handed to startUrlDownloadWithSize with 307200 as its size
			// argument.
			startUrlDownloadWithSize(qurl, turl, notry, downloadOnly, fastdl, uindex, anyurlloadsize);

		} else if ("gif".equals(qlcs)&&
				(qurl.toLowerCase().startsWith("http://i.imgur.com/")
						&& !qurl.equalsIgnoreCase("http://i.imgur.com/")) &&
				!qurl.toLowerCase().startsWith("http://i.imgur.com/a/")
				|| "gif".equals(qlcs)&& qurl.toLowerCase().startsWith("https://i.imgur.com/")
				&& !qurl.equalsIgnoreCase("https://i.imgur.com/") &&
				!qurl.toLowerCase().startsWith("https://i.imgur.com/a/")
				|| "gifv".equals(qlcs)&& qurl.toLowerCase().startsWith("http://i.imgur.com/")
						&& !qurl.equalsIgnoreCase("http://i.imgur.com/") &&
						!qurl.toLowerCase().startsWith("http://i.imgur.com/a/")
				|| "gifv".equals(qlcs)&& qurl.toLowerCase().startsWith("https://i.imgur.com/")
								&& !qurl.equalsIgnoreCase("https://i.imgur.com/") &&
								!qurl.toLowerCase().startsWith("https://i.imgur.com/a/")
				) { // imgur gif: load the mp4 version instead

			// ".../abc.gif" loses its last 3 characters and becomes ".../abc.mp4". For gifv the
			// extension is 4 characters, which the call below handles. mp4 is left empty for gifv
			// because the call below builds that URL itself.
			String mp4 = "gif".equals(qlcs) ? qurl
					.substring(0, qurl.length() - 3)
					+ "mp4" : "";

			// Re-enters dispatchUrl with the .mp4 URL. That URL has extension "mp4" and contains
			// i.imgur.com, so it fails the "not an image" test below and reaches the final
			// loadimage branch. With fastdl set, downloadCredit is raised again on this second
			// pass.
			dispatchUrl("gifv".equals(qlcs) ? qurl
					.substring(0, qurl.length() - 4)
					+ "mp4" : mp4, notry, turl, fastdl, downloadOnly, desc,
					allowOpenHost, nodate, uindex);

		} else if (!qurl.toLowerCase().contains("attachment")
				&& !"jpeg".equals(qlcs)
				&& !"jpg".equals(qlcs) && !"gif".equals(qlcs)
				&& !"png".equals(qlcs) && !"webp".equals(qlcs)
				&& ((!"mp4".equals(qlcs)
				|| !qurl.toLowerCase()
				.contains("i.imgur.com"))
				&&
					(!qurl.toLowerCase().contains(".dropbox.com/t/")
						|| !qurl.toLowerCase().contains("/jpeg/2048x1536/") )
					&&
					!qurl.toLowerCase().contains( "maps.google.com/maps/api/staticmap?")))

		{// not an image, check for other content
			if (qurl.toLowerCase().startsWith(
					"http://miupix.com/")
					&& !qurl.equalsIgnoreCase("http://miupix.com/")
					||
					(qurl.toLowerCase().startsWith(
							"http://miupix.cc/")
							&& !qurl.equalsIgnoreCase("http://miupix.cc/"))) {
				Intent intent = new Intent(Intent.ACTION_SYNC, null,
						activity, GetHttpResponseServer.class);

				intent.putExtra("action", "miupix");

				com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
						new Handler());
				mReceiver.setReceiver(activity);
				intent.putExtra("receiver", mReceiver);

				intent.putExtra("url", qurl);
				intent.putExtra("uindex", uindex);
				intent.putExtra("turl", turl);
				intent.putExtra("notry", notry);
				intent.putExtra("downloadonly", downloadOnly);

				addToQueue(intent, fastdl);

			} else if (anyUrlEnabled && allowOpenHost && turl != null &&
					!turl.contains("//www.ptt.cc/bbs/")) {

				startUrlDownload(qurl, turl, notry, downloadOnly, fastdl, uindex);
			} else {

				if (!qurl.equals(turl)) {
					// Records the link against its page (turl) with the current time. This is
					// skipped when the link is the page itself.
					String noturl = Long.toString(System
							.currentTimeMillis());
					CacheDBContentProvider.insertURLtoDB(
							activity,
							qurl,
							null,
							null,
							noturl,
							turl);
				}

				if (downloadOnly && !isPicViewShowing()) {
					skippedCount++;
					showABTitle(false);
					return;
				}

				if (turl != null)
					openHostSession(turl, uindex);
				else
					openHostSession(qurl, uindex);
			}

		} else {
			// Every remaining link is treated as a direct image. Only this branch passes nodate.
			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);

			intent.putExtra("action", "loadimage");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("desc", desc);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("nodate", nodate);
			intent.putExtra("downloadonly", downloadOnly);

			intent.putExtra("lastdatedir", lastdatedir);
			intent.putExtra("maxWidth", maxWidth);
			intent.putExtra("maxHeight", maxHeight);
			intent.putExtra("scaledDensity", scaledDensity);
			addToQueue(intent, fastdl);
		}
	}

	private static int selectedIndex = -1;

	private boolean isLoading = false;
	private float favoriteAcredit = 3.0F;
	/**
	 * 是否正在顯示完整符號內容
	 */
	private boolean fullSymbolMode = false;
	private boolean reInputMode = false;
	private int recentLimit;

	private MenuItem keyboardOverflowItem;

	private MenuItem openUrlOverflowItem;

	private boolean abAutoHide = true;

	/**
	 * 其他等待下載中的縮圖網址  ,暫存
	 */
	public ArrayList<String> currentUrls = new ArrayList<String>();

	/**
	 * 隱藏的 overlap 高度
	 */
	private int bottomInset = 0;

	private void refreshRecentSymbols() {
		// 最近快取起來的符號表
		symbolItems.clear();
		// Recent symbols come first, capped at recentLimit, which updateLayoutMetrics sets from
		// the column count.
		int limit = Math.min(recentLimit, recentSymbols.size());
		for (int i = 0; i < limit; i++) {
			symbolItems.add((GridItem) recentSymbols.get(i));
		}
		if (fullSymbolMode)
			symbolItems.addAll(allSymbolItems);
		else
			symbolItems.addAll(normalSymbols);

		if (symbolAdapter != null)
			symbolAdapter.notifyDataSetChanged();
		log("mainActivity", "refreshSymbolRecent ");
	}

	private void removeExpiredIntents() {
		try {
			Iterator iterator = activeDownloads.iterator();
			while (iterator.hasNext()) {
				Intent intent = (Intent) iterator.next();
				// An intent older than 15 seconds counts as expired; a missing startDate reads as
				// 0, so such an intent is always dropped.
				if (System.currentTimeMillis() - intent.getExtras().getLong("startDate", 0L) > 15000L) {
					iterator.remove();
				}
			}
		} catch (Exception e) {
		}
	}

	private void clearLimitsForUrl(String url) {
		if (url == null)
			return;
		try {
			log("mainActivity", "removelimits " + url);
			for (Object obj : activeDownloads) {
				Intent intent = (Intent) obj;
				// Setting startDate to 0 makes the intent expire on the next removeExpiredIntents
				// sweep, which frees the url for queueing again.
				if (url.equals(intent.getStringExtra("turl"))) {
					intent.putExtra("startDate", 0L);
				}
				if (url.equals(intent.getStringExtra("url"))) {
					intent.putExtra("startDate", 0L);
				}
			}
		} catch (Exception e) {
		}
	}

	private void log(String tag, String s) {
	}

	private void saveRecentSymbols() {
		JSONArray jarray = new JSONArray();
		// At most 20 recent symbols are stored; a null span is saved as an empty string so every
		// entry has the key.
		for (int i = 0; i < Math.min(20, recentSymbols.size()); i++) {
			JSONObject ob = new JSONObject();
			try {
				ob.put("code", ((GridItem) recentSymbols.get(i)).getCode());
				if (((GridItem) recentSymbols.get(i)).getSpan() != null)
					ob.put("span", ((GridItem) recentSymbols.get(i)).getSpan());
				else
					ob.put("span", "");
				jarray.put(ob);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		log("mainActivity", "saveSymbolRecent " + jarray.toString());
		// commit writes synchronously, so the list is on disk before this returns.
		pref.edit().putString("recent_symbol", jarray.toString()).commit();
	}

	/**
	 * 透過系統啟動一個背景計時器
	 * */
	private boolean startAlarm(int id, int seconds, int hours, int minutes) {
		log("mainActivity", "StartAlarm " + seconds + "," + minutes + "," + hours);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// The offsets add up; 30 seconds and 1 minute fire 90 seconds from now.
		cal.add(Calendar.SECOND, seconds);
		cal.add(Calendar.MINUTE, minutes);
		cal.add(Calendar.HOUR, hours);
		Intent intent = new Intent(this, AlarmReceiver.class);
		int pid = android.os.Process.myPid();
		intent.putExtra("apppid", pid);
		// 每次給不同uri，android才會分別新建立 PendingIntent 否則會全部被蓋過
		intent.setData(Uri.parse("telnet://touchPTT"));
		// Reusing the same id with FLAG_CANCEL_CURRENT replaces an earlier alarm of that id.
		PendingIntent sender = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// From API 23 the intent is built again with FLAG_IMMUTABLE added, replacing the first
		// one.
		if (Build.VERSION.SDK_INT >= 23) {
			sender = PendingIntent.getBroadcast(this, id, intent, (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC does not wake the device; the alarm fires once the device is awake.
		am.set(AlarmManager.RTC, cal.getTimeInMillis(), sender);

		return true;
	}

	private void updateMenuVisibility(MenuItem m, boolean b) {

		if (m == abHideMenuItem) {
			if (b) {
				if (abHideMenuItem != null)
					abHideMenuItem.setVisible(false);
				if (abHideItem != null)
					abHideItem.setVisible(true);
			} else {
				if (abHideMenuItem != null)
					abHideMenuItem.setVisible(true);
				if (abHideItem != null)
					abHideItem.setVisible(false);
			}
			// When the action bar is not showing, both hide items are hidden whatever b asks for.
			if (!contextHelper.isABshowing(activity)) {
				if (abHideMenuItem != null)
					abHideMenuItem.setVisible(false);
				if (abHideItem != null)
					abHideItem.setVisible(false);
			}
		} else if (m == abKeyboardMenuItem) {
			if (b) {
				if (abKeyboardMenuItem != null)
					abKeyboardMenuItem.setVisible(false);
				if (keyboardOverflowItem != null)
					keyboardOverflowItem.setVisible(true);
			} else {
				if (abKeyboardMenuItem != null)
					abKeyboardMenuItem.setVisible(true);
				if (keyboardOverflowItem != null)
					keyboardOverflowItem.setVisible(false);
			}
		} else if (m == abSymbolMenuItem) {
			if (b) {
				if (abSymbolMenuItem != null)
					abSymbolMenuItem.setVisible(false);
				if (symbolOverflowItem != null)
					symbolOverflowItem.setVisible(true);
			} else {
				if (abSymbolMenuItem != null)
					abSymbolMenuItem.setVisible(true);
				if (symbolOverflowItem != null)
					symbolOverflowItem.setVisible(false);
			}
		} else if (m == abFeedbackMenuItem) {
			if (b) {
				if (abFeedbackMenuItem != null)
					abFeedbackMenuItem.setVisible(false);
				if (fbOverflowItem != null)
					fbOverflowItem.setVisible(true);
			} else {
				if (abFeedbackMenuItem != null)
					abFeedbackMenuItem.setVisible(true);
				if (fbOverflowItem != null)
					fbOverflowItem.setVisible(false);
			}
		} else if (m == abOpenUrlMenuItem) {
			if (b) {
				if (abOpenUrlMenuItem != null)
					abOpenUrlMenuItem.setVisible(false);
				if (openUrlOverflowItem != null)
					openUrlOverflowItem.setVisible(true);
			} else {
				if (abOpenUrlMenuItem != null)
					abOpenUrlMenuItem.setVisible(true);
				if (openUrlOverflowItem != null)
					openUrlOverflowItem.setVisible(false);
			}
		} else {
			if (b) {
				if (m != null)
					m.setVisible(false);
			} else {
				if (m != null)
					m.setVisible(true);
			}
		}
	}

	private void layoutPicViews() {
		int count = picListLayout.getChildCount();
		ArrayList<PicViewLL> collection = new ArrayList<PicViewLL>();
		for (int i = 0; i < count; i++) {
			try {
				if (picListLayout.getChildAt(i) instanceof PicViewLL) {
					// Even and odd child positions alternate between two dark backgrounds; the
					// parity counts all children, not only picture views.
					if ((i % 2) == 0) {
						((PicViewLL) picListLayout.getChildAt(i)).setBackgroundColor(0xff000000);
					} else {
						((PicViewLL) picListLayout.getChildAt(i)).setBackgroundColor(0xff090909);
					}
					collection.add((PicViewLL) picListLayout.getChildAt(i));
				}
			} catch (Exception e) {
			}
		}

		int id = 100;
		Boolean first = true;
		for (PicViewLL view : collection) {
			view.setId(id);
			view.setFocusable(true);
			if (first == true) {
				view.requestFocus();
				first = false;
			}

			// 設定下方連結
			if (id < 99 + collection.size()) {
				view.setNextFocusDownId(id + 1);
				view.setNextFocusRightId(id + 1);
				if (sdkint() >= 11)
					view.setNextFocusForwardId(id + 1);
			}
			if (id > 100) {
				view.setNextFocusUpId(id - 1);
				view.setNextFocusLeftId(id - 1);
			}
			id++;
		}

	}

	/**
	 * 按鍵切換全螢幕時選定可見
	 */

	@SuppressLint("NewApi")
	private void setFullscreen(boolean b) {
		// From API 30 only the status bar is hidden or shown through the insets controller.
		if (Build.VERSION.SDK_INT >= 30) {
			// API 30 / Android 11 以上改用 WindowInsetsController
			WindowInsetsController controller = getWindow().getInsetsController();
			if (controller != null) {
				if (b) {
					// 隱藏狀態列
					controller.hide(WindowInsets.Type.statusBars());
				} else {
					// 顯示狀態列
					controller.show(WindowInsets.Type.statusBars());
				}
			}
		} else {
			// 其他版本沿用 FLAG_FULLSCREEN，並延遲重複設定
			if (b) {
				// Below API 30 the flag is set again after 500 and 1200 ms, and cleared again at
				// 500, 1200 and 2000 ms, so a late system change is overridden.
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
										WindowManager.LayoutParams.FLAG_FULLSCREEN);
							}
						}, 700);
					}
				}, 500);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
									}
								}, 800);
							}
						}, 700);
					}
				}, 500);
			}
		}
	}

	/**
	 * 更新 UI 縮放邊界參數
	 */
	private void updateLayoutMetrics() {
		log("mainActivity", "setmaxWH");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Height keeps a 10% margin over the hidden overlap; with 1000 px and an inset of 100,
		// maxHeight is 890.
		maxHeight = (dm.heightPixels - (int) (bottomInset * 1.1));
		maxWidth = (int) (dm.widthPixels * 0.89f);
		baseTextSize = Math.min(maxHeight, maxWidth) / 6;
		scaledDensity = dm.scaledDensity;
		log("mainActivity", "scaledDensity:" + scaledDensity + ",dm.widthPixels:" + dm.widthPixels + ",maxWidth:" + maxWidth + " w/sD:" + ((float) maxWidth / scaledDensity));

		float density = dm.density;

		int keyLength = (int) (dm.widthPixels * 0.8);
		inputEdit.setLayoutParams(new LinearLayout.LayoutParams(keyLength, LinearLayout.LayoutParams.WRAP_CONTENT, density));

		// Integer division truncates before the double conversion; 1080 px at 480 dpi gives 2.0.
		double sysTabletSize = dm.widthPixels / dm.densityDpi;

		double realTabletSize = (((double) dm.widthPixels * 2) / (double) dm.heightPixels);
		// Width-to-height ratio times two, floored at 2; 1080 x 1920 gives 1.125, raised to 2.
		if (realTabletSize < 2) realTabletSize = 2;

		realTabletSize = Math.max(realTabletSize, sysTabletSize);
		// The column count ends up between 2 and 10, floored to a whole number.
		realTabletSize = Math.floor(Math.min(realTabletSize, 10.0)); // 決定符號顯示格數，最大取10

		// 使用者自訂的符號欄數 (2 - 10)
		try {
			int tablet_size = Integer.parseInt(pref.getString("settings_symbol_custom_NumColumns", "0"));
			// Only a custom value from 2 to 10 overrides the computed count; "0", other values and
			// unparsable text keep it.
			if (tablet_size > 1 && tablet_size < 11) {
				realTabletSize = tablet_size;
			}
		} catch (Exception e) {
		}

		log("mainActivity", "tablet size:" + tabletSize() + " , tsize:" + realTabletSize);

		double dimmenLimit = dm.widthPixels / 2.0;

		// Columns share half the screen width; 1080 px with 4 columns gives 135 px each.
		columnWidth = (int) Math.floor(dimmenLimit / (realTabletSize));
		gridColumns = (int) realTabletSize;
		symbolGrid.setColumnWidth(columnWidth);
		symbolGrid.setNumColumns(gridColumns);
		// Fewer columns keep more recent rows: under 5 columns three rows, under 7 two, otherwise
		// one.
		if (realTabletSize < 5) {
			recentLimit = gridColumns * 3;
		} else if (realTabletSize < 7) {
			recentLimit = gridColumns * 2;
		} else {
			recentLimit = gridColumns;
		}

		// The adapter is created once and later only resized, so the grid keeps the same
		// symbolItems list.
		if (symbolAdapter == null) {
			symbolAdapter = new StickyGridAdapter(activity, symbolItems, columnWidth);
			symbolGrid.setAdapter(symbolAdapter);
		} else {
			symbolAdapter.setItemheight(activity, symbolItems, columnWidth);
		}
		int barHeight = getToolBarHeight(activity) * 2;
		int titlesize = 0;
		// Portrait uses a sixth of twice the toolbar height for the title size, landscape a fifth.
		if (dm.heightPixels > dm.widthPixels) {
			titlesize = barHeight / 6;
		} else {
			titlesize = barHeight / 5;
		}

		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titlesize);

	}

	/**
	 * 依可見範圍啟動或暫停各縮圖動畫
	 */
	private void updateAnimations() {
		int count = picListLayout.getChildCount();
		try {
			for (int i = 0; i < count; i++) {
				if (picListLayout.getChildAt(i) instanceof PicViewLL) {
					PicViewLL obj = (PicViewLL) picListLayout.getChildAt(i);
					Rect rect = new Rect();
					obj.getHitRect(rect);
					// Starts animation only for views with some part inside the visible area, and
					// stops the rest.
					if (obj.getLocalVisibleRect(rect)) {
						obj.startAnim();
					} else {
						obj.stopAnim();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 加入網址下載佇列，使用預設下載大小
	 */
	private void startUrlDownload(String s, String turl, boolean notry, boolean noImgPopup, boolean isThumb,
			String uindex) {
		// The default load size is 307200 bytes, 300 KiB.
		startUrlDownloadWithSize(s, turl, notry, noImgPopup, isThumb, uindex, anyurlloadsize);
	}

	/**
	 * 加入網址下載佇列
	 */
	private void startUrlDownloadWithSize(String s, String turl, boolean notry, boolean noImgPopup, boolean isThumb,
			String uindex, long loadSize) {
		log("mainActivity", "startanyurl " + loadSize + " " + s);
		Intent urlIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
		urlIntent.putExtra("action", "anyurl");
		com.alvonor.GetHttpResponse.MyResultReceiver urlReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
				new Handler());
		urlReceiver.setReceiver(activity);
		urlIntent.putExtra("receiver", urlReceiver);
		urlIntent.putExtra("loadsize", loadSize);
		urlIntent.putExtra("url", s);
		urlIntent.putExtra("uindex", uindex);
		urlIntent.putExtra("turl", turl);
		urlIntent.putExtra("notry", notry);
		urlIntent.putExtra("downloadonly", noImgPopup);
		addToQueue(urlIntent, isThumb);
	}

	private void addToQueue(Intent intent, boolean isThumb) {
		// Expired active downloads are swept first so a url stuck for more than 15 seconds can be
		// queued again rather than rejected as a duplicate.
		removeExpiredIntents();
		log("mainActivity", "add url " + intent.getStringExtra("url"));
		for (Object obj : inputQueue) {
			Intent queuedIntent = (Intent) obj;
			// A request is a duplicate only when both url and turl match; a null url or turl on a
			// queued intent throws here.
			if (queuedIntent.getStringExtra("url").equals(intent.getStringExtra("url"))
					&& queuedIntent.getStringExtra("turl").equals(intent.getStringExtra("turl"))) {
				log("mainActivity", "Oops!? double A !? 1 " + queuedIntent.getStringExtra("url"));
				return;
			}
		}
		for (Object obj : activeDownloads) {
			Intent queuedIntent = (Intent) obj;
			if (queuedIntent.getStringExtra("url").equals(intent.getStringExtra("url"))
					&& queuedIntent.getStringExtra("turl").equals(intent.getStringExtra("turl"))) {
				log("mainActivity", "Oops!? double A !? 2 " + queuedIntent.getStringExtra("url"));
				return;
			}
		}
		// The timestamp is what removeExpiredIntents and clearLimitsForUrl later compare against.
		intent.putExtra("startDate", System.currentTimeMillis());
		if (isThumb) {
			// Thumbnails jump to the front of the queue; full downloads wait at the back.
			inputQueue.addFirst(intent);
		} else {
			inputQueue.add(intent);
		}
	}

	/**
	 * 將符號轉成位元組，優先使用自訂對照表，否則以 Big5 編碼
	 */
	private byte[] toBig5Bytes(String s) {
		char[] chars = s.toCharArray();
		int code = 0;
		for (int i = 0; i < chars.length; i++) {
			// Packs each char into its own byte slot of an int, shifted 8 bits per position; a
			// two-char string "ab" gives 0x61 | (0x62 << 8). Chars above 0xFF overlap the next
			// slot, and only the first four chars fit in 32 bits.
			code |= chars[i] << i * 8;
		}
		byte[] bytes;
		// The custom table in symbolsuao is checked before Big5, so an entry there overrides the
		// standard encoding for that packed code.
		if (symbolsuao.containsKey(code)) {
			bytes = codeToBytes(symbolsuao.get(code).intValue());
		} else {
			bytes = null;
			try {
				bytes = s.getBytes("Big5");
				// This one packed code gets a fixed two-byte sequence in place of whatever the
				// Big5 encoder returned for it.
				if (code == 24417) {
					bytes = new byte[] { -58, -47 };
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// May be null when Big5 is unsupported and the code is not in the custom table; callers
		// must handle a null array.
		return bytes;
	}

	private int countPicViews() {
		int count = picListLayout.getChildCount();
		int pvcount = 0;
		for (int i = 0; i < count; i++) {
			try {
				if (picListLayout.getChildAt(i) instanceof PicViewLL) {
					pvcount++;
				}
			} catch (Exception e) {
			}
		}
		log("mainActivity", "PvCount:" + pvcount);
		return pvcount;
	}

	private void removeTitleView(String i) {
		int count = picListLayout.getChildCount();
		for (int c = 0; c < count; c++) {
			try {
				if (picListLayout.getChildAt(c) instanceof TextView) {
					// The tag is compared as a string, matching the "" + i tag set in
					// addTitleView.
					if (i.equals(((TextView) picListLayout.getChildAt(c)).getTag())) {
						picListLayout.removeView(picListLayout.getChildAt(c));
					}
				}
			} catch (Exception e) {
			}
		}
		showABTitle(false);
	}

	private void removeRunningTitles(String url, String turl) {
		int count = picListLayout.getChildCount();
		// Walks backwards, so removing a view shifts none that is still to be checked.
		for (int c = count - 1; c >= 0; c--)
			try {
				if (picListLayout.getChildAt(c) instanceof TextView) {
					if ("running".equals(((TextView) picListLayout.getChildAt(c)).getTag())) {
						if (((TextView) picListLayout.getChildAt(c)).getText().toString().contains(url) || ((TextView) picListLayout.getChildAt(c)).getText().toString().contains(turl))
							picListLayout.removeView(picListLayout.getChildAt(c));
					}
				}
			} catch (Exception e) {
			}
		showABTitle(false);
	}

	private void addTitleView(String s, int i) {
		TextView tv = new TextView(activity);
		tv.setText("" + s);
		// Zero height and INVISIBLE keep this a placeholder that takes no vertical space until
		// addPicView replaces it.
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0));
		tv.setTextColor(Color.BLUE);
		tv.setLines(1);
		tv.setTag("" + i);
		tv.setVisibility(View.INVISIBLE);
		picListLayout.addView(tv);
		showABTitle(false);
	}

	private void addPicView(PicViewLL i, String turl, String s, String index, String localHashCode) {
		boolean istrue = false;
		int y = 0;
		for (String url : currentUrls) {
			try {

				if (url.equals(turl) || url.equals(s)) {
					// Added only when the url sits in currentUrls at the same position as index; a
					// non-numeric index is caught and never matches.
					if (Integer.valueOf(index) == y) { // 符合索引順序
						istrue = true;
					}
				}
			} catch (Exception e) {
			}
			y++;
		}
		int count = picListLayout.getChildCount();
		// The tag joins index and url, so the same url at two positions is treated as two views.
		String tag = index + s;
		for (int j = 0; j < count; j++) {
			try {
				if (picListLayout.getChildAt(j) instanceof PicViewLL) {
					if (tag.equals(((PicViewLL) picListLayout.getChildAt(j)).getTag())) {
						istrue = false; // 已經有了
					}
				}
			} catch (Exception e) {
			}
		}
		if (istrue) {
			try {
				int childIndex = Integer.valueOf(index);
				// index is used as the child position, so it must not exceed the current child
				// count or addView throws and the view is silently dropped.
				picListLayout.addView(i, childIndex);
				removeTitleView(index);
				i.setFocusable(true);
				i.setTag((index + s));
				if ("".equals(turl)) {
					log("mainActivity", "empty url " + s);
					i.loadimage(null, null);
				} else {
					// 已經有圖了，傳入本地 HashCode 比對是否已經有了
					i.loadimage(turl, localHashCode);
				}
				picLeftLayout.postInvalidate();
				new Handler().postDelayed(new Runnable() {
					public void run() {
						// animRefreshPending acts as a guard so overlapping calls schedule only one
						// animation refresh until the 333 ms callback clears it.
						if (animRefreshPending) {
							return;
						}
						new Handler().postDelayed(new Runnable() {
							public void run() {
								updateAnimations();
								animRefreshPending = false;
							}
						}, 333);
						animRefreshPending = true;

					}
				}, 100);
			} catch (Exception e) {
			}
		}
		showABTitle(false);

		// Once the download queue is empty the advertisement load is posted to run after the
		// current layout pass.
		if (inputQueue.size() == 0) {
			picListLayout.post(new Runnable() {
				@Override
				public void run() {
					loadAdvertisement();
				}
			});
		}
	}

	private MenuItem pushFileItem;
    private LinearLayout.LayoutParams contentParams;
	private int adHeight = 0;
	private TextView closeNoticeText;
	private static final RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	private static int cachedToolBarHeight = -1;
	private boolean connectionClosed = false;
	private float scaleRatio = 3.0f;

	private void setRunningStatus(String url, String turl, String px)
	{
		final int childCount = picListLayout.getChildCount();
		boolean updated = false;
		connectionClosed = false;
		//先在await layout 找看看
		for (int i = 0; i < childCount; ++i)
		{
			try
			{
				if (picListLayout.getChildAt(i) instanceof TextView && "running".equals(((TextView) picListLayout.getChildAt(i)).getTag()))
				{
					// The displayed text starts with a 4-wide padded px and one space, so
					// substring(5) strips that prefix and leaves the url. A text shorter than 5
					// characters throws, which lands in the catch and stops a new row from being
					// added.
					if (((TextView) picListLayout.getChildAt(i)).getText().toString().substring(5).equals(url) || ((TextView) picListLayout.getChildAt(i)).getText().toString().substring(5).equals(turl))
					{
						updated = true;
						if (turl != null && turl.length() > 0)
							((TextView) picListLayout.getChildAt(i)).setText(Strings.padStart(px, 4, ' ') + " " + turl);
						else
							((TextView) picListLayout.getChildAt(i)).setText(Strings.padStart(px, 4, ' ') + " " + url);
					}
				}
			}
			catch (Exception e)
			{
				// A failure on any row marks the status as closed, which suppresses adding a new
				// running row below even if no match was found.
				connectionClosed = true;
				e.printStackTrace();
			}
		}

		//沒有在 await layout
		if (!updated && !connectionClosed)
		{
			TextView tv = new TextView(activity);
			if (turl != null && turl.length() > 0)
				tv.setText(Strings.padStart(px, 4, ' ') + " " + turl);
			else
				tv.setText(Strings.padStart(px, 4, ' ') + " " + url);
			tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			tv.setTextColor(Color.RED);
			tv.setLines(1);
			tv.setTag("running");

			picListLayout.addView(tv);
			showABTitle(false);
		}

		//更改 mapview 裡的 running status
		for (Object psi : finishedDownloads)
		{
			Intent ps = (Intent) psi;
			// url is dereferenced without a null check, so a null url throws here; turl may be
			// null.
			if (url.equals(ps.getStringExtra("url")) || (turl != null && turl.equals(ps.getStringExtra("turl"))))
			{
				ps.putExtra("runningp", px);
			}
		}
	}

	private void toggleSymbolPanel(boolean hide)
	{
		// The symbol panel only works with big5 hosts; other encodings get a toast and the panel
		// state is left unchanged.
		if (!currentHost.getEncoding().toLowerCase().equals("big5"))
		{
			Toast.makeText(activity, R.string.terminal_symbol_big5_only, Toast.LENGTH_LONG).show();
		}
		else if (symbolPanel.getVisibility() == View.GONE && !hide)
        {
            mGestureView.setVisibility(View.GONE);
            symbolLeftLayout.setLayoutParams(fullWidthParams);
            symbolGrid.setLayoutParams(fullWidthParams);
            symbolPanel.setVisibility(View.VISIBLE);
            symbolAdapter.notifyDataSetChanged();
            symbolAdapter.startMarquee();
        }
		else
        {
            symbolPanel.clearFocus();
            mGestureView.requestFocus();
            mGestureView.setVisibility(View.VISIBLE);
            symbolPanel.setVisibility(View.GONE);
            symbolAdapter.stopMarquee();
        }
	}

	private void toggleReadAhead(boolean hide)
	{
		if (picViewer.getVisibility() == View.GONE && !hide) {
            // The read-ahead hint is shown only on the first opening, after which the flag is
            // committed as false.
            if (pref.getBoolean("showonce_readahead", true)) {
                pref.edit().putBoolean("showonce_readahead", false).commit();
                Toast.makeText(activity, R.string.terminal_readahead_once, Toast.LENGTH_LONG).show();
            }

            mGestureView.setVisibility(View.GONE);
            picLeftLayout.setLayoutParams(bottomParams);
            picRightLayout.setLayoutParams(contentParams);
            picViewer.setVisibility(View.VISIBLE);
            initpicview();
        } else {
            picLeftLayout.setLayoutParams(bottomParams);
            picRightLayout.setLayoutParams(contentParams);
            mGestureView.setVisibility(View.VISIBLE);
            picListLayout.removeAllViews();
            picViewer.clearFocus();
            mGestureView.requestFocus();
            picViewer.setVisibility(View.GONE);
			// Closing read-ahead only hides the ad, so it can reappear without being requested
			// again.
			removeAdView(true);

        }

	}

	private SpannableString getStyledString(int textId)
	{
		return createStyledText(getResources().getString(textId));
	}

	private SpannableString createStyledText(String value)
	{
		SpannableString ss = new SpannableString(value);
		ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, ss.length(), 0);
		ss.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), 0, ss.length(), 0);
		return ss;
	}

	public static long byteArrayToInt(byte[] b)
	{
		// Interprets b as big-endian two's complement; values wider than 8 bytes keep only the low
		// 64 bits. An empty array throws NumberFormatException.
		return new BigInteger(b).longValue();
	}

	public static float convertDpToPixel(float dp, Context context)
	{
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Density scaling against the 160 dpi baseline. Example: at 480 dpi, 10dp becomes 10 * 3 =
		// 30px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public static float convertPixelsToDp(float px, Context context)
	{
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	public static void delEmptyFolder(Context c, File dir)
	{
		// listFiles returns null when dir is not a directory or cannot be read; in that case
		// nothing is done.
		if (dir.listFiles() == null)
			return;
		File[] fl = dir.listFiles();
		long count = 0;
		for (File f : fl)
		{
			count++;
			if (f.isDirectory())
			{
				delEmptyFolder(c, f);
			}
		}
		// Only a directory that was already empty before its children were visited is deleted. A
		// parent whose subfolders become empty during this pass survives until the next call.
		if (count == 0 && dir.isDirectory())
		{
			ImportSettings.deleteFile(c, dir);
		}
	}

	public static void encryptPass(Context c)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(c);
		String thepass = mPref.getString("settings_autologin_script_pass", "");

		// The marker character prefix means the value is already encrypted, so the value is
		// encrypted at most once. If encryption throws, the plain value stays stored.
		if (thepass.length() > 0 && !thepass.startsWith("密"))
		{
			try
			{
				thepass = "密" + SettingsActivity.AESEncyption.encrypt(thepass, c);
				mPref.edit().putString("settings_autologin_script_pass", thepass).commit();
			}
			catch (Exception e)
			{

			}
		}
	}

	private void addRecentSymbol(String symbol, String akey)
	{
		String re = getString(R.string.terminal_recent);
		GridItem gi = new GridItem(symbol, re, akey);
		gi.setSection(1);
		// max is computed but the list is never trimmed to it, so recentSymbols can grow past
		// recentLimit.
		int max = Math.min(recentLimit, recentSymbols.size());
		boolean newadd = true;
		// Removing inside the forward loop and inserting at index 0 shifts the later entries up by
		// one. Entry i+1 is then checked again at i+1 after the shift, and duplicates collapse
		// into the single new head item.
		for (int i = 0; i < recentSymbols.size(); ++i)
		{
			if (((GridItem) recentSymbols.get(i)).getCode().equals(symbol))
			{
				newadd = false;

				//如果已經在清單裡了，只要置頂就好
				recentSymbols.remove(i);
				recentSymbols.add(0, gi);
			}
		}
		//如果他是全新加入的，否則就只要置頂而已
		if (newadd)
		{
			recentSymbols.add(0, gi);
		}

		log("mainActivity", "addSymbolRecent " + symbol);
	}

	public static Bitmap getBitmapFromByte(Resources res, byte[] p, int reqWidth,
								 int reqHeight, float hitratio) {
		Bitmap b;

		// First decode with inJustDecodeBounds=true to check dimensions
		try {

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(p, 0, p.length, options);

			// Raw height and width of image
			final int width = options.outWidth;
			final int height = options.outHeight;
			int inSampleSize;

			// Sample size is one more than the integer ratio on the tighter axis. Example: a
			// 4000x3000 image with a 1000x1000 request gives ratios 4 and 3, so inSampleSize is 5.
			// Because of the +1 it is never below 2, even when the image is already smaller than
			// requested. reqWidth or reqHeight of zero throws ArithmeticException, which the catch
			// below turns into the fallback drawable.
			if (width / reqWidth > height / reqHeight) {
				inSampleSize = (width / reqWidth) + 1;
			} else {
				inSampleSize = (height / reqHeight) + 1;
			}

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			options.inSampleSize = inSampleSize;
			
			b = BitmapFactory.decodeByteArray(p, 0, p.length, options);
			
			// The width compared here is the decoded width scaled by hitratio, not the raw width,
			// so the fast path returns the subsampled bitmap untouched whenever its scaled width
			// fits reqWidth.
			final int totalWH = (int) (options.outWidth * hitratio);
			if (totalWH <= reqWidth)//fast
			{
				return b;
			} 
			
			final Matrix matrix = new Matrix();
			// The scale factor becomes reqWidth over the scaled width. Example: reqWidth 800 and
			// totalWH 1000 give 0.8 on both axes, so the aspect ratio is kept.
			hitratio = (float)reqWidth / totalWH; 
			matrix.postScale(hitratio, hitratio);
			
			Bitmap outputBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
			// The source is recycled only after createBitmap has produced the scaled copy, so the
			// caller only ever holds outputBitmap.
			b.recycle();
			return outputBitmap;
			
		} catch (Exception e) {
			// Any failure, including a null array or a zero requested size, yields the placeholder
			// drawable rather than null.
			return BitmapFactory.decodeResource(res, R.drawable.invisiblepicture);
		}

	}

	public static Bitmap getBitmapFromFile(String p, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(p, options);

		// Raw height and width of image
		final int width = options.outWidth;
		final int height = options.outHeight;
		int inSampleSize;

		// Same sizing rule as getBitmapFromByte, with no catch: a zero reqWidth or reqHeight
		// throws here, and an unreadable file leaves both dimensions at -1, so inSampleSize comes
		// out as 1.
		if (width / reqWidth > height / reqHeight) {
			inSampleSize = (width / reqWidth) + 1;
		} else {
			inSampleSize = (height / reqHeight) + 1;
		}

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(p, options);
	}

	public static Bitmap getBitmapFromId(Resources res, int id, int reqWidth,
			int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, id, options);

		// Raw height and width of image
		final int width = options.outWidth;
		final int height = options.outHeight;
		int inSampleSize;

		// Same sizing rule as the file variant; divide by zero on a zero request size is not
		// caught.
		if (width / reqWidth > height / reqHeight) {
			inSampleSize = (width / reqWidth) + 1;
		} else {
			inSampleSize = (height / reqHeight) + 1;
		}

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeResource(res, id, options);
	}

	public static String getEncoding(String str)
	{
		String encode = "";
		try
		{
			// Each charset is tried in order, and the first whose encode/decode round trip
			// reproduces the string wins. Pure ASCII therefore always reports BIG5. An empty
			// string is returned only when every round trip fails or throws; a null str is
			// swallowed the same way.
			if (str.equals(new String(str.getBytes("BIG5"), "BIG5")))
			{
				encode = "BIG5";
				return encode;
			}
		}
		catch (Exception ex)
		{
		}

		try
		{
			if (str.equals(new String(str.getBytes("GB2312"), "GB2312")))
			{
				encode = "GB2312";
				return encode;
			}
		}
		catch (Exception ex)
		{
		}

		try
		{
			if (str.equals(new String(str.getBytes("ISO-8859-1"), "ISO-8859-1")))
			{
				encode = "ISO-8859-1";
				return encode;
			}
		}
		catch (Exception ex)
		{
		}

		try
		{
			if (str.equals(new String(str.getBytes("UTF-8"), "UTF-8")))
			{
				encode = "UTF-8";
				return encode;
			}

		}
		catch (Exception ex)
		{
		}

		try
		{
			if (str.equals(new String(str.getBytes("GBK"), "GBK")))
			{
				encode = "GBK";
				return encode;
			}

		}
		catch (Exception ex)
		{
		}

		return encode;
	}

	public static int getNumCores()
	{
		// Private Class to display only CPU devices in the directory listing
		class CpuFilter implements FileFilter
		{
			@Override
			public boolean accept(File pathname)
			{
				// Check if filename is "cpu", followed by one or more digits
				if (Pattern.matches("cpu[0-9]+", pathname.getName()))
				{
					return true;
				}
				return false;
			}
		}

		try
		{
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFilter());
			// Return the number of cores (virtual CPU devices)
			return files.length;
		}
		catch (Exception e)
		{
			// Default to return 1 core
			return 1;
		}
	}

	public static int getToolBarHeight(Context context)
	{
		// The resolved toolbar height is cached process-wide in the static field, so the first
		// context's density decides it for all later calls.
		if (cachedToolBarHeight > 0)
			return cachedToolBarHeight;

		final int size;

		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier("action_bar_size", "dimen", "android");
		// Uses the platform action_bar_size dimension when the resource exists, otherwise 56dp
		// converted with this device's density.
		if (resourceId > 0)
			size = resources.getDimensionPixelSize(resourceId);
		else
			size = (int) convertDpToPixel(context, 56);

		cachedToolBarHeight = size;
		return size;
	}

	private void openHostSession(String title, String surl)
	{
		openSession(title, null, surl);
	}

	public static byte[] hexStringToByteArray(String encoded)
	{
		final int len = encoded.length();
		final byte result[] = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
		{
			// Two hex digits form one byte, high nibble first. Example: "1f" gives 0x1F = 31. An
			// odd length throws StringIndexOutOfBounds on the last pair, and non-hex characters
			// give digit -1, which corrupts that byte.
			result[i / 2] = (byte) ((Character.digit(encoded.charAt(i), 16) << 4) + Character.digit(encoded.charAt(i + 1), 16));
		}
		return result;
	}

	private void openSession(String turl, String url, String picKey)
	{
		PicViewLL pv = makePicView("", turl, url, false, 0);
		addPicView(pv, "", turl, picKey, null);
	}

	public static boolean isExternalStorageWritable()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			return true;
		}
		return false;
	}

	private void loadAdvertisement()
	{
		mainActivity.this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				log("mainActivity", "call advloadad()");

                int mvWidth = picListLayout.getWidth();
                final float mvdp = convertPixelsToDp(mvWidth, activity);
                log("mainActivity", "advloadad " + mvdp);
                final AdSize usedad;
                boolean enablead;

                // Banner size is chosen by the layout width in dp. Example: 600dp gets
                // FULL_BANNER, and below 350dp no ad is shown, though BANNER's height is still
                // reserved in adHeight.
                if (mvdp >= 870)
                {
                    usedad = AdSize.LEADERBOARD;
                    log("mainActivity", "AdSize = LEADERBOARD " + mvWidth + " " + mvdp);
                    enablead = true;
                }
                else if (mvdp >= 555)
                {
                    usedad = AdSize.FULL_BANNER;
                    log("mainActivity", "AdSize = FULL_BANNER " + mvWidth + " " + mvdp);
                    enablead = true;
                }
                else if (mvdp >= 350)
                {
                    usedad = AdSize.BANNER;
                    log("mainActivity", "AdSize = BANNER " + mvWidth + " " + mvdp);
                    enablead = true;
                }
                else
                {
                	//no enough space
                    usedad = AdSize.BANNER;
                    log("mainActivity", "AdSize = NOAD " + mvWidth + " " + mvdp);
                    enablead = false;
                }

                adHeight = usedad.getHeightInPixels(activity);
                updateLayoutMetrics();

                // The dark container is created even when the ad itself is disabled, as long as
                // there are urls, so the reserved bottom strip can show empty.
                if (adContainer == null && adsAllowed && currentUrls.size() > 0)
                {
                    adContainer = new LinearLayout(activity);
                    RelativeLayout.LayoutParams adContainerParam = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, adHeight);
                    adContainerParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    adContainerParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    adContainerParam.setMargins(0, 0, 0, 0);
                    adContainer.setLayoutParams(adContainerParam);
                    adContainer.setTag("adll1");
                    adContainer.setPadding(0, 0, 0, 0);
                    adContainer.setBackgroundColor(Color.rgb(38, 38, 38));
                    adContainer.setGravity(Gravity.LEFT);
                    rootLayout.addView(adContainer);
                }

                if (enablead && adEnabled && adsAllowed && currentUrls.size() > 0)
                {
                    // An AdView is built and loaded only once; later calls just make the existing
                    // one visible again.
                    if (adView == null)
                    {
                        adView = new AdView(activity);
                        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

                        adView.setAdListener(new AdListener()
                        {
                        });

                        adView.setAdSize(usedad);
                        // adViewParams is a static shared instance, so its rules and margins
                        // persist across activity instances.
                        adViewParams.setMargins(0, 0, 0, 0);
                        adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        adViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        adView.setLayoutParams(adViewParams);

                        adView.setPadding(0, 0, 0, 0);
                        adContainer.addView(adView);

                        // Bottom padding keeps the list clear of the ad strip, with 10px to spare.
                        picListLayout.setPadding(0, 0, 0, adHeight + 10);
                        rootLayout.postInvalidate();

                        adLoaded = true;

                        String akey = detectBoardName();
                        if (akey.length() == 0) {
                            akey = "touchPTT";
                        }

                        adView.setVisibility(View.VISIBLE);
                        AdRequest adRequest;

                        AdRequest.Builder requestBuilder = new AdRequest.Builder().addKeyword(akey);
                        adRequest = requestBuilder.build();

                        adView.loadAd(adRequest);
                        log("mainActivity", "advloadad!");
                    }

                    adView.setVisibility(View.VISIBLE);
                }
                else
                {
                    log("mainActivity", "advloadad fail! ls=" + inputQueue.size() + " rls=" + finishedDownloads.size() + " fr="
                            + adEnabled + " ok=" + enablead + " ad=" + adsAllowed + " adv=" + (adView == null) + " isAB="
                            + contextHelper.isABshowing(activity));
                }
			}

		});
	}

	private void removeAdView(boolean softrm)
	{
		if (adView != null)
		{
			adView.setVisibility(View.GONE);
			// A soft removal only hides the ad. The AdView and container stay attached, so the
			// next load shows the same ad without a new request.
			if (softrm)
			{
				return;
			}

			adContainer.removeAllViews();
			adView.destroy();
			adView = null;
			rootLayout.removeView(adContainer);
			adContainer = null;
			adLoaded = false;

			rootLayout.postInvalidate();
		}
	}

	private byte[] codeToBytes(int intValue)
	{
		byte[] b = BigInteger.valueOf(intValue).toByteArray();
		// Big5 lead bytes have the high bit set, so toByteArray puts a 0x00 sign byte before them.
		if (b.length > 2 && b[0] == 0) b = java.util.Arrays.copyOfRange(b, 1, b.length);
		return b;
	}

	private void sendAutoLoginBroadcast(int tabid)
	{
		Intent intent = new Intent();
		intent.setAction("com.alvonor.touchPTT.action.recv.tv.autologin");
		intent.addCategory("com.alvonor.touchPTT");
		intent.putExtra("touchPTT_SENDTO_SV", tabid);
		activity.sendBroadcast(intent, "com.alvonor.touchPTT.permission.server");

	}

	private void pruneRunningIntents()
	{
		for (Iterator it = finishedDownloads.iterator(); it.hasNext();)
		{
			Intent a = (Intent) it.next();
			// Each call ages every finished intent by one. An intent is dropped on the call where
			// its count would reach 1501.
			int count = a.getIntExtra("removefrommap", 0) + 1;
			if (count > 1500)
			{
				it.remove();
			}
			else
				a.putExtra("removefrommap", count);
		}
	}

	private String crc32Hex(String input)
	{
		try
		{
			// The single CRC32 is reused and reset first, so each value depends on this input alone.
			if (crc == null)
				crc = new CRC32();
			crc.reset();
			crc.update(input.getBytes());
			String hex = Long.toHexString(crc.getValue());
			return hex;
		}
		catch (Exception e)
		{}
		return input;
	}

	private void cleanCache()
	{
		// The three-day default applies only if reading the preference throws. A missing key falls
		// back to the one-day string 86400000.
		long cache_life = 1000 * 60 * 60 * 24 * 3;
		try
		{
			cache_life = Long.parseLong(pref.getString("settings_cachelifetime", "86400000"));
			log("mainActivity", "cachelife " + cache_life);
		}
		catch (Exception e)
		{

		}
		// Get all caches
		ArrayList cl = CacheDBContentProvider.getallurl(activity);
		HashMap<String, String> tw;
		if (cl.size() > 0)
		{
			log("mainActivity", "cache " + cl.size() + " urls.");
			for (int ii = 0; ii < cl.size(); ++ii)
			{
				tw = null;
				try
				{
					tw = (HashMap<String, String>) cl.get(ii);

					// Entries whose turl starts with desc: or ext: keep their files regardless of
					// age. The database rows are still purged by date below.
					if (Long.parseLong(tw.get("date")) + cache_life < System.currentTimeMillis()
							&& !tw.get("turl").startsWith("desc:") && !tw.get("turl").startsWith("ext:"))
					{
						log("mainActivity",
								"del " + Long.parseLong(tw.get("date")) + "+" + cache_life + "="
										+ (Long.parseLong(tw.get("date")) + cache_life));
						// del the file
						if (tw.get("picurl") != null)
						{
							try
							{
								log("mainActivity", "del " + ii + " > " + tw.get("date") + " "
										+ tw.get("picurl"));
								File tf = new File(Uri.parse(tw.get("picurl")).getPath());
								ImportSettings.deleteFile(activity, tf);
							}
							catch (Exception e)
							{
								log("mainActivity", e.toString());
							}
						}

						if (tw.get("surl") != null)
						{
							try
							{
								log("mainActivity", "del " + ii + " > " + tw.get("date") + " "
										+ tw.get("surl"));
								File tf = new File(Uri.parse(tw.get("surl")).getPath());
								ImportSettings.deleteFile(activity, tf);
							}
							catch (Exception e)
							{
								log("mainActivity", e.toString());
							}
						}
					}

				}
				catch (Exception e)
				{
					log("mainActivity", e.toString());
				}
			}
		}
		CacheDBContentProvider.deleteCacheByDate(activity,
				Long.toString(System.currentTimeMillis() - cache_life));
		try
		{
			// delete the empty folder.
			File usedf;
			// Empty-folder cleanup runs on external files when media is mounted, otherwise on
			// internal storage.
			if (isExternalStorageWritable())
				usedf = getExternalFilesDir(null);
			else
				usedf = getFilesDir();
			if (usedf != null)
				delEmptyFolder(activity, usedf);
		}
		catch (Exception e)
		{
		}

	}

	private Timer urlPollTimer;
	private boolean menuKeyReleased;

	private Handler findUrlHandler;

	private int currentPosition;
	private boolean layoutPending = false;

	private void encryptHostPasswords(final Context context) {
		final DBUtils utils = new DBUtils(context);
		final List<Host> hosts = utils.hostDelegate.get();
		for (int i = 0; i < hosts.size(); i++) {
			final Host host = hosts.get(i);
			final String hostPass = host.getPass();
			if (hostPass == null) {
				continue;
			}

			try {
				// An empty password or one already starting with the "密" marker is left as is, so
				// running this again never encrypts a value twice.
				if (hostPass.length() <= 0 || hostPass.startsWith("密")) {
					continue;
				}

				host.setPass("密" + SettingsActivity.AESEncyption.encrypt(hostPass, context));
				utils.hostDelegate.update(host, host.getId());
			} catch (final Exception localException) {
			}

		}

	}

	private String getUrlExtension(final String lurl) {
		String extname = "";
		try {
			// 取得网址的文件名称，正常URL结尾为 "//xxxxxxxxxxx/xxxxx.xxx?x=xxx"
			// 斜线后和问号前的名称部分就是档名
			final URL url = new URL(lurl);
			String filename = url.getFile();

			// Keeps only the part after the last '/'. With "/a/b.JPG?x=1" the name is "b.JPG" and
			// the result is "jpg".
			filename = filename.substring(filename.lastIndexOf('/') + 1);
			if (filename.contains(".")) {
				// 如果斜线后有 ".xxx"

				// 去参数和锚点
				final String[] splitfn = filename.split("\\?")[0].split("#")[0].split("\\.");
				// A name like "file." splits into one piece and yields "".
				if (splitfn.length > 1) {
					extname = splitfn[splitfn.length - 1].toLowerCase();
				}
			}
			log("mainActivity", "extname=" + extname);
		} catch (final Exception e) {
		}
		return extname;
	}

	private String detectBoardName() {
		String boardname = "";
		try {
			if (getCurrentTerminalView() == null || !terminalView.connected) {
				return boardname;
			}
			String firstrow = "";
			for (int i = 0; i < terminalView.buffer.getColumns(); i++) {
				firstrow += terminalView.buffer.getChar(i, 0);
			}
			String encode = "Big5";
			if (terminalView.host != null) {
				encode = terminalView.host.getEncoding();
			}
			String decodted = ChineseUtils.decode(firstrow.toCharArray(), encode, getResources());
			// Either header form sets the board name. When both match, the second form wins.
			final Pattern pattern = Pattern.compile("看板  ([a-zA-Z0-9-_]+)", Pattern.UNICODE_CASE);
			final Matcher m = pattern.matcher(decodted);
			if (m.find()) {
				boardname = m.group(1);
			}
			final Pattern pattern2 = Pattern.compile("看板《([a-zA-Z0-9-_]+)", Pattern.UNICODE_CASE);
			final Matcher m2 = pattern2.matcher(decodted);
			if (m2.find()) {
				boardname = m2.group(1);
			}
			// A found name is remembered with " ptt" appended, but the bare name is returned. When
			// no name is found, the remembered value with its suffix is returned instead.
			if (boardname.length() > 0) {
				lastBoardName = boardname + " ptt";
			} else {
				boardname = lastBoardName;
			}
		} catch (final Exception e) {
		}

		return boardname;
	}
	private float maxCredit = 3f;
	private float creditRefill = 0.21f;

	/**
	 * Falls back to 10 when the SDK string does not parse as an int.
	 */
	public static int sdkint() {
		int sdkint;
		try {
			sdkint = Integer.valueOf(Build.VERSION.SDK).intValue();
		} catch (final Exception e) {
			sdkint = 10;
		}

		return sdkint;
	}

	/**
	 * Reaches into private TextView fields by reflection. Any failure is silently ignored and
	 * leaves the cursor unchanged.
	 */
	public static void setCursorDrawableColor(final EditText editText, final int color) {
		try {
			final Field drawableResField = TextView.class.getDeclaredField("mCursorDrawableRes");
			drawableResField.setAccessible(true);
			final int drawableResId = drawableResField.getInt(editText);
			final Field editorField = TextView.class.getDeclaredField("mEditor");
			editorField.setAccessible(true);
			final Object editor = editorField.get(editText);
			final Field drawableField = editor.getClass().getDeclaredField("mCursorDrawable");
			drawableField.setAccessible(true);
			final Drawable[] drawables = new Drawable[2];
			drawables[0] = editText.getContext().getResources().getDrawable(drawableResId);
			drawables[1] = editText.getContext().getResources().getDrawable(drawableResId);
			drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
			drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
			drawableField.set(editor, drawables);
		} catch (final Throwable ignored) {
		}
	}

	private boolean checkPermanentMenuKey() {
		boolean hasMenuKey = false;
		try {
			final Method menuKeyField = ViewConfiguration.class.getMethod("hasPermanentMenuKey", new Class[0]);
			if (menuKeyField != null) {
				hasMenuKey = (Boolean) menuKeyField.invoke(ViewConfiguration.get(activity), new Object[0]);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return hasMenuKey;
	}

	/**
	 * Returns 40 uppercase hex digits. When hashing fails, a random number string is returned
	 * instead, so the result is not stable across calls.
	 */
	public static String toSHA1(final String text) {
		try {
			final MessageDigest md = MessageDigest.getInstance("SHA-1");
			final byte[] sha1hash = md.digest(text.getBytes("UTF-8"));
			final StringBuilder hexString = new StringBuilder();
			for (final byte b : sha1hash) {
				hexString.append(String.format("%02X", b));
			}
			return hexString.toString();
		} catch (final Exception e) {
			e.printStackTrace();
			return String.valueOf(Math.random() * Integer.MAX_VALUE);
		}
	}

	private void startQueuedDownloads() {
		try {
			// Credit refills by creditRefill per call and is capped at maxCredit. From 0 it takes five
			// calls (0.21 each, 1.05) to pass the "> 1" check below and start one download.
			downloadCredit += creditRefill;
			if (downloadCredit > maxCredit) {
				downloadCredit = maxCredit;
			}
			// Nothing starts while credit is 1 or less, so credit must be above 1 for a start.
			// Running intents are still pruned either way.
			if (inputQueue.size() <= 0 || downloadCredit <= 1) {
			} else {
				// Starts at most floor(credit) intents and never more than are queued; with credit
				// 3.0 and 5 queued, 3 start and credit drops to 0.0. Each loop pass takes the head
				// of inputQueue and removes it, so the unused iterator is never advanced.
				int dlsize = (int) Math.min(Math.floor(downloadCredit), inputQueue.size());
				final Iterator i = inputQueue.iterator();
				while (dlsize > 0) {
					dlsize--;
					final Intent it = (Intent) inputQueue.getFirst();
					it.putExtra("runningp", "0%");
					it.putExtra("count", inputQueue.size());
					activeDownloads.add(it);
					finishedDownloads.add(it);
					startService(it);
					downloadCredit--;
					inputQueue.remove(it);
				}
			}
			pruneRunningIntents();

		} catch (final Exception e) {
		}
	}

	private void loadRecentSymbols() {
		try {
			log("mainActivity", "call loadSymbolRecent ");
			final String recentSymbolJson = pref.getString("recent_symbol", null);
			final String recentString = this.getString(R.string.terminal_recent);
			if (recentSymbolJson != null) {
				final JSONArray jsonArray = new JSONArray(recentSymbolJson);
				for (int i = 0; i < jsonArray.length(); i++) {
					final GridItem makeGridItem = new GridItem(jsonArray.getJSONObject(i).getString("code"), recentString, jsonArray.getJSONObject(i).getString("span"));
					makeGridItem.setSection(1);
					// The recent list is cleared only once the first entry has been built, so an
					// empty array or an early parse error keeps the old items.
					if (i == 0) {
						recentSymbols.clear();
					}
					recentSymbols.add(makeGridItem);
				}
			} else {
				return;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private PicViewLL makePicView(final String turl, final String url, final String dtid, final boolean downloadable, final int titleellipsize) {
		log("mainActivity", "makePV2 " + url + " " + dtid + " " + turl);
		String desc = null;
		// Description lookup order is the given dtid, then the cache for "desc:" plus url, then
		// the cache for "desc:" plus turl. The first non-null wins.
		if (dtid != null) {
			desc = dtid;
		}
		if (desc == null) {
			desc = CacheDBContentProvider.getcachedescturl(activity, "desc:" + url);
		}
		if (desc == null) {
			desc = CacheDBContentProvider.getcachedescturl(activity, "desc:" + turl);
		}
		if (desc != null) {

			final String entityRegex = "(&[\\wxX#]{2,6};)";
			final Matcher entityMatcher = Pattern.compile(entityRegex).matcher(desc);
			Boolean needunescape = false;
			try {
				// Any entity-like token such as "&amp;" or "&#39;" triggers a single unescape pass
				// over the whole description.
				while (entityMatcher.find()) {
					needunescape = true;
				}
				if (desc.contains("&#x") && desc.contains(";")) {
					needunescape = true;
				}
				if (needunescape) {
					desc = GetHttpResponseServer.unescapeHtml3(desc);
				}
				// Cut the description to a display width: 1 for plain ASCII characters, 2 for the rest
				final int maxdsize = downloadable ? 65535 : 100;
				int p = 0;
				double l = 0;
				final int maxl = Math.min(maxdsize, desc.length());
				while (p < maxl) {
					final String sa = desc.substring(p, p + 1);
					// Whitespace, ASCII letters and the listed punctuation count 1; every other
					// character, digits included, counts 2. With maxdsize 100, a text of Chinese
					// characters stops at 50 characters.
					l += sa.matches("[\\sa-zA-Z-_|\"'!~#$%^&*()=+?<>,./\\[\\]]") ? 1 : 2;
					if (l > maxdsize) {
						break;
					}
					p++;
				}
				// Only reassigns when the cut is shorter, so a description that fits keeps its
				// original string.
				if (desc.substring(0, p).length() != desc.length()) {
					desc = desc.substring(0, p);
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		final PicViewLL pv = new PicViewLL(activity);

		// The ptt text for the url is used only when no description was found.
		if (desc == null) {
			if (currentUrlcs.get(url) != null) {
				pv.setpttText(currentUrlcs.get(url));
			}
		}
		pv.setText(url);
		if (desc != null) {
			pv.setDesc(desc);
		}
		pv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		pv.setOrientation(LinearLayout.VERTICAL);
		final MTextView descTextView = new MTextView(activity);
		descTextView.setLayoutParams(new ViewGroup.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		descTextView.setTextColor(Color.WHITE);
		descTextView.setId(444666);
		descTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize / 3.0F);
		if (desc != null) {
			descTextView.setMText(desc);
		} else {
			descTextView.setVisibility(View.GONE);
		}
		final TextView title = new TextView(activity);
		title.setLayoutParams(new ViewGroup.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		title.setId(555666);
		title.setTextColor(Color.RED);
		title.setText(url);
		title.setLines(1);
		title.setMaxLines(1);
		title.setSingleLine();
		title.setHorizontallyScrolling(true);

		if (titleellipsize == 0) {
			title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		}
		if (titleellipsize == 1) {
			title.setEllipsize(TextUtils.TruncateAt.END);
		}

		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize / 3.0F);

		title.setPaintFlags(title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		final PicView2 pic = new PicView2(activity);
		pic.setmax(maxWidth, maxHeight * 2);
		pic.setSC(1f);
		pic.setdoublesmall(true);
		pic.setId(666666);
		final VideoView v = new VideoView(activity);
		// The video view loses the toolbar height when the action bar is showing, so it fits
		// within maxHeight.
		final int abpadding = contextHelper.isABshowing(activity) ? getToolBarHeight(activity) : 0;
		v.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, maxHeight - abpadding));
		v.setId(777666);
		v.setVisibility(View.GONE);
		pv.addView(pic);
		pv.addView(v);
		pv.addView(descTextView);
		pv.addView(title);
		return pv;
	}

	private void addPicture(final String url, final boolean downloadable, final String orig, boolean intent, final boolean show, final String uppos) {
		dispatchUrl(url, downloadable, orig, intent, show, null, true, false, uppos);
	}

	private void addPictureWithDesc(String url, boolean notry, String turl, boolean fastdl, boolean downloadOnly, String desc, boolean allowOpenHost, boolean nodate, String uindex) {
		dispatchUrl(url, notry, turl, fastdl, downloadOnly, desc, allowOpenHost, nodate, uindex);
	}

	/**
	 * Without crop, the bitmap is stretched to exactly width by height. With crop, it is scaled by
	 * a single factor from the smaller target side, then centred on a blank canvas of the target
	 * size unless notAddWhite is set.
	 */
	public static Bitmap zoomBitmap(final Bitmap bitmap, final int width, final int height, final boolean crop, final boolean notAddWhite) {
		Bitmap result = null;
		// The input bitmap is copied to a mutable bitmap first, using ARGB_8888 when the source
		// has no config.
		final Bitmap mutableBitmap = bitmap.getConfig() != null ? bitmap.copy(bitmap.getConfig(), true) : bitmap.copy(Bitmap.Config.ARGB_8888, true);
		final int w = mutableBitmap.getWidth();
		final int h = mutableBitmap.getHeight();
		final Matrix matrix = new Matrix();
		final float scaleWidth = (float) width / w;
		final float scaleHeight = (float) height / h;
		if (!crop) {
			matrix.postScale(scaleWidth, scaleHeight);
			result = Bitmap.createBitmap(mutableBitmap, 0, 0, w, h, matrix, true);
		} else {
			if (width <= height) {
				matrix.postScale(scaleWidth, scaleWidth);
			} else {
				matrix.postScale(scaleHeight, scaleHeight);
			}

			result = Bitmap.createBitmap(mutableBitmap, 0, 0, w, h, matrix, true);
			if (notAddWhite) {
				return result;
			}
			final Bitmap paddedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(paddedBitmap);
			float left = 0;
			float top = 0;
			// Integer halving: with a 100-high target and a 61-high result, the top offset is 19.
			// A negative offset is clamped to 0 when drawing.
			if (width <= height) {
				top = (height - result.getHeight()) / 2;
			} else {
				left = (width - result.getWidth()) / 2;
			}
			canvas.drawBitmap(result, left < 0 ? 0f : left, top < 0 ? 0f : top, new Paint());
			result = paddedBitmap;
		}
		return result;
	}

	protected boolean IsSpecKeyCode(final String keycode) {
		if (keycodespec.containsKey(keycode)) {
			return true;
		}
		return false;
	}

	public void changeFunctionKeyGalleryDisplay() {
		// The toast only warns. The gallery is still toggled when it has no buttons.
		if (functionButtons.size() == 0) {
			Toast.makeText(this, R.string.functionbtn_empty, Toast.LENGTH_SHORT).show();
		}
		if (functionGallery.getVisibility() == View.VISIBLE) {
			functionGallery.setVisibility(View.GONE);
		} else {
			functionGallery.setVisibility(View.VISIBLE);
		}
	}

	public void close(final OutOfMemoryError e) {
		log("mainActivity", "OutOfMemoryError close()");
		if (isFinishing()) {
			return;
		}

		// A garbage collection is requested before the failure flags are saved and the activity
		// finishes. With a null error the activity still finishes, but no flags are written.
		System.gc();
		if (e != null) {
			e.printStackTrace();
			connectionClosed = true;
			killme = true;
			final String errmsg = e.getLocalizedMessage();
			log("error", e.toString());
			// commit() writes synchronously, so the flags are stored before finish().
			pref.edit().putBoolean("terminal_failhost", true).putBoolean("terminal_oom", true).commit();
			Toast.makeText(mainActivity.this, getString(R.string.outofmemory), Toast.LENGTH_LONG).show();
		}
		finish();
	}

	public void disconnect(final Exception e, final int connector) {
		log("mainActivity", "disconnect " + connector);
		closeHandler.postError(e);
	}

	public void findptturl() {
		if (terminalView == null) {
			return;
		}
		if (!terminalView.connected) {
			return;
		}
		String lastrow = "";
		String pastarow = "";
		for (int i = 0; i < terminalView.buffer.getColumns(); i++) {
			lastrow += terminalView.buffer.getChar(i, TerminalView.TERM_HEIGHT - 1);
		}
		String encode = "Big5";
		if (terminalView.host != null) {
			encode = terminalView.host.getEncoding();
		}
		lastrow = ChineseUtils.decode(lastrow.toCharArray(), encode, getResources());
		// "文章選讀" on the bottom row leads to the cursor-relative search in findUrlNearCursor. "瀏覽 第"
		// leads to the fixed-row search in findUrlOnFixedRow through message 332.
		pastarow = lastrow.trim().indexOf("文章選讀") < 0 ? "" : lastrow;
		log("ptturl", "23 " + lastrow);
		lastrow = lastrow.trim().indexOf("瀏覽 第") < 0 ? "" : lastrow;
		if (pastarow.length() > 0) {
			urlCursorRow = terminalView.buffer.getCursorRow();
			// Only a cursor between row 3 and the second-to-last row starts polling. findUrlNearCursor
			// reads the row three away from it, and that row must stay inside the screen.
			if (urlCursorRow >= 3 && urlCursorRow <= TerminalView.TERM_HEIGHT - 2) {
				pressKey("Q");
				// Cancels any earlier poll first, so only one timer drives the url search at a
				// time.
				if (urlPollTimer != null) {
					urlPollTimer.cancel();
				}
				// Polls every 49 ms through findUrlHandler with what 331. The fresh urlPollTicks of 0
				// lets findUrlNearCursor run about 23 ticks before it gives up.
				urlPollTask = new TimerTask() {
					@Override
					public void run() {
						final Message msg = Message.obtain();
						msg.what = 331;
						findUrlHandler.sendMessage(msg);
					}
				};
				urlPollTimer = new Timer(false);
				urlPollTicks = 0;
				urlPollTimer.schedule(urlPollTask, 0, 49);
			}
		} else {
			if (lastrow.length() > 0) {
				pressKey("Q");
				if (urlPollTimer != null) {
					urlPollTimer.cancel();
				}
				urlPollTask = new TimerTask() {
					@Override
					public void run() {
						final Message msg = Message.obtain();
						msg.what = 332;
						findUrlHandler.sendMessage(msg);
					}
				};
				urlPollTimer = new Timer(false);
				urlPollTicks = 0;
				urlPollTimer.schedule(urlPollTask, 0, 49);
			}
		}
	}

	public void findUrlNearCursor() {
		// Stops after 23 ticks, about 1.1 s at 49 ms each. Setting urlPollTicks to 23 below ends the
		// search on the next tick.
		if (urlPollTicks++ > 22) {
			urlPollTimer.cancel();
			return;
		}
		if (urlCursorRow < 3 || urlCursorRow == TerminalView.TERM_HEIGHT - 1) {
			return;
		}
		log("mainActivity", "findq1 " + urlPollTicks);
		// Reads three rows below the cursor, or three rows above it when the cursor is within 9
		// rows of the bottom.
		final int urlRow = (urlCursorRow < TerminalView.TERM_HEIGHT - 9 ? urlCursorRow + 3 : urlCursorRow - 3);
		String s = "";
		for (int i = 0; i < terminalView.buffer.getColumns(); i++) {
			s += terminalView.buffer.getChar(i, urlRow);
		}
		String encode = "Big5";
		if (terminalView.host != null) {
			encode = terminalView.host.getEncoding();
		}
		s = ChineseUtils.decode(s.toCharArray(), encode, getResources());
		if (s.indexOf("文章網址:") >= 0) {
			final Pattern pattern = Pattern.compile("https?://(.*)html", Pattern.UNICODE_CASE);
			final Matcher m = pattern.matcher(s);
			if (m.find()) {
				log("mainActivity", "found q1 " + m.group(0));
				final Uri webpage = Uri.parse(m.group(0));
				final Intent viewIntent = new Intent(Intent.ACTION_VIEW, webpage);
				final PackageManager packageManager = getPackageManager();
				final List<ResolveInfo> list = packageManager.queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
				// With no default handler for the link, a chooser is shown instead of starting the
				// view intent directly.
				if (list.isEmpty()) {
					final Intent chooser = Intent.createChooser(viewIntent, getText(R.string.choose) + " APP");
					startActivity(chooser);
				} else {
					startActivity(viewIntent);
				}
			}
			// A space is sent and polling ends once the url line or the "no url on this board"
			// notice is seen, whether or not a link was parsed.
			pressKey(" ");
			urlPollTicks = 23;
			urlPollTimer.cancel();
			return;
		}
		if (s.indexOf("本看板目前不提供文章網址") >= 0) {
			pressKey(" ");
			urlPollTicks = 23;
			urlPollTimer.cancel();
			return;
		}
	}

	public void findUrlOnFixedRow() {
		if (urlPollTicks++ > 22) {
			urlPollTimer.cancel();
			return;
		}

		log("mainActivity", "findq2 " + urlPollTicks);
		// The url line is read from the fourth row from the bottom.
		final int urlRow = TerminalView.TERM_HEIGHT - 4;
		String s = "";
		for (int i = 0; i < terminalView.buffer.getColumns(); i++) {
			s += terminalView.buffer.getChar(i, urlRow);
		}
		String encode = "Big5";
		if (terminalView.host != null) {
			encode = terminalView.host.getEncoding();
		}
		s = ChineseUtils.decode(s.toCharArray(), encode, getResources());
		if (s.indexOf("文章網址:") >= 0) {
			final Pattern pattern = Pattern.compile("https?://(.*)html", Pattern.UNICODE_CASE);
			final Matcher m = pattern.matcher(s);
			if (m.find()) {
				log("mainActivity", "found q2 " + m.group(0));
				final Uri webpage = Uri.parse(m.group(0));
				final Intent viewIntent = new Intent(Intent.ACTION_VIEW, webpage);
				final PackageManager packageManager = getPackageManager();
				final List<ResolveInfo> list = packageManager.queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
				if (list.isEmpty()) {
					final Intent chooser = Intent.createChooser(viewIntent, getText(R.string.choose) + " APP");
					startActivity(chooser);
				} else {
					startActivity(viewIntent);
				}
			}
			pressKey(" ");
			urlPollTicks = 23;
			urlPollTimer.cancel();
			return;
		}
		if (s.indexOf("本看板目前不提供文章網址") >= 0) {
			pressKey(" ");
			urlPollTicks = 23;
			urlPollTimer.cancel();
			return;
		}
	}

	public TerminalView getCurrentTerminalView() {
		return terminalView;
	}

	protected void initpicview() {
		log("mainActivity", "initpicview() " + currentUrls.size() + " urls");
		newlastdate();
		showABTitle(false);
		// Ads stay disabled while the picture views are built and are re-enabled just before
		// layout.
		adEnabled = false;
		int urliterate = 0;

		for (final String url : currentUrls) {
			final String title = "" + urliterate;
			addTitleView(url, urliterate);
			addPicture(url, false, url, false, false, title);
			urliterate++;
		}
		try {
			for (final String url : currentUrls) {
				for (final Iterator i = finishedDownloads.iterator(); i.hasNext();) {
					final Intent it = (Intent) i.next();
					final String turl = it.getStringExtra("url");
					final String orig = it.getStringExtra("turl");
					if (url.equals(turl) || url.equals(orig)) {
						final String runningpercent = it.getStringExtra("runningp");
						// Running intents still at "0%", or with no progress, do not update the
						// status line.
						if (runningpercent == null || "0%".equals(runningpercent)) {
						} else {
							setRunningStatus(turl, orig, runningpercent);
						}
					}
				}
			}
		} catch (final Exception e) {
		}

		adEnabled = true;
		layoutPicViews();
		showABTitle(false);
		// Loading the advertisement is posted to picListLayout, so it runs after the views added
		// above are queued.
		picListLayout.post(new Runnable() {
			@Override
			public void run() {
				loadAdvertisement();
			}
		});
	}

	public boolean isPicViewShowing() {
		return picViewer.getVisibility() == View.VISIBLE ? true : false;
	}

	/* Checks if external storage is available to at least read */
	public boolean isExternalStorageReadable() {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	public boolean isHardwareKeyboardAvailable() {
		return getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
	}

	protected boolean enable_sk2 =false;

	// Loads the screen key grid; with setdefault, the landscape and portrait defaults are written to the preferences first.
	protected void loadsk2pref(boolean setdefault){

		log("mainActivity","loadsk2pref "+setdefault);
		if(setdefault){
			sk2_allxline=3;
			sk2_allyline=2;

			sk2_x=new double[sk2_allxline];
			for(int i=0;i<sk2_allxline;i++){
				// Grid lines sit at equal fractions of the screen: with 3 lines each position is
				// 1/4 times (i+1), so 0.25, 0.5 and 0.75.
				sk2_x[i]=(1.0/(double)(sk2_allxline+1))*(double)(i+1);
			}
			sk2_y=new double[sk2_allyline];
			for(int i=0;i<sk2_allyline;i++){
				sk2_y[i]=(1.0/(double)(sk2_allyline+1))*(double)(i+1);
			}

			// Keys encode a cell as column*100 + row: 3 x-lines give columns 0 to 300 and 2
			// y-lines give rows 0 to 2.
			sk2_descMap.put(0,">00~");
			sk2_descMap.put(100,"[");
			sk2_descMap.put(200,">08~");
			sk2_descMap.put(300,">04~");
			sk2_descMap.put(1,">01~");
			sk2_descMap.put(101,"]");
			sk2_descMap.put(201,">12~");
			sk2_descMap.put(301,">13~");
			sk2_descMap.put(2,">02~");
			sk2_descMap.put(102,">03~");
			sk2_descMap.put(202,">09~");
			sk2_descMap.put(302,">05~");

			String xarrayStr = "none";
			String yarrayStr = "none";
			String keyarray = "none";
			try {
				JSONArray xarray = new JSONArray();
				for(int i=0;i<sk2_allxline;i++){
					xarray.put(sk2_x[i]);
				}
				xarrayStr = xarray.toString();
				JSONArray yarray = new JSONArray();
				for(int i=0;i<sk2_allyline;i++){
					yarray.put(sk2_y[i]);
				}
				yarrayStr = yarray.toString();
				JSONObject keyObject = new JSONObject();
				for(Integer k : sk2_descMap.keySet()){
					String v = sk2_descMap.get(k);
					keyObject.put(""+k,v);
				}
				keyarray = keyObject.toString();
			}catch (Exception e){

			}
			// Counts are stored as cells, not lines (lines + 1), and the load path subtracts 1
			// again. commit() writes synchronously, so the values are on disk before the portrait
			// defaults reuse these fields.
			pref.edit().putString("screenkey2_keyarray",keyarray).putString("screenkey2_xarray",xarrayStr).putString("screenkey2_yarray",yarrayStr).putString("screenkey2_ally",String.valueOf(sk2_allyline+1)).putString("screenkey2_allx",String.valueOf(sk2_allxline+1)).commit();

			// A fresh map keeps landscape keys such as 300 out of the portrait layout.
			sk2_descMap = new HashMap<Integer,String>();

			// The portrait layout swaps the grid to 3 columns and 4 rows, so its keys run from 0
			// to 203.
			sk2_allxline=2;
			sk2_allyline=3;

			sk2_x=new double[sk2_allxline];
			for(int i=0;i<sk2_allxline;i++){
				sk2_x[i]=(1.0/(double)(sk2_allxline+1))*(double)(i+1);
			}
			sk2_y=new double[sk2_allyline];
			for(int i=0;i<sk2_allyline;i++){
				sk2_y[i]=(1.0/(double)(sk2_allyline+1))*(double)(i+1);
			}

			sk2_descMap.put(0, ">92~");
			sk2_descMap.put(100, ">08~");
			sk2_descMap.put(200, ">04~");
			sk2_descMap.put(1,">00~");
			sk2_descMap.put(101,"[");
			sk2_descMap.put(201,">05~");
			sk2_descMap.put(2,">01~");
			sk2_descMap.put(102,"]");
			sk2_descMap.put(202,">12~");
			sk2_descMap.put(3, ">02~");
			sk2_descMap.put(103, ">03~");
			sk2_descMap.put(203, ">09~");

			xarrayStr = "none";
			yarrayStr = "none";
			keyarray = "none";
			try {
				JSONArray xarray = new JSONArray();
				for(int i=0;i<sk2_allxline;i++){
					xarray.put(sk2_x[i]);
				}
				xarrayStr = xarray.toString();
				JSONArray yarray = new JSONArray();
				for(int i=0;i<sk2_allyline;i++){
					yarray.put(sk2_y[i]);
				}
				yarrayStr = yarray.toString();
				JSONObject keyObject = new JSONObject();
				for(Integer k : sk2_descMap.keySet()){
					String v = sk2_descMap.get(k);
					keyObject.put(""+k,v);
				}
				keyarray = keyObject.toString();
			}catch (Exception e){

			}
			pref.edit().putString("screenkey2p_keyarray",keyarray).putString("screenkey2p_xarray",xarrayStr).putString("screenkey2p_yarray",yarrayStr).putString("screenkey2p_ally",String.valueOf(sk2_allyline+1)).putString("screenkey2p_allx",String.valueOf(sk2_allxline+1)).commit();

		}
		if(enable_sk2){
			// Portrait is true only when the view exists with a nonzero height smaller than the
			// width check allows. If the view is null or not yet measured, the landscape keys are
			// used.
			boolean isPortrait = (terminalView!=null && terminalView.dmH>0 && terminalView.dmW<terminalView.dmH);

			if(terminalView!=null) log("mainActivity","isPortrait "+isPortrait+" dmW "+terminalView.dmW+" dmH "+terminalView.dmH);
			// The defaults "3" and "4" are cell counts. They give 2 y-lines and 3 x-lines, the
			// same as the landscape default grid.
			int defp_y =Integer.parseInt(pref.getString("screenkey2_ally","3"));
			int defp_x =Integer.parseInt(pref.getString("screenkey2_allx","4"));

			if(isPortrait) {
				defp_y =Integer.parseInt(pref.getString("screenkey2p_ally","3"));
				defp_x =Integer.parseInt(pref.getString("screenkey2p_allx","4"));
			}

			sk2_allxline=defp_x-1;
			sk2_allyline=defp_y-1;

			sk2_x=new double[sk2_allxline];
			sk2_y=new double[sk2_allyline];

			if(isPortrait){
				String storedValue = pref.getString("screenkey2p_xarray","none");
				// Only the x-array preference decides between computed and stored positions. The y
				// positions follow the same branch.
				if("none".equals(storedValue)){
					for(int i=0;i<sk2_allxline;i++){
						sk2_x[i]=(1.0/(double)(sk2_allxline+1))*(double)(i+1);
					}

					for(int i=0;i<sk2_allyline;i++){
						sk2_y[i]=(1.0/(double)(sk2_allyline+1))*(double)(i+1);
					}
				}else{
					try {
						JSONArray xarray = new JSONArray(pref.getString("screenkey2p_xarray","none"));
						JSONArray yarray = new JSONArray(pref.getString("screenkey2p_yarray","none"));
						// If parsing fails partway, the entries not yet read stay 0.0, because the
						// arrays were just allocated.
						for(int i=0;i<sk2_allxline;i++){
							sk2_x[i]=xarray.getDouble(i);
						}
						for(int i=0;i<sk2_allyline;i++){
							sk2_y[i]=yarray.getDouble(i);
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}else {
				String storedValue = pref.getString("screenkey2_xarray","none");
				if("none".equals(storedValue)){
					for(int i=0;i<sk2_allxline;i++){
						sk2_x[i]=(1.0/(double)(sk2_allxline+1))*(double)(i+1);
					}
					for(int i=0;i<sk2_allyline;i++){
						sk2_y[i]=(1.0/(double)(sk2_allyline+1))*(double)(i+1);
					}
				}else{
					try {
						JSONArray xarray = new JSONArray(pref.getString("screenkey2_xarray","none"));
						JSONArray yarray = new JSONArray(pref.getString("screenkey2_yarray","none"));
						for(int i=0;i<sk2_allxline;i++){
							sk2_x[i]=xarray.getDouble(i);
						}
						for(int i=0;i<sk2_allyline;i++){
							sk2_y[i]=yarray.getDouble(i);
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}

			if(isPortrait) {
				String storedValue = pref.getString("screenkey2p_keyarray","none");
				if("none".equals(storedValue)){
					sk2_descMap.put(0, ">00~");
					sk2_descMap.put(100, "[");
					sk2_descMap.put(200, ">08~");
					sk2_descMap.put(300,">04~");
					sk2_descMap.put(1,">01~");
					sk2_descMap.put(101,"]");
					sk2_descMap.put(201,">12~");
					sk2_descMap.put(301,">13~");
					sk2_descMap.put(2, ">02~");
					sk2_descMap.put(102, ">03~");
					sk2_descMap.put(202, ">09~");
					sk2_descMap.put(302,">05~");
				}else {
					try {
						JSONObject keyObject = new JSONObject(pref.getString("screenkey2p_keyarray","none"));
						JSONArray name = keyObject.names();
						// Entries are added onto the current map contents. Names that are not
						// integers are skipped, so a bad key drops only that entry.
						for(int i=0;i<name.length();i++){
							String k = name.getString(i);
							String v = keyObject.getString(k);
							try{
								sk2_descMap.put(Integer.valueOf(k),v);
							}catch (Exception e){

							}
							log("mainActivity",k+":"+v);
						}

					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}else{
				String storedValue = pref.getString("screenkey2_keyarray","none");
				if("none".equals(storedValue)){
					sk2_descMap.put(0, ">00~");
					sk2_descMap.put(100, "[");
					sk2_descMap.put(200, ">08~");
					sk2_descMap.put(300,">04~");
					sk2_descMap.put(1,">01~");
					sk2_descMap.put(101,"]");
					sk2_descMap.put(201,">12~");
					sk2_descMap.put(301,">13~");
					sk2_descMap.put(2, ">02~");
					sk2_descMap.put(102, ">03~");
					sk2_descMap.put(202, ">09~");
					sk2_descMap.put(302,">05~");
				}else {
					try {
						JSONObject keyObject = new JSONObject(pref.getString("screenkey2_keyarray","none"));
						JSONArray name = keyObject.names();
						for(int i=0;i<name.length();i++){
							String k = name.getString(i);
							String v = keyObject.getString(k);
							try{
								sk2_descMap.put(Integer.valueOf(k),v);
							}catch (Exception e){

							}
							log("mainActivity",k+":"+v);
						}

					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		}
	}
	private int counter =0;

	private LinkedList itemList = new LinkedList<>();

	/**
	 * Stores the current time in lastdatedir only when the top terminal row begins with the header
	 * text. The board-name check runs after the connection checks either way.
	 */
	public void newlastdate(){
		if(terminalView==null) return;
		if(!terminalView.connected) return;
		String topRow="";
		// Builds the top row (row 0) across the full column width before decoding.
		for(int c=0;c<terminalView.buffer.getColumns();c++){
			topRow+=terminalView.buffer.getChar(c,0);
		}

		// Big5 is used when no host is set; otherwise the host's own encoding decodes the row.
		String enc = "Big5";
		if(terminalView.host!=null) enc = terminalView.host.getEncoding();
		String lastdate = ChineseUtils.decode(topRow.toCharArray(),enc,getResources());
		if(lastdate.startsWith(" 作者 ")){
			lastdatedir=System.currentTimeMillis();
			log("newlastdate","> "+lastdate);
		}
		detectBoardName();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 0){
			// On result code 88888 the activity is marked to end and then disconnects. Below API
			// 29 it also sets newtask and shows the restart message instead of the no-restart one.
			if(resultCode ==88888){
				log("mainActivity","onActivityResult()+import");
				killme=true;
				if(sdkint() < 29) {
					Toast.makeText(this, R.string.terminal_restart_connect, Toast.LENGTH_LONG).show();
					newtask=true;
				}else{
					Toast.makeText(this, R.string.terminal_norestart_connect, Toast.LENGTH_LONG).show();
					newtask=false;
				}
				disconnect(null,1);
			}else if(resultCode ==77777){
				sizechange = true;
			}
			if(firsttoast) {
				// The one-second delay lets the activity return to the foreground before the
				// keyboard toggles and the toast shows. The toggle is skipped when auto-login is
				// enabled.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!pref.getBoolean("settings_enable_autologin", false)) {
							toggleinput();
						}
						Toast.makeText(activity, getText(R.string.terminal_firstkeyboard), Toast.LENGTH_LONG).show();
					}
				},1000);
				// The flag is cleared both in memory and in preferences, so this hint appears only
				// once ever.
				firsttoast=false;
				pref.edit().putBoolean("firsttoast",false).apply();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		log("mainActivity","onConfigurationChanged");
		// Overlays and modes are closed before the layout metrics are recomputed, so none of them
		// keeps the old screen size.
		removeAdView(false);
		toggleReadAhead(true);
		toggleSymbolPanel(true);
		if(mGestureView!=null && mGestureView.showctrl) mGestureView.clearCtrl();
		if(mGestureView!=null && mGestureView.copymodeOn) mGestureView.copymode();

		updateLayoutMetrics();
		// On the first call the current orientation is only recorded, so that call never counts as
		// a change.
		if(orientation==null) orientation=newConfig.orientation;
		if(getCurrentTerminalView()!=null && orientation != newConfig.orientation) {
			log("mainActivity","orientation Changed");
			orientation = newConfig.orientation;
			// The magnifier is turned off on every orientation change. It is reopened only for
			// auto zoom in "S" mode in portrait.
			if(mGestureView.magnifierOn) mGestureView.switchmagnifier();
			if (autozoomin &&
					"S".equals(ar_SO) && orientation == Configuration.ORIENTATION_PORTRAIT) {
				mGestureView.switchmagnifier();
			}
		}
		if(terminalView!=null){
			// A resize is flagged on every configuration change, not only when the orientation
			// changes.
			terminalView.needsizechane=true;
			log("mainActivity","needsizechane");
		}
		picListLayout.post(new Runnable() {
			public void run () {
			}
		});
	}

	private static final LinearLayout.LayoutParams fillWidthParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	private static int lastIndex = -1;
	private int savedPosition;
	private LinearLayout.LayoutParams terminalParams;
	private MenuItem trackedMenuItem;
	private MenuItem toggleMenuItem;
	private int currentMode = 0;
	private boolean symbolsLoaded = false;
	private int itemLimit = 10;
	private LinkedList pendingQueue = new LinkedList<>();

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (isFinishing())
			finish();
		if (sdkint() >= 9) {
			Strictmode strictmode = new Strictmode();
			strictmode.setThreadPolicy(strictmode.getTP());
			strictmode.setVmPolicy(strictmode.getVP());
		}
		if (sdkint() >= 1) {
			setTheme(R.style.Theme_AppCompat);
		} else {
			setTheme(R.style.Theme_NoTitleBarAndShadow);
		}
		super.onCreate(savedInstanceState);
		Fresco.initialize(this);
		MobileAds.initialize(this);

		List<String> testDeviceIds = new ArrayList<String>();
		testDeviceIds.add("");
		testDeviceIds.add("");
		testDeviceIds.add("");
		testDeviceIds.add("");
		RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
		MobileAds.setRequestConfiguration(configuration);

		activity = this;
		contextHelper = new ActionBarHelper();
		log("mainActivity", "onCreate called");
		if (dbUtils == null)
			dbUtils = new DBUtils(this);

		pref = PreferenceManager.getDefaultSharedPreferences(this);

		if (pref.getBoolean("terminal_failhost", false)
				|| pref.getString("settings_adv_autologin_script_name",
						"fail!").equals("fail!")) {
			if (pref.getString("settings_adv_autologin_script_name",
					"fail!").equals("fail!")) {
				SettingsActivity.initFunctionBtns(activity, false);
			}
			Intent it = new Intent();
			it.setClass(this, SettingsActivity.class);
			it.putExtra("firsttime", true);
			loadsk2pref(true);
			startActivityForResult(it, 0);
			firsttoast = true;
			pref.edit().putBoolean("firsttoast", true).apply();
		}// end if
		encryptPass(this);
		encryptHostPasswords(this);
		try {
			contextHelper.getSupportActionBar(activity).setHomeButtonEnabled(
					true);
			contextHelper.getSupportActionBar(activity)
					.setDisplayHomeAsUpEnabled(true);
			contextHelper.getSupportActionBar(activity).setHomeAsUpIndicator(
					R.drawable.ic_icon);
		} catch (Exception e) {
			try {
				contextHelper.getSupportActionBar(activity)
						.setDisplayHomeAsUpEnabled(true);
				contextHelper.getSupportActionBar(activity)
						.setDisplayHomeAsUpEnabled(false);
			} catch (Exception e2) {
			}
		}

		if (pref.getBoolean("settings_ab_disable", false)) {
			contextHelper.ABhide(activity);
		} else {
			if (pref.getBoolean("settings_ab_onstart_hidemenu", false)) {
				contextHelper.ABhide(activity);
			} else {
				contextHelper.ABshow(activity);
			}
		}

		try {
			baseSpacing = getNumCores() - 1;
			if (baseSpacing > 7) {
				baseSpacing = 7;
			}
			if (baseSpacing < 3) {
				baseSpacing = 3;
			}

			aspectRatio = ((float) getNumCores() * (float) .15);
			if (aspectRatio < .21f) {
				aspectRatio = (float) .21;
			}

		} catch (Exception e) {
			baseSpacing = 3;
			aspectRatio = (float) .21;
		}

		setContentView(R.layout.act_terminal);
		String str = "";
		byte[] decodedBytes = Base64.decode(str, Base64.DEFAULT);
		str = new String(decodedBytes);
		adKeyword = "https://appsite.example/";

		if ("".equals(toSHA1(getPackageName()))) {
			adsAllowed = false;
		}
		logindialog = new AlertDialog.Builder(this).setCancelable(false)
				.setTitle(R.string.settings_autologin_title)
				.setMessage(R.string.settings_autologin_loading)
				.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(
								mainActivity.this,
								getResources().getText(R.string.cancel)
										+ "!",
								Toast.LENGTH_SHORT).show();
						sendAutoLoginBroadcast(5);
					}
				}).create();
		logindialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				setRequestedOrientation(orientation);
			}
		});

		symbolPanel = (LinearLayout) findViewById(R.id.terminalSymbolsViewer);
		symbolPanel.setBackgroundColor(0);
		// 右側大頁面
		symbolGrid = (StickyGridHeadersGridView) findViewById(R.id.terminalSymbolsViewR);
		symbolGrid.setBackgroundColor(0xcc000000);

		symbolGrid.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				log("mainActivity", "onItemClick " + position + "," + id);
				try {
					if (symbolItems.size() > 0 && symbolItems.size() > position) {
						String code = ((GridItem) symbolItems.get(position))
								.getCode();
						String key = ((GridItem) symbolItems.get(position))
								.getSpan();

						if (symbolToast) {
							Toast.makeText(activity, code, Toast.LENGTH_SHORT)
									.show();
						}

						if (code.length() == 1) {
							pressKey(toBig5Bytes(code));
						} else {
							byte[] barr = null;
							for (int i = 0; i < code.length(); i++) {
								String codey = code.substring(i, i + 1);
								if (i > 0) {
									try {
										byte[] charBytes = toBig5Bytes(codey);
										byte[] combined = new byte[barr.length
												+ charBytes.length];
										System.arraycopy(barr, 0, combined, 0,
												barr.length);
										System.arraycopy(charBytes, 0, combined,
												barr.length, charBytes.length);
										barr = combined;
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									barr = toBig5Bytes(codey);
								}
							}

							if (barr != null) {
								pressKey(barr);
							}

						}

						addRecentSymbol(code, key);
						refreshRecentSymbols();
						saveRecentSymbols();

						if (closeSymbolsOnPick) {
							toggleSymbolPanel(true);
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

		symbolLeftLayout = (RelativeLayout) findViewById(R.id.terminalSymbolsViewL);
		symbolLeftLayout.setBackgroundColor(0x80000000);
		symbolLeftLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleSymbolPanel(false);
			}

		});

		terminalContainer = (FrameLayout) findViewById(R.id.terminalFrame);

		picViewer = (LinearLayout) findViewById(R.id.terminalPicViewer);

		picLeftLayout = (RelativeLayout) findViewById(R.id.terminalPicViewL);
		picLeftLayout.setBackgroundColor(0xcc000000);
		((ScrollView) findViewById(R.id.terminalPicViewLSV))
				.getViewTreeObserver().addOnScrollChangedListener(
						new ViewTreeObserver.OnScrollChangedListener() {
							@Override
							public void onScrollChanged() {
								updateAnimations();
							}
						});
		// 下面
		picListLayout = (LinearLayout) findViewById(R.id.terminalPicViewLL);
		picListLayout.setBackgroundColor(0xcc000000);
		rootLayout = picLeftLayout;

		// 右邊
		picRightLayout = (LinearLayout) findViewById(R.id.terminalPicViewR);
		picRightLayout.setBackgroundColor(0x88000000);
		picRightLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pref.edit().putBoolean("firstclose", false).commit();
				if (closeNoticeText != null) {
					picRightLayout.removeAllViews();
					closeNoticeText = null;
				}
				toggleReadAhead(false);
			}
		});

		inputEdit = (EditText) findViewById(R.id.inputEditText);
		inputEdit.setGravity(Gravity.LEFT);
		inputEdit.setCursorVisible(true);
		inputEdit.setTextColor(0xff000000);
		setCursorDrawableColor(inputEdit, 0xff000000);

		inputButton = (Button) findViewById(R.id.inputbtn);
		inputButton.getBackground().setAlpha(240);
		inputButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					pressKey(inputEdit.getText().toString());
				} catch (Exception e) {
					disconnect(e, 2);
				}
				inputEdit.setText("");
				inputEdit.setVisibility(View.GONE);
				inputButton.setVisibility(View.GONE);
				inputON = false;
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(
						terminalContainer.getWindowToken(), 0);
			}
		});
		inputEdit.getBackground().setAlpha(240);
		inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId,
					final KeyEvent event) {
				log("mainActivity", actionId + " action id");
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					try {
						pressKey(inputEdit.getText().toString());
					} catch (Exception e) {
						disconnect(e, 3);
					}
					inputEdit.setText("");
					inputEdit.setVisibility(View.GONE);
					inputButton.setVisibility(View.GONE);
					inputON = false;
				}
				return false;
			}

		});

		cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		gestureKeys = getResources().getStringArray(
				R.array.settings_gestures_key);
		gestureDescs = getResources().getStringArray(
				R.array.settings_gestures_desc);
		for (int i = 0; i < gestureKeys.length; i++) {
			Gesture gesture = new Gesture(gestureKeys[i], gestureDescs[i]);
			gestureMap.put(gesture.type, gesture);
		}

		mGestureView = (touchGestureView) findViewById(R.id.touchgestureView);
		mGestureView.setmainActivity(this);
		try {
			mzoom = Integer.parseInt(pref.getString("settings_mzoom", "26"));
			mGestureView.setMagnifierParms(terminalContainer.getHeight(),
					terminalContainer.getWidth(), mzoom);
		} catch (Exception e) {
		}
		mGestureView.setOnGestureListener(new touchGestureView.OnGestureListener() {

			@Override
			public String getGestureText(String gestureType) {
				int repeat = 0;
				boolean repeatPart = false;
				if (gestureType.startsWith("^")) {
					repeatPart = true;
					repeat = Integer.parseInt(gestureType.subSequence(1,
							gestureType.length()).toString());
					gestureType = "";
				} else if (gestureType.startsWith("")) {
					repeatPart = true;
					repeat = Integer.parseInt(gestureType.subSequence(1,
							gestureType.length()).toString());
					gestureType = "";
				} else if (gestureType.startsWith("<")) {
					Pattern r = Pattern.compile("", Pattern.UNICODE_CASE);
					Matcher m = r.matcher(gestureType);
					if (m.find()) {
						int code;
						String specs;
						code = Integer.parseInt(m.group(1));
						specs = keycodes.get(code);
						String mappedKeys = keycodeMap.get(code);
						if (IsSpecKeyCode(mappedKeys)) {
							String specDesc = keycodespec.get(mappedKeys);
							return specs + ":" + specDesc;
						} else {
							return specs + ":" + mappedKeys;
						}
					}
					return null;
				} else if (gestureType.startsWith("@")) {
					Pattern r = Pattern.compile("", Pattern.UNICODE_CASE);
					Matcher m = r.matcher(gestureType);
					if (m.find()) {
						int code;
						String specs;
						code = Integer.parseInt(m.group(1));
						specs = sk2_descMap.get(code);
						if (IsSpecKeyCode(specs)) {
							return keycodespec.get(specs);
						} else if (specs != null){
							return specs;
						}else{
							return "";
						}
					}
					return null;
				}
				String resultString = "Oops!?";
				if (repeatPart) {
					Gesture gesture = gestureMap.get(gestureType);
					if (gesture != null) {
						String resultRep = "";
						// add repeat count
						resultString = gesture.desc + resultRep + repeat;
					}
				} else {
					if (gestureType.equals("1")) {
						Gesture gesture = gestureMap.get(gestureType);

						if (gesture != null) {
							resultString = gesture.desc + ":"
									+ customKeyOne;

						}
					} else if (gestureType.equals("2")) {
						Gesture gesture = gestureMap.get(gestureType);
						if (gesture != null) {
							resultString = gesture.desc + ":"
									+ customKeyTwo;

						}
					} else {
						Gesture gesture = gestureMap.get(gestureType);

						if (gesture != null) {
							resultString = gesture.desc;

						}
					}
				}
				return resultString;
			}

			@Override
			public void onGestureEvent(String gestureType) {
				if (gestureType == null || gestureType.length() == 0) {
					return;
				}

				if (gestureType.equals("")) {
					pressKey(19);// up
				} else if (gestureType.equals("")) {
					pressKey(20);// down
				} else if (gestureType.startsWith("^")) {
					int repeat = Integer.parseInt(gestureType.subSequence(1,
							gestureType.length()).toString());
					while (repeat-- > 0) {
						pressKey(19);// up
					}
				} else if (gestureType.startsWith("")) {
					int repeat = Integer.parseInt(gestureType.subSequence(1,
							gestureType.length()).toString());
					while (repeat-- > 0) {
						pressKey(20);// down
					}
				} else if (gestureType.equals("")) {
					pressKey(21);// left
				} else if (gestureType.equals("")) {
					pressKey(22);// right
				} else if (gestureType.equals("")) {
					pressKey(66);// enter
				} else if (gestureType.equals("")) {
					pressKey(new byte[] {});
				} else if (gestureType.equals("")) {
					pressKey(new byte[] {});
				} else if (gestureType.equals("")) {
					pressKey(62);
				} else if (gestureType.equals("")) {
					pressKey(new byte[] {});
				} else if (gestureType.equals("")) {
					pressKey(new byte[] {});
				} else if (gestureType.equals("[")) {
					pressKey(71);
				} else if (gestureType.equals("]")) {
					pressKey(72);
				} else if (gestureType.equals("")) {
					pressMetaKey(47);
				} else if (gestureType.equals("")) {
					pressMetaKey(52);
				} else if (gestureType.equals("")) {
					pressKey(54);
				} else if (gestureType.equals("")) {
					pressKey(61);
				} else if (gestureType.equals("\\")) {
					pressKey(73);
				} else if (gestureType.equals("")) {
					pressKey(53);
				} else if (gestureType.equals("")) {
					// this gesture sends no key
				} else if (gestureType.equals("")) {
					pressKey(new byte[] {});
				} else if (gestureType.equals("")) {
					pressMetaKey(50);
				} else if (gestureType.equals("_")) {
					pressKey(50);
				} else if (gestureType.equals("$")) {
					pressKey(47);
				} else if (gestureType.equals("")) {
					pressMetaKey(34);
				} else if (gestureType.equals("")) {
					pressKey(30);
				} else if (gestureType.equals("")) {
					pressKey(34);
				} else if (gestureType.equals("")) {
					pressKey(42);
				} else if (gestureType.equals("/")) {
					pressKey(76);
				}
				// gestureType function
				else if (gestureType.equals("1")) {
					pressCustomKey(customKeyOne, false);
				} else if (gestureType.equals("2")) {
					pressCustomKey(customKeyTwo, false);
				} else if (gestureType.equals("3")) {
					pressCustomKey(customKeyThree, false);
				} else if (gestureType.equals("4")) {
					pressCustomKey(customKeyFour, false);
				} else if ("5".equals(gestureType)) {
					if (sdkint() < 19) {
						mainActivity.this.openOptionsMenu();
					} else {
						menuKeyReleased = false;
					}
					optionsMenu.performIdentifierAction(
							R.id.terminal_tools, 0);
				} else if ("6".equals(gestureType)) {
					if (sdkint() < 19) {
						mainActivity.this.openOptionsMenu();
					}
					optionsMenu.performIdentifierAction(
							R.id.terminal_openurls, 0);
				} else if ("7".equals(gestureType)) {
					mGestureView.switchmagnifier();
				} else if ("8".equals(gestureType)) {
					changeFunctionKeyGalleryDisplay();
				} else if ("9".equals(gestureType)) {
					toggleinput();
				} else if ("0".equals(gestureType)) {
					mainActivity.this.openOptionsMenu();
				} else if ("".equals(gestureType)) {
					findptturl();
				}

				else if ("".equals(gestureType)) {
					toggleReadAhead(false);
				} else if ("".equals(gestureType)) {
					toggleSymbolPanel(false);
				}

				else if (gestureType.equals("")) {
					pressKey(new byte[] {});
				} else if (gestureType.equals("")) {
					pressKey(new byte[] {});
				} else if (gestureType.equals("")) {
					pressKey(new byte[] {});
				} else if (gestureType.equals("")) {
					pressMetaKey(114);
				} else if (gestureType.startsWith("@")) {
					try {
						String index = gestureType.substring(1);
						String desc = sk2_descMap.get(Integer.valueOf(index));
						if (desc != null) {
							pressCustomKey(desc, true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (keyfeedback && !gestureType.equals("")) {
					mGestureView.drawDescText(gestureType);
				}
			}

		});

		bottomParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		bottomParams.weight = 0.1f;

		terminalParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		terminalParams.weight = 0.3f;

		fullWidthParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		fullWidthParams.weight = 0.5f;

		buttonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		buttonParams.weight = 0.7f;

		contentParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		contentParams.weight = 0.9f;
		closeHandler = new CloseHandler();
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		View.OnClickListener titleTextClick = new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				toggleReadAhead(false);
				int fallbackColor = 0;
				if (titleView.getBackground() instanceof ColorDrawable) {
					fallbackColor = ((ColorDrawable) titleView.getBackground())
							.getColor();
				}
				titleView.setBackgroundColor(Color.rgb(75, 75, 75));

				titleView.setTag(fallbackColor);
				Handler handler = new Handler();
				Runnable run = new Runnable() {
					@SuppressWarnings("deprecation")
					@SuppressLint("NewApi")
					@Override
					public void run() {
						try {
							int fallbackColor = (Integer) titleView.getTag();
							titleView.setBackgroundColor(fallbackColor);
						} catch (Exception e) {
						}
					}
				};
				handler.postDelayed(run, 100);
			}
		};

		titleView = new TextView(activity);
		if (contextHelper.getSupportActionBar(activity) != null) {
			ActionBar bar = contextHelper.getSupportActionBar(activity);
			ActionBar.LayoutParams customLayout = null;
			int width = LinearLayout.LayoutParams.WRAP_CONTENT;
			int height = LinearLayout.LayoutParams.MATCH_PARENT;

			customLayout = new ActionBar.LayoutParams(width, height);

			titleView.setText("");
			titleView.setGravity(Gravity.CENTER_VERTICAL);
			titleView.setBackgroundColor(Color.rgb(255, 0, 0));
			float titlesize = ((getToolBarHeight(activity)) * 2 / 5);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titlesize);
			titleView.setTextColor(Color.rgb(255, 255, 255));
			titleView.setBackgroundColor(Color.TRANSPARENT);
			titleView.setPadding(0, 0, (int) titlesize, 0);
			titleView.setSingleLine();

			titleView.setOnClickListener(titleTextClick);
			bar.setDisplayShowCustomEnabled(true);
			bar.setDisplayShowTitleEnabled(false);
			bar.setCustomView(titleView, customLayout);

			Toolbar parent = (Toolbar) titleView.getParent();
			parent.setContentInsetsAbsolute(0, 0);
			parent.setTitleMarginStart(0);
			parent.setContentInsetStartWithNavigation(0);
		}
	}

    private int savedKeystroke = 0;

    /**
     * 987987 is the same value as sentinelValue and marks the height as not yet measured.
     */
    private float cachedHeight = 987987;
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	log("mainActivity", "onCreateOptionsMenu "); 
    	
    	// On the shown code sdkint() is always at least 1, so the else branch with the old flat
    	// menu only runs if sdkint() returns 0 or less.
    	if(sdkint()>= 1)
        {
    		if(contextHelper.getSupportActionBar(activity)!=null) contextHelper.ABTitleHide(activity);
    		
    		ShowAsActionHelper me= new ShowAsActionHelper(); 
    		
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
	            	if(sdkint()>= 19 && menuKeyReleased)
	            	{
	            		menuKeyReleased=false;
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
            
            abSymbolMenuItem = menu.add(Menu.NONE, 2, 1, R.string.menu_togglesym)
            		.setIcon(R.drawable.emoji2);
            me.setShowAsAction(abSymbolMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            
            abSymbolMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem item){
	            	toggleSymbolPanel(false);
	            	return true;
	            }
            });
            
        	symbolOverflowItem = menu.add(Menu.NONE, 404, 11, R.string.menu_togglesym)
                .setIcon(R.drawable.emoji2);
            me.setShowAsAction(symbolOverflowItem, MenuItem.SHOW_AS_ACTION_NEVER);
        	
            symbolOverflowItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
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
            
        	keyboardOverflowItem = menu.add(Menu.NONE, 401, 7, R.string.menu_toggleinput )
        			.setIcon(R.drawable.sym_keyboard_done);
            me.setShowAsAction(keyboardOverflowItem, MenuItem.SHOW_AS_ACTION_NEVER);
        	
            keyboardOverflowItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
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
  				moreMenuItem = menu.add(Menu.NONE, 4, 4, R.string.menu_more)
  						.setIcon(R.drawable.ic_menu_more);
  				me.setShowAsAction(moreMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            	
  				moreMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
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
    	
    	// The branch below depends on this pairing, so exactly one of the two is visible.
    	disconnectMenuItem = optionsMenu.findItem(R.id.terminal_disconnect);
        reconnectMenuItem = optionsMenu.findItem(R.id.terminal_reconnect);

        if (disconnected) {
    		// already disconnected: offer reconnect instead of disconnect
            if(disconnectMenuItem != null){
            	disconnectMenuItem.setVisible(false);
            }
            
            if(reconnectMenuItem != null){
            	reconnectMenuItem.setVisible(true);
            }
        } else {
        	if(disconnectMenuItem != null){
            	disconnectMenuItem.setVisible(true);
            }
            
            if(reconnectMenuItem != null){
            	reconnectMenuItem.setVisible(false);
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
        	abSymbolMenuItem = optionsMenu.findItem(2);
        	abOpenUrlMenuItem = optionsMenu.findItem(R.id.terminal_openurls);
        	openUrlOverflowItem = optionsMenu.findItem(R.id.terminal_openurls4);
        	
        	// When the action-bar-disable preference is on, every shortcut item except the hide
        	// item is made visible, so all actions can still be reached without the bar.
        	if((pref.getBoolean("settings_ab_disable", false)))
        	{        		
        		updateMenuVisibility(abHideMenuItem, false);
        		updateMenuVisibility(abFeedbackMenuItem, true);
        		updateMenuVisibility(abSymbolMenuItem, true);
        		updateMenuVisibility(abKeyboardMenuItem, true);
        		updateMenuVisibility(abOpenUrlMenuItem, true);
        		
        	}else
        	{
        		// Each visibility follows its own preference, using the default given here when
        		// the key is unset.
        		updateMenuVisibility(abHideMenuItem, pref.getBoolean("settings_ab_hidemenu", true));
        		updateMenuVisibility(abFeedbackMenuItem, pref.getBoolean("settings_ab_hidemenuFB", false));
        		updateMenuVisibility(abSymbolMenuItem, pref.getBoolean("settings_ab_hidemenuST", true));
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
	class ShowAsActionHelper 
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
        if (urlPollTimer != null)
        	urlPollTimer.cancel();

    	if (dbUtils != null) {
	    	dbUtils.close();
	    	dbUtils=null;
    	}

    	if(logindialog!=null)logindialog.cancel();
    	if(newConnectDialog!=null)newConnectDialog.cancel();
    	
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
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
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
    		
    	}else if(keyCode == KeyEvent.KEYCODE_MENU) menuKeyReleased=true;
 
    	return super.onKeyUp(keyCode, event);
    }

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		log("mainActivity", "onOptionsItemSelected "+item.getItemId());
		// Any menu selection clears menuKeyReleased.
		menuKeyReleased = false ;

		switch (item.getItemId()) {
			case android.R.id.home:
				log("mainActivity", "home icon press");
				toggleReadAhead(false);
				return true;

			// The raw id 403 hides the action bar, the same as terminal_hidemenu.
			case 403:
				contextHelper.ABhide(activity);
				return true;

			case R.id.terminal_paste:
				if(cm.hasText()) showPasteDialog();
				return true;
			case R.id.terminal_switch_ime:
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	            imm.showInputMethodPicker();
	            return true;
			case R.id.terminal_inputhelper:
				showInputHelper();
				return true;
			case R.id.terminal_disconnect:
				// With the fd-alert setting on, the user confirms in a dialog. Otherwise killme is
				// set before disconnect runs.
				if(pref.getBoolean("settings_show_fdalert",false)) showclosedialog();
				else {
					killme = true ;
					disconnect(null, 4);
				}
			return true;
			case R.id.terminal_site_history:
				showsitehistoryDialog();
				return true;
			case R.id.terminal_reconnect:
				reconnect();
				return true;
			case R.id.terminal_copy:
				mGestureView.copymode();
				return true;
			case R.id.terminal_hidemenu:
				contextHelper.ABhide(activity);

				return true;
			case R.id.terminal_help:
				Intent helpIntent = new Intent();
				helpIntent.setClass(this, HelpActivity.class);
				startActivity(helpIntent);
				return true;
			case R.id.terminal_share_snap:
				// The terminal bitmap is written to a temp PNG in the cache dir and shared through
				// FileProvider. The authority string must match the provider declared for this
				// app. The read-URI flag lets the receiving app open the file. Any failure, a write
				// IOException included, is logged and nothing is shared.
				if(terminalView!=null) try {
					Intent sendIntent =  new Intent(android.content.Intent.ACTION_SEND);
					sendIntent.setType("image/png");
					String append = ""+(System.currentTimeMillis());
					File share_file = File.createTempFile(append, ".png", getCacheDir());
					try (FileOutputStream outstream = new FileOutputStream(share_file)) {
						terminalView.bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
						outstream.flush();
					}

					Uri uri = FileProvider.getUriForFile(
						activity,
						"com.alvonor.touchPTT.sharesnap.fileprovider",
						share_file);
					Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
						.setStream(uri)
						.setType("image/png")
						.getIntent()
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(shareIntent , getText(R.string.terminal_share_via)));

				} catch (Exception e) {
					Log.e("mainActivity", e.getMessage());
					e.printStackTrace();
				}
				return true;
			// On API 19 and up this entry does not build anything itself. It re-triggers
			// terminal_openurls through optionsMenu 300 ms later, so optionsMenu must already be
			// set by then. Below API 19 it falls through into terminal_openurls.
			case R.id.terminal_openurls4:
				log("mainActivity", "terminal_openurls4");
				if(sdkint() >= 19) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							optionsMenu.performIdentifierAction(R.id.terminal_openurls, 0);
						}
					}, 300);
					return true;
				}
				// below API 19 the URL submenu is filled here directly
			case R.id.terminal_openurls:
				
				// The submenu is rebuilt on every open. Clearing it first keeps entries from
				// piling up across repeated opens.
				item.getSubMenu().clear();

				if (!contextHelper.isABshowing(activity)) {
					MenuItem tmp = item  
						.getSubMenu()
						.add(0, item.getSubMenu().size(), 0,
						getResources().getString(R.string.menu_preview))
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {  
							public boolean onMenuItemClick(MenuItem select) {
								toggleReadAhead(false);
								return false;
							}  
						});  
					// On API 11 to 13 titles are replaced with styled text. Other levels keep the
					// plain string.
					if (sdkint() >= 11 && sdkint() <= 13)
						tmp.setTitle(createStyledText(getResources().getString(R.string.menu_preview)));
				}

				if(enable_menu_openptturl) {
					MenuItem tmp = item  
						.getSubMenu()
						.add(0, item.getSubMenu().size(), 0,
						getResources().getString(R.string.menu_openptturl))
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {  
							public boolean onMenuItemClick(MenuItem select) {
								findptturl();
								return false;
							}  
						});  
					if (sdkint() >= 11 && sdkint() <= 13)
						tmp.setTitle(createStyledText(getResources().getString(R.string.menu_openptturl)));
				}

				for (int index = 0; index < currentUrls.size(); index++) {
					String urlname = currentUrls.get(index);
					// Long URLs are shortened for display only: the first 23 chars, then "...",
					// then the last 15, for 41 chars in all. A 60-char URL shows as chars 0 to 22,
					// "...", then chars 45 to 59.
					if(urlname.length() > 42) urlname =
						 urlname.subSequence(0, 23)
							+ "..."
							+ urlname.subSequence(urlname.length() - 15,
												  urlname.length());
					MenuItem tmp = null;
					if (sdkint() >= 11 && sdkint() <= 13) {
						// Item ids reuse the list index, so ids repeat across the URL, APP and AID
						// lists. The click handlers therefore work from the item title and never
						// from the id.
						tmp = item.getSubMenu().add(0, index, 0, createStyledText(urlname));
					} else tmp = item.getSubMenu().add(0, index, 0, urlname);
					tmp.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem select) {
							// The full URL is taken from the condensed title set below, not from
							// the visible title, which may be shortened.
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String)select.getTitleCondensed()));
							// If no activity handles the URL as a default, a chooser is shown
							// instead of launching directly.
							if(getPackageManager().queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()){
								startActivity(Intent.createChooser(browserIntent, getText(R.string.choose) + " APP"));
							}else{
								startActivity(browserIntent);
							}  
							return false;
						}
					}).setTitleCondensed(currentUrls.get(index));
				}

				if(pref.getBoolean("settings_enable_open_APP",true))
				for (int index = 0; index < currentAPPUrls.size(); index++) {
					String urlname = currentAPPUrls.get(index);
					if(urlname.length() > 42) urlname =
						 urlname.subSequence(0, 23)
							+ "..."
							+ urlname.subSequence(urlname.length() - 15,
												  urlname.length());
					// The condensed title holds the untruncated APP URL that the click handler
					// parses.
					MenuItem tmp = item.getSubMenu().add(0, index, 0, urlname).setTitleCondensed(   
						currentAPPUrls.get(index)
						).setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem select) {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String)select.getTitleCondensed()));
								if(getPackageManager().queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()){
									startActivity(Intent.createChooser(browserIntent, getText(R.string.choose) + " APP"));
								}else{
									startActivity(browserIntent);
								}  
								return false;
							}
						});
					if (sdkint() >= 11 && sdkint() <= 13)
						tmp.setTitle(createStyledText(urlname));
				}
				if(pref.getBoolean("settings_enable_open_AID",true))
				for (int index = 0; index < currentAIDs.size(); index++) {
					MenuItem tmp = item  
						.getSubMenu()
						.add(0, index, 0, currentAIDs.get(index))
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {  
							public boolean onMenuItemClick(MenuItem select) {
								// Ctrl is cleared first so the keys sent below are not taken as
								// control combinations.
								if(getCurrentTerminalView().ctrlPressed) getCurrentTerminalView().ctrlPressed = false;
								try{
									String text = (String)select.getTitle();
									// A long form such as "#1AbCdEfG (Board)" matches: # plus 8
									// word or dash chars, then 1 to 12 in parentheses. It sends "
									// sBoard\r\r #1AbCdEfG (Board)\r\r". Any other title is sent
									// as " " + title + "\r\r". Failures while sending are ignored.
									Pattern p = Pattern.compile ("^(#[\\w-]{8}) \\(([\\w-]{1,12})\\)", Pattern.UNICODE_CASE);
									Matcher m = p.matcher(text);
									if(m.find()){
										log("mainActivity","Long AID "+text);
										log("mainActivity",m.group(1)+" "+m.group(2));
										pressKey(" s"+m.group(2)+"\r\r "+text+"\r\r");
									}else {
										pressKey(" "+text+"\r\r");
									}
								}catch(Exception e){
								}
								return false;
							}  
						});  
					if (sdkint() >= 11 && sdkint() <= 13)
						tmp.setTitle(createStyledText(currentAIDs.get(index)));
				}
				
				// The copy entry appears only when at least one URL, APP URL or AID was collected.
				if((currentUrls.size()+currentAPPUrls.size()+currentAIDs.size()) > 0) {
					MenuItem tmp = item  
						.getSubMenu()
						.add(0, item.getSubMenu().size(), 0,
								getResources().getString(R.string.menu_copy_urls))
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {  
							public boolean onMenuItemClick(MenuItem select) {
								showcopyurlDialog();
								
								return false;
							}  
						});  
					if (sdkint() >= 11 && sdkint() <= 13)
						tmp.setTitle(createStyledText(getResources().getString(R.string.menu_copy_urls)));
						
				}
				// The manual URL and low-key-code entries are always appended last, after any
				// collected entries.
				MenuItem tmp = item  
					.getSubMenu()
					.add(0, item.getSubMenu().size(), 0,
							getResources().getString(R.string.menu_manual_openurl))
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {  
						public boolean onMenuItemClick(MenuItem select) {
							showUrlDialog("https://");
							
							return false;
						}  
					});  
				if (sdkint() >= 11 && sdkint() <= 13)
					tmp.setTitle(createStyledText(getResources().getString(R.string.menu_manual_openurl)));
				tmp = item  
					.getSubMenu()
					.add(0, item.getSubMenu().size(), 0,
							getResources().getString(R.string.menu_manual_open_lowkey_code))
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {  
						public boolean onMenuItemClick(MenuItem select) {
							showLowKeyCodeDialog();
							return false;
						}  
					});  
				if (sdkint() >= 11 && sdkint() <= 13)
					tmp.setTitle(createStyledText(getResources().getString(R.string.menu_manual_open_lowkey_code)));
				// Leaves the switch and reaches the common return true, so the event counts as
				// handled.
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * super.onPause runs first. Ads are paused, both sensor listeners are unregistered, and any
	 * held wake lock is released.
	 */
	@Override
	public void onPause() {
		super.onPause();

		log("mainActivity", "onPause called");
		if(adView!=null)  adView.pause();
		
	    paused = true;
	    sensorManager.unregisterListener(orientationListener);
	    sensorManager.unregisterListener(gestureSensorListener);
	    if(m_wake_lock != null && m_wake_lock.isHeld()){
		  log("mainActivity", "wakelock release");
		  m_wake_lock.release();
		  // Nulling the lock after release means a later resume has to obtain a new one. It also
		  // keeps release from running twice.
		  m_wake_lock = null ;
	    }	
	}

	
	/**
	 * When the action bar setting is disabled, visibility is fixed regardless of the per-item
	 * settings: hide off, the other four on. Otherwise each item follows its own preference, with
	 * hide and settings on by default.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		log("mainActivity", "onPrepareOptionsMenu " );
		menuKeyReleased = false;

		if(pref.getBoolean("settings_ab_disable",false)){
			updateMenuVisibility(abHideMenuItem, false);
			updateMenuVisibility(abFeedbackMenuItem, true);
			updateMenuVisibility(abSymbolMenuItem, true);
			updateMenuVisibility(abKeyboardMenuItem, true);
			updateMenuVisibility(abOpenUrlMenuItem, true);
		}else{
			updateMenuVisibility(abHideMenuItem, pref.getBoolean("settings_ab_hidemenu",true));
			updateMenuVisibility(abFeedbackMenuItem, pref.getBoolean("settings_ab_hidemenuFB",false));
			updateMenuVisibility(abSymbolMenuItem, pref.getBoolean("settings_ab_hidemenuST",true));
			updateMenuVisibility(abKeyboardMenuItem, pref.getBoolean("settings_ab_hidemenuKB",false));
			updateMenuVisibility(abOpenUrlMenuItem, pref.getBoolean("settings_ab_hidemenuOU",false));
		}
		
        // The super call returns whether the menu is shown.
        return super.onPrepareOptionsMenu(menu);  
    }

    private TextView titleTextView;
    private MenuItem firstMenuItem;
    private MenuItem secondMenuItem;
    private float markerPosition = 987987.0F;
    private int stateCounter = 0;
    private boolean busyFlag = false;
    private boolean enabledFlag = true;
    private boolean toastShowing = false;
    private LinkedList waitingQueue = new LinkedList<>();

/**
 * Receives results from GetHttpResponseServer through MyResultReceiver and dispatches on the
 * "action" extra and the result code. 1230 carries download progress. 2340 carries a finished
 * fetch, with the body in "data" or a loadimage outcome. 3450 carries a failure, with an
 * "errorcode" and sometimes an address in "data" to follow. Every follow-up request is queued with
 * addToQueue and comes back through this same method.
 */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) throws Exception {
        Bundle extraData = null;
        String turl;
        String url;
        String action = null;
        String uindex = null;
        boolean showrunning=true;

        // Without resultData, extraData stays null, action stays null and no action branch runs.
        if (resultData != null) {
            extraData = resultData.getBundle("Extras");
        }

        boolean notry;
        boolean downloadonly;
        //check行為以及狀態
        if (extraData != null) {
            action = extraData.getString("action");
            uindex = extraData.getString("uindex");
            // Progress text is shown unless the request explicitly set "showrunning" to false.
            showrunning = extraData.getBoolean("showrunning", true);
        }
        // 1230 reports download progress
        if (resultCode == 1230) {
            try {

                turl = extraData.getString("turl");
                url = extraData.getString("url");

                long r = resultData.getLong("running", -1);
                long t = resultData.getLong("length", -1);
                // A length or running count of -1 means the bundle did not hold it, and a zero
                // length would divide by zero. In either case no progress text is shown.
                if (t > 0 && r > 0) {

                    // Multiplying before dividing keeps the integer percentage from rounding to
                    // zero. For example, r = 512 and t = 2048 gives 51200 / 2048 = 25, shown as
                    // "25%".
                    if (showrunning)setRunningStatus(url, turl, (r * 100 / t) + "%");
                }

            } catch (Exception e) {
            }

        } else if (resultCode == 2340 || resultCode == 3450) {
            try {

                url = extraData.getString("url");
                turl = extraData.getString("turl");
                //从待下载队列中清除
                for (Iterator i = finishedDownloads.iterator(); i.hasNext();) {
                    String u = ((Intent) i.next()).getStringExtra("url");
                    if (url.equals(u)) {
                        i.remove();
                    }
                }

            } catch (Exception e) {
            }

            try {
                url=extraData.getString("url");
                turl=extraData.getString("turl");

                // Running titles are cleared for every finished or failed result, before the
                // action-specific handling runs.
                removeRunningTitles(url,turl);

            } catch (Exception e) {
            }
        }

        //loadimage
        if ("loadimage".equals(action)) {
            String desc = extraData.getString("desc");
            // Each action reads "downloadonly" with a default of true, so a request without it is
            // treated as download-only.
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                log("mainActivity", "loadimage f");

                int loadimageerror = resultData.getInt("loadimageerror", -1);
                if (loadimageerror == 0) {
                    String imgpath = null;
                    String imgspath = null;
                    String extname = null;
                    imgpath = resultData.getString("imgpath");
                    imgspath = resultData.getString("imgspath");
                    extname = resultData.getString("extname");
                    // lastdatedir is updated from each successful image load and passed on with
                    // later image requests.
                    lastdatedir = resultData.getLong("lastdatedir", 0);
                    boolean inList = false;
                    for (String t : currentUrls) {
                        if (t.equals(turl)) {
                            inList = true;
                        }

                    }
                    extraData.getBoolean("yuandroidd", false);
                    log("mainActivity", "loadimage path " + inList + " " + url + " => " + imgpath);
                    log("mainActivity", "loadimage spath => " + imgspath);
                    log("mainActivity", "loadimage turl => " + turl);
                    log("mainActivity", "loadimage lastdatedir => " + lastdatedir);

                        // This adds a picture view only when turl is still in currentUrls and
                        // either downloadonly is false or a pic view is showing. Every other case
                        // counts as skipped.
                        if (!((downloadonly&&!isPicViewShowing()) || !inList)) {
                            PicViewLL pv = makePicView(url, turl, desc, false, 0);
                            addPicView(pv, imgspath, turl,uindex,extname);
                            log("mainActivity", "add pv " + imgspath);
                        }else {
                            skippedCount++;
                        }

                        showABTitle(false);
                    } else {
                        log("mainActivity", "loadimage fail " + loadimageerror);
                        // Only loadimageerror 1 is recorded in the cache DB. Any other failure
                        // code clears the limits for both turl and url instead.
                        if (loadimageerror != 1) {
                            clearLimitsForUrl(turl);
                            clearLimitsForUrl(url);
                        } else {
                            String timestamp = Long.toString(System.currentTimeMillis());
                            // With "nodate" set, the cache row is stored with the timestamp "0"
                            // instead of the current time.
                            String datestamp = extraData.getBoolean("nodate", false) ? "0" : timestamp;
                            CacheDBContentProvider.insertURLtoDB(activity, url, null, null, datestamp, turl);
                        }

                        skippedCount++;

                        showABTitle(false);

                        boolean inList = false;
                        for (String t : currentUrls) {
                            if (t.equals(turl)) {
                                inList = true;
                            }
                        }
                        // This is the same test as in the success branch: the host session opens
                        // only for a turl still listed in currentUrls and only when the result is
                        // meant to be displayed.
                        if ((!downloadonly || isPicViewShowing()) && inList) {
                            openHostSession(turl, uindex);
                        }
                        if (loadimageerror == 2) {
                            if (!toastShowing) {
                                Toast.makeText(activity, R.string.terminal_SDCARDissue, Toast.LENGTH_LONG).show();
                                toastShowing = true;
                                // toastShowing is reset after 2000 ms, so repeated storage
                                // failures show at most one toast per two-second window.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainActivity.this.toastShowing = false;
                                    }
                                }, 2000L);
                            }
                        } else if (loadimageerror == 3) {
                            if (!toastShowing) {
                                Toast.makeText(activity, R.string.terminal_SDCARDissue2, Toast.LENGTH_LONG).show();
                                toastShowing = true;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainActivity.this.toastShowing = false;
                                    }
                                }, 2000L);
                            }
                        } else if (loadimageerror == 4) {
                            log("mainActivity", "something error " + resultData.getString("errormessage"));
                        }
                    }
            } else if (resultCode == 3450) {
                url = extraData.getString("url");


                turl = extraData.getString("turl");
                try {
                    String errorCode = resultData.getString("errorcode");
                    // A 404 on a YouTube maxresdefault thumbnail is retried once as hqdefault.jpg.
                    // notry is set to true, so a failure of that retry takes the hqdefault path
                    // below rather than retrying again.
                    if ("404".equals(errorCode) && url.contains("img.youtube.com") && url.contains("maxresdefault.jpg")) {
                        //trying hqdefault.jpg
                        log("mainActivity", "404 " + url);
                        String hqUrl = url.replace("maxresdefault.jpg", "hqdefault.jpg");
                        Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                        mServiceIntent.putExtra("action", "loadimage");
                        Handler mHandler = new Handler();
                        MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                        mReceiver.setReceiver(activity);
                        mServiceIntent.putExtra("receiver", mReceiver);
                        mServiceIntent.putExtra("url", hqUrl);
                        mServiceIntent.putExtra("uindex", uindex);
                        mServiceIntent.putExtra("desc", desc);
                        mServiceIntent.putExtra("turl", turl);
                        mServiceIntent.putExtra("notry", true);
                        mServiceIntent.putExtra("downloadonly", downloadonly);
                        mServiceIntent.putExtra("lastdatedir", lastdatedir);
                        mServiceIntent.putExtra("maxWidth", maxWidth);
                        mServiceIntent.putExtra("maxHeight", maxHeight);
                        mServiceIntent.putExtra("scaledDensity", scaledDensity);
                        addToQueue(mServiceIntent, true);
                        // Returning here skips all later failure handling, because the retry's own
                        // result will come back through this method.
                        return;


                    } else {
                        errorCode = resultData.getString("errorcode");
                        // A 404 on the hqdefault thumbnail falls back to the oEmbed JSON lookup,
                        // which the "youtube_json" branch handles.
                        if ("404".equals(errorCode) && url.contains("img.youtube.com") && url.contains("hqdefault.jpg")) {
                            log("mainActivity", "404 " + url);
                            String id = null;
                            try {
                                List<String> paths = Uri.parse(url).getPathSegments();
                                // The video id is taken as the second-to-last path segment. For
                                // example, /vi/ID/hqdefault.jpg gives ID. If parsing throws, id
                                // stays null and the literal "null" ends up in the oEmbed query.
                                id = paths.get(paths.size() - 2);
                            } catch (Exception e1) {
                            }
                            Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                            mServiceIntent.putExtra("action", "youtube_json");
                            Handler mHandler = new Handler();
                            MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                            mReceiver.setReceiver(activity);
                            mServiceIntent.putExtra("receiver", mReceiver);
                            mServiceIntent.putExtra("url", "https://www.youtube.com/oembed?url=https://www.youtube.com/watch?v=" + id + "&format=json");
                            mServiceIntent.putExtra("uindex", uindex);
                            mServiceIntent.putExtra("turl", turl);
                            mServiceIntent.putExtra("notry", true);
                            addToQueue(mServiceIntent, true);
                            return;


                        }
                        byte[] data = null;
                        if (resultData.getByteArray("data") != null) {

                            data = resultData.getByteArray("data");
                            String str = new String(data, "UTF-8");

                            log("mainActivity", "loadimage e " + str);
                            // When notry is set, a redirect address in the error body is not
                            // followed, and the request ends in the common failure tail.
                            notry = extraData.getBoolean("notry", false);
                            if (!notry) {
                                // A 3450 body that is not an absolute http(s) address is treated
                                // as a failure. The one exception is "/notfound.png" for a ppt.cc
                                // url, which re-resolves turl as a short URL.
                                if (!str.toLowerCase().startsWith("http://") && !str.toLowerCase().startsWith("https://")) {
                                    // The short-URL lookup is given turl, not url, as its address.
                                    if (str.equals("/notfound.png") && url.toLowerCase().startsWith("http://ppt.cc/")) {
                                        Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);

                                        mServiceIntent.putExtra("action", "shorturl");

                                        Handler mHandler = new Handler();
                                        MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                                        mReceiver.setReceiver(activity);
                                        mServiceIntent.putExtra("receiver", mReceiver);
                                        mServiceIntent.putExtra("url", turl);
                                        mServiceIntent.putExtra("uindex", uindex);
                                        mServiceIntent.putExtra("turl", turl);
                                        mServiceIntent.putExtra("notry", true);
                                        mServiceIntent.putExtra("downloadonly", downloadonly);
                                        addToQueue(mServiceIntent, true);
                                        return;

                                    }
                                    log("mainActivity", "ERROR");
                                    log("mainActivity", "loadimage e0 error");
                                    clearLimitsForUrl(turl);
                                    clearLimitsForUrl(url);
                                    // This is the common failure tail used throughout. When the
                                    // result is download-only and no pic view is showing, it only
                                    // bumps skippedCount and refreshes the title. Otherwise it
                                    // opens the host session for turl.
                                    if (downloadonly && !isPicViewShowing()) {

                                        skippedCount++;

                                        showABTitle(false);
                                    } else {
                                        openHostSession(turl, uindex);
                                    }
                                } else if (url.toLowerCase().startsWith("http://ppt.cc/")) {
                                    // the short url pointed elsewhere, resolve it again
                                    Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);

                                    mServiceIntent.putExtra("action", "shorturl");

                                    Handler mHandler = new Handler();
                                    MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                                    mReceiver.setReceiver(activity);
                                    mServiceIntent.putExtra("receiver", mReceiver);
                                    mServiceIntent.putExtra("url", str);
                                    mServiceIntent.putExtra("uindex", uindex);
                                    mServiceIntent.putExtra("turl", turl);
                                    mServiceIntent.putExtra("notry", true);
                                    mServiceIntent.putExtra("downloadonly", downloadonly);
                                    addToQueue(mServiceIntent, true);
                                } else {
                                    // try again with the returned address
                                    Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                                    mServiceIntent.putExtra("action", "loadimage");
                                    Handler mHandler = new Handler();
                                    MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                                    mReceiver.setReceiver(activity);
                                    mServiceIntent.putExtra("receiver", mReceiver);
                                    mServiceIntent.putExtra("url", str);
                                    mServiceIntent.putExtra("uindex", uindex);
                                    mServiceIntent.putExtra("turl", turl);
                                    mServiceIntent.putExtra("desc", desc);
                                    mServiceIntent.putExtra("notry", true);
                                    mServiceIntent.putExtra("downloadonly", downloadonly);
                                    mServiceIntent.putExtra("lastdatedir", lastdatedir);
                                    mServiceIntent.putExtra("maxWidth", maxWidth);
                                    mServiceIntent.putExtra("maxHeight", maxHeight);
                                    mServiceIntent.putExtra("scaledDensity", scaledDensity);
                                    addToQueue(mServiceIntent, true);
                                }
                            } else {
                                log("mainActivity", "ERROR");

                                log("mainActivity", "loadimage e1 error");
                                clearLimitsForUrl(turl);
                                clearLimitsForUrl(url);
                                if (downloadonly && !isPicViewShowing()) {

                                    skippedCount++;

                                    showABTitle(false);
                                } else {
                                    openHostSession(turl, uindex);
                                }
                            }
                        } else {
                            log("mainActivity", "loadimage e2 error");
                            clearLimitsForUrl(turl);
                            clearLimitsForUrl(url);
                            if (downloadonly && !isPicViewShowing()) {

                                skippedCount++;

                                showABTitle(false);
                            } else {
                                openHostSession(turl, uindex);
                            }
                            }

                    }
                }catch(
                Exception e)

                {

                    // Any exception in the 3450 handling, including a null url, ends in the same
                    // failure tail as the explicit error branches.
                    e.printStackTrace();
                    log("mainActivity", "loadimage e3 error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }
                }
        }
        //短網址-短網址
        else if ("shorturl".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                turl = extraData.getString("turl");
                url = extraData.getString("url");
                byte[] data = null;
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");
                // A page with this title is the short-URL landing page, so the target is the first
                // anchor with target="_blank".
                String pageTitle = "<title>來個 PPT 短網址</title>";

                if (str.contains(pageTitle)) {
                    Pattern pathPattern = Pattern.compile("<a target=\"_blank\" href=\"(.*?)\"", Pattern.UNICODE_CASE);
                    Matcher matcher = pathPattern.matcher(str);
                    if (matcher.find()) {
                        url = matcher.group(1);
                        addPicture(url, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                        return;

                    }

                } else if (str.startsWith("<!DOCTYPE")) {
                    // A body starting with a DOCTYPE is searched for a meta refresh whose content
                    // is exactly "1; url=...".
                    Pattern pathPattern = Pattern.compile("<meta http-equiv=\"refresh\" content=\"1; url=(.*?)\">", Pattern.UNICODE_CASE);
                    Matcher matcher = pathPattern.matcher(str);
                    if (matcher.find()) {
                        url = matcher.group(1);
                        addPicture(url, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                        return;

                    }

                }
                // When neither pattern matches, url is recorded in the cache DB under itself as
                // the target, and the host session opens on url rather than turl.
                log("mainActivity", "shorturl f " + str);
                turl = extraData.getString("turl");
                url = extraData.getString("url");
                String timestamp = Long.toString(System.currentTimeMillis());
                CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, url);
                if (downloadonly && !isPicViewShowing()) {

                    skippedCount++;

                    showABTitle(false);
                } else {
                    openHostSession(url, uindex);
                }
            }else if (resultCode == 3450) {
                byte[] data = null;
                turl = extraData.getString("turl");
                url = extraData.getString("url");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "shorturl e " + str);
                    // On a short-URL error, an absolute address in the body is loaded as the
                    // picture directly.
                    if (str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://")) {
                        log("mainActivity", "shorturl e u " + url);
                        log("mainActivity", "shorturl e t " + turl);
                        //抓到圖片
                        addPicture(str, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                        return;
                    } else {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "shorturl e error");
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(url, uindex);
                        }
                    }

                } else {
                    log("mainActivity", "shorturl e error");
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(url, uindex);
                    }
                }
            }
        }
        //imgur
        else if ("imgur".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");
                // The attribute data-react-helmet="true" is removed first, so that the patterns
                // below find the key and the href or content separated only by whitespace.
                str = str.replace("data-react-helmet=\"true\"", "");
                Pattern pathPattern = Pattern.compile("\"image_src\"[\\s\\t]+href=\"(.*?)\"", Pattern.UNICODE_CASE);
                Matcher matcher = pathPattern.matcher(str);
                pathPattern = Pattern.compile("\"twitter:image\"[\\s\\t]+content=\"(.*?)\"", Pattern.UNICODE_CASE);
                Matcher twitterMatcher = pathPattern.matcher(str);
                pathPattern = Pattern.compile("\"og:image\"[\\s\\t]+content=\"(.*?)\"", Pattern.UNICODE_CASE);
                Matcher ogMatcher = pathPattern.matcher(str);
                // The candidates are tried in a fixed order: gifUrl, then an i.imgur.com .mp4,
                // then image_src, then twitter:image, then og:image. Only the first that matches
                // is used.
                pathPattern = Pattern.compile("\"(https?://i\\.imgur\\.com/([a-zA-Z0-9]*?)\\.mp4)\"", Pattern.UNICODE_CASE);
                Matcher mp4matcher = pathPattern.matcher(str);
                pathPattern = Pattern.compile("gifUrl:[\\s\\t]+'(.*?)'", Pattern.UNICODE_CASE);
                Matcher gifmatcher = pathPattern.matcher(str);
                if (gifmatcher.find()) {
                    log("mainActivity", "imgur gif found " + gifmatcher.group(1));
                    String findurl = gifmatcher.group(1);
                    // A protocol-relative gif address such as //i.imgur.com/x.gif is given the
                    // https: scheme.
                    if (findurl.startsWith("//")) {
                        findurl = "https:" + findurl;
                    }
                    addPicture(findurl, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else if (mp4matcher.find()) {
                    log("mainActivity", "imgur mp4 found " + mp4matcher.group(1));
                    String findurl = mp4matcher.group(1);
                    addPicture(findurl, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else if (matcher.find()) {
                    log("mainActivity", "imgur src found " + matcher.group(1));
                    String findurl = matcher.group(1);
                    addPicture(findurl, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else if (twitterMatcher.find()) {
                    log("mainActivity", "imgur t found " + twitterMatcher.group(1));
                    String findurl = twitterMatcher.group(1);
                    addPicture(findurl, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else if (ogMatcher.find()) {
                    log("mainActivity", "imgur 2 found " + ogMatcher.group(1));
                    String findurl = ogMatcher.group(1);
                    addPicture(findurl, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else {
                    // When no candidate matches, url is recorded in the cache DB against turl, so
                    // the failure is stored rather than having its limits cleared.
                    log("mainActivity", "imgur f error");
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "imgur e1 " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {
                        //抓到圖片
                        addPicture(str, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "imgur e2 error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "imgur e3 error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //imgur 圖片列表
        else if ("imgura".equals(action)) {
            String desc = extraData.getString("desc");
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");

                String hash;
                String ext;
                int ct = 0;
                List<String> urlList = new ArrayList<String>();
                try {
                    JSONObject jo = new JSONObject(str);
                    // The album is read only when "success" is true and "status" is 200. After a JSON
                    // error ct is the number of images read before it.
                    if (jo.getBoolean("success")) {
                        if (jo.getInt("status") == 200) {
                            jo = jo.getJSONObject("data");
                            ct = jo.getInt("count");
                            JSONArray jas = jo.getJSONArray("images");
                            // The loop runs to the "count" value, not to the array length.
                            for (int l = 0; l < ct; l++) {
                                jo = jas.getJSONObject(l);
                                hash = jo.getString("hash");
                                ext = jo.getString("ext");
                                String imgu = "https://i.imgur.com/" + hash + ext;
                                urlList.add(imgu);
                                log("mainActivity", "imgura url[" + l + "]=" + imgu);
                            }
                        }
                    }
                } catch (Exception ex) {
                }
                ct = urlList.size();
                // A single image is loaded as an ordinary picture. Several images are sent as one
                // loadimage request with an "imgs" list.
                if (ct == 1) {
                    log("mainActivity", "imgura found 1 " + urlList.get(0));
                    addPicture(urlList.get(0), extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else if (ct > 1) {
                    log("mainActivity", "imgura found " + ct);
                    // Limits are cleared for both addresses before the multi-image request is
                    // queued.
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);

                    Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                    mServiceIntent.putExtra("action", "loadimage");

                    Handler mHandler = new Handler();
                    MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                    mReceiver.setReceiver(activity);
                    mServiceIntent.putExtra("receiver", mReceiver);
                    mServiceIntent.putExtra("imgs", (ArrayList) urlList);
                    mServiceIntent.putExtra("desc", desc);
                    // The "#OpenInWebUrL" fragment plus the CRC32 hex of turl is appended to url,
                    // and it is appended to the other image addresses built in this method as
                    // well.
                    mServiceIntent.putExtra("url", url+"#OpenInWebUrL" + crc32Hex(turl));
                    mServiceIntent.putExtra("uindex", uindex);
                    mServiceIntent.putExtra("turl", turl);
                    mServiceIntent.putExtra("notry", true);
                    mServiceIntent.putExtra("downloadonly", downloadonly);
                    mServiceIntent.putExtra("lastdatedir", lastdatedir);
                    mServiceIntent.putExtra("maxWidth", maxWidth);
                    mServiceIntent.putExtra("maxHeight", maxHeight);
                    mServiceIntent.putExtra("scaledDensity", scaledDensity);

                    addToQueue(mServiceIntent, true);
                } else {
                    log("mainActivity", "imgura f error");
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "imgura e1 " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {
                        //抓到圖片
                        addPicture(str, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "imgura e2 error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "imgura e3 error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //miupix處理
        else if ("miupix".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");

                Pattern pathPattern = Pattern.compile("href=\"(https?://miupix.cc/dl/(.*?))\"", Pattern.UNICODE_CASE);
                Matcher matcher = pathPattern.matcher(str);
                if (matcher.find()) {
                    log("mainActivity", "miupix found " + matcher.group(1));
                    url = matcher.group(1);
                    addPicture(url, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else {
                    log("mainActivity", "miupix f error");
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "miupix e " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {
                        //抓到圖片
                        addPicture(str, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "miupix e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "miupix e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //Twitch.tv解析
        else if ("twitch_json".equals(action)) {
            // "step" selects the Twitch stage. Step 0 is one combined JSON. Step 1 is user data
            // that leads to a stream query at step 2. Any step above 1 is a stream result.
            int s = extraData.getInt("step", 0);
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");
                if (s == 0) {
                    log("mainActivity", "got twitch " + s);
                    String picUrl = null;
                    String picDesc = null;
                    boolean found = false;
                    try {
                        JSONObject jo = new JSONObject(str);
                        String imgu = jo.getString("pic1");
                        String offlinePicUrl = jo.getString("pic0");
                        String imgr = jo.getString("pic");
                        int lives = jo.getInt("lives");
                        String title = jo.getString("title");
                        String desc = jo.getString("desc");
                        String username = jo.getString("user");

                        // A "lives" value of 0 or more is treated as live. A negative value is
                        // treated as offline.
                        if (lives >= 0) {
                            log("mainActivity", "twitch live " + username);
                            // The thumbnail template's {width} and {height} placeholders are
                            // filled with 1920 and 1080.
                            imgu = imgu.replace("{width}", "1920");
                            imgu = imgu.replace("{height}", "1080");
                            picUrl = imgu + "#OpenInWebUrL" + crc32Hex(turl);
                            // The live description takes the form "<lives> |<title>". For example,
                            // 12 viewers and the title "Demo" give "12 |Demo".
                            picDesc = "" + lives + " |" + title;
                        } else {
                            log("mainActivity", "twitch offline " + username);
                            // An empty pic0 keeps "pic" as the offline image.
                            if (offlinePicUrl.length() > 0) {
                                imgr = offlinePicUrl;
                            }
                            // "#OffLine" is appended after the CRC fragment for offline channels.
                            picUrl = imgr + "#OpenInWebUrL" + crc32Hex(turl) + "#OffLine";
                            picDesc = desc;
                        }
                        found = true;
                    } catch (Exception e) {
                    }
                    if (found) {
                        // Step 0 always passes true for notry, so the resulting picture request is
                        // not followed further.
                        addPictureWithDesc(picUrl, true, turl, true, downloadonly, picDesc, false, true, uindex);
                    } else {
                        log("mainActivity", "twitch no found ");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }
                } else if (s == 1) {
                    log("mainActivity", "got twitch " + s);
                    String imgoff = null;
                    String offlineImageUrl = null;
                    String id = null;
                    String desc = null;
                    // If the user JSON fails to parse, the step-2 request still goes out, using
                    // this placeholder address.
                    String user = "https://google.com";
                    try {
                        JSONObject jo = new JSONObject(str);
                        id = jo.getJSONArray("data").getJSONObject(0).getString("id");

                        desc = jo.getJSONArray("data").getJSONObject(0).getString("description");
                        offlineImageUrl = jo.getJSONArray("data").getJSONObject(0).getString("offline_image_url");
                        imgoff = jo.getJSONArray("data").getJSONObject(0).getString("profile_image_url");
                        // A non-empty offline_image_url takes precedence over profile_image_url.
                        if (offlineImageUrl.length() > 0) {
                            imgoff = offlineImageUrl;
                        }
                        user = "https://api.twitch.tv/kraken/streams/" + id;
                        log("mainActivity", "twitch id=" + id + " pic " + offlineImageUrl + " desc " + desc + " nu=" + user);
                    } catch (Exception e) {
                    }
                    Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                    mServiceIntent.putExtra("action", "twitch_json");

                    Handler mHandler = new Handler();
                    MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                    mReceiver.setReceiver(activity);
                    mServiceIntent.putExtra("step", 2);
                    mServiceIntent.putExtra("receiver", mReceiver);
                    mServiceIntent.putExtra("url", user);
                    mServiceIntent.putExtra("uindex", uindex);
                    mServiceIntent.putExtra("turl", turl);
                    mServiceIntent.putExtra("notry", extraData.getBoolean("notry", false));
                    // The twcid and twtoken extras are passed on unchanged to the next step.
                    mServiceIntent.putExtra("twcid", extraData.getString("twcid"));
                    mServiceIntent.putExtra("twtoken", extraData.getString("twtoken"));
                    mServiceIntent.putExtra("downloadonly", downloadonly);
                    // The step-1 description and image travel with the request, so that step 2 can
                    // fall back to them when the stream is offline.
                    mServiceIntent.putExtra("twitchdesc", desc);
                    mServiceIntent.putExtra("twitchimg", imgoff);
                    addToQueue(mServiceIntent, true);
                } else if (s > 1) {
                    log("mainActivity", "got twitch " + s);
                    String desc = extraData.getString("twitchdesc");
                    String imgoff = extraData.getString("twitchimg");
                    String previewUrl = "";
                    String liveDesc = null;
                    boolean offline = true;
                    // Any missing stream field leaves offline set to true, so a parse failure is
                    // handled as offline.
                    try {
                        JSONObject jo = new JSONObject(str);
                        previewUrl = jo.getJSONObject("stream").getJSONObject("preview").getString("large");
                        String user = jo.getJSONObject("stream").getJSONObject("channel").getString("display_name");
                        String view = jo.getJSONObject("stream").getString("viewers");
                        String game = jo.getJSONObject("stream").getString("game");
                        liveDesc = user + " Playing " + game + " | " + view;
                        offline = false;
                    } catch (Exception e) {
                    }
                    if (!offline) {
                        log("mainActivity", "twitch live " + previewUrl);
                        addPictureWithDesc(previewUrl + "#OpenInWebUrL" + crc32Hex(turl), extraData.getBoolean("notry", false), turl, true, downloadonly, liveDesc, false, true, uindex);
                    } else {
                        log("mainActivity", "twitch offline");
                        // The offline result always uses notry true, together with the step-1
                        // image and description.
                        addPictureWithDesc(imgoff + "#OpenInWebUrL" + crc32Hex(turl) + "#OffLine", true, turl, true, downloadonly, desc, false, true, uindex);

                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "twitch e " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {
                        //抓到圖片
                        addPicture(str, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "twitch e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "twitch e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //youtube處理
        else if ("youtube_json".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");

                boolean haimg = false;
                String imgu = "";
                try {
                    JSONObject jo = new JSONObject(str);
                    // Any JSON failure or a missing thumbnail_url counts as "not found".
                    imgu = jo.getString("thumbnail_url");
                    haimg = true;
                } catch (Exception e) {
                    haimg = false;
                }
                if (haimg) {
                    log("mainActivity", "youtube found " + imgu);
                    addPicture(imgu, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else {
                    log("mainActivity", "youtube f error");
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "youtube e " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {
                        //抓到圖片
                        addPicture(str, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "youtube e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "youtube e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //dropbox處理
        else if ("dropbox".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");

                // The image address is the first string argument of FilePreview.init_photo in the
                // page.
                Pattern pathPattern = Pattern.compile("FilePreview\\.init_photo\\(\"(.*?)\"", Pattern.UNICODE_CASE);
                Matcher matcher = pathPattern.matcher(str);
                if (matcher.find()) {
                    log("mainActivity", "dropbox found " + matcher.group(1));
                    url = matcher.group(1);
                    addPicture(url, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else {
                    log("mainActivity", "dropbox f error");
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "dropbox e " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {
                        //抓到圖片
                        addPicture(str, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "dropbox e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "dropbox e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //flickr處理
        else if ("flickr".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");

                // og:image is looked for in property= form first, then in name= form.
                Pattern pathPattern = Pattern.compile("<meta property=\"og:image\" content=\"(.*?)\"", Pattern.UNICODE_CASE);
                Matcher matcher = pathPattern.matcher(str);
                pathPattern = Pattern.compile("<meta name=\"og:image\" content=\"(.*?)\"", Pattern.UNICODE_CASE);
                Matcher nameMatcher = pathPattern.matcher(str);
                if (matcher.find()) {
                    log("mainActivity", "flickr found " + matcher.group(1));
                    String imgurl = matcher.group(1);
                    addPicture(imgurl, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else if (nameMatcher.find()) {
                    log("mainActivity", "flickr found2 " + nameMatcher.group(1));
                    String imgurl = nameMatcher.group(1);
                    addPicture(imgurl, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else {
                    log("mainActivity", "flickr f error ");
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }


            }
            else if (resultCode == 3450) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "flickr e " + str);
                    if (!( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://")))
                    {

                        // A site-relative /photos/ path is prefixed with the flickr host and
                        // followed even when notry is set. The follow-up itself carries notry
                        // true.
                        if(str.toLowerCase().startsWith("/photos/")) {
                            // downloadCredit is incremented each time one of these error branches
                            // queues a follow-up request.
                            downloadCredit++;
                            Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);

                            mServiceIntent.putExtra("action", "flickr");

                            Handler mHandler = new Handler();
                            MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                            mReceiver.setReceiver(activity);
                            mServiceIntent.putExtra("receiver", mReceiver);
                            mServiceIntent.putExtra("url", "http://www.flickr.com" + str);
                            mServiceIntent.putExtra("uindex", uindex);
                            mServiceIntent.putExtra("turl", turl);
                            mServiceIntent.putExtra("notry", true);
                            mServiceIntent.putExtra("downloadonly", downloadonly);
                            addToQueue(mServiceIntent, true);
                            return;
                        }
                        log("mainActivity", "ERROR");
                        log("mainActivity", "flickr e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    } else {

                        notry = extraData.getBoolean("notry", false);
                        // An absolute redirect address is followed only once, because the
                        // follow-up carries notry true.
                        if (!notry) {
                            downloadCredit++;

                            Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);

                            mServiceIntent.putExtra("action", "flickr");

                            Handler mHandler = new Handler();
                            MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                            mReceiver.setReceiver(activity);
                            mServiceIntent.putExtra("receiver", mReceiver);
                            mServiceIntent.putExtra("url", str);
                            mServiceIntent.putExtra("uindex", uindex);
                            mServiceIntent.putExtra("turl", turl);
                            mServiceIntent.putExtra("notry", true);
                            mServiceIntent.putExtra("downloadonly", downloadonly);
                            addToQueue(mServiceIntent, true);
                        } else {
                            log("mainActivity", action + " notry e error");
                            clearLimitsForUrl(turl);
                            clearLimitsForUrl(url);
                            if (downloadonly && !isPicViewShowing()) {

                                skippedCount++;

                                showABTitle(false);
                            } else {
                                openHostSession(turl, uindex);
                            }

                        }
                    }

                }
                else {
                    log("mainActivity", "flickr e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //twitter處理
        else if ("twitter".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");
                log("mainActivity", "got twitter");
                // DOTALL lets the main-content capture span line breaks up to main-tweet-actions.
                Pattern pathPattern = Pattern.compile("<div id=\"main_content\">(.*?)main-tweet-actions", Pattern.DOTALL);
                Matcher matcher = pathPattern.matcher(str);
                boolean notfound = false;
                String text = null;
                String img = null;
                if (matcher.find()) {
                    String main = matcher.group(1);
                    log("mainActivity", "twitter found ");
                    // Group 3 is the tweet text after the opening tag and the first inner '>'.
                    pathPattern = Pattern.compile("<div class=\"tweet-text\"(.*?)>(.*?)>(.*?)</div>", Pattern.DOTALL);
                    matcher = pathPattern.matcher(main);
                    if (matcher.find()) {
                        String str_ = matcher.group(3);
                        // pic.twitter.com links are removed from the text before the HTML is
                        // stripped.
                        pathPattern = Pattern.compile("<a href=\"https://t\\.co/(.*?)>pic\\.twitter\\.com/(.*?)</a>", Pattern.DOTALL);
                        matcher = pathPattern.matcher(str_);
                        if (matcher.find()) {
                            text = matcher.replaceAll("");
                        } else {
                            text = str_;
                        }
                        text = stripHtml(text);
                        log("mainActivity", "twitter text found " + text);
                    }
                    pathPattern = Pattern.compile("<img src=\"(.*?)\"", Pattern.DOTALL);
                    matcher = pathPattern.matcher(main);
                    if (matcher.find()) {
                        img = matcher.group(1);
                        // The ":small" size suffix is removed, so the image is requested without
                        // it.
                        img = img.replace(":small", "");
                        log("mainActivity", "twitter img found " + img);
                    }


                    // The tweet counts as found if either text or an image was extracted.
                    if (text == null && img == null) {
                        notfound = true;
                    } else {
                        notfound = false;
                    }
                } else {
                    notfound = true;
                }


                if (!notfound) {

                    if (img != null) {

                        log("mainActivity", "Twitter added +img");

                        // A missing text falls back to the label "Twitter".
                        if (text == null) {
                            text = "Twitter";
                        }

                        addPictureWithDesc(img, extraData.getBoolean("notry", false), turl, true, downloadonly, text, true, false, uindex);
                    } else {
                        if (text == null) {
                            text = "Twitter";
                        }
                        log("mainActivity", "Twitter added no img");
                        // Text is stored under a "desc:"-prefixed key for turl, and also for url
                        // when that differs.
                        if (text.length() > 0) {
                            String timestampDesc = Long.toString(System.currentTimeMillis());
                            CacheDBContentProvider.insertURLtoDB(activity, "desc:" + turl, null, null, timestampDesc, text);
                            if (!url.equals(turl))
                                CacheDBContentProvider.insertURLtoDB(activity, "desc:" + url, null, null, timestampDesc, text);
                        }
                        url = extraData.getString("url");
                        String timestamp = Long.toString(System.currentTimeMillis());
                        CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);

                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            // A text-only tweet opens the session with that text instead of a host
                            // session.
                            openSession(turl, text, uindex);
                        }
                    }

                } else {
                    log("mainActivity", "twitter f error ");
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }

            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "twitter e " + str);
                    // Besides absolute addresses, a site-relative path longer than two characters
                    // is accepted as a redirect target.
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://") || (str.startsWith("/") && str.length()>2))
                    {
                        notry = extraData.getBoolean("notry", false);
                        if (!notry) {
                            if (str.startsWith("/") && str.length() > 2){
                                // Relative paths are resolved against the mobile twitter host.
                                str = "https://mobile.twitter.com" + str;
                            }
                            downloadCredit++;

                            Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                            mServiceIntent.putExtra("action", "twitter");

                            Handler mHandler = new Handler();
                            MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                            mReceiver.setReceiver(activity);
                            mServiceIntent.putExtra("receiver", mReceiver);
                            mServiceIntent.putExtra("url", str);
                            mServiceIntent.putExtra("uindex", uindex);
                            mServiceIntent.putExtra("turl", turl);
                            mServiceIntent.putExtra("notry", true);
                            mServiceIntent.putExtra("downloadonly", downloadonly);
                            addToQueue(mServiceIntent, true);
                        } else {
                            log("mainActivity", action + " notry e error");
                            clearLimitsForUrl(turl);
                            clearLimitsForUrl(url);
                            if (downloadonly && !isPicViewShowing()) {

                                skippedCount++;

                                showABTitle(false);
                            } else {
                                openHostSession(turl, uindex);
                            }

                        }

                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "twitter e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "twitter e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //anyurl處理
        else if ("anyurl".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");

                String charset = null;
                data = resultData.getByteArray("data");
                // The body is first decoded as UTF-8 only to find a declared charset.
                String str = new String(data, "UTF-8");
                Pattern tagPattern = Pattern.compile("<meta (.*?)>");
                Matcher tagMatcher = tagPattern.matcher(str);

                // look for a declared charset in the meta tags
                while (tagMatcher.find()) {
                    // Both unquoted and quoted charset values are accepted. The tag text is
                    // lowercased first, and the first match wins.
                    Pattern pathPattern = Pattern.compile("charset=([\\w-]+)");
                    Matcher matcher = pathPattern.matcher(tagMatcher.group(1).toLowerCase());
                    if (matcher.find()) {
                        charset = matcher.group(1);
                        log("mainActivity", "anyurl found 1 charset=" + matcher.group(1));
                        break;
                    }
                    pathPattern = Pattern.compile("charset=[\"']([\\w-]+)[\"']");
                    matcher = pathPattern.matcher(tagMatcher.group(1).toLowerCase());
                    if (matcher.find()) {
                        charset = matcher.group(1);
                        log("mainActivity", "anyurl found 2 charset=" + matcher.group(1));
                        break;
                    }
                }

                // The body is decoded again with the declared charset. If that charset is
                // unsupported, the UTF-8 text is kept.
                if (charset != null) {
                    try {
                        data = resultData.getByteArray("data");
                        str = new String(data, charset);

                    } catch (Exception e) {
                        log("mainActivity", "anyurl encode e " + e.toString());
                    }
                }
                tagPattern = Pattern.compile("<meta (.*?)>");
                Matcher matcher;
                tagMatcher = tagPattern.matcher(str);
                boolean notfound = true;
                String text = null;
                String desc = null;
                String img = null;
                String ogtitle = null;
                while (tagMatcher.find()) {
                    Pattern pathPattern;
                    String line = tagMatcher.group();
                    // Each field keeps the first value found across all meta tags, so later tags
                    // never replace it.
                    if (line.contains("\"og:description\"") || line.contains("'og:description'")) {
                        pathPattern = Pattern.compile("content=[\"'](.*?)[\"']", Pattern.UNICODE_CASE);
                        matcher = pathPattern.matcher(line);
                        if (matcher.find()) {
                            if (desc == null) desc = matcher.group(1);
                            log("mainActivity", "anyurl found og:desc " + desc);
                        }
                    }
                    if (line.contains("\"description\"") || line.contains("'description'")) {
                        pathPattern = Pattern.compile("content=[\"'](.*?)[\"']", Pattern.UNICODE_CASE);
                        matcher = pathPattern.matcher(line);
                        if (matcher.find()) {
                            if (desc == null) desc = matcher.group(1);
                            log("mainActivity", "anyurl found desc " + desc);
                        }
                    }
                    if (line.contains("\"og:title\"") || line.contains("'og:title'")) {
                        pathPattern = Pattern.compile("content=[\"'](.*?)[\"']", Pattern.UNICODE_CASE);
                        matcher = pathPattern.matcher(line);
                        if (matcher.find()) {
                            if (ogtitle == null) ogtitle = matcher.group(1);

                            log("mainActivity", "anyurl found ogtitle " + ogtitle);
                        }
                    }
                    // Within a single tag, twitter:image is checked before og:image. Across tags,
                    // the first image seen wins. Only addresses starting with "http" count.
                    if (line.contains("\"twitter:image\"") || line.contains("'twitter:image'")) {
                        pathPattern = Pattern.compile("content=[\"'](.*?)[\"']", Pattern.UNICODE_CASE);
                        matcher = pathPattern.matcher(line);
                        if (matcher.find()) {
                            if (matcher.group(1).toLowerCase().startsWith("http")) {
                                if (img == null)
                                    img = GetHttpResponseServer.unescapeHtml3(matcher.group(1)) + "#OpenInWebUrL" + crc32Hex(turl);
                                log("mainActivity", "anyurl found twimg " + img);
                                notfound = false;
                            }
                        }
                    } else if (line.contains("\"og:image\"") || line.contains("'og:image'")) {
                        pathPattern = Pattern.compile("content=[\"'](.*?)[\"']", Pattern.UNICODE_CASE);
                        matcher = pathPattern.matcher(line);
                        if (matcher.find()) {
                            if (matcher.group(1).toLowerCase().startsWith("http")) {
                                if (img == null)
                                    img = GetHttpResponseServer.unescapeHtml3(matcher.group(1)) + "#OpenInWebUrL" + crc32Hex(turl);
                                log("mainActivity", "anyurl found fbimg " + img);
                                notfound = false;
                            }
                        }
                    }
                }

                tagPattern = Pattern.compile("<title>(.*?)</title>");
                tagMatcher = tagPattern.matcher(str);

                if (tagMatcher.find()) {
                    log("mainActivity", "anyurl found <title>" + tagMatcher.group(1));
                    if (ogtitle == null) {
                        // The <title> fallback is skipped when either address is on reurl.cc.
                        if (!turl.toLowerCase().contains("://reurl.cc/") && !url.toLowerCase().contains("://reurl.cc/"))
                            ogtitle = tagMatcher.group(1);
                    }
                }

                // The text is chosen in this order: og:title, then <title>, then a description.
                if (ogtitle != null) text = ogtitle;
                else text = desc;

                // With no image, the text is stored as a description and url is recorded against
                // turl. The session then opens with that text.
                if (notfound) {

                    log("mainActivity", "anyurl nofound " + str.length());
                    if (text != null) {

                        if (text.length() > 0) {
                            String timestampDesc = Long.toString(System.currentTimeMillis());


                            CacheDBContentProvider.insertURLtoDB(activity, "desc:" + turl, null, null, timestampDesc, text);
                            if (!url.equals(turl))
                                CacheDBContentProvider.insertURLtoDB(activity, "desc:" + url, null, null, timestampDesc, text);


                        }
                    }
                    url = extraData.getString("url");
                    turl = extraData.getString("turl");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);

                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                        return;

                    } else {
                        openSession(turl, text, uindex);
                    }

                    return;
                } else {
                    log("mainActivity", "anyurl add " + turl + " " + url);

                    // The image is added without forcing notry. The flags passed here differ from
                    // those in the twitter and twitch calls.
                    addPictureWithDesc(img, extraData.getBoolean("notry", false), turl, true, downloadonly, text, false, false, uindex);
                    return;
                }
            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "anyurl e " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {

                        notry = extraData.getBoolean("notry", false);
                        if (!notry) {
                            downloadCredit++;
                            // The "notrys" extra counts down the redirect hops anyurl may follow,
                            // and it starts at 5 when absent. The next request's notry becomes
                            // true once the count read here is 0 or less. For example, the hops
                            // carry 4, 3, 2, 1, 0 and then -1 with notry true, and a failure on
                            // that last hop ends the chain.
                            int notrys=extraData.getInt("notrys", 5);
                            boolean onlytry=(notrys<=0);
                            notrys--;
                            Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                            mServiceIntent.putExtra("action", "anyurl");

                            Handler mHandler = new Handler();
                            MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                            mReceiver.setReceiver(activity);
                            mServiceIntent.putExtra("receiver", mReceiver);
                            mServiceIntent.putExtra("url", str);
                            mServiceIntent.putExtra("uindex", uindex);
                            mServiceIntent.putExtra("turl", turl);

                            mServiceIntent.putExtra("notry", onlytry);
                            mServiceIntent.putExtra("notrys", notrys);
                            // 300 * 1024 = 307200 bytes is passed as "loadsize" on every anyurl
                            // follow-up.
                            mServiceIntent.putExtra("loadsize", anyurlloadsize);
                            mServiceIntent.putExtra("downloadonly", downloadonly);

                            addToQueue(mServiceIntent, true);
                            log("mainActivity", action + " "+ turl +" follow to "+str);

                        } else {
                            // A redirect after the hop limit is recorded in the cache DB rather
                            // than having its limits cleared.
                            log("mainActivity", "anyurl e notry error");
                            String timestamp = Long.toString(System.currentTimeMillis());
                            CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                            if (downloadonly && !isPicViewShowing()) {

                                skippedCount++;

                                showABTitle(false);
                            } else {
                                openHostSession(turl, uindex);
                            }
                        }

                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "anyurl e no http error");
                        try {
                            data = resultData.getByteArray("data");
                            str = new String(data, "UTF-8");
                            log("mainActivity", "anyurl error:" + str);

                        }
                        catch (Exception e)
                        {

                        }
                        String timestamp = Long.toString(System.currentTimeMillis());
                        CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }

                    }

                }
                else
                {
                    log("mainActivity", "anyurl e no data error");
                    String timestamp;
                    // A no-data error for the original address clears its limits. When url and
                    // turl differ, the failure is recorded against turl instead.
                    if(turl.equals(url)){

                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                    }
                    else
                    {
                        timestamp = Long.toString(System.currentTimeMillis());
                        CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);

                    }

                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //ogimage處理
        else if ("ogimage".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");

                // Only a meta tag containing property="og:image" is used. Its content attribute
                // may sit anywhere within that tag.
                Pattern pathPattern = Pattern.compile("<meta ((.*?)property=\"og:image\"(.*?))>", Pattern.UNICODE_CASE);
                Matcher matcher = pathPattern.matcher(str);
                Pattern contentPattern = Pattern.compile("content=\"(.*?)\"", Pattern.UNICODE_CASE);
                Matcher contentMatcher;
                boolean notfound = true;
                if (matcher.find()) {
                    contentMatcher = contentPattern.matcher(matcher.group(1));
                    if (contentMatcher.find()) {
                        log("mainActivity", "ogimage found " + contentMatcher.group(1));
                        String imgurl = contentMatcher.group(1);
                        addPicture(imgurl, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                        notfound = false;
                    }
                }


                if (notfound) {
                    log("mainActivity", "ogimage f error");
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "ogimage e " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {

                        notry = extraData.getBoolean("notry", false);
                        if (!notry) {
                            downloadCredit++;

                            Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                            mServiceIntent.putExtra("action", "ogimage");

                            Handler mHandler = new Handler();
                            MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                            mReceiver.setReceiver(activity);
                            mServiceIntent.putExtra("receiver", mReceiver);
                            mServiceIntent.putExtra("url", str);
                            mServiceIntent.putExtra("uindex", uindex);
                            mServiceIntent.putExtra("turl", turl);

                            mServiceIntent.putExtra("notry", true);
                            mServiceIntent.putExtra("downloadonly", downloadonly);
                            addToQueue(mServiceIntent, true);
                        } else {
                            log("mainActivity", action + " notry e error");
                            clearLimitsForUrl(turl);
                            clearLimitsForUrl(url);
                            if (downloadonly && !isPicViewShowing()) {

                                skippedCount++;

                                showABTitle(false);
                            } else {
                                openHostSession(turl, uindex);
                            }

                        }

                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "ogimage e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "ogimage e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //圖圖處理
        else if ("fotopu".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");
                Pattern pathPattern;
                Matcher matcher;
                // "fullsize" pages are searched for the first image inside <center>. Other pages
                // are searched for og:image.
                if (url.contains("fullsize")) {
                    pathPattern = Pattern.compile("<center>(.*?)<img src=\"(.*?)\"", Pattern.UNICODE_CASE);
                    // Line breaks are removed because this pattern is compiled without DOTALL.
                    str = str.replace("\r", "");
                    str = str.replace("\n", "");
                    matcher = pathPattern.matcher(str);
                    if (matcher.find()) {
                        log("mainActivity", "fotopu found " + matcher.group(2));
                        url = matcher.group(2);
                        addPicture(url, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                    } else {
                        log("mainActivity", "fotopu f error");
                        turl = extraData.getString("turl");
                        url = extraData.getString("url");
                        String timestamp = Long.toString(System.currentTimeMillis());
                        CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }

                    }
                } else {
                    pathPattern = Pattern.compile("<meta property=\"og:image\" content=\"(.*?)\"", Pattern.UNICODE_CASE);
                    matcher = pathPattern.matcher(str);
                    if (matcher.find()) {
                        log("mainActivity", "fotopu found " + matcher.group(1));
                        url = matcher.group(1);
                        addPicture(url, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                    } else {
                        log("mainActivity", "fotopu f error");
                        turl = extraData.getString("turl");
                        url = extraData.getString("url");
                        String timestamp = Long.toString(System.currentTimeMillis());
                        CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }

                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "fotopu e " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {
                        notry = extraData.getBoolean("notry", false);
                        if (!notry) {
                            downloadCredit++;

                            Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                            mServiceIntent.putExtra("action", "fotopu");

                            Handler mHandler = new Handler();
                            MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                            mReceiver.setReceiver(activity);
                            mServiceIntent.putExtra("receiver", mReceiver);
                            mServiceIntent.putExtra("url", str);
                            mServiceIntent.putExtra("uindex", uindex);
                            mServiceIntent.putExtra("turl", turl);

                            mServiceIntent.putExtra("notry", true);
                            mServiceIntent.putExtra("downloadonly", downloadonly);
                            addToQueue(mServiceIntent, true);
                        } else {
                            log("mainActivity", action + " notry e error");
                            clearLimitsForUrl(turl);
                            clearLimitsForUrl(url);
                            if (downloadonly && !isPicViewShowing()) {

                                skippedCount++;

                                showABTitle(false);
                            } else {
                                openHostSession(turl, uindex);
                            }

                        }

                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "fotopu e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "fotopu e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //picmoe處理
        else if ("picmoe".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");
                Pattern pathPattern;
                Matcher matcher;

                // The image address comes from the first [IMG]...[/IMG] code on the page.
                pathPattern = Pattern.compile("\\[IMG\\](.*?)\\[/IMG\\]", Pattern.UNICODE_CASE);
                matcher = pathPattern.matcher(str);
                if (matcher.find()) {
                    String imgurl = matcher.group(1);
                    log("mainActivity", "picmoe found " + imgurl);
                    addPicture(imgurl, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else {
                    log("mainActivity", "picmoe f error ");
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "picmoe e " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {
                        notry = extraData.getBoolean("notry", false);
                        if (!notry) {
                            downloadCredit++;

                            Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                            mServiceIntent.putExtra("action", "picmoe");

                            Handler mHandler = new Handler();
                            MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                            mReceiver.setReceiver(activity);
                            mServiceIntent.putExtra("receiver", mReceiver);
                            mServiceIntent.putExtra("url", str);
                            mServiceIntent.putExtra("uindex", uindex);
                            mServiceIntent.putExtra("turl", turl);

                            mServiceIntent.putExtra("notry", true);
                            mServiceIntent.putExtra("downloadonly", downloadonly);
                            addToQueue(mServiceIntent, true);
                        } else {
                            log("mainActivity", action + " notry e error");
                            clearLimitsForUrl(turl);
                            clearLimitsForUrl(url);
                            if (downloadonly && !isPicViewShowing()) {

                                skippedCount++;

                                showABTitle(false);
                            } else {
                                openHostSession(turl, uindex);
                            }

                        }

                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "picmoe e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "picmoe e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //imgstw
        else if ("imgstw".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");
                //imgs.tw

                Pattern pathPattern;
                Matcher matcher;

                // Only an imgs.tw /i/ address inside [img] tags is accepted.
                pathPattern = Pattern.compile("\\[img\\](https?://imgs.tw/i/(.*?))\\[/img\\]", Pattern.UNICODE_CASE);
                matcher = pathPattern.matcher(str);
                if (matcher.find()) {
                    String imgurl = matcher.group(1);
                    log("mainActivity", "imgstw found " + imgurl);
                    addPicture(imgurl, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else {
                    log("mainActivity", "imgstw f error ");
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "imgstw e " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {
                        notry = extraData.getBoolean("notry", false);
                        if (!notry) {
                            downloadCredit++;

                            Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                            mServiceIntent.putExtra("action", "imgstw");

                            Handler mHandler = new Handler();
                            MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                            mReceiver.setReceiver(activity);
                            mServiceIntent.putExtra("receiver", mReceiver);
                            mServiceIntent.putExtra("url", str);
                            mServiceIntent.putExtra("uindex", uindex);
                            mServiceIntent.putExtra("turl", turl);

                            mServiceIntent.putExtra("notry", true);
                            mServiceIntent.putExtra("downloadonly", downloadonly);
                            addToQueue(mServiceIntent, true);
                        } else {
                            log("mainActivity", action + " notry e error");
                            clearLimitsForUrl(turl);
                            clearLimitsForUrl(url);
                            if (downloadonly && !isPicViewShowing()) {

                                skippedCount++;

                                showABTitle(false);
                            } else {
                                openHostSession(turl, uindex);
                            }

                        }

                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "imgstw e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "imgstw e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //facebook
        else if ("facebook".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                log("mainActivity", "on facebook f");
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");

                Pattern pathPattern;
                Matcher matcher;
                pathPattern = Pattern.compile("id=\"fbPhotoImage\" src=\"(.*?)\"", Pattern.UNICODE_CASE);
                matcher = pathPattern.matcher(str);
                Pattern mobilePattern;
                Matcher mobileMatcher;
                mobilePattern = Pattern.compile("<div class=\"acbk\">(.*?)<img src=\"(.*?)\"", Pattern.UNICODE_CASE);
                mobileMatcher = mobilePattern.matcher(str);
                boolean notfound = true;
                if (matcher.find()) {
                    url = matcher.group(1);
                    // This specific placeholder gif, and any page with a videoStage div, do not
                    // count as a photo.
                    if (!"https://fbstatic-a.akamaihd.net/rsrc.php/v2/y4/r/-PAXP-deijE.gif".equals(url) && str.contains("<div class=\"videoStage\">") == false) {
                        url = stripHtml(url);
                        log("mainActivity", "facebook found " + url);
                        addPicture(url, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                        notfound = false;
                    }
                } else if (mobileMatcher.find() && url.toLowerCase().contains("m.facebook")) {
                    url = stripHtml(mobileMatcher.group(2));
                    log("mainActivity", "facebook found m " + url);
                    addPicture(url, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                    notfound = false;
                }


                if (notfound) {
                    log("mainActivity", "facebook f error " + str);
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "facebook e " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {
                        notry = extraData.getBoolean("notry", false);
                        if (!notry) {
                            downloadCredit++;

                            Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                            mServiceIntent.putExtra("action", "facebook");

                            Handler mHandler = new Handler();
                            MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                            mReceiver.setReceiver(activity);
                            mServiceIntent.putExtra("receiver", mReceiver);
                            mServiceIntent.putExtra("url", str);
                            mServiceIntent.putExtra("uindex", uindex);
                            mServiceIntent.putExtra("turl", turl);

                            // When the original address starts with "f" after the scheme, the
                            // follow-up keeps notry false, so another redirect may be followed.
                            if (url.toLowerCase().startsWith("http://f") || url.toLowerCase().startsWith("https://f")) {
                                mServiceIntent.putExtra("notry", false);
                            } else {
                                mServiceIntent.putExtra("notry", true);
                            }
                            mServiceIntent.putExtra("downloadonly", downloadonly);
                            addToQueue(mServiceIntent, true);
                        } else {
                            log("mainActivity", action + " notry e error");
                            clearLimitsForUrl(turl);
                            clearLimitsForUrl(url);
                            if (downloadonly && !isPicViewShowing()) {

                                skippedCount++;

                                showABTitle(false);
                            } else {
                                openHostSession(turl, uindex);
                            }

                        }

                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "facebook e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "facebook e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }

    }

    protected boolean enable_sk2_feedback;
    // Function button sort number mapped to its key sequence
    public HashMap<Integer, String> keycodeMap = new HashMap<>();
    // Should we support feedback on key soft keyboard key press?
    public boolean keyfeedback = false;
    // Aspect Ratio(ar)
    protected String ar_mode = "full";
    private int columnWidth; // pixels
    private int savedValue;
    //custom button
    protected String fixdpadoption;
    protected String fixdpad_up;
    protected String fixdpad_down;
    protected String fixdpad_left;
    protected String fixdpad_right;

    /**
     * Reapplies every stored setting on each resume: reloads key bindings, sensors, font,
     * orientation and host record, then rebuilds the symbol grid and tells the service to reload
     * its settings. Most values are re-read every time, so changes made on the settings screen
     * take effect when the user returns.
     */
    @Override
    public void onResume() {
        log("mainActivity", "onResume called");
        super.onResume();

        if(adView!=null)
            adView.resume();

        paused = false;

        // The ad view is resumed and the paused flag cleared before this check, so a finishing
        // activity still has both updated but skips all of the setup below.
        if (isFinishing())
            return;

        // The wake lock is created and acquired only while the field is null, so repeated resumes
        // never stack more than one acquisition on this instance.
        if(m_wake_lock == null)
        {
            PowerManager pm = (PowerManager)getSystemService
                    (Context.POWER_SERVICE);
            m_wake_lock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                    "touchPTT:wakelock");
            m_wake_lock.acquire();
            log("mainActivity", "wakelock acquire");
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The notice is added once while "firstclose" stays true; a later resume keeps the one shown.
        boolean boolclose = pref.getBoolean("firstclose", true);
        if (boolclose && closeNoticeText == null) {
            closeNoticeText = new TextView(activity);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT);
            closeNoticeText.setLayoutParams(ll);
            closeNoticeText.setGravity(Gravity.CENTER);
            closeNoticeText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    baseTextSize / 3);
            closeNoticeText.setText(R.string.terminal_closetv);
            closeNoticeText.setTextColor(Color.WHITE);
            picRightLayout.addView(closeNoticeText);
        }
        // sensor
        Sensor accelerometerSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magneticSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometerSensor != null) {
            sensorManager.registerListener(orientationListener,
                    accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
        }
        if (magneticSensor != null) {
            sensorManager
                    .registerListener(orientationListener, magneticSensor,
                            SensorManager.SENSOR_DELAY_UI);
        }
        if (accelerometerSensor != null) {
            sensorManager
                    .registerListener(gestureSensorListener, accelerometerSensor,
                            SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (magneticSensor != null) {
            sensorManager.registerListener(gestureSensorListener,
                    magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // Only the first character of each stored key string is used, so every stored value must
        // hold at least one character.
        sckey_fu = pref.getString("settings_screenkey_fu", "u").charAt(0);
        sckey_fd = pref.getString("settings_screenkey_fd", "d").charAt(0);
        sckey_lt = pref.getString("settings_screenkey_lt", "[").charAt(0);
        sckey_mt = pref.getString("settings_screenkey_mt", "H").charAt(0);
        sckey_rt = pref.getString("settings_screenkey_rt", "u").charAt(0);
        sckey_lm = pref.getString("settings_screenkey_lm", "L").charAt(0);
        sckey_mm = pref.getString("settings_screenkey_mm", "e").charAt(0);
        sckey_rm = pref.getString("settings_screenkey_rm", "R").charAt(0);
        sckey_lb = pref.getString("settings_screenkey_lb", "]").charAt(0);
        sckey_mb = pref.getString("settings_screenkey_mb", "E").charAt(0);
        sckey_rb = pref.getString("settings_screenkey_rb", "d").charAt(0);
        sckey_su = pref.getString("settings_screenkey_su", "u").charAt(0);
        sckey_sd = pref.getString("settings_screenkey_sd", "d").charAt(0);
        sckey_sl = pref.getString("settings_screenkey_sl", "X").charAt(0);
        sckey_sr = pref.getString("settings_screenkey_sr", "y").charAt(0);
        // Newlines in the custom key strings become carriage returns, so an Enter typed in the
        // settings is sent to the terminal as CR.
        customKeyOne = pref.getString("settings_custom_screenkey_1",
                "Z90^m").replace('\n', '\r');
        customKeyTwo = pref.getString("settings_custom_screenkey_2",
                "^q").replace('\n', '\r');
        customKeyThree = pref.getString("settings_custom_screenkey_3",
                "^r").replace('\n', '\r');
        customKeyFour = pref.getString("settings_custom_screenkey_4",
                "^u").replace('\n', '\r');
        sckey_et = pref.getString("settings_screenkey_et", "n").charAt(0);
        sckey_eb = pref.getString("settings_screenkey_eb", "n").charAt(0);
        sckey_el = pref.getString("settings_screenkey_el", "p").charAt(0);
        sckey_er = pref.getString("settings_screenkey_er", "6").charAt(0);

        prefshowsk = pref.getBoolean
                ("settings_show_screenkey_area", false);
        readinginv = pref.getBoolean("settings_enable_reading_inv", true);
        rowjump = pref.getBoolean("settings_enable_rowjump", true);
        Articlemode = pref.getString("settings_adv_homepage_Article_mode_script",
                getString(R.string.adv_homepage_Article_mode_script));
        Articlebottom = pref.getString("settings_adv_homepage_Article_bottom_script",
                getString(R.string.adv_homepage_Article_bottom_script));
        Articletop = pref.getString("settings_adv_homepage_Article_top_script",
                getString(R.string.adv_homepage_Article_top_script));
        keyfeedback = pref.getBoolean("settings_enable_key_feedback", false);
        flipEnabled = pref.getBoolean("settings_enable_flip_key", false);
        ar_mode = pref.getString("settings_ar_ar", "full");
        ar_width = pref.getString("settings_ar_width", "");
        ar_height = pref.getString("settings_ar_height", "");
        ar_center = pref.getBoolean("settings_ar_center", true);
        ar_SO = pref.getString("settings_ar_SO", "S");
        enable_font = pref.getBoolean("settings_enable_font", false);
        font_path = pref.getString("settings_enable_font_path", "yourfont.ttf");
        cursor_line = pref.getBoolean("settings_cursor_line", false);
        mcursor_line = pref.getBoolean("settings_mcursor_line", true);
        autozoomin = pref.getBoolean("settings_portrait_zoom", false);
        volumedown_fn = pref.getBoolean("settings_volumedown_fn", false);
        enable_edge_key = pref.getBoolean("settings_enable_edge_key", true);
        enable_sk2 = pref.getBoolean("settings_screenkey2_usenew", true);
        enable_sk2_feedback = pref.getBoolean
                ("settings_screenkey2_feedback", true);
        enable_menu_openptturl = pref.getBoolean
                ("settings_enable_open_ptt_url", false);
        enable_readahead = pref.getBoolean("settings_readahead", false);
        enable_Immersive = pref.getBoolean("settings_Immersive", false);
        enable_LGJfont = pref.getBoolean("settings_LGJfont", true);
        enable_Symbol_compact = pref.getBoolean("settings_symbol_compactmode_only", false);
        closeSymbolsOnPick = pref.getBoolean("settings_symbol_once_close", true);
        symbolToast = pref.getBoolean("settings_symbol_toast", false);
        anyUrlEnabled = pref.getBoolean("settings_anyurl", true);

        fixdpadoption = pref.getString("settings_fixdpadoption", "0");
        fixdpad_up = pref.getString("settings_fixdpad_up","u");
        fixdpad_down = pref.getString("settings_fixdpad_down","d");
        fixdpad_left = pref.getString("settings_fixdpad_left","l");
        fixdpad_right = pref.getString("settings_fixdpad_right","r");

        // "settings_readaheads" overrides the boolean read above. "0" forces read-ahead off, "1"
        // forces it on, and "2" turns it on only when the network check passes. Any other value
        // keeps the boolean.
        String readaheads = pref.getString("settings_readaheads", "2");
        if ("0".equals(readaheads)) {
            enable_readahead = false;
        } else if ("1".equals(readaheads)) {
            enable_readahead = true;
        } else if ("2".equals(readaheads)) {
            if(touchPTTService.networkable
                    (2, activity))
                enable_readahead = true;
            else
                enable_readahead = false;
        }

        hideMenuEnabled = pref.getBoolean("settings_ab_hidemenu", false);
        hideMenuFeedback = pref.getBoolean("settings_ab_hidemenuFB", false);
        hideMenuKeyboard = pref.getBoolean("settings_ab_hidemenuKB", false);
        hideMenuOpenUrl = pref.getBoolean("settings_ab_hidemenuOU", false);
        debugMoreMenu = pref.getBoolean("settings_ab_debug_moremenu", false);

        // The "more" item follows the debug "more menu" flag.
        updateMenuVisibility(moreMenuItem, debugMoreMenu);

        // When the action bar is disabled, the hide item is turned off and the other four items
        // are forced on, whatever their own settings say.
        if(pref.getBoolean("settings_ab_disable", false)){
            updateMenuVisibility(abHideMenuItem, false);
            updateMenuVisibility(abFeedbackMenuItem, true);
            updateMenuVisibility(abSymbolMenuItem, true);
            updateMenuVisibility(abKeyboardMenuItem, true);
            updateMenuVisibility(abOpenUrlMenuItem, true);
        }else {
            updateMenuVisibility(abHideMenuItem, (pref.getBoolean("settings_ab_hidemenu", false)));
            updateMenuVisibility(abFeedbackMenuItem, (pref.getBoolean("settings_ab_hidemenuFB", false)));
            updateMenuVisibility(abSymbolMenuItem, (pref.getBoolean("settings_ab_hidemenuST", true)));
            updateMenuVisibility(abKeyboardMenuItem, (pref.getBoolean("settings_ab_hidemenuKB", false)));
            updateMenuVisibility(abOpenUrlMenuItem, (pref.getBoolean("settings_ab_hidemenuOU", false)));
        }

        // The action bar is hidden here only if it is currently showing.
        abDisabled = pref.getBoolean("settings_ab_disable", false);
        if(abDisabled){
            if(contextHelper.isABshowing(activity)) {
                contextHelper.ABhide(activity);
            }
        }

        // "drt_ts" and "drt" are dropped on every resume, so they never carry over from one visit
        // to the next.
        pref.edit().remove("drt_ts").remove("drt").commit();

        // Fullscreen?
        boolean show_statusbar = pref.getBoolean("settings_show_statusbar",
                false);
        // The activity is fullscreen unless the user asked to see the status bar.
        setFullscreen(!show_statusbar);
        setImmersiveModeEnabled(enable_Immersive);

        loadsk2pref(false);
        // The typeface is applied to the terminal only if one exists. Without a terminal it is
        // kept in defaultTypeface for later use.
        try {
            if (enable_font) {
                log("mainActivity", "init font");
                defaultTypeface = contextHelper.TypefacecreateFromFile
                        ("sdcard//" + font_path);
                if(getCurrentTerminalView() == null) {
                } else {
                    getCurrentTerminalView().defaultPaint
                            .setTypeface(defaultTypeface);
                }
                log("mainActivity", "init font " + font_path);
            } else {
                defaultTypeface = Typeface.MONOSPACE;
                if(getCurrentTerminalView() == null) {
                } else {
                    getCurrentTerminalView().defaultPaint
                            .setTypeface(defaultTypeface);
                }
            }
        } catch (Exception e) {
            Toast.makeText(activity, R.string.terminal_font_error,
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            Toast.makeText(activity, R.string.outofmemory,
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            close(e);
        }
        // All of these numbers share one try block. The first value that fails to parse stops the
        // rest. For example, if "settings_flip_time" is not an integer, fliptime and every setting
        // after it keep their previous values, and the magnifier is not updated.
        try {
            sksize = Float.valueOf(pref.getString("settings_screenkeysize", "0.18"));
            fliptime = Integer.parseInt(pref.getString("settings_flip_time", "900"));
            flipsens = Float.parseFloat(pref.getString("settings_flip_o_sens", "3"));
            blinktime = Integer.parseInt(pref.getString("settings_blinktime", "1"));
            slowdowntime = Integer.parseInt(pref.getString("settings_speed_updown_sens", "300"));
            readingsens = Float.parseFloat(pref.getString("settings_reading_updown_sens", "1"));
            pagesens = Float.parseFloat(pref.getString("settings_page_sens", "8"));
            mzoom = Integer.parseInt(pref.getString("settings_mzoom", "26"));
            // This uses the container's current size. If the container has not been laid out yet,
            // both dimensions are still 0.
            mGestureView.setMagnifierParms(terminalContainer.getHeight(),
                    terminalContainer.getWidth(), mzoom);
            ar_fixed = Float.parseFloat(pref.getString("settings_ar_fixed", "1.65"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Reverse orientations are requested only on SDK 9 and above. On older SDKs, "RL" and "RP"
        // fall through to plain landscape.
        if (sdkint() >= 9) {
            if ("RL".equals(ar_SO)) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                setRequestedOrientation
                        (ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else if ("RP".equals(ar_SO)) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                setRequestedOrientation
                        (ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else if ("P".equals(ar_SO)) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                setRequestedOrientation
                        (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if ("S".equals(ar_SO)) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                setRequestedOrientation
                        (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                setRequestedOrientation
                        (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if ("P".equals(ar_SO)) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                setRequestedOrientation
                        (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if ("S".equals(ar_SO)) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                setRequestedOrientation
                        (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                setRequestedOrientation
                        (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        // Without a terminal the activity disconnects, and the host and layout setup below is
        // skipped.
        if(getCurrentTerminalView() == null){
            log("mainActivity", "disconnect?");
            disconnect(null,5);
        }else {
            Host host = terminalView.host;
            host.setName("touchPTT");
            host.setProtocal(pref.getString("settings_homepage_protocal",
                    "SSH").trim());
            host.setEncoding(pref.getString("settings_homepage_encoding",
                    "Big5").trim());
            host.setHost(pref.getString("settings_homepage_host",
                    "ptt.cc").trim());
            int port;
            // A missing port setting gives 22, but a stored value that does not parse gives 23.
            try {
                port = Integer.parseInt(pref.getString("settings_homepage_port",
                        "22"));
            } catch (Exception e) {
                port = 23;
            }
            host.setPort(port);

            host.setUser(pref.getString("settings_autologin_script_name", ""));
            host.setPass(pref.getString("settings_autologin_script_pass", ""));
            // The stored id is parsed without a guard and must be numeric.
            host.setId(Long.parseLong(pref.getString("settings_homepage_ids", "0")));
            host.setArticlemode(pref.getString("settings_adv_homepage_Article_mode_script",
                    getString(R.string.adv_homepage_Article_mode_script)));
            host.setArticlebottom(pref.getString("settings_adv_homepage_Article_bottom_script",
                    getString(R.string.adv_homepage_Article_bottom_script)));
            host.setArticletop(pref.getString("settings_adv_homepage_Article_top_script",
                    getString(R.string.adv_homepage_Article_top_script)));
            host.setAutologinname(pref.getString("settings_adv_autologin_script_name",
                    getString(R.string.adv_autologin_script_name)));
            host.setAutologinpass(pref.getString("settings_adv_autologin_script_pass",
                    getString(R.string.adv_autologin_script_pass)));
            host.setAutologinduplicate(pref.getString("settings_adv_autologin_script_duplicate",
                    getString(R.string.adv_autologin_script_duplicate)));
            host.setAutologinanykey(pref.getString("settings_adv_autologin_script_anykey",
                    getString(R.string.adv_autologin_script_anykey)));
            host.setAutologinstop(pref.getString("settings_adv_autologin_script_stopscript",
                    getString(R.string.adv_autologin_script_stopscript)));
            host.setAutologin(pref.getBoolean("settings_enable_autologin", false));

            // The host record is inserted the first time and updated after that, so the database
            // keeps one entry per host.
            if (!dbUtils.hostDelegate.ishave(host)) {
                log("mainActivity", "hostdb insert");
                dbUtils.hostDelegate.insert(host);
            } else {
                log("mainActivity", "hostdb update");
                dbUtils.hostDelegate.update(host);
            }
        sizechane();
        }

        if (!volumedown_fn && inputON) {
            inputEdit.setVisibility(View.GONE);
            inputButton.setVisibility(View.GONE);
            inputON = false;
        }

        // keycodeMap is rebuilt from scratch on each resume. If two buttons share a sort number,
        // the one read later wins.
        List keyButtons = dbUtils.functionsButtons2Delegate.get();
        keycodeMap.clear();
        if(keyButtons.size()>0)
            for (int i = 0; i < keyButtons.size(); i++) {
                keycodeMap.put((int)(((FunctionButton) keyButtons.get(i)).getSortNumber()), ((FunctionButton) keyButtons.get(i)).getKeys());
                log("mainActivity",((FunctionButton) keyButtons.get(i)).getSortNumber() + "," +((FunctionButton) keyButtons.get(i)).getKeys());
            }


        // The code and description arrays are read in parallel, so each description array must be
        // at least as long as its key array.
        int[] KeyCodes = getResources().getIntArray(R.array.KeyCodeKey);
        String[] KeyCodesDesc = getResources().getStringArray
                (R.array.KeyCodeDesc);
        for (int i = 0; i < KeyCodes.length; i++) {
            keycodes.put(KeyCodes[i], KeyCodesDesc[i]);
        }
        KeyCodesDesc = getResources().getStringArray
                (R.array.settings_KeyCode_Special_desc);
        String[] KeyCodesDesc2 = getResources().getStringArray
                (R.array.settings_KeyCode_Special_desc2);
        String[] specialKeyCodes = getResources().getStringArray(R.array.settings_KeyCode_Special);
        for (int i = 0; i < specialKeyCodes.length; i++) {
            keycodespec.put(specialKeyCodes[i], KeyCodesDesc[i]);
        }
        for (int i = 0; i < specialKeyCodes.length; i++) {
            keycodedesc2.put(specialKeyCodes[i], KeyCodesDesc2[i]);
        }

        functionButtons = dbUtils.functionsButtonsDelegate.get();
        functionGallery = (Gallery) findViewById(R.id.functionKeyGallery);
        if (functionButtons.size() > 0 && functionGallery != null) {
            functionGallery.setAdapter(new FunctionButtonAdapter(this));
            functionGallery.setBackgroundColor(Color.TRANSPARENT);
            // The gallery starts centred on its middle button. With 5 buttons, index 2 is
            // selected.
            functionGallery.setSelection(functionButtons.size() / 2);
            functionGallery
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView parent, View v,
                                                int position, long id) {
                            // The list is read at click time, so the click handler uses whatever
                            // functionButtons holds when the user taps.
                            String key = ((FunctionButton) functionButtons
                                    .get(position)).getKeys().replace('\n', '\r');
                            pressCustomKey(key, true);
                            // By default, pressing a function button also changes how the gallery
                            // is shown.
                            if (pref.getBoolean
                                    ("settings_alwaystop_funb", true))
                                changeFunctionKeyGalleryDisplay();
                        }
                    });
        }

        updateLayoutMetrics();
        boolean symbolsLoaded = false;
        // The assets are parsed inside a single try block. Any failure leaves symbolsLoaded false,
        // and the grid setup is skipped.
        try {
            // populate the symbol grid
            String customSymbols = pref.getString("custom_symbol", null);
            ArrayList<String> selectedSymbols = new ArrayList<>();
            try {
                PreferenceManager.getDefaultSharedPreferences(activity);
                if (customSymbols != null) {
                    JSONArray language = new JSONArray(customSymbols);
                    for (int i = 0; i < language.length(); i++)
                        selectedSymbols.add(language.getString(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
                customSymbols = null;
            }

            String lang = Locale.getDefault().getLanguage();
            boolean useChinese = lang.toLowerCase().startsWith("zh");
            String previous = null;

            // The lists are cleared before parsing so that repeated resumes do not duplicate
            // symbols.
            symbolItems.clear();
            normalSymbols.clear();
            allSymbolItems.clear();

            InputStream is = activity.getAssets().open("symbols.json");
            // The whole asset is read with one available()/read pair, which assumes the stream
            // reports and returns the full size in one call.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            JSONArray ja = new JSONArray(json);
            int section = 1;
            // The section number is increased whenever the English title differs from the last
            // title recorded, and it is stored on each item of that section.
            for (int i = 0, l = ja.length(); i < l; i++) {
                JSONObject jo = ja.getJSONObject(i);
                JSONObject title = jo.getJSONObject("title");
                if (title != null)
                    if (!title.getString("en").equals(previous)) {
                        //section count
                        section = section + 1;
                    }

                // The label shown for items follows the device language: the "zh" title when the
                // language starts with "zh", otherwise the "en" title. Visibility is always
                // decided by the English title.
                if (useChinese) {
                    previous = jo.getJSONObject("title").getString("zh");
                } else {
                    previous = jo.getJSONObject("title").getString("en");
                }

                String identifyName = jo.getJSONObject("title").getString("en");
                String visibleFlag;
                if (customSymbols == null) {
                    visibleFlag = jo.getJSONObject("title").getString("def");
                } else {
                    if (selectedSymbols.contains(identifyName))
                        visibleFlag = "1";
                    else
                        visibleFlag = "0";
                }

                JSONArray children = jo.getJSONArray("list");

                for (int j = 0; j < children.length(); j++) {
                    GridItem item = new GridItem(children.getString(j), previous);
                    item.setSection(section);
                    // A single-character entry is the symbol itself. A longer entry is a JSON
                    // object with "code" and "span" fields.
                    if (item.getCode().length() > 1) {
                        JSONObject symbol = new JSONObject(item.getCode());
                        item.setCode(symbol.getString("code"));
                        item.setSpan(symbol.getString("span"));
                        log("mainActivity", item.getSpan() + "=" + item.getCode() + " ");
                    }

                    // Every item goes into allSymbolItems, but only items from visible sections
                    // also go into normalSymbols.
                    if ("1".equals(visibleFlag)) {
                        normalSymbols.add(item);
                    }
                    allSymbolItems.add(item);
                }
            }
            is = activity.getAssets().open("u2b.json");
            size = is.available();
            buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
            JSONObject unijo = new JSONObject(json);
            // In u2b.json both the keys and the values are decimal integers. A non-numeric entry
            // aborts symbol loading.
            Iterator i = unijo.keys();
            while (i.hasNext()) {
                String key = (String) i.next();
                String uao = unijo.getString(key);
                symbolsuao.put(Integer.parseInt(key), Integer.parseInt(uao));
            }
            symbolsLoaded = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // the symbol grid is only set up when the symbol data loaded
        if (symbolsLoaded) {
            // The adapter is created once; later resumes only resize its items.
            if (symbolAdapter == null) {
                symbolAdapter = new StickyGridAdapter(activity, symbolItems, columnWidth);
                symbolGrid.setAdapter(symbolAdapter);
            } else {
                symbolAdapter.setItemheight(activity, symbolItems, columnWidth);
            }

            // Compact-only mode always overrides the saved full-symbol choice.
            fullSymbolMode = pref.getBoolean("terminal_fullSymbol", false);
            if (enable_Symbol_compact)
                fullSymbolMode = false;

            loadRecentSymbols();
            refreshRecentSymbols();

            // The screen diagonal sets the ratio between column width and text height. Values
            // below 1 are raised to 1. Below 5 they are mapped to 1 + d*4/5, and then 2 + 5/d is
            // taken. For example, a diagonal of 3 gives 3.4 and then about 3.47; a diagonal of 10
            // gives 2.5. So the text gets larger relative to the column on bigger screens.
            double diagonal = tabletSize();
            if (diagonal < 1)
                diagonal = 1;
            if (diagonal < 5) {
                if (diagonal < 0)
                    diagonal = 0;
                diagonal = 1 + (diagonal * 4 / 5);
            }
            diagonal = 2 + (5 / diagonal);
            float textheight = (float) (columnWidth / diagonal);

            CheckBox fullSymbol = (CheckBox) findViewById(R.id.terminalSymbolsfullCheckBox);
            if (enable_Symbol_compact)
                fullSymbol.setVisibility(View.GONE);
            else
                fullSymbol.setVisibility(View.VISIBLE);
            fullSymbol.setChecked(fullSymbolMode);
            fullSymbol.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    textheight);
            // Toggling the checkbox saves the choice immediately and redraws the recent-symbol
            // list.
            fullSymbol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    fullSymbolMode = isChecked;
                    pref.edit().putBoolean("terminal_fullSymbol", fullSymbolMode).commit();
                    refreshRecentSymbols();
                }
            });

            symbolGrid.setBackgroundColor(Color.BLACK);
            symbolGrid.setClipToPadding(false);
            symbolGrid.setColumnWidth(columnWidth);
            symbolGrid.setNumColumns(gridColumns);
            symbolGrid.setHorizontalSpacing(0);
            symbolGrid.setVerticalSpacing(0);
        }

        // The out-of-memory flag is cleared once a resume gets this far.
        pref.edit().putBoolean("terminal_oom", false).commit();

        Intent intent = new Intent();
        intent.setAction("com.alvonor.touchPTT.action.recv.reload.settings");
        intent.addCategory("com.alvonor.touchPTT");
        // The broadcast carries a permission, so only receivers that hold it get the reload
        // request.
        activity.sendBroadcast(intent, "com.alvonor.touchPTT.permission.server");
        // The buffer redraw request is one-shot: the flag is cleared before the broadcast is sent.
        if (redraw) {
            redraw = false;
            Intent bufferIntent = new Intent();
            bufferIntent.setAction("com.alvonor.touchPTT.action.recv.buffer");
            bufferIntent.addCategory("com.alvonor.touchPTT");
            activity.sendBroadcast(bufferIntent, "com.alvonor.touchPTT.permission.server");
        }
        // Focus goes back to the terminal container so that key input reaches the terminal after
        // resuming.
        terminalContainer.requestFocus();
        log("mainActivity", "onResume end");
    }

	private boolean optionsMenuOpen;
	private float baseSpacing = 3; //space around key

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
					findUrlNearCursor();
					break;
				case 332:
					findUrlOnFixedRow();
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
		int port;
		try {
			port = Integer.parseInt(pref
					.getString("settings_homepage_port", "22"));
		} catch (Exception e) {
			port = 23;
		}
		currentHost.setPort(port);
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
		if (blinkTimer != null)
			blinkTimer.cancel();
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
			if (disconnectMenuItem != null)
				disconnectMenuItem.setVisible(true);
			if (reconnectMenuItem != null)
				reconnectMenuItem.setVisible(false);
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

	// content of views
	private TerminalView terminalView;

	private float lastPosition = 987987.0F;


	/**
	 * @return false if another delete dialog is showing or no database is available, true otherwise
	 */
	protected boolean showDeleteHostDialog(final Host host, final SimpleAdapter adapter,
			final ArrayList<HashMap<String, Object>> hostList, final int position) {
		if (deleteHostDialog != null && deleteHostDialog.isShowing())
			return false;
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		if (dbUtils == null)
			return false;
		alertbox.setTitle(R.string.terminal_del_host_title);
		alertbox.setMessage(String.format(this.getText(R.string.terminal_del_host).toString(), host.getHost()));

		alertbox.setPositiveButton(this.getText(R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Removes the entry by position before the database delete. The position was fixed
				// when the dialog opened, so the list must not change while the dialog is showing,
				// or a different row is removed.
				hostList.remove(position);
				dbUtils.hostDelegate.delete(host);
				// The adapter is backed by hostList, so it is refreshed only after the in-memory
				// removal. Otherwise the list would still show the deleted row.
				adapter.notifyDataSetChanged();
				if(terminalView != null)
					terminalView.requestFocus();
			}
		});

		alertbox.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if(terminalView != null)
					terminalView.requestFocus();
			}
		});

		alertbox.setNegativeButton(this.getText(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if(terminalView != null)
						terminalView.requestFocus();
				}
		});

		deleteHostDialog = alertbox.show();
		return true;
	}


	/**
	 * The dialog has no reuse guard, so every call builds and shows a new one.
	 */
	public void showInputHelper(){

		LayoutInflater factory = LayoutInflater.from(this);
		View textEntryView = factory.inflate(R.layout.act_input_helper, null);
		final EditText textfield = (EditText)textEntryView.findViewById(R.id.text);

		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.terminal_inputhelper)
			.setView(textEntryView)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// OK does no sending itself. It fires the same DONE action as the keyboard, so
					// both paths share the listener below.
					textfield.onEditorAction(EditorInfo.IME_ACTION_DONE);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if(terminalView != null)
						terminalView.requestFocus();
						}
			})
			.create();

		textfield.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					String value = v.getText().toString();
					// Empty input leaves the dialog open and sends nothing. DONE is still
					// consumed.
					if(value != null && value.length() > 0) {
						// The terminal expects carriage return as Enter, so each newline becomes
						// '\r'. For example "ls\npwd" is sent as "ls\rpwd".
						final String replace = value.replace('\n', '\r');
						pressKey(replace);
						dialog.dismiss();
						if(terminalView != null)
						terminalView.requestFocus();
					}
					// Returns true for DONE even when nothing was sent, so the editor does not run
					// its default action. Other actions return false and keep default handling.
					return true;
				}
				return false;
			}
		});
		
		dialog.show();

	}


	/**
	 * Uses the lowKeyCodeDialog field as its reuse guard.
	 */
	public boolean showLowKeyCodeDialog() {
		if (lowKeyCodeDialog != null && lowKeyCodeDialog.isShowing())
			return false;
		AlertDialog.Builder lowkeycodeBuilder = new AlertDialog.Builder(this);
		lowkeycodeBuilder.setTitle(R.string.menu_manual_open_lowkey_code);
		lowkeycodeBuilder.setMessage(R.string.menu_manual_open_alert2);
		final EditText input = new EditText(this);
		lowkeycodeBuilder.setView(input);

		lowkeycodeBuilder.setPositiveButton(this.getText(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Line breaks are stripped so a pasted multi-line code forms one query.
						// The text is appended URL-encoded, and an input left blank after stripping
						// opens nothing.
						String text = input.getText().toString()
								.replaceAll("\n", "").replaceAll("\r", "");
						if (text.length() > 0) {

							Uri uri = Uri.parse("https://google.com/search?q=" + Uri.encode(text));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}

					}
				});


		lowkeycodeBuilder.setNegativeButton(this.getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		lowKeyCodeDialog = lowkeycodeBuilder.show();
		return true;
	}
	 
	

	
	/**
	 * @return false if the clipboard has no text or another paste dialog is showing, true otherwise
	 */
	public boolean showPasteDialog() {
		// Checked before the reuse guard, so an empty clipboard never opens the dialog.
		if(!cm.hasText())
			return false;
		if (pasteDialog != null && pasteDialog.isShowing())
			return false;
		
		AlertDialog.Builder hostBuilder = new AlertDialog.Builder(this);
		hostBuilder.setTitle(R.string.paste);
		final EditText input = new EditText(this);
		// The clipboard text is put into an editable field so the user can trim it before it is
		// sent.
		input.setText(cm.getText().toString());
		hostBuilder.setView(input);
	
		hostBuilder.setPositiveButton(this.getText(R.string.ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String value = input.getText().toString();
					if(value != null && value.length() > 0) {
						final String replace = value.replace('\n', '\r');
						// Ctrl is cleared before sending. Otherwise the pasted text would go out
						// as control characters. Both calls go through getCurrentTerminalView(),
						// not terminalView, so they assume it is non-null here.
						if(getCurrentTerminalView().ctrlPressed){
							getCurrentTerminalView().ctrlPressed = false;

						}
						pressKey(replace);
						// A full redraw follows the paste so the screen reflects the burst of
						// input at once.
						getCurrentTerminalView().fullRedraw();
					
					}
				}
			});
	
			hostBuilder.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(terminalView != null)
						terminalView.requestFocus();
				}
		});
			
		hostBuilder.setNegativeButton(this.getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(terminalView != null)
					terminalView.requestFocus();
			}
		});
		pasteDialog = hostBuilder.show();
		return true;
	}
	/**
	 * @param suggestedUrl : the suggesstion url 
	 * @return false if showing another dialog exists, return true if otherwise
	 */
	public boolean showUrlDialog(String suggestedUrl) {
		if (urlDialog != null && urlDialog.isShowing())
			return false;
		
		AlertDialog.Builder urlBuilder = new AlertDialog.Builder(this);
		urlBuilder.setTitle(R.string.title_openurl);
		urlBuilder.setMessage(R.string.menu_manual_open_alert);
		final EditText input = new EditText(this);
		input.setText(suggestedUrl);
		urlBuilder.setView(input);
	
		urlBuilder.setPositiveButton(this.getText(R.string.ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Line breaks are removed before parsing. A URL that wrapped across terminal
					// lines still parses as one.
					String text = input.getText().toString().replaceAll("\n", "").replaceAll("\r", "");
					Uri uri = Uri.parse(text);
					if (uri.isAbsolute()) {
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						List<ResolveInfo> lri = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
						// With no default-matching activity the chooser is shown instead. A direct
						// startActivity with no handler would throw.
						if (lri.isEmpty()) {
							startActivity(Intent.createChooser(intent, getText(R.string.choose) + " " + "APP"));
						} else {
							startActivity(intent);
						}
					}
			
					// Focus returns to the terminal whether or not a URL was opened.
					if(terminalView != null)
						terminalView.requestFocus();
				}
			});
	
			urlBuilder.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(terminalView != null)
						terminalView.requestFocus();
				}
		});
			
		urlBuilder.setNegativeButton(this.getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(terminalView != null)
					terminalView.requestFocus();
			}
		});
		urlDialog = urlBuilder.show();
		return true;
	}

	/**
	 * Re-attaches terminalView to the container with the OSD overlay on top. Returns early when no
	 * terminal exists.
	 */
	public void showView(long delay) throws Exception, OutOfMemoryError {

		if (terminalView == null)	
			return;

		terminalView.mainactivity = this;
		View terminalOSD = findViewById(R.id.terminalOSD);
		// Everything, including the OSD, is detached first so the add order below is always
		// terminal then OSD. The overlay then draws above the terminal.
		terminalContainer.removeAllViews();
		terminalContainer.removeView(terminalOSD);
		// A view can have only one parent. It is detached from any previous one, or addView throws
		// IllegalStateException.
		ViewParent vp = terminalView.getParent();
		if (vp != null) {
			ViewGroup vg = (ViewGroup) vp;
			vg.removeView(terminalView);
		}

		try {
			terminalContainer.addView(terminalView, LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			terminalContainer.addView(terminalOSD);

		} catch (IllegalStateException e) {
			// If attaching still fails, the session is torn down with reason code 6 rather than
			// left half-shown.
			this.disconnect(e, 6);
		}
	
		toggleReadAhead(true);

		// Each call adds another global-layout listener to the view. Nothing here removes an
		// earlier one.
		terminalView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

		terminalContainer.setBackgroundColor(0);

		// Copy mode is re-applied so it stays active across the re-attach.
		if (mGestureView.copymodeOn)
			mGestureView.copymode();

		terminalView.invalidate();
		mGestureView.invalidate();
		// The gesture view takes focus last, after both views are invalidated, so touch and keys
		// reach it first.
		mGestureView.requestFocus();
		terminalContainer.invalidate();
		// The count of full-screen attempts is reset for the newly shown view.
		setfulltimes = 0;
	}
	
	/**
	 * Confirms closing the session. OK disconnects with code 8 and then sets killme.
	 */
	protected boolean showclosedialog() {
		if (closeDialog != null && closeDialog.isShowing())
			return false;
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle(R.string.alert);
		alertbox.setMessage(R.string.terminal_check_mesg);
	
		alertbox.setPositiveButton(this.getText(R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				disconnect(null, 8);
				
				 killme = true;
		
			}
		
		});

		alertbox.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if(terminalView != null)
					terminalView.requestFocus();
			}
		});

		alertbox.setNegativeButton(this.getText(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if(terminalView != null)
						terminalView.requestFocus();
				}
		});
		
		closeDialog = alertbox.show();
		return true;
	}



	/**
	 * Has no reuse guard. Each call builds a fresh list from the current URL, app-URL and AID
	 * lists, in that order.
	 */
	public boolean showcopyurlDialog() {
		AlertDialog.Builder hostBuilder = new AlertDialog.Builder(this);
		hostBuilder.setTitle(R.string.menu_copy_urls);
		final ListView urllist = new ListView(this);
		String tmp = "";
		ArrayList<HashMap<String, Object>> urllists = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < currentUrls.size(); i++){
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemTitle", currentUrls.get(i));
			map.put("url", currentUrls.get(i));
			urllists.add(map);
			// tmp collects every entry on its own line for the copy-all item. For example two URLs
			// a and b give "a\nb\n".
			tmp += currentUrls.get(i) +"\n";
			
		}
		for (int i = 0; i < currentAPPUrls.size(); i++){
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemTitle", currentAPPUrls.get(i));
			map.put("url", currentAPPUrls.get(i));
			urllists.add(map);
			tmp += currentAPPUrls.get(i) +"\n";
			
		}
		for (int i = 0; i < currentAIDs.size(); i++){
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemTitle", currentAIDs.get(i));
			map.put("url", currentAIDs.get(i));
			urllists.add(map);
			tmp += currentAIDs.get(i) +"\n";
			
		}
		// with more than one entry, offer an extra item that copies all of them at once
		if ((currentUrls.size()+currentAPPUrls.size()+currentAIDs.size()) > 1) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemTitle", this.getText(R.string.menu_copy_allurls));
			// The copy-all item stores the joined text as its value, so the click handler copies
			// it like any single entry.
			map.put("url", tmp);
			urllists.add(map);
		
		}
		
		SimpleAdapter listAdapter = new SimpleAdapter(this, urllists, R.layout.item_copyurls_list, new String[] {"ItemTitle"}, new int[] {android.R.id.text1});
		urllist.setAdapter(listAdapter);
		
		
			
		urllist.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView arg0, View arg1, int idx, long arg3) {
				HashMap<String, Object> item = (HashMap<String, Object>) urllist.getItemAtPosition(idx);
				String str = (String) item.get("url");

				log("mainActivity", str);
				cm.setText(str); 

				// copyUrlsDialog is assigned before show(), so it is set by the time an item can
				// be clicked.
				if(copyUrlsDialog.isShowing()){
					copyUrlsDialog.dismiss();
					if(terminalView != null)
						terminalView.requestFocus();

				}
			}

		});
		

		
		hostBuilder.setView(urllist);
	
		hostBuilder.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if(terminalView != null)
					terminalView.requestFocus();
			}
		});
			
		hostBuilder.setNegativeButton(this.getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(terminalView != null)
					terminalView.requestFocus();
			}
		});
		copyUrlsDialog = hostBuilder.create();
		copyUrlsDialog.show();
		return true;
	
	}
	
	
	/**
	 * create new connection dialog
	 *
	 * @param host the host to connect to
	 * @return false if showing another dialog exists, or return true if otherwise
	 */
	protected boolean shownewconnectDialog(final Host host) {
		// Guarded by newConnectDialog, which this method also assigns, so only one new-connection prompt
		// shows at a time.
		if (newConnectDialog != null && newConnectDialog.isShowing())
			return false;
		
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle(R.string.terminal_new_connect_title);
		alertbox.setMessage(String.format(this.getText(R.string.terminal_new_connect).toString(), host.getHost()));
	
		alertbox.setPositiveButton(this.getText(R.string.ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
						// Both branches write the same keys and differ only in
						// settings_enable_autologin, which is true when getAutologin() is
						// non-zero. commit() writes synchronously, so the values are stored before
						// the disconnect below.
						if(host.getAutologin() == 0){
							pref.edit()
							.putString("settings_homepage_ids", String.valueOf(host.getId()))
							.putString("settings_homepage_protocal", host.getProtocal())
							.putString("settings_homepage_encoding", host.getEncoding())
							.putString("settings_homepage_host", host.getHost())
							.putString("settings_homepage_port", String.valueOf(host.getPort()))
							.putString("settings_autologin_script_name", host.getUser())
							.putString("settings_autologin_script_pass", host.getPass())
							.putBoolean("settings_enable_autologin", false)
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
							pref.edit()
							.putString("settings_homepage_ids", String.valueOf(host.getId()))
							.putString("settings_homepage_protocal", host.getProtocal())
							.putString("settings_homepage_encoding", host.getEncoding())
							.putString("settings_homepage_host", host.getHost())
							.putString("settings_homepage_port", String.valueOf(host.getPort()))
							.putString("settings_autologin_script_name", host.getUser())
							.putString("settings_autologin_script_pass", host.getPass())
							.putBoolean("settings_enable_autologin", true)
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
						// newConnectDialog is this prompt, so the call cancels it from its own button. The
						// site history dialog is closed too.
						if(newConnectDialog!=null) newConnectDialog.cancel();

						if(mainActivity.this.siteHistoryDialog!=null){
							if(mainActivity.this.siteHistoryDialog.isShowing())
					 				mainActivity.this.siteHistoryDialog.cancel();
						 }
						// newtask is set alongside killme so whatever handles the disconnect can
						// start a new session from the saved settings instead of just exiting.
						killme = true;
						newtask = true;
						// Uses the activity field for the toast context. It is not assigned in the
						// code shown, so it must be set before this runs.
						Toast.makeText(activity, R.string.terminal_restart_connect, Toast.LENGTH_LONG).show();
						disconnect(null, 7);
					
				}
		
			});    
			alertbox.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(terminalView != null)
						terminalView.requestFocus();
				}
			});
		
			alertbox.setNegativeButton(this.getText(R.string.cancel),
							new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if(terminalView != null)
						terminalView.requestFocus();
				}
			});
			newConnectDialog = alertbox.show();
			return true;
	}

	private float referenceValue = 987987.0F;

	public void sizechane(){

		// Runs only once for each raised flag. The flag is cleared before the work, so a failure
		// does not retry on the next call.
		if(sizechange){
			log("mainActivity","sizechange");
			sizechange=false;
			// Both the terminal and the gesture overlay get the container size, so their geometry
			// stays in step. The old-size arguments 1,1 are placeholders.
			try {
					getCurrentTerminalView().measure(terminalContainer.getWidth(),  terminalContainer.getHeight()); 
					getCurrentTerminalView().onSizeChanged(terminalContainer.getWidth(),  terminalContainer.getHeight(), 1, 1);
					
				
				mGestureView.onSizeChanged(terminalContainer.getWidth(),  terminalContainer.getHeight(), 1, 1);
				// The magnifier is switched off after a resize unless autozoomin is set and the
				// screen is taller than wide, in terms of rows against columns.
				if(mGestureView.magnifierOn
				 		&&(!autozoomin||getCurrentTerminalView().SCREEN_HEIGHT<=getCurrentTerminalView().SCREEN_WIDTH)){
					mGestureView.switchmagnifier();
					
				 }
				} catch (Exception e) {
					e.printStackTrace();
					disconnect(e,0x010);
				}catch (OutOfMemoryError e) {
					e.printStackTrace();
					close(e);
				}
		}
	}

	public String stripHtml(String s){
			if(Build.VERSION.SDK_INT >= 24)
				return Html.fromHtml(s,Html.FROM_HTML_MODE_LEGACY).toString();
			else
				return Html.fromHtml(s).toString();
	}

	/**
	 * Diagonal size of the screen in inches, from pixels divided by dpi on each axis. For example
	 * 1080/400 and 1920/400 give about 3.1 inches. Returns 0 if the metrics cannot be read.
	 */
	public double tabletSize() {
		double value;
		try {

			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			float screenWidth = dm.widthPixels / dm.xdpi;
			float screenHeight = dm.heightPixels / dm.ydpi;
			value = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
		} catch(Throwable t) {
			value = 0;
		}
		return value;
	}

	public void toggleinput() {

		// Without volumedown_fn, the system keyboard is toggled. With it, the inline input field
		// and its button are toggled instead, and inputON follows their visibility.
		if (!volumedown_fn) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} else {
			if (inputEdit.getVisibility() == View.VISIBLE) {
				inputEdit.setVisibility(View.GONE);
				inputButton.setVisibility(View.GONE);
				inputON = false;
			} else {
				inputON = true;
				inputButton.setVisibility(View.VISIBLE);
				inputEdit.setVisibility(View.VISIBLE);
				DisplayMetrics metrics = new DisplayMetrics();
			    getWindowManager().getDefaultDisplay().getMetrics(metrics);
			    float logicalDensity = metrics.density;
			    // The input field is sized to 80% of the screen width. For example 720 px becomes
			    // 576 px.
			    int px = (int) (metrics.widthPixels * 0.8);
			    inputEdit.setLayoutParams(new LinearLayout.LayoutParams(px,
					LinearLayout.LayoutParams.WRAP_CONTENT, logicalDensity));
			    inputEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(
					inputEdit, InputMethodManager.SHOW_FORCED);
			}
		}
	}
	/**
	 * The rotationFailed flag makes sure the failure is logged only once until updateOrientation
	 * succeeds again.
	 */
	void markRotationFailed() {
		if (rotationFailed) {
			return;
		}
		rotationFailed = true;
		log("mainActivity", "Failed to retrive rotation Matrix");
	}
	void updateOrientation() {
		if (rotationFailed) {
			rotationFailed = false;
		}
		// Rounds to the nearest half degree, then wraps into [0, 360): for example -90.3 degrees
		// gives -90.5, then 269.5. Roll is not wrapped and keeps its sign.
		azimuth = ((float) Math.round(Math.toDegrees(orientationValues[0]) * 2) / 2 + 360) % 360;
		pitch = ((float) Math.round(Math.toDegrees(orientationValues[1]) * 2) / 2 + 360) % 360;
		roll = ((float) Math.round(Math.toDegrees(orientationValues[2]) * 2) / 2);
	}	

	public static float convertDpToPixel(Context context, float dp)
	{
		// The + 0.5f rounds when a caller truncates to int. The returned float itself is not
		// rounded.
		return dp * context.getResources().getDisplayMetrics().density + 0.5f;
	}

	public void pressKey(char c) {
		String s = String.valueOf(c);
		pressKey(s);
	}

	/**
	 * Write failures are treated as a lost connection. The hex code identifies the call site in
	 * disconnect.
	 */
	public void pressKey(byte[] out) {
		log("mainActivity", "pressKey(byte)");
		try{
		terminalView.write(out);
		}catch (Exception e) {
			e.printStackTrace();
			disconnect(e,0x0b);
		}
	}

	public void pressKey(int keyCode) {
		log("mainActivity", "pressKey=" + keyCode);
		try{
		terminalView.processSpecialChar(keyCode, 0, false);
		} catch (Exception e) {
			e.printStackTrace();
			disconnect(e,0x0d);
		}
	}

	public void close(Exception error, int p) {
		try {
		log("mainActivity", "close() "+p);
touchPTTService.CancelNotification(activity, 2);
		
		// Skips the work if the activity is already finishing. A second close call then does not
		// show toasts again or call finish() twice.
		if((isFinishing()))
			return;
		// Re-reads the current view into the field before host lookup. A null view means nothing
		// is left to report, so the activity just finishes.
		terminalView = getCurrentTerminalView();
		if(terminalView == null){
			finish();
			return;
		}
		Host host = terminalView.host;
		if(error!=null){
			String msg = error.getMessage();
			// A null message is not checked here. If getMessage() returns null, msg.indexOf
			// throws, and the outer catch falls through to finish().
			if(!"null".equals(msg)){
			
		// The message text is matched by substring in the order below, so the first pattern found
		// picks the toast. "session " with its trailing space matches broadly, so it must stay
		// after the more specific patterns.
		connectionClosed = true;
		killme =true;
		error.printStackTrace();
		log("error", error.toString());
		if (msg.indexOf("IllegalArgumentException") >= 0) {
			Toast.makeText(
					this,
					getString(R.string.terminal_error_unknownerror), Toast.LENGTH_LONG)
					.show();
			disconnected =true;
			if(disconnectMenuItem!=null)disconnectMenuItem.setVisible(false);
			if(reconnectMenuItem!=null)reconnectMenuItem.setVisible(true);
				// Unless finishOnError is set, a recognised error leaves the activity open in a
				// disconnected state, with disconnect hidden and reconnect shown. Only the "reset by
				// peer" branch and the generic branch fall through to finish().
				if (!finishOnError) {
						return;
				}

		} else if (msg.indexOf("UnknownHostException") >= 0
				|| msg.indexOf("SocketException") >= 0) {
			
			
			Toast.makeText(
					this,
					String.format(getText(R.string.terminal_error_unknownhost)
							.toString(), host.getHost()), Toast.LENGTH_LONG)
					.show();
			disconnected =true;
			if(disconnectMenuItem!=null)disconnectMenuItem.setVisible(false);
			if(reconnectMenuItem!=null)reconnectMenuItem.setVisible(true);
				if (!finishOnError) {
						return;
				}
		} else if (msg.indexOf("Algorithm negotiation fail") >= 0
				|| msg.indexOf("ConnectException") >= 0
				|| msg.indexOf("DisconnectException") >= 0
				|| msg.indexOf("TimeoutException") >= 0
				|| msg.indexOf("connection is closed by foreign host") >= 0
				|| msg.indexOf("session ") >= 0) {

			Toast.makeText(
					this,
					String.format(getText(R.string.terminal_error_connect)
							.toString(), host.getHost()), Toast.LENGTH_LONG)
					.show();
			disconnected =true;
			if(disconnectMenuItem!=null)disconnectMenuItem.setVisible(false);
			if(reconnectMenuItem!=null)reconnectMenuItem.setVisible(true);
				if (!finishOnError) {
						return;
				}
		} else if (msg.indexOf("reset by peer") >= 0) {

			Toast.makeText(
					this,
					String.format(getText(R.string.terminal_error_reset)
							.toString(), host.getHost()), Toast.LENGTH_LONG)
					.show();
		}
		else if (msg.indexOf("ConnectFailException") >= 0) {

					Toast.makeText(
							this,
							String.format(getText(R.string.terminal_error_connect)
									.toString(), host.getHost()), Toast.LENGTH_LONG)
							.show();
					disconnected =true;
					if(disconnectMenuItem!=null)disconnectMenuItem.setVisible(false);
					if(reconnectMenuItem!=null)reconnectMenuItem.setVisible(true);
					
						if (!finishOnError) {
								return;
						}
		}
		else {
			Toast.makeText(
					this,
					getString(R.string.error) + " " + error.toString(), Toast.LENGTH_LONG)
					.show();
			
			}
			}
		}
		// Reached when there is no error, when the message equals the literal "null", or when an
		// error branch does not return early.
		finish();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}
	/**
	 * Helpers that touch the action bar. Every call checks for a missing action bar first, and
	 * isABshowing reports true when there is none.
	 */
	@SuppressLint("NewApi") 
	
	class ActionBarHelper {
		public void ABTitleHide(AppCompatActivity activity) {
			if (activity.getSupportActionBar() != null)
				titleView.setVisibility(View.INVISIBLE);
		}

		public void ABTitleShow(AppCompatActivity activity) {
			if (activity.getSupportActionBar() != null)
				titleView.setVisibility(View.VISIBLE);
		}

		public void ABhide(AppCompatActivity activity) {
			log("mainActivity","ABhide");
			if (activity.getSupportActionBar() != null) {
				activity.getSupportActionBar().hide();
			}
		}

		public void ABshow(AppCompatActivity activity) {
			log("mainActivity","ABshow");
			if (activity.getSupportActionBar() != null) {
				activity.getSupportActionBar().show();
			} 
			// Menu swap: when hide-menu is off or the action bar is disabled, the hide-menu item
			// is shown and the plain hide item is hidden, and the reverse otherwise.
			if(!pref.getBoolean("settings_ab_hidemenu", true)||pref.getBoolean("settings_ab_disable", false)){
				if (abHideMenuItem != null)
					abHideMenuItem.setVisible(true);
				if (abHideItem != null)
					abHideItem.setVisible(false);
			}
			else{
				if (abHideMenuItem != null)
					abHideMenuItem.setVisible(false);
				if (abHideItem != null)
					abHideItem.setVisible(true);
			}

		}

		public Typeface TypefacecreateFromFile(String assetsPath) {
			return Typeface.createFromFile(assetsPath);
		}
		public ActionBar getSupportActionBar(AppCompatActivity activity) {
				if(activity!=null)
					return activity.getSupportActionBar();
				else
					return null;
		}

		public boolean isABshowing(AppCompatActivity activity) {
			if (activity.getSupportActionBar() != null) {
				return activity.getSupportActionBar().isShowing();
			} else {
				return true;
			}
		}
		public void overridePendingTransition(AppCompatActivity activity,int enterAnim,int exitAnim) {
			activity.overridePendingTransition(enterAnim,exitAnim);
		}
	}
	
	@SuppressLint("NewApi")
	static class Strictmode {
		/**
		 * Builders with no detections set, so applying these policies turns off any earlier
		 * StrictMode checks.
		 */
		public StrictMode.ThreadPolicy getTP() {
			return new StrictMode.ThreadPolicy.Builder()
            .build();
		}
		public StrictMode.VmPolicy getVP() {
			return new StrictMode.VmPolicy.Builder()
	        .build();
		}
		public void setThreadPolicy(StrictMode.ThreadPolicy tp) {
			StrictMode.setThreadPolicy(tp);
		}
		public void setVmPolicy(StrictMode.VmPolicy vp) {
			StrictMode.setVmPolicy(vp);
		}
	}
	
	public boolean showsitehistoryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity.this);
		builder.setTitle(R.string.terminal_site_history);
		final ListView listView = new ListView(mainActivity.this);
		final ArrayList<HashMap<String, Object>> hosts = new ArrayList<HashMap<String, Object>>();
		// Hosts are listed in the order the delegate returns for argument 0. Each row keeps its
		// Host object under the key "host" for the click handlers.
		List dbhosts = dbUtils.hostDelegate.getOrderById(0);
		
		log("hostdbsize",""+dbhosts.size());
		for (int i = 0; i < dbhosts.size(); i++) {
			Host host = (Host) dbhosts.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();

			map.put("ItemTitle", host.getProtocal()+" "+host.getHost()+":"+host.getPort());
			String autologin = (host.getAutologin() == 0) ? "N" : "Y";
			map.put(
					"ItemText",
					getText(R.string.settings_autologin_script_name) + ":"
							+ host.getUser() + "  "
							+ getText(R.string.edithost_encoding) +":"
							+ host.getEncoding()
							+ "  " + getText(R.string.settings_autologin_title)
							+ ":" + autologin);
			map.put("host", host);
			hosts.add(map);
			log("hostdb",host.getHost());
		}


		final SimpleAdapter adapter = new SimpleAdapter(mainActivity.this, hosts,
				R.layout.item_addressbook_list, new String[] { "ItemTitle",
						"ItemText" }, new int[] { android.R.id.text1,
						android.R.id.text2 });
		listView.setAdapter(adapter);
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView parent, View view,
					int position, long id) {
				HashMap<String, Object> item = (HashMap<String, Object>) listView
						.getItemAtPosition(position);
				Host host = (Host) item.get("host");
				showDeleteHostDialog(host, adapter, hosts, position);
				// Returns true, so the long press is consumed and no normal click follows.
				return true;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view,
					int position, long id) {
				HashMap<String, Object> item = (HashMap<String, Object>) listView
						.getItemAtPosition(position);
				Host host = (Host) item.get("host");
				shownewconnectDialog(host);
			}
		});
		
		builder.setView(listView);
		// Cancel and the negative button both give focus back to the terminal, so key input goes
		// there again.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (terminalView != null)
					terminalView.requestFocus();
			}
		});
		builder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (terminalView != null)
					terminalView.requestFocus();
			}
		});
		siteHistoryDialog = builder.create();		
		siteHistoryDialog.show();
		return true;
	}


	public class FunctionButtonAdapter extends BaseAdapter {
		private Context  context;
		public FunctionButtonAdapter(Context context){
			this.context = context;

		}

		public int getCount() {
			return functionButtons.size();
		}

		/**
		 * Returns the position itself, not the FunctionButton, so callers must index
		 * functionButtons directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}


		/**
		 * A new Button is built on every call, and convertView is never reused. The button is not
		 * clickable so that taps reach the grid's item listener. When the list is empty this
		 * returns null, which getCount of 0 should prevent from being requested.
		 */
		public View getView(int position, View convertView,  ViewGroup parent) {
			if(functionButtons.size()>0){
			System.out.println("functionBtnList="+functionButtons.size());
			Button btn = new Button(context);
			btn.setTextColor(Color.BLACK);
			btn.setBackgroundResource(R.drawable.functionbtn);
			btn.setText("  "+((FunctionButton)functionButtons.get(position)).getName()+"  ");
			btn.setClickable(false);
			return btn;
			}
			return null;
		}
	}
}
