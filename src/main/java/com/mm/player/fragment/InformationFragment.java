package com.mm.player.fragment;

import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.mm.player.R;
import com.mm.player.ads.AdManager;
import com.mm.player.data.MyVideo;

import java.math.BigInteger;

/**
 * Shows a video's description with its like, dislike and view counts, and loads a banner into the
 * root view. The video can arrive through newInstance before any view exists, or later through
 * setVideo. setVideo binds at once only if initViews has already found the text views. Otherwise
 * initViews does the binding, and it shows placeholders when no video was set.
 */
public class InformationFragment extends BaseFragment {

    private TextView descriptionText;
    private TextView viewsText;
    private TextView likeCountText;
    private TextView dislikeCountText;

    private MyVideo video;

    @Override
    protected void initViews(View root) {
        descriptionText = (TextView) root.findViewById(R.id.tvDescription);
        likeCountText = (TextView) root.findViewById(R.id.tvLikeCount);
        dislikeCountText = (TextView) root.findViewById(R.id.tvDislikeCount);
        viewsText = (TextView) root.findViewById(R.id.tvTotalViews);
        descriptionText.setMovementMethod(new ScrollingMovementMethod());
        // A video set before the view was created has only been stored, so it is bound here.
        if (video != null) {
            bindData();
        } else {
            bindUnknown();
        }

        AdManager.loadBanner(activity, root);
    }

    private void bindData() {
        descriptionText.setText(video.getInformation());
        dislikeCountText.setText(formatCount(video.getDislikeCount()));
        likeCountText.setText(formatCount(video.getLikeCount()));
        // The suffix makes a count of 1500 read "1,500 views".
        viewsText.setText(formatCount(video.getViewCount()) + " views");
    }


    /**
     * Null becomes "0". For example, 1234567 shows as "1,234,567".
     */
    private String formatCount(BigInteger count) {
        if (count == null) {
            return "0";
        }
        return String.format("%,d", count);
    }

    /**
     * Matches what formatCount gives for null counts, so a missing video looks the same as a video
     * with no counts.
     */
    private void bindUnknown() {
        descriptionText.setText("Unknown");
        dislikeCountText.setText("0");
        likeCountText.setText("0");
        viewsText.setText("0 views");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_top_information;
    }

    public static InformationFragment newInstance(MyVideo video) {
        InformationFragment fragment = new InformationFragment();
        fragment.setVideo(video);
        return fragment;
    }

    public void setVideo(MyVideo video) {
        this.video = video;
        // descriptionText is set in initViews together with the other three views, so it stands
        // for all four. A null video passed after the views exist reaches bindData and throws
        // there instead of showing placeholders.
        if (descriptionText != null) {
            bindData();
        }

    }


}
