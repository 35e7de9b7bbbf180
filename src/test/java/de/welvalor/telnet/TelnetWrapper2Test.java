/*
 * Runs TelnetWrapper2 under Robolectric against a plain ServerSocket on loopback. The server sends
 * option negotiations mixed with data. The test then checks the data read back, the exact replies
 * and the NAWS update sent by setWindowSize. Last, it checks what waitfor returns and that read
 * reports end of stream after the socket closes.
 */
package de.welvalor.telnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alvonor.touchPTT.TerminalView;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelnetWrapper2Test {

	/**
	 * Strings become ISO-8859-1 bytes and Integers become single bytes, so 255 gives an IAC byte.
	 */
	private static byte[] bytes(Object... v) throws Exception {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		for (Object o : v)
			b.write(o instanceof String ? ((String) o).getBytes("ISO-8859-1") : new byte[] { (byte) (int) (Integer) o });
		return b.toByteArray();
	}

	@Test
	public void negotiatesAndReads() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			TelnetWrapper2 tw = new TelnetWrapper2();
			tw.connect("127.0.0.1", ss.getLocalPort());
			Socket s = ss.accept();
			s.setSoTimeout(5000);
			// DO TTYPE, SB TTYPE SEND, DO NAWS, WILL ECHO, DO 99 (unknown), data A IAC IAC B
			s.getOutputStream().write(bytes(255, 253, 24, 255, 250, 24, 1, 255, 240, 255, 253, 31, 255, 251, 1,
					255, 253, 99, "A", 255, 255, "B"));
			byte[] buf = new byte[100];
			String data = "";
			// Negotiation bytes are consumed by the wrapper and IAC IAC becomes one 0xFF, so three
			// data characters are expected.
			while (data.length() < 3)
				data += new String(buf, 0, tw.read(buf), "ISO-8859-1");
			assertEquals("A\u00ffB", data);
			tw.setWindowSize(80, 30);
			int w = TerminalView.TERM_WIDTH, h = TerminalView.TERM_HEIGHT;
			// Expected replies in order: WILL TTYPE; SB TTYPE IS "vt320" SE; WILL NAWS; SB NAWS
			// with the TerminalView size as 16-bit big-endian width and height; DO ECHO; WONT 99;
			// then the 80x30 SB NAWS from setWindowSize.
			byte[] expected = bytes(255, 251, 24, 255, 250, 24, 0, "vt320", 255, 240, 255, 251, 31,
					255, 250, 31, w >> 8, w & 0xff, h >> 8, h & 0xff, 255, 240, 255, 253, 1, 255, 252, 99,
					255, 250, 31, 0, 80, 0, 30, 255, 240);
			byte[] got = new byte[expected.length];
			// readFully blocks until every expected byte arrives, or the 5 s socket timeout fails
			// the test.
			new DataInputStream(s.getInputStream()).readFully(got);
			assertArrayEquals(expected, got);
			s.getOutputStream().write("xaaab".getBytes()); // a partial "aa" broken by an "a" that starts "aab" again
			s.close();
			// waitfor returns all the text read up to and including the match, so the leading x is
			// kept.
			assertEquals("xaaab", tw.waitfor("aab"));
			assertEquals(-1, tw.read(buf));
			tw.disconnect();
		}
	}
}
