/*
 * Stand-in for the StartApp ad SDK's full-screen ad (not the real SDK): loadAd "receives" an ad on
 * the main looper, showAd uses it up. No network is used.
 */
package com.startapp.android.publish;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class StartAppAd extends Ad {
	private boolean ready;

	public StartAppAd(Context context) {
	}

	public boolean isReady() {
		return ready;
	}

	public boolean showAd() {
		if (!ready) {
			return false;
		}
		ready = false;
		return true;
	}

	public void loadAd() {
		loadAd(null);
	}

	public void loadAd(final AdEventListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				ready = true;
				if (listener != null) {
					listener.onReceiveAd(StartAppAd.this);
				}
			}
		});
	}
}
