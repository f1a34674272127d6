package com.mm.player.films;

import static com.mm.player.films.Films.film;
import static org.junit.Assert.assertEquals;

import android.widget.AbsListView;

import com.mm.player.data.Category;
import com.mm.player.data.Country;
import com.mm.player.data.MyVideo;
import com.mm.player.data.VideoDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Issue 8 rules: category and country queries (with -1 for all), their order, the neighbour window. */
@RunWith(RobolectricTestRunner.class)
public class FilmRulesTest {

	private VideoDao dao;

	@Before
	@After
	public void setUp() {
		dao = Films.freshDb();
	}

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
		assertEquals("Alpha Bravo Old", names(dao.findByCategory(new Category("All Genres", -1L))));
		assertEquals("NoRating Alpha Old", names(dao.findByCategory(new Category("Drama", 3L))));
		assertEquals("Alpha Bravo Old", names(dao.findByCountry(new Country(-1L, "All Countries"))));
		assertEquals("NoRating Bravo Old", names(dao.findByCountry(new Country(2L, "Italy"))));
		assertEquals("", names(dao.findByCountry(new Country(9L, "None"))));
	}

	@Test
	public void overHundredFilmsPlayFromTheTappedOneUpTo102() throws Exception {
		List<MyVideo> many = new ArrayList<>();
		for (int i = 0; i < 150; i++)
			many.add(new MyVideo(null, (long) i, "y" + i, null, null, String.format("F%03d", i), false, 0, "2000", "5", "", 1L, ";1;", false, ""));
		dao.insertInTx(many);
		AbsListView grid = Films.grid(150);
		android.app.Activity activity = (android.app.Activity) grid.getContext();
		int[] position = new int[1];

		grid.performItemClick(null, 10, 0);
		List<MyVideo> played = Films.played(activity, position);
		assertEquals(102, played.size());
		assertEquals("F010", played.get(0).getName());
		assertEquals("F111", played.get(101).getName());
		assertEquals(0, position[0]);

		grid.performItemClick(null, 140, 0);
		played = Films.played(activity, position);
		assertEquals(10, played.size());
		assertEquals("F140", played.get(0).getName());
	}
}
