/* Stand-in for the ad SDK's listener (not the real SDK): a() = closed, d() = loaded. */
package com.google.android.gms.ads;

public class AdListener {
	public void a() {
	}

	public void d() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
