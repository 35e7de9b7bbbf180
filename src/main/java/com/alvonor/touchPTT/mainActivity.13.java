package com.alvonor.touchPTT;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.ads.AdView;
import com.roiding.rterm.bean.Host;
import com.roiding.rterm.util.DBUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity holding one terminal view plus its modal dialogs. Each dialog is kept in a field so its
 * show method can refuse to open a second copy while the first is still showing.
 */
public class mainActivity extends AppCompatActivity implements com.alvonor.GetHttpResponse.MyResultReceiver.Receiver{
	private static int lastIndex = -1;
	private DBUtils dbUtils;
	public ArrayList<String> currentUrls = new ArrayList<String>();
	public ArrayList<String> currentAPPUrls = new ArrayList<String>();
	public ArrayList<String> currentAIDs = new ArrayList<String>();
	private FrameLayout terminalContainer;

	public ClipboardManager cm;
	protected SharedPreferences pref;

	// content of views
	private TerminalView terminalView;
	protected touchGestureView mGestureView;

	private mainActivity activity;

	private AdView adView;
	
	private AlertDialog dialog, dialog2, confirmDialog,bellDialog,urlDialog,colorDialog,hostDialog;
	private AlertDialog copyUrlsDialog;

	private float lastPosition = 987987.0F;
	private int counter = 0;
	protected int setfulltimes = 0;
	protected boolean killme = false;
	protected boolean newtask = false;


	/**
	 * @return false if another delete dialog is showing or no database is available, true otherwise
	 */
	protected boolean showDeleteHostDialog(final Host host, final SimpleAdapter adapter,
			final ArrayList<HashMap<String, Object>> hostList, final int position) {
		if (confirmDialog != null && confirmDialog.isShowing())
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

		confirmDialog = alertbox.show();
		return true;
	}


	/**
	 * The dialog has no reuse guard, so every call builds and shows a new one.
	 */
	public void showInputHelper(){

		LayoutInflater factory = LayoutInflater.from(this);
		View textEntryView = (View)factory.inflate(R.layout.act_input_helper, null);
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
	 * Shares the colorDialog field as its reuse guard. Showing this dialog therefore blocks any
	 * other dialog that checks colorDialog, and the reverse.
	 */
	public boolean showLowKeyCodeDialog() {
		if (colorDialog != null && colorDialog.isShowing())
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
						// The text is appended unencoded, and an input left blank after stripping
						// opens nothing.
						String text = input.getText().toString()
								.replaceAll("\n", "").replaceAll("\r", "");
						if (text.length() > 0) {

							Uri uri = Uri.parse("https://google.com/search?q=" + text);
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

		colorDialog = lowkeycodeBuilder.show();
		return true;
	}
	 
	

	
	/**
	 * @return false if the clipboard has no text or another paste dialog is showing, true otherwise
	 */
	public boolean showPasteDialog() {
		// Checked before the reuse guard, so an empty clipboard never opens the dialog.
		if(!cm.hasText())
			return false;
		if (hostDialog != null && hostDialog.isShowing())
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
		hostDialog = hostBuilder.show();
		return true;
	}
	/**
	 * @param Url1 : the suggesstion url 
	 * @return false if showing another dialog exists, return true if otherwise
	 */
	public boolean showUrlDialog(String Url1) {
		if (urlDialog != null && urlDialog.isShowing())
			return false;
		
		AlertDialog.Builder urlBuilder = new AlertDialog.Builder(this);
		urlBuilder.setTitle(R.string.title_openurl);
		urlBuilder.setMessage(R.string.menu_manual_open_alert);
		final EditText input = new EditText(this);
		input.setText(Url1);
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

		TerminalView tmp = terminalView;
		terminalView = tmp;
		// Each call adds another global-layout listener to the view. Nothing here removes an
		// earlier one.
		tmp.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

		terminalContainer.setBackgroundColor(0);

		// Copy mode is re-applied so it stays active across the re-attach.
		if (mGestureView.copymodeOn)
			mGestureView.copymode();

		tmp.invalidate();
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
		if (bellDialog != null && bellDialog.isShowing())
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
		
		bellDialog = alertbox.show();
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
		// Guarded by dialog2, which this method also assigns, so only one new-connection prompt
		// shows at a time.
		if (dialog2 != null && dialog2.isShowing())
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
						// dialog2 is this prompt, so the call cancels it from its own button. The
						// host dialog in the dialog field is closed too.
						if(dialog2!=null) dialog2.cancel();

						if(mainActivity.this.dialog!=null){
							if(mainActivity.this.dialog.isShowing())
					 				mainActivity.this.dialog.cancel();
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
			dialog2 = alertbox.show();
			return true;
	}
	
	
}
