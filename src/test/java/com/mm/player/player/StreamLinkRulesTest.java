package com.mm.player.player;

import com.mm.player.MediaHost;
import com.mm.player.data.MyVideo;
import com.mm.player.extractor.resolver.LinkResolver;
import com.mm.player.utils.PlayerUtils;
import com.mm.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules that stream resolution rests on: branches, retry and the link kept per quality. */
@RunWith(RobolectricTestRunner.class)
public class StreamLinkRulesTest {
	private String base;

	@Before
	public void setUp() {
		MediaHost.register();
		// Every link the stubs resolve points under this path.
		base = StubServer.start() + "/media/files/";
	}

	private static MyVideo video(String youtubeId) {
		MyVideo video = new MyVideo();
		video.setYoutubeId(youtubeId);
		return video;
	}

	@Test
	public void eachBranchKeepsHighAndNormalLinks() {
		// YouTube key with 720p, 360p and 240p streams: the 360p one wins the normal link
		MyVideo youtube = video("https://www.youtube.com/watch?v=Rain7Night1");
		assertTrue(PlayerUtils.parseVideoLinks(youtube));
		// The file names hold the stream numbers, so each assert pins which stream became which
		// link.
		assertEquals(base + "yt-rain/22.avi", youtube.getUrlHQ());
		assertEquals(base + "yt-rain/18.avi", youtube.getUrlMedium());

		// Google Docs page with 720p and 360p
		MyVideo docs = video("https://docs.google.com/file/d/0B-harbor-doc/preview");
		assertTrue(PlayerUtils.parseVideoLinks(docs));
		assertEquals(base + "gd-harbor/22.avi", docs.getUrlHQ());
		assertEquals(base + "gd-harbor/18.avi", docs.getUrlMedium());

		// MovieTube page: 720 is high, 480 normal, 240 does not replace it
		MyVideo movieTube = video("http://www.movietube.cc/watch.php?v=desert-road");
		assertTrue(PlayerUtils.parseVideoLinks(movieTube));
		assertEquals(base + "mt-desert/720.avi", movieTube.getUrlHQ());
		assertEquals(base + "mt-desert/480.avi", movieTube.getUrlMedium());

		// site episode: the site wins over the raw value; a 480 line only
		MyVideo episode = video("Episode 1");
		episode.setSiteId("films.example");
		episode.setEpisodeId("01");
		episode.setEpisodePartId("p1");
		assertTrue(PlayerUtils.parseVideoLinks(episode));
		// With only a 480 line there is no high link.
		assertNull(episode.getUrlHQ());
		assertEquals(base + "site-ep01/480.avi", episode.getUrlMedium());
		episode.setEpisodeId("02");
		// Cleared first, so a link kept from episode 01 cannot make the parse of 02 succeed.
		episode.setUrlMedium(null);
		assertFalse(PlayerUtils.parseVideoLinks(episode));

		// a direct link is the high link as it is
		MyVideo direct = video(base + "yt-river/18.avi");
		assertTrue(PlayerUtils.parseVideoLinks(direct));
		assertEquals(base + "yt-river/18.avi", direct.getUrlHQ());
	}

	@Test
	public void youtubeKeyIsRetriedUntilLinksComeOrStateIsExhausted() {
		// not playable embedded: the first context fails, the next one gives 720p and 240p
		LinkResolver.ResolverState state = new LinkResolver.ResolverState();
		// An empty result with the state not exhausted tells the caller to try again with the same
		// state.
		assertTrue(LinkResolver.resolveWithState("StormCall-3", state).isEmpty());
		assertFalse(state.isExhausted());
		// The second try on the same state returns the two streams, 720p and 240p.
		assertEquals(2, LinkResolver.resolveWithState("StormCall-3", state).size());
		MyVideo storm = video("StormCall-3");
		assertTrue(PlayerUtils.parseVideoLinks(storm));
		assertEquals(base + "yt-storm/22.avi", storm.getUrlHQ());
		// With no 360p stream, the 240p one becomes the normal link.
		assertEquals(base + "yt-storm/36.avi", storm.getUrlMedium());

		// an unknown key exhausts the state at once
		LinkResolver.ResolverState unknown = new LinkResolver.ResolverState();
		assertTrue(LinkResolver.resolveWithState("NoSuchKey00", unknown).isEmpty());
		assertTrue(unknown.isExhausted());
		// Unknown and empty keys both make parsing fail.
		assertFalse(PlayerUtils.parseVideoLinks(video("NoSuchKey00")));
		assertFalse(PlayerUtils.parseVideoLinks(video("")));
	}

	@Test
	public void getVideoLinkPrefersTheHighLink() {
		MyVideo video = video("x");
		video.setUrlMedium("http://m");
		// With no high link the medium one is used; once set, the high link wins.
		assertEquals("http://m", PlayerUtils.getVideoLink(video));
		video.setUrlHQ("http://h");
		assertEquals("http://h", PlayerUtils.getVideoLink(video));
	}
}
