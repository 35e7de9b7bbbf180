/*
 * Lists the stored function buttons, showing each row's name and its key, with special key codes
 * swapped for their readable descriptions, plus a final "add" row. Tapping a row, the context
 * menu's edit item or the options menu's add item all open EditFunctionButton2Activity for a
 * result, passing the button only when editing. Any return from that screen, and each delete,
 * calls update(), which reloads the rows from the database and rebuilds the adapter. The static
 * functionButtons list holds the last loaded rows, and its indexes must match the list positions.
 * The database handle is opened in onResume or update and closed in onStop.
 */
package com.alvonor.touchPTT;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.SimpleAdapter;

import com.roiding.rterm.bean.FunctionButton;
import com.roiding.rterm.util.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 功能按钮序列编辑主Activity
 */
public class FunctionButton2Activity extends ListActivity {
	protected static final String TAG = "FunctionButton2Activity";
	
	private DBUtils dbUtils;
	
	/**
	 * Maps each special key code to its description. It is filled once in onCreate and read by
	 * isSpecialKey and buildItemMaps.
	 */
	private HashMap keyDescriptions = new HashMap();
	
	/**
	 * A key counts as special only if the whole string is '>', two digit or word characters, then
	 * '~', and it is also a key in keyDescriptions. For example ">a1~" passes the pattern, but
	 * "x>a1~" fails because of the anchors.
	 */
	private boolean isSpecialKey(String key) {
		Pattern p = Pattern.compile("^>[\\d\\w]{2}~$", Pattern.UNICODE_CASE);
		Matcher m = p.matcher(key);
		return m.find() && this.keyDescriptions.containsKey(key);
	}	
	
	/**
	 * Static, so it is shared by every instance. Its order is the adapter's order, so index i here
	 * is list position i, and the add row sits at index size().
	 */
	private static List functionButtons;
	
	/**
	 * Builds one map per button in list order, under the "name" and "key" columns used by the
	 * SimpleAdapter in update(). The add row is appended last.
	 */
	private List buildItemMaps(List functionButtonsList) {
		List itemMaps = new ArrayList();
		for(Iterator itr = functionButtonsList.iterator(); itr.hasNext();) {
			FunctionButton functionButton = (FunctionButton) itr.next();
			Map map = new HashMap();
			map.put("name", functionButton.getName());
			String key = functionButton.getKeys();
			if (this.isSpecialKey(key)) {
				key = (String) keyDescriptions.get(key);
			}
			map.put("key", key);
			itemMaps.add(map);
		}
		
		// add 新建按钮
		Map map = new HashMap();
		map.put("name", getText(R.string.editfunctionbtn_add_summary).toString());
		map.put("key", "");
		itemMaps.add(map);
		
		return itemMaps;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult");

		update();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.act_functionbtns2);
		
		// 初始化keyDescriptions
		String[] keyDescs  = getResources().getStringArray(R.array.settings_KeyCode_Special_desc);
		// The two resource arrays are parallel, with value i described by desc i. The loop is
		// bounded by keyValues, so keyDescs must be at least as long, and a repeated value keeps
		// the last description.
		String[] keyValues = getResources().getStringArray(R.array.settings_KeyCode_Special);
		for(int i = 0; i < keyValues.length; i++) {
			keyDescriptions.put(keyValues[i], keyDescs[i]);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
		// A position at or past the end of the buttons is the add row, which gets no context menu.
		if (FunctionButton2Activity.functionButtons.size() <= info.position) {
			return;
		}
		// Declared final so that both menu listeners below capture the same button.
		final FunctionButton button = (FunctionButton) FunctionButton2Activity.functionButtons.get(info.position);
		
		menu.setHeaderTitle(button.getName());
		// 编辑按钮
		menu.add(R.string.editfunctionbtn_edit).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent();
				intent.setClass(FunctionButton2Activity.this, EditFunctionButton2Activity.class);
				intent.putExtra("button", button);
				FunctionButton2Activity.this.startActivityForResult(intent, 0);
				return true;
			}
		});
		
		// 删除按钮
		menu.add(R.string.editfunctionbtn_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Deletes the row, then rebuilds the list so that positions stay aligned with
				// functionButtons.
				FunctionButton2Activity.this.dbUtils.functionsButtons2Delegate.delete(button);
				update();
				return true;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(R.string.settings_reset_to_default).setIcon(android.R.drawable.ic_menu_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				new AlertDialog.Builder(FunctionButton2Activity.this)
											.setTitle(R.string.settings_reset_to_default)
											.setMessage(R.string.settings_reset_to_default_summary)
											.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){ 
												public void onClick(DialogInterface dialog, int which) { }
											})
											.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){ 
												
												// 在这里重建DBUtils，直接对数据表清空
												public void onClick(DialogInterface dialog, int which) {
													// Uses its own DBUtils, opened and closed within
													// this handler, rather than the activity's dbUtils
													// field.
													DBUtils db = new DBUtils(FunctionButton2Activity.this);
													db.functionsButtons2Delegate.delete();
													db.close();
													
													// After the table is emptied, initFunctionBtns is
													// called with true. The activity then finishes
													// instead of reloading its list.
													SettingsActivity.initFunctionBtns(FunctionButton2Activity.this, true);
													
													finish();
												}
											}).show();
				return true;
			}
		});		
		
		// 增加按钮
		menu.add(R.string.editfunctionbtn2_add).setIcon(android.R.drawable.ic_menu_add).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent();
				intent.setClass(FunctionButton2Activity.this, EditFunctionButton2Activity.class);
				FunctionButton2Activity.this.startActivityForResult(intent, 0);
				return true;
			}
		});

		// Returning true lets the menu be shown.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onStop closes the handle and sets it to null, so it is reopened here on each return to
		// the foreground.
		if(dbUtils == null)
			dbUtils = new DBUtils(this);
		
		getListView().setOnItemClickListener(new OnItemClickListener() {
			
			public void onItemClick(AdapterView parent, View view,
					int position, long id) {
    			// An index equal to size() is the trailing add row, so this opens the editor
    			// without a button extra.
    			if (position == FunctionButton2Activity.functionButtons.size()) {
    				// 执行增加按钮操作
					Intent intent = new Intent();
					intent.setClass(FunctionButton2Activity.this, EditFunctionButton2Activity.class);
					FunctionButton2Activity.this.startActivityForResult(intent, 0);
    			}else {
    				// 显示编辑
    				System.out.println("onItemClick...");
    				FunctionButton button = (FunctionButton) FunctionButton2Activity.functionButtons.get(position);
    				Intent intent = new Intent();
    				intent.setClass(FunctionButton2Activity.this, EditFunctionButton2Activity.class);
					intent.putExtra("button", button);
					FunctionButton2Activity.this.startActivityForResult(intent, 0);
    			}				
			}
		});
		// Needed for onCreateContextMenu to fire on long presses of list rows.
		registerForContextMenu(this.getListView());
		update();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if(dbUtils != null) {
			dbUtils.close();
			dbUtils = null;
		}
	}

	protected void update() {
		// onActivityResult runs before onResume, so the handle may still be null from onStop and
		// is reopened here.
		if(dbUtils == null) {
			dbUtils = new DBUtils(this);
		}
		functionButtons = this.dbUtils.functionsButtons2Delegate.get();
		// Binds "name" to text1 and "key" to text2 of each item_functionbtn row.
		setListAdapter(new SimpleAdapter(this, buildItemMaps(functionButtons), R.layout.item_functionbtn, new String[]{"name", "key"}, new int[]{android.R.id.text1, android.R.id.text2}));
	}
}
