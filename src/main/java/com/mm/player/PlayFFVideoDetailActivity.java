/*
 * Detail screen for a playlist or an explicit video list passed in the intent. Playback runs
 * through a bound MusicService and is shown by a MusicPlayerFragment. Four tabs show related
 * videos, info, comments and bookmarks. onCreate reads the extras, builds the tabs, binds the
 * service and registers a receiver. When the service connects, it either resumes what it is
 * already playing or starts this screen's videos. Worker threads load favorites and resolve video
 * details and comments, then post results to the UI thread. The loadThread field is shared: a
 * loader keeps working only while it is still the thread stored there.
 */
package com.mm.player;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.mm.player.data.MyVideo;
import com.mm.player.data.PlayListTop;
import com.mm.player.data.VideoDao;
import com.mm.player.youtube.data.Comment;
import com.mm.player.youtube.api.LinkResolver;
import com.mm.player.fragment.BookmarkFragment;
import com.mm.player.fragment.CommentsFragment;
import com.mm.player.fragment.InformationFragment;
import com.mm.player.fragment.MusicPlayerFragment;
import com.mm.player.fragment.PlayerContainer;
import com.mm.player.fragment.TopPlaylistVideosFragment;
import com.mm.player.services.MusicService;
import com.mm.player.utils.DatabaseManager;
import com.mm.player.utils.MarketOpener;
import com.mm.player.utils.PlayListTopListener;
import com.mm.player.utils.PlayerUtils;
import com.mm.player.utils.TraceLog;

import java.util.ArrayList;
import java.util.List;

public class PlayFFVideoDetailActivity extends FragmentActivity implements
		View.OnClickListener,
		TopPlaylistVideosFragment.OnPositionSelectedListener,
		TopPlaylistVideosFragment.OnVideosLoadedListener,
		PlayListTopListener {
	private TopPlaylistVideosFragment relatedFragment;
	private InformationFragment infoFragment;
	private CommentsFragment commentFragment;
	private BookmarkFragment bookmarkFragment;
	private PlayListTop playlist;
	private TextView titleView;
	private ViewPager viewPager;
	private int selectedIndex = 0;
	private MusicService musicService;
	private PlayerContainer playerContainer;
	private MusicPlayerFragment musicPlayerFragment;
	private boolean isFavoritePlaylist = false;
	private DatabaseManager dbManager;
	private List<MyVideo> videos = new ArrayList<MyVideo>();
	private volatile Thread loadThread = null;
	private Display display;

	/**
	 * onServiceConnected chooses one of three cases. If the service is already on this playlist,
	 * the screen adopts the service's list and current video. If the service's current video
	 * equals the selected one, the screen gives the service its own list and clears the service's
	 * playlist. Otherwise the media player is reset and startPlayback begins from scratch. The
	 * first two cases call playOrPrepare only when the service is not already in a playable state.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			musicService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			musicService = ((MusicService.MusicBinder) service).getService();
			if (musicService.isCurrentPlaylist(playlist)) {
				videos = musicService.getVideoList();
				MyVideo currentVideo = musicService.getCurrentVideo();

				musicPlayerFragment.setMusicService(musicService);
				if (!musicService.isInPlayableState()) {
					musicService.playOrPrepare();
				}
				if (relatedFragment != null) {
					relatedFragment.setVideos(videos);
					relatedFragment.selectPosition(indexOfVideo(currentVideo));
				}

				showVideoDetail(currentVideo);
				TraceLog.info("Same playlist");
			} else if (videos != null
					&& videos.size() > 0
					&& musicService.isCurrentVideo(videos.get(selectedIndex))) {

				musicService.setVideoList(videos);
				musicService.setPlaylist(null);
				musicPlayerFragment.setMusicService(musicService);
				if (!musicService.isInPlayableState()) {
					musicService.playOrPrepare();
				}
				if (relatedFragment != null) {
					relatedFragment.setVideos(videos);
					relatedFragment.selectPosition(selectedIndex);
				}
				showVideoDetail(videos.get(selectedIndex));
				TraceLog.info("Same videos");
			} else {
				musicService.resetMediaPlayer(true);
				startPlayback();
				TraceLog.info("Not Same playlist");
			}
		}
	};

	/**
	 * setupTabs must run before refreshContent and updateTitle, because both of those touch views
	 * and fragments that setupTabs creates.
	 */
	private void initViews() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		titleView = (TextView) findViewById(R.id.tvTitle);

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnRate).setOnClickListener(this);

		setupTabs();
		refreshContent();
		updateTitle();
	}

	/**
	 * Uses the playlist name when there is one; otherwise it uses the first video's name, so a
	 * list-only launch needs at least one video.
	 */
	private void updateTitle() {
		titleView.setText(playlist != null ? playlist.getName() : videos.get(0)
				.getName());
	}

	/**
	 * The four fragments are created before the adapter is set, so that DetailPagerAdapter.getItem
	 * returns these instances. The related fragment also gets this activity as its position and
	 * load listener.
	 */
	private void setupTabs() {
		commentFragment = CommentsFragment.newInstance(new ArrayList<Comment>());
		infoFragment = InformationFragment.newInstance(null);
		relatedFragment = TopPlaylistVideosFragment.newInstance(playlist,
				new ArrayList<MyVideo>(), this, this);
		bookmarkFragment = BookmarkFragment.newInstance(playlist);
		viewPager.setAdapter(new DetailPagerAdapter(getSupportFragmentManager()));

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.setIndicatorColorResource(R.color.yellow_dark);
		tabs.setDividerColorResource(R.color.yellow_dark);
		tabs.setShouldExpand(true);
		tabs.setViewPager(viewPager);
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				PlayFFVideoDetailActivity.this.onPageSelected(position);
			}
		});
	}

	private void refreshContent() {
	}

	private void onPageSelected(int position) {
	}

	/**
	 * Reads the extras "pickedPlaylist", "pickedVideos" and "videoPosition", with the position
	 * defaulting to 0. A playlist whose local id is -1 is treated as the favorites playlist.
	 */
	private void readIntentExtras() {
		playlist = getIntent().getParcelableExtra("pickedPlaylist");
		videos = getIntent().getParcelableArrayListExtra("pickedVideos");
		selectedIndex = getIntent().getIntExtra("videoPosition", 0);

		// finish() does not stop the rest of setupPlayer by itself; setupPlayer checks
		// isFinishing() after this.
		if (playlist == null && videos == null) {
			Toast.makeText(getApplicationContext(), "Error in finding film",
					Toast.LENGTH_SHORT).show();
			finish();
		}
		if (playlist != null && playlist.getLocalId() == -1) {
			isFavoritePlaylist = true;
		}
	}

	/**
	 * The order matters. The database manager and container come first. After readIntentExtras,
	 * the early return leaves musicPlayerFragment null, which onDestroy uses to skip unbinding.
	 * The views are built before the bind so that the connection callback can use relatedFragment
	 * and titleView.
	 */
	private void setupPlayer(Bundle savedInstanceState) {
		dbManager = DatabaseManager.getInstance(getApplicationContext());
		playerContainer = new PlayerContainer(this, R.id.containerVideoPlayer);
		readIntentExtras();
		if (isFinishing()) {
			return;
		}

		musicPlayerFragment = MusicPlayerFragment.newInstance();
		playerContainer.setFragment(musicPlayerFragment, false);
		initViews();

		Intent intent = new Intent(this, MusicService.class);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		display = getWindowManager().getDefaultDisplay();
	}

	/**
	 * Only the 90 and 270 degree rotations are forwarded to the player fragment. All other
	 * rotations are ignored here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switch (display.getRotation()) {
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			onLandscapeRotated();
			break;

		default:
			break;
		}
	}

	private void onLandscapeRotated() {
		if (musicPlayerFragment != null)
			musicPlayerFragment.onLandscapeRotated();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_film_detail);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setupPlayer(savedInstanceState);
		registerVideoReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadThread != null) {
			loadThread.interrupt();
		}
		unregisterVideoReceiver();
		// Nothing was bound when setupPlayer stopped early.
		if (musicPlayerFragment != null) {
			unbindService(serviceConnection);
		}
	}

	/**
	 * The slide animation is applied to every finish path, including the back button and the early
	 * exit in readIntentExtras.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_left_to_right,
				R.anim.slide_out_left_to_right);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnRate:
			showRateDialog();
			break;
		}
	}

	/**
	 * Playlist callbacks switch to the UI thread before refreshing content, so they may be called
	 * from any thread.
	 */
	@Override
	public void onPlayListTopAdded(PlayListTop playlist) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshContent();
			}
		});
	}

	@Override
	public void onPlayListTopRemoved(PlayListTop playlist) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshContent();
			}
		});
	}

	private void showRateDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.dialog_rate_title));
		alert.setMessage(getString(R.string.dialog_rate_message));
		alert.setPositiveButton(getString(R.string.dialog_rate_yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String packageName = getPackageName();
						MarketOpener.openStore(PlayFFVideoDetailActivity.this,
								packageName);
					}
				});
		alert.setNegativeButton(getString(R.string.no_label), null);
		alert.create().show();
	}

	/**
	 * Matches videos by YouTube id. The index is increased before each comparison, so with ids [a,
	 * b, c] and video b it returns 1. No match, or an exception such as a null list or id, also
	 * returns 0, so callers cannot tell a miss from the first item.
	 */
	private int indexOfVideo(MyVideo video) {
		try {
			int index = -1;
			for (MyVideo vid : videos) {
				index++;
				if (vid.getYoutubeId().equals(video.getYoutubeId())) {
					return index;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	private boolean isLoadingInterrupted() {
		// A loader is interrupted when its own flag is set or it is no longer the current
		// loadThread, which also covers a cleared field.
		boolean interrupted = (loadThread != Thread.currentThread() || Thread.currentThread()
				.isInterrupted());
		if (interrupted)
			TraceLog.info("Is interupted");
		return interrupted;
	}

	/**
	 * Taps in the related list are ignored until the service has connected.
	 */
	@Override
	public void onPositionSelected(int position) {
		if (musicService != null) {
			musicService.playVideoAt(position);
		}
	}

	/**
	 * For a playlist, only the favorites playlist (local id -1) starts loading here; other
	 * playlists do nothing in this method. A selected series video goes to
	 * relatedFragment.setSelectedVideo. Any other selection fills the related list and plays the
	 * selected index.
	 */
	private void startPlayback() {
		if (playlist != null) {
			TraceLog.info("Loading: " + playlist.toString());
			if (playlist.getLocalId() == -1)
				loadFavorites();
		} else if (videos != null && videos.size() > 0
				&& videos.get(selectedIndex).getIsSeries()) {
			relatedFragment.setSelectedVideo(videos.get(selectedIndex));
		} else {
			if (relatedFragment != null && videos != null) {
				relatedFragment.setVideos(videos);
				relatedFragment.selectPosition(selectedIndex);
			}
			playVideo(videos.get(selectedIndex), selectedIndex);
		}
	}

	/**
	 * Does nothing unless both the fragment and the service exist. The playlist and list are
	 * always handed to the service, but playVideoAt runs only when the service is neither on this
	 * video nor already playable, so a playing track is not restarted.
	 */
	private void playVideo(MyVideo video, int position) {
		if (musicPlayerFragment != null && musicService != null) {
			musicPlayerFragment.setMusicService(musicService);
			musicService.setPlaylist(playlist);
			musicService.setVideoList(videos);

			if (!musicService.isCurrentVideo(video)
					&& !musicService.isInPlayableState()) {
				musicService.playVideoAt(position);
			}
		}
	}

	/**
	 * A non-empty result replaces the whole list and plays its first item. An empty or null result
	 * shows a toast only when there is no network; with a network it does nothing.
	 */
	@Override
	public void onVideosLoaded(List<MyVideo> videos) {
		TraceLog.debug("OnItemLoaded");
		if (videos != null && videos.size() > 0) {
			this.videos = videos;
			playVideo(this.videos.get(0), 0);
		} else if (!PlayerUtils.isNetworkConnected(this)) {
			Toast.makeText(this, "Internet is not available!",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Appends the extra videos to the current list and passes the grown list to the service again,
	 * so the service can advance into them.
	 */
	@Override
	public void onMoreVideosLoaded(List<MyVideo> videos) {
		for (MyVideo vid : videos) {
			this.videos.add(vid);
		}
		musicService.setVideoList(this.videos);
	}

	// ---------------------DISPLAY FAVORITES---------------------

	private void loadFavorites() {
		loadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				VideoDao videoDao = dbManager.getDaoSession().getVideoDao();
				videos = videoDao.queryBuilder()
						.where(VideoDao.Properties.IsFavorite.eq(true))
						.orderAsc(VideoDao.Properties.Name).list();
				onFavoritesLoaded();
			}
		});
		loadThread.start();
	}

	/**
	 * Selects and plays the first favorite. If there are none, an info dialog explains that at
	 * least one favorite is needed.
	 */
	private void onFavoritesLoaded() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (relatedFragment != null) {
					relatedFragment.setVideos(videos);
					relatedFragment.selectPosition(0);
				}
				if (videos != null && videos.size() > 0) {
					playVideo(videos.get(0), 0);
				} else if (isFavoritePlaylist) {
					PlayerUtils
							.showInfoDialog(PlayFFVideoDetailActivity.this,
									"You must add at least 1 video to favorite to play.",
									null);
				}
			}
		});
	}

	/**
	 * The title follows the video only when there is no playlist. Info is shown at once when a
	 * view count is already known, and cached comments are reused. Otherwise any previous loader
	 * is interrupted and a new one resolves the video, shows its info, downloads comments and
	 * shows them. Each stage checks isLoadingInterrupted. For example, if the user moves from
	 * video A to B while A is resolving, loadThread now holds B's thread, so A's checks fail and
	 * A's info is not shown.
	 */
	private void showVideoDetail(final MyVideo video) {
		TraceLog.info("getFilmDetail");

		if (playlist == null)
			titleView.setText(video.getName());

		if (relatedFragment != null)
			relatedFragment.selectPosition(indexOfVideo(video));

		if (video.getViewCount() != null) {
			showVideoInfo(video);
		}
		if (video.getComments() != null) {
			showComments(video.getComments());
		} else {
			if (loadThread != null)
				loadThread.interrupt();
			loadThread = new Thread(new Runnable() {

				@Override
				public void run() {
					if (!isLoadingInterrupted()) {
						LinkResolver.resolve(video);

						if (!isLoadingInterrupted()) {
							showVideoInfo(video);

							List<Comment> comments = LinkResolver
									.parseComments(LinkResolver
											.download(video.getYoutubeId()));
							video.setComments(comments);
							// Comments are stored on their video even if interruption happened
							// during the download, but shown only for the current video.
							if (!isLoadingInterrupted()) {
								showComments(comments);
							}

							// The field is cleared only while it still holds this thread, so a
							// newer loader stored after this one is not wiped.
							if (!isLoadingInterrupted()) {
								loadThread = null;
							}
						}
					}
				}
			});
			loadThread.start();
		}
	}

	/**
	 * Called from loader threads, so the fragment update is posted to the UI thread; showVideoInfo
	 * does the same.
	 */
	private void showComments(final List<Comment> comments) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				commentFragment.setComments(comments);
			}
		});
	}

	private void showVideoInfo(final MyVideo video) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				infoFragment.setVideo(video);
			}
		});
	}

	/**
	 * Reacts only to the "action.media.video.changed" broadcast, and only once the service is
	 * bound. It refreshes the detail view for whatever video the service now reports as current.
	 */
	private BroadcastReceiver videoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("action.media.video.changed".equals(intent.getAction())
					&& musicService != null) {
				if (musicService.getCurrentVideo() != null) {
					TraceLog.debug("Action Media Video Changed");
					showVideoDetail(musicService.getCurrentVideo());
				}
			}
		}
	};
	/**
	 * Tracks registration, because unregisterReceiver throws IllegalArgumentException for a
	 * receiver that is not registered.
	 */
	private boolean receiverRegistered = false;

	private void registerVideoReceiver() {
		receiverRegistered = true;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.media.video.changed");
		registerReceiver(videoReceiver, intentFilter);
	}

	private void unregisterVideoReceiver() {
		if (receiverRegistered)
			unregisterReceiver(videoReceiver);
		receiverRegistered = false;
	}

	/**
	 * The titles array and getItem share the same order: related, info, comments, bookmarks.
	 * POSITION_NONE makes the pager drop and re-add every page whenever notifyDataSetChanged is
	 * called. With getCount fixed at 4, the blank Fragment fallback in getItem is never reached.
	 */
	private class DetailPagerAdapter extends FragmentStatePagerAdapter {

		private final String[] titles = {
				getString(R.string.related_films_label),
				getString(R.string.infor_label),
				getString(R.string.comment_label),
				getString(R.string.bookmark_label) };

		public DetailPagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public Fragment getItem(int position) {
			return position == 0 ? relatedFragment
					: position == 1 ? infoFragment
							: position == 2 ? commentFragment
									: position == 3 ? bookmarkFragment
											: new Fragment();
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return 4;
		}
	}
}
