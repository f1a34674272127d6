package com.mm.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mm.player.data.Category;
import com.mm.player.data.Country;
import com.mm.player.data.MyVideo;
import com.mm.player.data.PlayListTop;
import com.mm.player.fragment.LocalFilmsFragment;
import com.mm.player.fragment.PlayListFragment;
import com.mm.player.fragment.VideoListFragment;
import com.mm.player.services.MusicService;
import com.mm.player.utils.AdPreferences;
import com.mm.player.utils.DatabaseManager;
import com.mm.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void startServers() {
		StubServer.start();
	}

	private static MovieFFAndMusic openFromLauncher() throws Exception {
		HomeFFScreenActivity home = Robolectric.setupActivity(HomeFFScreenActivity.class);
		home.findViewById(R.id.to_show_startapp).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(MovieFFAndMusic.class.getName(), next.getComponent().getClassName());
		assertTrue(home.isFinishing());
		final MovieFFAndMusic main = Robolectric.buildActivity(MovieFFAndMusic.class, next).setup().get();
		assertTrue(Waits.until(() -> list(main).getCount() > 0));
		return main;
	}

	private static AbsListView list(MovieFFAndMusic main) {
		return (AbsListView) main.findViewById(R.id.lvList);
	}

	private static Fragment shown(MovieFFAndMusic main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static void tapChild(MovieFFAndMusic main, int group, int child) {
		ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.elCategories);
		drawer.expandGroup(group);
		int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		drawer.performItemClick(null, flat, 0);
	}

	private static String title(MovieFFAndMusic main) {
		return ((TextView) main.findViewById(R.id.tvGenreTitle)).getText().toString();
	}

	@Test
	public void launcherOpensTopPlaylistsAndDrawerRoutesToEachScreen() throws Exception {
		AdPreferences preferences = new AdPreferences(RuntimeEnvironment.getApplication());
		preferences.saveCategories(new ArrayList<>(Arrays.asList(new Category("All Genres", -1L), new Category("Drama", 7L))));
		preferences.saveCountries(new ArrayList<>(Arrays.asList(new Country(-1L, "All Countries"), new Country(3L, "France"))));
		MyVideo drama = new MyVideo(null, 11L, "", "", "", "A Drama", false, 0, "2001", "7.1", "", 3L, ";7;", false, "");
		MyVideo other = new MyVideo(null, 12L, "", "", "", "A Comedy", false, 0, "2002", "6.0", "", 4L, ";8;", false, "");
		DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDaoSession().getVideoDao().insert(drama);
		DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDaoSession().getVideoDao().insert(other);

		final MovieFFAndMusic main = openFromLauncher();
		assertTrue(shown(main) instanceof PlayListFragment);
		assertEquals(6, ((ExpandableListView) main.findViewById(R.id.elCategories)).getExpandableListAdapter().getGroupCount());

		tapChild(main, 0, 1);
		assertTrue(shown(main) instanceof VideoListFragment);
		assertTrue(Waits.until(() -> list(main).getCount() > 0));

		tapChild(main, 3, 1);
		assertTrue(shown(main) instanceof LocalFilmsFragment);
		assertTrue(Waits.until(() -> list(main).getCount() == 1));
		assertEquals("A Drama", ((MyVideo) list(main).getItemAtPosition(0)).getName());
		assertEquals("Drama", title(main));

		tapChild(main, 4, 1);
		assertTrue(Waits.until(() -> "France".equals(title(main)) && list(main).getCount() == 1));
	}

	@Test
	public void searchFieldSearchesTheShownScreen() throws Exception {
		final MovieFFAndMusic main = openFromLauncher();
		final int topCount = list(main).getCount();
		EditText search = (EditText) main.findViewById(R.id.etSearch);
		String name = ((PlayListTop) list(main).getItemAtPosition(0)).getName();
		search.setText(name);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(Waits.until(() -> list(main).getCount() > 0 && list(main).getCount() < topCount));
		assertEquals(name, ((PlayListTop) list(main).getItemAtPosition(0)).getName());

		tapChild(main, 0, 1);
		assertTrue(Waits.until(() -> list(main).getCount() > 0));
		final int videoCount = list(main).getCount();
		String video = ((MyVideo) list(main).getItemAtPosition(0)).getName();
		search.setText(video);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(Waits.until(() -> list(main).getCount() > 0 && list(main).getCount() < videoCount));
		assertEquals(video, ((MyVideo) list(main).getItemAtPosition(0)).getName());
	}

	@Test
	public void backStopsThePlaybackServiceAndFinishes() throws Exception {
		ServiceController<MusicService> service = MediaHost.startMusicService();
		MovieFFAndMusic main = openFromLauncher();
		main.onBackPressed();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertTrue(main.isFinishing());
	}
}
