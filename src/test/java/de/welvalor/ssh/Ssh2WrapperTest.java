/*
 * Starts an Apache SSHD server on a free loopback port and runs Ssh2Wrapper against it. The
 * server's password check accepts only user "bbs" with an empty password, and its shell is the
 * Shell class below. The test reads the shell's Big5 banner, writes a line, and collects the echo
 * until the stream ends. It then checks that read gives -1 after disconnect. Finally it removes
 * the channel factories, expects the constructor to throw, and waits until the server reports no
 * active sessions.
 */
package de.welvalor.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.Test;

public class Ssh2WrapperTest {

	/** A shell that shows a Big5 line, reads a line up to CR, echoes it and exits. */
	static class Shell implements Command {
		InputStream in;
		OutputStream out;
		ExitCallback exit;

		public void setInputStream(InputStream in) { this.in = in; }
		public void setOutputStream(OutputStream out) { this.out = out; }
		public void setErrorStream(OutputStream err) { }
		public void setExitCallback(ExitCallback exit) { this.exit = exit; }
		public void destroy(ChannelSession channel) { }

		/**
		 * start has to return at once, so the exchange runs on its own thread. exit.onExit(0) runs
		 * even after an IOException, which ends the channel so the client's second read loop can
		 * see end of stream.
		 */
		public void start(ChannelSession channel, Environment env) {
			new Thread(() -> {
				try {
					out.write("\u001b[1;33m\u00ac\u00dd\u00aa\u004f\r\n".getBytes("ISO-8859-1"));
					out.flush();
					StringBuilder line = new StringBuilder();
					// Reading stops at CR or at end of stream (-1), so the CR is not part of the
					// echoed text.
					for (int c; (c = in.read()) != '\r' && c >= 0;)
						line.append((char) c);
					out.write(("got " + line + "\r\n").getBytes("ISO-8859-1"));
					out.flush();
				} catch (IOException e) {
				}
				exit.onExit(0);
			}).start();
		}
	}

	@Test(timeout = 60000)
	public void passwordLoginReadsAndWrites() throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the server choose a free port; getPort() returns the bound one after start.
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, pass, session) -> "bbs".equals(user) && "".equals(pass));
		sshd.setShellFactory(channel -> new Shell());
		sshd.start();
		try {
			Ssh2Wrapper ssh = new Ssh2Wrapper("bbs", "", "127.0.0.1", sshd.getPort());
			byte[] buf = new byte[64];
			String got = "";
			long end = System.currentTimeMillis() + 30000;
			// n holds the clamped read result, so this loop never sees -1. It stops only on the
			// banner's trailing CRLF or at the 30 s deadline; reads of 0 bytes add nothing.
			for (int n = 0; n >= 0 && !got.endsWith("\r\n") && System.currentTimeMillis() < end; Thread.sleep(20))
				got += new String(buf, 0, n = Math.max(0, ssh.read(buf)), "ISO-8859-1");
			assertEquals("\u001b[1;33m\u00ac\u00dd\u00aa\u004f\r\n", got);
			ssh.write("hi\r".getBytes());
			got = "";
			// Here n takes the raw read result, so the loop runs until the shell exits and the
			// stream ends with -1. The deadline set before the first loop still bounds it.
			for (int n = 0; n >= 0 && System.currentTimeMillis() < end; Thread.sleep(20))
				got += new String(buf, 0, Math.max(0, n = ssh.read(buf)), "ISO-8859-1");
			assertEquals("got hi\r\n", got);
			ssh.disconnect();
			assertEquals(-1, ssh.read(buf));
			sshd.setChannelFactories(java.util.Collections.emptyList()); // logs in, but no channel opens
			try {
				// Login works but the shell channel cannot open, so the constructor must throw a
				// RuntimeException.
				new Ssh2Wrapper("bbs", "", "127.0.0.1", sshd.getPort());
				fail();
			} catch (RuntimeException e) {
			}
			// The server closes sessions asynchronously, so poll for up to 5 s to check that the
			// failed attempt left no session open.
			for (end = System.currentTimeMillis() + 5000; !sshd.getActiveSessions().isEmpty() && System.currentTimeMillis() < end;)
				Thread.sleep(20);
			assertEquals(0, sshd.getActiveSessions().size());
		} finally {
			sshd.stop(true);
		}
	}
}
