/*
 * Shows a playlist's videos in a list with a progress bar, loading them on a background thread.
 * Videos come either from a YouTube playlist through LinkResolver, or, for the all-videos list or
 * when a video is selected, as that video's episodes from VideoRepository. Each worker posts its
 * result to the UI thread, which replaces or extends the videos list shared with the adapter,
 * clears loadThread and reports to OnVideosLoadedListener. Stopping a scroll at the bottom fetches
 * another page. The setters called by newInstance must run before the view exists. A receiver
 * registered in onResume and removed in onPause redraws rows when video caching finishes.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mm.player.R;
import com.mm.player.adapter.PlayListVideoAdapter;
import com.mm.player.catalog.VideoRepository;
import com.mm.player.data.MyVideo;
import com.mm.player.data.PlayListTop;
import com.mm.player.youtube.api.LinkResolver;

import java.util.ArrayList;
import java.util.List;

public class TopPlaylistVideosFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private ListView listView;
	private ProgressBar loadingView;
	private PlayListVideoAdapter adapter;
	/**
	 * Field kept across view rebuilds, so initViews can restore the highlight and the scroll
	 * position.
	 */
	private int selectedPosition = 0;

	/**
	 * The adapter holds this same list instance, so clearing and adding here followed by
	 * notifyDataSetChanged updates the screen. Workers change it only inside runOnUiThread.
	 */
	private List<MyVideo> videos = new ArrayList<MyVideo>();
	private MyVideo selectedVideo = null;

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only redraws the current rows; the video list itself does not change.
			if ("action.finish.caching.video".equals(intent.getAction()) && adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	private PlayListTop playList;
	private LinkResolver videoLoader;
	private OnVideosLoadedListener callback;
	private OnPositionSelectedListener positionListener;
	/**
	 * True while a YouTube load runs, so onScrollStateChanged starts no second page meanwhile.
	 */
	private boolean loadingMore = false;
	/**
	 * Set by onScroll whenever the last row is on screen, and read once the scroll comes to rest.
	 */
	private boolean scrolledToEnd = false;
	/**
	 * Non-null while a load runs. Workers check it before posting, the posted runnable clears it,
	 * and setSelectedVideo starts no load while it is set.
	 */
	private Thread loadThread;

	@Override
	protected void initViews(View v) {
		this.loadingView = (ProgressBar) v.findViewById(R.id.pbLoading);
		this.listView = (ListView) v.findViewById(R.id.lvList);

		// Adapter and loader are created once and kept across view rebuilds, so loaded videos and
		// the loader's state survive.
		if (this.adapter == null) {
			this.adapter = new PlayListVideoAdapter(activity, videos, isAllVideos());
		}

		if (videoLoader == null) {
			videoLoader = new LinkResolver();
		}

		// The progress bar also serves as the empty view, so it shows whenever the list has no
		// rows.
		listView.setEmptyView(loadingView);
		listView.setAdapter(this.adapter);
		listView.setOnItemClickListener(this);
		scrollToPosition(selectedPosition);

		listView.setOnScrollListener(this);
		try {
			// Server id -1 marks the all-videos list, whose rows are episodes rather than a
			// YouTube playlist. For example, an empty list with server id 5 loads from YouTube,
			// while server id -1 with a selected video loads episodes.
			if (videos.size() == 0 && (playList != null && playList.getServerId() != -1)) {
				loadFromYoutube();
			} else {
				if (selectedVideo != null) {
					loadFromServer();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also turns off paging, because loadMore returns early for this list.
	 */
	private boolean isAllVideos() {
		return (playList != null && playList.getServerId() == -1);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_top_playlist_videos;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		this.selectedPosition = position;
		this.adapter.setSelectedPosition(selectedPosition);
		this.adapter.notifyDataSetChanged();
		if (this.positionListener != null) {
			this.positionListener.onPositionSelected(position);
		}
	}

	/**
	 * These setters run before the fragment has a view, so the videos are only copied into the
	 * list and the adapter picks them up in initViews. A null videos list throws in setVideos.
	 */
	public static TopPlaylistVideosFragment newInstance(PlayListTop playList, List<MyVideo> videos,
			OnPositionSelectedListener positionListener, OnVideosLoadedListener callback) {
		TopPlaylistVideosFragment fragment = new TopPlaylistVideosFragment();
		fragment.setVideos(videos);
		fragment.setPositionListener(positionListener);
		fragment.setPlayList(playList);
		fragment.setCallback(callback);
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver();
	};

	@Override
	public void onPause() {
		super.onPause();
		// Must stay balanced with the registration in onResume; unregistering a receiver that is
		// not registered throws.
		activity.unregisterReceiver(receiver);
	};

	// ---- broadcast ------------------------------------

	private void registerReceiver() {
		Log.d(this.getClass().getName(), "registerReceiver");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.finish.caching.video");
		activity.registerReceiver(receiver, intentFilter);
	}

	private void scrollToPosition(final int position) {
		// Posted so the scroll runs after the ListView has laid out its rows.
		listView.post(new Runnable() {

			@Override
			public void run() {
				listView.smoothScrollToPosition(position);
			}
		});
		// Highlights the selectedPosition field. Both callers make it equal to position before
		// calling.
		adapter.setSelectedPosition(selectedPosition);
	}

	/**
	 * Copies into the existing list instead of keeping the caller's list, so the adapter's
	 * reference stays valid.
	 */
	public void setVideos(List<MyVideo> videos) {
		this.videos.clear();
		for (MyVideo video : videos) {
			this.videos.add(video);
		}

		if (this.adapter != null) {
			this.adapter.notifyDataSetChanged();
		}
	}

	public void setPositionListener(OnPositionSelectedListener positionListener) {
		this.positionListener = positionListener;
	}

	public void selectPosition(int position) {
		this.selectedPosition = position;

		// Without a view, only the field is stored; initViews applies it later.
		if (listView != null) {
			adapter.setSelectedPosition(position);
			adapter.notifyDataSetChanged();
			scrollToPosition(position);
		}
	}

	public void setSelectedVideo(MyVideo selectedVideo) {
		this.selectedVideo = selectedVideo;

		// only load when the list is still empty and no load is running
		if (adapter != null && adapter.getCount() <= 0 && loadThread == null) {
			loadFromServer();
		}
	}

	private void loadFromServer() {
		this.setLoadingVisibility(View.VISIBLE);
		loadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs off the UI thread. The episodes replace the whole list rather than being
				// appended.
				final List<MyVideo> episodes = VideoRepository.getEpisodes(selectedVideo);
				// Reads the current loadThread field. If another load has replaced it, this worker
				// posts for whichever thread is current.
				if (loadThread != null && !loadThread.isInterrupted()) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							videos.clear();
							for (MyVideo video : episodes) {
								videos.add(video);
							}
							adapter.notifyDataSetChanged();
							loadThread = null;
							// callback must be non-null, as newInstance sets it, or this throws on
							// the UI thread.
							callback.onVideosLoaded(episodes);
							setLoadingVisibility(View.GONE);
						}
					});
				}
			}
		});
		loadThread.start();

	}

	private void loadFromYoutube() {
		this.loadingMore = true;
		this.setLoadingVisibility(View.VISIBLE);
		loadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Both YouTube loads call resolveVideos on this one loader, so the lock keeps
				// their calls from overlapping.
				synchronized (videoLoader) {
					final List<MyVideo> list = videoLoader.resolveVideos(playList.getYoutubeId());
					if (loadThread != null && !loadThread.isInterrupted()) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								videos.clear();
								for (MyVideo video : list) {
									videos.add(video);
								}
								adapter.notifyDataSetChanged();
								loadThread = null;
								callback.onVideosLoaded(list);
								loadingMore = false;
								setLoadingVisibility(View.GONE);
							}
						});
					}
				}
			}
		});
		loadThread.start();
	}

	private void loadMore() {
		if (videoLoader == null || adapter == null || isAllVideos()) {
			return;
		}

		// Stops once the list holds as many rows as the loader's reported total. For example, a
		// total of 50 with 50 rows shows the toast and starts no thread.
		if (videoLoader.getTotalResults() <= adapter.getCount()) {
			Toast.makeText(activity, "No more videos!", Toast.LENGTH_SHORT).show();
			return;
		}

		loadingMore = true;
		this.setLoadingVisibility(View.VISIBLE);
		loadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (videoLoader) {
					final List<MyVideo> list = videoLoader.resolveVideos(playList.getYoutubeId());
					if (loadThread != null && !loadThread.isInterrupted()) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Appends to the list instead of replacing it, and reports only
								// the new page through onMoreVideosLoaded.
								loadingMore = false;
								setLoadingVisibility(View.GONE);
								for (MyVideo video : list) {
									videos.add(video);
								}
								adapter.notifyDataSetChanged();
								loadThread = null;
								callback.onMoreVideosLoaded(list);
							}
						});
					}
				}
			}
		});
		loadThread.start();
	}

	private void setLoadingVisibility(int visibility) {
		this.loadingView.setVisibility(visibility);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// True when the last row is visible. For example, first visible item 15 plus 5 visible
		// rows equals a total of 20.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			this.scrolledToEnd = true;
		} else {
			this.scrolledToEnd = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Paging waits until the scroll stops, and loadingMore keeps a second page from starting.
		if (this.scrolledToEnd && scrollState == SCROLL_STATE_IDLE && !loadingMore) {
			loadMore();
		}

	}

	public void setPlayList(PlayListTop playList) {
		this.playList = playList;
	}

	public void setCallback(OnVideosLoadedListener callback) {
		this.callback = callback;
	}

	public interface OnPositionSelectedListener {

		public void onPositionSelected(int position);
	}

	/**
	 * onVideosLoaded receives a list that replaced all rows; onMoreVideosLoaded receives only the
	 * page that was appended.
	 */
	public interface OnVideosLoadedListener {

		public void onVideosLoaded(List<MyVideo> videos);

		public void onMoreVideosLoaded(List<MyVideo> videos);
	}
}
