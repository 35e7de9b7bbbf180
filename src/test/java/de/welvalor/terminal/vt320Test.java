/*
 * Drives vt320 through putString and checks its character and attribute arrays, its cursor
 * position and the bytes it writes back. The anonymous subclass redirects write into sent. The
 * tests cover Big5 text mixed with SGR colours, and how bytes 0x80-0x9F are read in each encoding.
 * They also cover cursor moves, erasing, scroll regions and insert/delete, and finally status
 * replies and key sequences.
 */
package de.welvalor.terminal;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class vt320Test {

	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	private final vt320 vt = new vt320(80, 24) {
		@Override
		public void write(byte[] b) {
			sent.write(b, 0, b.length);
		}
	};

	/**
	 * Colour fields store the colour number plus one, so 0 means default. SGR 33 is read back here
	 * as 3.
	 */
	private static int fg(int a) {
		return ((a & VDUBuffer.COLOR_FG) >> VDUBuffer.COLOR_FG_SHIFT) - 1;
	}

	private static int bg(int a) {
		return ((a & VDUBuffer.COLOR_BG) >> VDUBuffer.COLOR_BG_SHIFT) - 1;
	}

	private String row(int l) {
		return new String(vt.charArray[l]).trim();
	}

	@Test
	public void big5ScreenWithColours() {
		// 看 = AC DD, 板 = AA 4F; the second is two-coloured: lead byte, SGR, trail byte.
		vt.putString("\u001b[2J\u001b[H\u001b[1;33;44m\u00ac\u00dd\u00aa\u001b[31m\u004f\u001b[;m!"
				+ "\u001b[3;5H\u009b\u0041\u0085\u00a4", "Big5");
		assertEquals("\u00ac\u00dd\u00aa\u004f!", row(0));
		int a = vt.charAttributes[0][0];
		// The low five bits hold style flags, and SGR 1 sets only BOLD among them.
		assertEquals(VDUBuffer.BOLD, a & 0x1f);
		assertEquals(3, fg(a));
		assertEquals(4, bg(a));
		// Both bytes of the first character share one attribute. The trail byte in cell 3 comes
		// after SGR 31, so it has foreground 1 and keeps background 4.
		assertEquals(a, vt.charAttributes[0][2]);
		assertEquals(1, fg(vt.charAttributes[0][3]));
		assertEquals(4, bg(vt.charAttributes[0][3]));
		// ESC[;m resets all attributes, so the "!" cell is 0.
		assertEquals(0, vt.charAttributes[0][4]);
		// UAO lead bytes 0x81-0x9F are text in Big5, not CSI or NEL
		assertEquals("\u009bA\u0085\u00a4", row(2));
		// ESC[3;5H puts the cursor at zero-based row 2, column 4, and the four text bytes move it
		// to column 8.
		assertEquals(8, vt.getCursorColumn());
		assertEquals(2, vt.getCursorRow());
		// in a one-byte encoding 0x9B is CSI
		vt.putString("\u009b2J\u009b7mx", "ISO-8859-1");
		assertEquals("x", row(2));
		assertEquals(VDUBuffer.INVERT, vt.charAttributes[2][8]);
	}

	@Test
	public void cursorEraseScrollRegionInsertDelete() {
		vt.putString("L0\r\nL1\r\nL2\r\nL3\r\nL4", "Big5");
		// The region covers rows 1-3 (zero-based). A LF on its last row scrolls only that region,
		// so L1 drops out and L4 below stays put.
		vt.putString("\u001b[2;4r\u001b[4;1H\n", "Big5");
		assertEquals("L0,L2,L3,,L4", row(0) + "," + row(1) + "," + row(2) + "," + row(3) + "," + row(4));
		// ESC M at the region top scrolls the region down: a blank line enters at row 1 and the
		// blank at row 3 falls off.
		vt.putString("\u001b[2;1H\u001bM", "Big5");
		assertEquals("L0,,L2,L3,L4", row(0) + "," + row(1) + "," + row(2) + "," + row(3) + "," + row(4));
		vt.putString("\u001b[2;1H\u001b[M\u001b[3;1H\u001b[L", "Big5");
		assertEquals("L0,L2,,L3,L4", row(0) + "," + row(1) + "," + row(2) + "," + row(3) + "," + row(4));
		// On row 0, three blanks are inserted and one character deleted, leaving two leading
		// spaces. ESC[K at column 1 of row 4 cuts L4 to L, and ESC[1K clears row 1 through column
		// 1.
		vt.putString("\u001b[1;1H\u001b[3@\u001b[P\u001b[5;2H\u001b[K\u001b[2;2H\u001b[1K", "Big5");
		assertEquals("  L0,,,L3,L", new String(vt.charArray[0]).replaceAll(" +$", "") + "," + row(1) + ","
				+ row(2) + "," + row(3) + "," + row(4));
		vt.putString("\u001b[10;10H\u001b7\u001b[2A\u001b[3C\u001b[D", "Big5");
		// The cursor is saved at (9,9); up 2 gives row 7, and right 3 then left 1 gives column 11.
		assertEquals("7,11", vt.getCursorRow() + "," + vt.getCursorColumn());
		// ESC 8 restores the cursor and ESC[r resets the region to the full screen. From column
		// 78, "ab" fills the last row, and "c" wraps and scrolls, so "ab" moves up to row 22.
		vt.putString("\u001b8\u001b[r\u001b[24;79Habc", "Big5");
		assertEquals("ab", row(22));
		assertEquals("c", row(23));
		vt.putString("\u001b[2J", "Big5");
		assertEquals("", row(0));
		// arrays replaced by others of another size are fit to the screen again
		vt.charArray = new char[30][90];
		vt.charAttributes = new int[30][90];
		// The 30x90 arrays are fitted back to 80x24, so row 24, column 80 lands at index (79,23).
		vt.putString("\u001b[24;80Hz", "Big5");
		assertEquals('z', vt.getChar(79, 23));
	}

	@Test
	public void repliesAndKeys() {
		vt.putString("\u001b[5;7H\u001b[6n\u001b[c\u001b[?25l", "Big5");
		// The DSR reply gives the 1-based row and column set by ESC[5;7H.
		assertEquals("\u001b[5;7R\u001b[?1;2c", sent.toString());
		assertEquals(false, vt.isCursorVisible());
		sent.reset();
		vt.keyPressed(vt320.KEY_UP, ' ', 0);
		vt.putString("\u001b[?1h", "Big5");
		vt.keyPressed(vt320.KEY_RIGHT, ' ', 0);
		vt.keyPressed(vt320.KEY_TAB, ' ', 0);
		vt.keyTyped(vt320.KEY_ENTER, ' ', 0);
		vt.keyTyped('+', ' ', 0);
		// KEY_UP sends ESC [ A in normal mode; after ?1h, KEY_RIGHT sends ESC O C. Tab and Enter
		// send \t and \r.
		assertEquals("\u001b[A\u001bOC\t\r\u001b", sent.toString());
	}
}
