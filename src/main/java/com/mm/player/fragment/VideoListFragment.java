/*
 * Shows YouTube video search results in either a ListView or a GridView, whichever the layout
 * holds, and pages more results as the user stops at the bottom, up to 500 items. Searches and
 * pages run on new threads and reach the adapter through runOnUiThread, while loadingMore stops a
 * second page from starting. Bookmarked video ids come from the database into the adapter's filter
 * at onResume and on each "action.reload.video.bookmarked" broadcast. onDestroy saves the shown
 * list through AdPreferences, and a tap opens the player with the whole list.
 */
package com.mm.player.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mm.player.R;
import com.mm.player.adapter.TopYoutubeAdapter;
import com.mm.player.data.MyVideo;
import com.mm.player.data.VideoDao;
import com.mm.player.utils.AdPreferences;
import com.mm.player.utils.DatabaseManager;
import com.mm.player.utils.PlayerUtils;
import com.mm.player.utils.TraceLog;
import com.mm.player.youtube.api.LinkResolver;

import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends BaseFragment implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {

	/**
	 * Replaced in each initViews, while the adapter is kept across views.
	 */
	private LinkResolver dataSource;
	private String keyword = "";

	private AbsListView listView;

	private TopYoutubeAdapter adapter;

	private DatabaseManager dbHelper;
	private BroadcastReceiver bookmarkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action.reload.video.bookmarked".equals(action)) {
				loadBookmarks();
			}
		}
	};
	private View loadingFooter;

	private TextView suggestText;

	private ProgressBar progressBar;

	/**
	 * True from the start of a page load until its results are appended; it blocks further paging.
	 */
	private boolean loadingMore = false;

	private boolean atBottom = false;
	private boolean receiverRegistered = false;

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_top_youtube_list;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void initViews(View v) {

		dbHelper = DatabaseManager.getInstance(activity);
		loadingFooter = activity.getLayoutInflater().inflate(
				R.layout.view_top_loading_more, null);
		suggestText = (TextView) v.findViewById(R.id.tvSuggest);
		progressBar = (ProgressBar) v.findViewById(R.id.pbLoading);
		listView = (AbsListView) v.findViewById(R.id.lvList);

		// A new adapter starts empty, so the suggestion text is shown. setEmptyView then shows it
		// whenever the adapter is empty.
		if (adapter == null) {
			adapter = new TopYoutubeAdapter(activity, new ArrayList<MyVideo>());
			suggestText.setVisibility(View.VISIBLE);
		}
		// On a ListView the footer is added before setAdapter and then removed. Some Android
		// versions accept footers only before setAdapter, so this lets loadMore add it again
		// later.
		if (listView instanceof GridView) {
			((GridView) listView).setEmptyView(suggestText);
			((GridView) listView).setAdapter(adapter);
		} else if (listView instanceof ListView) {
			((ListView) listView).addFooterView(loadingFooter);
			((ListView) listView).setEmptyView(suggestText);
			((ListView) listView).setAdapter(adapter);
			((ListView) listView).removeFooterView(loadingFooter);
		}
		dataSource = new LinkResolver();
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
	}

	private void registerBookmarkReceiver() {
		receiverRegistered = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.reload.video.bookmarked");
		activity.registerReceiver(bookmarkReceiver, filter);
	}

	public void onResume() {
		super.onResume();
		registerBookmarkReceiver();
		loadBookmarks();
		// An empty list runs the stored keyword again, which covers the first resume and any
		// search requested before the fragment had an activity.
		if (adapter.getCount() <= 0) {
			search(keyword);
		}
	}

	public void onPause() {
		super.onPause();
		if (receiverRegistered) {
			receiverRegistered = false;
			activity.unregisterReceiver(bookmarkReceiver);
		}
	};

	public void onDestroy() {
		super.onDestroy();
		// Copies the adapter's items into a list and saves it through AdPreferences.
		if (adapter != null) {
			int size = adapter.getCount();
			List<MyVideo> topYoutubes = new ArrayList<MyVideo>();
			for (int i = 0; i < size; i++) {
				topYoutubes.add(adapter.getItem(i));
			}
			AdPreferences adPreferences = new AdPreferences(activity);
			adPreferences.saveVideos(topYoutubes);
		}
	}

	private void loadBookmarks() {
		new Thread(new Runnable() {
			public void run() {
				// Works like the playlist version: favourite videos are read on a worker thread,
				// and their ids, each followed by ";", become the adapter's filter.
				List<MyVideo> videos = dbHelper.getDaoSession().getVideoDao()
						.queryBuilder()
						.where(VideoDao.Properties.IsFavorite.eq(true)).list();
				final StringBuilder sb = new StringBuilder();
				if (videos != null) {
					for (MyVideo video : videos) {
						sb.append(video.getYoutubeId() + ";");
					}
				}
				final String bookmarkedIds = sb.toString();
				TraceLog.debug("bookmarkedVideo: " + bookmarkedIds);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (adapter != null) {
							adapter.setFilter(bookmarkedIds);
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		}).start();
	}

	public void search(final String keyword) {
		// The keyword is stored before the activity check, so a skipped search runs at the next
		// onResume while the list is still empty.
		this.keyword = keyword;
		if (activity == null) {
			return;
		}
		progressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				final List<MyVideo> videos = dataSource.searchVideos(VideoListFragment.this.keyword);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Search results replace the whole list.
						adapter.clear();
						for (MyVideo r : videos) {
							adapter.add(r);
						}
						adapter.notifyDataSetChanged();
						hideProgress();
					}
				});
			}
		}).start();
	}

	private void loadMore() {
		if (dataSource == null) {
			return;
		}
		// Stops when every result is shown: with 40 results in total and 40 shown, only a log line
		// is written.
		if (dataSource.getTotalResults() <= adapter.getCount()) {
			Log.i("Load more result", "No more result available");
		} else {
			if (!(listView instanceof GridView) && listView instanceof ListView) {
				((ListView) listView).addFooterView(loadingFooter);
			}
			// Posted so that the scroll runs after the footer is laid out; position getCount() is
			// the footer row.
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.smoothScrollToPosition(adapter.getCount());
				}
			});
			progressBar.setVisibility(View.VISIBLE);
			// loadingMore is true from here until the page is appended, which blocks further
			// paging in onScrollStateChanged.
			loadingMore = true;
			new Thread(new Runnable() {
				public void run() {
					final List<MyVideo> more = dataSource.loadMoreVideos();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							for (MyVideo r : more) {
								adapter.add(r);
							}
							adapter.notifyDataSetChanged();
							if (!(listView instanceof GridView) && listView instanceof ListView) {
								((ListView) listView)
										.removeFooterView(loadingFooter);
							}
							hideProgress();
							loadingMore = false;
						}
					});
				}
			}).start();
		}
	}

	private void hideProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	public static VideoListFragment newInstance() {
		return new VideoListFragment();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			atBottom = true;
		} else {
			atBottom = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (atBottom && scrollState == SCROLL_STATE_IDLE) {
			// Paging stops once 500 videos are shown.
			if (adapter.getCount() < 500 && !loadingMore) {
				loadMore();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Passes a copy of every shown video, and the player starts at the tapped position.
		ArrayList<MyVideo> videos = new ArrayList<MyVideo>();
		int size = adapter.getCount();
		for (int i = 0; i < size; i++) {
			videos.add(adapter.getItem(i));
		}
		PlayerUtils.openVideoPlayer(activity, null, videos, position);
	}

}
