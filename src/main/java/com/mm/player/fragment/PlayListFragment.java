/*
 * Lists top playlists from LinkResolver and pages further results, for either the top list or a
 * keyword search. Each network call runs on a new thread, and the results reach the adapter
 * through runOnUiThread. onScroll records whether the list end is visible; onScrollStateChanged
 * uses that, the loading flag and the searching flag to pick the next page from search or
 * loadMore. While the fragment is resumed, bookmarked playlist ids are read from the database into
 * the adapter's filter, at onResume and again on each "action.reload.bookmark" broadcast.
 */
package com.mm.player.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mm.player.R;
import com.mm.player.adapter.TopPlaylistAdapter;
import com.mm.player.data.MyVideo;
import com.mm.player.data.PlayListDao;
import com.mm.player.data.PlayListTop;
import com.mm.player.utils.DatabaseManager;
import com.mm.player.utils.PlayerUtils;
import com.mm.player.utils.TraceLog;
import com.mm.player.youtube.api.LinkResolver;

import java.util.ArrayList;
import java.util.List;

public class PlayListFragment extends BaseFragment implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private TopPlaylistAdapter adapter;
	/**
	 * Shared by the worker threads; search and loadPlayLists lock it while they query.
	 */
	private LinkResolver dataSource = new LinkResolver();
	private ListView listView;
	/**
	 * volatile because worker threads write it and the UI thread reads it.
	 */
	private volatile boolean loading = false;
	/**
	 * Set by search and cleared by loadPlayLists; it decides which pager onScrollStateChanged
	 * uses.
	 */
	private boolean searching = false;
	private ProgressBar progressBar;
	private String searchKeyword = "";
	private DatabaseManager dbHelper;
	private boolean atBottom = false;

	@Override
	protected void initViews(View v) {
		dbHelper = DatabaseManager.getInstance(activity);
		progressBar = (ProgressBar) v.findViewById(R.id.pbLoading);
		listView = ((ListView) v.findViewById(R.id.lvList));
		// The adapter outlives view recreation, so the top playlists load once per fragment
		// instance and a recreated view reattaches the existing list.
		if (adapter == null) {
			adapter = new TopPlaylistAdapter(activity,
					new ArrayList<PlayListTop>(), false);
			loadPlayLists();
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_playlist;
	}

	/**
	 * The playLists argument is not used.
	 */
	public static PlayListFragment newInstance(List<PlayListTop> playLists) {
		PlayListFragment f = new PlayListFragment();
		return f;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		PlayListTop playlist = adapter.getItem(position);
		// Opens the player on this playlist with an empty video list, starting at index 0.
		PlayerUtils
				.openVideoPlayer(activity, playlist, new ArrayList<MyVideo>(), 0);
	}

	public void search(final String keyword, final int page) {
		TraceLog.debug("searchPlaylist: " + keyword);
		searching = true;
		this.searchKeyword = keyword;
		// Page 1 resets the search state in dataSource, and its results replace the list. For a
		// larger page, paging stops once the page reaches totalResults: with 50 total results,
		// page 20 loads and page 50 returns.
		if (page == 1) {
			dataSource.resetSearch();
		} else if (page > 1 && page >= dataSource.getTotalResults()) {
			// no more results
			return;
		}
		// loading is set until the results are shown, so stopping at the bottom again starts no
		// second load meanwhile.
		loading = true;
		setProgressVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (dataSource) {
					final List<PlayListTop> results = dataSource.searchPlaylists(
							searchKeyword, page);
					if (results != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Page 1 or below, including the 0 passed when the list is empty,
								// replaces the list; larger pages append.
								if (page <= 1) {
									adapter.clear();
								}
								for (PlayListTop r : results) {
									adapter.add(r);
								}
								adapter.notifyDataSetChanged();
								setProgressVisibility(View.GONE);
								loading = false;
							}
						});
					} else {
						// Cleared off the UI thread when the query returns null, so the next stop
						// at the bottom can try again.
						loading = false;
					}
				}
			}
		}).start();
	}

	public void loadPlayLists() {
		// Returns the pager to top-list mode. The results replace the whole list, and the loading
		// flag is left unchanged.
		searching = false;
		setProgressVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (dataSource) {
					final List<PlayListTop> playLists = dataSource.getTopPlaylists();
					if (playLists != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								TraceLog.error("Size: " + playLists.size());
								adapter.clear();
								for (PlayListTop l : playLists) {
									adapter.add(l);
								}
								adapter.notifyDataSetChanged();
								setProgressVisibility(View.GONE);
							}
						});
					}
				}
			}
		}).start();
	}

	private void loadMore() {
		if (dataSource == null || adapter == null) {
			return;
		}
		// Compares shown items with the total: with 25 of 25 shown, only the toast appears.
		if (adapter.getCount() >= dataSource.getTotalResults()) {
			Toast.makeText(getActivity(), "No more result!", Toast.LENGTH_SHORT)
					.show();
		} else {
			// Set before the thread starts so that further scroll stops at the bottom do not start
			// a second load.
			loading = true;
			setProgressVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					final List<PlayListTop> more = dataSource.loadMorePlaylists();
					if (more != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								for (PlayListTop l : more) {
									adapter.add(l);
								}
								adapter.notifyDataSetChanged();
								setProgressVisibility(View.GONE);
								loading = false;
							}
						});
					} else {
						loading = false;
					}
				}
			}).start();
		}
	}

	private void setProgressVisibility(int visibility) {
		progressBar.setVisibility(visibility);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The end counts as reached when the last visible row is the last item; for example, first
		// 10 plus 5 visible equals a total of 15.
		if (((firstVisibleItem + visibleItemCount) == totalItemCount)) {
			atBottom = true;
		} else {
			atBottom = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Paging starts only once scrolling stops at the end with no load running.
		if (atBottom && scrollState == SCROLL_STATE_IDLE && !loading) {
			if (searching) {
				// The current item count is passed as the page, for example 20 after 20 results.
				search(searchKeyword, adapter.getCount());
			} else {
				loadMore();
			}
		}
	}

	/**
	 * Registered only between onResume and onPause.
	 */
	private BroadcastReceiver bookmarkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action.reload.bookmark".equals(action)) {
				loadBookmarks();
			}
		}
	};
	private boolean receiverRegistered = false;

	private void loadBookmarks() {
		new Thread(new Runnable() {
			public void run() {
				// Runs on a worker thread and reads every favourite playlist from the database.
				// Their YouTube ids are joined with a trailing ";" each, which the adapter uses as
				// its filter.
				List<PlayListTop> playlists = dbHelper.getDaoSession().getPlayListDao()
						.queryBuilder()
						.where(PlayListDao.Properties.IsFavorite.eq(true))
						.list();
				final StringBuilder sb = new StringBuilder();
				if (playlists != null) {
					for (PlayListTop playlist : playlists) {
						sb.append(playlist.getYoutubeId() + ";");
					}
				}
				final String bookmarkedIds = sb.toString();
				TraceLog.debug("bookmarkedVideo: " + bookmarkedIds);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Guards against a fragment whose views were never created.
						if (adapter != null) {
							adapter.setFilter(bookmarkedIds);
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		}).start();
	}

	private void registerBookmarkReceiver() {
		// The flag lets onPause unregister only once, since Android throws when unregistering a
		// receiver that is not registered.
		receiverRegistered = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.reload.bookmark");
		activity.registerReceiver(bookmarkReceiver, filter);
	}

	public void onResume() {
		super.onResume();
		registerBookmarkReceiver();
		// Bookmarks are reloaded on every resume, because changes made while paused arrive by no
		// broadcast.
		loadBookmarks();
	}

	public void onPause() {
		super.onPause();
		if (receiverRegistered) {
			receiverRegistered = false;
			activity.unregisterReceiver(bookmarkReceiver);
		}
	};
}
