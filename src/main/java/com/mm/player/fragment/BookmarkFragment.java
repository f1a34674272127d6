/*
 * Shows whether one playlist is bookmarked and lets the user bookmark it or remove the bookmark
 * through confirmation dialogs in PlayerUtils. The dialogs report back through the
 * PlayListTopListener callbacks, which flip the playlist's flag and redraw the label and flag
 * button on the UI thread. The fragment also loads a banner into its own layout, and its icon
 * opens the store page for the marketing package from AdsSetting.
 */
package com.mm.player.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.player.R;
import com.mm.player.ads.AdManager;
import com.mm.player.ads.AdsSetting;
import com.mm.player.data.PlayListTop;
import com.mm.player.utils.MarketOpener;
import com.mm.player.utils.PlayListTopListener;
import com.mm.player.utils.PlayerUtils;

public class BookmarkFragment extends BaseFragment implements
		View.OnClickListener, PlayListTopListener {

	private TextView statusText;

	private PlayListTop playList;

	private Button favoriteButton;

	@Override
	protected void initViews(View v) {
		favoriteButton = (Button) v.findViewById(R.id.btnFavorite);
		statusText = (TextView) v.findViewById(R.id.tvBookmark);
		v.findViewById(R.id.viewFavorite).setOnClickListener(this);
		v.findViewById(R.id.ivIcon).setOnClickListener(this);
		// setPlayList may run before the views exist, when refreshStatus does nothing, so the
		// status is drawn again once the views are found.
		refreshStatus();
		reset();
		// Passing the root view makes loadBanner find the container inside this fragment's layout.
		AdManager.loadBanner(activity, v);
	}

	public static BookmarkFragment newInstance(PlayListTop playList) {
		BookmarkFragment f = new BookmarkFragment();
		// The fragment has no views yet, so the refresh inside setPlayList is skipped until
		// initViews.
		f.setPlayList(playList);
		return f;
	}

	private void refreshStatus() {
		// statusText is null until initViews runs.
		if(statusText!=null){
			if (playList != null) {
				String favoriteText = playList.getIsFavorite() ? activity
						.getString(R.string.is_bookmarked) : activity
						.getString(R.string.is_not_bookmarked);
				statusText.setText(favoriteText);
				if (playList.getIsFavorite()) {
					favoriteButton.setBackgroundResource(R.drawable.ic_flag_focus);
				} else {
					favoriteButton.setBackgroundResource(R.drawable.ic_flag);
				}
			} else {
				// With no playlist, only the label is set and the flag button keeps its layout
				// background.
				statusText.setText(activity
						.getString(R.string.is_not_bookmarked));
			}
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_top_book_mark;
	}

	public void setPlayList(PlayListTop playList) {
		this.playList = playList;
		refreshStatus();
	}

	public void reset() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.viewFavorite:
			if (playList == null) {
				Toast.makeText(activity,
						"You can only bookmark playlist from here!",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// A server id of -1 ignores the tap silently, while a null server id goes on to the
			// dialogs.
			if (playList.getServerId() != null && playList.getServerId() == -1) {
				return;
			}
			// The dialog is chosen by the current flag: a bookmarked playlist offers removal, any
			// other offers bookmarking.
			if (playList.getIsFavorite()) {
				PlayerUtils.confirmRemovePlaylistBookmark(activity, playList,
						this);
			} else {
				PlayerUtils.confirmBookmarkPlaylist(activity, playList, this);
			}
			break;
		case R.id.ivIcon:
			MarketOpener.openStore(activity, AdsSetting.getInstance()
					.getPackageNameMarketing());
			break;
		default:
			break;
		}

	}

	@Override
	public void onPlayListTopAdded(PlayListTop playlist) {
		// The flag is set on this fragment's playList, not the callback argument. runOnUiThread
		// posts the redraw to the UI thread, or runs it at once if already there.
		playList.setIsFavorite(true);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshStatus();
			}
		});
	}

	@Override
	public void onPlayListTopRemoved(PlayListTop playlist) {
		// Same as onPlayListTopAdded with the flag cleared.
		playList.setIsFavorite(false);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshStatus();
			}
		});
	}

}
