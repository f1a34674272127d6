/*
 * Shows bookmarks in an expandable list: each BookmarkGroup is a header, and its items are
 * playlist or video rows. getGroupView and getChildView reuse recycled rows and rebind them
 * through small holder objects kept in each view's tag. A tap on a row's flag opens a bookmark or
 * unbookmark confirmation in PlayerUtils and passes this adapter as the listener. The listener
 * callbacks then change the shared groups list and call notifyDataSetChanged on the UI thread. The
 * removal callbacks find their list by fixed index: videos in groups 0 and 1, playlists in group
 * 2.
 */
package com.mm.player.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mm.player.R;
import com.mm.player.ads.AdsSetting;
import com.mm.player.data.BookmarkGroup;
import com.mm.player.data.MyVideo;
import com.mm.player.data.PlayListTop;
import com.mm.player.youtube.api.LinkResolver;
import com.mm.player.utils.MyVideoListener;
import com.mm.player.utils.PlayListTopListener;
import com.mm.player.utils.PlayerUtils;
import com.mm.player.utils.caching.ImageLoadingHelper;

import java.io.File;
import java.util.List;

public class BookmarkAdapter extends BaseExpandableListAdapter implements PlayListTopListener, MyVideoListener {

    /**
     * The caller's list is held, not copied. The removal callbacks below change it in place, so
     * the caller sees those removals too.
     */
    private List<BookmarkGroup> groups = null;
    private ImageLoadingHelper imageCache;
    private LayoutInflater inflater;
    private Activity activity;

    public BookmarkAdapter(Activity activity, List<BookmarkGroup> groups) {
        this.activity = activity;
        this.groups = groups;

        inflater = activity.getLayoutInflater();

        int w = activity.getResources().getDimensionPixelSize(R.dimen.image_film_width);
        int h = activity.getResources().getDimensionPixelSize(R.dimen.image_film_height);
        // Thumbnails are sized to the film image dimensions. ChildHolder.bind loads both bundled
        // drawables and remote URLs through this one cache.
        imageCache = new ImageLoadingHelper(activity, 8, w, h);
        imageCache.setDownloadEnabled(true);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition)
                .getItem(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are only positions. hasStableIds returns false, so the list does not keep selection
        // or expansion by id across data changes.
        return childPosition;
    }

    /**
     * A recycled row keeps its holder in the tag. bind runs on every call, so a reused row never
     * shows stale text, image, flag or listener from its previous item.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View childView, ViewGroup parent) {
        ChildHolder holder = null;
        if (childView == null) {
            childView = inflater.inflate(R.layout.item_top_playlist, null);
            holder = new ChildHolder();
            holder.bindViews(childView);
            childView.setTag(holder);
        } else {
            holder = (ChildHolder) childView.getTag();
        }
        holder.bind(groups.get(groupPosition)
                .getItem(childPosition));
        return childView;
    }

    /**
     * An inner class rather than static, because bind and updateFlag need imageCache, activity and
     * BookmarkAdapter.this for the flag listeners.
     */
    private class ChildHolder {

        public ImageView iconView;
        public ImageView favoriteView;
        public TextView nameView;
        public ProgressBar progressBar;
        public TextView cacheView;

        public void bindViews(View convertView) {
            cacheView = (TextView) convertView.findViewById(R.id.tvCache);
            nameView = (TextView) convertView.findViewById(R.id.tvName);
            favoriteView = (ImageView) convertView.findViewById(R.id.btnFavorite);
            // A focusable child inside a list row takes focus and click handling away from the
            // row. Turning focus off keeps the row itself clickable.
            favoriteView.setFocusable(false);
            progressBar = (ProgressBar) convertView.findViewById(R.id.pbLoading);
            iconView = (ImageView) convertView.findViewById(R.id.ivIcon);
            // The icon's tag carries this row's progress bar. Anything else written to that tag
            // would replace the link.
            iconView.setTag(progressBar);
        }

        /**
         * Handles two item kinds, playlists and videos. A null item, or any other type, changes
         * nothing, so the row keeps whatever the recycled view last showed.
         */
        public void bind(Object item) {
            if (item != null) {
                if (item instanceof PlayListTop) {
                    final PlayListTop playList = (PlayListTop) item;
                    nameView.setText(playList.getName());
                    // The flag is set before the artwork so it does not depend on which image
                    // branch runs below.
                    updateFlag(playList, this);
                    // Known genre playlists use bundled artwork
                    if (playList.getYoutubeId()
                            .equals("PLvLX2y1VZ-tGEIwy9yX0CiZEaIWatHo7R")) {
                        imageCache.display(iconView, R.drawable.country_music_1);
                    } else if (playList.getYoutubeId()
                            .equals("PLFPg_IUxqnZM3uua-YwStHJ1qmlQKBnh0")) {
                        imageCache.display(iconView, R.drawable.electronic_music_1);
                    } else if (playList.getYoutubeId()
                            .equals("PLcfQmtiAG0X86jeHk7Tbhjqr6HaYLvZ-c")) {
                        imageCache.display(iconView, R.drawable.latin_music_1);
                    } else if (playList.getYoutubeId()
                            .equals("PLDcnymzs18LXX8I3ERVq0cgWnHE5ARBRc")) {
                        imageCache.display(iconView, R.drawable.pop_music_1);
                    } else if (playList.getYoutubeId()
                            .equals("PLWNXn_iQ2yrLNCKeW9Pogt_5_3I8ocrm4")) {
                        imageCache.display(iconView, R.drawable.r_b_music_1);
                    } else if (playList.getYoutubeId()
                            .equals("PLH6pfBXQXHEDerzgz13A0nnKvepESBsqj")) {
                        imageCache.display(iconView, R.drawable.rap_hip_hop_1);
                    } else if (playList.getYoutubeId()
                            .equals("PLYAYp5OI4lRKYdabHhGnCKUT2MiiYP-KB")) {
                        imageCache.display(iconView, R.drawable.reggae_music_1);
                    } else if (playList.getYoutubeId()
                            .equals("PLhd1HyMTk3f6eUiVu0ZBtkn3JH6J6U1W_")) {
                        imageCache.display(iconView, R.drawable.rock_music_1);
                    } else {
                        // Any playlist not in the list above uses its own thumbnail, loaded
                        // through the string overload of display.
                        imageCache.display(iconView, playList.getImageThumb());
                    }
                    // Playlists never show the cache label. Hiding it is needed because a recycled
                    // video row may have left it visible.
                    cacheView.setVisibility(View.GONE);
                } else if (item instanceof MyVideo) {
                    final MyVideo video = (MyVideo) item;
                    nameView.setText(video.getName());
                    // An empty HD image falls back to the YouTube thumbnail. Only a non-empty HD
                    // value goes through LinkResolver.
                    String url = TextUtils.isEmpty(video.getImageHD()) ? video.getYoutubeThumbUrl()
                                                         : LinkResolver.resolveImageUrl(video.getImageHD());
                    imageCache.loadFromUrl(iconView, url);
                    // A new listener is set on every bind in both branches, so a recycled row
                    // never acts on the video it showed before. Passing this adapter lets the
                    // confirmation report back to onMyVideoAdded or onMyVideoRemoved.
                    if (video.getIsFavorite()) {
                        favoriteView.setBackgroundResource(R.drawable.ic_flag_focus);
                        favoriteView.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                PlayerUtils.confirmRemoveVideoBookmark(activity, video,
                                        BookmarkAdapter.this);
                            }
                        });
                    } else {
                        favoriteView.setBackgroundResource(R.drawable.ic_flag);
                        favoriteView.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                PlayerUtils.confirmBookmarkVideo(activity, video,
                                        BookmarkAdapter.this);
                            }
                        });
                    }
                    // The label shows only when all three hold: the video is bookmarked, is not a
                    // series, and the download setting is non-zero. For example, a bookmarked
                    // series always gets View.GONE.
                    if (video.getIsFavorite() && !video.getIsSeries()
                        && AdsSetting.getInstance().getIsDownload() != 0) {
                        cacheView.setVisibility(View.VISIBLE);
                        String cacheFilePath = PlayerUtils.getCacheFilePath(activity,
                                video.getYoutubeId());
                        // The file check runs on every bind. The label reads Downloaded once the
                        // cache file exists and Downloading before that.
                        if (new File(cacheFilePath).exists()) {
                            cacheView.setText("Downloaded");
                        } else {
                            cacheView.setText("Downloading");
                        }
                    } else {
                        cacheView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * A localId of -1 always shows the flag as set and clears the listener, so the flag cannot be
     * toggled, not even through the listener of a recycled row.
     */
    private void updateFlag(final PlayListTop playList, ChildHolder holder) {
        // The localId is boxed, so it is checked for null before comparing to -1. A null id falls
        // through to the normal isFavorite branches.
        if (playList.getLocalId() != null && playList.getLocalId() == -1) {
            holder.favoriteView.setBackgroundResource(R.drawable.ic_flag_focus);
            holder.favoriteView.setOnClickListener(null);
        } else {
            if (playList.getIsFavorite()) {
                holder.favoriteView.setBackgroundResource(R.drawable.ic_flag_focus);
                holder.favoriteView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PlayerUtils.confirmRemovePlaylistBookmark(activity, playList,
                                BookmarkAdapter.this);
                    }
                });
            } else {
                holder.favoriteView.setBackgroundResource(R.drawable.ic_flag);
                holder.favoriteView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PlayerUtils.confirmBookmarkPlaylist(activity, playList,
                                BookmarkAdapter.this);
                    }
                });
            }
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The count comes from the group's size(), while getChild uses getItem. BookmarkGroup must
        // keep the two in step or rows will go out of range.
        return groups.get(groupPosition)
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupAt(groupPosition);
    }

    /**
     * A typed accessor for the group, used by the removal callbacks to reach a group's playlist
     * and video lists.
     */
    public BookmarkGroup getGroupAt(int index) {
        return groups.get(index);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View groupView, ViewGroup parent) {
        GroupHolder holder = null;
        if (groupView == null) {
            groupView = inflater.inflate(R.layout.item_group_bookmark, null);
            holder = new GroupHolder();
            holder.groupName = (TextView) groupView.findViewById(R.id.tvGroupName);
            groupView.setTag(holder);
        } else {
            holder = (GroupHolder) groupView.getTag();
        }
        // Concatenating with an empty string turns a null name into the text null instead of
        // throwing.
        holder.groupName.setText("" + groups.get(groupPosition)
                .getName());
        // The color is set on every bind, so a recycled header always ends up white.
        holder.groupName.setTextColor(activity.getResources()
                .getColor(R.color.white));
        return groupView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private static class GroupHolder {

        public TextView groupName;
    }

    @Override
    public void onPlayListTopAdded(PlayListTop playlist) {
        // runOnUiThread posts the refresh when the callback arrives off the UI thread and runs it
        // at once when already on it. notifyDataSetChanged must run on the UI thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onPlayListTopRemoved(final PlayListTop playlist) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Always removes from the group at index 2. If there are fewer than three groups,
                // or the list rejects the call, the exception is swallowed and no refresh happens.
                try {
                    getGroupAt(2).getPlayLists()
                            .remove(playlist);
                    notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onMyVideoAdded(MyVideo video) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onMyVideoRemoved(final MyVideo video) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // remove matches by equals. Group 1 is tried only when group 0 did not hold
                    // the video, so one call removes at most one copy, found first in group 0.
                    if (!getGroupAt(0).getVideos()
                            .remove(video)) {
                        getGroupAt(1).getVideos()
                                .remove(video);
                    }
                    notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        });
    }
}
