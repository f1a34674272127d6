/* Stand-in for the Smaato ad SDK's impression tracker (not the real SDK): logs the impression, reports nothing. */
package com.smaato.soma.tracking;

import android.util.Log;

import com.smaato.soma.AdSettings;
import com.smaato.soma.BannerView;

public final class ImpressionTracker {
	private static final ImpressionTracker INSTANCE = new ImpressionTracker();

	public static ImpressionTracker getInstance() {
		return INSTANCE;
	}

	public void track(int x, int y, String packageName, BannerView banner, AdSettings settings) {
		Log.d("ImpressionTracker", packageName + " at " + x + "," + y);
	}
}
