/* Stand-in for the Smaato ad SDK's ad settings (not the real SDK): the publisher and ad space ids. */
package com.smaato.soma;

public class AdSettings {
	private int publisherId;
	private int adSpaceId;

	public void setPublisherId(int publisherId) {
		this.publisherId = publisherId;
	}

	public void setAdspaceId(int adSpaceId) {
		this.adSpaceId = adSpaceId;
	}

	/** An ad can be filled only for a set publisher and ad space. */
	public boolean isSet() {
		return publisherId != 0 && adSpaceId != 0;
	}
}
