/* Stand-in for the ad SDK's sizes (not the real SDK): f is the smart banner. */
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize f = new AdSize(-1, 50);

	final int width;
	final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
