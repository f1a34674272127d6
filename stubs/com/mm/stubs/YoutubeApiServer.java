/*
 * Stand-in for the YouTube Data API v3, which can't be reached here: it answers the requests
 * LinkResolver makes (search, videos, playlistItems, commentThreads) from stubs/youtube-data.json,
 * computing matches, pages, page tokens and totals from each request, and serves solid-colour PNG
 * thumbnails and avatars made in code, also at img.youtube.com's /vi/KEY/ paths (see stubs/hosts).
 * A video whose data has "commentDelayMs" answers its comment threads that late, as a slow server
 * would. It points LinkResolver's settings at itself.
 */
package com.mm.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mm.player.youtube.api.LinkResolver;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Serves API answers from the in-memory maps videos and playlists, which register() fills from the
 * data file before adding any handler, so every request sees the same data for the life of the
 * process. api() checks the key, dispatches on the path to one builder per resource and turns an
 * ApiError into the API's error body with that status. Every list goes through page() for
 * maxResults and tokens. Images are generated PNGs, named after a video or playlist id or a
 * comment author's avatar name.
 */
public final class YoutubeApiServer {

	/** The API key the stand-in accepts; register() hands it to the app. */
	public static final String KEY = "stub-key";

	private static final Map<String, JsonObject> videos = new LinkedHashMap<>();
	private static final Map<String, JsonObject> playlists = new LinkedHashMap<>();
	private static String imageBase;

	private YoutubeApiServer() {
	}

	public static void register(HttpServer server, String base) {
		load(System.getProperty("youtube.stub.data", "stubs/youtube-data.json"));
		imageBase = base + "/youtube/img/";
		server.createContext("/youtube/v3/", YoutubeApiServer::api);
		server.createContext("/youtube/img/", YoutubeApiServer::image);
		// The app's own thumbnail address, http://img.youtube.com/vi/KEY/default.jpg (stubs/hosts).
		server.createContext("/vi/", YoutubeApiServer::image);
		System.setProperty(LinkResolver.BASE_PROPERTY, base + "/youtube/v3");
		System.setProperty(LinkResolver.KEY_PROPERTY, KEY);
	}

	private static void load(String file) {
		try {
			JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)),
					StandardCharsets.UTF_8)).getAsJsonObject();
			for (JsonElement video : data.getAsJsonArray("videos")) {
				videos.put(video.getAsJsonObject().get("id").getAsString(), video.getAsJsonObject());
			}
			for (JsonElement playlist : data.getAsJsonArray("playlists")) {
				playlists.put(playlist.getAsJsonObject().get("id").getAsString(), playlist.getAsJsonObject());
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + file, e);
		}
	}

	// ---- API ------------------------------------------

	private static void api(HttpExchange exchange) throws IOException {
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath().substring("/youtube/v3/".length());
		JsonObject answer;
		try {
			if (!KEY.equals(q.get("key"))) {
				throw new ApiError(400, "keyInvalid", "API key not valid. Please pass a valid API key.");
			}
			switch (path) {
				case "search": answer = search(q); break;
				case "videos": answer = videos(q); break;
				case "playlistItems": answer = playlistItems(q); break;
				case "commentThreads": answer = commentThreads(q); break;
				default: throw new ApiError(404, "notFound", "Not Found");
			}
			send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (ApiError e) {
			JsonObject reason = new JsonObject();
			reason.addProperty("reason", e.reason);
			reason.addProperty("message", e.getMessage());
			JsonObject error = new JsonObject();
			error.addProperty("code", e.code);
			error.addProperty("message", e.getMessage());
			error.add("errors", array(reason));
			JsonObject body = new JsonObject();
			body.add("error", error);
			send(exchange, e.code, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static JsonObject search(Map<String, String> q) throws ApiError {
		// Only items whose title, description and channel together contain every word match, kept
		// in file order unless order=viewCount, where the real API ranks by relevance; an empty q
		// leaves one empty word, which every item contains, so all match.
		String[] words = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
		boolean playlistSearch = "playlist".equals(q.get("type"));
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject item : (playlistSearch ? playlists : videos).values()) {
			String text = (str(item, "title") + " " + str(item, "description") + " " + str(item, "channel"))
					.toLowerCase(Locale.ROOT);
			boolean matches = !q.containsKey("videoCategoryId") || q.get("videoCategoryId").equals(str(item, "categoryId"));
			for (String word : words) {
				matches &= text.contains(word);
			}
			if (matches) {
				found.add(item);
			}
		}
		if ("viewCount".equals(q.get("order"))) {
			found.sort(Comparator.comparingLong(YoutubeApiServer::views).reversed());
		}
		List<JsonObject> items = new ArrayList<>();
		for (JsonObject item : found) {
			JsonObject id = new JsonObject();
			id.addProperty("kind", playlistSearch ? "youtube#playlist" : "youtube#video");
			id.addProperty(playlistSearch ? "playlistId" : "videoId", str(item, "id"));
			JsonObject result = new JsonObject();
			result.addProperty("kind", "youtube#searchResult");
			result.add("id", id);
			result.add("snippet", snippet(item));
			items.add(result);
		}
		return page("youtube#searchListResponse", items, q, 5);
	}

	private static JsonObject videos(Map<String, String> q) throws ApiError {
		List<JsonObject> found = new ArrayList<>();
		if (q.containsKey("id")) {
			for (String id : q.get("id").split(",")) {
				if (videos.containsKey(id)) {
					found.add(videos.get(id));
				}
			}
		} else if ("mostPopular".equals(q.get("chart"))) {
			for (JsonObject video : videos.values()) {
				if (!q.containsKey("videoCategoryId") || q.get("videoCategoryId").equals(str(video, "categoryId"))) {
					found.add(video);
				}
			}
			found.sort(Comparator.comparingLong(YoutubeApiServer::views).reversed());
		} else {
			throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: id, chart");
		}
		String part = q.getOrDefault("part", "");
		List<JsonObject> items = new ArrayList<>();
		for (JsonObject video : found) {
			JsonObject item = new JsonObject();
			item.addProperty("kind", "youtube#video");
			item.addProperty("id", str(video, "id"));
			if (part.contains("snippet")) {
				JsonObject snippet = snippet(video);
				snippet.addProperty("categoryId", str(video, "categoryId"));
				item.add("snippet", snippet);
			}
			if (part.contains("statistics")) {
				JsonObject statistics = new JsonObject();
				for (String name : new String[] {"viewCount", "likeCount", "dislikeCount"}) {
					statistics.addProperty(name, str(video, name));
				}
				statistics.addProperty("commentCount", String.valueOf(video.getAsJsonArray("comments").size()));
				item.add("statistics", statistics);
			}
			items.add(item);
		}
		return page("youtube#videoListResponse", items, q, 5);
	}

	private static JsonObject playlistItems(Map<String, String> q) throws ApiError {
		JsonObject playlist = playlists.get(q.getOrDefault("playlistId", ""));
		if (playlist == null) {
			throw new ApiError(404, "playlistNotFound", "The playlist identified with the request's playlistId parameter cannot be found.");
		}
		List<JsonObject> items = new ArrayList<>();
		for (JsonElement id : playlist.getAsJsonArray("videos")) {
			JsonObject video = videos.get(id.getAsString());
			JsonObject resource = new JsonObject();
			resource.addProperty("kind", "youtube#video");
			resource.addProperty("videoId", id.getAsString());
			JsonObject snippet = snippet(video);
			snippet.addProperty("playlistId", str(playlist, "id"));
			snippet.addProperty("position", items.size());
			snippet.add("resourceId", resource);
			JsonObject item = new JsonObject();
			item.addProperty("kind", "youtube#playlistItem");
			item.add("snippet", snippet);
			items.add(item);
		}
		return page("youtube#playlistItemListResponse", items, q, 5);
	}

	private static JsonObject commentThreads(Map<String, String> q) throws ApiError {
		JsonObject video = videos.get(q.getOrDefault("videoId", ""));
		if (video == null) {
			throw new ApiError(404, "videoNotFound", "The video identified by the videoId parameter could not be found.");
		}
		if (video.has("commentDelayMs")) {
			try {
				Thread.sleep(video.get("commentDelayMs").getAsLong());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		List<JsonObject> items = new ArrayList<>();
		for (JsonElement element : video.getAsJsonArray("comments")) {
			JsonObject comment = element.getAsJsonObject();
			JsonObject inner = new JsonObject();
			inner.addProperty("videoId", str(video, "id"));
			inner.addProperty("authorDisplayName", str(comment, "author"));
			inner.addProperty("authorProfileImageUrl", imageBase + avatar(str(comment, "author")) + ".png");
			inner.addProperty("textDisplay", str(comment, "text"));
			inner.addProperty("textOriginal", str(comment, "text"));
			JsonObject top = new JsonObject();
			top.addProperty("kind", "youtube#comment");
			top.add("snippet", inner);
			JsonObject snippet = new JsonObject();
			snippet.addProperty("videoId", str(video, "id"));
			snippet.add("topLevelComment", top);
			// No replies are ever returned here; every thread reports zero.
			snippet.addProperty("totalReplyCount", 0);
			JsonObject item = new JsonObject();
			item.addProperty("kind", "youtube#commentThread");
			item.add("snippet", snippet);
			items.add(item);
		}
		return page("youtube#commentThreadListResponse", items, q, 20);
	}

	/** One page of the items: maxResults from its offset (pageToken), with the totals and next token. */
	private static JsonObject page(String kind, List<JsonObject> items, Map<String, String> q, int defaultSize)
			throws ApiError {
		int size;
		int offset = 0;
		try {
			size = Integer.parseInt(q.getOrDefault("maxResults", String.valueOf(defaultSize)));
		} catch (NumberFormatException e) {
			size = -1;
		}
		if (size < 0 || size > 50) {
			throw new ApiError(400, "invalidParameter", "Invalid value for maxResults");
		}
		String token = q.get("pageToken");
		if (token != null) {
			try {
				// Tokens are plain offsets such as page-5, read from after the first dash, unlike
				// the real API's opaque tokens; an offset past the item count is refused, while
				// one equal to it gives an empty page.
				offset = Integer.parseInt(token.substring(token.indexOf('-') + 1));
			} catch (NumberFormatException e) {
				offset = -1;
			}
			if (!token.startsWith("page-") || offset < 0 || offset > items.size()) {
				throw new ApiError(400, "invalidPageToken", "The request specifies an invalid page token.");
			}
		}
		int end = Math.min(items.size(), offset + size);
		JsonObject info = new JsonObject();
		// totalResults is the exact number of matches, not the estimate the real search reports.
		info.addProperty("totalResults", items.size());
		info.addProperty("resultsPerPage", size);
		JsonObject answer = new JsonObject();
		answer.addProperty("kind", kind);
		if (end < items.size()) {
			answer.addProperty("nextPageToken", "page-" + end);
		}
		if (offset > 0) {
			answer.addProperty("prevPageToken", "page-" + Math.max(0, offset - size));
		}
		answer.add("pageInfo", info);
		answer.add("items", array(items.subList(offset, end).toArray(new JsonObject[0])));
		return answer;
	}

	private static JsonObject snippet(JsonObject item) {
		JsonObject snippet = new JsonObject();
		snippet.addProperty("title", str(item, "title"));
		snippet.addProperty("description", str(item, "description"));
		snippet.addProperty("channelTitle", str(item, "channel"));
		JsonObject thumbnails = new JsonObject();
		String[] sizes = {"default", "medium", "high"};
		for (String size : sizes) {
			JsonObject thumb = new JsonObject();
			thumb.addProperty("url", imageBase + str(item, "id") + ".png");
			// All three sizes point at the same 120x90 picture, while the real API's medium and
			// high thumbnails are larger images.
			thumb.addProperty("width", WIDTH);
			thumb.addProperty("height", HEIGHT);
			thumbnails.add(size, thumb);
		}
		snippet.add("thumbnails", thumbnails);
		return snippet;
	}

	/** A video's views, or the sum of its videos' views for a playlist. */
	private static long views(JsonObject item) {
		if (item.has("viewCount")) {
			return item.get("viewCount").getAsLong();
		}
		long views = 0;
		for (JsonElement id : item.getAsJsonArray("videos")) {
			views += videos.get(id.getAsString()).get("viewCount").getAsLong();
		}
		return views;
	}

	// ---- images ---------------------------------------

	private static final int WIDTH = 120;
	private static final int HEIGHT = 90;

	/** A thumbnail of a known video or playlist, or a comment author's avatar: one solid colour each. */
	private static void image(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.startsWith("/vi/") ? path.split("/")[2]
				: path.substring("/youtube/img/".length()).replace(".png", "");
		boolean known = videos.containsKey(name) || playlists.containsKey(name);
		for (JsonObject video : videos.values()) {
			for (JsonElement comment : video.getAsJsonArray("comments")) {
				known |= avatar(str(comment.getAsJsonObject(), "author")).equals(name);
			}
		}
		if (!known) {
			send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// A mid-bright hue per name, so that neighbouring rows differ and white text stays readable.
		int rgb = java.awt.Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.55f, 0.6f);
		// The body is always PNG, also for the /vi/KEY/default.jpg address, where the real image
		// host sends JPEG.
		send(exchange, 200, "image/png", png(WIDTH, HEIGHT, rgb));
	}

	private static String avatar(String author) {
		return "avatar-" + author.replaceAll("[^A-Za-z0-9]", "");
	}

	private static byte[] png(int width, int height, int rgb) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < height; y++) {
				deflater.write(0);
				for (int x = 0; x < width; x++) {
					deflater.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
				}
			}
		}
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		h.write(new byte[] {8, 2, 0, 0, 0});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream stream = new DataOutputStream(out);
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		stream.writeInt(data.length);
		stream.write(typeBytes);
		stream.write(data);
		stream.writeInt((int) crc.getValue());
	}

	// ---- helpers --------------------------------------

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static JsonArray array(JsonObject... items) {
		JsonArray array = new JsonArray();
		for (JsonObject item : items) {
			array.add(item);
		}
		return array;
	}

	private static String str(JsonObject item, String name) {
		return item.has(name) ? item.get(name).getAsString() : "";
	}

	private static final class ApiError extends Exception {
		final int code;
		final String reason;

		ApiError(int code, String reason, String message) {
			super(message);
			this.code = code;
			this.reason = reason;
		}
	}
}
