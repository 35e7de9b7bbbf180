package de.welvalor.telnet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Telnet (RFC 854) option negotiation between the socket and the terminal. inputfeed queues
 * raw bytes; negotiate answers the commands among them through write and hands back the data:
 * TTYPE (our getTerminalType), NAWS (getWindowSize, and setWindowSize later), ECHO, SGA, BINARY
 * and EOR are taken, every other option refused; IAC IAC is a data byte 0xFF.
 */
public abstract class TelnetProtocolHandler {

	private final static int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250,
			SE = 240, EOR = 239;
	private final static int TELOPT_BINARY = 0, TELOPT_ECHO = 1, TELOPT_SGA = 3, TELOPT_TTYPE = 24,
			TELOPT_EOR = 25, TELOPT_NAWS = 31;
	private final static int TTYPE_IS = 0, TTYPE_SEND = 1;
	private final static int STATE_DATA = 0, STATE_IAC = 1, STATE_OPT = 2, STATE_SB = 3, STATE_SBIAC = 4;

	private byte[] queue = new byte[0];
	private int queueOffset;
	private int state;
	private int verb;
	private ByteArrayOutputStream sb = new ByteArrayOutputStream();
	/** options on at our side (we said WILL) and at theirs (we said DO) */
	private boolean[] will = new boolean[256], doo = new boolean[256];

	public abstract String getTerminalType();

	public abstract Dimension getWindowSize();

	public abstract void write(byte[] b) throws IOException;

	public abstract void notifyEndOfRecord();

	public abstract void setLocalEcho(boolean echo);

	public void reset() {
		queue = new byte[0];
		queueOffset = 0;
		state = STATE_DATA;
		sb.reset();
		will = new boolean[256];
		doo = new boolean[256];
	}

	/** Queues n raw bytes from the socket. */
	public void inputfeed(byte[] b, int n) {
		byte[] q = new byte[queue.length - queueOffset + n];
		System.arraycopy(queue, queueOffset, q, 0, queue.length - queueOffset);
		System.arraycopy(b, 0, q, queue.length - queueOffset, n);
		queue = q;
		queueOffset = 0;
	}

	/**
	 * Works through the queue: returns how many data bytes it put into buf, or -1 when the queue
	 * holds no more data and more input is needed.
	 */
	public int negotiate(byte[] buf) throws IOException {
		int count = 0;
		while (count < buf.length && queueOffset < queue.length) {
			int b = queue[queueOffset++] & 0xff;
			switch (state) {
			case STATE_DATA:
				if (b == IAC)
					state = STATE_IAC;
				else
					buf[count++] = (byte) b;
				break;
			case STATE_IAC:
				state = STATE_DATA;
				if (b == IAC)
					buf[count++] = (byte) b;
				else if (b >= WILL && b <= DONT) {
					verb = b;
					state = STATE_OPT;
				} else if (b == SB) {
					sb.reset();
					state = STATE_SB;
				} else if (b == EOR)
					notifyEndOfRecord();
				break;
			case STATE_OPT:
				state = STATE_DATA;
				option(verb, b);
				break;
			case STATE_SB:
				if (b == IAC)
					state = STATE_SBIAC;
				else
					sb.write(b);
				break;
			case STATE_SBIAC:
				if (b == SE) {
					state = STATE_DATA;
					subnegotiation(sb.toByteArray());
				} else {
					sb.write(b);
					state = STATE_SB;
				}
				break;
			}
		}
		return count > 0 ? count : -1;
	}

	private void option(int verb, int opt) throws IOException {
		boolean ours = opt == TELOPT_BINARY || opt == TELOPT_SGA || opt == TELOPT_TTYPE
				|| opt == TELOPT_EOR || opt == TELOPT_NAWS;
		boolean theirs = opt == TELOPT_BINARY || opt == TELOPT_ECHO || opt == TELOPT_SGA
				|| opt == TELOPT_EOR;
		switch (verb) {
		case DO:
			if (!ours)
				send(WONT, opt);
			else if (!will[opt]) {
				will[opt] = true;
				send(WILL, opt);
				if (opt == TELOPT_NAWS)
					sendNAWS(getWindowSize());
			}
			break;
		case DONT:
			if (will[opt]) {
				will[opt] = false;
				send(WONT, opt);
			}
			break;
		case WILL:
			if (!theirs)
				send(DONT, opt);
			else if (!doo[opt]) {
				doo[opt] = true;
				send(DO, opt);
				if (opt == TELOPT_ECHO)
					setLocalEcho(false);
			}
			break;
		case WONT:
			if (doo[opt]) {
				doo[opt] = false;
				send(DONT, opt);
				if (opt == TELOPT_ECHO)
					setLocalEcho(true);
			}
			break;
		}
	}

	private void subnegotiation(byte[] b) throws IOException {
		if (b.length >= 2 && (b[0] & 0xff) == TELOPT_TTYPE && b[1] == TTYPE_SEND) {
			byte[] type = getTerminalType().getBytes();
			byte[] r = new byte[type.length + 6];
			r[0] = (byte) IAC;
			r[1] = (byte) SB;
			r[2] = (byte) TELOPT_TTYPE;
			r[3] = (byte) TTYPE_IS;
			System.arraycopy(type, 0, r, 4, type.length);
			r[r.length - 2] = (byte) IAC;
			r[r.length - 1] = (byte) SE;
			write(r);
		}
	}

	private void send(int verb, int opt) throws IOException {
		write(new byte[] { (byte) IAC, (byte) verb, (byte) opt });
	}

	private void sendNAWS(Dimension size) throws IOException {
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		r.write(IAC);
		r.write(SB);
		r.write(TELOPT_NAWS);
		for (int v : new int[] { size.width >> 8, size.width, size.height >> 8, size.height }) {
			r.write(v & 0xff);
			if ((v & 0xff) == IAC)
				r.write(IAC);
		}
		r.write(IAC);
		r.write(SE);
		write(r.toByteArray());
	}

	/** Sends the window size, once the host has asked for NAWS. */
	public void setWindowSize(int columns, int rows) throws IOException {
		if (will[TELOPT_NAWS])
			sendNAWS(new Dimension(columns, rows));
	}

	/** Sends data: IAC doubled, and outside BINARY CR as CR NUL and LF as CR LF. */
	public void transpose(byte[] buf) throws IOException {
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		for (byte b : buf) {
			if ((b & 0xff) == IAC)
				r.write(IAC);
			if (b == '\n' && !will[TELOPT_BINARY])
				r.write('\r');
			r.write(b);
			if (b == '\r' && !will[TELOPT_BINARY])
				r.write(0);
		}
		write(r.toByteArray());
	}
}
