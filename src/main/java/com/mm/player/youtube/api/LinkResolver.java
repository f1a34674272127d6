package com.mm.player.youtube.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mm.player.data.MyVideo;
import com.mm.player.data.PlayListTop;
import com.mm.player.net.HttpUtil;
import com.mm.player.utils.TraceLog;
import com.mm.player.youtube.data.Comment;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The YouTube data source: top and searched playlists, top and searched videos, a playlist's
 * videos, a video's details and comments, over the YouTube Data API v3. An instance keeps the
 * paging state of one listing (its request and next page token). The API's base address and key
 * are read at each call from the system properties youtube.api.base and youtube.api.key.
 */
public class LinkResolver {

	/**
	 * The base and key properties are read on every request, so changing them affects the next
	 * call, including later pages of a listing.
	 */
	public static final String BASE_PROPERTY = "youtube.api.base";
	public static final String KEY_PROPERTY = "youtube.api.key";
	private static final String DEFAULT_BASE = "https://www.googleapis.com/youtube/v3";
	private static final int PAGE_SIZE = 10;
	/** The music category, whose most popular videos are the top videos. */
	private static final String MUSIC_CATEGORY = "10";
	/**
	 * Group 1 is the key after v=, youtu.be/, /embed/ or /v/. For example, "youtu.be/ab_1-2?t=3"
	 * gives "ab_1-2", because the key stops at the first other character.
	 */
	private static final Pattern KEY_PATTERN = Pattern.compile(
			"(?:[?&]v=|youtu\\.be/|/embed/|/v/)([A-Za-z0-9_-]+)");

	private String listPath;
	private List<NameValuePair> listParams;
	private String nextPageToken;
	private int totalResults;
	private String keyword = "";
	private String playlistId;

	/**
	 * After this, next() returns an empty page until first() starts a new listing.
	 */
	public void resetSearch() {
		listPath = null;
		listParams = null;
		nextPageToken = null;
		totalResults = 0;
	}

	public int getTotalResults() {
		return totalResults;
	}

	/** The most viewed playlists; null when the request fails. */
	public List<PlayListTop> getTopPlaylists() {
		keyword = "";
		return toPlaylists(first("search", params("type", "playlist", "order", "viewCount")));
	}

	/** Page 1 (or a new keyword) starts the search again; a later page is the next one. */
	public List<PlayListTop> searchPlaylists(String keyword, int page) {
		// The page number only decides restart versus continue. Asking for page 3 right after page
		// 1 still returns the page after the last one loaded.
		if (page > 1 && keyword.equals(this.keyword) && listPath != null) {
			return loadMorePlaylists();
		}
		this.keyword = keyword;
		return toPlaylists(first("search", params("type", "playlist", "q", keyword)));
	}

	public List<PlayListTop> loadMorePlaylists() {
		return toPlaylists(next());
	}

	/** The matches of the keyword, or the most popular music videos for an empty one. */
	public List<MyVideo> searchVideos(String keyword) {
		this.keyword = keyword;
		// A null or blank keyword gives the chart. That request passes part itself because first()
		// adds part only for non-"videos" paths.
		JsonObject page = keyword == null || keyword.trim().isEmpty()
				? first("videos", params("part", "snippet,statistics", "chart", "mostPopular",
						"videoCategoryId", MUSIC_CATEGORY))
				: first("search", params("type", "video", "q", keyword));
		return toVideos(page);
	}

	public List<MyVideo> loadMoreVideos() {
		return toVideos(next());
	}

	/** The first page of the playlist's videos, then the next page on each call. */
	public List<MyVideo> resolveVideos(String playlistId) {
		// playlistId must not be null. The paging state is shared by all listings of this
		// instance, so after another listing has started, the same playlistId pages that other
		// listing.
		if (!playlistId.equals(this.playlistId) || listPath == null) {
			this.playlistId = playlistId;
			return toVideos(first("playlistItems", params("playlistId", playlistId)));
		}
		return toVideos(next());
	}

	/** Fills the video's description and its view, like and dislike counts. */
	public static void resolve(MyVideo video) {
		// On a failed request or an unknown id the video is left unchanged.
		JsonObject response = get("videos", params("part", "snippet,statistics",
				"id", extractVideoKey(video.getYoutubeId())));
		JsonArray items = response == null ? null : array(response, "items");
		if (items == null || items.size() == 0) {
			return;
		}
		JsonObject item = items.get(0).getAsJsonObject();
		video.setInformation(string(object(item, "snippet"), "description"));
		setStatistics(video, object(item, "statistics"));
	}

	private static void setStatistics(MyVideo video, JsonObject statistics) {
		video.setViewCount(count(statistics, "viewCount"));
		video.setLikeCount(count(statistics, "likeCount"));
		video.setDislikeCount(count(statistics, "dislikeCount"));
	}

	/** The key from a bare key, a watch URL (watch?v=KEY) or a short URL (youtu.be/KEY). */
	public static String extractVideoKey(String youtubeIdOrUrl) {
		// Null gives "". Input with no URL form is taken, trimmed, as a bare key.
		if (youtubeIdOrUrl == null) {
			return "";
		}
		Matcher matcher = KEY_PATTERN.matcher(youtubeIdOrUrl);
		return matcher.find() ? matcher.group(1) : youtubeIdOrUrl.trim();
	}

	/** The raw JSON of the video's comment threads, or an empty string when they can't be had. */
	public static String download(String youtubeId) {
		List<NameValuePair> params = params("part", "snippet", "videoId", extractVideoKey(youtubeId),
				"textFormat", "plainText");
		try {
			return HttpUtil.httpGet(url("commentThreads"), withKey(params));
		} catch (Exception e) {
			TraceLog.error("Comments failed: " + e);
			// parseComments turns this empty string into an empty list.
			return "";
		}
	}

	public static List<Comment> parseComments(String json) {
		List<Comment> comments = new ArrayList<Comment>();
		JsonObject response = parse(json);
		JsonArray items = response == null ? null : array(response, "items");
		if (items == null) {
			return comments;
		}
		for (JsonElement item : items) {
			// object() returns an empty object for a missing level, so an incomplete item gives ""
			// fields instead of throwing.
			JsonObject snippet = object(object(object(item.getAsJsonObject(), "snippet"),
					"topLevelComment"), "snippet");
			comments.add(new Comment(string(snippet, "authorDisplayName"),
					string(snippet, "authorProfileImageUrl"), string(snippet, "textDisplay")));
		}
		return comments;
	}

	/** An image address as the image loader takes it: empty for none, protocol-relative made http. */
	public static String resolveImageUrl(String url) {
		if (url == null || url.trim().isEmpty()) {
			return "";
		}
		url = url.trim();
		return url.startsWith("//") ? "http:" + url : url;
	}

	// ---- requests -------------------------------------

	private JsonObject first(String path, List<NameValuePair> params) {
		resetSearch();
		// maxResults and part go into the stored params, so next() sends them again on every later
		// page.
		params.add(new BasicNameValuePair("maxResults", String.valueOf(PAGE_SIZE)));
		if (!path.equals("videos")) {
			params.add(new BasicNameValuePair("part", "snippet"));
		}
		listPath = path;
		// Stored without the key. withKey appends it per request.
		listParams = params;
		return remember(get(path, params));
	}

	/** The next page of the current listing; an empty page when there is none. */
	private JsonObject next() {
		if (listPath == null || nextPageToken == null) {
			return new JsonObject();
		}
		// A copy, so pageToken is never added to the stored params and does not pile up across
		// pages.
		List<NameValuePair> params = new ArrayList<NameValuePair>(listParams);
		params.add(new BasicNameValuePair("pageToken", nextPageToken));
		return remember(get(listPath, params));
	}

	private JsonObject remember(JsonObject page) {
		// A failed page keeps the previous token, so the next call asks for the same page again.
		if (page != null) {
			// A missing token ends paging: next() then returns an empty page.
			nextPageToken = page.has("nextPageToken") ? string(page, "nextPageToken") : null;
			JsonObject info = object(page, "pageInfo");
			// A missing pageInfo becomes an empty object here, so the total is 0.
			totalResults = info.has("totalResults") ? info.get("totalResults").getAsInt() : 0;
		}
		return page;
	}

	/** The response, or null when the request fails or the API answers with an error. */
	private static JsonObject get(String path, List<NameValuePair> params) {
		try {
			JsonObject response = parse(HttpUtil.httpGet(url(path), withKey(params)));
			// The API answers failures with a JSON body that carries an "error" member.
			if (response == null || response.has("error")) {
				TraceLog.error("YouTube " + path + " failed: " + response);
				return null;
			}
			return response;
		} catch (Exception e) {
			TraceLog.error("YouTube " + path + " failed: " + e);
			return null;
		}
	}

	private static String url(String path) {
		return System.getProperty(BASE_PROPERTY, DEFAULT_BASE) + "/" + path;
	}

	private static List<NameValuePair> withKey(List<NameValuePair> params) {
		List<NameValuePair> all = new ArrayList<NameValuePair>(params);
		all.add(new BasicNameValuePair("key", System.getProperty(KEY_PROPERTY, "")));
		return all;
	}

	private static List<NameValuePair> params(String... pairs) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < pairs.length; i += 2) {
			// Pairs must be given as name, value. An odd count throws
			// ArrayIndexOutOfBoundsException.
			params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		return params;
	}

	// ---- results --------------------------------------

	private static List<PlayListTop> toPlaylists(JsonObject page) {
		if (page == null) {
			// Unlike toVideos, a failed request gives null here. An exhausted listing gives an
			// empty list.
			return null;
		}
		List<PlayListTop> playlists = new ArrayList<PlayListTop>();
		JsonArray items = array(page, "items");
		for (int i = 0; items != null && i < items.size(); i++) {
			JsonObject item = items.get(i).getAsJsonObject();
			JsonObject snippet = object(item, "snippet");
			PlayListTop playlist = new PlayListTop();
			playlist.setYoutubeId(string(object(item, "id"), "playlistId"));
			playlist.setName(string(snippet, "title"));
			playlist.setImageThumb(thumbnail(snippet, "medium"));
			playlists.add(playlist);
		}
		return playlists;
	}

	/** Videos of a search, a chart or a playlist page; an empty list when the request failed. */
	private static List<MyVideo> toVideos(JsonObject page) {
		List<MyVideo> videos = new ArrayList<MyVideo>();
		JsonArray items = page == null ? null : array(page, "items");
		for (int i = 0; items != null && i < items.size(); i++) {
			JsonObject item = items.get(i).getAsJsonObject();
			JsonObject snippet = object(item, "snippet");
			String id;
			// A string id is used as is. An object id supplies videoId. With no id, the video id
			// is taken from the snippet's resourceId.
			if (item.get("id") != null && item.get("id").isJsonPrimitive()) {
				id = item.get("id").getAsString();
			} else if (item.get("id") != null) {
				id = string(object(item, "id"), "videoId");
			} else {
				id = string(object(snippet, "resourceId"), "videoId");
			}
			MyVideo video = new MyVideo();
			video.setYoutubeId(id);
			video.setName(string(snippet, "title"));
			video.setImageHD(thumbnail(snippet, "high"));
			video.setInformation(string(snippet, "description"));
			if (item.has("statistics")) {
				setStatistics(video, object(item, "statistics"));
			}
			videos.add(video);
		}
		return videos;
	}

	private static String thumbnail(JsonObject snippet, String size) {
		JsonObject thumbnails = object(snippet, "thumbnails");
		// Falls back to the "default" size, then to "" when neither thumbnail exists.
		JsonObject thumb = thumbnails.has(size) ? object(thumbnails, size) : object(thumbnails, "default");
		return string(thumb, "url");
	}

	private static JsonObject parse(String json) {
		try {
			JsonElement element = JsonParser.parseString(json);
			// Arrays, JSON null, empty input and unparseable text all give null.
			return element.isJsonObject() ? element.getAsJsonObject() : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static JsonObject object(JsonObject parent, String name) {
		JsonElement element = parent.get(name);
		return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
	}

	private static JsonArray array(JsonObject parent, String name) {
		JsonElement element = parent.get(name);
		return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
	}

	private static String string(JsonObject parent, String name) {
		JsonElement element = parent.get(name);
		return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
	}

	private static BigInteger count(JsonObject statistics, String name) {
		String value = string(statistics, name);
		// A missing count gives null. A non-numeric value throws NumberFormatException. BigInteger
		// cannot overflow however large the count.
		return value.isEmpty() ? null : new BigInteger(value);
	}
}
