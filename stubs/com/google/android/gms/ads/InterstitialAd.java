/*
 * Stand-in for the ad SDK's interstitial (not the real SDK): loadAd posts "loaded" or a failure
 * on the main looper; isLoaded tells whether it is loaded; show "shows" it, which posts "closed".
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private String adUnitId;
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * No unit id fails with no fill; the real ad throws.
	 */
	public void loadAd(AdRequest request) {
		loaded = false;
		StandInAd.load(adUnitId, new Runnable() {
			public void run() {
				loaded = true;
				if (listener != null) {
					listener.onAdLoaded();
				}
			}
		}, new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	/** Shows a loaded ad; it is closed right after. */
	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		StandInAd.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onAdClosed();
				}
			}
		});
	}
}
