/*
 * Stand-in for the Smaato ad SDK's interstitial listener (not the real SDK).
 */
package com.smaato.soma.interstitial;

public interface InterstitialAdListener {
	void onWillShow();

	void onWillOpenLandingPage();

	void onWillClose();

	void onReadyToShow();

	void onFailedToLoadAd();
}
