package com.mm.player.films;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.AbsListView;

import com.mm.player.PlayFFVideoDetailActivity;
import com.mm.player.R;
import com.mm.player.Waits;
import com.mm.player.data.MyVideo;
import com.mm.player.data.VideoDao;
import com.mm.player.fragment.LocalFilmsFragment;
import com.mm.player.services.VideoDownloader;
import com.mm.player.utils.AdPreferences;
import com.mm.player.utils.DatabaseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** Test helpers: a fresh database per test, films put straight into it, a plain host activity. */
public final class Films {

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private Films() {
	}

	/**
	 * The DatabaseManager and VideoDownloader singletons outlive a test: empty the tables, and let
	 * a downloader left running by an earlier test not block this one.
	 */
	public static VideoDao freshDb() {
		// Run at the start of a test and again in its finally block, so each test sees only the
		// films it inserts and leaves none behind.
		DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDaoSession().getPlayListDao().deleteAll();
		dao().deleteAll();
		// The flag and the static instance are reset together, so nothing from an earlier test's
		// downloader carries over.
		VideoDownloader.isRunning = false;
		ReflectionHelpers.setStaticField(VideoDownloader.class, "instance", null);
		return dao();
	}

	public static VideoDao dao() {
		return DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDaoSession().getVideoDao();
	}

	public static MyVideo film(String name, String year, String rating, String categories, long country,
			boolean series, String youtubeId, boolean favorite) {
		// The second value is the hash of the name, so two films with the same name get the same
		// value; give each film a distinct name.
		MyVideo video = new MyVideo(null, (long) name.hashCode(), youtubeId, null, null, name, favorite, 0,
				year, rating, "", country, categories, series, "");
		dao().insert(video);
		return video;
	}

	public static FragmentActivity host(Fragment fragment) {
		// setup() takes the activity through create, start and resume before the fragment is
		// added.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Commit only queues the transaction; running it now gives the fragment its view, which
		// grid() searches straight away.
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity;
	}

	/** The films grid of a films screen (the catalogue marked synced) once it shows count films. */
	public static AbsListView grid(int count) throws Exception {
		// Set before the fragment is hosted, so the flag is already in place when the screen first
		// loads.
		new AdPreferences(RuntimeEnvironment.getApplication()).setSynced(true);
		final AbsListView grid = (AbsListView) host(LocalFilmsFragment.newInstance()).findViewById(R.id.lvList);
		// Waits.until returns false when the count never arrives, and the assert turns that into a
		// failure.
		assertTrue(Waits.until(() -> grid.getCount() == count));
		return grid;
	}

	/** Presses OK on the dialog shown last and returns its title. */
	public static String confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String title = String.valueOf(shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Without the reset, the next confirm() would find this dialog again as the latest one.
		ShadowAlertDialog.reset();
		return title;
	}

	/** The videos and position handed to the player by the last start of the detail screen. */
	public static ArrayList<MyVideo> played(android.app.Activity activity, int[] position) {
		// getNextStartedActivity takes the intent off the queue, so each start can be read only
		// once.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Null when nothing started or the start was for another screen; position[0] is left
		// untouched then.
		if (intent == null || !PlayFFVideoDetailActivity.class.getName().equals(intent.getComponent().getClassName()))
			return null;
		// position must have at least one slot; it reads -1 when the intent has no position extra.
		position[0] = intent.getIntExtra("videoPosition", -1);
		return intent.getParcelableArrayListExtra("pickedVideos");
	}
}
