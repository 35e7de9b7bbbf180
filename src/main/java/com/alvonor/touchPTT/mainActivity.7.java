package com.alvonor.touchPTT;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.roiding.rterm.util.DBUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class mainActivity extends AppCompatActivity implements com.alvonor.GetHttpResponse.MyResultReceiver.Receiver {

	class CloseHandler extends Handler {

		public void postError(Exception e) {
			removeMessages(0);
			Message.obtain(this, -1, e).sendToTarget();
		}

		@Override
		public void handleMessage(Message msg) {
			mainActivity.this.close((Exception) msg.obj, 2);
		}
	}

	public class Gesture {
		public String type;
		public String desc;
		public int[] keycode;

		public Gesture(String type, String desc) {
			this.type = type;
			this.desc = desc;
		}
	}

	@SuppressLint("NewApi")
	static class Strictmode {
		public StrictMode.ThreadPolicy getTP() {
			return (new StrictMode.ThreadPolicy.Builder()).build();
		}

		public StrictMode.VmPolicy getVP() {
			return (new StrictMode.VmPolicy.Builder()).build();
		}

		public void setThreadPolicy(StrictMode.ThreadPolicy threadPolicy) {
			StrictMode.setThreadPolicy(threadPolicy);
		}

		public void setVmPolicy(StrictMode.VmPolicy vmPolicy) {
			StrictMode.setVmPolicy(vmPolicy);
		}
	}

	private static final LinearLayout.LayoutParams fillWidthParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	private static int lastIndex = -1;
	private LinearLayout contentLayout;
	private int savedPosition;
	private Menu optionsMenu;
	TextView titleView;
	private LinearLayout keyboardBar;
	private SensorManager sensorManager;
	private RelativeLayout mainLayout;
	private DBUtils dbUtils;
	private LinearLayout mainLayout2;
	private LinearLayout contentLayout2;
	private LinearLayout.LayoutParams bottomParams;
	private FrameLayout terminalContainer;
	private LinearLayout.LayoutParams terminalParams;
	private EditText inputEdit;
	private LinearLayout.LayoutParams fullWidthParams;
	private Button inputButton;
	private LinearLayout.LayoutParams buttonParams;
	private LinearLayout.LayoutParams contentParams;
	private CloseHandler closeHandler;
	private String[] gestureKeys;
	private String[] gestureDescs;
	private AdView adView;
	private RelativeLayout rootLayout;
	public ClipboardManager cm;
	private TextView activePicText;
	private CONTEXT contextHelper;
	private MenuItem trackedMenuItem;
	public AlertDialog logindialog;
	private MenuItem toggleMenuItem;
	protected touchGestureView mGestureView;
	protected Integer orientation;
	protected SharedPreferences pref;
	private boolean busy;
	private String adKeyword;
	private mainActivity activity;
	private String customKeyOne;
	private String customKeyTwo;
	private StickyGridHeadersGridView favoriteGrid;
	private String customKeyThree;
	private String customKeyFour;
	private RelativeLayout favoriteLayout;
	private float sentinelValue = 987987f;
	public Map<String, Gesture> gestureMap = new HashMap<>();
	private int currentMode = 0;
	protected boolean inputON = false;
	public HashMap<Integer, String> keycodeMap = new HashMap<>();
	public HashMap<String, String> keycodespec = new HashMap<>();
	public HashMap<Integer, String> keycodes = new HashMap<>();
	public boolean keyfeedback = false;
	protected int mzoom = 26;
	protected boolean firsttoast = false;
	protected HashMap<Integer, String> sk2_descMap = new HashMap<>();
	private boolean symbolsLoaded = false;
	private ArrayList symbolItems = new ArrayList<>();
	private boolean autoDisplay = true;
	private boolean hasPendingLoad = false;
	private int itemLimit = 10;
	private float baseSpacing = 3.0f;
	private float aspectRatio = 0.21f;
	private LinkedList pendingQueue = new LinkedList<>();
	private boolean adsAllowed = true;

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
		contextHelper = new CONTEXT();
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

		contentLayout = (LinearLayout) findViewById(R.id.terminalSymbolsViewer);
		contentLayout.setBackgroundColor(0);
		// 右側大頁面
		favoriteGrid = (StickyGridHeadersGridView) findViewById(R.id.terminalSymbolsViewR);
		favoriteGrid.setBackgroundColor(0xcc000000);

		favoriteGrid.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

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

						if (hasPendingLoad) {
							Toast.makeText(activity, code, Toast.LENGTH_SHORT)
									.show();
						}

						if (code.length() == 1) {
							byte[] test = toBig5Bytes(code);
							pressKey(test);
						} else {
							byte[] barr = null;
							for (int i = 0; i < code.length(); i++) {
								String codey = code.substring(i, i + 1);
								if (i > 0) {
									try {
										byte[] barr2 = toBig5Bytes(codey);
										byte[] combined = new byte[barr.length
												+ barr2.length];
										System.arraycopy(barr, 0, combined, 0,
												barr.length);
										System.arraycopy(barr2, 0, combined,
												barr.length, barr2.length);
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

						if (autoDisplay) {
							toggleSymbolPanel(true);
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

		favoriteLayout = (RelativeLayout) findViewById(R.id.terminalSymbolsViewL);
		favoriteLayout.setBackgroundColor(0x80000000);
		favoriteLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleSymbolPanel(false);
			}

		});

		terminalContainer = (FrameLayout) findViewById(R.id.terminalFrame);

		keyboardBar = (LinearLayout) findViewById(R.id.terminalPicViewer);

		mainLayout = (RelativeLayout) findViewById(R.id.terminalPicViewL);
		mainLayout.setBackgroundColor(0xcc000000);
		((ScrollView) findViewById(R.id.terminalPicViewLSV))
				.getViewTreeObserver().addOnScrollChangedListener(
						new ViewTreeObserver.OnScrollChangedListener() {
							@Override
							public void onScrollChanged() {
								updateAnimations();
							}
						});
		// 下面
		mainLayout2 = (LinearLayout) findViewById(R.id.terminalPicViewLL);
		mainLayout2.setBackgroundColor(0xcc000000);
		rootLayout = mainLayout;

		// 右邊
		contentLayout2 = (LinearLayout) findViewById(R.id.terminalPicViewR);
		contentLayout2.setBackgroundColor(0x88000000);
		contentLayout2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pref.edit().putBoolean("firstclose", false).commit();
				if (activePicText != null) {
					contentLayout2.removeAllViews();
					activePicText = null;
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
						String spec2 = keycodeMap.get(code);
						if (IsSpecKeyCode(spec2)) {
							String spec3 = keycodespec.get(spec2);
							return specs + ":" + spec3;
						} else {
							return specs + ":" + spec2;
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
						busy = false;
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

				titleView.setTag((Integer) fallbackColor);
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

}
