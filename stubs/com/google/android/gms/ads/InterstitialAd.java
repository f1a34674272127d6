/*
 * Stand-in for the ad SDK's interstitial (not the real SDK): loadAd posts "loaded" (d()) or a failure
 * on the main looper; a() tells whether it is loaded; b() "shows" it, which posts "closed" (a()).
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

	public void loadAd(AdRequest request) {
		loaded = false;
		StandInAd.load(adUnitId, new Runnable() {
			public void run() {
				loaded = true;
				if (listener != null) {
					listener.d();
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

	/** Is loaded. */
	public boolean a() {
		return loaded;
	}

	/** Shows a loaded ad; it is closed right after. */
	public void b() {
		if (!loaded) {
			return;
		}
		loaded = false;
		StandInAd.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.a();
				}
			}
		});
	}
}
