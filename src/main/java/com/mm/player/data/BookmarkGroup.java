/*
 * Named bookmark group holding a list of playlists, a list of videos, or both, read by index
 * through size and getItem as if it were one list.
 */
package com.mm.player.data;

import java.util.List;

public class BookmarkGroup {
	private String name;
	private List<PlayListTop> playLists;
	private List<MyVideo> videos;

	public BookmarkGroup(String name, List<PlayListTop> playLists, List<MyVideo> videos) {
		this.name = name;
		this.playLists = playLists;
		this.videos = videos;
	}

	/**
	 * Counts playlists when there is at least one, otherwise videos. For example, no playlists and
	 * 5 videos give 5, and two null lists give 0.
	 */
	public int size() {
		if (playLists != null && playLists.size() > 0) {
			return playLists.size();
		} else {
			if (videos != null) {
				return videos.size();
			} else {
				return 0;
			}
		}
	}

	/**
	 * Tries the playlist list first, then the video list at the same index, and returns null when
	 * neither list reaches the position.
	 */
	public Object getItem(int position) {
		if ((playLists != null) && (position < playLists.size())) {
			return playLists.get(position);
		} else {
			if ((videos != null) && (position < videos.size())) {
				return videos.get(position);
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public List<PlayListTop> getPlayLists() {
		return playLists;
	}

	public List<MyVideo> getVideos() {
		return videos;
	}
}
