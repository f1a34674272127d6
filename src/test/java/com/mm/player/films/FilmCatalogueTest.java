/*
 * Robolectric tests of the film grid on MovieFFAndMusic, driven from the main screen. setUp seeds
 * four films, saves the category and country lists that the drawer reads from AdPreferences, opens
 * the Films screen and waits for the grid to show three rows. Each test then taps the drawer,
 * searches or opens a film, and polls the grid names and title through the helpers, because the
 * grid reloads asynchronously. One test calls the catalogue's network fetches directly and checks
 * that each ends on its error path.
 */
package com.mm.player.films;

import static com.mm.player.films.Films.film;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.player.MovieFFAndMusic;
import com.mm.player.R;
import com.mm.player.Waits;
import com.mm.player.catalog.CategoryProvider;
import com.mm.player.catalog.VideoRepository;
import com.mm.player.data.Category;
import com.mm.player.data.Country;
import com.mm.player.data.MyVideo;
import com.mm.player.utils.AdPreferences;
import com.mm.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The film catalogue from the local database, one test a job, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FilmCatalogueTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private MovieFFAndMusic main;

	@After
	public void emptyTables() {
		Films.freshDb();
	}

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		Films.freshDb();
		// The fifth argument lines up with the country id: Gamma alone has 2 and is the only film
		// listed under Italy.
		film("Gamma", "2009", "6", ";3;", 2, false, "g", false);
		film("Beta", "2012", "8", ";5;", 1, false, "b", false);
		film("Alpha", "2012", "7", ";3;5;", 1, false, "a", false);
		// Unrated has an empty rating, which keeps it out of All Genres, so the grid starts with
		// three rows rather than four.
		film("Unrated", "2014", "", ";3;", 1, false, "u", false);
		AdPreferences preferences = new AdPreferences(app);
		// Entries with id -1 are the "all" choices in the drawer.
		preferences.saveCategories(new ArrayList<>(Arrays.asList(new Category("All Genres", -1L), new Category("Drama", 3L))));
		preferences.saveCountries(new ArrayList<>(Arrays.asList(new Country(-1L, "All Countries"), new Country(2L, "Italy"))));
		main = Robolectric.buildActivity(MovieFFAndMusic.class).setup().get();
		main.findViewById(R.id.btnFilms).performClick();
		assertTrue(Waits.until(() -> grid().getCount() == 3));
	}

	private AbsListView grid() {
		return (AbsListView) main.findViewById(R.id.lvList);
	}

	/**
	 * Names in grid order joined by single spaces, so a test can compare the whole order in one
	 * string.
	 */
	private String names() {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < grid().getCount(); i++)
			names.append(((MyVideo) grid().getItemAtPosition(i)).getName()).append(' ');
		return names.toString().trim();
	}

	private String title() {
		return ((TextView) main.findViewById(R.id.tvGenreTitle)).getText().toString();
	}

	/**
	 * The group is expanded first, since a child of a collapsed group has no flat list position to
	 * click.
	 */
	private void tapDrawer(int group, int child) {
		ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.elCategories);
		drawer.expandGroup(group);
		drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	private void search(String text) {
		EditText field = (EditText) main.findViewById(R.id.etSearch);
		field.setText(text);
		// Sends the search action as the keyboard's search key would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void allGenresShowRatedFilmsNewestFirstWithRatingStars() throws Exception {
		// Alpha and Beta share 2012 and are ordered by name, ahead of Gamma from 2009.
		assertEquals("Alpha Beta Gamma", names());
		assertTrue(Waits.until(() -> "All Genres".equals(title())));
		View row = grid().getAdapter().getView(0, null, grid());
		assertEquals("Year: 2012", ((TextView) row.findViewById(R.id.tvYear)).getText().toString());
		assertEquals("Rating IMDB: 7/10", ((TextView) row.findViewById(R.id.tvRate)).getText().toString());
		// 7 out of 10 is 3.5 stars: half-stars 1..7 lit, 8 to 10 off
		assertEquals(R.drawable.rate_on_left, star(row, 7));
		assertEquals(R.drawable.rate_off_right, star(row, 8));
	}

	private int star(View row, int n) {
		// Looks up the view id ivHalfOfStar<n> by name, then returns the drawable resource that
		// view was drawn from.
		int id = main.getResources().getIdentifier("ivHalfOfStar" + n, "id", main.getPackageName());
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void drawerGenreCountryAndAllCountriesNarrowTheGrid() throws Exception {
		tapDrawer(3, 1);
		// Drama (id 3) includes Unrated, which All Genres left out, puts it first as the newest,
		// and drops Beta, whose only category is 5.
		assertTrue(Waits.until(() -> "Unrated Alpha Gamma".equals(names()) && "Drama".equals(title())));
		// a row recycled from a rated film shows no stars for the unrated one
		View row = grid().getAdapter().getView(0, grid().getAdapter().getView(1, null, grid()), grid());
		assertEquals(R.drawable.rate_off_left, star(row, 1));
		tapDrawer(4, 1);
		assertTrue(Waits.until(() -> "Gamma".equals(names()) && "Italy".equals(title())));
		tapDrawer(4, 0);
		assertTrue(Waits.until(() -> "Alpha Beta Gamma".equals(names())));
	}

	@Test
	public void searchFieldFiltersByTitleAndEmptyShowsAll() throws Exception {
		// "ET" matches only Beta, so title matching ignores case.
		search("ET");
		assertTrue(Waits.until(() -> "Beta".equals(names())));
		search("");
		assertTrue(Waits.until(() -> "Alpha Beta Gamma".equals(names())));
	}

	@Test
	public void openingAFilmPlaysItWithItsNeighboursAndASeriesAlone() throws Exception {
		// Taps Beta at position 1; all three films are played, starting at index 1.
		grid().performItemClick(null, 1, 0);
		int[] position = new int[1];
		ArrayList<MyVideo> played = Films.played(main, position);
		assertEquals(3, played.size());
		assertEquals(1, position[0]);
		assertEquals("Beta", played.get(position[0]).getName());

		film("Show", "2020", "9", ";3;", 1, true, "s", false);
		main.findViewById(R.id.btnFilms).performClick();
		assertTrue(Waits.until(() -> grid().getCount() == 4));
		// The series, from 2020, is now first in the grid and plays alone at index 0.
		grid().performItemClick(null, 0, 0);
		played = Films.played(main, position);
		assertEquals(1, played.size());
		assertEquals("Show", played.get(0).getName());
		assertEquals(0, position[0]);
	}

	@Test
	public void hiddenCatalogueFetchesEndOnTheirErrorPaths() throws Exception {
		// the first-run sync found nothing, so the flag stays unset and the next start tries again
		assertFalse(new AdPreferences(app).isSynced());
		assertFalse(CategoryProvider.loadCategories(app));
		assertTrue(VideoRepository.getUpdatedFilms(app).isEmpty());
		// A series row is needed for the episode fetch below.
		final MyVideo series = film("Show", "2020", "9", ";3;", 1, true, "s", false);
		assertThrows(RuntimeException.class, () -> VideoRepository.getAllFilms(app));
		assertThrows(RuntimeException.class, () -> VideoRepository.getFilmsByCountry(new Country(2L, "Italy")));
		assertThrows(RuntimeException.class, () -> VideoRepository.getEpisodes(series));
		// TV series by country: the grid keeps what it showed
		tapDrawer(5, 1);
		assertTrue(Waits.until(() -> title().startsWith("TV Series")));
		assertEquals("Alpha Beta Gamma", names());
	}
}
