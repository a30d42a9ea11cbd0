// Stand-in for the game's servers (scores, position, rank and remote settings), for local runs and tests.
// Start: java stubs/server/GameServer.java <prefs.txt> <keystore.p12> <password> [httpPort httpsPort]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {

	private static class Entry {
		final int id;
		final long score;
		final String name;

		Entry(int id, long score, String name) {
			this.id = id;
			this.score = score;
			this.name = name;
		}
	}

	private final Path prefsFile;
	// Submitted scores per mode ("typ" in the score POST, "g" and "t" in the GETs).
	private final Map<String, List<Entry>> scores = new HashMap<>();
	private int lastId = 0;

	private GameServer(Path prefsFile) {
		this.prefsFile = prefsFile;
	}

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 4 ? Integer.parseInt(args[3]) : 80;
		int httpsPort = args.length > 4 ? Integer.parseInt(args[4]) : 443;
		start(Path.of(args[0]), Path.of(args[1]), args[2].toCharArray(), httpPort, httpsPort);
	}

	public static Closeable start(Path prefsFile, Path keystore, char[] password) throws Exception {
		return start(prefsFile, keystore, password, 80, 443);
	}

	public static Closeable start(Path prefsFile, Path keystore, char[] password, int httpPort, int httpsPort) throws Exception {
		GameServer game = new GameServer(prefsFile);
		InetAddress local = InetAddress.getLoopbackAddress();

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpServer http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(local, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", game::handle);
			server.start();
		}
		return () -> {
			http.stop(0);
			https.stop(0);
		};
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			boolean post = "POST".equals(ex.getRequestMethod());
			Map<String, String> q = parse(post ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
					: ex.getRequestURI().getRawQuery());
			if (path.equals("/games/boom/boom.php") && post) {
				reply(ex, 200, "text/plain", "" + submit(q.get("typ"), Long.parseLong(q.get("punkty")), q.get("name")));
			} else if (path.equals("/games/boom/boom.php")) {
				reply(ex, 200, "text/html", page(q.get("typ"), q.get("kod")));
			} else if (path.equals("/games/boom/p.php")) {
				reply(ex, 200, "text/plain", "o;" + position(q.get("g"), Long.parseLong(q.get("s"))) + ";6");
			} else if (path.equals("/games/boom/s.php")) {
				reply(ex, 200, "text/plain", "o;" + position(q.get("t"), Long.parseLong(q.get("s"))) + ";60");
			} else if (path.equals("/misc/prefs.php") && post) {
				reply(ex, 200, "text/plain", "!OK\n" + Files.readString(prefsFile).trim() + "\n!END");
			} else {
				reply(ex, 404, "text/plain", "not found");
			}
		} catch (RuntimeException e) {
			reply(ex, 400, "text/plain", "bad request");
		}
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> result = new HashMap<>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	/** Keeps the score and returns the id of the new entry; that id is the code the game opens the page with. */
	private synchronized int submit(String mode, long score, String name) {
		Entry entry = new Entry(++lastId, score, name == null ? "" : name);
		scores.computeIfAbsent(mode, k -> new ArrayList<>()).add(entry);
		return entry.id;
	}

	/** 1 + the number of kept scores of this mode strictly greater than the given one. */
	private synchronized int position(String mode, long score) {
		int above = 0;
		for (Entry e : scores.getOrDefault(mode, List.of())) {
			if (e.score > score) above++;
		}
		return 1 + above;
	}

	private synchronized String page(String mode, String code) {
		List<Entry> list = new ArrayList<>(scores.getOrDefault(mode, List.of()));
		list.sort((a, b) -> Long.compare(b.score, a.score));
		StringBuilder html = new StringBuilder("<html><body><h1>Scores, mode " + escape(mode) + "</h1><ol>\n");
		for (Entry e : list) {
			boolean own = ("" + e.id).equals(code);
			html.append(own ? "<li><b>" : "<li>").append(escape(e.name)).append(" ").append(e.score)
					.append(own ? "</b></li>\n" : "</li>\n");
		}
		return html.append("</ol></body></html>\n").toString();
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
