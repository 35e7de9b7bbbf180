package com.alvonor.touchPTT;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.roiding.rterm.util.ChineseUtils;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class mainActivity extends AppCompatActivity implements com.alvonor.GetHttpResponse.MyResultReceiver.Receiver {
	private float sentinelValue = 987987;
	protected SharedPreferences pref;

	private mainActivity activity;

	protected touchGestureView mGestureView;
	protected boolean killme = false;
	protected boolean newtask = false;
	protected boolean sizechange = false;

	protected boolean autozoomin = false;
	private TerminalView terminalView;

	private MenuItem abHideItem;

	protected boolean enable_sk2 =false;
	protected double sk2_x[];
	protected double sk2_y[];
	protected int sk2_allxline;
	protected int sk2_allyline;
	protected HashMap<Integer,String> sk2_descMap =new HashMap<>();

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
				String tmpaa = pref.getString("screenkey2p_xarray","none");
				// Only the x-array preference decides between computed and stored positions. The y
				// positions follow the same branch.
				if("none".equals(tmpaa)){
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
				String tmpaa = pref.getString("screenkey2_xarray","none");
				if("none".equals(tmpaa)){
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
				String tmpaa = pref.getString("screenkey2p_keyarray","none");
				if("none".equals(tmpaa)){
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
				String tmpaa = pref.getString("screenkey2_keyarray","none");
				if("none".equals(tmpaa)){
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

	protected String ar_SO = "S";
	private int counter =0;
	protected boolean firsttoast = false;
	protected Integer orientation;
	TextView titleView;
	private LinearLayout mainLayout2;

	private com.google.android.gms.ads.AdView adView;
	private String adKeyword;

	public long lastdatedir=0;

	private LinkedList itemList = new LinkedList<>();

	private static int cachedSdkInt = -1;

	/**
	 * Stores the current time in lastdatedir only when the top terminal row begins with the header
	 * text. The board-name check runs after the connection checks either way.
	 */
	public void newlastdate(){
		if(terminalView==null) return;
		if(!terminalView.connected) return;
		String _t="";
		// Builds the top row (row 0) across the full column width before decoding.
		for(int c=0;c<terminalView.buffer.getColumns();c++){
			_t+=terminalView.buffer.getChar(c,0);
		}

		// Big5 is used when no host is set; otherwise the host's own encoding decodes the row.
		String enc = "Big5";
		if(terminalView.host!=null) enc = terminalView.host.getEncoding();
		String lastdate = ChineseUtils.decode(_t.toCharArray(),enc,getResources());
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
		mainLayout2.post(new Runnable() {
			public void run () {
			}
		});
	}
}
