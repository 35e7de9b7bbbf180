/*
 * Lists the function buttons stored through DBUtils' functionsButtonsDelegate and changes them.
 * update() opens DBUtils when needed, reloads functionButtons and rebuilds the adapter, so list
 * row i is functionButtons.get(i) and one extra last row is the add entry. Every change deletes
 * and reinserts the affected buttons, then calls update(). onResume wires the handlers and loads
 * the list, and onStop closes the database, which the next update() reopens.
 */
package com.alvonor.touchPTT;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.roiding.rterm.bean.FunctionButton;
import com.roiding.rterm.util.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The function buttons of the main screen's gallery (functionsButtonsDelegate): a list of name and
 * keys, in sort-number order, with a trailing add row; tap to edit, long-press to edit, move or
 * delete.
 */
public class FunctionButtonActivity extends ListActivity {
	protected static final String TAG = "FunctionButtonActivity";

	private DBUtils dbUtils;

	/**
	 * Holds the buttons in the order the delegate returns them. List positions index into it, and
	 * each update() replaces it.
	 */
	private List functionButtons;

	/**
	 * Each map's "name" and "key" reach text1 and text2 through the adapter's from/to arrays in
	 * update(). The extra map makes the list one row longer than functionButtons.
	 */
	private List buildItemMaps(List functionButtonsList) {
		List itemMaps = new ArrayList();
		for(Iterator itr = functionButtonsList.iterator(); itr.hasNext();) {
			FunctionButton functionButton = (FunctionButton) itr.next();
			Map map = new HashMap();
			map.put("name", functionButton.getName());
			map.put("key", functionButton.getKeys());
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_functionbtns2);
	}

	/**
	 * Edits a button (or a new one when button is null) in a dialog with its name and keys; a
	 * new button goes to the end of the list.
	 */
	private void editButton(final FunctionButton button) {
		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		final EditText name = new EditText(this);
		name.setSingleLine();
		name.setHint(R.string.functionbtn2_name);
		final EditText keys = new EditText(this);
		keys.setHint(R.string.functionbtn2_keys);
		if (button != null) {
			name.setText(button.getName());
			keys.setText(button.getKeys());
		}
		container.addView(name);
		container.addView(keys);
		new AlertDialog.Builder(this)
				.setTitle(button == null ? R.string.editfunctionbtn_add_summary : R.string.editfunctionbtn_edit)
				.setView(container)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A button with an empty name or empty keys is not saved.
						if (name.getText().length() <= 0 || keys.getText().length() <= 0)
							return;
						FunctionButton fb = button;
						if (fb == null) {
							fb = new FunctionButton();
							// A new button's sort number is one past the largest existing one, or
							// 0 for an empty list. With sort numbers 0, 3 and 5, it gets 6.
							long sn = 0;
							for (Object o : functionButtons)
								sn = Math.max(sn, ((FunctionButton) o).getSortNumber() + 1);
							fb.setSortNumber(sn);
						} else {
							// An edited button is deleted here and reinserted below with its new
							// name and keys, not updated in place.
							dbUtils.functionsButtonsDelegate.delete(fb);
						}
						fb.setName(name.getText().toString());
						fb.setKeys(keys.getText().toString());
						dbUtils.functionsButtonsDelegate.insert(fb);
						update();
					}
				}).show();
	}

	/** swaps the sort numbers of the buttons at positions a and b */
	private void swap(int a, int b) {
		FunctionButton fa = (FunctionButton) functionButtons.get(a);
		FunctionButton fb = (FunctionButton) functionButtons.get(b);
		// The two sort numbers trade places and both rows are rewritten. Buttons at 4 and 7 end at
		// 7 and 4, and the new order appears once update() reloads.
		long sn = fa.getSortNumber();
		fa.setSortNumber(fb.getSortNumber());
		fb.setSortNumber(sn);
		dbUtils.functionsButtonsDelegate.delete(fa);
		dbUtils.functionsButtonsDelegate.delete(fb);
		dbUtils.functionsButtonsDelegate.insert(fa);
		dbUtils.functionsButtonsDelegate.insert(fb);
		update();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		// The cast holds because onResume registers the list view for context menus.
		final int position = ((AdapterContextMenuInfo) menuInfo).position;
		// The trailing add row has no button.
		if (functionButtons.size() <= position) {
			return;
		}
		final FunctionButton button = (FunctionButton) functionButtons.get(position);
		menu.setHeaderTitle(button.getName());
		menu.add(R.string.editfunctionbtn_edit).setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(android.view.MenuItem item) {
				editButton(button);
				return true;
			}
		});
		// The first button has no move-up entry, since position - 1 would be -1.
		if (position > 0) {
			menu.add(R.string.editfunctionbtn_moveup).setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(android.view.MenuItem item) {
					swap(position, position - 1);
					return true;
				}
			});
		}
		// The last real button has no move-down entry, since position + 1 would be the add row.
		if (position < functionButtons.size() - 1) {
			menu.add(R.string.editfunctionbtn_movedown).setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(android.view.MenuItem item) {
					swap(position, position + 1);
					return true;
				}
			});
		}
		menu.add(R.string.editfunctionbtn_delete).setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(android.view.MenuItem item) {
				dbUtils.functionsButtonsDelegate.delete(button);
				update();
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// A position equal to the list size is the add row, so editButton gets null.
		getListView().setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view,
					int position, long id) {
				// The last row is the add entry.
				editButton(position == functionButtons.size() ? null
						: (FunctionButton) functionButtons.get(position));
			}
		});
		registerForContextMenu(this.getListView());
		update();
	}

	@Override
	public void onStop() {
		super.onStop();
		// dbUtils is cleared so that update() opens a fresh one when the activity returns.
		if(dbUtils != null) {
			dbUtils.close();
			dbUtils = null;
		}
	}

	protected void update() {
		if(dbUtils == null) {
			dbUtils = new DBUtils(this);
		}
		// Reloading on every call keeps positions in step with the rows shown, which swap and the
		// menus rely on.
		functionButtons = this.dbUtils.functionsButtonsDelegate.get();
		setListAdapter(new SimpleAdapter(this, buildItemMaps(functionButtons), R.layout.item_functionbtn, new String[]{"name", "key"}, new int[]{android.R.id.text1, android.R.id.text2}));
	}
}
