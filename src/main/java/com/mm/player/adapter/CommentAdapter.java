/*
 * Lists comments in a plain ArrayAdapter, one row per Comment. Each row shows the author's avatar,
 * name and text. getView reuses rows through a holder kept in the view tag. It also plays an entry
 * animation whose direction depends on whether the position is above or below the last one drawn.
 */
package com.mm.player.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mm.player.R;
import com.mm.player.youtube.data.Comment;
import com.mm.player.utils.caching.ImageLoadingHelper;
import com.mm.player.utils.caching.ImageViewForCaching;

import java.util.ArrayList;

public class CommentAdapter extends ArrayAdapter<Comment> {

    private ImageLoadingHelper imageCache;
    private LayoutInflater inflater;
    private Context context;
    /**
     * The last position drawn, starting at -1 so that the first row, position 0, counts as moving
     * down the list.
     */
    private int lastPosition = -1;

    public CommentAdapter(Activity activity, ArrayList<Comment> comments) {
        super(activity, R.layout.item_top_comment, comments);
        inflater = activity.getLayoutInflater();
        int w = activity.getResources()
                .getDimensionPixelSize(R.dimen.image_chapter_width);
        int h = activity.getResources()
                .getDimensionPixelSize(R.dimen.image_chapter_height);
        // The cache is built on the application context rather than the activity. Avatars that
        // have not loaded yet show the default user image.
        imageCache = new ImageLoadingHelper(activity.getApplicationContext(), 8, w, h);
        imageCache.setPlaceholder(R.drawable.default_user_avatar);

        this.context = activity;
    }

    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
        CommentHolder holder = null;
        if (pConvertView == null) {
            holder = new CommentHolder();
            pConvertView = inflater.inflate(R.layout.item_top_comment, null);
            holder.iconView = (ImageViewForCaching) pConvertView.findViewById(R.id.ivIcon);
            holder.progressBar = (ProgressBar) pConvertView.findViewById(R.id.pbLoading);
            // The icon's tag carries this row's progress bar, so it must not be used for anything
            // else.
            holder.iconView.setTag(holder.progressBar);
            holder.commentView = (TextView) pConvertView.findViewById(R.id.tvComment);
            holder.nameView = (TextView) pConvertView.findViewById(R.id.tvName);
            pConvertView.setTag(holder);
        } else {
            holder = (CommentHolder) pConvertView.getTag();
        }
        Comment item = getItem(pPosition);
        imageCache.display(holder.iconView, item.getAvatarUrl());
        holder.commentView.setText(item.getContent());
        holder.nameView.setText(item.getAuthorName());
        // Example: drawing position 5 after 4 uses up_from_bottom, and going back to 3 uses
        // down_from_top. A redraw of the same position also counts as going back.
        Animation animation = AnimationUtils.loadAnimation(context,
                (pPosition > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        pConvertView.startAnimation(animation);
        lastPosition = pPosition;
        return pConvertView;
    }

    /**
     * Clears the image cache only when the garbage collector finalizes the adapter. The timing is
     * not fixed, and finalization may never run.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        imageCache.clearCache();
    };

    private class CommentHolder {

        ImageViewForCaching iconView;
        ProgressBar progressBar;
        TextView commentView;
        TextView nameView;
    }
}
