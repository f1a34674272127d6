/* Stand-in for the ad SDK's listener (not the real SDK): the callbacks the app overrides. */
package com.google.android.gms.ads;

public class AdListener {
	public void onAdClosed() {
	}

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
