package com.alvonor.touchPTT;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.ads.AdView;
import com.roiding.rterm.bean.FunctionButton;
import com.roiding.rterm.bean.Host;
import com.roiding.rterm.util.DBUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class mainActivity extends AppCompatActivity implements com.alvonor.GetHttpResponse.MyResultReceiver.Receiver {

    private static int cachedSdkInt = -1;
    protected boolean enable_sk2;
    protected boolean enable_sk2_feedback;
    protected touchGestureView mGestureView;
    protected PowerManager.WakeLock m_wake_lock;
    private SensorManager sensorManager;
    protected Integer orientation;
    protected char sckey_fu = 'u';
    protected char sckey_fd = 'd';
    protected char sckey_lt = '[';
    protected char sckey_mt = 'H';
    protected char sckey_rt = 'u';
    protected char sckey_lm = 'L';
    protected char sckey_mm = 'e';
    protected char sckey_rm = 'S';
    protected char sckey_lb = ']';
    protected char sckey_mb = 'E';
    protected char sckey_rb = 'd';
    protected char sckey_su = 'u';
    protected char sckey_sd = 'd';
    protected char sckey_sl = 'X';
    protected char sckey_sr = 'y';
    protected char sckey_et = 'n';
    protected char sckey_eb = 'n';
    protected char sckey_el = 'p';
    protected char sckey_er = '6';
    private Gallery functionGallery;
    private TerminalView terminalView;
    private FrameLayout terminalContainer;
    private EditText inputEdit;
    private Button inputButton;
    private mainActivity activity;
    private List functionButtons;
    private DBUtils dbUtils;
    private TextView activePicText;
    private float sentinelValue = 987987;
    private int retryCount = 0;
    protected long fliptime = 900;
    protected int slowdowntime = 300;
    protected float flipsens = 3;
    protected float sksize = (float) 0.18;
    protected float readingsens = 1;
    protected float pagesens = 8;
    protected boolean readinginv = true, rowjump = true, inputON = false;
    protected boolean prefshowsk = false;
    protected SharedPreferences pref;
    // Function button sort number mapped to its key sequence
    public HashMap<Integer, String> keycodeMap = new HashMap<>();
    public HashMap<String, String> keycodedesc2 = new HashMap<>();
    public HashMap<String, String> keycodespec = new HashMap<>();
    public HashMap<Integer, String> keycodes = new HashMap<>();
    // Should we support feedback on key soft keyboard key press?
    public boolean keyfeedback = false;
    public int blinktime = 1;
    // Aspect Ratio(ar)
    protected String ar_mode = "full";
    protected String ar_width = "";
    protected String ar_height = "";
    protected boolean ar_center = true;
    protected float ar_fixed = (float) 1.65;
    private boolean flipEnabled = false;
    protected int mzoom = 26;
    protected boolean enable_font = false;
    protected String font_path = "yourfont.ttf";
    protected Typeface defaultTypeface = Typeface.MONOSPACE;
    // move cursor line magnifier
    protected boolean cursor_line, mcursor_line = true,
            autozoomin, volumedown_fn, redraw = false;
    // Context helper
    private CONTEXT contextHelper;
    protected String ar_SO = "S";
    protected boolean enable_edge_key = true;
    protected boolean enable_menu_openptturl = false;
    private boolean paused = false;
    protected boolean enable_readahead = false;
    protected boolean enable_Immersive = false;
    protected boolean enable_LGJfont = true;
    protected boolean enable_Symbol_compact = false;
    private int baseTextSize = 48;
    private int gridColumns = 10;
    private int columnWidth; // pixels
    private int savedValue;
    private StickyGridAdapter favoriteAdapter;
    private StickyGridHeadersGridView favoriteGrid;
    TextView titleView;
    private ArrayList symbolItems = new ArrayList<>();
    private ArrayList normalSymbols = new ArrayList<>();
    private ArrayList allSymbolItems = new ArrayList<>();
    protected HashMap<Integer, Integer> symbolsuao = new HashMap<>();
    private boolean fullSymbolMode = false;
    private boolean autoDisplay = true;
    private boolean hasPendingLoad = false;
    private static final RelativeLayout.LayoutParams adViewParams = new
            RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
    );
    //custom button
    protected String fixdpadoption;
    protected String fixdpad_up;
    protected String fixdpad_down;
    protected String fixdpad_left;
    protected String fixdpad_right;
    private String customKeyOne;
    private String customKeyTwo;
    private String customKeyThree;
    private String customKeyFour;
    protected String Articlemode;
    protected String Articlebottom;
    protected String Articletop;
    private AdView adView;
    private boolean hideMenuEnabled = false;
    private boolean hideMenuFeedback = false;
    private boolean boldFont = false;
    private boolean hideMenuOther = false;
    private boolean blinkOn = false;
    private boolean abDisabled = false;
    private boolean abMenuEnabled = true;
    private LinearLayout contentLayout2;
    private boolean hostHidden = false;

    private MenuItem exitMenuItem;
    private MenuItem abHideMenuItem;
    private MenuItem abFeedbackMenuItem;
    private MenuItem abSettingsMenuItem;
    private MenuItem abKeyboardMenuItem;
    private MenuItem abOpenUrlMenuItem;
    private MenuItem fbOverflowItem;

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

        // The notice is added on every resume for as long as "firstclose" stays true, so each
        // resume adds another view to the layout.
        boolean boolclose = pref.getBoolean("firstclose", true);
        if (boolclose) {
            activePicText = new TextView(activity);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT);
            activePicText.setLayoutParams(ll);
            activePicText.setGravity(Gravity.CENTER);
            activePicText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    baseTextSize / 3);
            activePicText.setText(R.string.terminal_closetv);
            activePicText.setTextColor(Color.WHITE);
            contentLayout2.addView(activePicText);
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
        autoDisplay = pref.getBoolean("settings_symbol_once_close", true);
        hasPendingLoad = pref.getBoolean("settings_symbol_toast", false);
        abMenuEnabled = pref.getBoolean("settings_anyurl", true);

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
        boldFont = pref.getBoolean("settings_ab_hidemenuKB", false);
        hideMenuOther = pref.getBoolean("settings_ab_hidemenuOU", false);
        blinkOn = pref.getBoolean("settings_ab_debug_moremenu", false);

        // The exit item follows the debug "more menu" flag.
        updateMenuVisibility(exitMenuItem, blinkOn);

        // When the action bar is disabled, the hide item is turned off and the other four items
        // are forced on, whatever their own settings say.
        if(pref.getBoolean("settings_ab_disable", false)){
            updateMenuVisibility(abHideMenuItem, false);
            updateMenuVisibility(abFeedbackMenuItem, true);
            updateMenuVisibility(abSettingsMenuItem, true);
            updateMenuVisibility(abKeyboardMenuItem, true);
            updateMenuVisibility(abOpenUrlMenuItem, true);
        }else {
            updateMenuVisibility(abHideMenuItem, (pref.getBoolean("settings_ab_hidemenu", false)));
            updateMenuVisibility(abFeedbackMenuItem, (pref.getBoolean("settings_ab_hidemenuFB", false)));
            updateMenuVisibility(abSettingsMenuItem, (pref.getBoolean("settings_ab_hidemenuST", true)));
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
        List temp = dbUtils.functionsButtons2Delegate.get();
        keycodeMap.clear();
        if(temp.size()>0)
            for (int i = 0; i < temp.size(); i++) {
                keycodeMap.put((int)(((FunctionButton) temp.get(i)).getSortNumber()), ((FunctionButton) temp.get(i)).getKeys());
                log("mainActivity",((FunctionButton) temp.get(i)).getSortNumber() + "," +((FunctionButton) temp.get(i)).getKeys());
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
                JSONObject jo = (JSONObject) ja.getJSONObject(i);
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

                JSONArray children = (JSONArray) jo.getJSONArray("list");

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
            if (favoriteAdapter == null) {
                favoriteAdapter = new StickyGridAdapter(activity, symbolItems, columnWidth);
                favoriteGrid.setAdapter(favoriteAdapter);
            } else {
                favoriteAdapter.setItemheight(activity, symbolItems, columnWidth);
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

            favoriteGrid.setBackgroundColor(Color.BLACK);
            favoriteGrid.setClipToPadding(false);
            favoriteGrid.setColumnWidth(columnWidth);
            favoriteGrid.setNumColumns(gridColumns);
            favoriteGrid.setHorizontalSpacing(0);
            favoriteGrid.setVerticalSpacing(0);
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
            Intent intent2 = new Intent();
            intent2.setAction("com.alvonor.touchPTT.action.recv.buffer");
            intent2.addCategory("com.alvonor.touchPTT");
            activity.sendBroadcast(intent2, "com.alvonor.touchPTT.permission.server");
        }
        // Focus goes back to the terminal container so that key input reaches the terminal after
        // resuming.
        terminalContainer.requestFocus();
        log("mainActivity", "onResume end");
    }
}
