/*
 * Base for the player screens that drive the bound MusicService. Previous, next, seek, quality and
 * volume are called on the service directly, while play/pause, the repeat modes and background
 * play are sent as broadcasts. Service state arrives as broadcasts, listened to only between
 * onResume and onPause; each one updates its views and then refreshes the controls. The video
 * surface is handed to the service only once both the service is set and the surface exists, and
 * whichever of the two comes second does the attaching. Subclasses supply the layout, where
 * repeat, quality and volume views are optional.
 */
package com.mm.player.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mm.player.R;
import com.mm.player.services.MusicService;
import com.mm.player.streaming.links.quality.LinkQuality;
import com.mm.player.utils.AVerticalSeekBar;
import com.mm.player.utils.AdPreferences;
import com.mm.player.utils.PlayerEnums;
import com.mm.player.utils.PlayerUtils;

/**
 * The controls the detail and full-screen players share, all on the bound MusicService: the
 * video surface, previous, play/pause and next, the seek bar with elapsed and total time, the
 * repeat mode, the quality and the volume (the last three where the layout has them), and the
 * states the service broadcasts.
 */
public abstract class BasePlayerFragment extends BaseFragment implements View.OnClickListener,
		SurfaceHolder.Callback, SeekBar.OnSeekBarChangeListener {

	/**
	 * Null until setMusicService; code that uses it checks for null first.
	 */
	protected MusicService musicService;
	private SurfaceHolder surfaceHolder;
	/**
	 * True from surfaceCreated to surfaceDestroyed; surfaceHolder is passed on only while this is
	 * true.
	 */
	private boolean surfaceReady = false;
	/**
	 * True while the user drags the progress bar, so service progress updates don't move the thumb
	 * under the finger.
	 */
	private boolean seeking = false;
	/** Set while the screen hands playback to another player screen, which is not background. */
	protected boolean handingOver = false;

	private ProgressBar loadingView;
	private TextView statusView, elapsedView, totalView, repeatView, qualityView;
	private ImageView playPauseView;
	private SeekBar progressBar;
	private AVerticalSeekBar volumeBar;

	private final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action.media.waiting.for.loading".equals(action)) {
				showLoading(true);
				statusView.setVisibility(View.GONE);
			} else if ("action.media.ready".equals(action)) {
				showLoading(false);
				updateProgress();
			} else if ("action.media.progress.updated".equals(action)) {
				updateProgress();
			} else if ("action.media.buffering.updated".equals(action)) {
				// The percent is scaled to the bar's max, which holds the duration: a max of
				// 200000 at 25 gives 200000*25/100 = 50000. Multiplying first keeps integer
				// division from dropping it to 0.
				progressBar.setSecondaryProgress(progressBar.getMax() * intent.getIntExtra("percentUpdate", 0) / 100);
			} else if ("action.media.error".equals(action)) {
				showLoading(false);
				// An error extra of -10 means no link was found; any other value shows the general
				// playback error.
				statusView.setText(intent.getIntExtra("mediaErrorExtras", 0) == -10 ? R.string.player_error_no_link
						: R.string.player_error_playback);
				statusView.setVisibility(View.VISIBLE);
			} else if ("action.media.video.changed".equals(action)) {
				progressBar.setProgress(0);
				progressBar.setSecondaryProgress(0);
				elapsedView.setText(PlayerUtils.formatDuration(0));
				totalView.setText(PlayerUtils.formatDuration(0));
			} else if ("action.update.surface.view".equals(action)) {
				attachSurface();
			}
			// Every action ends here, including controller.ui.reloaded, which has no branch of its
			// own.
			updateControls();
		}
	};

	/**
	 * The service may arrive before or after the view exists. With a view, the surface, controls
	 * and progress are refreshed now; otherwise initViews and onResume do it.
	 */
	public void setMusicService(MusicService musicService) {
		this.musicService = musicService;
		if (getView() != null) {
			attachSurface();
			updateControls();
			updateProgress();
		}
	}

	@Override
	protected void initViews(View rootView) {
		SurfaceView surfaceView = (SurfaceView) rootView.findViewById(R.id.svVideo);
		surfaceView.getHolder().addCallback(this);
		loadingView = (ProgressBar) rootView.findViewById(R.id.pbLoading);
		statusView = (TextView) rootView.findViewById(R.id.tvStatus);
		elapsedView = (TextView) rootView.findViewById(R.id.tvElapsed);
		totalView = (TextView) rootView.findViewById(R.id.tvTotal);
		playPauseView = (ImageView) rootView.findViewById(R.id.btnPlayPause);
		progressBar = (SeekBar) rootView.findViewById(R.id.sbProgress);
		repeatView = (TextView) rootView.findViewById(R.id.btnRepeat);
		qualityView = (TextView) rootView.findViewById(R.id.btnQuality);
		// Repeat, quality and volume may be missing from a layout, hence the null checks below;
		// previous, next, play/pause and progress are always looked up.
		volumeBar = (AVerticalSeekBar) rootView.findViewById(R.id.sbVolume);

		rootView.findViewById(R.id.btnPrevious).setOnClickListener(this);
		rootView.findViewById(R.id.btnNext).setOnClickListener(this);
		playPauseView.setOnClickListener(this);
		progressBar.setOnSeekBarChangeListener(this);
		if (repeatView != null) {
			repeatView.setOnClickListener(this);
		}
		if (qualityView != null) {
			qualityView.setOnClickListener(this);
		}
		if (volumeBar != null) {
			volumeBar.setOnSeekBarChangeListener(this);
			// The volume runs from 0 to 100 and starts at full; onProgressChanged maps it to
			// 0.0-1.0.
			volumeBar.setMaximum(100);
			volumeBar.setProgressAndThumb(100);
		}
		updateControls();
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "action.media.waiting.for.loading", "action.media.ready",
				"action.media.progress.updated", "action.media.buffering.updated", "action.media.error",
				"action.media.video.changed", "action.media.controller.ui.reloaded", "action.update.surface.view" }) {
			filter.addAction(action);
		}
		// Paired with the unregister in onPause, so broadcasts are only handled while the screen
		// is in front.
		activity.registerReceiver(mediaReceiver, filter);
		// Cleared on return, so a later onStop counts as leaving to the background again.
		handingOver = false;
		attachSurface();
		updateControls();
		updateProgress();
	}

	@Override
	public void onPause() {
		super.onPause();
		activity.unregisterReceiver(mediaReceiver);
	}

	@Override
	public void onStop() {
		super.onStop();
		// the service shows its notification while the screen is away (not closed) and the video plays
		if (musicService != null && !handingOver && !activity.isFinishing() && !activity.isChangingConfigurations()
				&& isPlaying()) {
			activity.sendBroadcast(new Intent("action.media.play.in.background"));
		}
	}

	/**
	 * PREPARING and LOADING_MORE count as playing, so a video that is still loading also moves to
	 * background play.
	 */
	private boolean isPlaying() {
		PlayerEnums.PlayerState state = musicService.getPlayState();
		return state == PlayerEnums.PlayerState.STARTED || state == PlayerEnums.PlayerState.PREPARING
				|| state == PlayerEnums.PlayerState.LOADING_MORE;
	}

	/** The surface goes to the service only once it exists, or the service would prepare again. */
	private void attachSurface() {
		if (musicService != null && surfaceReady) {
			musicService.attachSurface(surfaceHolder);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		surfaceReady = true;
		attachSurface();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		// Detaches only when the service still holds this holder, so a surface already attached by
		// the other player screen is left in place.
		if (musicService != null && musicService.getSurfaceHolder() == holder) {
			musicService.attachSurface(null);
		}
	}

	@Override
	public void onClick(View v) {
		if (musicService == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.btnPrevious:
			musicService.playPrevious();
			break;
		case R.id.btnNext:
			musicService.playNext();
			break;
		case R.id.btnPlayPause:
			activity.sendBroadcast(new Intent("action.media.play.or.pause.video"));
			break;
		case R.id.btnRepeat:
			// Cycles NORMAL to REPEAT to SHUFFLE; SHUFFLE and any other mode go back to normal.
			switch (musicService.getPlayMode()) {
			case NORMAL:
				activity.sendBroadcast(new Intent("action.media.play.repeat"));
				break;
			case REPEAT:
				activity.sendBroadcast(new Intent("action.media.play.shuffle"));
				break;
			default:
				activity.sendBroadcast(new Intent("action.media.play.normal"));
				break;
			}
			break;
		case R.id.btnQuality:
			LinkQuality[] qualities = LinkQuality.values();
			// Steps through the enum order and wraps: High(0) to Medium(1) to Low(2), then (2+1)%3
			// = 0 gives High. It is saved to preferences before the service is told.
			LinkQuality quality = qualities[(musicService.getQuality().ordinal() + 1) % qualities.length];
			new AdPreferences(activity).setQuality(quality);
			musicService.setQuality(quality);
			updateControls();
			break;
		}
	}

	private void showLoading(boolean loading) {
		loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	private void updateControls() {
		// playPauseView is null until initViews has run.
		if (musicService == null || playPauseView == null) {
			return;
		}
		// Shows the pause icon only while STARTED and the play icon in every other state.
		playPauseView.setImageResource(musicService.getPlayState() == PlayerEnums.PlayerState.STARTED
				? R.drawable.play_pause : R.drawable.play_play);
		if (repeatView != null) {
			PlayerEnums.RepeatMode mode = musicService.getPlayMode();
			repeatView.setText(mode == PlayerEnums.RepeatMode.REPEAT ? R.string.player_repeat
					: mode == PlayerEnums.RepeatMode.SHUFFLE ? R.string.player_shuffle : R.string.player_normal);
		}
		if (qualityView != null) {
			LinkQuality quality = musicService.getQuality();
			qualityView.setText(quality == LinkQuality.High ? R.string.player_quality_high
					: quality == LinkQuality.Medium ? R.string.player_quality_medium : R.string.player_quality_low);
		}
	}

	private void updateProgress() {
		// Skipped while the user drags, or the service's position would overwrite the chosen
		// point.
		if (musicService == null || progressBar == null || seeking) {
			return;
		}
		int duration = musicService.getDuration();
		int position = musicService.getCurrentPosition();
		// A negative duration clamps the max to 0.
		progressBar.setMax(Math.max(duration, 0));
		progressBar.setProgress(position);
		elapsedView.setText(PlayerUtils.formatDuration(position));
		totalView.setText(PlayerUtils.formatDuration(duration));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Any volume change, from the user or not, sets the service volume: 50 gives 0.5f. For the
		// progress bar only the elapsed label follows the drag; the seek waits for
		// onStopTrackingTouch.
		if (seekBar == volumeBar) {
			if (musicService != null) {
				musicService.setVolume(progress / 100f);
			}
		} else if (fromUser) {
			elapsedView.setText(PlayerUtils.formatDuration(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (seekBar == progressBar) {
			seeking = true;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The seek happens once, on release, to the bar's final position.
		if (seekBar == progressBar) {
			seeking = false;
			if (musicService != null) {
				musicService.seekTo(seekBar.getProgress());
			}
		}
	}
}
