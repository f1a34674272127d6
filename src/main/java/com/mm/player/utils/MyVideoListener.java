/*
 * Callback telling implementers which MyVideo was added or removed.
 */
package com.mm.player.utils;

import com.mm.player.data.MyVideo;

public interface MyVideoListener {
	public void onMyVideoAdded(MyVideo myVideo);
	public void onMyVideoRemoved(MyVideo myVideo);
}
