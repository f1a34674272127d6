package com.mm.player.streaming.links.quality;

/**
 * Quality of a stream link, from the best to the smallest.
 */
public enum LinkQuality {
	/**
	 * The order matters: the quality button cycles by ordinal, and the stored default is High.
	 */
	High, Medium, Low
}
