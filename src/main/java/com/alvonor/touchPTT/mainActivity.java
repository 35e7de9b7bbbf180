package com.alvonor.touchPTT;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.ads.AdView;
import com.roiding.rterm.bean.Host;
import com.roiding.rterm.util.DBUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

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

    private boolean hideMenuOther=false;
    private boolean boldFont=false;
    private boolean blinkOn=false;
    private boolean abDisabled=false;
    protected boolean enable_Immersive=false;

    protected boolean enable_LGJfont=true;
    protected boolean enable_Symbol_compact=false;
    private ArrayList symbolItems=new ArrayList();
    private ArrayList normalSymbols=new ArrayList();
    private ArrayList allSymbolItems=new ArrayList();
    private ArrayList recentSymbols=new ArrayList();
    protected HashMap<Integer, Integer> symbolsuao=new HashMap<Integer, Integer> ();
    private boolean fullSymbolMode=false;
    private boolean autoDisplay=true;
    private boolean hasPendingLoad=false;
    private boolean abMenuEnabled=true;
    private boolean hostHidden=false;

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
        protected String ar_mode="full";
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
        private AlertDialog bellDialog,
                            confirmDialog,
                            hostDialog,
                            urlDialog,
                            copyUrlsDialog,
                            colorDialog,
        					dialog,
        					dialog2;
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
         private int columnWidth;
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
        private MenuItem abSettingsMenuItem;
        private MenuItem abKeyboardMenuItem;
        private MenuItem exitMenuItem;
        private MenuItem disconnectItem;
        private MenuItem logMenuItem;
        private Handler messageHandler;
        private TimerTask blinkTask;
        private Timer blinkTimer;
        private Handler keepAliveHandler;
        private TimerTask keepAliveTask;
        private Timer keepAliveTimer;

		private boolean connecting;

    		private String customKeyOne;
			private String customKeyTwo;
			private String customKeyFour;

private String customKeyThree;

        private boolean adEnabled;

		private String adKeyword;

		private StickyGridHeadersGridView favoriteGrid;
		private StickyGridAdapter favoriteAdapter;

		private int retryCount=0;
		protected touchGestureView mGestureView;
		protected PowerManager.WakeLock m_wake_lock;
	    private TerminalView terminalView;
	    private AdView adView;
	    private DBUtils dbUtils;
	    private SensorManager sensorManager;
	    private CONTEXT contextHelper=null;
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

		private LinearLayout mainLayout2;

	    // 987987 marks a reading that has not been taken yet
	    private float lastAzimuth=987987;
	    private float lastRoll=987987;
	    private float lastPitch=987987;
	    private float lastYawFiltered=987987;
	    private long lastFlipTime=0;
	    private long lastPanTime=0;
    	public Map<String, Gesture> gestureMap = new HashMap<String,Gesture>();
    	public ArrayList<String> currentAIDs=new ArrayList<String>();
public ArrayList<String> currentUrls=new ArrayList<String>();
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
        private MenuItem copyMenuItem;

	    private float[] gravityValues = new float[3];
	    private float[] magnetValues = new float[3];
	    private float[] orientationValues = new float[3];

	    private float[] rotationMatrix = new float[9];
	    private float[] remappedMatrix = new float[9];
	    private int cursorRow=0;
	    /**
	     * cursorRow2 starts at the bottom row of the terminal (TERM_HEIGHT - 1).
	     */
	    private int cursorRow2=TerminalView.TERM_HEIGHT - 1;

	    private LinearLayout contentLayout;
private LinearLayout contentLayout2;

private LinearLayout keyboardBar;
	    private RelativeLayout mainLayout;
	    private RelativeLayout rootLayout;
	    private FrameLayout terminalContainer;
		private LinearLayout adContainer;
	    private RelativeLayout favoriteLayout;
	    private Gallery functionGallery;
		private boolean menuVisible=false;

		public HashMap<Integer, String> keycodeMap = new HashMap<Integer, String>();
		public HashMap<String, String> keycodedesc2 = new HashMap<String, String>();
		public HashMap<String, String> keycodespec = new HashMap<String, String>();
		public HashMap<Integer, String> keycodes = new HashMap<Integer,String>();

		public boolean keyfeedback=false;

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
		private int cursorRow2Bk;
		private MenuItem chooseHostMenuItem;
		private MenuItem importSettingsMenuItem;
		private LinearLayout.LayoutParams fillWidthParams;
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
	    private final SensorEventListener flipSensorListener = new SensorEventListener() {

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
	    private final SensorEventListener panSensorListener = new SensorEventListener() {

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

	    private float downloadCredit=3.0f;
		private float baseSpacing=3f;
	    private float aspectRatio=0.21f;
	    private LinkedList inputQueue=new LinkedList();
	    private LinkedList activeDownloads=new LinkedList();
	    private LinkedList finishedDownloads=new LinkedList();
		private boolean adLoaded=false;
		private boolean adsAllowed=true;
		private String lastBoardName="";

}
