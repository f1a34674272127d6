/*
 * Stand-in for the Smaato ad SDK's interstitial listener (not the real SDK): a() will show,
 * b() will open landing page, c() will close, d() ready to show, e() failed to load.
 */
package com.smaato.soma.interstitial;

public interface InterstitialAdListener {
	void a();

	void b();

	void c();

	void d();

	void e();
}
