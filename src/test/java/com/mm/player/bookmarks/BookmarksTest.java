package com.mm.player.bookmarks;

import static com.mm.player.films.Films.confirm;
import static com.mm.player.films.Films.film;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mm.player.R;
import com.mm.player.Waits;
import com.mm.player.data.MyVideo;
import com.mm.player.data.PlayListDao;
import com.mm.player.data.PlayListTop;
import com.mm.player.films.Films;
import com.mm.player.fragment.BookmarkFragment;
import com.mm.player.fragment.FavoritesFragment;
import com.mm.player.fragment.LocalFilmsFragment;
import com.mm.player.services.VideoDownloader;
import com.mm.player.utils.AdPreferences;
import com.mm.player.utils.DatabaseManager;
import com.mm.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.mm.player.MediaHost;
import com.mm.player.MovieFFAndMusic;
import com.mm.player.PlayFFVideoDetailActivity;
import com.mm.player.ads.AdsSetting;
import com.mm.player.fragment.TopPlaylistVideosFragment;
import com.mm.player.services.MusicService;
import com.mm.player.utils.PlayerUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Issue 6: bookmarks, favourites and offline caching, one test a job. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void leaveNoFilms() {
		Films.freshDb();
	}

	@Before
	public void setUp() {
		StubServer.start();
		Films.freshDb();
	}

	static MyVideo row(String youtubeId) {
		return Films.dao().findByYoutubeId(youtubeId);
	}

	static PlayListDao playlists() {
		return DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDaoSession().getPlayListDao();
	}

	/** The extra of the last such broadcast (the action itself when extra is null), or null. */
	static String broadcast(String action, String extra) {
		String value = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(intent.getAction()) && (extra == null || intent.hasExtra(extra)))
				value = extra == null ? action : intent.getStringExtra(extra);
		return value;
	}

	/** The bookmark thread runs VideoDownloader itself; wait until it has settled the row. */
	static boolean settled(String youtubeId) throws Exception {
		return Waits.until(() -> row(youtubeId).getCacheState() != 0 && !VideoDownloader.isRunning);
	}

	@Test
	public void bookmarkAndUnbookmarkAFilmFromTheGrid() throws Exception {
		film("Alpha", "2012", "7", ";3;", 1, false, "", false);
		new AdPreferences(app).setSynced(true);
		FragmentActivity activity = Films.host(LocalFilmsFragment.newInstance());
		final AbsListView grid = (AbsListView) activity.findViewById(R.id.lvList);
		assertTrue(Waits.until(() -> grid.getCount() == 1));

		grid.getAdapter().getView(0, null, grid).findViewById(R.id.btnBookmarks).performClick();
		assertEquals(app.getString(R.string.bookmark_dialog_title), confirm());
		assertTrue(Waits.until(() -> row("").getIsFavorite()));
		assertEquals("", broadcast("action.reload.video.bookmarked", "bookmarkedIdAdded"));
		assertTrue(settled(""));

		// the flag is redrawn: the row's button now offers removal
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.btnBookmarks).performClick();
		assertEquals(app.getString(R.string.bookmark_delete_title), confirm());
		assertTrue(Waits.until(() -> !row("").getIsFavorite()));
		assertEquals("", broadcast("action.reload.video.bookmarked", "bookmarkedIdDeleted"));
	}

	@Test
	public void bookmarkAndUnbookmarkAPlaylistFromTheBookmarkTab() throws Exception {
		PlayListTop playlist = new PlayListTop(null, 5L, "Rock", false, "PLrock", "");
		FragmentActivity activity = Films.host(BookmarkFragment.newInstance(playlist));
		final TextView status = (TextView) activity.findViewById(R.id.tvBookmark);
		assertEquals(app.getString(R.string.is_not_bookmarked), status.getText().toString());

		activity.findViewById(R.id.viewFavorite).performClick();
		confirm();
		assertTrue(Waits.until(() -> app.getString(R.string.is_bookmarked).equals(status.getText().toString())));
		assertEquals(1, playlists().queryBuilder().where(PlayListDao.Properties.YoutubeId.eq("PLrock"),
				PlayListDao.Properties.IsFavorite.eq(true)).list().size());
		assertEquals("PLrock", broadcast("action.reload.bookmark", "playlistAdded"));

		activity.findViewById(R.id.viewFavorite).performClick();
		assertEquals(app.getString(R.string.bookmark_delete_title), confirm());
		assertTrue(Waits.until(() -> app.getString(R.string.is_not_bookmarked).equals(status.getText().toString())));
		assertEquals(0, playlists().loadAll().size());
		assertEquals("PLrock", broadcast("action.reload.bookmark", "playlistDelted"));
	}

	@Test
	public void favouritesShowThreeGroupsAndOpenThePlayer() throws Exception {
		film("Beta", "2012", "7", ";3;", 1, false, "vb", true);
		film("Alpha", "2012", "7", ";3;", 1, false, "va", true);
		film("Show", "2012", "7", ";3;", 1, true, "vs", true);
		film("Other", "2012", "7", ";3;", 1, false, "vo", false);
		playlists().insert(new PlayListTop(null, 5L, "Rock", true, "PLrock", ""));
		FragmentActivity activity = Films.host(FavoritesFragment.newInstance(null));
		final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.elListFavorite);
		final ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertTrue(Waits.until(() -> adapter.getChildrenCount(0) == 2 && adapter.getChildrenCount(1) == 1
				&& adapter.getChildrenCount(2) == 1));
		assertEquals("Alpha", ((MyVideo) adapter.getChild(0, 0)).getName());

		int[] position = new int[1];
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
		ArrayList<MyVideo> played = Films.played(activity, position);
		assertEquals(2, played.size());
		assertEquals("Beta", played.get(position[0]).getName());

		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		played = Films.played(activity, position);
		assertEquals(1, played.size());
		assertEquals("Show", played.get(0).getName());

		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("PLrock", ((PlayListTop) intent.getParcelableExtra("pickedPlaylist")).getYoutubeId());
		assertEquals(0, intent.getParcelableArrayListExtra("pickedVideos").size());

		// unbookmarking from the favourites list takes the video out of its group
		View child = adapter.getChildView(0, 0, false, null, list);
		child.findViewById(R.id.btnFavorite).performClick();
		confirm();
		assertTrue(Waits.until(() -> adapter.getChildrenCount(0) == 1 && !row("va").getIsFavorite()));
	}

	@Test
	public void playAllBookmarksOpensThePlayerOnTheBookmarkedVideos() throws Exception {
		MediaHost.register();
		final MusicService service = MediaHost.startMusicService().get();
		MovieFFAndMusic main = Robolectric.buildActivity(MovieFFAndMusic.class).setup().get();
		main.findViewById(R.id.btnPlayBookmarks).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		PlayListTop favourites = intent.getParcelableExtra("pickedPlaylist");
		assertEquals(-1L, (long) favourites.getLocalId());
		assertEquals(-1L, (long) favourites.getServerId());

		Robolectric.buildActivity(PlayFFVideoDetailActivity.class, intent).setup();
		assertTrue(Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("at least 1 video")));

		AdsSetting.getInstance().setIsDownload(1);
		film("Beta", "2012", "7", ";3;", 1, false, "RiverSong_2", true);
		film("Alpha", "2012", "7", ";3;", 1, false, "Rain7Night1", true);
		assertTrue(new File(PlayerUtils.getCacheFilePath(app, "RiverSong_2")).createNewFile());
		PlayFFVideoDetailActivity detail = Robolectric.buildActivity(PlayFFVideoDetailActivity.class, intent).setup().get();
		assertTrue(Waits.until(() -> service.getCurrentVideo() != null && "Alpha".equals(service.getCurrentVideo().getName())));
		ListView related = null;
		for (Fragment fragment : detail.getSupportFragmentManager().getFragments())
			if (fragment instanceof TopPlaylistVideosFragment)
				related = (ListView) fragment.getView().findViewById(R.id.lvList);
		final ListView list = related;
		assertTrue(Waits.until(() -> list.getCount() == 2));
		assertEquals("Caching", cacheLabel(list, 0));
		assertEquals("Cached", cacheLabel(list, 1));
		AdsSetting.getInstance().setIsDownload(0);
	}

	private static String cacheLabel(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvCache)).getText().toString();
	}

	@Test
	public void bookmarkingCachesTheVideoAndUnbookmarkingDeletesIt() throws Exception {
		AdsSetting.getInstance().setIsDownload(1);
		film("Rain", "2012", "7", ";3;", 1, false, "Rain7Night1", false);
		new AdPreferences(app).setSynced(true);
		FragmentActivity activity = Films.host(LocalFilmsFragment.newInstance());
		final AbsListView grid = (AbsListView) activity.findViewById(R.id.lvList);
		assertTrue(Waits.until(() -> grid.getCount() == 1));
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.btnBookmarks).performClick();
		confirm();
		assertTrue(settled("Rain7Night1"));
		assertEquals(1, row("Rain7Night1").getCacheState());
		final File file = new File(PlayerUtils.getCacheFilePath(app, "Rain7Night1"));
		assertTrue(file.length() > 0);
		assertEquals("action.finish.caching.video", broadcast("action.finish.caching.video", null));

		FragmentActivity favourites = Films.host(FavoritesFragment.newInstance(null));
		ExpandableListView list = (ExpandableListView) favourites.findViewById(R.id.elListFavorite);
		final ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertTrue(Waits.until(() -> adapter.getChildrenCount(0) == 1));
		View child = adapter.getChildView(0, 0, false, null, list);
		assertEquals("Downloaded", ((TextView) child.findViewById(R.id.tvCache)).getText().toString());

		final File partial = new File(file.getPath() + "temp");
		assertTrue(partial.createNewFile());
		child.findViewById(R.id.btnFavorite).performClick();
		confirm();
		assertTrue(Waits.until(() -> !file.exists() && !partial.exists()));
		assertEquals(0, row("Rain7Night1").getCacheState());
		AdsSetting.getInstance().setIsDownload(0);
	}
}
