/*
 * Renders each MyVideo in a play list as a row with a thumbnail, a title tinted for the selected
 * row, a bookmark flag button and, when enabled, a label telling whether the video's file is in
 * the cache. Flag clicks hand the video and this adapter to PlayerUtils confirmation dialogs, with
 * the adapter acting as their MyVideoListener, and onMyVideoAdded and onMyVideoRemoved redraw the
 * list on the UI thread. The caller sets selectedPosition, and it shows on the next redraw.
 * lastPosition carries the scroll direction from one getView call to the next.
 */
package com.mm.player.adapter;

import android.app.Activity;
import android.text.TextUtils;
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
import com.mm.player.ads.AdsSetting;
import com.mm.player.data.MyVideo;
import com.mm.player.youtube.api.LinkResolver;
import com.mm.player.utils.MyVideoListener;
import com.mm.player.utils.PlayerUtils;
import com.mm.player.utils.caching.ImageLoadingHelper;
import com.mm.player.utils.caching.ImageViewForCaching;

import java.io.File;
import java.util.List;

public class PlayListVideoAdapter extends ArrayAdapter<MyVideo> implements MyVideoListener {

    private ImageLoadingHelper imageCache;
    private LayoutInflater inflater;
    private Activity activity;
    /**
     * Starting at -1 means the first row drawn, position 0, counts as moving down and gets the
     * up_from_bottom animation.
     */
    private int lastPosition = -1;
    /**
     * Defaults to the first row. setSelectedPosition does not notify the list, so the highlight
     * moves only on the next redraw.
     */
    private int selectedPosition = 0;
    private boolean showCache = false;

    public PlayListVideoAdapter(Activity activity, List<MyVideo> videos, boolean showCache) {
        super(activity, R.layout.item_play_list_videos, videos);
        this.inflater = activity.getLayoutInflater();
        int width = activity.getResources().getDimensionPixelSize(R.dimen.image_chapter_width);
        int height = activity.getResources().getDimensionPixelSize(R.dimen.image_chapter_height);
        // Thumbnails use the chapter image size in pixels. Downloading in the helper is switched
        // on only when cache labels are shown.
        imageCache = new ImageLoadingHelper(activity.getApplicationContext(), 16, width, height);
        if (showCache) {
            imageCache.setDownloadEnabled(true);
        }
        this.showCache = showCache;
        this.activity = activity;
    }

    /**
     * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
     */
    private class PlayListVideoHolder {

        public ImageViewForCaching icon;
        public ProgressBar progress;
        public Button flagButton;
        public TextView title;
        public TextView cacheLabel;

    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlayListVideoHolder holder;
        if (convertView == null) {
            holder = new PlayListVideoHolder();
            convertView = inflater.inflate(R.layout.item_play_list_videos, null);
            holder.icon = (ImageViewForCaching) convertView.findViewById(R.id.ivIcon);
            holder.progress = (ProgressBar) convertView.findViewById(R.id.pbLoading);
            // The progress bar is stored as the icon's tag, so code that gets only the icon can
            // still reach this row's spinner.
            holder.icon.setTag(holder.progress);
            holder.flagButton = (Button) convertView.findViewById(R.id.btnFavorite);
            // A focusable button inside a list row would take focus from the row and stop row
            // clicks.
            holder.flagButton.setFocusable(false);
            holder.cacheLabel = (TextView) convertView.findViewById(R.id.tvCache);
            holder.title = (TextView) convertView.findViewById(R.id.tvChapterName);
            convertView.setTag(holder);
        } else {
            holder = (PlayListVideoHolder) convertView.getTag();
        }
        final MyVideo video = getItem(position);
        holder.title.setText(video.getName());

        // A null or empty imageHD falls back to the YouTube thumbnail URL. Any other value is
        // passed through LinkResolver first.
        String imageUrl = "";
        if (TextUtils.isEmpty(video.getImageHD())) {
            imageUrl = video.getYoutubeThumbUrl();
        } else {
            imageUrl = LinkResolver.resolveImageUrl(video.getImageHD());
        }
        imageCache.loadFromUrl(holder.icon, imageUrl);

        // Both branches set a colour, because a recycled row may still carry the highlight from
        // another position.
        if (selectedPosition == position) {
            holder.title.setTextColor(getContext().getResources().getColor(R.color.yellow_dark));
        } else {
            holder.title.setTextColor(getContext().getResources().getColor(R.color.white));
        }
        // The listener is replaced on every bind, so a recycled button acts on the current video.
        // A favourite gets the remove confirmation, any other video gets the bookmark
        // confirmation.
        if (video.getIsFavorite()) {
            holder.flagButton.setBackgroundResource(R.drawable.ic_flag_focus);
            holder.flagButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    PlayerUtils.confirmRemoveVideoBookmark(getContext(),
                            video, PlayListVideoAdapter.this);
                }
            });
        } else {
            holder.flagButton.setBackgroundResource(R.drawable.ic_flag);
            holder.flagButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PlayerUtils.confirmBookmarkVideo(activity, video,
                            PlayListVideoAdapter.this);
                }
            });
        }
        // INVISIBLE, not GONE, hides the flag for series but keeps its space, so titles stay
        // aligned.
        if (video.getIsSeries()) {
            holder.flagButton.setVisibility(View.INVISIBLE);
        } else {
            holder.flagButton.setVisibility(View.VISIBLE);
        }
        // The label needs all three conditions: showCache, a favourite video, and a nonzero
        // download setting. Cached or Caching depends only on whether a file exists at the cache
        // path built from the YouTube id.
        if (showCache && video.getIsFavorite() && AdsSetting.getInstance().getIsDownload() != 0) {
            holder.cacheLabel.setVisibility(View.VISIBLE);
            if (new File(PlayerUtils.getCacheFilePath(activity, video.getYoutubeId())).exists()) {
                holder.cacheLabel.setText("Cached");
            } else {
                holder.cacheLabel.setText("Caching");
            }
        } else {
            holder.cacheLabel.setVisibility(View.GONE);
        }
        // Example: with lastPosition 4, position 5 slides up from the bottom and position 3 drops
        // down from the top.
        Animation animation = AnimationUtils.loadAnimation(this.activity, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        convertView.startAnimation(animation);
        lastPosition = position;
        return convertView;
    }

    @Override
    public void onMyVideoAdded(MyVideo video) {
        // The refresh is posted to the UI thread, so it runs there whichever thread delivers the
        // callback.
        PlayListVideoAdapter.this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onMyVideoRemoved(MyVideo video) {
        // The removed video stays in the list. Only the rows are redrawn, so the flag and label
        // pick up the new state.
        PlayListVideoAdapter.this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }
}
