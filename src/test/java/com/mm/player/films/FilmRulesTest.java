/*
 * Robolectric tests of VideoDao's category and country queries, of the window of neighbours the
 * film grid sends to the player, and of rows kept whole through a database read or a Parcel. setUp
 * resets the database both before and after each test and keeps the VideoDao it returns.
 */
package com.mm.player.films;

import static com.mm.player.films.Films.film;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.widget.AbsListView;

import com.mm.player.data.Category;
import com.mm.player.data.Country;
import com.mm.player.data.MyVideo;
import com.mm.player.data.PlayListDao;
import com.mm.player.data.PlayListTop;
import com.mm.player.data.VideoDao;
import com.mm.player.utils.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The film catalogue's rules: category and country queries (with -1 for all), their order, the neighbour window. */
@RunWith(RobolectricTestRunner.class)
public class FilmRulesTest {

	private VideoDao dao;

	@Before
	@After
	public void setUp() {
		dao = Films.freshDb();
	}

	/**
	 * Joins names in list order with single spaces, so one string checks both membership and
	 * order.
	 */
	private static String names(List<MyVideo> videos) {
		StringBuilder names = new StringBuilder();
		for (MyVideo video : videos)
			names.append(video.getName()).append(' ');
		return names.toString().trim();
	}

	@Test
	public void categoryAndCountryQueriesSortNewestFirstThenByName() {
		film("Old", "2001", "5", ";3;", 2, false, "o", false);
		film("Bravo", "2010", "6", ";13;", 2, false, "b", false);
		film("Alpha", "2010", "7", ";4;3;", 1, false, "a", false);
		film("NoRating", "2011", "", ";3;", 2, false, "n", false);
		// All Genres (-1) leaves out NoRating, with its empty rating, and orders the 2010 pair
		// Alpha, Bravo by name ahead of Old from 2001.
		assertEquals("Alpha Bravo Old", names(dao.findByCategory(new Category("All Genres", -1L))));
		// Category 3 matches ";4;3;" but not ";13;", so Bravo is out even though its list contains
		// the digit 3.
		assertEquals("NoRating Alpha Old", names(dao.findByCategory(new Category("Drama", 3L))));
		assertEquals("Alpha Bravo Old", names(dao.findByCountry(new Country(-1L, "All Countries"))));
		// Country 2 includes NoRating and puts it first, being from 2011.
		assertEquals("NoRating Bravo Old", names(dao.findByCountry(new Country(2L, "Italy"))));
		assertEquals("", names(dao.findByCountry(new Country(9L, "None"))));
	}

	@Test
	public void overHundredFilmsPlayFromTheTappedOneUpTo102() throws Exception {
		List<MyVideo> many = new ArrayList<>();
		// Names F000 to F149 are zero-padded and share one year, so name order follows the index.
		for (int i = 0; i < 150; i++)
			many.add(new MyVideo(null, (long) i, "y" + i, null, null, String.format("F%03d", i), false, 0, "2000", "5", "", 1L, ";1;", false, ""));
		dao.insertInTx(many);
		AbsListView grid = Films.grid(150);
		android.app.Activity activity = (android.app.Activity) grid.getContext();
		int[] position = new int[1];

		grid.performItemClick(null, 10, 0);
		List<MyVideo> played = Films.played(activity, position);
		// Tapping index 10 plays 102 films, F010 through F111, starting at index 0.
		assertEquals(102, played.size());
		assertEquals("F010", played.get(0).getName());
		assertEquals("F111", played.get(101).getName());
		assertEquals(0, position[0]);

		grid.performItemClick(null, 140, 0);
		played = Films.played(activity, position);
		// From index 140 only ten films remain, F140 to F149, and all of them are played.
		assertEquals(10, played.size());
		assertEquals("F140", played.get(0).getName());
	}

	@Test
	public void queriedAndParcelledRowsKeepEveryField() {
		// a query's rows keep their stream links
		MyVideo linked = new MyVideo(null, 5L, "l", "http://h/l", "http://m/l", "Linked", false, 0, "2000", "5", "", 1L, ";3;", false, "");
		dao.insert(linked);
		// The category query returns the whole row, stream links included.
		MyVideo found = dao.findByCategory(new Category("Drama", 3L)).get(0);
		assertEquals("http://h/l", found.getUrlHQ());
		assertEquals("http://m/l", found.getUrlMedium());

		// a playlist without a name is stored and read back
		PlayListDao playlists = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDaoSession().getPlayListDao();
		playlists.insert(new PlayListTop(null, null, null, null, "PLn", ""));
		assertNull(playlists.loadAll().get(0).getName());

		// null ids and flags do not cut a parcelled list short
		Parcel parcel = Parcel.obtain();
		// Two lists are written back to back and read back in the same order; reading the second
		// item of each shows that null fields in the first item did not throw the reading off.
		parcel.writeTypedList(Arrays.asList(new MyVideo(null, null, "v1", null, null, "One", null, 0, "", "", "", null, "", null, ""),
				new MyVideo(null, 2L, "v2", null, null, "Two", true, 0, "", "", "", null, "", false, "")));
		parcel.writeTypedList(Arrays.asList(new PlayListTop(null, null, "P1", null, "PL1", ""), new PlayListTop(3L, 4L, "P2", true, "PL2", "")));
		// Rewinds so reading starts at the first list.
		parcel.setDataPosition(0);
		List<MyVideo> videos = parcel.createTypedArrayList(MyVideo.CREATOR);
		List<PlayListTop> lists = parcel.createTypedArrayList(PlayListTop.CREATOR);
		parcel.recycle();
		assertEquals("v2 Two true", videos.get(1).getYoutubeId() + " " + videos.get(1).getName() + " " + videos.get(1).getIsFavorite());
		assertEquals("PL2 P2 4", lists.get(1).getYoutubeId() + " " + lists.get(1).getName() + " " + lists.get(1).getServerId());
	}
}
