/*
 * An immutable pairing of a stream address and its LinkQuality; LinkResolver creates one only for
 * http addresses with a known quality.
 */
package com.mm.player.extractor.resolver;

import com.mm.player.streaming.links.quality.LinkQuality;

/**
 * One playable stream address and its quality.
 */
public class VideoLink {
	private final String url;
	private final LinkQuality quality;

	public VideoLink(String url, LinkQuality quality) {
		this.url = url;
		this.quality = quality;
	}

	public String getUrl() {
		return url;
	}

	public LinkQuality getQuality() {
		return quality;
	}
}
