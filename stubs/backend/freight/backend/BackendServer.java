// Stands in for the app's backend (api.freight.example): two JDK HTTP servers on the address that
// name resolves to on this machine (the hosts file given by -Djdk.net.hosts.file, e.g. 127.0.0.1), the API port (form POSTs to *.aspx, JSON answers) and the upload port (multipart uploads, files served back by GET).
package freight.backend;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norretro.wuliu.utils.UpperCasePropertyNamingStrategy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Usage: {@code BackendServer.get()} (one shared instance per JVM on the default ports, started on
 * first use) or {@code new BackendServer(apiPort, uploadPort)}; state and test hooks come from
 * Backend (reset, lastCode, addUser, newLoginCode, signCode, ...).
 */
public class BackendServer extends Backend {
	public static final int API_PORT = 13508, UPLOAD_PORT = 17456;
	public static final String HOST = "api.freight.example";

	private static BackendServer shared;

	private final HttpServer api, upload;
	private final int uploadPort;
	/** the app's own naming, so every name is the one NetUtils' ObjectMapper reads */
	private final ObjectMapper mapper = new ObjectMapper();

	public BackendServer(int apiPort, int uploadPort) throws IOException {
		mapper.setPropertyNamingStrategy(new UpperCasePropertyNamingStrategy());
		InetAddress local = InetAddress.getByName(HOST);
		api = HttpServer.create(new InetSocketAddress(local, apiPort), 0);
		upload = HttpServer.create(new InetSocketAddress(local, uploadPort), 0);
		this.uploadPort = upload.getAddress().getPort();
		api.createContext("/", this::handleApi);
		upload.createContext("/", this::handleUpload);
		api.start();
		upload.start();
	}

	/** the shared instance on the default ports, started on first call */
	public static synchronized BackendServer get() {
		if (shared == null) {
			try {
				shared = new BackendServer(API_PORT, UPLOAD_PORT);
			} catch (IOException e) {
				throw new IllegalStateException("backend stand-in could not start", e);
			}
		}
		return shared;
	}

	public int apiPort() {
		return api.getAddress().getPort();
	}

	public int uploadPort() {
		return uploadPort;
	}

	public void stop() {
		api.stop(0);
		upload.stop(0);
		synchronized (BackendServer.class) {
			if (shared == this)
				shared = null;
		}
	}

	public static void main(String[] args) throws IOException {
		BackendServer s = new BackendServer(API_PORT, UPLOAD_PORT);
		System.out.println("[backend] " + HOST + " stand-in on " + InetAddress.getByName(HOST).getHostAddress() + ": API port " + s.apiPort() + ", upload port "
				+ s.uploadPort());
	}

	// ---------------------------------------------------------------- API port

	private void handleApi(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> form = new LinkedHashMap<>();
			decodeForm(ex.getRequestURI().getRawQuery(), form);
			decodeForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
			String name = path.substring(path.lastIndexOf('/') + 1);
			Object answer = name.endsWith(".aspx") ? call(name.substring(0, name.length() - 5), form) : null;
			String body = answer == null ? "{\"ReturnString\":\"0\"}"
					: answer instanceof String ? (String) answer : mapper.writeValueAsString(answer);
			System.out.println("[backend] " + path + " " + form + " -> " + (answer == null ? "404" : body));
			send(ex, answer == null ? 404 : 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", "0".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void decodeForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(k), decode(v));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	// ---------------------------------------------------------------- upload port

	/**
	 * POST Default.aspx / UploadMediaFile.aspx: multipart with FileStream (and FileSign 0 avatar,
	 * 1 image, 2 video; stPhone for an avatar); answers plain text, first line the file's URL, or
	 * "0". GET /files/NAME serves it back, and NAME with "TM" before the extension its thumbnail
	 * (the same bytes).
	 */
	private void handleUpload(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (ex.getRequestMethod().equals("GET")) {
				byte[] data = path.startsWith("/files/") ? file(path) : null;
				System.out.println("[backend] GET " + path + (data == null ? " -> 404" : " -> " + data.length + " bytes"));
				String type = path.endsWith(".mp4") ? "video/mp4" : path.endsWith(".jpg") ? "image/jpeg"
						: path.endsWith(".png") ? "image/png" : "application/octet-stream";
				send(ex, data == null ? 404 : 200, type, data == null ? new byte[0] : data);
				return;
			}
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, byte[]> parts = new LinkedHashMap<>();
			Map<String, String> fileNames = new LinkedHashMap<>();
			if (ct != null && ct.contains("boundary="))
				parseMultipart(ex.getRequestBody().readAllBytes(), boundary(ct), parts, fileNames);
			byte[] data = parts.get("FileStream");
			String sign = text(parts.get("FileSign")), phone = text(parts.get("stPhone"));
			String answer = "0";
			if (data != null && data.length > 0 && (path.endsWith("/Default.aspx") || path.endsWith("/UploadMediaFile.aspx"))) {
				String fn = fileNames.getOrDefault("FileStream", "");
				String ext = fn.lastIndexOf('.') >= 0 ? fn.substring(fn.lastIndexOf('.')).toLowerCase()
						: sign.equals("2") ? ".mp4" : ".jpg";
				answer = "http://" + HOST + ":" + uploadPort + "/files/" + storeFile(data, ext);
				if (sign.equals("0") && !phone.isEmpty())
					setAvatar(phone, answer);
			}
			System.out.println("[backend] " + path + " FileSign=" + sign + " stPhone=" + phone + " "
					+ (data == null ? 0 : data.length) + " bytes -> " + answer);
			send(ex, 200, "text/plain; charset=utf-8", (answer + "\r\n").getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", "0".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String boundary(String contentType) {
		String b = contentType.substring(contentType.indexOf("boundary=") + 9);
		if (b.contains(";"))
			b = b.substring(0, b.indexOf(';'));
		return b.replace("\"", "").trim();
	}

	private static String text(byte[] b) {
		return b == null ? "" : new String(b, StandardCharsets.UTF_8).trim();
	}

	/** splits a multipart/form-data body into its parts by name (file names aside) */
	private static void parseMultipart(byte[] body, String boundary, Map<String, byte[]> parts, Map<String, String> fileNames) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, start);
			if (headersEnd < 0 || next < 0)
				break;
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			int dataEnd = next - 2; // the CRLF before the next delimiter
			String name = attr(headers, "name");
			if (name != null && dataEnd >= headersEnd + 4) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(body, headersEnd + 4, dataEnd - headersEnd - 4);
				parts.put(name, out.toByteArray());
				String fn = attr(headers, "filename");
				if (fn != null)
					fileNames.put(name, fn);
			}
			pos = next;
		}
	}

	private static String attr(String headers, String attr) {
		int i = headers.indexOf(" " + attr + "=\"");
		if (i < 0)
			i = headers.indexOf(";" + attr + "=\"");
		if (i < 0)
			return null;
		int from = i + attr.length() + 3;
		return headers.substring(from, headers.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
