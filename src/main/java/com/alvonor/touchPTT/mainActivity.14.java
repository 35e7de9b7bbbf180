package com.alvonor.touchPTT;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import com.roiding.rterm.bean.FunctionButton;
import com.roiding.rterm.bean.Host;
import com.roiding.rterm.util.DBUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class mainActivity extends AppCompatActivity   implements com.alvonor.GetHttpResponse.MyResultReceiver.Receiver{
	protected touchGestureView mGestureView;
	protected SharedPreferences pref;

	private mainActivity activity;
	private TerminalView terminalView;
	private FrameLayout terminalContainer;
	protected boolean killme =false;
	protected boolean inputON =false;
	protected boolean sizechange = false;
	protected boolean autozoomin = false;
	protected boolean volumedown_fn = false;
	private DBUtils dbUtils;
	private MenuItem disconnectItem;
	private MenuItem abHideMenuItem;
	private MenuItem abHideItem;
	private Button inputButton;
	private float referenceValue = 987987.0F;
	private int counter = 0;
	private boolean disconnected = false;
	private boolean finishOnError = false;

	private List functionButtons;
	private StickyGridHeadersGridView favoriteGrid;
	private StickyGridAdapter favoriteAdapter;

    private static int cachedSdkInt = -1;

    public class Gesture {
        public String type;
        public String desc;
		public int[] keycode;
        public Gesture(String type, String desc){
            this.type = type;
            this.desc = desc;
        }
    }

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

	private AlertDialog dialog;
    private float[] orientationValues = new float[3];
    private float azimuth;
    private float pitch;
    private float roll;
	private boolean connecting;
	/**
	 * The connecting flag makes sure the failure is logged only once until updateOrientation
	 * succeeds again.
	 */
	void markRotationFailed() {
		if (connecting) {
			return;
		}
		connecting = true;
		log("mainActivity", "Failed to retrive rotation Matrix");
	}
	void updateOrientation() {
		if (connecting) {
			connecting = false;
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
		return dp * ((float) context.getResources().getDisplayMetrics().density) + 0.5f;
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

	private EditText inputEdit;
	private boolean connectionClosed = false;

	private MenuItem copyMenuItem;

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
			if(copyMenuItem!=null)copyMenuItem.setVisible(false);
			if(disconnectItem!=null)disconnectItem.setVisible(true);
				// Unless finishOnError is set, a recognised error leaves the activity open in a
				// disconnected state, with copy hidden and disconnect shown. Only the "reset by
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
			if(copyMenuItem!=null)copyMenuItem.setVisible(false);
			if(disconnectItem!=null)disconnectItem.setVisible(true);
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
			if(copyMenuItem!=null)copyMenuItem.setVisible(false);
			if(disconnectItem!=null)disconnectItem.setVisible(true);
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
					if(copyMenuItem!=null)copyMenuItem.setVisible(false);
					if(disconnectItem!=null)disconnectItem.setVisible(true);
					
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
	
	class CONTEXT {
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
	class Menuitem {
		public void setShowAsAction(MenuItem ab, int action) {
			MenuItemCompat.setShowAsAction(ab, action); 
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
	class CloseHandler extends Handler {
		public void postError(Exception e) {
			// Any earlier message with what == 0 is dropped. The error itself is posted with what
			// == -1, so handleMessage closes once for each posted error, on this handler's thread.
			removeMessages(0);
			Message.obtain(this, -1, e).sendToTarget();
		}

		@Override
		public void handleMessage(Message msg) {
			close((Exception) msg.obj, 2);
		}
	}
	
	TextView titleView;
	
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
				// Returns false, so the long press is not consumed and a normal click may still
				// follow.
				return false;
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
		dialog = builder.create();		
		dialog.show();
		return true;
	}
	
	private static final LinearLayout.LayoutParams fillWidthParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);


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
