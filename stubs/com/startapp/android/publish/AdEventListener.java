/* Stand-in for the StartApp ad SDK's load listener (not the real SDK). */
package com.startapp.android.publish;

public interface AdEventListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad);
}
