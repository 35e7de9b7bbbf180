/*
 * Interprets a byte stream as vt320 control sequences and draws it into the inherited VDUBuffer
 * arrays. putChar is a state machine over term_state: printable chars go to print, C0 controls to
 * control, C1 controls (single-byte encodings only) to c1 and the char after ESC to escape, while
 * CSI parameters are gathered into params until a final byte calls csi. Cursor, margins,
 * attributes and wrapPending persist between putString calls, so a sequence split across two calls
 * still parses. Keys go the other way: keyPressed and keyTyped write bytes to the host.
 */
package de.welvalor.terminal;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * A vt320 emulation for a BBS over a VDUBuffer, one byte a cell.
 *
 * putString takes the raw bytes of the connection as chars (ISO-8859-1, one char a byte); chars
 * above 0xFF are put as they are. When the encoding is multibyte (Big5, also an empty or unknown
 * name), bytes 0x80-0xFF are text, never C1 controls, so a lead byte, an SGR and a trail byte
 * land in two cells of two attributes. Replies to DSR (ESC[5n, ESC[6n) and DA (ESC[c) and key
 * sequences go out through write(byte[]); replies pass reply(byte[]) first, which a second
 * emulator of the same stream may override to keep silent.
 */
public abstract class vt320 extends VDUBuffer {

	public final static int KEY_UP = 14;
	public final static int KEY_DOWN = 15;
	public final static int KEY_LEFT = 16;
	public final static int KEY_RIGHT = 17;
	public final static int KEY_ENTER = 30;
	public final static int KEY_ESCAPE = 43;
	public final static int KEY_TAB = 44;

	/**
	 * STRING swallows a control string; SKIP1 drops the single charset byte after ESC ( ) * + or
	 * #.
	 */
	private final static int TSTATE_DATA = 0, TSTATE_ESC = 1, TSTATE_CSI = 2, TSTATE_STRING = 3,
			TSTATE_SKIP1 = 4;

	private int term_state = TSTATE_DATA;
	private int attributes = 0;
	/**
	 * Set after printing in the last column: the cursor stays there and only the next printable
	 * char wraps, so a line exactly as wide as the screen adds no empty line.
	 */
	private boolean wrapPending = false;
	private boolean autowrap = true, insertmode = false, cursorKeysApp = false;
	private int savedX, savedY, savedAttributes;
	/**
	 * CSI parameters, each capped at 9999; once all 16 slots are in use, further digits run into
	 * the last slot.
	 */
	private int[] params = new int[16];
	private int nparams;
	private char csiPrivate;
	private boolean stringEsc;
	private String encoding = "Big5";
	/**
	 * The encoding that multibyte was computed for, so the Charset lookup runs only when the name
	 * changes.
	 */
	private String multibyteFor;
	private boolean multibyte = true;

	public vt320(int width, int height) {
		super(width, height);
	}

	/** Sends bytes (key sequences and replies) to the host. */
	public abstract void write(byte[] b);

	/** Called on BEL. */
	public void beep() {
	}

	/** Sends a reply to a query of the host. */
	protected void reply(byte[] b) {
		write(b);
	}

	public void reset() {
		term_state = TSTATE_DATA;
		attributes = 0;
		wrapPending = false;
		autowrap = true;
		insertmode = false;
		cursorKeysApp = false;
		showcursor = true;
		topMargin = 0;
		bottomMargin = height - 1;
		savedX = savedY = savedAttributes = 0;
		deleteArea(0, 0, width, height, 0);
		setCursorPosition(0, 0);
		if (display != null)
			display.redraw();
	}

	/** Sets the cursor, row first. */
	public void _SetCursor(int row, int col) {
		setCursorPosition(col, row);
		// An explicit position cancels any deferred wrap.
		wrapPending = false;
	}

	public void putString(String s, String encoding) {
		if (encoding != null && !encoding.equals(multibyteFor)) {
			multibyteFor = encoding;
			try {
				// An encoder that may need more than one byte per char makes it multibyte: Big5
				// yes, ISO-8859-1 no.
				multibyte = Charset.forName(encoding).newEncoder().maxBytesPerChar() > 1;
			} catch (Exception e) {
				multibyte = true;
			}
		}
		// Stored even when null; keyTyped then falls back to Big5.
		this.encoding = encoding;
		// The arrays may have been replaced by others of another size: fit them to this screen.
		if (charArray.length != height || charAttributes.length != height
				|| (height > 0 && (charArray[0].length != width || charAttributes[0].length != width)))
			setScreenSize(width, height, false);
		for (int i = 0; i < s.length(); i++)
			putChar(s.charAt(i));
		// One redraw per call, not one per char.
		if (display != null)
			display.redraw();
	}

	private void putChar(char c) {
		switch (term_state) {
		case TSTATE_STRING:
			// OSC, DCS, PM, APC: skipped up to BEL or ST (ESC \)
			if (c == 7 || (stringEsc && c == '\\') || (c == 0x9c && !multibyte))
				term_state = TSTATE_DATA;
			// Only an ESC immediately followed by a backslash ends the string; ESC followed by
			// anything else does not.
			stringEsc = c == 27;
			return;
		case TSTATE_SKIP1:
			term_state = TSTATE_DATA;
			return;
		case TSTATE_ESC:
			term_state = TSTATE_DATA;
			// The state returns to DATA before escape runs, so escape can set a new state such as
			// CSI or STRING.
			escape(c);
			return;
		case TSTATE_CSI:
			if (c >= '0' && c <= '9') {
				// For example, ESC[12;5H leaves params {12, 5} with nparams 1.
				params[nparams] = Math.min(params[nparams] * 10 + c - '0', 9999);
			} else if (c == ';') {
				if (nparams < params.length - 1)
					params[++nparams] = 0;
			} else if (c >= 0x3c && c <= 0x3f) {
				csiPrivate = c;
			} else if (c >= 0x40 && c <= 0x7e) {
				term_state = TSTATE_DATA;
				csi(c);
			} else if (c == 27) {
				term_state = TSTATE_ESC;
			} else if (c == 0x18 || c == 0x1a) {
				term_state = TSTATE_DATA;
			} else if (c < 0x20) {
				// C0 controls inside a CSI are executed immediately and parsing continues; other
				// bytes in this state are dropped.
				control(c);
			}
			return;
		default:
			if (c < 0x20 || c == 0x7f)
				control(c);
			else if (c >= 0x80 && c < 0xa0 && !multibyte)
				c1(c);
			else
				print(c);
		}
	}

	private void print(char c) {
		// With autowrap off, the pending wrap is dropped and the last column is overwritten.
		if (wrapPending && autowrap) {
			cursorX = 0;
			lineFeed();
		}
		wrapPending = false;
		if (insertmode)
			shiftRow(cursorY, cursorX, 1, 0);
		charArray[cursorY][cursorX] = c;
		charAttributes[cursorY][cursorX] = attributes;
		// On an 80-column row, the 80th char leaves the cursor at column 79 with the wrap
		// deferred.
		if (cursorX < width - 1)
			cursorX++;
		else
			wrapPending = true;
	}

	private void control(char c) {
		switch (c) {
		case 7:
			beep();
			break;
		case 8:
			if (cursorX > 0)
				cursorX--;
			wrapPending = false;
			break;
		case 9:
			// Tab stops every 8 columns, clamped to the last column: 5 goes to 8, and 77 on 80
			// columns goes to 79.
			cursorX = Math.min(width - 1, (cursorX / 8 + 1) * 8);
			wrapPending = false;
			break;
		case 10:
		case 11:
		case 12:
			lineFeed();
			wrapPending = false;
			break;
		case 13:
			cursorX = 0;
			wrapPending = false;
			break;
		case 27:
			term_state = TSTATE_ESC;
			break;
		}
	}

	/**
	 * C1 bytes are mapped to their ESC forms: 0x9b becomes CSI, and 0x90 and 0x9d-0x9f minus 0x40
	 * become P, ], ^ and _; other C1 bytes are dropped.
	 */
	private void c1(char c) {
		switch (c) {
		case 0x84:
			escape('D');
			break;
		case 0x85:
			escape('E');
			break;
		case 0x8d:
			escape('M');
			break;
		case 0x90:
		case 0x9d:
		case 0x9e:
		case 0x9f:
			escape((char) (c - 0x40));
			break;
		case 0x9b:
			escape('[');
			break;
		}
	}

	private void escape(char c) {
		switch (c) {
		case '[':
			term_state = TSTATE_CSI;
			nparams = 0;
			params[0] = 0;
			csiPrivate = 0;
			break;
		case ']':
		case 'P':
		case '^':
		case '_':
			term_state = TSTATE_STRING;
			stringEsc = false;
			break;
		case '(':
		case ')':
		case '*':
		case '+':
		case '#':
			term_state = TSTATE_SKIP1;
			break;
		// A single save slot, shared with CSI s and u, so a second save overwrites the first.
		case '7':
			savedX = cursorX;
			savedY = cursorY;
			savedAttributes = attributes;
			break;
		case '8':
			_SetCursor(savedY, savedX);
			attributes = savedAttributes;
			break;
		case 'D':
			lineFeed();
			break;
		case 'E':
			cursorX = 0;
			lineFeed();
			break;
		// At the top margin the region scrolls down and a blank row appears at the top; elsewhere
		// the cursor moves up, stopping at row 0.
		case 'M':
			if (cursorY == topMargin)
				scroll(topMargin, bottomMargin, -1, blank());
			else if (cursorY > 0)
				cursorY--;
			break;
		case 'c':
			reset();
			break;
		}
		if (c != '[' && c != '7')
			wrapPending = false;
	}

	private void lineFeed() {
		// Below the region the cursor moves down to the last row and stays there without
		// scrolling.
		if (cursorY == bottomMargin)
			scroll(topMargin, bottomMargin, 1, blank());
		else if (cursorY < height - 1)
			cursorY++;
	}

	/** The attribute of erased cells: the current background colour. */
	private int blank() {
		// Erased cells drop bold and foreground; after ESC[44m they get (4 + 1) << 9.
		return attributes & COLOR_BG;
	}

	private int arg(int i, int def) {
		// A missing or zero parameter takes the default, so ESC[0A moves one row, just like ESC[A.
		return i > nparams || params[i] == 0 ? def : params[i];
	}

	private void csi(char c) {
		int n = arg(0, 1);
		// Vertical moves stop at a margin only when the cursor starts inside the region; otherwise
		// they stop at the screen edge.
		int top = cursorY >= topMargin ? topMargin : 0;
		int bottom = cursorY <= bottomMargin ? bottomMargin : height - 1;
		wrapPending = false;
		switch (c) {
		case 'A':
			cursorY = Math.max(top, cursorY - n);
			break;
		case 'B':
			cursorY = Math.min(bottom, cursorY + n);
			break;
		case 'C':
		case 'a':
			setCursorPosition(cursorX + n, cursorY);
			break;
		case 'D':
			setCursorPosition(cursorX - n, cursorY);
			break;
		case 'E':
			setCursorPosition(0, Math.min(bottom, cursorY + n));
			break;
		case 'F':
			setCursorPosition(0, Math.max(top, cursorY - n));
			break;
		case 'G':
		case '`':
			setCursorPosition(n - 1, cursorY);
			break;
		case 'd':
			setCursorPosition(cursorX, n - 1);
			break;
		case 'H':
		case 'f':
			// Positions are 1-based on the wire: ESC[5;10H gives row 4, column 9, which
			// setCursorPosition clamps to the screen.
			setCursorPosition(arg(1, 1) - 1, n - 1);
			break;
		case 'J':
			// Mode 0 erases from the cursor to the end, 1 from the start through the cursor, and
			// any other value the whole screen.
			if (params[0] == 0) {
				deleteArea(cursorX, cursorY, width - cursorX, 1, blank());
				deleteArea(0, cursorY + 1, width, height, blank());
			} else if (params[0] == 1) {
				deleteArea(0, 0, width, cursorY, blank());
				deleteArea(0, cursorY, cursorX + 1, 1, blank());
			} else
				deleteArea(0, 0, width, height, blank());
			break;
		case 'K':
			if (params[0] == 0)
				deleteArea(cursorX, cursorY, width - cursorX, 1, blank());
			else if (params[0] == 1)
				deleteArea(0, cursorY, cursorX + 1, 1, blank());
			else
				deleteArea(0, cursorY, width, 1, blank());
			break;
		case 'L':
		case 'M':
			// Only acts inside the scroll region, on the rows from the cursor down to the bottom
			// margin.
			if (cursorY >= topMargin && cursorY <= bottomMargin)
				scroll(cursorY, bottomMargin, c == 'L' ? -n : n, blank());
			break;
		case 'S':
			scroll(topMargin, bottomMargin, n, blank());
			break;
		case 'T':
			scroll(topMargin, bottomMargin, -n, blank());
			break;
		case '@':
			shiftRow(cursorY, cursorX, n, blank());
			break;
		case 'P':
			shiftRow(cursorY, cursorX, -n, blank());
			break;
		case 'X':
			deleteArea(cursorX, cursorY, n, 1, blank());
			break;
		case 'm':
			sgr();
			break;
		case 'r':
			// ESC[r sets the whole screen (t = 0, b = height - 1); on 24 rows ESC[2;30r clamps b
			// to 23, and ESC[5;3r is ignored.
			int t = arg(0, 1) - 1, b = Math.min(arg(1, height), height) - 1;
			if (t < b) {
				topMargin = t;
				bottomMargin = b;
				setCursorPosition(0, 0);
			}
			break;
		case 's':
			escape('7');
			break;
		case 'u':
			escape('8');
			break;
		case 'h':
		case 'l':
			for (int i = 0; i <= nparams; i++)
				mode(params[i], c == 'h');
			break;
		case 'n':
			// 5 replies OK; 6 replies with the 1-based cursor position, e.g. ESC[3;10R.
			if (csiPrivate == 0 && params[0] == 5)
				reply("\u001b[0n".getBytes());
			else if (csiPrivate == 0 && params[0] == 6)
				reply(("\u001b[" + (cursorY + 1) + ";" + (cursorX + 1) + "R").getBytes());
			break;
		case 'c':
			// ESC[>c carries a private marker and gets no reply.
			if (csiPrivate == 0 && params[0] == 0)
				reply("\u001b[?1;2c".getBytes());
			break;
		}
	}

	private void mode(int m, boolean set) {
		if (csiPrivate == '?') {
			if (m == 1)
				cursorKeysApp = set;
			else if (m == 7)
				autowrap = set;
			else if (m == 25)
				showcursor = set;
		} else if (csiPrivate == 0 && m == 4)
			insertmode = set;
	}

	/**
	 * Parameters apply in order: ESC[0;1;31m resets, then sets bold, then sets foreground (1 + 1)
	 * << 5.
	 */
	private void sgr() {
		for (int i = 0; i <= nparams; i++) {
			int p = params[i];
			if (p == 0)
				attributes = 0;
			else if (p == 1)
				attributes |= BOLD;
			else if (p == 4)
				attributes |= UNDERLINE;
			else if (p == 5)
				attributes |= BLINK;
			else if (p == 7)
				attributes |= INVERT;
			else if (p == 8)
				attributes |= INVISIBLE;
			else if (p == 22)
				attributes &= ~BOLD;
			else if (p == 24)
				attributes &= ~UNDERLINE;
			else if (p == 25)
				attributes &= ~BLINK;
			else if (p == 27)
				attributes &= ~INVERT;
			else if (p == 28)
				attributes &= ~INVISIBLE;
			else if (p >= 30 && p <= 37)
				attributes = (attributes & ~COLOR_FG) | ((p - 30 + 1) << COLOR_FG_SHIFT);
			else if (p == 39)
				attributes &= ~COLOR_FG;
			else if (p >= 40 && p <= 47)
				attributes = (attributes & ~COLOR_BG) | ((p - 40 + 1) << COLOR_BG_SHIFT);
			else if (p == 49)
				attributes &= ~COLOR_BG;
			else if (p == 38 || p == 48)
				// 256-colour and RGB forms are not kept: skip their arguments
				i += i < nparams && params[i + 1] == 5 ? 2 : 4;
		}
	}

	/** Non-printing keys, as the service numbers them: arrows, TAB, ENTER, ESCAPE. */
	public void keyPressed(int keyCode, char keyChar, int modifiers) {
		String s = null;
		switch (keyCode) {
		case KEY_UP:
			// Application cursor mode (ESC[?1h) sends ESC O plus a letter, normal mode sends ESC [
			// plus a letter.
			s = cursorKeysApp ? "\u001bOA" : "\u001b[A";
			break;
		case KEY_DOWN:
			s = cursorKeysApp ? "\u001bOB" : "\u001b[B";
			break;
		case KEY_RIGHT:
			s = cursorKeysApp ? "\u001bOC" : "\u001b[C";
			break;
		case KEY_LEFT:
			s = cursorKeysApp ? "\u001bOD" : "\u001b[D";
			break;
		case KEY_ENTER:
			s = "\r";
			break;
		case KEY_ESCAPE:
			s = "\u001b";
			break;
		case KEY_TAB:
			s = "\t";
			break;
		}
		if (s != null)
			write(s.getBytes());
	}

	/** A typed key: ENTER and ESCAPE by their numbers, else the char in the screen's encoding. */
	public void keyTyped(int keyCode, char keyChar, int modifiers) {
		// Routed through keyPressed, so CR or ESC is sent whatever keyChar holds.
		if (keyCode == KEY_ENTER || keyCode == KEY_ESCAPE) {
			keyPressed(keyCode, keyChar, modifiers);
			return;
		}
		try {
			// A null or empty encoding falls back to Big5.
			write(String.valueOf(keyChar).getBytes(encoding == null || encoding.length() == 0 ? "Big5" : encoding));
		} catch (UnsupportedEncodingException e) {
			// Sends only the low byte of the char.
			write(new byte[] { (byte) keyChar });
		}
	}
}
