/*
 * Serves one StubServer instance on loopback HTTP and HTTPS, the latter keyed from a PKCS12 file.
 * Each request merges its query and body parameters (the body wins on a clash), then answer runs
 * under the instance lock, so the in-memory lists change one request at a time. A null answer
 * becomes a 404 page and a runtime error a 500 page. A body starting with '<' is sent as HTML, any
 * other as JSON.
 */
package stubserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.module.ModuleDescriptor;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import static java.nio.charset.StandardCharsets.UTF_8;

// Stands in for the app's own server (str_app_url on HTTP 18931, str_app_url_ssl on HTTPS 18932,
// str_share_url under /share) and, reached as an HTTP proxy, for translate.google.com's language
// check. Data lives in memory. Notice and help items are added by POSTing text=... to their page.
public class StubServer implements HttpHandler {
	static final String[] LANGS = {"en", "ko", "ja", "zh-CN", "ru", "fr", "de", "es"};
	static final List<String> BAD_WORDS = Arrays.asList("fuck", "shit", "bitch", "asshole", "damn");
	static final String[] SCRIPTS = {"HANGUL", "ko", "HIRAGANA", "ja", "KATAKANA", "ja", "CYRILLIC", "ru",
		"GREEK", "el", "ARABIC", "ar", "HEBREW", "iw", "THAI", "th", "DEVANAGARI", "hi", "HAN", "zh-CN"};
	static boolean started;

	static class Pair { int id, reports; String lc, req, resp, uid; Map<String, String> ratings = new HashMap<String, String>(); }
	static class Quote { int id, views; Map<String, Object> d; String title() { return Objects.toString(d.get("t"), ""); } }

	Map<String, String> devices = new HashMap<String, String>(), tokens = new HashMap<String, String>();
	List<Pair> pairs = new ArrayList<Pair>();
	List<Quote> quotes = new ArrayList<Quote>();
	List<String> notices = new ArrayList<String>(), helps = new ArrayList<String>();
	String version = "";
	Random random = new Random();

	public static void main(String[] args) throws Exception {
		open();
		System.out.println("stub server: http://localhost:18931 https://localhost:18932");
	}

	// For tests: a port already bound means it already runs (this JVM or another).
	public static synchronized void start() throws Exception {
		if (started) return;
		started = true;
		try { open(); } catch (BindException e) { }
	}

	static void open() throws Exception {
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "target/stub-server.p12"));
		try { ks.load(in, pw); } finally { in.close(); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		ssl.createSSLEngine(); // JSSE's set-up now, before Robolectric puts Conscrypt first
		StubServer h = new StubServer();
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18931), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18932), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/", h);
		https.createContext("/", h);
		http.start();
		https.start();
	}

	public void handle(HttpExchange ex) throws IOException {
		String body;
		int code = 200;
		try {
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			p.putAll(params(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
			synchronized (this) { body = answer(ex.getRequestURI().getPath(), p); }
			if (body == null) { code = 404; body = page("Not found", ""); }
		} catch (RuntimeException e) {
			code = 500;
			body = page("Error", esc(e.toString()));
		}
		byte[] b = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", (body.startsWith("<") ? "text/html" : "application/json") + "; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	String answer(String path, Map<String, String> p) {
		String uid = String.valueOf(p.get("uid")), lc = String.valueOf(p.get("lc"));
		String av = p.get("av"); // compared as versions: 1.10 is later than 1.9
		if (av != null && !av.isEmpty() && (version.isEmpty() || ModuleDescriptor.Version.parse(av).compareTo(ModuleDescriptor.Version.parse(version)) > 0)) version = av;
		if (path.startsWith("/share/view/")) {
			Quote x = quote(path.substring(12).replace("/", ""));
			if (x == null) return null;
			x.views++;
			return page(x.title(), lines(x));
		}
		switch (path) {
		case "/app/device_regist.p": {
			String id = String.valueOf(devices.size() + 1);
			devices.put(id, p.get("uuid"));
			return json("result", "200", "uid", id);
		}
		case "/app/update.p": {
			int ok = 0;
			for (Pair x : pairs) if (x.uid.equals(uid) && x.ratings.containsValue("1")) ok++;
			return json("result", "200", "notice", "" + notices.size(), "help", "" + helps.size(), "version", version, "succeedReviewCount", "" + ok);
		}
		case "/app/token_regist.p":
			if (p.get("tk") == null || p.get("tk").isEmpty()) return json("result", "501", "msg", "No token.");
			tokens.put(uid, p.get("tk"));
			return json("result", "200");
		case "/app/aicr/lclist.p": {
			Map<String, Integer> cnt = new LinkedHashMap<String, Integer>();
			for (String l : LANGS) cnt.put(l, 0);
			for (Pair x : pairs) cnt.merge(x.lc, 1, Integer::sum);
			StringBuilder b = new StringBuilder();
			for (Map.Entry<String, Integer> e : cnt.entrySet()) {
				Locale l = Locale.forLanguageTag(e.getKey());
				b.append(b.length() > 0 ? "," : "").append(json("dbcnt", "" + e.getValue(), "nc", e.getKey(), "vnc", l.getDisplayName(l)));
			}
			return "{\"result\":\"200\",\"nctable\":[" + b + "]}";
		}
		case "/app/aicr/request.p": {
			String req = p.get("req").trim();
			List<Pair> found = new ArrayList<Pair>();
			for (Pair x : pairs) if (x.lc.equals(lc) && x.req.equalsIgnoreCase(req) && !("1".equals(p.get("ft")) && slang(x))) found.add(x);
			if (found.isEmpty()) return json("result", "404", "msg", "Nobody taught this yet.");
			Pair x = found.get(random.nextInt(found.size()));
			return json("result", "200", "sentence_resp", x.resp, "sentence_link_id", "" + x.id, "slang", "" + slang(x));
		}
		case "/app/aicr/report.p": {
			Pair x = pair(p.get("sid"));
			if (x == null) return json("result", "404", "msg", "No such reply.");
			x.reports++;
			return json("result", "200", "msg", "Reported. This reply has " + x.reports + " report(s).");
		}
		case "/app/aicr/teach.p": {
			Pair x = new Pair();
			x.id = pairs.size() + 1;
			x.lc = lc;
			x.uid = uid;
			x.req = Objects.toString(p.get("req"), "").trim();
			x.resp = Objects.toString(p.get("resp"), "").trim();
			if (x.req.isEmpty() || x.resp.isEmpty()) return json("result", "400", "msg", "Both sentences are needed.");
			pairs.add(x);
			return json("result", "200", "msg", "Taught: \"" + x.req + "\" -> \"" + x.resp + "\"");
		}
		case "/app/aicr/review.p":
			for (Pair x : pairs) if (x.lc.equals(lc) && !x.uid.equals(uid) && !x.ratings.containsKey(uid)) return json("result", "200", "response", x.resp, "id", "" + x.id);
			return json("result", "509", "msg", "Nothing to review.");
		case "/app/aicr/review_report.p": {
			Pair x = pair(p.get("rid"));
			if (x == null || !String.valueOf(p.get("r")).matches("[123]")) return json("result", "400", "msg", "Unknown item or rating.");
			x.ratings.put(uid, p.get("r"));
			return json("result", "200");
		}
		case "/share/proc/quotesUpload": {
			Quote x = new Quote();
			x.d = (Map<String, Object>) new Json(p.get("data")).value();
			if (x.title().trim().isEmpty() || !(x.d.get("q") instanceof List)) return json("result", "400", "msg", "A title and lines are needed.");
			x.id = quotes.size() + 1;
			quotes.add(0, x);
			return json("result", "200", "msg", "Shared.", "insertedId", "" + x.id);
		}
		case "/share/list": {
			// o=d newest first, r most viewed first (views of /share/view/<id>/), t by title
			List<Quote> l = new ArrayList<Quote>();
			for (Quote x : quotes) if (lc.equals(x.d.get("lc"))) l.add(x);
			if ("r".equals(p.get("o"))) l.sort((a, b) -> b.views - a.views);
			if ("t".equals(p.get("o"))) l.sort((a, b) -> a.title().compareToIgnoreCase(b.title()));
			StringBuilder b = new StringBuilder("<p><a href=\"simsimi://userauth\">Log in to share</a></p>");
			for (Quote x : l) b.append("<div><h3>").append(esc(x.title())).append("</h3>").append(lines(x))
				.append("<a href=\"simsimi://share?id=").append(x.id).append("&title=").append(URLEncoder.encode(x.title(), UTF_8)).append("\">Share</a></div>");
			return page("Shared chats", l.isEmpty() ? b + "<p>No shared chats yet.</p>" : b.toString());
		}
		case "/web/setup/notice.htm":
		case "/common/noticePopup.htm":
			return items("Notice", notices, p);
		case "/web/setup/help.htm":
			return items("Help", helps, p);
		case "/web/setup/company.htm":
			return page("Company", "<p>A local stand-in server.</p>");
		case "/web/rules/service.htm":
			return page("Terms of service", "<p>Use the chat bot kindly. What you teach is shown to other users.</p>");
		case "/web/rules/privacy.htm":
			return page("Privacy policy", "<p>This server keeps device ids, taught pairs and shared chats in memory only.</p>");
		case "/web/moreapps.htm":
			return page("More apps", "<p>No other apps yet.</p>");
		// Unlike Google Translate, nothing is translated here: the text comes back as its own
		// translation, and only the detected source language varies.
		case "/translate_a/t": {
			String t = Objects.toString(p.get("text"), "");
			return "[[[" + q(t) + "," + q(t) + "]],null," + q(detect(t)) + "]";
		}
		}
		return null;
	}

	Pair pair(String id) {
		for (Pair x : pairs) if (String.valueOf(x.id).equals(id)) return x;
		return null;
	}

	Quote quote(String id) {
		for (Quote x : quotes) if (String.valueOf(x.id).equals(id)) return x;
		return null;
	}

	static boolean slang(Pair x) {
		for (String w : (x.req + " " + x.resp).toLowerCase().split("\\P{L}+")) if (BAD_WORDS.contains(w)) return true;
		return false;
	}

	/**
	 * Unlike Google's detection, only the writing system counts: Latin text such as "bonjour"
	 * gives en. The HAN pair is never matched in the inner loop, so Han text with any kana in it
	 * gives ja and only pure Han gives zh-CN.
	 */
	static String detect(String s) {
		boolean han = false;
		for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
			String sc = Character.UnicodeScript.of(s.codePointAt(i)).name();
			for (int j = 0; j < SCRIPTS.length - 2; j += 2) if (SCRIPTS[j].equals(sc)) return SCRIPTS[j + 1];
			if (sc.equals("HAN")) han = true;
		}
		return han ? "zh-CN" : "en";
	}

	String items(String title, List<String> list, Map<String, String> p) {
		if (p.get("text") != null) list.add(p.get("text"));
		StringBuilder b = new StringBuilder("<ul>");
		for (String s : list) b.append("<li>").append(esc(s)).append("</li>");
		return page(title, list.isEmpty() ? "<p>Nothing yet.</p>" : b + "</ul>");
	}

	static String lines(Quote x) {
		StringBuilder b = new StringBuilder();
		for (Object o : (List<?>) x.d.get("q")) {
			Map<?, ?> m = (Map<?, ?>) o;
			b.append("<p>").append("r".equals(m.get("d")) ? "Me: " : "Bot: ").append(esc(Objects.toString(m.get("s"), ""))).append("</p>");
		}
		return b.toString();
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
			+ esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<String, String>();
		if (s != null) for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty()) m.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
		return m;
	}

	static String json(String... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) b.append(i > 0 ? "," : "").append(q(kv[i])).append(':').append(q(kv[i + 1]));
		return b.append('}').toString();
	}

	// ASCII only (\\u escapes), so any reader charset gets the text right
	static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	static class Json {
		String s;
		int i;
		Json(String s) { this.s = s; }

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				i++;
				skip();
				if (s.charAt(i) == '}') { i++; return m; }
				do { String k = (String) value(); skip(); i++; m.put(k, value()); skip(); } while (s.charAt(i++) == ',');
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<Object>();
				i++;
				skip();
				if (s.charAt(i) == ']') { i++; return l; }
				do { l.add(value()); skip(); } while (s.charAt(i++) == ',');
				return l;
			}
			int j = i;
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (char d; (d = s.charAt(++i)) != '"'; b.append(d)) {
					if (d != '\\') continue;
					d = s.charAt(++i);
					if (d == 'u') { d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
					else if ("bfnrt".indexOf(d) >= 0) d = "\b\f\n\r\t".charAt("bfnrt".indexOf(d));
				}
				i++;
				return b.toString();
			}
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
			return s.substring(j, i);
		}

		void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
	}
}
