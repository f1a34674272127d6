/* Stand-in for the Smaato ad SDK's banner state (not the real SDK). */
package com.smaato.soma;

public class BannerState {
	private boolean started;

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}
}
