package de.welvalor.terminal;

/**
 * The screen: one cell a byte, charArray[row][col] and charAttributes[row][col], row 0 at the
 * top, no scrollback.
 *
 * Attribute bits of a cell:
 * <pre>
 *   0x0001 BOLD        0x0002 UNDERLINE   0x0004 INVERT   0x0008 BLINK   0x0010 INVISIBLE
 *   0x01e0 COLOR_FG    foreground: 0 = default, else (ANSI colour index 0-7) + 1, shifted by 5
 *   0x1e00 COLOR_BG    background: 0 = default, else (ANSI colour index 0-7) + 1, shifted by 9
 * </pre>
 * so fg = ((attr &amp; COLOR_FG) &gt;&gt; COLOR_FG_SHIFT) - 1, -1 meaning default.
 */
public class VDUBuffer {

	public final static int NORMAL = 0x00;
	public final static int BOLD = 0x01;
	public final static int UNDERLINE = 0x02;
	public final static int INVERT = 0x04;
	public final static int BLINK = 0x08;
	public final static int INVISIBLE = 0x10;
	public final static int COLOR_FG_SHIFT = 5;
	public final static int COLOR_FG = 0x1e0;
	public final static int COLOR_BG_SHIFT = 9;
	public final static int COLOR_BG = 0x1e00;

	public char[][] charArray;
	public int[][] charAttributes;

	protected int width, height;
	protected int cursorX, cursorY;
	protected boolean showcursor = true;
	/** scroll region, first and last row inclusive */
	protected int topMargin, bottomMargin;
	protected VDUDisplay display;

	public VDUBuffer(int width, int height) {
		setScreenSize(width, height, false);
	}

	public char getChar(int c, int l) {
		return charArray[l][c];
	}

	public int getColumns() {
		return width;
	}

	public int getRows() {
		return height;
	}

	public int getCursorColumn() {
		return cursorX;
	}

	public int getCursorRow() {
		return cursorY;
	}

	public void setCursorPosition(int c, int l) {
		cursorX = Math.max(0, Math.min(c, width - 1));
		cursorY = Math.max(0, Math.min(l, height - 1));
	}

	public boolean isCursorVisible() {
		return showcursor;
	}

	/**
	 * This buffer keeps no scrollback: the screen is all there is, whatever amount is asked.
	 */
	public void setBufferSize(int amount) {
	}

	public void setDisplay(VDUDisplay display) {
		this.display = display;
	}

	/**
	 * Resizes the screen and keeps what fits of its content, counted from the top left (the arrays
	 * may have been replaced by others of any size). The scroll region becomes the whole screen.
	 */
	public void setScreenSize(int w, int h, boolean broadcast) {
		char[][] chars = new char[h][w];
		int[][] attrs = new int[h][w];
		for (int l = 0; l < h; l++) {
			java.util.Arrays.fill(chars[l], ' ');
			if (charArray != null && l < charArray.length && l < charAttributes.length) {
				System.arraycopy(charArray[l], 0, chars[l], 0, Math.min(w, charArray[l].length));
				System.arraycopy(charAttributes[l], 0, attrs[l], 0, Math.min(w, charAttributes[l].length));
			}
		}
		charArray = chars;
		charAttributes = attrs;
		width = w;
		height = h;
		topMargin = 0;
		bottomMargin = h - 1;
		setCursorPosition(cursorX, cursorY);
		if (broadcast && display != null)
			display.redraw();
	}

	/** Fills the rectangle (clipped to the screen) with blanks of attribute a. */
	public void deleteArea(int c, int l, int w, int h, int a) {
		for (int y = Math.max(0, l); y < Math.min(height, l + h); y++)
			for (int x = Math.max(0, c); x < Math.min(width, c + w); x++) {
				charArray[y][x] = ' ';
				charAttributes[y][x] = a;
			}
	}

	/** Moves rows top..bottom (inclusive) up by n (n &lt; 0: down), blanking the rows uncovered. */
	protected void scroll(int top, int bottom, int n, int a) {
		int rows = bottom - top + 1;
		if (n == 0 || rows <= 0)
			return;
		int k = Math.min(Math.abs(n), rows);
		for (int i = 0; i < rows - k; i++) {
			int to = n > 0 ? top + i : bottom - i;
			int from = n > 0 ? to + k : to - k;
			charArray[to] = charArray[from];
			charAttributes[to] = charAttributes[from];
		}
		for (int i = 0; i < k; i++) {
			int y = n > 0 ? bottom - i : top + i;
			charArray[y] = new char[width];
			charAttributes[y] = new int[width];
			deleteArea(0, y, width, 1, a);
		}
	}

	/** Shifts the cells of row l from column c on right by n (n &lt; 0: left), blanking the rest. */
	protected void shiftRow(int l, int c, int n, int a) {
		int k = Math.min(Math.abs(n), width - c);
		if (n > 0) {
			System.arraycopy(charArray[l], c, charArray[l], c + k, width - c - k);
			System.arraycopy(charAttributes[l], c, charAttributes[l], c + k, width - c - k);
			deleteArea(c, l, k, 1, a);
		} else {
			System.arraycopy(charArray[l], c + k, charArray[l], c, width - c - k);
			System.arraycopy(charAttributes[l], c + k, charAttributes[l], c, width - c - k);
			deleteArea(width - k, l, k, 1, a);
		}
	}
}
