package de.welvalor.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import de.welvalor.jta.Wrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.Security;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * JTA Wrapper that runs an interactive SSH-2 shell through the JSch library.
 */
public class Ssh2Wrapper extends Wrapper {

	/**
	 * One JSch instance is shared by every wrapper in the process.
	 */
	private static final JSch jsch = new JSch();
	private String username = null, password = null, identity = null;
	private boolean written = false;
	private byte[] pending;
	private int pendingOffset;
	private ChannelShell shell = null;
	private volatile boolean connected = false;
	private Channel channel;
	protected Session session_;
	private String host;
	private int port;
	protected LoginUserInfo userInfo_;

	public Ssh2Wrapper(String username, String password, String host, int port) throws IOException {
		super();
		this.host = host;
		this.port = port;
		userInfo_ = new LoginUserInfo(username, password, null);
		// setLogger is static, so this replaces the logger for all JSch sessions.
		JSch.setLogger(new JSchLogger());
		try {
			// connect wraps JSch failures in RuntimeException; either kind triggers this cleanup.
			connect();
		} catch (IOException | RuntimeException e) {
			System.err.println("SshWrapper2: " + e);
			disconnect();
			throw e;
		}
	}
	private void connect() throws IOException {
		if (connected) {
			throw new IllegalStateException();
		}
		try{
			// The provider goes last, so the platform's own stay preferred. The JDK ignores the add
			// when a provider of that name is already installed, so repeated connects add nothing.
			Security.addProvider(new BouncyCastleProvider());
			session_ = jsch.getSession(userInfo_.getUsername(), host, port);
			session_.setUserInfo(userInfo_);
			// A timeout of 0 lets socket reads wait without limit.
			session_.setTimeout(0);
			session_.connect();
			channel = session_.openChannel("shell");
			shell = (ChannelShell)channel;
			try {
				in = channel.getInputStream();
				out = channel.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			channel.connect();

		} catch(JSchException e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Set only after the channel is up; read() polls this volatile flag from another thread.
		connected = true;
	}

	@Override
	public void disconnect() throws IOException {
		// Read into a local once, so the null check and the close use the same reference.
		Socket socket = this.socket;
		if(socket != null) {
			socket.close();
		}
		offline();
	}

	/* (non-Javadoc)
	 * @see de.welvalor.jta.Wrapper#flush()
	 */
	@Override
	public void flush() throws IOException {
		if (!connected) {
			return;
		}
		out.flush();
		written = true;
	}

	public boolean isWrited() {
		return written;
	}

	/**
	 * The finally block always clears connected, drops userInfo_ and disconnects channel and
	 * session. This happens even when closing a stream fails and the failure is rethrown as
	 * RuntimeException.
	 */
	public void offline() {
		try {
			InputStream in = this.in;
			if(in != null) {
				in.close();
			}
			OutputStream out = this.out;
			if(out != null) {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			connected = false;
			userInfo_ = null;
			if(channel != null) {
				channel.disconnect();
			}
			if(session_ != null) {
				session_.disconnect();
			}
		}
	}

	/* (non-Javadoc)
	 * @see de.welvalor.jta.Wrapper#read(byte[])
	 */
	@Override
	public int read(byte[] buf) throws IOException {
		// Blocks, polling every 100 ms, until connect has finished or offline has closed the
		// channel; an interrupt ends the wait with an InterruptedIOException.
		while (!connected && (channel == null || channel.isConnected())) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw new InterruptedIOException();
			}
		}
		// -1 signals end of stream to the caller once the channel has closed.
		if(!channel.isConnected()) {
			return -1;
		}
		// Bytes left over from an earlier call are returned before touching the stream, at most
		// buf.length at a time.
		if (pending != null) {
			/* is there anything which is already read from the connection? we can return it fast! */
			int max = (pending.length - pendingOffset <= buf.length ?
				   pending.length - pendingOffset : buf.length);

			/* copy the data into the small array and return it */
			System.arraycopy(pending, pendingOffset, buf, 0, max);
			if (pendingOffset + max < pending.length)
				pendingOffset += max;
			else
				pending = null;
			return max;
		}

		int capacity = buf.length;

		// Assume, nothing is to be read...
		int avail = in.available();
		if (avail > 0) {
			int max = (avail <= capacity ? avail : capacity);
			int read = in.read(buf, 0, max);
			/* copy the data into the small array and return it */
			byte [] dest = new byte[read];
			System.arraycopy(buf, 0, dest, 0, read);
			pendingOffset = 0;
			pending = dest;

			if (pending.length <= 0) {
				return 0;
			}

			avail = (pending.length > buf.length ? buf.length : pending.length);
			System.arraycopy(pending, 0, buf, 0, avail);
			pendingOffset = avail;

			if (pendingOffset == pending.length) {
				pending = null;
				pendingOffset = 0;
			}
		}
		return avail;
	}

	@Override
	public String send(String txt) throws IOException {
		// Every \n, including the appended one, becomes \r, so "ls" goes out as "ls\r".
		byte []b = (txt + "\n").getBytes();
		for (int i = 0; i < b.length; i++) {
			if (b[i] == '\n')
				b[i] = '\r';
		}
		write(b);
		return null;
	}

	/**
	 * sets new window size.
	 */
	public void setWindowSize(int width, int height) {
		if (channel != null && channel.isConnected() && shell != null) {
			// Width and height are in characters; the pixel size is fixed at 640x480.
			shell.setPtySize(width, height, 640, 480);
		}
	}

	@Override
	public void write(byte[] array) throws IOException {
		// Writes made while not connected are dropped without error.
		if (!connected) {
			return;
		}
		// The caller's array is changed in place.
		for (int i = 0; i < array.length; i++) {
			if (array[i] == '\n')
				array[i] = '\r';
		}
		try {
			out.write(array);
			out.flush();
		} catch(Exception e){
			offline();
			throw new IOException();
		}
		/* write is ok, otherwise exception is throwed */
		written = true;
	}

	@Override
	public String send(byte[] array) throws IOException {
		write(array);
		return null;
	}

	@Override
	public void write(char c) throws IOException {
		if (!connected) {
			return;
		}
		try {
			// OutputStream.write(int) sends only the low 8 bits of the char.
			out.write(c);
			out.flush();
		} catch(Exception e){
			offline();
			throw new IOException();
		}
		/* write is ok, otherwise exception is throwed */
		written = true;
	}

	@Override
	public void write(int c) throws IOException {
		if (!connected) {
			return;
		}
		try {
			out.write(c);
			out.flush();
		} catch(Exception e){
			offline();
			throw new IOException();
		}
		/* write is ok, otherwise exception is throwed */
		written = true;
	}

}
