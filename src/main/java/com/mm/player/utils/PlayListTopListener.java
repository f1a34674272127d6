/*
 * Callback telling implementers which PlayListTop was added or removed.
 */
package com.mm.player.utils;

import com.mm.player.data.PlayListTop;

public interface PlayListTopListener {
	public void onPlayListTopAdded(PlayListTop playListTop);
	public void onPlayListTopRemoved(PlayListTop playListTop);
}
