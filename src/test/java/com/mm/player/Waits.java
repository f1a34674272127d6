package com.mm.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper while the app's worker threads finish, up to a time limit. */
public final class Waits {

	private Waits() {
	}

	public static boolean until(Callable<Boolean> condition) throws Exception {
		// A 15 second limit. Timing out returns false rather than throwing, so callers assert the
		// result.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Runs the results the worker threads have posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			// Gives the worker threads time to progress between passes.
			Thread.sleep(20);
		}
		return false;
	}
}
