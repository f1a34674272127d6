/*
 * Shows top YouTube videos as rows of a thumbnail, a title and a bookmark flag, built the same way
 * as the playlist adapter but for MyVideo items. The favourite state is derived again on each bind
 * by searching the filter text against an index holding only the video's YouTube id. Flag clicks
 * open PlayerUtils confirmation dialogs with this adapter as their MyVideoListener, and the
 * callbacks only redraw the list. The image helper's cache is cleared when the adapter is
 * finalized.
 */
package com.mm.player.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mm.player.R;
import com.mm.player.data.MyVideo;
import com.mm.player.search.SearchIndex;
import com.mm.player.utils.MyVideoListener;
import com.mm.player.utils.PlayerUtils;
import com.mm.player.utils.caching.ImageLoadingHelper;
import com.mm.player.utils.caching.ImageViewForCaching;

import java.util.ArrayList;

public class TopYoutubeAdapter extends ArrayAdapter<MyVideo> implements MyVideoListener {

    private ImageLoadingHelper imageCache;
    private LayoutInflater inflater;
    private Activity activity;
    private String filter = "";
    /**
     * Starting at -1 means position 0 counts as moving down and gets the up_from_bottom animation.
     */
    private int lastPosition = -1;
    /**
     * Replaced on each getView, so it keeps only the last row's single-keyword index.
     */
    private SearchIndex searcher;

    private class TopYoutubeHolder {

        ImageViewForCaching icon;
        ProgressBar progress;
        TextView title;
        Button flagButton;
    }

    public TopYoutubeAdapter(Activity activity, ArrayList<MyVideo> top) {
        super(activity, R.layout.item_top_youtube_list, top);
        this.inflater = activity.getLayoutInflater();
        int width = activity.getResources().getDimensionPixelSize(R.dimen.image_film_width);
        int height = activity.getResources().getDimensionPixelSize(R.dimen.image_film_height);
        this.imageCache = new ImageLoadingHelper(activity.getApplicationContext(), 8, width, height);
        // Thumbnails in this list are never downloaded by the helper.
        imageCache.setDownloadEnabled(false);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TopYoutubeHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_top_youtube_list, null);

            holder = new TopYoutubeHolder();
            holder.flagButton = (Button) convertView.findViewById(R.id.btnBookmarks);
            // Keeps the button from taking focus from the list row, so row clicks still work.
            holder.flagButton.setFocusable(false);
            holder.progress = (ProgressBar) convertView.findViewById(R.id.pbLoading);
            holder.icon = (ImageViewForCaching) convertView.findViewById(R.id.ivIcon);
            // Links the row's spinner to its icon through the tag, for code that gets only the
            // icon.
            holder.icon.setTag(holder.progress);
            holder.title = (TextView) convertView.findViewById(R.id.tvName);
            convertView.setTag(holder);
        } else {
            holder = (TopYoutubeHolder) convertView.getTag();
        }
        final MyVideo video = getItem(position);

        // Always uses the YouTube thumbnail URL, with no imageHD lookup.
        imageCache.loadFromUrl(holder.icon, video.getYoutubeThumbUrl());
        holder.title.setText(video.getName());

        // Any hit for the filter bytes in an index holding only this id marks the video a
        // favourite, and no hit clears it. This overwrites the favourite flag already on the
        // object.
        searcher = new SearchIndex();
        searcher.addKeyword(video.getYoutubeId().getBytes(), video.getYoutubeId());
        searcher.prepare();
        if (searcher.search(filter.getBytes()).hasNext()) {
            video.setIsFavorite(true);
        } else {
            video.setIsFavorite(false);
        }

        // The listener is replaced on every bind, so a recycled row acts on the current video and
        // its current favourite state.
        if (video.getIsFavorite()) {
            holder.flagButton.setBackgroundResource(R.drawable.ic_flag_focus);
            holder.flagButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    PlayerUtils.confirmRemoveVideoBookmark(getContext(), video,
                        TopYoutubeAdapter.this);
                }
            });
        } else {
            holder.flagButton.setBackgroundResource(R.drawable.ic_flag);
            holder.flagButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PlayerUtils.confirmBookmarkVideo(activity, video,
                            TopYoutubeAdapter.this);
                }
            });
        }
        // Scrolling toward higher positions slides rows up, and scrolling back drops them down.
        Animation animation = AnimationUtils.loadAnimation(this.activity, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        convertView.startAnimation(animation);
        lastPosition = position;
        return convertView;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        imageCache.clearCache();
    }

    @Override
    public void onMyVideoAdded(MyVideo video) {
        // Posted to the UI thread, where notifyDataSetChanged has to run.
        TopYoutubeAdapter.this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onMyVideoRemoved(MyVideo video) {
        // Nothing is removed from the list. Redrawing lets each row derive its flag again from the
        // filter.
        TopYoutubeAdapter.this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Does not redraw the list. A later bind uses the new filter.
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }

}
