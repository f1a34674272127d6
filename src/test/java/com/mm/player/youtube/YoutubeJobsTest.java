/*
 * Walks the YouTube screens of the main activity and of the detail screen against data from the
 * local server, checking list counts, paging at the end of a list, search, and the info and
 * comments tabs. Drawer children switch the fragment in the main container. Paging is triggered by
 * calling a fragment's scroll listener as though the last row showed and scrolling stopped. A
 * slower LinkResolver subclass, placed into a fragment by reflection, checks that a second stop
 * during a load starts no second load. The last test checks that late comments for one video leave
 * the next video's details in place.
 */
package com.mm.player.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.player.MediaHost;
import com.mm.player.MovieFFAndMusic;
import com.mm.player.PlayFFVideoDetailActivity;
import com.mm.player.R;
import com.mm.player.Waits;
import com.mm.player.data.MyVideo;
import com.mm.player.data.PlayListTop;
import com.mm.player.utils.PlayerUtils;
import com.mm.player.youtube.api.LinkResolver;
import com.mm.player.youtube.data.Comment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** The YouTube jobs through the main screen and the detail screen. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeJobsTest {

	@Test
	public void playlistsVideosAndDetailsThroughTheScreens() throws Exception {
		MediaHost.register();
		MediaHost.startMusicService();
		final MovieFFAndMusic main = Robolectric.buildActivity(MovieFFAndMusic.class).setup().get();
		Fragment playlists = shown(main);
		// Top playlists, most viewed first, one page of 10 out of 12; the end of the list pages on.
		assertTrue(Waits.until(() -> list(main).getCount() == 10));
		assertEquals("Top Pop Music Tracks", ((PlayListTop) list(main).getItemAtPosition(0)).getName());
		// One stop at the end loads the last 2 of 12 playlists; a second stop finds none and shows
		// a toast.
		scrollToEnd(playlists, list(main));
		assertTrue(Waits.until(() -> list(main).getCount() == 12));
		scrollToEnd(playlists, list(main));
		assertEquals("No more result!", ShadowToast.getTextOfLatestToast());

		EditText search = (EditText) main.findViewById(R.id.etSearch);
		// The search runs from the keyboard's search action, not from a button.
		search.setText("love");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(Waits.until(() -> list(main).getCount() == 1));
		assertEquals("Love Songs", ((PlayListTop) list(main).getItemAtPosition(0)).getName());

		// Top videos: the most popular music videos (not the two busier videos of other categories).
		tapChild(main, 0, 1);
		final Fragment videos = shown(main);
		assertTrue(Waits.until(() -> list(main).getCount() == 10));
		assertEquals("Bright Star - Summer Love", ((MyVideo) list(main).getItemAtPosition(0)).getName());
		scrollToEnd(videos, list(main));
		assertTrue(Waits.until(() -> list(main).getCount() == 16));

		// A top playlist opens the detail screen: its videos page in, the first one's details and comments show.
		tapChild(main, 0, 0);
		assertTrue(Waits.until(() -> list(main).getCount() == 10));
		list(main).performItemClick(null, 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		final PlayFFVideoDetailActivity detail = Robolectric.buildActivity(PlayFFVideoDetailActivity.class, open)
				.setup().get();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.viewPager);
		final Fragment related = tab(pager, 0);
		assertTrue(Waits.until(() -> list(related).getCount() == 10));
		// The related tab pages the same way: 10, then 12, then a "No more videos!" toast.
		scrollToEnd(related, list(related));
		assertTrue(Waits.until(() -> list(related).getCount() == 12));
		scrollToEnd(related, list(related));
		assertEquals("No more videos!", ShadowToast.getTextOfLatestToast());

		pager.setCurrentItem(1);
		final Fragment info = tab(pager, 1);
		// View counts are shown grouped by thousands with " views" after them.
		assertTrue(Waits.until(() -> text(info, R.id.tvTotalViews).equals("9,800,500 views")));
		assertTrue(text(info, R.id.tvDescription).startsWith("Pop hit of the summer"));
		assertEquals("4,100", text(info, R.id.tvDislikeCount));
		pager.setCurrentItem(2);
		final Fragment comments = tab(pager, 2);
		assertTrue(Waits.until(() -> list(comments).getCount() == 3));
		Comment first = (Comment) list(comments).getItemAtPosition(0);
		assertEquals("Mia Chen", first.getAuthorName());
		assertEquals("This is my summer song!", first.getContent());
	}

	/** A data source whose page loads are counted and take a while, as on a slow network. */
	private static class SlowPages extends LinkResolver {
		/**
		 * Atomic, since page loads are counted on the worker thread that runs them.
		 */
		final AtomicInteger pages = new AtomicInteger();

		private List<?> slowly(Callable<List<?>> load) {
			pages.incrementAndGet();
			try {
				// The 300 ms delay holds a load open long enough for a second stop at the bottom
				// to happen during it.
				Thread.sleep(300);
				return load.call();
			} catch (Exception e) {
				// Wraps the checked exceptions of the sleep and the load, which the overridden
				// methods cannot throw.
				throw new IllegalStateException(e);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<PlayListTop> loadMorePlaylists() {
			return (List<PlayListTop>) slowly(() -> super.loadMorePlaylists());
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<MyVideo> loadMoreVideos() {
			return (List<MyVideo>) slowly(() -> super.loadMoreVideos());
		}
	}

	/** Stops at the bottom, and again once the page is fetched but not yet shown. */
	private static void scrollToEndTwice(Fragment fragment, AbsListView list) throws InterruptedException {
		// The 600 ms wait outlasts the 300 ms load, but the main looper is not idled, so the
		// second stop comes after the fetch and before the page shows.
		scrollToEnd(fragment, list);
		Thread.sleep(600);
		scrollToEnd(fragment, list);
	}

	@Test
	public void stoppingAtTheBottomAgainWhileAPageLoadsStartsNoSecondLoad() throws Exception {
		MediaHost.register();
		MediaHost.startMusicService();
		final MovieFFAndMusic main = Robolectric.buildActivity(MovieFFAndMusic.class).setup().get();
		Fragment playlists = shown(main);
		assertTrue(Waits.until(() -> list(main).getCount() == 10));
		SlowPages playlistPages = new SlowPages();
		// Loads the first page on the new resolver so that its loadMorePlaylists continues from
		// page 2, like the fragment's own resolver.
		playlistPages.getTopPlaylists();
		// Replaces the fragment's private dataSource, so its next load goes through the counting
		// resolver.
		ReflectionHelpers.setField(playlists, "dataSource", playlistPages);
		scrollToEndTwice(playlists, list(main));
		assertTrue(Waits.until(() -> list(main).getCount() == 12));
		// Only one page load was made, although the bottom was reached twice.
		assertEquals(1, playlistPages.pages.get());

		tapChild(main, 0, 1);
		Fragment videos = shown(main);
		assertTrue(Waits.until(() -> list(main).getCount() == 10));
		SlowPages videoPages = new SlowPages();
		// An empty search primes the video paging state in the same way before the swap.
		videoPages.searchVideos("");
		ReflectionHelpers.setField(videos, "dataSource", videoPages);
		scrollToEndTwice(videos, list(main));
		assertTrue(Waits.until(() -> list(main).getCount() == 16));
		assertEquals(1, videoPages.pages.get());
	}

	@Test
	public void aVideoChosenWhileTheLastOnesCommentsLoadKeepsItsOwnDetails() throws Exception {
		MediaHost.register();
		MediaHost.startMusicService();
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ArrayList<MyVideo> videos = new ArrayList<MyVideo>();
		// Two videos: the first one's comments are slow to arrive.
		for (String key : new String[] { "ct2Prair002", "pp1Bright01" }) {
			MyVideo video = new MyVideo();
			video.setYoutubeId(key);
			video.setName(key);
			videos.add(video);
		}
		PlayerUtils.openVideoPlayer(host, null, videos, 0);
		PlayFFVideoDetailActivity detail = Robolectric
				.buildActivity(PlayFFVideoDetailActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.viewPager);
		pager.setCurrentItem(2);
		final Fragment info = tab(pager, 1), comments = tab(pager, 2);
		// the first video's details show while its comments, slow to come, still load
		assertTrue(Waits.until(() -> text(info, R.id.tvTotalViews).equals("880,900 views")));
		// Switches to the second video while the first one's comments may still be loading.
		detail.onPositionSelected(1);
		assertTrue(Waits.until(() -> text(info, R.id.tvTotalViews).equals("9,800,500 views")
				&& list(comments).getCount() == 3));
		// Keeps idling the main looper for 2 seconds of real time, so late results for the first
		// video arrive. The second video's details and comments must remain.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals("9,800,500 views", text(info, R.id.tvTotalViews));
		assertEquals(3, list(comments).getCount());
	}

	private static Fragment shown(MovieFFAndMusic main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static AbsListView list(MovieFFAndMusic main) {
		return (AbsListView) main.findViewById(R.id.lvList);
	}

	/**
	 * Finds the list inside a fragment's own view, unlike the activity-wide lookup above.
	 */
	private static ListView list(Fragment fragment) {
		return (ListView) fragment.getView().findViewById(R.id.lvList);
	}

	private static Fragment tab(ViewPager pager, int position) {
		return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(position);
	}

	private static String text(Fragment fragment, int id) {
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	/** What the list reports to its scroll listener when its last row shows and the scroll stops. */
	private static void scrollToEnd(Fragment fragment, AbsListView list) {
		AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) fragment;
		// Reports first row 0 with every row visible, so the last row counts as shown, then the
		// idle scroll state that ends a scroll.
		listener.onScroll(list, 0, list.getCount(), list.getCount());
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static void tapChild(MovieFFAndMusic main, int group, int child) {
		ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.elCategories);
		drawer.expandGroup(group);
		// Turns the packed child position into a flat list position, since the click takes a flat
		// position in the expanded drawer.
		drawer.performItemClick(null,
				drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}
}
