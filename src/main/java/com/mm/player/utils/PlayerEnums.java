/*
 * Groups the player's playback states and repeat modes as nested enums.
 */
package com.mm.player.utils;

public class PlayerEnums {
	public enum PlayerState {
		IDLE, PREPARED, PREPARING, STARTED, PAUSED, STOP, END, ERROR, LOADING_MORE
	}
	public enum RepeatMode {
		NORMAL, REPEAT, SHUFFLE
	}
}
