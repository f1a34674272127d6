package com.mm.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (see README): the host's part of running the app. It starts the stand-in
 * servers, launches HomeFFScreenActivity as the launcher would, taps into the main screen, prints
 * its visible texts and saves a screenshot to target/main-screen.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

	@Test
	public void start() throws Exception {
		// The servers must be up before the home screen starts making requests.
		StubServer.start();
		// Registers the media durations so the player can prepare the media it is given.
		MediaHost.register();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		HomeFFScreenActivity home = Robolectric.buildActivity(HomeFFScreenActivity.class, launch).setup().get();
		// The click only records the next activity. Robolectric does not launch it, so it is built
		// from that intent.
		home.findViewById(R.id.copyright_layout_1).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		final MovieFFAndMusic main = Robolectric.buildActivity(MovieFFAndMusic.class, next).setup().get();
		// The list fills from worker threads. The outcome is not checked, so after the 15 second
		// limit the screen is captured as it is.
		Waits.until(() -> ((ListView) main.findViewById(R.id.lvList)).getCount() > 0);
		View root = main.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("=== Main screen shows ===\n" + texts);
		// Rows slide in from their first frame: draw once, let the animations run out, draw again.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		// Advances the paused looper clock by 2 seconds so the row animations started by the first
		// draw run to their end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/main-screen.png");
		// Creates target/ when it does not exist yet.
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// isShown is false when any ancestor is hidden, so hidden subtrees are skipped whole.
		if (view.getVisibility() != View.VISIBLE || !view.isShown()) {
			return;
		}
		// Empty texts are left out of the output.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
