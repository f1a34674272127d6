/*
 * Shows videos in a grid with thumbnail, name, year, IMDB rating stars and a bookmark flag, and
 * supports text filtering. setVideos fills two lists at once: the full list videos, and
 * lowerTitles, a lowercased copy of each title at the same index. It also resets the
 * ArrayAdapter's displayed list, which is the only list the filter's publishResults rewrites.
 * performFiltering reads videos and lowerTitles under the same lock that setVideos holds. The
 * bookmark callbacks only trigger a redraw.
 */
package com.mm.player.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mm.player.R;
import com.mm.player.data.MyVideo;
import com.mm.player.youtube.api.LinkResolver;
import com.mm.player.search.SearchIndex;
import com.mm.player.utils.MyVideoListener;
import com.mm.player.utils.PlayerUtils;
import com.mm.player.utils.caching.ImageLoadingHelper;
import com.mm.player.utils.caching.ImageViewForCaching;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilmAdapter extends ArrayAdapter<MyVideo> implements MyVideoListener {

    /**
     * The full, unfiltered set. Filtering reads it but never changes it, so clearing a query can
     * always restore every video.
     */
    private ArrayList<MyVideo> videos = new ArrayList<MyVideo>();
    private ImageLoadingHelper imageCache;
    private LayoutInflater inflater;
    private Activity activity;
    private int lastPosition = -1;
    /**
     * A lowercased title for each entry of videos, at the same index. performFiltering relies on
     * this to pair each video with its title.
     */
    private List<String> lowerTitles = new ArrayList<String>();
    private SearchIndex searchIndex;

    public FilmAdapter(Activity activity, List<MyVideo> videos) {
        super(activity, R.layout.item_film_in_grid, videos);
        inflater = activity.getLayoutInflater();
        int w = activity.getResources()
                .getDimensionPixelSize(R.dimen.image_chapter_width);
        int h = activity.getResources()
                .getDimensionPixelSize(R.dimen.image_chapter_height);
        imageCache = new ImageLoadingHelper(activity.getApplicationContext(),
                8, w, h);
        imageCache.setDownloadEnabled(true);

        this.activity = activity;
        // The list given to super is the ArrayAdapter's backing list. setVideos clears it and
        // fills it again, so it shares the same contents as videos.
        setVideos(videos);
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter. Nothing is cached between searches except the searchIndex
        // field.
        Filter filter = new Filter() {

            @Override
            protected void publishResults(CharSequence constraint,
                    FilterResults results) {
                // clear and add rewrite the displayed list only. A null results.values throws
                // NullPointerException in the loop, which is caught, and the displayed list then
                // stays empty.
                try {
                    clear();
                    for (MyVideo video : (ArrayList<MyVideo>) results.values) {
                        add(video);
                    }
                    notifyDataSetChanged();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's thread; the lock keeps setVideos from changing videos and
                // lowerTitles meanwhile.
                synchronized (FilmAdapter.this) {
                    FilterResults filterResults = new FilterResults();
                    // A null, empty or whitespace-only query returns a copy of the full list. The
                    // copy keeps the published results apart from any later setVideos change to
                    // videos.
                    if (TextUtils.isEmpty(constraint)
                            || TextUtils.isEmpty(constraint.toString()
                                    .trim())) {
                        filterResults.count = videos.size();
                        @SuppressWarnings("unchecked")
                        ArrayList<MyVideo> list = (ArrayList<MyVideo>) videos.clone();
                        filterResults.values = list;
                    } else {
                        try {
                            // The query is lowercased but not trimmed. For example, "Rock " is
                            // searched as "rock ", trailing space included.
                            String lowerText = constraint.toString()
                                    .toLowerCase();
                            Log.i("Search", "Searched text: " + lowerText);
                            ArrayList<MyVideo> list = new ArrayList<MyVideo>();
                            // A new index is built per query, with the query as its only keyword.
                            // prepare must run after addKeyword and before any search call.
                            searchIndex = new SearchIndex();
                            searchIndex.addKeyword(lowerText.getBytes(), lowerText);
                            searchIndex.prepare();

                            // Starts at -1 and is incremented before use, so the first video reads
                            // lowerTitles.get(0). This depends on lowerTitles matching videos in
                            // both length and order.
                            int index = -1;
                            for (MyVideo video : videos) {
                                index += 1;
                                Iterator<?> iterator = searchIndex.search(
                                        lowerTitles.get(index)
                                                .getBytes());
                                // A video is kept when searching its lowercased title yields at
                                // least one result.
                                if (iterator.hasNext()) {
                                    list.add(video);
                                }
                            }
                            filterResults.count = list.size();
                            filterResults.values = list;
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            filterResults.count = videos.size();
                            @SuppressWarnings("unchecked")
                            ArrayList<MyVideo> list = (ArrayList<MyVideo>) videos.clone();
                            filterResults.values = list;
                        }
                    }
                    return filterResults;
                }
            }
        };

        return filter;
    }

    /**
     * synchronized on the adapter, the same lock performFiltering takes, so a search never sees
     * videos and lowerTitles half rebuilt.
     */
    public synchronized void setVideos(List<MyVideo> videos) {
        // Snapshot first: the given list may be the adapter's own backing list, which clear() empties
        final List<MyVideo> source = new ArrayList<MyVideo>(videos);
        lowerTitles.clear();
        this.videos.clear();
        clear();
        // The emptied list is drawn before refilling. The loop below then puts the same entries
        // into both videos and the displayed list.
        notifyDataSetChanged();
        for (MyVideo video : source) {
        	FilmAdapter.this.videos.add(video);
            add(video);
        }
        notifyDataSetChanged();

        // Titles are lowercased before the lock is released, so a search never sees them missing.
        for (MyVideo video : source) {
            lowerTitles.add(video.getName()
                    .toLowerCase());
        }
    }

    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
        FilmHolder holder = null;
        if (pConvertView == null) {
            pConvertView = inflater.inflate(R.layout.item_film_in_grid,
                    null);
            holder = new FilmHolder();
            holder.iconView = (ImageViewForCaching) pConvertView.findViewById(R.id.ivIcon);
            holder.progressBar = (ProgressBar) pConvertView.findViewById(R.id.pbLoading);
            holder.iconView.setTag(holder.progressBar);
            holder.nameView = (TextView) pConvertView.findViewById(R.id.tvName);
            holder.bookmarksButton = (Button) pConvertView.findViewById(R.id.btnBookmarks);
            holder.yearView = (TextView) pConvertView.findViewById(R.id.tvYear);
            holder.bookmarksButton.setFocusable(false);
            holder.rateView = (TextView) pConvertView.findViewById(R.id.tvRate);
            // Finds the ten star views by id name, ivHalfOfStar1 through ivHalfOfStar10.
            // getIdentifier runs only when a row is first inflated, not on each recycle.
            for (int i = 0; i < 10; i++) {
                int ivHalfOfStar_id = activity.getResources()
                        .getIdentifier("ivHalfOfStar" + (i + 1), "id",
                                activity.getPackageName());
                holder.starViews[i] = (ImageView) pConvertView.findViewById(ivHalfOfStar_id);
            }

            pConvertView.setTag(holder);
        } else {
            holder = (FilmHolder) pConvertView.getTag();
        }
        // The direction follows the same rule as CommentAdapter: moving to a higher position
        // slides up from the bottom, and anything else slides down from the top.
        Animation animation = AnimationUtils.loadAnimation(activity,
                (pPosition > lastPosition) ? R.anim.up_from_bottom
                        : R.anim.down_from_top);
        pConvertView.startAnimation(animation);
        lastPosition = pPosition;
        final MyVideo video = getItem(pPosition);
        // The HD image is resolved first, and only an empty result falls back to the YouTube
        // thumbnail. BookmarkAdapter instead tests the raw HD value before resolving it.
        String imageUrl = LinkResolver.resolveImageUrl(video.getImageHD());
        String url = TextUtils.isEmpty(imageUrl) ? video.getYoutubeThumbUrl() : imageUrl;
        imageCache.loadFromUrl(holder.iconView, url);
        holder.nameView.setText(video.getName());
        holder.yearView.setText("Year: " + video.getYear());
        // A missing rating appears in the text as null, for example "Rating IMDB: null/10".
        holder.rateView.setText("Rating IMDB: " + video.getRatingIMDB() + "/10");

        // Rows with no rating show no stars, rather than those of the row that was recycled.
        if (!TextUtils.isEmpty(video.getRatingIMDB())) {
            PlayerUtils.setRating(video.getRatingIMDB(), holder.starViews);
        } else {
            PlayerUtils.setRating("0", holder.starViews);
        }
        // The listener is replaced on every bind, so a recycled cell never acts on the video it
        // showed before. This adapter is passed as the MyVideoListener for the confirmation.
        if (video.getIsFavorite()) {
            holder.bookmarksButton.setBackgroundResource(R.drawable.ic_flag_focus);
            holder.bookmarksButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    PlayerUtils.confirmRemoveVideoBookmark(activity, video,
                            FilmAdapter.this);
                }
            });
        } else {
            holder.bookmarksButton.setBackgroundResource(R.drawable.ic_flag);
            holder.bookmarksButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    PlayerUtils.confirmBookmarkVideo(activity, video,
                            FilmAdapter.this);
                }
            });
        }
        return pConvertView;
    }

    /**
     * Clears the image cache only when the adapter is finalized. That timing is left to the
     * garbage collector.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        imageCache.clearCache();
    }

    private class FilmHolder {

        public ImageViewForCaching iconView;
        public ProgressBar progressBar;
        public TextView nameView;
        public TextView yearView;
        public TextView rateView;
        /**
         * Holds exactly ten star views, filled in getView in the order of the ivHalfOfStar ids and
         * handed together to PlayerUtils.setRating.
         */
        public ImageView[] starViews = new ImageView[10];
        public Button bookmarksButton;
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
    public void onMyVideoRemoved(MyVideo video) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }
}
