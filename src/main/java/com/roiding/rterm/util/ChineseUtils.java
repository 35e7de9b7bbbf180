package com.roiding.rterm.util;

import android.content.res.Resources;

import java.nio.charset.Charset;

/**
 * Turns terminal cells back into text. A cell holds one byte of the host's encoding (0-255), or a
 * character of its own above 255 (the app's own messages put into the screen).
 */
public class ChineseUtils {

	/**
	 * Decodes the cells with the encoding; an empty or unknown encoding is taken as Big5. Bytes
	 * that don't form a character (a lone lead byte at either end) become U+FFFD.
	 */
	public static String decode(char[] cells, String encoding, Resources res) {
		Charset charset = charset(encoding);
		StringBuilder text = new StringBuilder();
		byte[] bytes = new byte[cells.length];
		int n = 0;
		for (char c : cells) {
			if (c > 0xff) {
				text.append(new String(bytes, 0, n, charset)).append(c);
				n = 0;
			} else {
				bytes[n++] = (byte) c;
			}
		}
		return text.append(new String(bytes, 0, n, charset)).toString();
	}

	public static Charset charset(String encoding) {
		try {
			return Charset.forName(encoding);
		} catch (Exception e) {
			return Charset.forName("Big5");
		}
	}
}
