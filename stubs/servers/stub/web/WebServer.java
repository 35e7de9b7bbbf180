// Stand-in for the picture and page hosts that BBS articles link to (link preview):
// a small HTTP server on 127.0.0.1 that serves pictures (jpg, png, gif) drawn here, an HTML page
// with an og:image, a redirect, a 304 Not Modified (no Location) and a 404, and counts the
// requests it gets.
package stub.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class WebServer implements AutoCloseable {
	private final HttpServer server;
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

	/** starts on a free port of 127.0.0.1 */
	public WebServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** how many requests a path got */
	public int hits(String path) {
		AtomicInteger n = hits.get(path);
		return n == null ? 0 : n.get();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
		String name = path.substring(path.lastIndexOf('/') + 1);
		String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
		if (path.startsWith("/pics/") && (ext.equals("jpg") || ext.equals("png") || ext.equals("gif"))) {
			send(ex, 200, ext.equals("jpg") ? "image/jpeg" : "image/" + ext, picture(ext, name.hashCode()));
		} else if (path.startsWith("/pages/") && ext.equals("html")) {
			String title = name.substring(0, name.length() - 5);
			String html = "<html><head><title>" + title + "</title>"
					+ "<meta property=\"og:title\" content=\"" + title + "\" />"
					+ "<meta property=\"og:image\" content=\"" + url("/pics/" + title + ".jpg") + "\" />"
					+ "</head><body><p>" + title + "</p></body></html>";
			send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/go/")) {
			ex.getResponseHeaders().set("Location", url("/pics/" + name + ".jpg"));
			send(ex, 302, "text/plain", new byte[0]);
		} else if (path.startsWith("/same/")) {
			send(ex, 304, "text/plain", new byte[0]);
		} else {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** a 64x48 picture in the given format, one colour per name, with a white bar */
	private static byte[] picture(String format, int seed) throws IOException {
		BufferedImage img = new BufferedImage(64, 48, format.equals("gif") ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(seed & 0xffffff));
		g.fillRect(0, 0, 64, 48);
		g.setColor(Color.WHITE);
		g.fillRect(8, 20, 48, 8);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format.equals("jpg") ? "jpeg" : format, out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
