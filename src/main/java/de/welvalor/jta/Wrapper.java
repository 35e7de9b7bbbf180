package de.welvalor.jta;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import de.welvalor.telnet.ScriptHandler;

/**
 * The base of a connection: a socket's (or a channel's) streams, raw writes, and reads that wait
 * for a prompt.
 */
public class Wrapper {

	protected InputStream in;
	protected OutputStream out;
	protected Socket socket;
	protected String host;
	protected String prompt;

	public void connect(String host, int port) throws Exception {
		this.host = host;
		socket = new Socket(host, port);
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	public void disconnect() throws IOException {
		if (socket != null)
			socket.close();
	}

	public void flush() throws IOException {
		out.flush();
	}

	public int read(byte[] b) throws IOException {
		return in.read(b);
	}

	public void write(byte[] b) throws IOException {
		out.write(b);
	}

	public void write(char c) throws IOException {
		write((int) c);
	}

	public void write(int b) throws IOException {
		out.write(b);
	}

	public String send(String cmd) throws IOException {
		return send(cmd.getBytes());
	}

	public String send(byte[] cmd) throws IOException {
		write(cmd);
		return prompt != null ? waitfor(prompt) : null;
	}

	public String getPrompt() {
		return prompt;
	}

	/** Reads until match has gone by and returns what was read (as ISO-8859-1); null at the end. */
	public String waitfor(String match) throws IOException {
		ScriptHandler script = new ScriptHandler();
		script.setup(match);
		StringBuilder got = new StringBuilder();
		byte[] b = new byte[1024];
		while (true) {
			int n = read(b);
			if (n < 0)
				return null;
			got.append(new String(b, 0, n, "ISO-8859-1"));
			if (script.match(b, n))
				return got.toString();
		}
	}
}
