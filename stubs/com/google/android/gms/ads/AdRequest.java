/* Stand-in for the ad SDK's request (not the real SDK). */
package com.google.android.gms.ads;

public class AdRequest {
	/** Error code a stand-in ad reports when it has no ad unit id to fill. */
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
