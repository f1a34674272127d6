/*
 * Shows top playlists as rows of a name, a thumbnail and a bookmark flag. On each bind the
 * favourite state is derived again: the filter text is searched against a fresh SearchIndex
 * holding only the playlist's YouTube id. That result is written into the playlist before bindFlag
 * chooses the icon and the click action. Flag clicks open PlayerUtils confirmation dialogs that
 * report back through the PlayListTopListener callbacks. Those callbacks redraw the list on the UI
 * thread and, when removable is set, also drop the removed playlist.
 */
package com.mm.player.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mm.player.R;
import com.mm.player.data.PlayListTop;
import com.mm.player.search.SearchIndex;
import com.mm.player.utils.PlayListTopListener;
import com.mm.player.utils.PlayerUtils;
import com.mm.player.utils.caching.ImageLoadingHelper;

import java.util.ArrayList;

public class TopPlaylistAdapter extends ArrayAdapter<PlayListTop> implements PlayListTopListener {

    private LayoutInflater inflater;
    private ImageLoadingHelper imageCache;
    private Activity activity;
    /**
     * When true, a removal callback takes the playlist out of this adapter's list, not just
     * redraws it.
     */
    private boolean removable = false;
    /**
     * The text that favourite matching searches. It starts empty and is replaced through
     * setFilter.
     */
    private String filter = "";
    private int lastPosition = -1;
    /**
     * Rebuilt on every getView, so it only ever holds the index for the last row bound.
     */
    private SearchIndex searcher;

    public TopPlaylistAdapter(Activity activity, ArrayList<PlayListTop> top, boolean removable) {
        super(activity, R.layout.item_top_playlist, top);
        this.activity = activity;
        this.inflater = this.activity.getLayoutInflater();
        this.removable = removable;
        int width = activity.getResources().getDimensionPixelSize(R.dimen.image_film_width);
        int height = activity.getResources().getDimensionPixelSize(R.dimen.image_film_height);
        // This helper gets the activity itself, not the application context, and its download
        // setting is left at the helper's default.
        this.imageCache = new ImageLoadingHelper(this.activity, 8, width, height);
    }

    private class TopPlaylistHolder {

        public TextView title;
        public ImageView flagButton;
        public ProgressBar progress;
        public ImageView icon;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TopPlaylistHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_top_playlist, null);

            holder = new TopPlaylistHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tvName);
            holder.flagButton = (ImageView) convertView.findViewById(R.id.btnFavorite);
            holder.flagButton.setFocusable(false);
            holder.progress = (ProgressBar) convertView.findViewById(R.id.pbLoading);
            holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
            holder.icon.setTag(holder.progress);
            convertView.setTag(holder);
        } else {
            holder = (TopPlaylistHolder) convertView.getTag();
        }
        final PlayListTop playlist = getItem(position);
        // The index gets one keyword, the playlist's id, and then the filter bytes are searched.
        // Any hit marks the playlist a favourite, and no hit clears the flag, whatever it held
        // before.
        searcher = new SearchIndex();
        searcher.addKeyword(playlist.getYoutubeId().getBytes(), playlist.getYoutubeId());
        searcher.prepare();
        if (searcher.search(filter.getBytes()).hasNext()) {
            playlist.setIsFavorite(true);
        } else {
            playlist.setIsFavorite(false);
        }
        holder.title.setText(playlist.getName());
        // Must run after the favourite flag is set above, because bindFlag reads it to choose the
        // icon and listener.
        bindFlag(playlist, holder);
        imageCache.loadFromUrl(holder.icon, playlist.getImageThumb());
        // Example: with lastPosition 2, position 3 slides up from the bottom and position 1 drops
        // down from the top.
        Animation animation = AnimationUtils.loadAnimation(this.activity, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        convertView.startAnimation(animation);
        lastPosition = position;
        return convertView;
    }

    private void bindFlag(final PlayListTop playlist, TopPlaylistHolder holder) {
        // A local id of -1 shows the focused flag and clears the click listener, so a recycled
        // view does not keep the listener it held before.
        if (playlist.getLocalId() != null && playlist.getLocalId() == -1) {
            holder.flagButton.setBackgroundResource(R.drawable.ic_flag_focus);
            holder.flagButton.setOnClickListener(null);
        } else if (playlist.getIsFavorite()) {
            holder.flagButton.setBackgroundResource(R.drawable.ic_flag_focus);
            holder.flagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PlayerUtils.confirmRemovePlaylistBookmark(activity, playlist,
                            TopPlaylistAdapter.this);
                }
            });
        } else {
            holder.flagButton.setBackgroundResource(R.drawable.ic_flag);
            holder.flagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlayerUtils.confirmBookmarkPlaylist(activity, playlist,
                            TopPlaylistAdapter.this);
                }
            });
        }
    }

    @Override
    public void onPlayListTopAdded(PlayListTop top) {
        TopPlaylistAdapter.this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onPlayListTopRemoved(final PlayListTop playlist) {
        TopPlaylistAdapter.this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (removable) {
                    remove(playlist);
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Does not redraw the list. The new filter takes effect as rows are bound again.
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }
}
