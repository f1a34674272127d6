/*
 * Checks LinkResolver paging, failures and video-key parsing against the local server that
 * StubServer.start() launches before each test. A single resolver instance keeps paging state
 * between calls: a search or playlist load sets the total, repeated or loadMore calls continue
 * from it, and a new search starts again at page 1. A wrong API key, read from a system property,
 * or an unknown id shows up as null or empty results rather than as a thrown exception.
 */
package com.mm.player.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mm.player.data.MyVideo;
import com.mm.player.youtube.api.LinkResolver;
import com.mm.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the YouTube jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LinkResolverRulesTest {

	@Before
	public void startServer() {
		StubServer.start();
	}

	@Test
	public void pagingEndsOnTheLastPageAndAnEmptyResultHasNoPages() {
		LinkResolver resolver = new LinkResolver();
		// "country" is in 2 videos: one short page, and nothing after it.
		assertEquals(2, resolver.searchVideos("country").size());
		assertEquals(2, resolver.getTotalResults());
		// Both results came on the first page, so there is no further page.
		assertTrue(resolver.loadMoreVideos().isEmpty());
		// A playlist of 12: 10, then 2, then nothing.
		String pop = "PLDcnymzs18LXX8I3ERVq0cgWnHE5ARBRc";
		// Repeating the call with the same id pages on: 10, then 2, then nothing, with a total of
		// 12.
		assertEquals(10, resolver.resolveVideos(pop).size());
		assertEquals(2, resolver.resolveVideos(pop).size());
		assertTrue(resolver.resolveVideos(pop).isEmpty());
		assertEquals(12, resolver.getTotalResults());
		// A second search for the same playlists starts again from page 1.
		assertEquals(1, resolver.searchPlaylists("road trip", 1).size());
		assertEquals(1, resolver.searchPlaylists("road trip", 1).size());
		assertTrue(resolver.searchPlaylists("no such words", 1).isEmpty());
		// A search with no hits sets the total to 0 and leaves no page to load.
		assertEquals(0, resolver.getTotalResults());
		assertTrue(resolver.loadMorePlaylists().isEmpty());
	}

	@Test
	public void anHttpErrorGivesNoResults() {
		// The key property is saved and put back in finally, so the wrong key does not reach later
		// tests.
		String key = System.getProperty(LinkResolver.KEY_PROPERTY);
		System.setProperty(LinkResolver.KEY_PROPERTY, "wrong-key");
		try {
			LinkResolver resolver = new LinkResolver();
			assertNull(resolver.getTopPlaylists());
			assertTrue(resolver.searchVideos("").isEmpty());
			MyVideo video = new MyVideo();
			video.setYoutubeId("pp1Bright01");
			LinkResolver.resolve(video);
			// The details request fails, so the view count stays unset.
			assertNull(video.getViewCount());
			assertTrue(LinkResolver.parseComments(LinkResolver.download("pp1Bright01")).isEmpty());
		} finally {
			System.setProperty(LinkResolver.KEY_PROPERTY, key);
		}
		// Not found: an unknown playlist or video.
		assertTrue(new LinkResolver().resolveVideos("PLunknown").isEmpty());
		assertTrue(LinkResolver.parseComments(LinkResolver.download("unknownKey1")).isEmpty());
	}

	@Test
	public void videoKeysComeFromBareKeysWatchAndShortUrls() {
		// Bare keys, watch URLs with v first or later among parameters, and short links with or
		// without a scheme all give the same key.
		assertEquals("pp1Bright01", LinkResolver.extractVideoKey("pp1Bright01"));
		assertEquals("pp1Bright01", LinkResolver.extractVideoKey("https://www.youtube.com/watch?v=pp1Bright01&t=42s"));
		assertEquals("pp1Bright01", LinkResolver.extractVideoKey("https://m.youtube.com/watch?feature=share&v=pp1Bright01"));
		assertEquals("pp1Bright01", LinkResolver.extractVideoKey("http://youtu.be/pp1Bright01?t=3"));
		assertEquals("pp1Bright01", LinkResolver.extractVideoKey("youtu.be/pp1Bright01"));
		// The details of a video named by its watch URL.
		MyVideo video = new MyVideo();
		video.setYoutubeId("https://www.youtube.com/watch?v=ct1Dusty001");
		LinkResolver.resolve(video);
		// A video named by its watch URL is resolved by the key in that URL.
		assertEquals(2600700, video.getViewCount().intValue());
	}
}
