// Stand-in for the ad SDK's servers (the ad server, the event sink, the script and template hosts,
// the creative, image, video and tracking hosts): an HTTP server on 127.0.0.1. The SDK reaches it
// through its setting: System property "pelvarix.server" = url("") sends every *.example host here.
// It answers ad requests (GET /ad?unit=&type=&size=...) with ads computed from the request, and the
// URLs in its answers name https://ads.pelvarix.example/..., i.e. itself. It records every request,
// every POSTed event body, and answers an ad unit it doesn't know with no fill. Each filled ad but the
// splash carries Open Measurement data (its verification script is served under /om/); a native
// ad unit whose name has "video" in it gets a video cover.
package stub.ads;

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
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class AdServer implements AutoCloseable {
	/** The name its answers give it; the SDK's setting maps it here. */
	public static final String BASE = "https://ads.pelvarix.example";

	private final HttpServer server;
	private final Set<String> units;
	private final AtomicInteger served = new AtomicInteger();
	/** "GET /path?query" of every request, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	/** bodies POSTed to /sdk/ (the SDK's exposure and viewability events) */
	public final List<String> events = new CopyOnWriteArrayList<>();
	/** when set, in-read requests get a VAST document that doesn't parse */
	public volatile boolean brokenVast = false;
	/** how many VAST wrappers an in-read ad goes through before its inline ad */
	public volatile int wrappers = 1;

	/** starts on a free port of 127.0.0.1; it serves ads for the given ad unit ids only */
	public AdServer(String... units) throws IOException {
		this.units = new HashSet<>(Arrays.asList(units));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** the local address of a path; url("") is the value of the SDK's setting */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** how many requests started with prefix: a path ("/t/") or a method and path ("GET /t/") */
	public int hits(String prefix) {
		int n = 0;
		for (String r : requests) {
			if (r.startsWith(prefix) || r.substring(r.indexOf(' ') + 1).startsWith(prefix)) n++;
		}
		return n;
	}

	/** waits up to ms for a request to a path starting with prefix */
	public boolean await(String prefix, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (hits(prefix) == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return hits(prefix) > 0;
	}

	/** the query of the last ad request */
	public Map<String, String> lastAdRequest() {
		for (int i = requests.size() - 1; i >= 0; i--) {
			String r = requests.get(i);
			if (r.startsWith("GET /ad?")) return query(r.substring(r.indexOf('?') + 1));
		}
		return null;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String rawQuery = ex.getRequestURI().getRawQuery();
		requests.add(ex.getRequestMethod() + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
		Map<String, String> q = query(rawQuery);
		if ("POST".equals(ex.getRequestMethod())) {
			events.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/ad")) {
			send(ex, 200, "application/json", text(ad(q)));
		} else if (path.startsWith("/vast/wrapper/")) {
			String[] idHop = path.substring("/vast/wrapper/".length()).split("/");
			send(ex, 200, "application/xml", text(wrapperVast(idHop[0], Integer.parseInt(idHop[1]))));
		} else if (path.startsWith("/vast/inline/")) {
			send(ex, 200, "application/xml", text(inlineVast(path.substring("/vast/inline/".length()))));
		} else if (path.startsWith("/creative/")) {
			String id = path.substring("/creative/".length());
			send(ex, 200, "text/html", text("<html><head><script src=\"mraid.js\"></script></head><body>"
					+ "<a href=\"#\" onclick=\"VponNativeBridge.click()\">ad " + id + " " + q.get("size") + "</a></body></html>"));
		} else if (path.startsWith("/om/")) {
			send(ex, 200, "application/javascript", text("/* verification script of " + q.get("ad") + " */"));
		} else if (path.endsWith("mraid.js") || path.endsWith(".js")) {
			send(ex, 200, "application/javascript", text("window.mraid = window.mraid || {getVersion: function() { return '3.0'; }};"));
		} else if (path.startsWith("/tpl/")) {
			send(ex, 200, "text/html", text("<html><body><video id=\"v\" playsinline muted autoplay></video><script>"
					+ "var v = document.getElementById('v'), full = false; v.src = VponMediaController.getVideoUrl();"
					+ "v.onclick = function () { full = !full; VponMediaController.playerStateChanged(full ? 'fullscreen' : 'normal'); };"
					+ "v.onplay = function () { VponMediaController.videoStarted(v.duration, 0); };"
					+ "v.onended = function () { VponMediaController.videoEnded(); };</script></body></html>"));
		} else if (path.startsWith("/img/") && path.endsWith(".png")) {
			send(ex, 200, "image/png", png(path.hashCode()));
		} else if (path.startsWith("/media/")) {
			send(ex, 200, "video/mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
		} else if (path.startsWith("/t/")) {
			send(ex, 204, null, null);
		} else {
			send(ex, 404, "text/plain", text("not found"));
		}
	}

	/** the ad server's answer to GET /ad, from the request's unit, type and size */
	private String ad(Map<String, String> q) {
		String unit = q.get("unit");
		String type = q.getOrDefault("type", "");
		if (unit == null || !units.contains(unit)) {
			return "{\"status\":\"no_fill\",\"errorMessage\":\"unknown ad unit " + json(unit) + "\",\"ads\":[]}";
		}
		String id = type + "-" + unit + "-" + served.incrementAndGet();
		String ad;
		switch (type) {
			case "mb":
			case "mi":
				ad = "{\"id\":\"" + id + "\",\"banner_url\":\"" + BASE + "/creative/" + id + "?size=" + enc(q.getOrDefault("size", "full"))
						+ "\",\"impressions\":[\"" + BASE + "/t/imp/" + id + "\"],\"clicks\":[\"" + BASE + "/t/click/" + id + "\"],\"refresh\":30," + om("w", id) + "}";
				break;
			case "na":
				String img = BASE + "/img/";
				ad = "{\"id\":\"" + id + "\",\"url\":\"" + BASE + "/native/" + id
						+ "?title=" + enc("Ad for " + unit) + "&body=" + enc("Native ad " + id)
						+ "&icon_url=" + enc(img + "icon-" + id + ".png") + "&icon_w=64&icon_h=64"
						+ "&cover_url=" + enc(unit.contains("video") ? BASE + "/media/" + id + ".mp4" : img + "cover-" + id + ".png")
						+ "&action_name=Install&social_c=" + enc("1k likes") + "&r_s=5&r_v=4"
						+ "&lnk=" + enc(BASE + "/landing/" + id)
						+ "&thr_track=" + enc(BASE + "/t/native/" + id + "/thr")
						+ "&tr0=" + enc(BASE + "/t/native/" + id + "/tr0")
						+ "&thr_track_array=" + enc("{\"urls\":[\"" + BASE + "/t/native/" + id + "/arr\"]}") + "\"," + om("n", id) + "}";
				break;
			case "vi":
				ad = "{\"content\":\"" + json(brokenVast ? "<VAST version=\"3.0\"><Ad><Wrapper>" : wrapperVast(id, 1)) + "\"}";
				break;
			case "sp":
				ad = "{\"id\":\"" + id + "\",\"image_url\":\"" + BASE + "/img/splash-" + id + ".png\",\"lnk\":\"" + BASE + "/landing/" + id + "\",\"countdown\":3}";
				break;
			default:
				return "{\"status\":\"error\",\"errorMessage\":\"unknown ad type " + json(type) + "\",\"ads\":[]}";
		}
		return "{\"status\":\"ok\",\"errorMessage\":\"\",\"ads\":[" + ad + "]}";
	}

	/** the ad's Open Measurement data: one verification named after the ad, its script served here */
	private static String om(String type, String id) {
		return "\"om\":{\"type\":\"" + type + "\",\"verifications\":[{\"vendor\":\"" + vendor(id) + "\",\"params\":\"ad=" + id
				+ "\",\"scripts\":[\"" + verificationScript(id) + "\"]}]}";
	}

	private static String vendor(String id) {
		return "verifier-" + id;
	}

	private static String verificationScript(String id) {
		return BASE + "/om/verification.js?ad=" + id;
	}

	/** wrapper number hop of an in-read ad: it points to the next wrapper, or after the last one to the inline ad */
	private String wrapperVast(String id, int hop) {
		String next = hop < wrappers ? BASE + "/vast/wrapper/" + id + "/" + (hop + 1) : BASE + "/vast/inline/" + id;
		return "<VAST version=\"3.0\"><Ad id=\"" + id + "\"><Wrapper>"
				+ "<AdSystem>stub</AdSystem><VASTAdTagURI><![CDATA[" + next + "]]></VASTAdTagURI>"
				+ "<Impression><![CDATA[" + BASE + "/t/vast/wrapper-imp/" + id + "]]></Impression>"
				+ "<Creatives><Creative><Linear><TrackingEvents>"
				+ "<Tracking event=\"start\"><![CDATA[" + BASE + "/t/vast/wrapper-start/" + id + "]]></Tracking>"
				+ "</TrackingEvents></Linear></Creative></Creatives></Wrapper></Ad></VAST>";
	}

	private static String inlineVast(String id) {
		StringBuilder tracking = new StringBuilder();
		for (String e : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume"}) {
			tracking.append("<Tracking event=\"").append(e).append("\"><![CDATA[").append(BASE).append("/t/vast/").append(e).append('/').append(id).append("]]></Tracking>");
		}
		return "<VAST version=\"3.0\"><Ad id=\"" + id + "\"><InLine><AdSystem>stub</AdSystem><AdTitle>" + id + "</AdTitle>"
				+ "<Error><![CDATA[" + BASE + "/t/vast/error/[ERRORCODE]/" + id + "]]></Error>"
				+ "<Impression><![CDATA[" + BASE + "/t/vast/imp/" + id + "]]></Impression>"
				+ "<AdVerifications><Verification vendor=\"" + vendor(id) + "\"><JavaScriptResource apiFramework=\"omid\" browserOptional=\"true\"><![CDATA["
				+ verificationScript(id) + "]]></JavaScriptResource><VerificationParameters><![CDATA[ad=" + id + "]]></VerificationParameters></Verification></AdVerifications>"
				+ "<Creatives><Creative><Linear><Duration>00:00:10</Duration><TrackingEvents>" + tracking + "</TrackingEvents>"
				+ "<VideoClicks><ClickThrough><![CDATA[" + BASE + "/landing/" + id + "]]></ClickThrough>"
				+ "<ClickTracking><![CDATA[" + BASE + "/t/vast/click/" + id + "]]></ClickTracking></VideoClicks>"
				+ "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\"><![CDATA["
				+ BASE + "/media/" + id + ".mp4]]></MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
	}

	private static byte[] png(int seed) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x40 + (seed & 0x7f), 0x60, 0xa0));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String json(String s) {
		return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}
}
