package com.mm.player.fragment;

import com.mm.player.R;

/**
 * The full-screen player of FullBPlayFFScreen.
 */
public class VideoPlayerFragment extends BasePlayerFragment {

	@Override
	protected int getLayoutResId() {
		// Only the layout differs from the base player.
		return R.layout.fragment_video_player;
	}
}
