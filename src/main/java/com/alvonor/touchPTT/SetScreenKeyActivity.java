/*
 * Lets the user lay out a grid of on-screen keys. The user drags grid lines to resize columns and
 * rows, picks the number of columns and rows from two spinners, and double-taps a cell to give it
 * literal text or a special key code. Line positions live in xFractions and yFractions as
 * fractions of the view size, and xOffsets and yOffsets hold the pixel shift of a drag still in
 * progress; cell contents live in keyMap, keyed by column*100+row. onStart loads counts, fractions
 * and keys from the default shared preferences or from built-in defaults, KeyGridView draws from
 * these shared fields and changes them on touch, and onPause writes them back as JSON strings. The
 * drawn flag enforces this order: spinner callbacks rebuild the grid only after the view has
 * painted since the last pause.
 */
package com.alvonor.touchPTT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetScreenKeyActivity extends Activity{
	private Context context;
	private KeyGridView keyGridView;
	
	/**
	 * Size of KeyGridView in pixels, refreshed on every draw and used by the touch handler to turn
	 * fractions into pixel positions.
	 */
	private int gridHeight, gridWidth;
	/**
	 * Only used for the grid line stroke width: 320/160 in integer arithmetic gives 2.
	 */
	private int referenceDpi=160;
	
	/**
	 * Position of each internal grid line as a fraction of the grid width or height, in increasing
	 * order; xSplits lines make xSplits+1 columns.
	 */
	private double[] xFractions, yFractions;
	/**
	 * Number of internal lines on each axis, one less than the column or row count saved as
	 * screenkey2_allx and screenkey2_ally.
	 */
	private int xSplits=2, ySplits=2;
	/**
	 * Pixel shift of each line during the current drag; it is added to the fraction position when
	 * drawing and folded into the fractions when the finger lifts.
	 */
	private int[] xOffsets, yOffsets;
	/**
	 * Point of the ACTION_DOWN that started the current drag, or null between gestures; drag
	 * offsets are measured from it.
	 */
	private Point touchStart;
	
	/**
	 * Line index picked by the last touch, or -1 when none. A value equal to xSplits or ySplits
	 * means the touch fell in the last column or row, which has no line of its own to move.
	 */
	private int selectedX=-1, selectedY=-1;
	private TextView sizeLabel, separatorLabel;
	/**
	 * labelSize is a text size in dip derived from the smaller screen side; lineHeight is the
	 * resulting line height in pixels, which also sizes the grid labels.
	 */
	private int labelSize, lineHeight;
	private Spinner xCountSpinner, yCountSpinner;
	
	private SharedPreferences preferences;
	/**
	 * Set by each draw and cleared in onPause; spinner callbacks are ignored while it is false.
	 */
	private boolean drawn=false;
	
	// make record with less calculation time
	private HashMap keyMap =new HashMap<Integer, Object>();
	/**
	 * Three lookups built from parallel string arrays: special code to description, description
	 * back to code, and code to the shorter label drawn in the grid. keyCodes keeps the codes in
	 * array order, so an index into it also selects the matching spinner entry.
	 */
	private HashMap keyToDesc =new HashMap<String, String>();
	private HashMap descToKey =new HashMap<String, String>();
	private HashMap keyToDesc2 =new HashMap<String, String>();
	private ArrayList keyCodes =new ArrayList<String>();
	
	// logging is disabled
	private void log(String tag, String msg){
	}
	
	/**
	 * Last dialog shown, kept so that a second double tap cannot open another dialog while this
	 * one is visible.
	 */
	private AlertDialog alertDialog;
	/**
	 * A key is special only when it has the form '>', two word characters, '~' (for example
	 * ">08~") and is also one of the codes loaded from resources; any other string is treated as
	 * literal text.
	 */
	private boolean isSpecialKey(String key){
		boolean isSpecial=false;
		Pattern pattern=Pattern.compile("^>[\\d\\w]{2}~$", Pattern.UNICODE_CASE);
		Matcher matcher=pattern.matcher(key);
		if(matcher.find() && keyToDesc.containsKey(key)) isSpecial=true;
		return isSpecial;
	}
	
	/**
	 * Opens the editor for the cell at column x, row y, filled in from key, which is null for an
	 * empty cell. One radio row holds a spinner of special key descriptions and the other a free
	 * text field; whichever control is enabled when OK is pressed decides what is stored.
	 */
	private void showKeyDialog(String key, final int x, final int y){
		if(alertDialog != null && alertDialog.isShowing()) return;
		
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		
		LinearLayout linearLayout1=new LinearLayout(context);
		linearLayout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout1.setMinimumWidth(400);
		linearLayout1.setPadding(20, 20, 20, 20);
		linearLayout1.setOrientation(LinearLayout.VERTICAL);
		
		// Edit Text
		final EditText editText=new EditText(context);
		editText.setSingleLine(false);
		editText.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Radio Button
		final RadioButton radioBtn1, radioBtn2;
		// The buttons are not in a RadioGroup, so the click listeners below uncheck the other
		// button themselves and switch which input is enabled.
		radioBtn1=new RadioButton(context);
		radioBtn2=new RadioButton(context);
		
		// Spinner
		final Spinner spinner_KeyCode;
		spinner_KeyCode=new Spinner(context);
		ArrayAdapter<String> keyCodeList=new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
					context.getResources().getStringArray(R.array.settings_KeyCode_Special_desc));
		keyCodeList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_KeyCode.setAdapter(keyCodeList);
		
		final View.OnClickListener event1, event2;
		event1=new View.OnClickListener(){
			public void onClick(View view){
				radioBtn1.setChecked(true);
				radioBtn2.setChecked(false);
				
				editText.setEnabled(true);
				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
				editText.requestFocus();
				editText.setText(editText.getText(), TextView.BufferType.EDITABLE);
				spinner_KeyCode.setEnabled(false);
			}
		};
		event2=new View.OnClickListener(){
			public void onClick(View view){
				radioBtn1.setChecked(false);
				radioBtn2.setChecked(true);
				
				editText.setEnabled(false);
				editText.clearFocus();
				editText.setFocusable(false);
				editText.setFocusableInTouchMode(false);
				editText.setText(editText.getText(), TextView.BufferType.NORMAL);
				spinner_KeyCode.setEnabled(true);
			}
		};
		radioBtn1.setOnClickListener(event1);
		radioBtn2.setOnClickListener(event2);
		// Text mode is the default, so the spinner starts disabled; a null key opens in this mode
		// with an empty field.
		spinner_KeyCode.setEnabled(false);
		
		// init default
		radioBtn1.setChecked(true);
		if(key!=null){
			// isSpecialKey guarantees the code is in keyCodes, so indexOf finds a real position,
			// and that position matches the description spinner because both come from parallel
			// arrays in the same order.
			if(isSpecialKey(key)){
				radioBtn1.setChecked(false);
				radioBtn2.setChecked(true);
				editText.setEnabled(false);
				editText.clearFocus();
				editText.setFocusable(false);
				editText.setFocusableInTouchMode(false);
				editText.setText(editText.getText(), TextView.BufferType.NORMAL);
				spinner_KeyCode.setEnabled(true);
				spinner_KeyCode.setSelection(
				keyCodes.indexOf(key));
			}else{
				editText.setText(key);
				radioBtn1.setChecked(true);
				radioBtn2.setChecked(false);
				editText.setEnabled(true);
				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
				editText.requestFocus();
				editText.setText(editText.getText(), TextView.BufferType.EDITABLE);
				spinner_KeyCode.setEnabled(false);
			}
		}
		
		LinearLayout normalLL=new LinearLayout(context);
		normalLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		normalLL.setOrientation(LinearLayout.HORIZONTAL);
		normalLL.addView(radioBtn1);
		normalLL.addView(editText);
		LinearLayout specialLL=new LinearLayout(context);
		specialLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		specialLL.setOrientation(LinearLayout.HORIZONTAL);
		specialLL.addView(radioBtn2);
		specialLL.addView(spinner_KeyCode);
		
		linearLayout1.addView(specialLL);
		linearLayout1.addView(normalLL);
		builder.setView(linearLayout1);
		
		
		builder.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				// Cell id is column*100+row, the same scheme used for drawing, saving and the
				// default layout; column 2, row 1 gives 201.
				int keyInt=x*100+y;
				// The enabled state of the text field records which radio row is chosen. An empty
				// text field still stores an empty string, which draws as a blank cell.
				if(editText.isEnabled()){
					keyMap.put(keyInt, editText.getText().toString());
					log("SetScreenKeyActivity", "set "+keyInt+" to "+editText.getText().toString());
				}else{
					String desc=(String) spinner_KeyCode.getSelectedItem();
					String keyCode=(String)descToKey.get(desc);
					// A description with no code in descToKey leaves the cell unchanged.
					if(keyCode!=null){
						keyMap.put(keyInt, keyCode);
					}
					log("SetScreenKeyActivity", "set "+keyInt+" to "+keyCode);
				}
				keyGridView.postInvalidate();
			}
		});
		// Cancel leaves keyMap untouched.
		builder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){}
		});
		alertDialog=builder.show();
	}
	
	
	/**
	 * Builds the views and lookup tables only; grid data is loaded in onStart, which runs after
	 * this method and before the first draw.
	 */
	protected void onCreate(Bundle savedInstanceState){
		context=this;
		// The theme is set before any view is created so that the views pick it up.
		if(mainActivity.sdkint()>=11){
			setTheme(android.R.style.Theme_Holo);
		}else{
			setTheme(R.style.Theme_NoTitleBarAndShadow);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		LinearLayout rootLayout=new LinearLayout(context);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		LinearLayout funcLayout=new LinearLayout(context);
		funcLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		funcLayout.setOrientation(LinearLayout.HORIZONTAL);
		rootLayout.addView(funcLayout);
		
		sizeLabel=new TextView(context);
		sizeLabel.setText(R.string.settings_screenkey2_size);
		separatorLabel=new TextView(context);
		separatorLabel.setText("X");
		
		// Both count spinners use the same list. Position p means p+1 lines, which is p+2 columns
		// or rows.
		xCountSpinner=new Spinner(context);
		ArrayAdapter xArrayAdapter=new ArrayAdapter(context, android.R.layout.simple_spinner_item,
				context.getResources().getStringArray(R.array.settings_screenkeynum));
		xArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		xCountSpinner.setAdapter(xArrayAdapter);
		
		yCountSpinner=new Spinner(context);
		ArrayAdapter yArrayAdapter=new ArrayAdapter(context, android.R.layout.simple_spinner_item,
				context.getResources().getStringArray(R.array.settings_screenkeynum));
		yArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		yCountSpinner.setAdapter(yArrayAdapter);
		
		funcLayout.addView(sizeLabel);
		funcLayout.addView(xCountSpinner);
		funcLayout.addView(separatorLabel);
		funcLayout.addView(yCountSpinner);
		
		// The grid takes the rest of the screen below the spinner row, with a black background
		// behind the white lines and labels.
		keyGridView=new KeyGridView(context);
		RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		keyGridView.setLayoutParams(param);
		keyGridView.setBackgroundColor(0xFF000000);
		rootLayout.addView(keyGridView);
		this.setContentView(rootLayout);
		preferences=PreferenceManager.getDefaultSharedPreferences(this);
		
		// The three arrays are read in parallel by index, so both description arrays need at least
		// as many entries as the code array, or the loop throws.
		String[] keycodeDesc=context.getResources().getStringArray(R.array.settings_KeyCode_Special_desc);
		String[] keycodeDesc2=context.getResources().getStringArray(R.array.settings_KeyCode_Special_desc2);
		String [] keycode=context.getResources().getStringArray(R.array.settings_KeyCode_Special);
		for(int i=0;i<keycode.length;i++){
			keyToDesc.put(keycode[i], keycodeDesc[i]);
			descToKey.put(keycodeDesc[i], keycode[i]);
			keyToDesc2.put(keycode[i],keycodeDesc2[i]);
			keyCodes.add(keycode[i]);
		}
		
		xCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(
                    AdapterView<?> parent, View v, int position, long id) {
            	// The spinner fires once when its selection is first set, possibly after the first
            	// draw. Before the first draw, or for the count already set, this is ignored, so the
            	// layout loaded in onStart is not replaced with even splits.
            	if(drawn && position+1 != xSplits){
            		log("SetScreenKeyActivity", "select x "+position);
            		// Changing the column count discards the line positions and drag offsets on
            		// both axes and spreads the lines evenly; for 3 lines, each is 1/4*(i+1),
            		// giving 0.25, 0.5 and 0.75. keyMap is kept.
            		xSplits=position+1;
    				xOffsets=new int[xSplits];
    				yOffsets=new int[ySplits];
    				xFractions=new double[xSplits];
    				yFractions=new double[ySplits];
    				for(int i=0; i<xSplits; i++)
    					xFractions[i]=1.00/(xSplits+1)*(i+1);
    				for(int i=0; i<ySplits; i++)
    					yFractions[i]=1.00/(ySplits+1)*(i+1);
    				keyGridView.postInvalidate();
            	}
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
		
		yCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(
                    AdapterView<?> parent, View v, int position, long id) {
            	// Works like the column spinner: a new row count resets both axes to even splits
            	// and keeps keyMap, so cells outside the new grid keep their keys but are not
            	// drawn.
            	if(drawn && position+1 != ySplits){
            		log("SetScreenKeyActivity", "select y "+position);
            		ySplits=position+1;
    				xOffsets=new int[xSplits];
    				yOffsets=new int[ySplits];
    				xFractions=new double[xSplits];
    				yFractions=new double[ySplits];
    				for(int i=0; i<xSplits; i++)
    					xFractions[i]=1.00/(xSplits+1)*(i+1);
    				for(int i=0; i<ySplits; i++)
    					yFractions[i]=1.00/(ySplits+1)*(i+1);
    				keyGridView.postInvalidate();
            	}
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
		
		super.onCreate(savedInstanceState);
	}
	
	
	/**
	 * Saves the layout each time the activity leaves the foreground. Fractions are written as JSON
	 * arrays, keys as a JSON object whose names are the cell ids as strings, and counts as column
	 * and row totals (splits plus one).
	 */
	protected void onPause(){
		// Cleared first so that the setSelection calls in the next onStart cannot trigger a reset
		// before the grid is drawn again.
		drawn=false;
		// 'none' is the value onStart checks for; any string the try block fails to build stays
		// 'none', and its defaults are loaded next time.
		String keys="none", xs="none", ys="none";
		try{
			JSONArray xArray=new JSONArray();
			for(int i=0; i<xSplits; i++)
				xArray.put(xFractions[i]);
			xs=xArray.toString();
			JSONArray yArray=new JSONArray();
			for(int i=0; i<ySplits; i++)
				yArray.put(yFractions[i]);
			ys=yArray.toString();
			JSONObject o=new JSONObject();
			Set<Integer> keySet=keyMap.keySet();
			for(Integer i:keySet){
				String s=(String) keyMap.get(i);
				o.put(""+i, s);
			}
			keys=o.toString();
		}catch(Exception e){
		}
		// commit returns only after the write, so the next onStart reads these values.
		preferences.edit()
		.putString("screenkey2_keyarray", keys)
		.putString("screenkey2_xarray", xs)
		.putString("screenkey2_yarray", ys)
		.putString("screenkey2_ally", String.valueOf(ySplits+1))
		.putString("screenkey2_allx", String.valueOf(xSplits+1))
		.commit();
		super.onPause();
		log("SetScreenKeyActivity","Pause");
		return;
	}
	
	protected void onResume(){
		super.onResume();
		log("SetScreenKeyActivity","Resume");
		return;
	}
	
	/**
	 * Loads all grid state before the first draw. Counts come from screenkey2_allx and
	 * screenkey2_ally (defaults of 4 columns and 3 rows, so 3 and 2 lines), then the line
	 * fractions, then the cell keys.
	 */
	protected void onStart(){
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int minPixels=Math.min(context.getResources().getDisplayMetrics().widthPixels
				,context.getResources().getDisplayMetrics().heightPixels);
		// Smaller screen side in dp. labelSize is about an eleventh of it; for example, 360dp
		// gives (int)(360/11.5) = 31.
		int mindpi=(int)(minPixels/dm.density);
		log("SetScreenKeyActivity", "mindpi "+mindpi+ " min "+minPixels+" density "+dm.density);
		labelSize = (int) (mindpi/11.5);
		sizeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelSize);
		separatorLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelSize);
		// Read after the text size is set, so it reflects the new size; the grid uses it to size
		// and place labels.
		lineHeight = sizeLabel.getLineHeight();
		
		
		int ally=Integer.parseInt(preferences.getString("screenkey2_ally", "3"));
		int allx=Integer.parseInt(preferences.getString("screenkey2_allx", "4"));
		xSplits=allx-1;
		ySplits=ally-1;
		// Spinner position is the count minus 2, so 4 columns gives position 2.
		xCountSpinner.setSelection(allx-2);
		yCountSpinner.setSelection(ally-2);
		xOffsets=new int[xSplits];
		yOffsets=new int[ySplits];
		xFractions=new double[xSplits];
		yFractions=new double[ySplits];
		
		// The saved x array alone decides both axes: only when it was never saved are both axes
		// set to even splits.
		if("none".equals(preferences.getString("screenkey2_xarray", "none"))){
			for(int i=0; i<xSplits; i++)
				xFractions[i]=1.00/(xSplits+1)*(i+1);
			for(int i=0; i<ySplits; i++)
				yFractions[i]=1.00/(ySplits+1)*(i+1);
		}else{
			// Saved arrays are read by index up to the current counts; on a parse failure the
			// error is only printed, and entries not yet read keep their initial 0.
			try{
				JSONArray xArray=new JSONArray(preferences.getString("screenkey2_xarray", "none"));
				JSONArray yArray=new JSONArray(preferences.getString("screenkey2_yarray", "none"));
				for(int i=0; i<xSplits; i++){
					xFractions[i]=xArray.getDouble(i);
				}
				for(int i=0; i<ySplits; i++){
					yFractions[i]=yArray.getDouble(i);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// With no saved keys, the twelve cells of the default 4-by-3 grid get fixed contents:
		// special codes in the '>..~' form plus a literal '[' and ']'.
		if("none".equals(preferences.getString("screenkey2_keyarray", "none"))){
			// default key layout, keyed by column*100+row
			keyMap.put(0, ">00~");
			keyMap.put(100, "[");
			keyMap.put(200, ">08~");
			keyMap.put(300, ">04~");
			keyMap.put(1, ">01~");
			keyMap.put(101, "]");
			keyMap.put(201, ">12~");
			keyMap.put(301, ">13~");
			keyMap.put(2, ">02~");
			keyMap.put(102, ">03~");
			keyMap.put(202, ">09~");
			keyMap.put(302, ">05~");
		}else{
			try{
				// Each saved name is a cell id as text. Names that are not integers are skipped by
				// the inner catch, and entries are added to whatever keyMap already holds.
				JSONObject o=new JSONObject(preferences.getString("screenkey2_keyarray", "none"));
				JSONArray array=o.names();
				for(int i=0; i<array.length(); i++){
					String key=array.getString(i);
					String value=o.getString(key);
					try{
						keyMap.put(Integer.valueOf(key), value);
					}catch(Exception e){}
					log("SetScreenKeyActivity", key+":"+value);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// A long toast is shown on every start.
		Toast.makeText(context, R.string.settings_screenkey2_toast, Toast.LENGTH_LONG).show();
		super.onStart();
		log("SetScreenKeyActivity","Start");
		return;
	}
	
	protected void onStop(){
		super.onStop();
		log("SetScreenKeyActivity","Stop");
		return;
	}
	
	/**
	 * Draws the grid and its labels from the activity's shared fields, and turns touches into line
	 * drags, selections and double-tap edits.
	 */
	private class KeyGridView extends RelativeLayout{
		/**
		 * A double tap opens the key editor for the cell held in selectedX and selectedY.
		 */
		GestureDetector gestureDetector=new GestureDetector(new GestureDetector.SimpleOnGestureListener(){
			public boolean onDoubleTap(MotionEvent event){
				log("SetScreenKeyActivity", "DoubleTap! <"+selectedX+","+selectedY+">");
				showKeyDialog((String)keyMap.get(selectedX*100+selectedY), selectedX, selectedY);
				return true;
			}
		});
		
		public KeyGridView(Context context){
			super(context);
		}
		
		/**
		 * Runs on every invalidate. It also records the view size for touch handling and sets
		 * drawn, which enables the count spinners.
		 */
		protected void dispatchDraw(Canvas canvas){
			drawn=true;
			gridHeight=keyGridView.getHeight();
			gridWidth=keyGridView.getWidth();
			
			float strokeWidth=320/referenceDpi;
			Paint selectedPaint=new Paint();
			selectedPaint.setColor(Color.YELLOW);
			selectedPaint.setStrokeWidth(strokeWidth);
			Paint whitePaint=new Paint();
			whitePaint.setColor(Color.WHITE);
			whitePaint.setStrokeWidth(strokeWidth);
			Paint textPaint=new Paint();
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(lineHeight);
			
			// horizontal lines are drawn only while painting the first column
			boolean onTop = true;
			// Column a spans from line a-1 (or the left edge when a is 0) to line a (or the right
			// edge when a is xSplits); rows work the same way with b. Each inner pass draws one
			// cell label.
			for(int a=0; a<=xSplits; a++){
				for(int b=0; b<=ySplits; b++){
					// Row ySplits is the last and has no line below it. A line being dragged is
					// drawn at its fraction plus its pixel offset, and the selected line is
					// yellow.
					if(onTop && b != ySplits){
						// draw line
						if(selectedY == b) canvas.drawLine(0, (int)(yFractions[b]*gridHeight)+yOffsets[b],
								gridWidth, (int)(yFractions[b]*gridHeight)+yOffsets[b], selectedPaint);
						else canvas.drawLine(0, (int)(yFractions[b]*gridHeight)+yOffsets[b],
								gridWidth, (int)(yFractions[b]*gridHeight)+yOffsets[b], whitePaint);
					}
					String text=(String) keyMap.get(a*100+b);
					if(text==null) text="";
					// Special codes are shown by their short description from keyToDesc2.
					if(isSpecialKey(text)) text=(String)keyToDesc2.get(text);
					float mx,my;
					// Label size and anchor depend on length. An empty label anchors at the cell
					// centre. Up to 6 characters anchor at 40% of the cell in 0.6 of lineHeight.
					// Longer text is cut to its first 5 characters plus '..' at 30% in half size,
					// so a 9-character label shows as 7 characters.
					if(text.length()<1) {
						mx=(float) 0.5;
						my=(float) 0.5;
						textPaint.setTextSize(lineHeight);
					}else if (text.length()<=6){
						mx=(float) 0.4;
						my=(float) 0.4;
						textPaint.setTextSize(lineHeight*0.6F);
					}else{
						mx=(float) 0.3;
						my=(float) 0.3;
						text=text.substring(0, 5)+"..";
						// Using small text size in case text is too large
						textPaint.setTextSize(lineHeight*0.5F);
					}
					
					// Cell bounds in pixels are taken from the unshifted fractions; the grid edges
					// use 0 or the full size.
					int startX; if(a-1<0) startX=0; else startX=(int)(xFractions[a-1]*gridWidth);
					int startY; if(b-1<0) startY=0; else startY=(int)(yFractions[b-1]*gridHeight);
					int endX; if(a==xSplits) endX=gridWidth; else endX=(int)(xFractions[a]*gridWidth);
					int endY; if(b==ySplits) endY=gridHeight; else endY=(int)(yFractions[b]*gridHeight);
					
					int startxOffset;
					// Half of each adjoining line's drag offset is added, so the label follows a
					// moved boundary halfway; dragging the right line of a cell by 40 pixels moves
					// its label 20.
					if(a-1<0 || xOffsets[a-1]==0) startxOffset=0; else startxOffset=(int)(xOffsets[a-1]*0.5);
					int startyOffset; 
					if(b-1<0 || yOffsets[b-1]==0) startyOffset=0; else startyOffset=(int)(yOffsets[b-1]*0.5);
					int endxOffset; 
					if(a==xSplits) endxOffset=0; else endxOffset=(int)(xOffsets[a]*0.5);
					int endyOffset; 
					if(b==ySplits) endyOffset=0; else endyOffset=(int)(yOffsets[b]*0.5);
					
					int xShow=(int)(startX+(endX-startX)*mx)+startxOffset+endxOffset;
					int yShow=(int)(startY+(endY-startY)*my)+startyOffset+endyOffset;
					
					// The anchor is moved left and down by half a line height before drawing, and
					// the y value is the text baseline.
					canvas.drawText(text, xShow - lineHeight/2, yShow + lineHeight/2, textPaint);
				}
				// draw line
				if(a != xSplits){
					if(selectedX == a) canvas.drawLine((int)(xFractions[a]*gridWidth)+xOffsets[a], 0,
							(int)(xFractions[a]*gridWidth)+xOffsets[a], gridHeight, selectedPaint);
					else canvas.drawLine((int)(xFractions[a]*gridWidth)+xOffsets[a], 0,
							(int)(xFractions[a]*gridWidth)+xOffsets[a], gridHeight, whitePaint);
				}
				onTop=false;
			}
			super.dispatchDraw(canvas);
		}
		
		/**
		 * Consumes every event. DOWN picks the lines to move, MOVE shifts them within limits, and
		 * any other action commits the shift into the fractions and clears the selection.
		 */
		public boolean onTouchEvent(MotionEvent event){
			Point touch=new Point((int)event.getX(), (int)event.getY());
			int x,y;
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				// touchStart is null only when no gesture is in progress, so a further down
				// without an up keeps the first selection.
				if(touchStart == null){
					touchStart=touch;
					// Picks the first line at or to the right of the touch, which is the right
					// edge of the touched column. With lines at 250, 500 and 750 px, x=300 selects
					// 1, and x=800 selects 3, which equals xSplits and means no vertical line
					// moves.
					for(x=0; x<xSplits; x++){
						if(touch.x <= gridWidth*(xFractions[x])) break;
					}
					selectedX=x;
					for(y=0; y<ySplits; y++){
						if(touch.y <= gridHeight*(yFractions[y])) break;
					}
					selectedY=y;
					log("SetScreenKeyActivity", "DOWN <"+selectedX+","+selectedY+">"+touchStart.x+","+touchStart.y);
				}
			}else if(event.getAction() == MotionEvent.ACTION_MOVE){
				if(touchStart != null){
					if(selectedX < xSplits){
						int dx=touch.x-touchStart.x;
						int pre=selectedX-1;
						if(pre < 0) pre=0;
						else pre=(int)(xFractions[pre]*gridWidth);
						int next=selectedX+1;
						if(next >= xSplits) next=gridWidth;
						else next=(int)(xFractions[next]*gridWidth);
						
						int temp=(int)(xFractions[selectedX]*gridWidth)+dx;
						if(temp-pre > gridWidth/10 && next-temp > gridWidth/10)
							xOffsets[selectedX]=touch.x-touchStart.x;
					}
					// The same rule applies to the horizontal line, measured against the grid
					// height.
					if(selectedY < ySplits){
						int dy=touch.y-touchStart.y;
						int pre=selectedY-1;
						if(pre < 0) pre=0;
						else pre=(int)(yFractions[pre]*gridHeight);
						int next=selectedY+1;
						if(next >= ySplits) next=gridHeight;
						else next=(int)(yFractions[next]*gridHeight);
						
						int temp=(int)(yFractions[selectedY]*gridHeight)+dy;
						if(temp-pre > gridHeight/10 && next-temp > gridHeight/10)
							yOffsets[selectedY]=touch.y-touchStart.y;
					}
				}
			}else{
				touchStart=null;
				// fold the drag offsets into the fractions
				for(int i=0; i<xSplits; i++){
					xFractions[i]=(xFractions[i]*gridWidth+xOffsets[i])/gridWidth;
				}
				xOffsets=new int[xSplits];
				for(int i=0; i<ySplits; i++){
					yFractions[i]=(yFractions[i]*gridHeight+yOffsets[i])/gridHeight;
				}
				yOffsets=new int[ySplits];
				// Clearing the selection makes every line white again.
				selectedX=selectedY=-1;
			}
			super.onTouchEvent(event);
			// The detector is fed after the selection above is updated, so a double tap, reported
			// on the second down, reads that down event's cell.
			gestureDetector.onTouchEvent(event);
			// Redraws after every event so that drag offsets show as the finger moves.
			invalidate();
			return true;
		}
	}
}
