/*
 * Stand-in for a Big5 BBS (a local test server, not part of the app), for the start command and the tests.
 * Listens on 127.0.0.1 for Telnet (and SSH through the served Apache MINA sshd-core): speaks first with option
 * negotiation, shows Big5 screens with ANSI colours, the login prompts the app's auto-login waits for (their
 * texts come from the caller, i.e. the app's string resources adv_autologin_script_* and
 * adv_homepage_Article_*), a main menu, a board and an article with links. Logs every byte it receives and the
 * negotiation it sees (events), and stops by itself after its lifetime or when idle.
 *
 * Keys: menu  Enter/Right -> board, g -> goodbye and close; board  Enter/Right -> article, Left/q -> menu,
 * Q -> article URL; article  Left/q -> board, Q -> article URL; Ctrl-L redraws (with the last window size).
 */
package stub.bbs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.Signal;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class BbsServer implements Closeable {

	static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240, EOR = 239;
	static final int BINARY = 0, ECHO = 1, SGA = 3, TTYPE = 24, NAWS = 31, UNKNOWN = 99;
	static final Charset BIG5 = Charset.forName("Big5");
	/** Shown on the welcome screen; callers look for it on the app's screen. */
	public static final String TITLE = "本機測試站";
	public static final String BOARD = "Test";

	private final Function<String, String> text;
	private final String[] links;
	/** Accept and send nothing (the app's first-data timeout). */
	public volatile boolean silent;
	/** Ask the duplicate-login question after the password. */
	public volatile boolean duplicate;
	/** When set, SSH logins must give this password. */
	public volatile String sshPass;
	/** Negotiation and session events: "connect", "ttype vt320", "will 31", "wont 99", "naws 80x24", ... */
	public final List<String> events = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final List<Closeable> open = new CopyOnWriteArrayList<>();
	private final ServerSocket server;
	private SshServer sshd;
	private volatile long lastActivity = System.currentTimeMillis();

	/**
	 * @param port 0 for an ephemeral port
	 * @param text the app's string resource text for a resource name (adv_autologin_script_name, ...)
	 * @param lifetimeMs the server closes itself after this time, or after a quarter of it without a client
	 * @param links the URLs shown in the article (the first one ending in html is the article URL)
	 */
	public BbsServer(int port, Function<String, String> text, long lifetimeMs, String... links) throws IOException {
		this.text = text;
		this.links = links;
		server = new ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					lastActivity = System.currentTimeMillis();
					open.add(s);
					s.setTcpNoDelay(true);
					Session session = new Session(s.getInputStream(), s.getOutputStream(), s, true);
					daemon(session);
				}
			} catch (IOException e) {
			}
		});
		final long start = System.currentTimeMillis();
		daemon(() -> {
			while (!server.isClosed()) {
				long now = System.currentTimeMillis();
				if (now - start > lifetimeMs || (open.isEmpty() && now - lastActivity > lifetimeMs / 4)) {
					close();
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
		});
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Starts the SSH side (password auth, a shell that runs the same screens); returns its port. */
	public synchronized int startSsh() throws IOException {
		if (sshd == null) {
			sshd = SshServer.setUpDefaultServer();
			sshd.setHost("127.0.0.1");
			sshd.setPort(0);
			sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
			sshd.setPasswordAuthenticator((user, pass, s) -> {
				events.add("ssh " + user + ":" + pass);
				return sshPass == null || sshPass.equals(pass);
			});
			sshd.setShellFactory(channel -> new Shell());
			sshd.start();
		}
		return sshd.getPort();
	}

	/** Every byte received so far (Telnet negotiation included), one char per byte. */
	public String received() {
		synchronized (received) {
			return new String(received.toByteArray(), Charset.forName("ISO-8859-1"));
		}
	}

	/** Closes every open session from the server side (the client reads end of stream). */
	public void drop() {
		for (Closeable c : open) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
		open.clear();
	}

	@Override
	public void close() {
		try {
			server.close();
		} catch (IOException e) {
		}
		drop();
		try {
			if (sshd != null) {
				sshd.stop(true);
			}
		} catch (IOException e) {
		}
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "stub-bbs");
		t.setDaemon(true);
		t.start();
	}

	static String at(int row, int col) {
		return "\033[" + (row + 1) + ";" + (col + 1) + "H";
	}

	/** The SSH shell: the same screens on the channel's streams. */
	class Shell implements Command {
		InputStream in;
		OutputStream out;
		ExitCallback exit;
		Session session;

		public void setInputStream(InputStream in) {
			this.in = in;
		}

		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		public void setErrorStream(OutputStream err) {
		}

		public void setExitCallback(ExitCallback exit) {
			this.exit = exit;
		}

		public void start(ChannelSession channel, Environment env) {
			Closeable closer = () -> exit.onExit(0);
			session = new Session(in, out, closer, false);
			session.size(env.getEnv().get(Environment.ENV_COLUMNS), env.getEnv().get(Environment.ENV_LINES), "pty");
			env.addSignalListener((c, signal) -> session.size(env.getEnv().get(Environment.ENV_COLUMNS),
					env.getEnv().get(Environment.ENV_LINES), "winch"), Signal.WINCH);
			open.add(closer);
			daemon(session);
		}

		public void destroy(ChannelSession channel) {
		}
	}

	/** One login: reads keys (Telnet commands taken out and answered by the log), draws the screens. */
	class Session implements Runnable {
		final InputStream in;
		final OutputStream out;
		final Closeable closer;
		final boolean telnet;
		volatile int rows = 24;
		String screen = "menu";

		Session(InputStream in, OutputStream out, Closeable closer, boolean telnet) {
			this.in = in;
			this.out = out;
			this.closer = closer;
			this.telnet = telnet;
		}

		void size(String cols, String lines, String what) {
			try {
				rows = Integer.parseInt(lines);
			} catch (Exception e) {
			}
			events.add(what + " " + cols + "x" + lines);
		}

		public void run() {
			events.add("connect");
			try {
				if (silent) {
					while (read() >= 0) {
					}
					return;
				}
				if (telnet) {
					out.write(new byte[] { (byte) IAC, (byte) DO, TTYPE, (byte) IAC, (byte) SB, TTYPE, 1, (byte) IAC,
							(byte) SE, (byte) IAC, (byte) DO, NAWS, (byte) IAC, (byte) WILL, ECHO, (byte) IAC,
							(byte) WILL, SGA, (byte) IAC, (byte) DO, SGA, (byte) IAC, (byte) WILL, BINARY,
							(byte) IAC, (byte) DO, BINARY, (byte) IAC, (byte) DO, UNKNOWN });
				}
				print("\033[H\033[2J" + at(1, 2) + "\033[1;33;44m ★ " + TITLE + "  touchPTT stub BBS ★ \033[m"
						+ at(3, 2) + "\033[32m歡迎光臨\033[;m Big5 / ANSI  \033[5m閃爍\033[m \033[7m反白\033[m"
						+ at(4, 2));
				byte[] two = "雙".getBytes(BIG5); // one Big5 character in two colours: lead, SGR, trail
				write(new byte[] { two[0] });
				print("\033[1;31m");
				write(new byte[] { two[1] });
				print("\033[m色字");
				if (telnet) {
					print(at(5, 2));
					write(new byte[] { (byte) IAC, (byte) IAC, (byte) IAC, (byte) EOR, 8, 27, '[', 'K' }); // 0xFF, erased
				}
				print(at(rows - 4, 0) + text.apply("adv_autologin_script_name") + " ");
				String user = line(true);
				print(at(rows - 3, 0) + text.apply("adv_autologin_script_pass") + " ");
				String pass = line(false);
				events.add("login " + user + ":" + pass);
				if (duplicate) {
					print(at(rows - 2, 0) + text.apply("adv_autologin_script_duplicate") + " ");
					events.add("duplicate " + line(true));
				}
				print("\033[H\033[2J" + at(rows / 2, 20) + "\033[1;36m" + user + " 你好\033[m" + at(rows - 1, 0)
						+ "\033[1;37;44m" + text.apply("adv_autologin_script_anykey") + "\033[m");
				key();
				draw();
				for (int k; (k = key()) >= 0;) {
					if (k == 12) {
					} else if (screen.equals("menu") && (k == '\r' || k == 'C' + 1000)) {
						screen = "board";
					} else if (screen.equals("menu") && k == 'g') {
						print("\033[H\033[2J" + at(rows / 2, 20) + text.apply("adv_autologin_script_goodbye"));
						Thread.sleep(1000);
						break;
					} else if (screen.equals("board") && (k == '\r' || k == 'C' + 1000)) {
						screen = "article";
					} else if (screen.equals("board") && (k == 'q' || k == 'D' + 1000)) {
						screen = "menu";
					} else if (screen.equals("article") && (k == 'q' || k == 'D' + 1000)) {
						screen = "board";
					} else if (!screen.equals("menu") && k == 'Q') {
						String url = "本看板目前不提供文章網址";
						for (String l : links) {
							if (l.endsWith("html")) {
								url = "文章網址: " + l;
								break;
							}
						}
						print(at(screen.equals("board") ? 6 : rows - 4, 0) + "\033[K\033[1;33m" + url + "\033[m");
						continue;
					} else {
						continue;
					}
					draw();
				}
			} catch (Exception e) {
			} finally {
				events.add("close");
				open.remove(closer);
				try {
					closer.close();
				} catch (IOException e) {
				}
			}
		}

		void draw() throws IOException {
			StringBuilder s = new StringBuilder("\033[H\033[2J");
			if (screen.equals("menu")) {
				s.append(at(0, 0)).append("\033[1;37;44m  " + TITLE + "  \033[m");
				s.append(at(4, 20)).append("(B)oards  \033[1;33m→\033[m 看板列表");
				s.append(at(5, 20)).append("(G)oodbye 離開");
				s.append(at(rows - 1, 0)).append("\033[1;37;44m" + text.apply("adv_autologin_script_stopscript") + "\033[m");
			} else if (screen.equals("board")) {
				s.append("\033[1;37;44m【板主:sysop】        看板《" + BOARD + "》\033[m");
				s.append(at(2, 0)).append("\033[30;47m   編號    日 期 作  者       文  章  標  題\033[m");
				s.append(at(3, 0)).append(">    1 + 12/18 sysop        □ [測試] 連結與圖片");
				s.append(at(rows - 1, 0)).append("\033[34;46m 文章選讀 \033[30;47m (y)回應 (←)離開 (→)閱讀 \033[m");
				s.append(at(3, 0));
			} else {
				s.append("\033[34;47m 作者 \033[44;37m sysop (站長)                         \033[34;47m 看板 \033[44;37m " + BOARD + " \033[m");
				s.append(at(1, 0)).append("\033[34;47m 標題 \033[44;37m [測試] 連結與圖片 \033[m");
				s.append(at(2, 0)).append("\033[34;47m 時間 \033[44;37m Fri Dec 18 12:00:00 2026 \033[m");
				s.append(at(3, 0)).append("\033[36m───────────────────────────────────────\033[m");
				s.append(at(5, 0)).append("本文的圖片與網頁:");
				for (int i = 0; i < links.length; i++) {
					s.append(at(7 + i, 0)).append("\033[4;36m" + links[i] + "\033[m");
				}
				String bottom = " 瀏覽 第 1/1 頁 (100%)  目前顯示: 第 01~" + (rows - 1) + " 行 ";
				for (String m : new String[] { "adv_homepage_Article_mode_script", "adv_homepage_Article_bottom_script",
						"adv_homepage_Article_top_script" }) {
					if (!bottom.contains(text.apply(m).trim())) {
						bottom += text.apply(m).trim() + " ";
					}
				}
				s.append(at(rows - 1, 0)).append("\033[34;46m" + bottom + "\033[30;47m (←)離開 \033[m");
			}
			print(s.toString());
		}

		void print(String s) throws IOException {
			write(s.getBytes(BIG5));
		}

		void write(byte[] b) throws IOException {
			out.write(b);
			out.flush();
		}

		/** A line up to CR or LF (echoed when asked; Backspace/DEL erase; other control keys, such as Ctrl-L, are left out). */
		String line(boolean echo) throws IOException {
			ByteArrayOutputStream l = new ByteArrayOutputStream();
			for (int b; (b = read()) >= 0 && b != '\r' && b != '\n';) {
				if (b == 8 || b == 127) {
					if (l.size() > 0) {
						byte[] a = l.toByteArray();
						l.reset();
						l.write(a, 0, a.length - 1);
						if (echo) {
							print("\b \b");
						}
					}
				} else if (b >= ' ') {
					l.write(b);
					if (echo) {
						write(new byte[] { (byte) b });
					}
				}
			}
			return new String(l.toByteArray(), BIG5);
		}

		/** One key: a byte, or 1000 + the final letter of ESC [ x / ESC O x; NUL and LF after CR are skipped. */
		int key() throws IOException {
			int b;
			while ((b = read()) == 0 || b == '\n') {
			}
			if (b == 27 && ((b = read()) == '[' || b == 'O')) {
				return 1000 + read();
			}
			return b;
		}

		/** The next data byte; Telnet commands are logged as events, NAWS sets the rows. */
		int read() throws IOException {
			while (true) {
				int b = raw();
				if (!telnet || b != IAC) {
					return b;
				}
				int c = raw();
				if (c == IAC || c < 0) {
					return c;
				} else if (c >= WILL && c <= DONT) {
					events.add(new String[] { "will", "wont", "do", "dont" }[c - WILL] + " " + raw());
				} else if (c == SB) {
					ByteArrayOutputStream sb = new ByteArrayOutputStream();
					for (int p = 0, d; (d = raw()) >= 0 && !(p == IAC && d == SE); p = d) {
						sb.write(d);
					}
					byte[] a = sb.toByteArray();
					if (a.length >= 5 && a[0] == NAWS) {
						size("" + ((a[1] & 255) << 8 | a[2] & 255), "" + ((a[3] & 255) << 8 | a[4] & 255), "naws");
					} else if (a.length >= 2 && a[0] == TTYPE) {
						events.add("ttype " + new String(a, 2, a.length - 3, BIG5));
					}
				}
			}
		}

		int raw() throws IOException {
			int b = in.read();
			lastActivity = System.currentTimeMillis();
			if (b >= 0) {
				synchronized (received) {
					received.write(b);
				}
			}
			return b;
		}
	}
}
