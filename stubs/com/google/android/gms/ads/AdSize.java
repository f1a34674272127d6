/* Stand-in for the ad SDK's sizes (not the real SDK): the smart banner, full width. */
package com.google.android.gms.ads;

public class AdSize {
	/**
	 * Fixed 50 dp; real smart banners vary height by screen.
	 */
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	final int width;
	final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
