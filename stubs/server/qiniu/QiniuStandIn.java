/*
 * Every request goes through handle, which routes by method and path; each pfop outcome is stored
 * in statuses under a new id until prefop asks for it.
 */
package qiniu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * STAND-IN for Qiniu's cloud storage, which these machines cannot reach: a small HTTP server on
 * loopback that does Qiniu's part of the calls this project makes, through the real Qiniu SDK.
 * Files are stored under their keys in a folder; ffprobe and ffmpeg (on the PATH) do the media work.
 * <ul>
 * <li>POST / : form upload (token, key, file), answers {"hash","key"} with an X-Reqid header</li>
 * <li>GET /KEY : the stored file; GET /KEY?imageInfo, ?avinfo, ?vframe/jpg/offset/N/w/W/h/H</li>
 * <li>POST /pfop/ : avthumb/mp4/s/WxH or avthumb/m3u8 with saveas; GET /status/get/prefop?id=</li>
 * </ul>
 * Start: java stubs/server/qiniu/QiniuStandIn.java PORT STORAGE_FOLDER
 */
public class QiniuStandIn {

	private final Path root;
	private final HttpServer server;
	private final Map<String, String> statuses = new ConcurrentHashMap<>();

	public QiniuStandIn(int port, Path root) throws IOException {
		this.root = root;
		Files.createDirectories(root);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		new QiniuStandIn(Integer.parseInt(args[0]), Paths.get(args[1])).start();
		System.out.println("Qiniu stand-in on http://127.0.0.1:" + args[0] + ", storing in " + args[1]);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			if ("POST".equals(exchange.getRequestMethod()) && "/".equals(path)) {
				upload(exchange);
			} else if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/pfop")) {
				pfop(exchange);
			} else if ("/status/get/prefop".equals(path)) {
				String status = statuses.get(form(query).get("id"));
				answer(exchange, status == null ? 612 : 200, status == null ? error("no such persistentId") : status);
			} else {
				download(exchange, path.substring(1), query);
			}
		} catch (Exception e) {
			answer(exchange, 500, error(String.valueOf(e.getMessage())));
		}
	}

	private void upload(HttpExchange exchange) throws Exception {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
		Map<String, byte[]> parts = multipart(exchange.getRequestBody().readAllBytes(), boundary);
		// Only checks that a token field exists; Qiniu also verifies the upload token's signature
		// and scope.
		if (!parts.containsKey("token") || !parts.containsKey("file")) {
			answer(exchange, 401, error("token and file are required"));
			return;
		}
		String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : hash(parts.get("file"));
		Path file = file(key);
		Files.createDirectories(file.getParent());
		Files.write(file, parts.get("file"));
		// The hash is hex SHA-1, unlike Qiniu's hash, which is its own URL-safe Base64 etag.
		answer(exchange, 200, "{\"hash\":" + quote(hash(parts.get("file"))) + ",\"key\":" + quote(key) + "}");
	}

	private void download(HttpExchange exchange, String key, String query) throws Exception {
		Path file = file(URLDecoder.decode(key, "UTF-8"));
		if (!Files.isRegularFile(file)) {
			answer(exchange, 404, error("no such file or directory"));
			return;
		}
		// Signed private-download queries starting e= or token= are served without checking the
		// signature, which a private Qiniu bucket would check.
		String fop = query == null || query.startsWith("e=") || query.startsWith("token=") ? "" : query.split("&")[0];
		if (fop.isEmpty()) {
			send(exchange, 200, Files.readAllBytes(file), "application/octet-stream");
		} else if (fop.equals("imageInfo")) {
			answer(exchange, 200, imageInfo(file));
		} else if (fop.equals("avinfo")) {
			answer(exchange, 200, new String(run(Arrays.asList("ffprobe", "-v", "quiet", "-print_format", "json",
					"-show_format", "-show_streams", file.toString())), StandardCharsets.UTF_8));
		} else if (fop.startsWith("vframe/jpg/")) {
			Map<String, String> args = fopArgs(fop);
			byte[] jpeg = run(Arrays.asList("ffmpeg", "-v", "error", "-ss", args.getOrDefault("offset", "0"),
					"-i", file.toString(), "-frames:v", "1", "-s", args.get("w") + "x" + args.get("h"),
					"-f", "image2", "-c:v", "mjpeg", "pipe:1"));
			send(exchange, 200, jpeg, "image/jpeg");
		} else {
			answer(exchange, 400, error("unknown fop " + fop));
		}
	}

	private String imageInfo(Path file) throws IOException {
		try (ImageInputStream in = ImageIO.createImageInputStream(file.toFile())) {
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			BufferedImage image = reader.read(0);
			// Reports only size, format, width and height; Qiniu's imageInfo also gives
			// colorModel.
			return "{\"size\":" + Files.size(file) + ",\"format\":" + quote(reader.getFormatName().toLowerCase())
					+ ",\"width\":" + image.getWidth() + ",\"height\":" + image.getHeight() + "}";
		}
	}

	private void pfop(HttpExchange exchange) throws Exception {
		// Only checks that the header is present; Qiniu verifies its signature.
		if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
			answer(exchange, 401, error("bad token"));
			return;
		}
		Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String id = "z0." + UUID.randomUUID().toString().replace("-", "");
		StringBuilder items = new StringBuilder();
		int code = 0;
		// Every op runs before the answer, so the stored status is final at once; Qiniu works in
		// the background and can report waiting or processing codes.
		for (String fops : form.get("fops").split(";")) {
			String[] pipe = fops.split("\\|saveas/");
			String saveKey = new String(Base64.getUrlDecoder().decode(pipe[1]), StandardCharsets.UTF_8);
			saveKey = saveKey.substring(saveKey.indexOf(':') + 1);
			String error = transcode(file(form.get("key")), pipe[0], file(saveKey));
			code = error == null ? code : 3;
			items.append(items.length() == 0 ? "" : ",").append("{\"cmd\":").append(quote(fops))
					.append(",\"code\":").append(error == null ? 0 : 3).append(",\"desc\":")
					.append(quote(error == null ? "The fop was completed successfully" : "The fop is failed"))
					.append(error == null ? "" : ",\"error\":" + quote(error)).append(",\"key\":").append(quote(saveKey)).append("}");
		}
		statuses.put(id, "{\"id\":" + quote(id) + ",\"code\":" + code + ",\"desc\":"
				+ quote(code == 0 ? "The fop was completed successfully" : "The fop is failed")
				+ ",\"inputKey\":" + quote(form.get("key")) + ",\"inputBucket\":" + quote(form.get("bucket"))
				+ ",\"items\":[" + items + "]}");
		answer(exchange, 200, "{\"persistentId\":" + quote(id) + "}");
	}

	/**
	 * Runs one avthumb op; answers null when it succeeded, else what ffmpeg said.
	 */
	private String transcode(Path src, String fop, Path dest) throws Exception {
		Files.createDirectories(dest.getParent());
		List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-i", src.toString()));
		if (fop.startsWith("avthumb/mp4")) {
			Map<String, String> args = fopArgs(fop);
			if (args.containsKey("s")) {
				cmd.addAll(Arrays.asList("-s", args.get("s")));
			}
			cmd.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-f", "mp4"));
		} else if (fop.startsWith("avthumb/m3u8")) {
			String base = dest.getFileName().toString().replaceAll("\\.m3u8$", "");
			cmd.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-f", "hls",
					"-hls_time", "10", "-hls_list_size", "0",
					"-hls_segment_filename", dest.resolveSibling(base + "_%03d.ts").toString()));
		} else {
			return "unknown fop " + fop;
		}
		Path temp = dest.resolveSibling(dest.getFileName() + ".part");
		cmd.add(temp.toString());
		try {
			run(cmd);
		} catch (IOException e) {
			return e.getMessage();
		}
		Files.move(temp, dest, StandardCopyOption.REPLACE_EXISTING);
		return null;
	}

	/** The arguments of a fop such as vframe/jpg/offset/1/w/320/h/240, by name. */
	private static Map<String, String> fopArgs(String fop) {
		Map<String, String> args = new HashMap<>();
		String[] parts = fop.split("/");
		for (int i = 2; i + 1 < parts.length; i += 2) {
			args.put(parts[i], parts[i + 1]);
		}
		return args;
	}

	private Path file(String key) {
		return root.resolve(key);
	}

	private static byte[] run(List<String> cmd) throws IOException, InterruptedException {
		Path err = File.createTempFile("standin", ".err").toPath();
		Process process = new ProcessBuilder(cmd).redirectError(err.toFile()).start();
		byte[] out = process.getInputStream().readAllBytes();
		int exit = process.waitFor();
		String message = new String(Files.readAllBytes(err), StandardCharsets.UTF_8).trim();
		Files.delete(err);
		if (exit != 0) {
			throw new IOException(cmd.get(0) + " exited " + exit + ": " + message);
		}
		return out;
	}

	private static Map<String, byte[]> multipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headerStart = start + delimiter.length + 2;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
			int next = indexOf(body, delimiter, headerStart);
			if (headerEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
			int nameAt = headers.indexOf("name=\"") + 6;
			String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
			parts.put(name, Arrays.copyOfRange(body, headerEnd + 4, next - 2));
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static String hash(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static String error(String message) {
		return "{\"error\":" + quote(message) + "}";
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		send(exchange, status, json.getBytes(StandardCharsets.UTF_8), "application/json");
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
