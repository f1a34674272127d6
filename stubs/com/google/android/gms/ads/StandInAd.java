/*
 * Stand-in for the ad SDK's loading (not the real SDK). A request with an ad unit id is "filled"
 * on the main looper; without one it fails with ERROR_CODE_NO_FILL. No network is used.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

final class StandInAd {

	private StandInAd() {
	}

	/** Posts the load's outcome to whichever listener the owner holds when it runs. */
	static void load(final String adUnitId, final Runnable loaded, final Runnable failed) {
		new Handler(Looper.getMainLooper()).post(TextUtils.isEmpty(adUnitId) ? failed : loaded);
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
