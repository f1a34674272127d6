/*
 * Stand-in for the media services the player resolves streams from and plays (YouTube's video
 * info, Google Docs and MovieTube video pages, a film site's episode pages), and for the media
 * files themselves. Answers are computed from the request and the catalogue in
 * stubs/media/catalog.json, to which every video of the YouTube stand-in's data is added; each
 * media file is a small uncompressed AVI video made on request, one frame a second, as long as
 * its catalogue entry says. Registered by StubServer, which also points the app's settings
 * (system properties) at this server.
 */
package com.mm.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers stream look-ups and media downloads from the catalogue file on disk, which catalog()
 * reads once, on first use, so no outside host is reached. register must run before any request,
 * since it sets base, which every generated stream address uses, and the system properties that
 * send the app here. Page requests go through handler(), which turns a null answer into a 404;
 * media files and thumbnails have handlers of their own.
 */
public final class MediaServer {

	private static String base;
	private static JsonObject catalog;

	private MediaServer() {
	}

	public static void register(HttpServer server, String base) {
		MediaServer.base = base;
		System.setProperty("mm.youtube.info.url", base + "/media/youtube/get_video_info");
		System.setProperty("mm.gdocs.url", base + "/media/gdocs");
		System.setProperty("mm.movietube.url", base + "/media/movietube");
		System.setProperty("mm.site.url", base + "/media/site");
		server.createContext("/media/youtube/get_video_info", handler(MediaServer::videoInfo));
		server.createContext("/media/gdocs/", handler(MediaServer::docsPage));
		server.createContext("/media/movietube/", handler(MediaServer::movieTubePage));
		server.createContext("/media/site/", handler(MediaServer::sitePage));
		server.createContext("/media/files/", MediaServer::mediaFile);
		server.createContext("/media/thumbs/", MediaServer::thumbnail);
	}

	/** Every media address this server plays, with its length in milliseconds. */
	public static Map<String, Integer> mediaUrls() {
		Map<String, Integer> urls = new LinkedHashMap<>();
		for (String group : new String[] { "youtube", "gdocs", "movietube", "sites" }) {
			for (JsonElement element : catalog().getAsJsonArray(group)) {
				JsonObject entry = element.getAsJsonObject();
				for (int quality : qualities(entry)) {
					urls.put(fileUrl(entry, quality), entry.get("seconds").getAsInt() * 1000);
				}
			}
		}
		return urls;
	}

	private interface Page {
		/** The answer's body for a path (after the context) and query, or null when none is known. */
		String answer(String path, Map<String, String> query) throws IOException;
	}

	private static HttpHandler handler(final Page page) {
		return exchange -> {
			String context = exchange.getHttpContext().getPath();
			String path = exchange.getRequestURI().getRawPath().substring(context.length());
			String body = page.answer(path, parseQuery(exchange.getRequestURI().getRawQuery()));
			send(exchange, body == null ? 404 : 200, "text/html; charset=utf-8",
					(body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8));
		};
	}

	/** YouTube's info answer: a form of fields, with the streams in url_encoded_fmt_stream_map. */
	private static String videoInfo(String path, Map<String, String> query) throws IOException {
		JsonObject entry = find("youtube", "key", query.get("video_id"));
		if (entry == null) {
			return "status=fail&errorcode=100&reason=" + encode("This video does not exist.");
		}
		if (!entry.get("embeddable").getAsBoolean() && "embedded".equals(query.get("el"))) {
			return "status=fail&errorcode=150&reason=" + encode("Playback on other websites has been disabled.");
		}
		StringBuilder streams = new StringBuilder();
		for (int itag : qualities(entry)) {
			streams.append(streams.length() == 0 ? "" : ",").append("itag=").append(itag)
					.append("&url=").append(encode(fileUrl(entry, itag)));
		}
		return "status=ok&length_seconds=" + entry.get("seconds").getAsInt() + "&url_encoded_fmt_stream_map="
				+ encode(streams.toString());
	}

	/** A Google Docs video page (/file/d/DOC/...), its streams as "itag|url" pairs in its script. */
	private static String docsPage(String path, Map<String, String> query) {
		String[] parts = path.split("/");
		JsonObject entry = parts.length > 2 && "file".equals(parts[0]) ? find("gdocs", "doc", parts[2]) : null;
		if (entry == null) {
			return null;
		}
		StringBuilder map = new StringBuilder();
		for (int itag : qualities(entry)) {
			map.append(map.length() == 0 ? "" : ",").append(itag).append('|')
					.append(fileUrl(entry, itag).replace("/", "\\/"));
		}
		return "<html><script>var config = {\"fmt_stream_map\":\"" + map + "\"};</script></html>";
	}

	private static String movieTubePage(String path, Map<String, String> query) {
		String page = "/" + path + (query.isEmpty() ? "" : "?" + joinQuery(query));
		return sources(find("movietube", "page", page));
	}

	/** A film site's episode part page: /SITE/EPISODE/PART. */
	private static String sitePage(String path, Map<String, String> query) {
		String[] parts = path.split("/");
		if (parts.length != 3) {
			return null;
		}
		for (JsonElement element : catalog().getAsJsonArray("sites")) {
			JsonObject entry = element.getAsJsonObject();
			if (entry.get("site").getAsString().equals(parts[0]) && entry.get("episode").getAsString().equals(parts[1])
					&& entry.get("part").getAsString().equals(parts[2])) {
				return sources(entry);
			}
		}
		return null;
	}

	private static String sources(JsonObject entry) {
		if (entry == null) {
			return null;
		}
		StringBuilder page = new StringBuilder("<html><video controls>");
		for (int res : qualities(entry)) {
			page.append("<source src=\"").append(fileUrl(entry, res)).append("\" type=\"video/avi\" res=\"")
					.append(res).append("\">");
		}
		return page.append("</video></html>").toString();
	}

	/** /media/files/ID/QUALITY.avi: the entry's video, when the entry has that quality. */
	private static void mediaFile(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().substring("/media/files/".length()).split("/");
		JsonObject entry = parts.length == 2 ? findById(parts[0]) : null;
		if (entry != null) {
			for (int quality : qualities(entry)) {
				if (parts[1].equals(quality + ".avi")) {
					// Every quality of an entry yields the same 16x16 AVI, differing only in frame
					// colour, whereas a real stream's qualities differ in resolution.
					send(exchange, 200, "video/avi", video(entry.get("seconds").getAsInt(), quality));
					return;
				}
			}
		}
		send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
	}

	/** /media/thumbs/NAME.bmp: a small cover picture, its colour taken from the name. */
	private static void thumbnail(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/media/thumbs/".length());
		if (!name.endsWith(".bmp")) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int w = 32, h = 32, row = w * 3;
		ByteBuffer out = ByteBuffer.allocate(54 + row * h).order(ByteOrder.LITTLE_ENDIAN);
		out.put((byte) 'B').put((byte) 'M').putInt(out.capacity()).putInt(0).putInt(54);
		bitmapHeader(out, w, h, 0);
		// Any name ending in .bmp gets a 32x32 picture of one colour taken from the name's hash;
		// nothing is looked up in the catalogue, so no such name is refused.
		fill(out, w * h, name.hashCode());
		send(exchange, 200, "image/bmp", out.array());
	}

	/** An uncompressed AVI of 16x16 frames at one frame a second. */
	static byte[] video(int seconds, int quality) {
		int w = 16, h = 16, frame = w * h * 3, frames = Math.max(seconds, 1);
		int strl = 4 + 8 + 56 + 8 + 40, hdrl = 4 + 8 + 56 + 8 + strl;
		int movi = 4 + frames * (8 + frame), idx1 = frames * 16;
		ByteBuffer out = ByteBuffer.allocate(12 + 8 + hdrl + 8 + movi + 8 + idx1).order(ByteOrder.LITTLE_ENDIAN);
		fourcc(out, "RIFF").putInt(out.capacity() - 8);
		fourcc(out, "AVI ");
		fourcc(out, "LIST").putInt(hdrl);
		fourcc(out, "hdrl");
		fourcc(out, "avih").putInt(56).putInt(1000000).putInt(frame).putInt(0).putInt(0x10).putInt(frames)
				.putInt(0).putInt(1).putInt(frame).putInt(w).putInt(h).putInt(0).putInt(0).putInt(0).putInt(0);
		fourcc(out, "LIST").putInt(strl);
		fourcc(out, "strl");
		fourcc(out, "strh").putInt(56);
		fourcc(out, "vids");
		fourcc(out, "DIB ").putInt(0).putShort((short) 0).putShort((short) 0).putInt(0).putInt(1).putInt(1)
				.putInt(0).putInt(frames).putInt(frame).putInt(-1).putInt(0)
				.putShort((short) 0).putShort((short) 0).putShort((short) w).putShort((short) h);
		fourcc(out, "strf").putInt(40);
		bitmapHeader(out, w, h, frame);
		fourcc(out, "LIST").putInt(movi);
		fourcc(out, "movi");
		for (int i = 0; i < frames; i++) {
			fourcc(out, "00db").putInt(frame);
			fill(out, w * h, quality * 7919 + i * 0x0f0f0f);
		}
		fourcc(out, "idx1").putInt(idx1);
		for (int i = 0; i < frames; i++) {
			fourcc(out, "00db").putInt(0x10).putInt(4 + i * (8 + frame)).putInt(frame);
		}
		return out.array();
	}

	private static void bitmapHeader(ByteBuffer out, int w, int h, int size) {
		out.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24).putInt(0).putInt(size)
				.putInt(2835).putInt(2835).putInt(0).putInt(0);
	}

	private static void fill(ByteBuffer out, int pixels, int rgb) {
		for (int i = 0; i < pixels; i++) {
			out.put((byte) rgb).put((byte) (rgb >> 8)).put((byte) (rgb >> 16));
		}
	}

	private static ByteBuffer fourcc(ByteBuffer out, String code) {
		return out.put(code.getBytes(StandardCharsets.US_ASCII));
	}

	private static String fileUrl(JsonObject entry, int quality) {
		return base + "/media/files/" + entry.get("id").getAsString() + "/" + quality + ".avi";
	}

	private static int[] qualities(JsonObject entry) {
		JsonArray list = entry.has("formats") ? entry.getAsJsonArray("formats") : entry.getAsJsonArray("res");
		int[] values = new int[list.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = list.get(i).getAsInt();
		}
		return values;
	}

	private static JsonObject find(String group, String field, String value) {
		for (JsonElement element : catalog().getAsJsonArray(group)) {
			if (element.getAsJsonObject().get(field).getAsString().equals(value)) {
				return element.getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonObject findById(String id) {
		for (String group : new String[] { "youtube", "gdocs", "movietube", "sites" }) {
			JsonObject entry = find(group, "id", id);
			if (entry != null) {
				return entry;
			}
		}
		return null;
	}

	private static synchronized JsonObject catalog() {
		if (catalog == null) {
			try {
				File file = new File(System.getProperty("mm.stubs.dir", "stubs"), "media/catalog.json");
				catalog = new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
						JsonObject.class);
				File youtube = new File(System.getProperty("youtube.stub.data", "stubs/youtube-data.json"));
				if (youtube.exists()) {
					JsonObject data = new Gson().fromJson(new String(Files.readAllBytes(youtube.toPath()),
							StandardCharsets.UTF_8), JsonObject.class);
					for (JsonElement video : data.getAsJsonArray("videos")) {
						String key = video.getAsJsonObject().get("id").getAsString();
						if (find("youtube", "key", key) == null) {
							JsonObject entry = new JsonObject();
							entry.addProperty("id", "yt-" + key);
							entry.addProperty("key", key);
							entry.addProperty("seconds", 30);
							entry.addProperty("embeddable", true);
							// Videos known only from the API data file get a fixed 30-second
							// length, embedding allowed and the same three formats each; when the
							// catalogue already has an entry with that key, that entry is kept.
							entry.add("formats", new Gson().toJsonTree(new int[] { 22, 18, 36 }));
							catalog.getAsJsonArray("youtube").add(entry);
						}
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("media catalogue not readable", e);
			}
		}
		return catalog;
	}

	private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
		Map<String, String> values = new LinkedHashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	private static String joinQuery(Map<String, String> query) {
		StringBuilder joined = new StringBuilder();
		for (Map.Entry<String, String> pair : query.entrySet()) {
			joined.append(joined.length() == 0 ? "" : "&").append(pair.getKey()).append('=').append(pair.getValue());
		}
		return joined.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
