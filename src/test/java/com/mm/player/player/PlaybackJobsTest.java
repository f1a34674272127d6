/*
 * Drives the music service through the video detail screen, the full-screen player, a genre list,
 * the films grid, the notification and a home-screen widget, and checks play state, index,
 * position and what the views show. Each test gets a service from setUp and reads its state
 * straight from that one instance. Screens chain as in the app: a test opens a list, then builds
 * the next activity with Robolectric from the intent the previous screen started. Playback runs
 * partly on worker threads, so checks go through waitFor, which moves the main looper's clock on
 * and sleeps briefly so those threads can post back.
 */
package com.mm.player.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mm.player.FullBPlayFFScreen;
import com.mm.player.MediaHost;
import com.mm.player.PlayFFVideoDetailActivity;
import com.mm.player.R;
import com.mm.player.data.MyVideo;
import com.mm.player.films.Films;
import com.mm.player.fragment.GenresFragment;
import com.mm.player.fragment.PlayerContainer;
import com.mm.player.remote.controllers.MusicAWidgetProvider;
import com.mm.player.services.MusicService;
import com.mm.player.streaming.links.quality.LinkQuality;
import com.mm.player.utils.AdPreferences;
import com.mm.player.utils.PlayerEnums.PlayerState;
import com.mm.player.utils.PlayerEnums.RepeatMode;
import com.mm.player.utils.PlayerUtils;
import com.mm.stubs.MediaServer;
import com.mm.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback through the detail and full-screen players, the notification and the widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaHost.WidgetHost.class)
public class PlaybackJobsTest {
	/**
	 * Kept beside the service so a test can run the service's destroy step itself and check what
	 * happens afterwards.
	 */
	private ServiceController<MusicService> serviceController;
	private MusicService service;
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Runs before each test, so every test works against a newly started service rather than
		// one left by an earlier test.
		MediaHost.register();
		serviceController = MediaHost.startMusicService();
		service = serviceController.get();
	}

	/** Runs the main looper, its clock moving on, while the worker threads do their part. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 400 rounds of 50 ms give a condition about 20 seconds of looper time, plus at
		// least 2 seconds of real sleep for worker threads. Because the clock moves, anything
		// timed on the main looper, such as media progress, also advances while waiting. The final
		// assert turns a timeout into a failure.
		for (int i = 0; i < 400 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
		assertTrue(condition.call());
	}

	private void waitPlaying(int index) throws Exception {
		// Requires both the index and the STARTED state, so the call returns only once that video
		// plays, not merely once it is chosen.
		waitFor(() -> service.getCurrentIndex() == index && service.getPlayState() == PlayerState.STARTED);
	}

	/**
	 * The thumbnail points at the local server started by StubServer.start(), named after the
	 * video. For example, "River" gives .../media/thumbs/River.bmp, which hasCover later expects
	 * to load as a 32-pixel-wide bitmap.
	 */
	private static MyVideo video(String youtubeId, String name) {
		MyVideo video = new MyVideo();
		video.setYoutubeId(youtubeId);
		video.setName(name);
		video.setImageHD(StubServer.start() + "/media/thumbs/" + name + ".bmp");
		return video;
	}

	/**
	 * Opens the list the way a screen does: openVideoPlayer on a plain host activity, then the
	 * detail activity built from the intent that call started. The controller is returned so a
	 * test can pause, stop or destroy the screen.
	 */
	private ActivityController<PlayFFVideoDetailActivity> openList(int position, MyVideo... videos) throws Exception {
		FragmentActivity list = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ArrayList<MyVideo> all = new ArrayList<MyVideo>();
		for (MyVideo video : videos) {
			all.add(video);
		}
		PlayerUtils.openVideoPlayer(list, null, all, position);
		return Robolectric.buildActivity(PlayFFVideoDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	/**
	 * Two YouTube keys and one Google Docs preview link, so the three videos take different link
	 * branches. The position picks the one that starts.
	 */
	private ActivityController<PlayFFVideoDetailActivity> openThree(int position) throws Exception {
		return openList(position, video("Rain7Night1", "Rain"), video("RiverSong_2", "River"),
				video("https://docs.google.com/file/d/0B-harbor-doc/preview", "Harbor"));
	}

	/**
	 * Idles the main looper once so the work the click posts runs before the next assert; unlike
	 * waitFor, it does not move the clock.
	 */
	private static void click(android.app.Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openingAListAtAPositionPlaysThatVideoAndTheRelatedTabPlaysAnother() throws Exception {
		// Opened at position 1, so River plays, not the first of the list.
		PlayFFVideoDetailActivity detail = openThree(1).get();
		waitPlaying(1);
		assertEquals("River", service.getCurrentVideo().getName());
		assertEquals("River", ((TextView) detail.findViewById(R.id.tvTitle)).getText().toString());

		ListView related = (ListView) detail.findViewById(R.id.lvList);
		// The row of the playing video, position 1, is drawn in yellow_dark in the related list.
		int highlight = detail.getResources().getColor(R.color.yellow_dark);
		TextView row = (TextView) related.getAdapter().getView(1, null, related).findViewById(R.id.tvChapterName);
		assertEquals(highlight, row.getCurrentTextColor());

		// Tapping position 2 in the related list switches playback to Harbor and updates the
		// title.
		related.performItemClick(null, 2, 2);
		waitPlaying(2);
		assertEquals("Harbor", ((TextView) detail.findViewById(R.id.tvTitle)).getText().toString());
	}

	@Test
	public void aFilmTappedAfterASeriesInTheFilmsGridPlaysThatFilm() throws Exception {
		// The database outlives a test, so it is emptied before and again in finally, keeping
		// these three films out of other tests.
		Films.freshDb();
		try {
			// The first film is a series with no YouTube id; the other two are plain films with a
			// key and a Docs link.
			Films.film("Harbor Tales", "2018", "7", ";3;", 1, true, "", false);
			Films.film("Owl Story", "2016", "9", ";3;", 1, false, "Rain7Night1", false);
			Films.film("Lake House", "2015", "8", ";3;", 1, false, "https://docs.google.com/file/d/0B-harbor-doc/preview", false);
			// Marks the catalogue synced and waits until all three films are in the grid.
			android.widget.AbsListView grid = Films.grid(3);
			grid.performItemClick(null, 2, 0);
			Intent intent = shadowOf((android.app.Activity) grid.getContext()).getNextStartedActivity();
			Robolectric.buildActivity(PlayFFVideoDetailActivity.class, intent).setup();
			// the related list's smooth scroll, which makes no headway under Robolectric, may run
			// the clock on while the screen starts, past the film's end
			waitFor(() -> service.getCurrentIndex() == 2 && service.getCurrentPosition() > 0);
			// The position check above shows the tapped film reached playback; the name shows it
			// was Lake House and not the series before it.
			assertEquals("Lake House", service.getCurrentVideo().getName());
		} finally {
			Films.freshDb();
		}
	}

	@Test
	public void aGenrePlaylistLoadsItsVideosAndPlaysTheFirst() throws Exception {
		FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Shows the genres screen in the activity's content view; the idle lets its views inflate
		// before the button is clicked.
		new PlayerContainer(main, android.R.id.content).setFragment(new GenresFragment(), false);
		shadowOf(Looper.getMainLooper()).idle();
		click(main, R.id.rock_music);
		Robolectric.buildActivity(PlayFFVideoDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		waitPlaying(0);
		// The rock genre's playlist holds two videos, and the first one plays.
		assertEquals("rk1StoneRd1", service.getCurrentVideo().getYoutubeId());
		assertEquals(2, service.getVideoList().size());
	}

	@Test
	public void theControlsPauseSeekMoveOnRepeatShuffleAndChangeQuality() throws Exception {
		PlayFFVideoDetailActivity detail = openThree(0).get();
		waitPlaying(0);

		// Pauses; the seek that follows checks that seeking keeps the paused state.
		click(detail, R.id.btnPlayPause);
		waitFor(() -> service.getPlayState() == PlayerState.PAUSED);
		// a seek while paused stays paused, and play resumes from there
		SeekBar seekBar = (SeekBar) detail.findViewById(R.id.sbProgress);
		seekBar.setProgress(5000);
		// setProgress alone moves only the bar. The screen seeks when the listener hears the touch
		// end, so the test calls that callback itself.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		waitFor(() -> service.getCurrentPosition() >= 5000);
		// One more second of clock shows the seek has not restarted playback on its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(PlayerState.PAUSED, service.getPlayState());
		click(detail, R.id.btnPlayPause);
		waitFor(() -> service.getPlayState() == PlayerState.STARTED);

		// The bar's maximum is the duration in milliseconds: 30000 ms, shown as 00:30.
		assertEquals(30000, seekBar.getMax());
		seekBar.setProgress(12000);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		waitFor(() -> service.getCurrentPosition() >= 12000 && service.getPlayState() == PlayerState.STARTED);
		// After a seek to 12000 ms, the elapsed text reads 00:12 or later, so it starts with
		// "00:1".
		waitFor(() -> ((TextView) detail.findViewById(R.id.tvElapsed)).getText().toString().startsWith("00:1"));
		assertEquals("00:30", ((TextView) detail.findViewById(R.id.tvTotal)).getText().toString());

		// At index 0 there is nothing before, so Previous only shows a toast.
		click(detail, R.id.btnPrevious);
		waitFor(() -> "There's no previous video.".equals(ShadowToast.getTextOfLatestToast()));

		// completion in normal mode moves on
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
		waitPlaying(1);

		// repeat mode loops the video; the control cycles normal, repeat, shuffle
		TextView repeat = (TextView) detail.findViewById(R.id.btnRepeat);
		click(detail, R.id.btnRepeat);
		assertEquals(RepeatMode.REPEAT, service.getPlayMode());
		assertEquals("Repeat", repeat.getText().toString());
		// 25 seconds would carry River past its end. The index staying 1 and the position being
		// back under 15 s show that repeat restarted it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		assertEquals(1, service.getCurrentIndex());
		assertTrue(service.getCurrentPosition() < 15000);

		// Next moves from 1 to 2; a second Next at the last video only shows a toast, since normal
		// mode does not wrap.
		click(detail, R.id.btnNext);
		waitPlaying(2);
		click(detail, R.id.btnNext);
		waitFor(() -> "There's no next video.".equals(ShadowToast.getTextOfLatestToast()));
		// shuffle moves on even from the last video
		click(detail, R.id.btnRepeat);
		assertEquals(RepeatMode.SHUFFLE, service.getPlayMode());
		// 21 seconds take Harbor past its end. In shuffle mode that moves to another index even
		// though Harbor is last.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		waitFor(() -> service.getCurrentIndex() != 2 && service.getPlayState() == PlayerState.STARTED);
		click(detail, R.id.btnRepeat);
		assertEquals(RepeatMode.NORMAL, service.getPlayMode());

		// a lower quality prepares the video again from that quality's link
		int shuffled = service.getCurrentIndex();
		// The quality button stores Medium in the preferences and prepares the current video
		// again.
		click(detail, R.id.btnQuality);
		assertEquals(LinkQuality.Medium, new AdPreferences(context).getQuality());
		waitPlaying(shuffled);
		// Reads the service's private player by reflection to check its data source is now the
		// medium-quality link.
		MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
		assertEquals(DataSource.toDataSource(service.getCurrentVideo().getUrlMedium()), shadowOf(player).getDataSource());
	}

	@Test
	public void theLastVideoPlayedToItsEndIsPausedAndPlayStartsItAgain() throws Exception {
		// A list of one video: once it ends there is no next, so the service pauses, and play
		// starts it again from near the beginning.
		PlayFFVideoDetailActivity detail = openList(0, video("RiverSong_2", "River")).get();
		waitPlaying(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		waitFor(() -> service.getPlayState() == PlayerState.PAUSED);
		click(detail, R.id.btnPlayPause);
		waitFor(() -> service.getPlayState() == PlayerState.STARTED && service.getCurrentPosition() < 5000);
	}

	@Test
	public void aStreamThatCannotBeResolvedOrOpenedEndsInTheErrorThePlayerShows() throws Exception {
		// This key cannot be resolved to any link, which the screen reports with the no-link
		// message.
		PlayFFVideoDetailActivity detail = openList(0, video("NoSuchKey00", "Gone")).get();
		TextView status = (TextView) detail.findViewById(R.id.tvStatus);
		waitFor(() -> service.getPlayState() == PlayerState.ERROR && status.getVisibility() == View.VISIBLE);
		assertEquals(detail.getString(R.string.player_error_no_link), status.getText().toString());

		// Every served River URL now fails to open with an IOException. Its links still resolve,
		// so the error shown is the playback one, not no-link.
		for (String url : MediaServer.mediaUrls().keySet())
			if (url.contains("/yt-river/"))
				ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("connection refused"));
		PlayFFVideoDetailActivity river = openList(0, video("RiverSong_2", "River")).get();
		TextView riverStatus = (TextView) river.findViewById(R.id.tvStatus);
		waitFor(() -> service.getPlayState() == PlayerState.ERROR && riverStatus.getVisibility() == View.VISIBLE);
		assertEquals(river.getString(R.string.player_error_playback), riverStatus.getText().toString());
	}

	@Test
	public void theDetailScreenWithoutPlaylistOrVideosFinishes() {
		// Built with no intent extras, so there is no playlist or video list; the screen finishes
		// and shows a toast.
		PlayFFVideoDetailActivity detail = Robolectric.buildActivity(PlayFFVideoDetailActivity.class).setup().get();
		assertTrue(detail.isFinishing());
		assertEquals("Error in finding film", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void turningToLandscapeOpensTheFullScreenPlayerOnTheSamePlayback() throws Exception {
		PlayFFVideoDetailActivity detail = openThree(0).get();
		waitPlaying(0);
		// Sets the display rotation, then calls onConfigurationChanged directly. The screen is
		// expected to start the full-screen player from that call.
		shadowOf(detail.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		detail.onConfigurationChanged(new Configuration(detail.getResources().getConfiguration()));
		Intent full = shadowOf(detail).getNextStartedActivity();
		assertEquals(FullBPlayFFScreen.class.getName(), full.getComponent().getClassName());

		FullBPlayFFScreen screen = Robolectric.buildActivity(FullBPlayFFScreen.class, full).setup().get();
		// Progress in the full-screen bar shows it follows the same playback; the index is still 0
		// and its pause button pauses the service.
		waitFor(() -> ((SeekBar) screen.findViewById(R.id.sbProgress)).getProgress() > 0);
		assertEquals(0, service.getCurrentIndex());
		click(screen, R.id.btnPlayPause);
		waitFor(() -> service.getPlayState() == PlayerState.PAUSED);
	}

	@Test
	public void aSurfaceAttachedWhileLoadingMoreIsAppliedWhenAnErrorEndsTheLoad() throws Exception {
		// Only the service is used here; the controller is not kept.
		openThree(0);
		waitPlaying(0);
		MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
		// The main looper is not idled after this call. The loop below polls real time, up to 1
		// second, for LOADING_MORE.
		service.seekTo(10000);
		// the main looper is left alone, so the seek does not complete
		for (int i = 0; i < 100 && service.getPlayState() != PlayerState.LOADING_MORE; i++)
			Thread.sleep(10);
		android.view.SurfaceHolder holder = new android.view.SurfaceView(context).getHolder();
		// A surface attached during the load, then an error reported by calling the service's
		// error callback directly.
		service.attachSurface(holder);
		service.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// Polls up to 3 seconds for the player's private surface field to hold the surface
		// attached during the load.
		for (int i = 0; i < 300 && ReflectionHelpers.getField(player, "mSurfaceHolder") != holder; i++)
			Thread.sleep(10);
		assertTrue(ReflectionHelpers.getField(player, "mSurfaceHolder") == holder);
	}

	@Test
	public void destroyingTheServiceWhileLinksAreParsedPreparesNoPlayer() throws Exception {
		ArrayList<MyVideo> videos = new ArrayList<MyVideo>();
		videos.add(video("Rain7Night1", "Rain"));
		// Starts a video straight through the service with no screen, then destroys the service at
		// once while its links may still be parsing.
		service.setVideoList(videos);
		service.playVideoAt(0);
		serviceController.destroy();
		// 500 ms lets the parsing thread finish and post back; idling the looper runs what it
		// posted, and the state must stay END.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlayerState.END, service.getPlayState());
	}

	/** The 32x32 cover the stand-in serves, not a placeholder. */
	private static boolean hasCover(Drawable drawable) {
		// True only for a bitmap drawable 32 pixels wide; a placeholder drawable fails the check.
		return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 32;
	}

	@Test
	public void inTheBackgroundTheNotificationAndWidgetControlPlaybackUntilTheServiceStops() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		// A widget of this provider is placed with Robolectric's widget shadow so the test can
		// read its views later.
		int widgetId = widgets.createWidget(MusicAWidgetProvider.class, R.layout.widget_top_layout);
		ActivityController<PlayFFVideoDetailActivity> detail = openThree(0);
		waitPlaying(0);
		// Waits until the widget shows the cover loaded from the thumbnail URL, then moves the
		// detail screen to the background.
		waitFor(() -> hasCover(((ImageView) widgets.getViewFor(widgetId).findViewById(R.id.ivWidgetImage)).getDrawable()));
		detail.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Once the screen is in the background, exactly one notification is shown, carrying the
		// cover as its large icon.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertTrue(hasCover(notification.getLargeIcon().loadDrawable(context)));
		// Sending action 2 moves playback to index 1, and action 1 pauses it.
		notification.actions[2].actionIntent.send();
		waitPlaying(1);
		notification.actions[1].actionIntent.send();
		waitFor(() -> service.getPlayState() == PlayerState.PAUSED);

		waitFor(() -> "River".equals(((TextView) widgets.getViewFor(widgetId).findViewById(R.id.tvVideoName)).getText().toString()));
		// The widget's play view resumes playback, and its previous view goes back to index 0.
		widgets.getViewFor(widgetId).findViewById(R.id.viewPlay).performClick();
		waitFor(() -> service.getPlayState() == PlayerState.STARTED);
		widgets.getViewFor(widgetId).findViewById(R.id.viewPrevious).performClick();
		waitPlaying(0);

		// stopping the service ends playback, hides the notification and resets the widget
		context.sendBroadcast(new Intent("action.media.stop.service"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(PlayerState.END, service.getPlayState());
		detail.destroy();
		serviceController.destroy();
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		assertEquals("No video is playing.",
				((TextView) widgets.getViewFor(widgetId).findViewById(R.id.tvVideoName)).getText().toString());
	}
}
