/*
 * Lets the user lay out an on-screen key grid: drag divider lines to resize its columns and rows,
 * and double-tap a cell to assign it either typed text or a special key code chosen from a list.
 * The divider positions are kept as fractions of the grid size in xPositions and yPositions, with
 * pixel offsets in xOffsets and yOffsets holding an unfinished drag, and cell assignments live in
 * keyMap under the key column*100+row. onCreate builds the views and lookup tables, onStart reads
 * the saved layout from shared preferences or falls back to defaults, KeyGridView draws and edits
 * the grid, and onPause writes the layout back as JSON strings. When a count spinner changes after
 * the grid has been drawn, all dividers return to even spacing.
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

public class SetScreenKeyPActivity extends Activity {

	/**
	 * Fixed at 160 and used only to derive the divider stroke width in dispatchDraw.
	 */
	private int dpi = 160;

	/**
	 * Number of divider lines per axis, not cells; a grid with xCount lines has xCount+1 columns.
	 * onStart overwrites these from the saved preferences.
	 */
	private int xCount=2, yCount=2;

	// 画面上のタッチ位置(実寸)
	private Point touchStart;

	// 設定画面上のボタン配置(実寸)
	private int gridHeight,gridWidth;

	// 選択ボタン
	private int selectedX=-1,selectedY=-1;

	// 区切り線の位置(画面サイズに対する割合)
	private double xPositions[], yPositions[];
	/**
	 * Pixel shift of each divider during a drag, added on top of its fractional position; folded
	 * into xPositions and yPositions and reset to zero when the touch ends.
	 */
	private int xOffsets[], yOffsets[];
	/**
	 * Gates the spinner listeners; cleared in onPause and set again by the next dispatchDraw.
	 */
	private boolean ready = false;

	// コンテキスト
	private Context context;


	/**
	 * Cell assignments keyed by column*100+row, so column 1 row 2 is 102; values are plain text or
	 * special codes. Filled in onStart, changed by the dialog's OK button, saved in onPause.
	 */
	private HashMap keyMap = new HashMap();
	/**
	 * codeToName and codeToDesc map each special code to its list name and to the short label
	 * drawn in the grid; codeToName also decides what isSpecialKey accepts.
	 */
	private HashMap codeToName = new HashMap();
	private HashMap codeToDesc = new HashMap();

	/**
	 * nameToCode turns the name picked in the dialog spinner back into its code; keyList keeps the
	 * codes in resource order so that an index into it matches a dialog spinner position.
	 */
	private HashMap nameToCode = new HashMap();
	private ArrayList keyList = new ArrayList();

	// 設定保存用
	private SharedPreferences prefs;

	// 設定画面上のタッチ領域
	private KeyGridView keyGrid;
	private Spinner xSpinner,ySpinner;

	/**
	 * Has an empty body, so every log call in this class produces no output.
	 */
	private void log(String tag, String msg) {}

	/**
	 * Builds a vertical layout with a row of count spinners above the KeyGridView, fills the
	 * special-key tables and attaches the spinner listeners. setTheme is called before any view is
	 * created, since a theme set afterwards does not apply to views already built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;

		if (mainActivity.sdkint() >= 11) {
			setTheme(android.R.style.Theme_Holo);
		} else {
			setTheme(R.style.Theme_NoTitleBarAndShadow);
		}

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		LinearLayout vg = new LinearLayout(context);
		vg.setOrientation(LinearLayout.VERTICAL);
		vg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		LinearLayout subvg = new LinearLayout(context);
		subvg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		subvg.setOrientation(LinearLayout.HORIZONTAL);
		vg.addView(subvg);

		sizeLabel = new TextView(context);
		sizeLabel.setText(R.string.settings_screenkey2_size);
		xLabel = new TextView(context);
		xLabel.setText("X");
		xSpinner = new Spinner(context);
		ArrayAdapter ad = new ArrayAdapter(context,android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.settings_screenkeynum));
		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		xSpinner.setAdapter(ad);

		ySpinner = new Spinner(context);
		ad = new ArrayAdapter(context,android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.settings_screenkeynum));
		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ySpinner.setAdapter(ad);

		subvg.addView(sizeLabel);
		subvg.addView(xSpinner);
		subvg.addView(xLabel);
		subvg.addView(ySpinner);

		keyGrid = new KeyGridView(context);
		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.FILL_PARENT, android.widget.RelativeLayout.LayoutParams.FILL_PARENT);

		keyGrid.setLayoutParams(params);
		keyGrid.setBackgroundColor(Color.BLACK);
		vg.addView(keyGrid);

		// 画面セット
		setContentView(vg);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The three arrays are read in step by index, so the description arrays need at least as
		// many entries as settings_KeyCode_Special or the loop throws.
		String[] keycodeAndDesc =  context.getResources().getStringArray(R.array.settings_KeyCode_Special_desc);
		String[] keycodeAndDesc2 =  context.getResources().getStringArray(R.array.settings_KeyCode_Special_desc2);
		String[] keycode =  context.getResources().getStringArray(R.array.settings_KeyCode_Special);

		for(int i=0;i<keycode.length;i++) {
			codeToName.put(keycode[i],keycodeAndDesc[i]);
			codeToDesc.put(keycode[i],keycodeAndDesc2[i]);
			nameToCode.put(keycodeAndDesc[i],keycode[i]);
			keyList.add(keycode[i]);
		}

		xSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView parent, View view, int position, long id) {
					// ready becomes true only after the first dispatchDraw, and a selection of the
					// count already set changes nothing. This keeps setSelection in onStart, whose
					// callback may come after the first draw, from resetting the loaded positions.
					if(SetScreenKeyPActivity.this.ready && position+1 != xCount) {
						log("SetScreenKeyPActivity","select x " + position);
						// Spinner position n maps to n+1 divider lines. Every divider goes back
						// to even spacing, for example 2 lines at 1/3 and 2/3.
						xCount = position+1;
						xOffsets = new int[xCount];
						yOffsets = new int[yCount];
						xPositions = new double[xCount];
						yPositions = new double[yCount];
						for(int i=0; i<xCount;i++)xPositions[i] = 1.0/(xCount+1) * (i+1);
						for(int i=0; i<yCount;i++)yPositions[i] = 1.0/(yCount+1) * (i+1);
						SetScreenKeyPActivity.this.keyGrid.postInvalidate();
					}
				}

				@Override
				public void onNothingSelected(AdapterView parent) {
					
				}
			});

		// Mirrors the X listener for rows; a change on either axis rebuilds both axes' arrays, so
		// dragged positions on both axes are lost.
		ySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView parent, View view, int position, long id) {
					if(SetScreenKeyPActivity.this.ready && position+1 != yCount) {
						log("SetScreenKeyPActivity","select y " + position);
						yCount = position+1;
						xOffsets = new int[xCount];
						yOffsets = new int[yCount];
						xPositions = new double[xCount];
						yPositions = new double[yCount];
						for(int i=0; i<xCount;i++)xPositions[i] = 1.0/(xCount+1) * (i+1);
						for(int i=0; i<yCount;i++)yPositions[i] = 1.0/(yCount+1) * (i+1);
						SetScreenKeyPActivity.this.keyGrid.postInvalidate();
					}
				}

				@Override
				public void onNothingSelected(AdapterView parent) {
					
				}
			});
		
		
		super.onCreate(savedInstanceState);
	}

	/**
	 * Saves the layout in a fixed form: each position array as a JSON array of fractions, keyMap
	 * as a JSON object with string keys such as "102", and the counts as cell counts (lines+1). If
	 * building the JSON throws, any string still holding "none" is saved as is, and onStart then
	 * treats it as no saved data. commit writes synchronously before the activity pauses.
	 */
	@Override
	protected void onPause() {
		ready = false;
		String xarray = "none";
		String yarray = "none";
		String keyarray = "none";

		try {
			JSONArray jsonx = new JSONArray();
			for(int i=0; i< xCount; i++) {
				jsonx.put(xPositions[i]);
			}
			xarray = jsonx.toString();

			JSONArray jsony = new JSONArray();
			for(int i=0; i< yCount; i++) {
				jsony.put(yPositions[i]);
			}
			yarray = jsony.toString();

			JSONObject keys = new JSONObject();
			// Keys are Integer because both onStart and the dialog store Integer keys; JSON object
			// keys must be strings, hence ""+key.
			for(Integer key : (Set<Integer>)keyMap.keySet()) {
				String value = (String)keyMap.get(key);
				keys.put(""+key,value);
			}
			keyarray = keys.toString();

		} catch(Exception e) {
		}
		prefs.edit()
		.putString("screenkey2p_keyarray", keyarray)
		.putString("screenkey2p_xarray", xarray)
		.putString("screenkey2p_yarray", yarray)
		.putString("screenkey2p_ally", String.valueOf(yCount+1))
		.putString("screenkey2p_allx", String.valueOf(xCount+1))
		.commit();

		super.onPause();
		log("SetScreenKeyPActivity","Pause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		log("SetScreenKeyPActivity","Resume");
	}

	private TextView sizeLabel;
	private TextView xLabel;
	private int labelTextSize;
	private int lineHeight;
	

	/**
	 * Sizes the labels from the screen and loads the saved layout each time the activity becomes
	 * visible. Counts are read first, because the arrays are sized from them before positions are
	 * read.
	 */
	@Override
	protected void onStart() {
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int min = Math.min(context.getResources().getDisplayMetrics().widthPixels,
						   context.getResources().getDisplayMetrics().heightPixels);
		// Example: a 720-pixel short side at density 2.0 gives mindpi 360, so labelTextSize is
		// (int)(360/11.5) = 31 dp.
		int mindpi = (int)(min / metrics.density);

		log("SetScreenKeyPActivity","mindpi " + mindpi + " min " + min + " density " + metrics.density);

		// 文字サイズ設定
		labelTextSize = (int)(mindpi / 11.5);
		sizeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize);
		xLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize);

		// 文字行の高さ
		lineHeight = sizeLabel.getLineHeight();

		// キー配置の読み込み
		int savedAllY = Integer.parseInt(prefs.getString("screenkey2p_ally", "4"));
		// Stored values are cell counts; the defaults 3 and 4 give 2 vertical and 3 horizontal
		// dividers, that is 3 columns by 4 rows, which fits the default keyMap entries below.
		int savedAllX = Integer.parseInt(prefs.getString("screenkey2p_allx", "3"));
		xCount=savedAllX-1;
		yCount=savedAllY-1;
		// Spinner position p means p+1 lines, so the position is the cell count minus 2; with allx
		// 3 this selects position 1.
		xSpinner.setSelection(savedAllX-2);
		ySpinner.setSelection(savedAllY-2);
		
		// Fresh arrays start with every offset at zero.
		xOffsets = new int[xCount];
		yOffsets = new int[yCount];
		xPositions = new double[xCount];
		yPositions = new double[yCount];

		// 設定がない場合は等間隔に配置
		if ("none".equals(prefs.getString("screenkey2p_xarray", "none"))) {
			for(int i=0; i< xCount; i++) {
				xPositions[i] = 1.0/(xCount+1) * (i+1);
			}
			for(int i=0; i< yCount; i++) {
				yPositions[i] = 1.0/(yCount+1) * (i+1);
			}
		} else {
			// Only the x array is checked for "none"; both arrays are then parsed. If a saved
			// array has fewer entries than the count, getDouble throws and the remaining positions
			// stay 0.0.
			try {
				JSONArray jsonx = new JSONArray(prefs.getString("screenkey2p_xarray", "none"));
				JSONArray jsony = new JSONArray(prefs.getString("screenkey2p_yarray", "none"));
				
				for(int i=0; i< xCount; i++) {
					xPositions[i] = jsonx.getDouble(i);
				}
				for(int i=0; i< yCount; i++) {
					yPositions[i] = jsony.getDouble(i);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		if ("none".equals(prefs.getString("screenkey2p_keyarray", "none"))) {

			// Default layout for 3 columns (x 0 to 2) by 4 rows (y 0 to 3); the ">..~" values are
			// special codes, "[" and "]" plain text.
			keyMap.put(0 , ">92~");
			keyMap.put(100 ,">08~");
			keyMap.put(200 ,">04~");

			keyMap.put(1 ,">00~");
			keyMap.put(101,"[");
			keyMap.put(201,">05~");

			keyMap.put(2 ,">01~");
			keyMap.put(102,"]");
			keyMap.put(202 ,">12~");

			keyMap.put(3 ,">02~");
			keyMap.put(103,">03~");
			keyMap.put(203,">09~");

		} else {

			// Entries are added to keyMap without clearing it first; a key that does not parse as
			// an integer is skipped on its own while the rest still load.
			try {
				JSONObject keys = new JSONObject(prefs.getString("screenkey2p_keyarray", "none"));
                JSONArray keyss = keys.names();

				for(int i=0; i<keyss.length(); i++) {
					String key = keyss.getString(i);
					String value = keys.getString(key);
					try {
						keyMap.put(Integer.valueOf(key),value);
					} catch(Exception e) {
					}
					log("SetScreenKeyPActivity",""+key + ":" + value);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		// キー設定方法をトースト
		Toast.makeText(context,R.string.settings_screenkey2_toast,Toast.LENGTH_LONG).show();

		super.onStart();
		log("SetScreenKeyPActivity","Start");
	}

	@Override
	protected void onStop() {
		super.onStop();
		log("SetScreenKeyPActivity","Stop");
	}

	// キー設定ダイアログ
	private AlertDialog keyDialog;

	/**
	 * Builds and shows a dialog to assign cell (x, y): a radio with the special-key spinner and a
	 * radio with a free text field. keycode is the cell's current value or null; a special value
	 * preselects its list entry, any other value fills the text field. While a dialog is showing,
	 * another double tap returns early, so only one is open at a time.
	 */
	private void showKeyDialog(final String keycode,final int x, final int y) {
		if (keyDialog != null && keyDialog.isShowing()) {
			return;
		}

		// アラートビルダーを生成
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		LinearLayout v = new LinearLayout(context);
		v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		v.setMinimumWidth(400);
		v.setPadding(20, 20, 20, 20);
		v.setOrientation(LinearLayout.VERTICAL);

		final EditText input = new EditText(context);
		input.setSingleLine(false);
		input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The two radios are not in a RadioGroup, so each click listener unchecks the other by
		// hand and switches which input is enabled.
		final RadioButton normalRadio = new RadioButton(context);
		final RadioButton specialRadio = new RadioButton(context);
		final Spinner specialListSpinner = new Spinner(context);
		ArrayAdapter ad = new ArrayAdapter(context,android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.settings_KeyCode_Special_desc));
		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		specialListSpinner.setAdapter(ad);

		// 通常キー入力を有効化
		normalRadio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					normalRadio.setChecked(true);
					specialRadio.setChecked(false);
					input.setEnabled(true);
					input.setFocusable(true);
					input.setFocusableInTouchMode(true);
					input.requestFocus();
					// 再描画
					input.setText(input.getText(), TextView.BufferType.EDITABLE);
					specialListSpinner.setEnabled(false);
				}});

		// 特殊キー選択を有効化
		specialRadio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// EditTextを無効化
					normalRadio.setChecked(false);
					specialRadio.setChecked(true);
					input.setEnabled(false);
					input.clearFocus();
					input.setFocusable(false);
					input.setFocusableInTouchMode(false);
					// 再描画
					input.setText(input.getText(), TextView.BufferType.NORMAL);
					specialListSpinner.setEnabled(true);
				}});

		// 初期状況をセット
		normalRadio.setChecked(true);
		specialListSpinner.setEnabled(false);

		if (keycode != null) {

			if(isSpecialKey(keycode)) {
				normalRadio.setChecked(false);
				specialRadio.setChecked(true);
				input.setEnabled(false);
				input.clearFocus();
				input.setFocusable(false);
				input.setFocusableInTouchMode(false);
				input.setText(input.getText(), TextView.BufferType.NORMAL);

				specialListSpinner.setEnabled(true);
				// Relies on keyList and the spinner's description array sharing the same order.
				specialListSpinner.setSelection(keyList.indexOf(keycode));
			} else {
				input.setText(keycode);
				normalRadio.setChecked(true);
				specialRadio.setChecked(false);
				input.setEnabled(true);
				input.setFocusable(true);
				input.setFocusableInTouchMode(true);
				input.requestFocus();
				// 再描画
				input.setText(input.getText(), TextView.BufferType.EDITABLE);
				specialListSpinner.setEnabled(false);
			}
		}

        LinearLayout normalLayout = new LinearLayout(context);
		normalLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		normalLayout.setOrientation(LinearLayout.HORIZONTAL);

		normalLayout.addView(normalRadio);
		normalLayout.addView(input);

		LinearLayout specialLayout = new LinearLayout(context);
		specialLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		specialLayout.setOrientation(LinearLayout.HORIZONTAL);

		specialLayout.addView(specialRadio);
		specialLayout.addView(specialListSpinner);

		v.addView(specialLayout);
		v.addView(normalLayout);

		ab.setView(v);
		// OKボタンの処理
		ab.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
					// Which input is enabled tells which radio was last chosen. Text mode stores
					// whatever was typed, including an empty string; special mode stores nothing
					// when the selected name has no code.
					int key = x*100+y;
					if (input.isEnabled()) {
						keyMap.put(key, input.getText().toString());
						log("SetScreenKeyPActivity", "set " + key + " to " + input.getText().toString());
					} else {
						String keyname = (String)specialListSpinner.getSelectedItem();
						String keycode =  (String)nameToCode.get(keyname);
						if (keycode != null) {
							keyMap.put(key,keycode);
						}
						log("SetScreenKeyPActivity", "set " + key + " to " + keycode);
					}
					keyGrid.postInvalidate();
				}
			});

		ab.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
		// ダイアログ表示
		keyDialog = ab.show();
	}

	/**
	 * True only for a string of the form ">" plus two word characters plus "~" that is also one of
	 * the listed special codes; for example ">08~" passes only if settings_KeyCode_Special
	 * contains it, and "[" never does.
	 */
	private boolean isSpecialKey(String keycode) {
		Pattern pattern = Pattern.compile("^>[\\d\\w]{2}~$",Pattern.UNICODE_CASE);
		Matcher matcher = pattern.matcher(keycode);

		if (matcher.find() && codeToName.containsKey(keycode)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The editable grid: draws dividers and cell labels, turns a drag into divider moves, and
	 * passes each event to a GestureDetector whose double tap opens the key dialog for the
	 * selected cell.
	 */
	private class KeyGridView extends RelativeLayout {
		/**
		 * onDoubleTap fires on the second ACTION_DOWN, after onTouchEvent has already set
		 * selectedX and selectedY from that touch, so the dialog is for the cell under the second
		 * tap.
		 */
		GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent event) {
					log("SetScreenKeyPActivity","DoubleTap! <"+selectedX+","+selectedY+">");
					showKeyDialog((String)keyMap.get(selectedX * 100 + selectedY),selectedX,selectedY);
					return true;
				}});

		public KeyGridView(Context context) {
			super(context);
		}


		/**
		 * Draws one column at a time: that column's cell labels, then the vertical divider on its
		 * right edge, except after the last column. Lines sit at position*size plus the live
		 * offset. Setting ready here means the spinners act only after the first draw.
		 */
		@Override
		protected void dispatchDraw( Canvas canvas ) {
			ready = true;
			gridHeight = keyGrid.getHeight();
			gridWidth = keyGrid.getWidth();

			// Integer division: 320/160 gives a stroke width of 2.
			float lineWidth = 320 / dpi;

			Paint selectedLinePaint = new Paint();
			selectedLinePaint.setColor(Color.YELLOW);
			selectedLinePaint.setStrokeWidth(lineWidth);

			Paint linePaint = new Paint();
			linePaint.setColor(Color.WHITE);
			linePaint.setStrokeWidth(lineWidth);

			Paint textPaint = new Paint();
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(lineHeight);

			// Horizontal dividers span the full width, so they are drawn only during the first
			// column's pass; yi == yCount is the bottom row, which has no divider below it.
			boolean isFirst = true;
			// 縦方向
			for(int xi=0;xi <= xCount;xi++) {
				
				for(int yi=0;yi <= yCount;yi++) {
					
					// 横線は最初の列でのみ描画する
					if (isFirst && yi != yCount) {
						if (selectedY == yi)// 選択状態の線
							canvas.drawLine( 0, (int)(yPositions[yi] * gridHeight) + yOffsets[yi], gridWidth, (int)(yPositions[yi] * gridHeight) + yOffsets[yi], selectedLinePaint);
						else// 通常状態の線
							canvas.drawLine( 0, (int)(yPositions[yi] * gridHeight) + yOffsets[yi], gridWidth, (int)(yPositions[yi] * gridHeight) + yOffsets[yi], linePaint);
					}

					///////////////////////////////
					// テキストの描画
					// キーコードを取得して
					int key = xi * 100 + yi;

					// デフォルトで設定されていなければ空文字列になる
					String text = (String)keyMap.get(key);
					// Cells with no entry draw an empty string.
					if (text == null) {
						text = "";
					}
					// キーコードが特殊キーの場合
					if (isSpecialKey(text)) {
						// Special codes show their short label from codeToDesc rather than the raw
						// code.
						text = (String)codeToDesc.get(text);
					}

					// テーブル中央に配置するためのルール
					// 6文字を超えていたら5文字に切り詰めて".."を付ける
					// フォントサイズで分岐
					float xar = 0.5f;
					// Longer text gets a smaller font and a smaller xar, shifting it left and up
					// within the cell. Example: "ABCDEFGH" has 8 characters, so it becomes
					// "ABCDE.." at half the line height with xar 0.3.
					if (text.length() < 1) {
						textPaint.setTextSize(lineHeight);
					} else if (text.length() <= 6) {

						textPaint.setTextSize(lineHeight*0.6f);
						xar = 0.4f;
					} else {
						text = text.substring(0, 5) + "..";

						textPaint.setTextSize(lineHeight*0.5f);
						xar = 0.3f;
					}

					// Cell bounds come from the neighbouring dividers' fractional positions; the
					// first cell starts at 0 and the last ends at the grid size.
					int x1 = xi-1 < 0 ? 0 : (int)(xPositions[xi-1] * gridWidth);
					int y1 = yi-1 < 0 ? 0 : (int)(yPositions[yi-1] * gridHeight);
					int x2 = 0,y2 = 0;
					int x2p = 0,y2p = 0;
					int x1p = 0,y1p = 0;

					// 最終ラインだった場合はgridの終わりを使う。
					if (xi == xCount) {
						// Half of each bounding divider's drag offset is added so the label moves
						// with the middle of the cell while a line is dragged.
						x2 = gridWidth;
						x2p = 0;
					} else {
						x2 = (int)(xPositions[xi] * gridWidth);
						x2p = (int)(xOffsets[xi]*0.5);
					}

					if (yi == yCount) {
						y2 = gridHeight;
						y2p = 0;
					} else {
						y2 = (int)(yPositions[yi] * gridHeight);
						y2p = (int)(yOffsets[yi]*0.5);
					}

					if (xi > 0 && xOffsets[xi - 1] != 0) {
						x1p = (int)(xOffsets[xi - 1]*0.5 );
					} else {
						x1p = 0;
					}

					if (yi > 0 && yOffsets[yi - 1] != 0) {
						y1p = (int)(yOffsets[yi - 1]*0.5 );
					} else {
						y1p = 0;
					}

					// xar is used for both axes. Example: x1 0, x2 400, xar 0.4 and no offsets
					// place the text at 160 minus lineHeight/2.
					canvas.drawText(text,(int)(x1+(x2-x1)*xar) + x2p + x1p - (lineHeight/2),
									(int)(y1+(y2-y1)*xar) + y2p + y1p + (lineHeight/2), textPaint);
				}

				if (xi != xCount) {
					if (selectedX == xi)// 選択状態の線
						canvas.drawLine((int)(xPositions[xi] * gridWidth) + xOffsets[xi], 0, (int)(xPositions[xi] * gridWidth) + xOffsets[xi], gridHeight, selectedLinePaint);
					else// 通常状態の線
						canvas.drawLine((int)(xPositions[xi] * gridWidth) + xOffsets[xi], 0, (int)(xPositions[xi] * gridWidth) + xOffsets[xi], gridHeight, linePaint);
				}
				isFirst = false;
			}

			super.dispatchDraw(canvas);
		}

		/**
		 * ACTION_DOWN picks which dividers to move, ACTION_MOVE updates their pixel offsets, and
		 * any other action commits the offsets into fractions and clears the selection. Always
		 * returns true so the view keeps receiving the rest of the gesture.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {

			int x = (int)event.getX();
			int y = (int)event.getY();

			Point p = new Point(x,y);


			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Only the first down of a gesture selects; touchStart stays set until an action
				// other than down or move arrives.
				if (touchStart == null) {
					touchStart = p;
					// 最初にどの線を移動しようとしているか
					// YはXの縦線
					for(selectedX=0; selectedX < xCount; selectedX++) {
						// Stops at the first divider at or right of the touch, so selectedX is the
						// touched column and the divider on its right edge is the one dragged; a
						// touch in the last column leaves selectedX = xCount, which moves no
						// divider. selectedY works the same way for rows.
						if (p.x <= gridWidth * xPositions[selectedX]) {
							break;
						}
					}
					// XはYの横線
					for(selectedY=0; selectedY < yCount; selectedY++) {
						if (p.y <= gridHeight * yPositions[selectedY]) {
							break;
						}
					}
					log("SetScreenKeyPActivity","DOWN <"+selectedX+","+selectedY+">" + touchStart.x + "," + touchStart.y );
				}

			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (touchStart != null) {
					// Moves the vertical and horizontal dividers at once. A move is accepted only
					// if the line stays more than a tenth of the grid from its neighbours;
					// otherwise the previous offset stays. Example: width 1000, dividers at 0.33
					// and 0.67, selectedX 0: left 0, right 670, so the line must end between 100
					// and 570 pixels.
					if (selectedX < xCount) {
						int left = selectedX-1 < 0 ? 0 : (int)(xPositions[selectedX-1]*gridWidth);
						int right = selectedX+1 >= xCount ? gridWidth : (int)(xPositions[selectedX+1]*gridWidth);
						int to = (int)(xPositions[selectedX]*gridWidth) + (p.x - touchStart.x);
						if (to - left > gridWidth / 10 && right - to > gridWidth / 10) {
							xOffsets[selectedX] = p.x - touchStart.x;
						}
					}
					if (selectedY < yCount) {

						int top = selectedY-1 < 0 ? 0 : (int)(yPositions[selectedY-1]*gridHeight);
						int bottom = selectedY+1 >= yCount ? gridHeight : (int)(yPositions[selectedY+1]*gridHeight);
						int to = (int)(yPositions[selectedY]*gridHeight) + (p.y - touchStart.y);
						if (to - top > gridHeight / 10 && bottom - to > gridHeight / 10) {
							yOffsets[selectedY] = p.y - touchStart.y;
						}
					}
				}

			} else {
				// Commits the drag. Example: 0.33 with gridWidth 1000 and offset 50 becomes
				// (330+50)/1000 = 0.38.
				touchStart = null;
				for(int xi=0;xi < xCount;xi++) {
					xPositions[xi] = (xPositions[xi]*gridWidth + xOffsets[xi]) / gridWidth;
				}
				xOffsets = new int[xCount];
				for(int yi=0;yi < yCount;yi++) {
					yPositions[yi] = (yPositions[yi]*gridHeight + yOffsets[yi]) / gridHeight;
				}
				yOffsets = new int[yCount];
				selectedX = -1;
				selectedY = -1;
			}
        	super.onTouchEvent(event);
			// The detector sees the event after the selection is updated, which the double-tap
			// dialog depends on.
			gestureDetector.onTouchEvent(event);
        	this.invalidate();
			return true;
		}
	}

}
