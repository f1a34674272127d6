/*
 * Stand-in for the Smaato ad SDK's interstitial (not the real SDK): asyncLoadNewBanner loads
 * (ready, or failed when the publisher or ad space id is unset) on the main looper; show shows,
 * then closes.
 */
package com.smaato.soma.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.smaato.soma.AdSettings;

public class Interstitial {
	private final AdSettings adSettings = new AdSettings();
	private InterstitialAdListener listener;
	private boolean ready;

	public Interstitial(Context context) {
	}

	public AdSettings getAdSettings() {
		return adSettings;
	}

	public void setLocationUpdateEnabled(boolean enabled) {
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void asyncLoadNewBanner() {
		ready = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				ready = adSettings.isSet();
				if (listener != null) {
					if (ready) {
						listener.onReadyToShow();
					} else {
						listener.onFailedToLoadAd();
					}
				}
			}
		});
	}

	public boolean isInterstitialReady() {
		return ready;
	}

	public void show() {
		if (!ready) {
			return;
		}
		ready = false;
		if (listener != null) {
			listener.onWillShow();
			listener.onWillClose();
		}
	}
}
