/*
 * Robolectric tests that drive PlayerUtils' bookmark dialogs, its background cache task and the
 * list adapters, then check the VideoDao rows and item flags they leave behind. setUp starts the
 * StubServer, resets the database through Films.freshDb and builds a FragmentActivity that serves
 * as the context for dialogs and adapters; emptyTables clears the tables again after each test.
 * The bookmark helper ties a PlayerUtils call to the shared listener and counter, so every test
 * that bookmarks waits for a listener callback before checking rows. Row lookups and download
 * waits come from BookmarksTest.row and settled.
 */
package com.mm.player.bookmarks;

import static com.mm.player.bookmarks.BookmarksTest.row;
import static com.mm.player.bookmarks.BookmarksTest.settled;
import static com.mm.player.films.Films.confirm;
import static com.mm.player.films.Films.film;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.mm.player.R;
import com.mm.player.Waits;
import com.mm.player.adapter.BookmarkAdapter;
import com.mm.player.adapter.TopPlaylistAdapter;
import com.mm.player.adapter.TopYoutubeAdapter;
import com.mm.player.data.BookmarkGroup;
import com.mm.player.data.MyVideo;
import com.mm.player.data.PlayListTop;
import com.mm.player.data.VideoDao;
import com.mm.player.films.Films;
import com.mm.player.utils.MyVideoListener;
import com.mm.player.utils.PlayerUtils;
import com.mm.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The bookmark rules: how a bookmarked video's row is found, failed cache states, a resumed download,
 * the flag filter and the flags of recycled rows.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkRulesTest {

	/**
	 * Replaced in setUp by the database Films.freshDb returns; the tests use count() to check how
	 * many video rows exist.
	 */
	private VideoDao dao;
	private FragmentActivity activity;
	/**
	 * Counts listener callbacks of both kinds and is never reset, so bookmark compares it against
	 * a value read just before each call instead of an absolute number.
	 */
	private final AtomicInteger done = new AtomicInteger();
	/**
	 * Shared by every bookmark call; both callbacks raise the same counter, so the helper waits
	 * for any callback and cannot tell an add from a remove.
	 */
	private final MyVideoListener listener = new MyVideoListener() {
		public void onMyVideoAdded(MyVideo video) {
			done.incrementAndGet();
		}

		public void onMyVideoRemoved(MyVideo video) {
			done.incrementAndGet();
		}
	};

	@After
	public void emptyTables() {
		Films.freshDb();
	}

	@Before
	public void setUp() {
		// The download tests build their links from the URL this returns.
		StubServer.start();
		dao = Films.freshDb();
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	/**
	 * Reads the counter before calling PlayerUtils, so a callback that runs during confirm() is
	 * still counted; confirm() answers the dialog the call opened.
	 */
	private void bookmark(MyVideo video, boolean add) throws Exception {
		int before = done.get();
		if (add)
			PlayerUtils.confirmBookmarkVideo(activity, video, listener);
		else
			PlayerUtils.confirmRemoveVideoBookmark(activity, video, listener);
		confirm();
		// If no callback raises the counter, Waits.until returns false and the test fails here.
		assertTrue(Waits.until(() -> done.get() > before));
	}

	/**
	 * A video with a null row id, so the code under test must match it by server id (for a series)
	 * or by YouTube id; the name is "N " plus that id.
	 */
	private static MyVideo fresh(String youtubeId, long serverId, boolean series) {
		return new MyVideo(null, serverId, youtubeId, null, null, "N " + youtubeId, false, 0, "2000", "5", "", 1L, "", series, "");
	}

	@Test
	public void aVideoRowIsFoundBySeriesServerIdByRowIdOrByYoutubeId() throws Exception {
		// a series episode: one row per server id, inserted when missing, deleted on removal
		bookmark(fresh("ep1", 7, true), true);
		// The second episode shares server id 7 with the first, so it finds the existing row and
		// the count stays at 1.
		bookmark(fresh("ep2", 7, true), true);
		assertEquals(1, dao.count());
		// Removing through ep2 deletes the row first inserted for ep1, because the match is by
		// server id.
		bookmark(fresh("ep2", 7, true), false);
		assertEquals(0, dao.count());

		// a video loaded with its row id: that row is updated
		film("Saved", "2000", "5", "", 1, false, "", false);
		// row("") reloads the stored film with its row id set, which sends the bookmark down the
		// update-by-row-id path.
		bookmark(row(""), true);
		assertTrue(row("").getIsFavorite());
		assertTrue(settled(""));

		// no row id: the row with the same YouTube id is updated, or a new row inserted
		film("Known", "2000", "5", "", 1, false, "k", false);
		bookmark(fresh("k", 0, false), true);
		assertTrue(row("k").getIsFavorite());
		assertTrue(settled("k"));
		bookmark(fresh("n", 0, false), true);
		assertTrue(row("n").getIsFavorite());
		assertTrue(settled("n"));
		// Three rows: Saved (""), Known ("k") and the inserted "n"; the series row was deleted
		// earlier.
		assertEquals(3, dao.count());
		bookmark(fresh("k", 0, false), false);
		assertFalse(row("k").getIsFavorite());
		// Unlike the series row, a plain video's row survives removal, with its flag cleared and
		// its cache state reset to 0.
		assertEquals(0, row("k").getCacheState());
	}

	@Test
	public void aVideoWithoutLinkIsMarkedMinus2AndAFailedDownloadMinus1() {
		// A path on the running server that has no file, so downloading it fails.
		String missing = StubServer.start() + "/media/no-such-file";
		film("NoLink", "2000", "5", "", 1, false, "", true);
		film("Broken", "2000", "5", "", 1, false, missing, true);
		// The assertions that follow have no wait, so the test relies on the task's row updates
		// being finished when this call returns.
		PlayerUtils.startBackgroundTask(RuntimeEnvironment.getApplication());
		assertEquals(-2, row("").getCacheState());
		assertEquals(-1, row(missing).getCacheState());
	}

	@Test
	public void aLeftoverPartFileIsReplacedWhenTheServerSendsTheWholeVideo() throws Exception {
		File file = new File(PlayerUtils.getCacheFilePath(RuntimeEnvironment.getApplication(), "Rain7Night1"));
		File partial = new File(file.getPath() + "temp");
		// Only the part file ("temp" appended to the cache path) exists before the task runs.
		file.delete();
		Files.write(partial.toPath(), "partial".getBytes(StandardCharsets.US_ASCII));
		film("Rain", "2000", "5", "", 1, false, "Rain7Night1", true);
		PlayerUtils.startBackgroundTask(RuntimeEnvironment.getApplication());
		assertEquals(1, row("Rain7Night1").getCacheState());
		byte[] video = Files.readAllBytes(file.toPath());
		// The cache file is deleted once read so that later tests do not find it.
		file.delete();
		// the stand-in ignores ranges: the file is its whole AVI, whose RIFF size covers the rest
		assertEquals("RIFF", new String(video, 0, 4, StandardCharsets.US_ASCII));
		// The RIFF size field in bytes 4 to 7 counts everything after the 8-byte header, so a
		// 1008-byte file must hold 1000; the 7 leftover bytes kept in front would break both this
		// check and the "RIFF" check.
		assertEquals(video.length - 8, ByteBuffer.wrap(video, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
	}

	@Test
	public void theFilterStringOfBookmarkedIdsMarksTheFlags() {
		ListView parent = new ListView(activity);
		MyVideo a = fresh("va", 0, false), b = fresh("vb", 0, false);
		TopYoutubeAdapter videos = new TopYoutubeAdapter(activity, new ArrayList<>(Arrays.asList(a, b)));
		// "vb" is listed and "va" is not; "vc" matches no item and changes nothing.
		videos.setFilter("vb;vc;");
		// The flags are set only while a row is drawn, so each position is drawn once before the
		// checks.
		videos.getView(0, null, parent);
		videos.getView(1, null, parent);
		assertFalse(a.getIsFavorite());
		assertTrue(b.getIsFavorite());

		PlayListTop p = new PlayListTop(null, 1L, "P", true, "PLp", ""), q = new PlayListTop(null, 2L, "Q", false, "PLq", "");
		TopPlaylistAdapter lists = new TopPlaylistAdapter(activity, new ArrayList<>(Arrays.asList(p, q)), false);
		// p was built flagged and q unflagged; afterwards p is false and q true, so the filter
		// string replaces the stored flag.
		lists.setFilter("PLq;");
		lists.getView(0, null, parent);
		lists.getView(1, null, parent);
		assertFalse(p.getIsFavorite());
		assertTrue(q.getIsFavorite());
	}

	@Test
	public void aPlaylistFlagThatCannotBeToggledDropsTheListenerOfARecycledRow() {
		ListView parent = new ListView(activity);
		PlayListTop p = new PlayListTop(null, 1L, "P", false, "PLp", ""), all = new PlayListTop(-1L, -1L, "All", true, "PLall", "");
		TopPlaylistAdapter lists = new TopPlaylistAdapter(activity, new ArrayList<>(Arrays.asList(p, all)), false);
		// The row drawn for p is passed back as the recycled view for "all", whose local and
		// server ids are both -1.
		View row = lists.getView(1, lists.getView(0, null, parent), parent);
		row.findViewById(R.id.btnFavorite).performClick();
		// No dialog appears, so the click listener set for p's row did not survive the rebind.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		BookmarkAdapter bookmarks = new BookmarkAdapter(activity,
				Arrays.asList(new BookmarkGroup("Playlists", Arrays.asList(p, all), null)));
		// The same recycling, done through the expandable bookmark list: child 0's view is reused
		// for child 1.
		View child = bookmarks.getChildView(0, 1, false, bookmarks.getChildView(0, 0, false, null, parent), parent);
		child.findViewById(R.id.btnFavorite).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
