/*
 * Row of the FAVORITE_VIDEOS table, holding a local key and the server id of a favorite video;
 * FavoriteVideosDao reads and writes it.
 */
package com.mm.player.data;

public class FavoriteVideos {

	/**
	 * Null until the row is inserted; FavoriteVideosDao then sets it from the SQLite row id.
	 */
	private Long id;
	private Long videoServerId;

	public FavoriteVideos() {
	}

	public FavoriteVideos(Long id, Long videoServerId) {
		super();
		this.id = id;
		this.videoServerId = videoServerId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getVideoServerId() {
		return videoServerId;
	}

	public void setVideoServerId(Long videoServerId) {
		this.videoServerId = videoServerId;
	}

}
