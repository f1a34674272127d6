/*
 * Swaps screens in one container and drives them from a drawer of category groups, five buttons
 * and a search field. onCreate builds the drawer from stored data and shows the playlist screen. A
 * worker thread then loads fresh categories and, when loading reports success, rebuilds the drawer
 * on the UI thread. The playlist, video list and local films screens are kept in fields and
 * reused, so drawer clicks and searches call into the same instances. Drawer clicks are dispatched
 * by group position, so refreshCategories must add groups in the order onChildClick expects.
 */
package com.mm.player;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.mm.player.adapter.CategoryAdapter;
import com.mm.player.ads.AdManager;
import com.mm.player.catalog.CategoryProvider;
import com.mm.player.data.Category;
import com.mm.player.data.CategoryGroup;
import com.mm.player.data.Country;
import com.mm.player.data.MyVideo;
import com.mm.player.data.PlayListTop;
import com.mm.player.fragment.FavoritesFragment;
import com.mm.player.fragment.GenresFragment;
import com.mm.player.fragment.HelpFragment;
import com.mm.player.fragment.LocalFilmsFragment;
import com.mm.player.fragment.PlayListFragment;
import com.mm.player.fragment.VideoListFragment;
import com.mm.player.services.FilmUpdater;
import com.mm.player.utils.AdPreferences;
import com.mm.player.utils.PlayerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: a title, a search field, the content area where the screens replace one another,
 * and a navigation drawer of category groups. Groups 0-2 are music, 3-5 the film genres, countries
 * and TV series by country when the catalogue's categories are known.
 */
public class MovieFFAndMusic extends FragmentActivity implements
		ExpandableListView.OnChildClickListener, View.OnClickListener {

	private DrawerLayout drawerLayout;
	private ExpandableListView categoryList;
	private TextView genreTitle;
	private EditText searchField;
	private InterstitialAd interstitial;
	private PlayListFragment playListFragment;
	private VideoListFragment videoListFragment;
	private LocalFilmsFragment filmsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PlayerUtils.exitIfInvalidPackage(this);
		setContentView(R.layout.activity_main);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		genreTitle = (TextView) findViewById(R.id.tvGenreTitle);
		searchField = (EditText) findViewById(R.id.etSearch);
		categoryList = (ExpandableListView) findViewById(R.id.elCategories);
		categoryList.setOnChildClickListener(this);
		// All five buttons route to onClick, which dispatches on the view id.
		for (int id : new int[] { R.id.btnFilms, R.id.btnGenres, R.id.btnFavorites,
				R.id.btnPlayBookmarks, R.id.btnHelp }) {
			findViewById(id).setOnClickListener(this);
		}
		// Any editor action, not only the search key, runs a search with the trimmed text;
		// returning true consumes the action.
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
				search(v.getText().toString().trim());
				return true;
			}
		});
		// Built now from whatever is already stored; the worker thread may rebuild it once fresh
		// categories arrive.
		refreshCategories();
		// Kept in a field so drawer clicks and search reach the same playlist screen that is
		// shown.
		playListFragment = PlayListFragment.newInstance(null);
		showScreen(playListFragment, "Top Playlists");
		// Created up front and shown later from onBackPressed.
		interstitial = AdManager.createInterstitial(this, true);
		startBackgroundWork();
	}

	/**
	 * One plain thread runs these steps in order: ad settings, categories, a film update only when
	 * a sync was recorded before, then PlayerUtils' background task. A false result from
	 * loadCategories leaves the drawer as it was built.
	 */
	private void startBackgroundWork() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AdManager.fetchAdSettings();
				if (CategoryProvider.loadCategories(MovieFFAndMusic.this)) {
					// The adapter may only be replaced on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshCategories();
						}
					});
				}
				if (new AdPreferences(MovieFFAndMusic.this).isSynced()) {
					FilmUpdater.startUpdate(MovieFFAndMusic.this);
				}
				PlayerUtils.startBackgroundTask(MovieFFAndMusic.this);
			}
		}).start();
	}

	/** Rebuilds the drawer from the music groups and the film categories saved in AdPreferences. */
	private void refreshCategories() {
		// The three music groups always sit at positions 0-2; film groups follow only when their
		// stored lists are non-empty.
		List<CategoryGroup> groups = new ArrayList<>();
		groups.add(CategoryProvider.getTopMusicGroup());
		groups.add(CategoryProvider.getPopularMusicGroup());
		groups.add(CategoryProvider.getPopularArtistGroup());
		AdPreferences preferences = new AdPreferences(this);
		List<Category> categories = preferences.getCategories();
		List<Country> countries = preferences.getCountries();
		if (categories != null && !categories.isEmpty()) {
			groups.add(new CategoryGroup("FILM GENRES", categories, R.drawable.ic_launcher));
		}
		// Both country groups get the same list and are added together, so they appear or vanish
		// as a pair.
		if (countries != null && !countries.isEmpty()) {
			CategoryGroup byCountry = new CategoryGroup("FILM COUNTRIES", null, R.drawable.ic_launcher);
			byCountry.setCountries(countries);
			groups.add(byCountry);
			CategoryGroup series = new CategoryGroup("TV SERIES", null, R.drawable.ic_launcher);
			series.setCountries(countries);
			groups.add(series);
		}
		categoryList.setAdapter(new CategoryAdapter(this, groups));
	}

	/**
	 * Runs the transaction at once, so shownScreen() returns the new fragment as soon as this
	 * returns and callers can call straight into it.
	 */
	private void showScreen(Fragment fragment, String title) {
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		getSupportFragmentManager().executePendingTransactions();
		setGenreTitle(title);
		searchField.setText("");
		drawerLayout.closeDrawer(Gravity.START);
	}

	private Fragment shownScreen() {
		return getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * Creates the films screen once, then replaces the container only when that screen isn't
	 * already shown, so repeated calls keep its loaded list. The title comes from the fragment's
	 * current genre name.
	 */
	private LocalFilmsFragment showFilms() {
		if (filmsFragment == null) {
			filmsFragment = LocalFilmsFragment.newInstance();
		}
		if (shownScreen() != filmsFragment) {
			showScreen(filmsFragment, filmsFragment.getGenreName());
		}
		return filmsFragment;
	}

	/**
	 * Same reuse rule as showFilms, with the fixed title "Top Videos".
	 */
	private VideoListFragment showVideos() {
		if (videoListFragment == null) {
			videoListFragment = VideoListFragment.newInstance();
		}
		if (shownScreen() != videoListFragment) {
			showScreen(videoListFragment, "Top Videos");
		}
		return videoListFragment;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		// The adapter's own rule: a group's categories, or its countries when it has none.
		Object child = parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
		String name = child instanceof Category ? ((Category) child).getName() : ((Country) child).getName();
		// Group 0 child 0 reloads playlists and other children list videos with an empty search.
		// Group 1 searches playlists by name from page 1, group 2 searches videos, groups 3-4 load
		// films by the child, and any later group loads series by country.
		switch (groupPosition) {
			case 0:
				if (childPosition == 0) {
					showScreen(playListFragment, name);
					playListFragment.loadPlayLists();
				} else {
					// The title is set after showVideos, because a screen switch would otherwise
					// leave "Top Videos" in place of the child's name.
					showVideos().search("");
					setGenreTitle(name);
				}
				break;
			case 1:
				showScreen(playListFragment, name);
				playListFragment.search(name, 1);
				break;
			case 2:
				showVideos().search(name);
				setGenreTitle(name);
				break;
			case 3:
			case 4:
				// loadGenre receives the child as it is, whether it is a Category or a Country.
				showFilms().loadGenre(child);
				break;
			default:
				showFilms().loadSeries((Country) child);
				break;
		}
		// showScreen closes the drawer only when it runs, so this covers the paths that reuse a
		// screen already shown.
		drawerLayout.closeDrawer(Gravity.START);
		return true;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btnFilms) {
			// "All Genres" is passed as a category with id -1 rather than as a stored one.
			showFilms().loadGenre(new Category("All Genres", -1L));
		} else if (id == R.id.btnGenres) {
			showScreen(new GenresFragment(), "Genres");
		} else if (id == R.id.btnFavorites) {
			showScreen(FavoritesFragment.newInstance(null), "Favorites");
		} else if (id == R.id.btnHelp) {
			showScreen(new HelpFragment(), "Help");
		} else if (id == R.id.btnPlayBookmarks) {
			// Opens the player directly on a "Favorites" playlist with ids -1 and an empty video
			// list from index 0; the container is left as it is.
			PlayListTop favorites = new PlayListTop(-1L, -1L, "Favorites", true, "", "");
			PlayerUtils.openVideoPlayer(this, favorites, new ArrayList<MyVideo>(), 0);
		}
	}

	/** Searches the screen shown: films by title, playlists, or videos. */
	private void search(String text) {
		// Matches by identity against the cached fields. The null checks stop an unset field from
		// matching a null shownScreen(). Text typed on the genres, favorites or help screens is
		// ignored.
		Fragment shown = shownScreen();
		if (shown == filmsFragment && filmsFragment != null) {
			filmsFragment.filterFilms(text);
		} else if (shown == playListFragment) {
			// An empty query reloads the default playlists instead of searching for nothing.
			if (text.length() == 0) {
				playListFragment.loadPlayLists();
			} else {
				playListFragment.search(text, 1);
			}
		} else if (shown == videoListFragment && videoListFragment != null) {
			videoListFragment.search(text);
		}
	}

	/** May be called from worker threads (LocalFilmsFragment's sync). */
	public void setGenreTitle(final String title) {
		// runOnUiThread runs the update at once when already on the UI thread and queues it
		// otherwise.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				genreTitle.setText(title);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Playback is told to stop before the interstitial is shown.
		sendBroadcast(new Intent("action.media.stop.service"));
		AdManager.showInterstitial(interstitial, this);
	}
}
