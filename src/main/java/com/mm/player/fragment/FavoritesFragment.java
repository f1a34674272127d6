package com.mm.player.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.mm.player.R;
import com.mm.player.adapter.BookmarkAdapter;
import com.mm.player.data.BookmarkGroup;
import com.mm.player.data.MyVideo;
import com.mm.player.data.PlayListDao;
import com.mm.player.data.PlayListTop;
import com.mm.player.data.VideoDao;
import com.mm.player.utils.DatabaseManager;
import com.mm.player.utils.PlayerUtils;
import com.mm.player.utils.TraceLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows bookmarks in an expandable list with three fixed groups: non-series favorite videos at
 * index 0, favorite series at 1 and favorite playlists at 2. Each onResume registers a broadcast
 * receiver and reloads from the database. A worker thread queries the playlists and posts them to
 * group 2 on the UI thread, then starts a second worker that queries the videos and splits them
 * between groups 0 and 1 by getIsSeries. onPause unregisters the receiver, so the two calls must
 * stay paired. Tapping a child opens the player with a list built from that child's group.
 */
public class FavoritesFragment extends BaseFragment {
    private ExpandableListView favoriteList;
    private BookmarkAdapter adapter;
    private DatabaseManager daoManager;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_top_my_favorite;
    }

    @Override
    protected void initViews(View root) {
        // Uses activity, which BaseFragment sets in onAttach; the Android lifecycle calls onAttach
        // before the view is created.
        daoManager = DatabaseManager.getInstance(activity);
        // Build list for favorite list
        favoriteList = (ExpandableListView) root.findViewById(R.id.elListFavorite);

        // The adapter must exist before setAdapter and before the expandGroup calls, which rely on
        // the three groups built in setupAdapter.
        setupAdapter();
        favoriteList.setAdapter(adapter);

        // Expand
        favoriteList.expandGroup(0);
        favoriteList.expandGroup(1);
        favoriteList.expandGroup(2);

        favoriteList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                TraceLog.error("On Child click: " + groupPosition + ", " + childPosition);
                switch (groupPosition) {
                    case 0:
                        // Group 0 plays 100 bookmarked videos at most: the first 100, or for a
                        // tapped video further down the 100 that end with it.
                        ArrayList<MyVideo> videoList = new ArrayList<>();
                        BookmarkGroup parentItem = adapter.getGroupAt(0);
                        int size = parentItem.size();
                        // For childPosition 30, first is 0 and the window is items 0 to 99, or
                        // fewer if size is smaller; for childPosition 250, first is 151 and the
                        // window is items 151 to 250.
                        int first = Math.max(0, childPosition - 99);
                        for (int i = first; i < size; i++) {
                            if (i < first + 100) {
                                videoList.add(parentItem.getVideos().get(i));
                            } else {
                                break;
                            }
                        }
                        // childPosition - first is the tapped video's index inside the window. In
                        // the example above it is 250 - 151 = 99, the last entry.
                        PlayerUtils.openVideoPlayer(activity, null, videoList, childPosition - first);
                        return true;
                    case 1:
                        ArrayList<MyVideo> series = new ArrayList<>();
                        // A series is played on its own: the list holds only the tapped item and
                        // starts at index 0.
                        series.add((MyVideo) adapter.getChild(groupPosition, childPosition));
                        PlayerUtils.openVideoPlayer(activity, null, series, 0);
                        return true;
                    case 2:
                        // Playlists are opened through the playlist object itself, with an empty
                        // video list and index 0.
                        PlayListTop playlist = (PlayListTop) adapter.getChild(groupPosition, childPosition);
                        PlayerUtils.openVideoPlayer(activity, playlist, new ArrayList<MyVideo>(), 0);
                        return true;
                }
                // A group index other than 0 to 2 returns false, which reports the click as not
                // handled.
                return false;
            }
        });
    }

    private void setupAdapter() {
        List<BookmarkGroup> parentItems = new ArrayList<>();
        // The two video groups get a video list and a null playlist list, and the playlist group
        // gets the reverse. The loaders only touch the kind of list that each group has.
        BookmarkGroup videoGroup = new BookmarkGroup("Bookmarked Videos And Movies", null, new ArrayList<MyVideo>());
        BookmarkGroup seriesGroup = new BookmarkGroup("Bookmarked TV Showss", null, new ArrayList<MyVideo>());
        BookmarkGroup playlistGroup = new BookmarkGroup("Bookmarked Playlists", new ArrayList<PlayListTop>(), null);
        // The order in which groups are added fixes the indexes 0, 1 and 2 that expandGroup,
        // onChildClick and both loaders use.
        parentItems.add(videoGroup);
        parentItems.add(seriesGroup);
        parentItems.add(playlistGroup);
        adapter = new BookmarkAdapter(activity, parentItems);
    }

    private void loadBookmarkedVideos() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the query runs on this worker thread. The adapter's lists are changed only
                // inside runOnUiThread below.
                final List<MyVideo> videos = daoManager.getDaoSession().getVideoDao()
                        .queryBuilder().where(VideoDao.Properties.IsFavorite.eq(true))
                        .orderAsc(VideoDao.Properties.Name).list();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both video groups are cleared and refilled together, so each video ends
                        // up in exactly one of them. Because the query orders by name, each group
                        // stays sorted by name.
                        adapter.getGroupAt(0).getVideos().clear();
                        adapter.getGroupAt(1).getVideos().clear();
                        for (MyVideo video : videos) {
                            if (video.getIsSeries()) {
                                adapter.getGroupAt(1).getVideos().add(video);
                            } else {
                                adapter.getGroupAt(0).getVideos().add(video);
                            }

                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    private void loadFavoritePlaylists() {
        TraceLog.info("load all favorite");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same pattern as loadBookmarkedVideos: query on the worker, then replace group
                // 2's contents on the UI thread.
                final List<PlayListTop> playlists = daoManager.getDaoSession().getPlayListDao()
                        .queryBuilder().where(PlayListDao.Properties.IsFavorite.eq(true))
                        .orderAsc(PlayListDao.Properties.Name).list();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.getGroupAt(2).getPlayLists().clear();
                        for (PlayListTop playlist : playlists) {
                            adapter.getGroupAt(2).getPlayLists().add(playlist);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
                // Called from this worker after the playlist query, so the video query starts only
                // once the playlists have been read.
                loadBookmarkedVideos();
            }
        }).start();

    }

    /**
     * The playlists argument is unused; the fragment reads its data from the database in onResume.
     */
    public static FavoritesFragment newInstance(List<PlayListTop> playLists) {
        FavoritesFragment fragment = new FavoritesFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers and reloads on every resume, so the receiver is active only between onResume
        // and onPause.
        registerReceiver();
        loadFavoritePlaylists();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must pair with registerReceiver in onResume; Android throws IllegalArgumentException
        // when a receiver that is not registered is unregistered.
        activity.unregisterReceiver(cacheReceiver);
    }

    private void registerReceiver() {
        Log.d(this.getClass().getName(), "registerReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.finish.caching.video");
        filter.addAction("action.reload.video.bookmarked");
        activity.registerReceiver(cacheReceiver, filter);
    }

    /**
     * The caching action only redraws the existing rows, while the bookmark action queries the
     * database again for both video groups. Neither action reloads the playlist group.
     */
    private BroadcastReceiver cacheReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("action.finish.caching.video".equals(action)) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("action.reload.video.bookmarked".equals(action)) {
                loadBookmarkedVideos();
            }
        }
    };

}
