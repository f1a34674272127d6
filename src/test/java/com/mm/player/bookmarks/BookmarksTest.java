/*
 * End-to-end Robolectric tests of bookmarking from the film grid, the playlist bookmark tab and
 * the favourites list, of playing all bookmarks, and of caching a video when it is bookmarked.
 * emptyTables runs both before and after each test: it starts the StubServer, resets the database
 * and switches AdsSetting's download flag to 0, so a test that wants caching turns it on itself.
 * The app finishes its database work on worker threads, so assertions go through Waits.until,
 * settled or broadcast rather than checking at once. The static helpers row, broadcast and settled
 * are also used by BookmarkRulesTest.
 */
package com.mm.player.bookmarks;

import static com.mm.player.films.Films.confirm;
import static com.mm.player.films.Films.film;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.player.MediaHost;
import com.mm.player.MovieFFAndMusic;
import com.mm.player.PlayFFVideoDetailActivity;
import com.mm.player.R;
import com.mm.player.Waits;
import com.mm.player.ads.AdsSetting;
import com.mm.player.data.MyVideo;
import com.mm.player.data.PlayListDao;
import com.mm.player.data.PlayListTop;
import com.mm.player.films.Films;
import com.mm.player.fragment.BookmarkFragment;
import com.mm.player.fragment.FavoritesFragment;
import com.mm.player.fragment.TopPlaylistVideosFragment;
import com.mm.player.services.MusicService;
import com.mm.player.services.VideoDownloader;
import com.mm.player.utils.DatabaseManager;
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
import java.util.ArrayList;

/** Bookmarks, favourites and offline caching, one test a job. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	/**
	 * Used for string resources, to compare dialog titles and labels, and for cache file paths.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	@After
	public void emptyTables() {
		StubServer.start();
		Films.freshDb();
		// Downloads stay off unless a test sets the flag to 1, as the play-all and caching tests
		// do.
		AdsSetting.getInstance().setIsDownload(0);
	}

	static MyVideo row(String youtubeId) {
		// Queries the database on each call, so a polling lambda sees updates written by worker
		// threads.
		return Films.dao().findByYoutubeId(youtubeId);
	}

	static PlayListDao playlists() {
		return DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDaoSession().getPlayListDao();
	}

	/**
	 * The extra of the last such broadcast (the action itself when extra is null), once one is sent:
	 * the app's worker threads send theirs after the database work that a test waits for.
	 */
	static String broadcast(String action, String extra) throws Exception {
		// The one-element array lets the lambda hand out what it found; the result of Waits.until
		// is not checked, so this returns null if no matching broadcast arrives.
		final String[] value = new String[1];
		Waits.until(() -> (value[0] = lastBroadcast(action, extra)) != null);
		return value[0];
	}

	/**
	 * Scans every broadcast the shadow application has recorded and keeps the last match. For
	 * example, after a bookmarkedIdAdded and then a bookmarkedIdDeleted intent on the same action,
	 * asking for bookmarkedIdDeleted skips the first intent because it lacks that extra.
	 */
	private static String lastBroadcast(String action, String extra) {
		String value = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(intent.getAction()) && (extra == null || intent.hasExtra(extra)))
				value = extra == null ? action : intent.getStringExtra(extra);
		return value;
	}

	/** The bookmark thread runs VideoDownloader itself; wait until it has settled the row. */
	static boolean settled(String youtubeId) throws Exception {
		// Returns false if the row's cache state stays 0 or VideoDownloader is still running when
		// Waits.until gives up.
		return Waits.until(() -> row(youtubeId).getCacheState() != 0 && !VideoDownloader.isRunning);
	}

	private static String tapFlag(AbsListView grid) {
		// Draws a fresh row for position 0 (no recycled view), so the button reflects the current
		// bookmark state, then clicks it.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.btnBookmarks).performClick();
		// Returns the title of the dialog the tap opened, which tells an add dialog from a remove
		// dialog.
		return confirm();
	}

	private static ExpandableListView favourites() {
		// Hosts a new FavoritesFragment through Films.host and returns its expandable list.
		return (ExpandableListView) Films.host(FavoritesFragment.newInstance(null)).findViewById(R.id.elListFavorite);
	}

	private static ArrayList<MyVideo> open(ExpandableListView list, int group, int child, int[] position) {
		// Converts the group and child into a flat list position before clicking; Films.played
		// then reports the list sent to the player and writes its start index into position[0].
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		return Films.played((Activity) list.getContext(), position);
	}

	@Test
	public void bookmarkAndUnbookmarkAFilmFromTheGrid() throws Exception {
		film("Alpha", "2012", "7", ";3;", 1, false, "", false);
		AbsListView grid = Films.grid(1);
		// The first tap opens the add dialog.
		assertEquals(app.getString(R.string.bookmark_dialog_title), tapFlag(grid));
		assertTrue(Waits.until(() -> row("").getIsFavorite()));
		// The extra carries the film's YouTube id, which is "" here.
		assertEquals("", broadcast("action.reload.video.bookmarked", "bookmarkedIdAdded"));
		// Waits for the cache work started by the bookmark to settle before the removal tap.
		assertTrue(settled(""));
		// the flag is redrawn: the row's button now offers removal
		assertEquals(app.getString(R.string.bookmark_delete_title), tapFlag(grid));
		assertTrue(Waits.until(() -> !row("").getIsFavorite()));
		assertEquals("", broadcast("action.reload.video.bookmarked", "bookmarkedIdDeleted"));
	}

	@Test
	public void bookmarkAndUnbookmarkAPlaylistFromTheBookmarkTab() throws Exception {
		Activity activity = Films.host(BookmarkFragment.newInstance(new PlayListTop(null, 5L, "Rock", false, "PLrock", "")));
		final TextView status = (TextView) activity.findViewById(R.id.tvBookmark);
		// The tab starts out showing the playlist as not bookmarked.
		assertEquals(app.getString(R.string.is_not_bookmarked), status.getText().toString());
		activity.findViewById(R.id.viewFavorite).performClick();
		confirm();
		assertTrue(Waits.until(() -> app.getString(R.string.is_bookmarked).equals(status.getText().toString())));
		assertTrue(playlists().queryBuilder().where(PlayListDao.Properties.YoutubeId.eq("PLrock")).unique().getIsFavorite());
		assertEquals("PLrock", broadcast("action.reload.bookmark", "playlistAdded"));

		activity.findViewById(R.id.viewFavorite).performClick();
		// The second click opens the remove dialog, checked by its title.
		assertEquals(app.getString(R.string.bookmark_delete_title), confirm());
		assertTrue(Waits.until(() -> app.getString(R.string.is_not_bookmarked).equals(status.getText().toString())));
		// Removal deletes the playlist row instead of clearing its flag.
		assertEquals(0, playlists().count());
		assertEquals("PLrock", broadcast("action.reload.bookmark", "playlistDelted"));
	}

	/**
	 * Of the four films, group 0 counts two, so Other (false as the last film() argument) is left
	 * out; the series goes to group 1 and the playlist to group 2.
	 */
	@Test
	public void favouritesShowThreeGroupsAndOpenThePlayer() throws Exception {
		film("Beta", "2012", "7", ";3;", 1, false, "vb", true);
		film("Alpha", "2012", "7", ";3;", 1, false, "va", true);
		film("Show", "2012", "7", ";3;", 1, true, "vs", true);
		film("Other", "2012", "7", ";3;", 1, false, "vo", false);
		playlists().insert(new PlayListTop(null, 5L, "Rock", true, "PLrock", ""));
		ExpandableListView list = favourites();
		final android.widget.ExpandableListAdapter groups = list.getExpandableListAdapter();
		// The fragment fills its groups asynchronously, so the counts are polled.
		assertTrue(Waits.until(() -> groups.getChildrenCount(0) == 2 && groups.getChildrenCount(1) == 1
				&& groups.getChildrenCount(2) == 1));
		int[] position = new int[1];
		ArrayList<MyVideo> played = open(list, 0, 1, position);
		assertEquals("Alpha", played.get(0).getName());
		// Beta was inserted first, yet the played list starts with Alpha and position[0] points at
		// the tapped Beta: the whole group is passed, with the tap as the start index.
		assertEquals("Beta", played.get(position[0]).getName());
		played = open(list, 1, 0, position);
		assertEquals(1, played.size());
		assertEquals("Show", played.get(0).getName());
		// The playlist child opens the player with an empty video list.
		assertEquals(0, open(list, 2, 0, position).size());

		// unbookmarking from the favourites list takes the video out of its group
		groups.getChildView(0, 0, false, null, list).findViewById(R.id.btnFavorite).performClick();
		confirm();
		assertTrue(Waits.until(() -> groups.getChildrenCount(0) == 1 && !row("va").getIsFavorite()));
	}

	@Test
	public void playAllBookmarksOpensThePlayerOnTheBookmarkedVideos() throws Exception {
		MediaHost.register();
		final MusicService service = MediaHost.startMusicService().get();
		MovieFFAndMusic main = Robolectric.buildActivity(MovieFFAndMusic.class).setup().get();
		main.findViewById(R.id.btnPlayBookmarks).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		PlayListTop favourites = intent.getParcelableExtra("pickedPlaylist");
		// The playlist handed to the player has local and server id -1.
		assertEquals(-1L, (long) favourites.getLocalId());
		assertEquals(-1L, (long) favourites.getServerId());
		// This first launch has no bookmarked videos, so the player shows a message asking for at
		// least one video.
		Robolectric.buildActivity(PlayFFVideoDetailActivity.class, intent).setup();
		assertTrue(Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("at least 1 video")));

		AdsSetting.getInstance().setIsDownload(1);
		film("Beta", "2012", "7", ";3;", 1, false, "RiverSong_2", true);
		film("Alpha", "2012", "7", ";3;", 1, false, "Rain7Night1", true);
		// An empty file at the cache path is enough for that video's row to read "Cached" below.
		assertTrue(new File(PlayerUtils.getCacheFilePath(app, "RiverSong_2")).createNewFile());
		PlayFFVideoDetailActivity detail = Robolectric.buildActivity(PlayFFVideoDetailActivity.class, intent).setup().get();
		// Playback starts with Alpha, the first bookmarked video by name.
		assertTrue(Waits.until(() -> service.getCurrentVideo() != null && "Alpha".equals(service.getCurrentVideo().getName())));
		ListView related = null;
		// related stays null if the detail activity has no TopPlaylistVideosFragment, and the wait
		// below would then fail on a null list.
		for (Fragment fragment : detail.getSupportFragmentManager().getFragments())
			if (fragment instanceof TopPlaylistVideosFragment)
				related = (ListView) fragment.getView().findViewById(R.id.lvList);
		final ListView list = related;
		assertTrue(Waits.until(() -> list.getCount() == 2));
		// Row 0 is Alpha, whose file is still missing, and row 1 is Beta, whose file was created
		// above.
		assertEquals("Caching", cacheLabel(list.getAdapter().getView(0, null, list)));
		assertEquals("Cached", cacheLabel(list.getAdapter().getView(1, null, list)));
	}

	private static String cacheLabel(View row) {
		return ((TextView) row.findViewById(R.id.tvCache)).getText().toString();
	}

	@Test
	public void bookmarkingCachesTheVideoAndUnbookmarkingDeletesIt() throws Exception {
		AdsSetting.getInstance().setIsDownload(1);
		film("Rain", "2012", "7", ";3;", 1, false, "Rain7Night1", false);
		tapFlag(Films.grid(1));
		assertTrue(settled("Rain7Night1"));
		assertEquals(1, row("Rain7Night1").getCacheState());
		final File file = new File(PlayerUtils.getCacheFilePath(app, "Rain7Night1"));
		assertTrue(file.length() > 0);
		// With a null extra, broadcast returns the action itself once it has been sent.
		assertEquals("action.finish.caching.video", broadcast("action.finish.caching.video", null));

		ExpandableListView list = favourites();
		assertTrue(Waits.until(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1));
		View child = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		// The favourites list labels a finished file "Downloaded", whereas the player's list uses
		// "Cached".
		assertEquals("Downloaded", cacheLabel(child));
		// A part file next to the finished one; removal must delete both.
		final File partial = new File(file.getPath() + "temp");
		assertTrue(partial.createNewFile());
		child.findViewById(R.id.btnFavorite).performClick();
		confirm();
		assertTrue(Waits.until(() -> !file.exists() && !partial.exists()));
		assertEquals(0, row("Rain7Night1").getCacheState());
	}
}
