/*
 * Robolectric tests of the main screen reached from the home activity. Each test taps through the
 * home screen, builds the started activity and waits for its list to fill. It then drives the
 * category drawer, the search field or the back button and checks the shown fragment, the title
 * and the list count. Loading happens off the main thread, so every list check is polled through
 * Waits.until.
 */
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

import com.mm.player.data.MyVideo;
import com.mm.player.data.PlayListTop;
import com.mm.player.fragment.PlayListFragment;
import com.mm.player.fragment.VideoListFragment;
import com.mm.player.services.MusicService;
import com.mm.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;


@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Runs before each test so the lists the screens load in the background have a server
	 * answering them.
	 */
	@Before
	public void startServers() {
		StubServer.start();
	}

	private static MovieFFAndMusic openFromLauncher() throws Exception {
		HomeFFScreenActivity home = Robolectric.setupActivity(HomeFFScreenActivity.class);
		home.findViewById(R.id.to_show_startapp).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		// Robolectric only records the started intent. The test checks its target and that the
		// home screen finished, then builds the real activity from that intent.
		assertEquals(MovieFFAndMusic.class.getName(), next.getComponent().getClassName());
		assertTrue(home.isFinishing());
		final MovieFFAndMusic main = Robolectric.buildActivity(MovieFFAndMusic.class, next).setup().get();
		// Loading is asynchronous, and until rows arrive every later step would see an empty list.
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
		// Expanding the group first puts its children in the flat list. The packed group/child
		// position is then converted to the flat row index that performItemClick expects.
		int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		drawer.performItemClick(null, flat, 0);
	}

	private static String title(MovieFFAndMusic main) {
		return ((TextView) main.findViewById(R.id.tvGenreTitle)).getText().toString();
	}

	@Test
	public void launcherOpensTopPlaylistsAndDrawerRoutesToEachScreen() throws Exception {
		final MovieFFAndMusic main = openFromLauncher();
		assertTrue(shown(main) instanceof PlayListFragment);
		assertEquals("Top Playlists", title(main));

		// Group 0, child 1 is the Top Videos entry, as the later title check confirms.
		tapChild(main, 0, 1);
		assertTrue(shown(main) instanceof VideoListFragment);
		assertTrue(Waits.until(() -> list(main).getCount() > 0));

		// No stand-in video or playlist matches these names: their searches empty the lists.
		tapChild(main, 2, 0);
		assertEquals("2NE1", title(main));
		assertTrue(Waits.until(() -> list(main).getCount() == 0));
		tapChild(main, 0, 1);
		assertEquals("Top Videos", title(main));

		tapChild(main, 1, 0);
		assertTrue(shown(main) instanceof PlayListFragment);
		assertEquals("Billboard 2014", title(main));
		assertTrue(Waits.until(() -> list(main).getCount() == 0));

		tapChild(main, 0, 0);
		// Going back to group 0, child 0 reloads the top playlists, so rows return after the empty
		// searches.
		assertTrue(Waits.until(() -> list(main).getCount() > 0));
	}

	@Test
	public void searchFieldSearchesTheShownScreen() throws Exception {
		final MovieFFAndMusic main = openFromLauncher();
		final int topCount = list(main).getCount();
		EditText search = (EditText) main.findViewById(R.id.etSearch);
		// Searching for the first row's own name guarantees at least one match, and that match
		// must then be first.
		String name = ((PlayListTop) list(main).getItemAtPosition(0)).getName();
		search.setText(name);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A count above zero but below the unfiltered one shows the search replaced the list. For
		// example, 10 top playlists must become between 1 and 9 rows.
		assertTrue(Waits.until(() -> list(main).getCount() > 0 && list(main).getCount() < topCount));
		assertEquals(name, ((PlayListTop) list(main).getItemAtPosition(0)).getName());

		tapChild(main, 0, 1);
		assertTrue(Waits.until(() -> list(main).getCount() > 0));
		final int videoCount = list(main).getCount();
		String video = ((MyVideo) list(main).getItemAtPosition(0)).getName();
		search.setText(video);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The same check applies to the video screen, measured against its own unfiltered count.
		assertTrue(Waits.until(() -> list(main).getCount() > 0 && list(main).getCount() < videoCount));
		assertEquals(video, ((MyVideo) list(main).getItemAtPosition(0)).getName());
	}

	@Test
	public void backStopsThePlaybackServiceAndFinishes() throws Exception {
		// The service is created before the activity so that the activity's bind connects to this
		// instance, whose stopSelf the assertion observes.
		ServiceController<MusicService> service = MediaHost.startMusicService();
		MovieFFAndMusic main = openFromLauncher();
		main.onBackPressed();
		// Idling runs the posted stop and finish work before the checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertTrue(main.isFinishing());
	}
}
