package com.alvonor.touchPTT;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.core.content.ContextCompat;

import com.roiding.rterm.bean.Host;
import com.roiding.rterm.util.ChineseUtils;

import de.welvalor.terminal.VDUBuffer;
import de.welvalor.terminal.VDUDisplay;
import de.welvalor.terminal.vt320;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * The terminal screen. startConnection starts touchPTTService, which holds the connection; the
 * view runs its own vt320 on the bytes the service broadcasts, draws its cells and sends the keys
 * back to the service as broadcasts.
 */
public class TerminalView extends View implements VDUDisplay {

	public static int TERM_WIDTH = 80;
	public static int TERM_HEIGHT = 24;
	public static final KeyCharacterMap DEFAULT_KEYMAP = KeyCharacterMap
			.load(KeyCharacterMap.BUILT_IN_KEYBOARD);

	// the 16 ANSI colours; bold takes the bright half
	private static final int[] COLORS = { Color.rgb(0, 0, 0), Color.rgb(170, 0, 0), Color.rgb(0, 170, 0),
			Color.rgb(170, 85, 0), Color.rgb(0, 0, 170), Color.rgb(170, 0, 170), Color.rgb(0, 170, 170),
			Color.rgb(170, 170, 170), Color.rgb(85, 85, 85), Color.rgb(255, 85, 85), Color.rgb(85, 255, 85),
			Color.rgb(255, 255, 85), Color.rgb(85, 85, 255), Color.rgb(255, 85, 255), Color.rgb(85, 255, 255),
			Color.rgb(255, 255, 255) };

	public mainActivity mainactivity;
	public VDUBuffer buffer;
	public Host host;
	public boolean connected = false;
	public boolean ctrlPressed = false;
	public BroadcastReceiver receiver;
	public Bitmap bitmap;
	public Paint defaultPaint;
	public Rect FocusedRect = new Rect();
	public boolean needsizechane = false;
	// offsetW centres the screen in the view, offsetWs is the user's horizontal scroll
	public int offsetW, offsetWs;
	public int SCREEN_WIDTH, SCREEN_HEIGHT;
	public int dmW, dmH;
	public int MH;
	public float CHAR_WIDTH = 12, CHAR_HEIGHT = 24, CHAR_POS_FIX = 20, MCHAR_HEIGHT = 24;
	public float magcharWidth = 12, magcharHeight = 24, magdecent = 20;

	private Canvas canvas;
	private Paint bgPaint = new Paint();

	/** What a disconnect broadcast reports: "null" for a normal close, else the error's text. */
	public static class DisconnectException extends Exception {
		private static final long serialVersionUID = 1L;

		public DisconnectException(String message) {
			super(message);
		}
	}

	public TerminalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		defaultPaint = new Paint();
		defaultPaint.setAntiAlias(true);
		defaultPaint.setTypeface(Typeface.MONOSPACE);
		buffer = new vt320(TERM_WIDTH, TERM_HEIGHT) {
			@Override
			public void write(byte[] b) {
				TerminalView.this.write(b);
			}

			// The service's vt320 sees the same bytes and answers the host's queries; this one keeps
			// silent so that the host gets one answer.
			@Override
			protected void reply(byte[] b) {
			}
		};
		buffer.setDisplay(this);
	}

	public static boolean isMyServiceRunning(Context context) {
		return touchPTTService.isRunning != null;
	}

	/**
	 * Listens to the service and starts it for the host, unless it runs already (then the activity
	 * asks it for the screen).
	 */
	public void startConnection(Host host) {
		this.host = host;
		IntentFilter filter = new IntentFilter(touchPTTService.ACTION_RECV_TV_PS);
		filter.addAction(touchPTTService.ACTION_RECV_TV_RB);
		filter.addAction(touchPTTService.ACTION_RECV_TV_RB2);
		filter.addAction(touchPTTService.ACTION_RECV_TV_AL);
		filter.addAction(touchPTTService.ACTION_RECV_TV_DISCONNECT);
		filter.addCategory(touchPTTService.touchPTT_CATEGORY);
		receiver = new TerminalReceiver();
		if (Build.VERSION.SDK_INT >= 33) {
			ContextCompat.registerReceiver(getContext(), receiver, filter, touchPTTService.PERMISSION_TV, null,
					ContextCompat.RECEIVER_EXPORTED);
		} else {
			getContext().registerReceiver(receiver, filter, touchPTTService.PERMISSION_TV, null);
		}
		if (!isMyServiceRunning(getContext())) {
			Intent intent = new Intent(getContext(), touchPTTService.class);
			intent.putExtra("host", host);
			getContext().startService(intent);
		}
	}

	class TerminalReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (touchPTTService.ACTION_RECV_TV_PS.equals(action)) {
				((vt320) buffer).putString(intent.getStringExtra(touchPTTService.SENDTO_TV_KEY),
						host == null ? "Big5" : host.getEncoding());
				findUrls();
			} else if (touchPTTService.ACTION_RECV_TV_RB.equals(action)
					|| touchPTTService.ACTION_RECV_TV_RB2.equals(action)) {
				// the service sends the screen once the host's first data came, and when asked; the
				// view's size, broadcast before the service listened, goes to it again on the first one
				if (!connected && dmW > 0)
					onSizeChanged(dmW, dmH, dmW, dmH);
				connected = true;
				char[][] chars = deserializec(intent.getStringExtra("charArray"));
				if (chars == null || chars.length == 0)
					return;
				buffer.charArray = chars;
				buffer.charAttributes = deserializei(intent.getStringExtra("charAttributes"));
				int cols = intent.getIntExtra("tvtw", chars[0].length);
				int rows = intent.getIntExtra("tvth", chars.length);
				buffer.setScreenSize(cols, rows, false);
				((vt320) buffer)._SetCursor(intent.getIntExtra("getCursorRow", 0), intent.getIntExtra("getCursorColumn", 0));
				if (cols != TERM_WIDTH || rows != TERM_HEIGHT) {
					TERM_WIDTH = cols;
					TERM_HEIGHT = rows;
					if (getWidth() > 0)
						setMetrics(getWidth(), getHeight());
				}
				fullRedraw();
				findUrls();
			} else if (touchPTTService.ACTION_RECV_TV_AL.equals(action)) {
				int step = intent.getIntExtra(touchPTTService.SENDTO_TV_KEY, 0);
				if (mainactivity == null || mainactivity.logindialog == null || mainactivity.isFinishing())
					return;
				if (step > 0 && step < 5) {
					if (!mainactivity.logindialog.isShowing())
						mainactivity.logindialog.show();
				} else if (mainactivity.logindialog.isShowing()) {
					mainactivity.logindialog.dismiss();
					requestFocus();
				}
			} else if (touchPTTService.ACTION_RECV_TV_DISCONNECT.equals(action)) {
				connected = false;
				if (mainactivity != null)
					mainactivity.disconnect(new DisconnectException(intent.getStringExtra(touchPTTService.SENDTO_TV_KEY)), 3);
			}
		}
	}

	private static final Pattern URL = Pattern.compile("https?://[\\w\\-.~:/?#@!$&'*+,;=%]+");
	private static final Pattern AID = Pattern.compile("#[\\w-]{8}( \\([\\w-]{1,12}\\))?");

	/**
	 * Collects the links and article ids on the screen for mainActivity's menus and preview, with
	 * the line each link stands on; a new set of links starts the read-ahead when it is on.
	 */
	private void findUrls() {
		if (mainactivity == null)
			return;
		ArrayList<String> urls = new ArrayList<String>(), aids = new ArrayList<String>();
		String encoding = host == null ? "Big5" : host.getEncoding();
		for (int l = 0; l < Math.min(buffer.getRows(), buffer.charArray.length); l++) {
			String line = ChineseUtils.decode(buffer.charArray[l], encoding, getResources());
			for (Matcher m = URL.matcher(line); m.find();)
				if (!urls.contains(m.group())) {
					urls.add(m.group());
					mainactivity.currentUrlcs.put(m.group(), new SpannableString(line.trim()));
				}
			for (Matcher m = AID.matcher(line); m.find();)
				if (!aids.contains(m.group()))
					aids.add(m.group());
		}
		mainactivity.currentAIDs.clear();
		mainactivity.currentAIDs.addAll(aids);
		if (urls.equals(mainactivity.currentUrls))
			return;
		mainactivity.currentUrls.clear();
		mainactivity.currentUrls.addAll(urls);
		if (mainactivity.enable_readahead && !urls.isEmpty())
			mainactivity.readahead();
	}

	/** Sends bytes to the host. */
	public void write(byte[] b) {
		Intent intent = new Intent(touchPTTService.ACTION_RECV_SV_WB);
		intent.addCategory(touchPTTService.touchPTT_CATEGORY);
		intent.putExtra(touchPTTService.SENDTO_SV_KEY, b);
		getContext().sendBroadcast(intent, touchPTTService.PERMISSION_SV);
	}

	private void write(int b) {
		Intent intent = new Intent(touchPTTService.ACTION_RECV_SV_WI);
		intent.addCategory(touchPTTService.touchPTT_CATEGORY);
		intent.putExtra(touchPTTService.SENDTO_SV_KEY, b);
		getContext().sendBroadcast(intent, touchPTTService.PERMISSION_SV);
	}

	/**
	 * Sends a key as the service's processSpecialChar does. Ctrl only arms (hardKeyboard, or a
	 * hardware keyboard present); from a soft key a second Ctrl sends ESC.
	 */
	public boolean processSpecialChar(int keyCode, int metaState, boolean hardKeyboard) throws IOException {
		KeyCharacterMap keymap = DEFAULT_KEYMAP;
		vt320 vt = (vt320) buffer;
		if (!keymap.isPrintingKey(keyCode) && keyCode != KeyEvent.KEYCODE_SPACE) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_TAB:
				vt.keyPressed(vt320.KEY_TAB, ' ', 0);
				return true;
			case KeyEvent.KEYCODE_SEARCH:
			case KeyEvent.KEYCODE_CTRL_LEFT:
			case KeyEvent.KEYCODE_CTRL_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (hardKeyboard || getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS) {
					ctrlPressed = true;
				} else if (ctrlPressed) {
					vt.keyTyped(vt320.KEY_ESCAPE, ' ', 0);
					ctrlPressed = false;
				} else {
					ctrlPressed = true;
				}
				return true;
			case KeyEvent.KEYCODE_ENTER:
				vt.keyTyped(vt320.KEY_ENTER, ' ', 0);
				return true;
			case KeyEvent.KEYCODE_DEL:
				write(8);
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
				vt.keyPressed(vt320.KEY_UP, ' ', 0);
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				vt.keyPressed(vt320.KEY_DOWN, ' ', 0);
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				vt.keyPressed(vt320.KEY_LEFT, ' ', 0);
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				vt.keyPressed(vt320.KEY_RIGHT, ' ', 0);
				return true;
			default:
				return false;
			}
		}
		int key = keymap.get(keyCode, metaState);
		if (ctrlPressed) {
			// turn the key into its control code
			if (key >= 'a' && key <= 'z') {
				key -= 96;
			} else if (key >= 'A' && key <= '_') {
				key -= 64;
			} else if (key == ' ') {
				key = 0;
			}
			ctrlPressed = false;
		}
		write(key);
		return true;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	/** The soft keyboard's text goes to the host in the host's encoding. */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return new BaseInputConnection(this, false) {
			@Override
			public boolean commitText(CharSequence text, int newCursorPosition) {
				write(text.toString().getBytes(ChineseUtils.charset(host == null ? "Big5" : host.getEncoding())));
				return true;
			}
		};
	}

	/**
	 * A key of the second function-button list sends its text; other keys go as processSpecialChar
	 * sends them, and those it doesn't use (Back, Menu) stay with the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mainactivity != null && mainactivity.keycodeMap.containsKey(keyCode)) {
			String keys = mainactivity.keycodeMap.get(keyCode);
			if (mainactivity.IsSpecKeyCode(keys))
				mainactivity.pressCustomKey(keys, true);
			else
				mainactivity.pressKey(keys.replace('\n', '\r'));
			return true;
		}
		try {
			if (processSpecialChar(keyCode, event.getMetaState(), false))
				return true;
		} catch (IOException e) {
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Lays the screen out in the view: the whole view ("full"), the size of the settings
	 * ("custom"), or the view's height at the ratio of the settings ("fixed"). Then it asks the
	 * service for rows that fit.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		needsizechane = false;
		if (w <= 0 || h <= 0)
			return;
		dmW = w;
		dmH = h;
		setMetrics(w, h);
		if (!connected) {
			// the rows the service will ask for, so that the host's first size (the telnet
			// reply to its DO NAWS, sent with TERM_HEIGHT) has them
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getContext());
			int rows = touchPTTService.getautorows(SCREEN_WIDTH, SCREEN_HEIGHT,
					Integer.parseInt(p.getString("settings_term_rows_l", "24")),
					Integer.parseInt(p.getString("settings_term_rows_p", "0")), p.getString("settings_ar_ar", "full"));
			if (rows != TERM_HEIGHT) {
				TERM_HEIGHT = rows;
				setMetrics(w, h);
			}
		}
		Intent intent = new Intent(touchPTTService.ACTION_RECV_SV_PS);
		intent.addCategory(touchPTTService.touchPTT_CATEGORY);
		intent.putExtra("col", TERM_WIDTH);
		intent.putExtra("row", TERM_HEIGHT);
		intent.putExtra("width", SCREEN_WIDTH);
		intent.putExtra("height", SCREEN_HEIGHT);
		getContext().sendBroadcast(intent, touchPTTService.PERMISSION_SV);
		fullRedraw();
	}

	private void setMetrics(int w, int h) {
		int sw = w, sh = h;
		float zoom = 2.6f;
		if (mainactivity != null) {
			try {
				if ("custom".equals(mainactivity.ar_mode)) {
					sw = Integer.parseInt(mainactivity.ar_width);
					sh = Integer.parseInt(mainactivity.ar_height);
				} else if ("fixed".equals(mainactivity.ar_mode)) {
					sw = (int) Math.min(w, h * mainactivity.ar_fixed);
					sh = (int) (sw / mainactivity.ar_fixed);
				}
			} catch (Exception e) {
				sw = w;
				sh = h;
			}
			zoom = mainactivity.mzoom / 10f;
		}
		zoom = Math.max(1.1f, Math.min(6f, zoom));
		SCREEN_WIDTH = Math.max(sw, TERM_WIDTH);
		SCREEN_HEIGHT = Math.max(sh, TERM_HEIGHT);
		offsetW = (mainactivity == null || mainactivity.ar_center) ? (w - SCREEN_WIDTH) / 2 : 0;
		CHAR_WIDTH = SCREEN_WIDTH / (float) TERM_WIDTH;
		CHAR_HEIGHT = SCREEN_HEIGHT / (float) TERM_HEIGHT;
		defaultPaint.setTextSize(CHAR_HEIGHT);
		defaultPaint.setTextScaleX(1f);
		float wide = defaultPaint.measureText("\u4e2d");
		if (wide > 0)
			defaultPaint.setTextScaleX(Math.min(1f, 2 * CHAR_WIDTH / wide));
		CHAR_POS_FIX = CHAR_HEIGHT - defaultPaint.getFontMetrics().descent;
		MCHAR_HEIGHT = CHAR_HEIGHT;
		magcharWidth = CHAR_WIDTH * zoom;
		magcharHeight = CHAR_HEIGHT * zoom;
		magdecent = CHAR_POS_FIX * zoom;
		MH = SCREEN_HEIGHT;
		if (bitmap == null || bitmap.getWidth() != SCREEN_WIDTH || bitmap.getHeight() != SCREEN_HEIGHT) {
			bitmap = Bitmap.createBitmap(SCREEN_WIDTH, SCREEN_HEIGHT, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
		}
	}

	/**
	 * Draws every cell into the bitmap. In a double-byte encoding (Big5) a lead byte and the byte
	 * after it are one character over two cells; each half keeps the colours of its own cell.
	 */
	public void fullRedraw() {
		if (bitmap == null || buffer == null)
			return;
		String encoding = host == null ? "Big5" : host.getEncoding();
		Charset charset = ChineseUtils.charset(encoding);
		boolean dbcs = charset.newEncoder().maxBytesPerChar() == 2;
		bitmap.eraseColor(Color.BLACK);
		int rows = Math.min(buffer.getRows(), buffer.charArray.length);
		for (int l = 0; l < rows; l++) {
			char[] line = buffer.charArray[l];
			int[] attrs = buffer.charAttributes[l];
			int cols = Math.min(line.length, attrs.length);
			for (int c = 0; c < cols; c++) {
				char ch = line[c];
				if (dbcs && ch >= 0x81 && ch <= 0xfe && c + 1 < cols && line[c + 1] >= 0x40 && line[c + 1] <= 0xfe) {
					String s = new String(new byte[] { (byte) ch, (byte) line[c + 1] }, charset);
					drawCell(s, l, c, attrs[c], 0);
					drawCell(s, l, c + 1, attrs[c + 1], 1);
					c++;
				} else {
					drawCell(ch > 0xff || ch < 0x80 ? String.valueOf(ch) : " ", l, c, attrs[c], 0);
				}
			}
		}
		if (buffer.isCursorVisible()) {
			bgPaint.setColor(COLORS[7]);
			float x = buffer.getCursorColumn() * CHAR_WIDTH, y = (buffer.getCursorRow() + 1) * CHAR_HEIGHT;
			canvas.drawRect(x, y - Math.max(2, CHAR_HEIGHT / 8), x + CHAR_WIDTH, y, bgPaint);
		}
		postInvalidate();
	}

	/** Draws cell (l, c): its background and the part of text that falls in it (half: 0 left, 1 right). */
	private void drawCell(String text, int l, int c, int attr, int half) {
		int fg = ((attr & VDUBuffer.COLOR_FG) >> VDUBuffer.COLOR_FG_SHIFT) - 1;
		int bg = ((attr & VDUBuffer.COLOR_BG) >> VDUBuffer.COLOR_BG_SHIFT) - 1;
		int fgColor = COLORS[fg < 0 ? 7 : fg + ((attr & VDUBuffer.BOLD) != 0 ? 8 : 0)];
		if (fg < 0 && (attr & VDUBuffer.BOLD) != 0)
			fgColor = COLORS[15];
		int bgColor = COLORS[bg < 0 ? 0 : bg];
		if ((attr & VDUBuffer.INVERT) != 0) {
			int t = fgColor;
			fgColor = bgColor;
			bgColor = t;
		}
		if ((attr & VDUBuffer.INVISIBLE) != 0)
			fgColor = bgColor;
		float x = c * CHAR_WIDTH, y = l * CHAR_HEIGHT;
		bgPaint.setColor(bgColor);
		canvas.drawRect(x, y, x + CHAR_WIDTH, y + CHAR_HEIGHT, bgPaint);
		if (text.trim().length() == 0)
			return;
		defaultPaint.setColor(fgColor);
		canvas.save();
		canvas.clipRect(x, y, x + CHAR_WIDTH, y + CHAR_HEIGHT);
		canvas.drawText(text, x - half * CHAR_WIDTH, y + CHAR_POS_FIX, defaultPaint);
		if ((attr & VDUBuffer.UNDERLINE) != 0)
			canvas.drawRect(x, y + CHAR_HEIGHT - 1, x + CHAR_WIDTH, y + CHAR_HEIGHT, defaultPaint);
		canvas.restore();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (needsizechane && getWidth() > 0)
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		if (bitmap != null)
			canvas.drawBitmap(bitmap, offsetW + offsetWs, 0, null);
	}

	/** Draws the part src of the screen (view coordinates) enlarged into dst. */
	public void renderMagnifier(Canvas canvas, Rect dst, RectF src) {
		if (bitmap == null)
			return;
		int off = offsetW + offsetWs;
		Rect from = new Rect(Math.round(src.left) - off, Math.round(src.top), Math.round(src.right) - off,
				Math.round(src.bottom));
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(bitmap, from, dst, null);
	}

	public VDUBuffer getVDUBuffer() {
		return buffer;
	}

	public void setVDUBuffer(VDUBuffer buffer) {
		this.buffer = buffer;
	}

	public void redraw() {
		fullRedraw();
	}

	public void updateScrollBar() {
	}

	public void setColor(int index, int red, int green, int blue) {
	}

	public void resetColors() {
	}

	/** Rows as the service's serializeChars writes them: an array of strings, each an array of numbers. */
	public static char[][] deserializec(String s) {
		try {
			JSONArray rows = new JSONArray(s);
			char[][] chars = new char[rows.length()][];
			for (int i = 0; i < rows.length(); i++) {
				JSONArray row = new JSONArray(rows.getString(i));
				chars[i] = new char[row.length()];
				for (int j = 0; j < row.length(); j++)
					chars[i][j] = (char) row.getInt(j);
			}
			return chars;
		} catch (Exception e) {
			return null;
		}
	}

	public static int[][] deserializei(String s) {
		try {
			JSONArray rows = new JSONArray(s);
			int[][] ints = new int[rows.length()][];
			for (int i = 0; i < rows.length(); i++) {
				JSONArray row = new JSONArray(rows.getString(i));
				ints[i] = new int[row.length()];
				for (int j = 0; j < row.length(); j++)
					ints[i][j] = row.getInt(j);
			}
			return ints;
		} catch (Exception e) {
			return null;
		}
	}
}
