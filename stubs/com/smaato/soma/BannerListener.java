/* Stand-in for the Smaato ad SDK's banner listener (not the real SDK). */
package com.smaato.soma;

public interface BannerListener {
	void onBannerShown();

	void onBannerStarted();
}
