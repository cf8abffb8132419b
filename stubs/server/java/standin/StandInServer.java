/*
 * Stand-in for the app's outside servers, for tests and local runs only. It stands in for the
 * content authentication and download-counter APIs ({www,tw,en,cn}.reader.example,
 * .ebook-service.example, .bookservice.example, .books.example, .ebook-portal.example), the
 * registration portal pages, the notice (notice.example, notice.reader.example), the map-log token
 * service (token.service.example), Amazon Kinesis PutRecords (kinesis.ap-northeast-1.amazonaws.com)
 * and the book file hosts. Own code, written from what the app's callers send and parse
 * (see ../shared/notes/server.md).
 *
 * Listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https); the JVM that runs the app resolves
 * the hosts through stubs/hosts (-Djdk.net.hosts.file) and trusts the certificate through
 * target/stubs/truststore.p12 (stubs/make-certs.sh makes both key stores).
 *
 * System properties: standin.root (data folder, default "stubs"), standin.keystore (default
 * target/stubs/standin.p12, password changeit), standin.kinesis.log (default
 * target/stubs/kinesis.log).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	static final String RUNNING = "standin.running";
	static final String PASSWORD = "changeit";
	static final String[] SUBDOMAINS = { "www", "tw", "en", "cn" };

	static final List<String> RECORDS = Collections.synchronizedList(new ArrayList<String>());
	static final Map<String, Integer> DOWNLOADS = new ConcurrentHashMap<String, Integer>();
	/** bid -> {pwd, csid, title}, read from books/books.txt */
	static Map<String, String[]> books;
	static Path root;
	static Path kinesisLog;
	static long sequence;

	/**
	 * Starts both listeners once per JVM. Another class loader's copy (Robolectric) hands over to
	 * the copy in the system class loader, so all callers share one server and one record list.
	 */
	public static synchronized void start() {
		Class<?> shared = systemCopy();
		if (shared != null) {
			call(shared, "start");
			return;
		}
		if (System.getProperty(RUNNING) != null) return;
		try {
			root = Paths.get(System.getProperty("standin.root", "stubs"));
			kinesisLog = Paths.get(System.getProperty("standin.kinesis.log", "target/stubs/kinesis.log"));
			books();
			HttpsServer https = HttpsServer.create();
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext(
					Paths.get(System.getProperty("standin.keystore", "target/stubs/standin.p12")))));
			HttpServer http = HttpServer.create();
			try {
				http.bind(new InetSocketAddress("127.0.0.1", 80), 0);
				https.bind(new InetSocketAddress("127.0.0.1", 443), 0);
			} catch (BindException e) {
				// another JVM (e.g. a standalone run) already serves these ports
				System.out.println("standin: ports in use, assuming it is already running: " + e.getMessage());
				http.stop(0);
				https.stop(0);
				System.setProperty(RUNNING, "elsewhere");
				return;
			}
			ExecutorService pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "standin");
				t.setDaemon(true);
				return t;
			});
			for (HttpServer s : new HttpServer[] { http, https }) {
				s.createContext("/", new Handler());
				s.setExecutor(pool);
			}
			// the dispatcher threads take the daemon flag of the thread that starts them, so the
			// server never keeps a test JVM alive
			Thread starter = new Thread(() -> {
				http.start();
				https.start();
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
			System.setProperty(RUNNING, "true");
			System.out.println("standin: serving http://127.0.0.1:80 and https://127.0.0.1:443 from " + root.toAbsolutePath());
		} catch (Exception e) {
			throw new IllegalStateException("standin: cannot start (run stubs/make-certs.sh first?)", e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		if (!"true".equals(System.getProperty(RUNNING))) return;
		Thread.currentThread().join();
	}

	/** Kinesis records received so far, each decoded from base64 (the map-log JSON). */
	@SuppressWarnings("unchecked")
	public static List<String> kinesisRecords() {
		Class<?> shared = systemCopy();
		if (shared != null) return (List<String>) call(shared, "kinesisRecords");
		synchronized (RECORDS) {
			return new ArrayList<String>(RECORDS);
		}
	}

	/** How many times POST /api/bookdownload counted this book id. */
	public static int downloadCount(String bid) {
		Class<?> shared = systemCopy();
		if (shared != null) return (Integer) call(shared, "downloadCount", bid);
		Integer n = DOWNLOADS.get(bid);
		return n == null ? 0 : n;
	}

	/** The base URL the authentication answers for a book: https://<sub by csid>.reader.example/books/<bid>/ */
	public static String baseUrl(String bid) {
		String[] book = books().get(bid);
		if (book == null) return null;
		int csid = Integer.parseInt(book[1]);
		String sub = csid >= 2 && csid <= 4 ? SUBDOMAINS[csid - 1] : "www";
		return "https://" + sub + ".reader.example/books/" + bid + "/";
	}

	static synchronized Map<String, String[]> books() {
		if (books == null) {
			try {
				books = readBooks(Paths.get(System.getProperty("standin.root", "stubs"), "books/books.txt"));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return books;
	}

	static Class<?> systemCopy() {
		try {
			Class<?> c = Class.forName(StandInServer.class.getName(), true, ClassLoader.getSystemClassLoader());
			return c == StandInServer.class ? null : c;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	static Object call(Class<?> c, String name, Object... args) {
		try {
			Class<?>[] types = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++) types[i] = args[i].getClass();
			return c.getMethod(name, types).invoke(null, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lines "bid pwd csid title...", # starts a comment. */
	static Map<String, String[]> readBooks(Path file) throws IOException {
		Map<String, String[]> m = new LinkedHashMap<String, String[]>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\s+", 4);
			m.put(f[0], new String[] { f[1], f[2], f.length > 3 ? f[3] : f[0] });
		}
		return m;
	}

	static SSLContext sslContext(Path keystore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	static class Handler implements HttpHandler {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			int status;
			try {
				status = route(ex);
			} catch (RuntimeException e) {
				e.printStackTrace();
				status = send(ex, 500, "text/plain", bytes(String.valueOf(e)));
			}
			System.out.println("standin: " + ex.getRequestMethod() + " " + host(ex) + ex.getRequestURI() + " -> " + status);
			ex.close();
		}
	}

	static int route(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		if ("POST".equals(method)) {
			Map<String, String> form;
			switch (path) {
			case "/api/authentication":
				form = form(ex);
				String[] book = books().get(form.get("Contents_ID"));
				boolean ok = book != null && book[0].equals(form.get("Contents_PWD"));
				return send(ex, 200, "text/plain; charset=UTF-8", bytes(ok ? baseUrl(form.get("Contents_ID")) : "0"));
			case "/api/bookdownload":
				form = form(ex);
				DOWNLOADS.merge(String.valueOf(form.get("bid")), 1, Integer::sum);
				return send(ex, 200, "text/plain", new byte[0]);
			case "/api/token.php":
				form(ex);
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				String expiration = f.format(new Date(System.currentTimeMillis() + 3600 * 1000L));
				return send(ex, 200, "application/json", bytes("{\"result\":{\"AccessKeyId\":\"STANDINACCESSKEY\","
						+ "\"SecretAccessKey\":\"standin-secret\",\"SessionToken\":\"standin-session\","
						+ "\"Expiration\":\"" + expiration + "\"}}"));
			case "/":
				String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
				if (target != null && target.endsWith(".PutRecords")) return putRecords(ex);
			}
			return send(ex, 404, "text/plain", bytes("not found"));
		}
		if (!"GET".equals(method)) return send(ex, 405, "text/plain", bytes("method not allowed"));
		if (path.startsWith("/books/")) return bookFile(ex, path.substring("/books/".length()));
		if (path.equals("/notice.json")) return send(ex, 200, "application/json", bytes("{\"notice\":\"ON\"}"));
		if (path.equals("/notice_android.html")) {
			return send(ex, 200, "text/html; charset=UTF-8", bytes(html("Notice",
					"<p>This is the stand-in notice.</p><p><a href=\"https://notice.reader.example/notice_android.html\">More</a></p>")));
		}
		// portal pages, as named by the strings latestbook_regist_url_*, idpass_regist_url_*, bookinfo_url_*
		if (path.startsWith("/latest/")) return send(ex, 200, "text/html; charset=UTF-8", bytes(latestPage()));
		if (path.startsWith("/idpass/")) return send(ex, 200, "text/html; charset=UTF-8", bytes(idPassPage()));
		if (path.startsWith("/bookinfo/")) return send(ex, 200, "text/html; charset=UTF-8", bytes(infoPage()));
		return send(ex, 404, "text/plain", bytes("not found"));
	}

	static final Pattern DATA = Pattern.compile("\"Data\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
	static final Pattern KEY = Pattern.compile("\"PartitionKey\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	/** Kinesis_20131202.PutRecords: {"StreamName":..,"Records":[{"Data":base64,"PartitionKey":..}]} */
	static int putRecords(HttpExchange ex) throws IOException {
		// Unlike Kinesis PutRecords, which rejects requests without a valid SigV4 signature, takes
		// at most 500 records per request and needs the named stream to exist, this stub reads
		// neither the Authorization header nor StreamName and sets no record limit.
		String body = new String(read(ex), StandardCharsets.UTF_8);
		Matcher data = DATA.matcher(body);
		Matcher key = KEY.matcher(body);
		StringBuilder answer = new StringBuilder("{\"FailedRecordCount\":0,\"Records\":[");
		StringBuilder log = new StringBuilder();
		int n = 0;
		while (data.find()) {
			String record = new String(Base64.getMimeDecoder().decode(data.group(1).replace("\\/", "/")), StandardCharsets.UTF_8);
			RECORDS.add(record);
			log.append(record).append('\n');
			synchronized (StandInServer.class) {
				// Every record is accepted here: the reply always gives FailedRecordCount 0 and
				// one fixed shard id, with sequence numbers counted up across requests, whereas
				// Kinesis can report single records as failed with an error code.
				sequence++;
				answer.append(n++ == 0 ? "" : ",").append("{\"SequenceNumber\":\"").append(sequence)
						.append("\",\"ShardId\":\"shardId-000000000000\"}");
			}
			if (key.find()) System.out.println("standin: kinesis record, partition key " + key.group(1));
		}
		answer.append("]}");
		synchronized (StandInServer.class) {
			Files.createDirectories(kinesisLog.toAbsolutePath().getParent());
			Files.write(kinesisLog, bytes(log.toString()), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		return send(ex, 200, "application/x-amz-json-1.1", bytes(answer.toString()));
	}

	static int bookFile(HttpExchange ex, String rest) throws IOException {
		Path books = root.resolve("books").toAbsolutePath().normalize();
		Path file = books.resolve(rest).normalize();
		if (!file.startsWith(books) || !Files.isRegularFile(file) || file.getParent().equals(books)) {
			return send(ex, 404, "text/plain", bytes("not found"));
		}
		return send(ex, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
	}

	static String contentType(String name) {
		switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase()) {
		case "xml": return "application/xml";
		case "jpg": return "image/jpeg";
		case "html": return "text/html; charset=UTF-8";
		case "css": return "text/css";
		case "js": return "application/javascript";
		case "txt": return "text/plain; charset=UTF-8";
		case "pdf": return "application/pdf";
		case "mp3": return "audio/mpeg";
		case "mp4": return "video/mp4";
		default: return "application/octet-stream";
		}
	}

	static String latestPage() {
		StringBuilder b = new StringBuilder("<ul>");
		for (Map.Entry<String, String[]> e : books().entrySet()) {
			String[] v = e.getValue();
			b.append("<li><a href=\"actibook:///bid=").append(e.getKey()).append("&amp;pwd=").append(v[0])
					.append("&amp;csid=").append(v[1]).append("\">").append(v[2]).append("</a> (ID ")
					.append(e.getKey()).append(", csid ").append(v[1]).append(")</li>");
		}
		b.append("</ul><form name=\"frmContents\"><input type=\"hidden\" name=\"page\" value=\"1\"></form>");
		b.append("<p><a href=\"actibook:///return_add_book\">Close</a></p>");
		return html("Latest books", b.toString());
	}

	static String idPassPage() {
		return html("Register with ID and password",
				"<form onsubmit=\"location.href='actibook:///bid='+encodeURIComponent(this.bid.value)"
						+ "+'&amp;pwd='+encodeURIComponent(this.pwd.value)+'&amp;csid='+this.csid.value;return false;\">"
						+ "<p>ID <input name=\"bid\"></p><p>Password <input name=\"pwd\" type=\"password\"></p>"
						+ "<p>Region <select name=\"csid\"><option value=\"1\">1 (www)</option><option value=\"2\">2 (tw)</option>"
						+ "<option value=\"3\">3 (en)</option><option value=\"4\">4 (cn)</option></select></p>"
						+ "<p><input type=\"submit\" value=\"Register\"></p></form>"
						+ "<p><a href=\"actibook:///return_add_book\">Close</a></p>");
	}

	static String infoPage() {
		StringBuilder b = new StringBuilder("<ul>");
		for (Map.Entry<String, String[]> e : books().entrySet()) {
			b.append("<li>").append(e.getValue()[2]).append(": ID ").append(e.getKey()).append("</li>");
		}
		return html("Book information", b.append("</ul>").toString());
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1>" + body + "</body></html>";
	}

	static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : new String(read(ex), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return m;
	}

	static byte[] read(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(out);
		}
		return out.toByteArray();
	}

	static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// an empty body needs -1, which still sends Content-Length: 0 for a fixed-length reply
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
		return status;
	}

	static String host(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Host");
		return h == null ? "" : h;
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
