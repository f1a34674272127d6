package com.mm.player.extractor.resolver;

import android.net.Uri;
import android.text.TextUtils;

import com.mm.player.data.MyVideo;
import com.mm.player.net.HttpUtil;
import com.mm.player.streaming.links.quality.LinkQuality;
import com.mm.player.utils.TraceLog;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns what a video stores (a YouTube key, a Google Docs page, a MovieTube page or a site
 * episode) into playable stream links. The services' addresses are settings, read at each call:
 * system properties mm.youtube.info.url, mm.gdocs.url, mm.movietube.url and mm.site.url; unset,
 * the real services are asked.
 */
public class LinkResolver {

	/**
	 * Walks the YouTube info requests through the page contexts that may allow a video; exhausted
	 * once each has been asked, or once the service says the video does not exist.
	 */
	public static class ResolverState {
		/**
		 * The contexts are asked in this order.
		 */
		private static final String[] CONTEXTS = { "embedded", "detailpage", "vevo" };
		private int next = 0;

		String nextContext() {
			// Throws ArrayIndexOutOfBoundsException once exhausted; callers check isExhausted
			// first.
			return CONTEXTS[next++];
		}

		void exhaust() {
			next = CONTEXTS.length;
		}

		public boolean isExhausted() {
			return next >= CONTEXTS.length;
		}
	}

	/**
	 * The key of a YouTube address, any other value as it is (trimmed), "" for none.
	 */
	public static String getRawLink(String id) {
		if (TextUtils.isEmpty(id)) {
			return "";
		}
		id = id.trim();
		if (id.contains("youtube.com/") || id.contains("youtu.be/")) {
			return com.mm.player.youtube.api.LinkResolver.extractVideoKey(id);
		}
		return id;
	}

	/**
	 * Links of a site episode: the page of the site's episode part.
	 */
	public static List<VideoLink> resolveLinks(MyVideo video) {
		String base = System.getProperty("mm.site.url");
		base = TextUtils.isEmpty(base) ? "http://" + video.getSiteId() : base + "/" + video.getSiteId();
		return parseSources(download(base + "/" + video.getEpisodeId() + "/" + video.getEpisodePartId()));
	}

	/**
	 * Asks YouTube's info service for the key in the state's next context; an empty list when
	 * that context gives no streams.
	 */
	public static List<VideoLink> resolveWithState(String key, ResolverState state) {
		List<VideoLink> links = new ArrayList<VideoLink>();
		if (state.isExhausted()) {
			return links;
		}
		String base = System.getProperty("mm.youtube.info.url", "https://www.youtube.com/get_video_info");
		// One context is used up per call, even when the download fails and the answer is empty.
		String answer = download(base + "?video_id=" + Uri.encode(key) + "&el=" + state.nextContext());
		String streams = null;
		// An empty answer splits to [""], so no streams are found and the list stays empty.
		for (String pair : answer.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if ("errorcode".equals(name) && "100".equals(value)) {
				// the video does not exist: no other context will find it
				state.exhaust();
			} else if ("url_encoded_fmt_stream_map".equals(name)) {
				streams = value;
			}
		}
		if (TextUtils.isEmpty(streams)) {
			return links;
		}
		for (String stream : streams.split(",")) {
			String url = null;
			int itag = -1;
			for (String pair : stream.split("&")) {
				if (pair.startsWith("url=")) {
					// The stream map was decoded once above, and each url is decoded again here.
					url = decode(pair.substring(4));
				} else if (pair.startsWith("itag=")) {
					itag = parseInt(pair.substring(5));
				}
			}
			// A missing or unparsable itag becomes -1, which has no quality, so the stream is
			// dropped.
			addLink(links, url, qualityOfItag(itag));
		}
		return links;
	}

	/**
	 * Streams of a Google Docs video page, listed in its "fmt_stream_map" as itag|url pairs.
	 */
	public static List<VideoLink> resolveGoogleDocs(String url) {
		List<VideoLink> links = new ArrayList<VideoLink>();
		Matcher matcher = Pattern.compile("\"fmt_stream_map\"\\s*:\\s*\"([^\"]*)\"").matcher(download(rebase(url, "mm.gdocs.url")));
		if (matcher.find()) {
			String map = matcher.group(1).replace("\\/", "/").replace("\\u0026", "&").replace("\\u003d", "=");
			for (String entry : map.split(",")) {
				int bar = entry.indexOf('|');
				// Entries without an itag before the bar are skipped.
				if (bar > 0) {
					addLink(links, entry.substring(bar + 1), qualityOfItag(parseInt(entry.substring(0, bar))));
				}
			}
		}
		return links;
	}

	/**
	 * The video sources of a MovieTube page.
	 */
	public static List<VideoLink> resolveMovieTube(String url) {
		return parseSources(download(rebase(url, "mm.movietube.url")));
	}

	/**
	 * Reads each &lt;source src="..." res="720"&gt; tag of a page: 720 lines and up are High,
	 * 360 and up Medium, others Low.
	 */
	private static List<VideoLink> parseSources(String page) {
		List<VideoLink> links = new ArrayList<VideoLink>();
		Matcher tags = Pattern.compile("<source\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(page);
		while (tags.find()) {
			String src = attribute(tags.group(), "src");
			// A tag without res gives null, which parses to -1 and so counts as Low.
			int res = parseInt(attribute(tags.group(), "res"));
			addLink(links, src, res >= 720 ? LinkQuality.High : res >= 360 ? LinkQuality.Medium : LinkQuality.Low);
		}
		return links;
	}

	private static String attribute(String tag, String name) {
		// The name goes into the pattern unquoted; only "src" and "res" are passed.
		Matcher matcher = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(tag);
		return matcher.find() ? matcher.group(1).replace("&amp;", "&") : null;
	}

	private static LinkQuality qualityOfItag(int itag) {
		switch (itag) {
		case 22: case 37: case 38: case 45: case 46:
			return LinkQuality.High;
		case 18: case 34: case 35: case 43: case 44:
			return LinkQuality.Medium;
		case 5: case 17: case 36:
			return LinkQuality.Low;
		default:
			return null;
		}
	}

	private static void addLink(List<VideoLink> links, String url, LinkQuality quality) {
		// Links with no quality, no url or a url not starting with "http" are dropped.
		if (quality != null && url != null && url.startsWith("http")) {
			links.add(new VideoLink(url, quality));
		}
	}

	/** The page's address with the setting's scheme and host in place of its own, when set. */
	private static String rebase(String url, String setting) {
		String base = System.getProperty(setting);
		if (TextUtils.isEmpty(base)) {
			return url;
		}
		Uri uri = Uri.parse(url);
		return base + uri.getEncodedPath() + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
	}

	private static String download(String url) {
		try {
			TraceLog.debug("Resolving: " + url);
			String text = HttpUtil.httpGet(url, null);
			// A failed request gives "", so each parser returns no links instead of throwing.
			return text == null ? "" : text.trim();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	private static int parseInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			// -1 for null, blank or non-numeric text.
			return -1;
		}
	}
}
