package com.mm.player.fragment;

import android.content.Intent;

import com.mm.player.FullBPlayFFScreen;
import com.mm.player.R;

/**
 * The player of the detail screen; turned to landscape it opens the full-screen player on the
 * same playback.
 */
public class MusicPlayerFragment extends BasePlayerFragment {

	public static MusicPlayerFragment newInstance() {
		return new MusicPlayerFragment();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_music_player;
	}

	public void onLandscapeRotated() {
		if (activity != null) {
			// Set before starting the full-screen player, so this screen's onStop does not send
			// playback to the background; onResume clears it.
			handingOver = true;
			activity.startActivity(new Intent(activity, FullBPlayFFScreen.class));
		}
	}
}
