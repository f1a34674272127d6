package com.mm.player.youtube.data;

/**
 * One top-level comment on a video: who wrote it, their avatar and the text.
 */
public class Comment {
	private String authorName;
	private String avatarUrl;
	private String content;

	/**
	 * Values are stored as given. parseComments passes "" rather than null for missing fields.
	 */
	public Comment(String authorName, String avatarUrl, String content) {
		this.authorName = authorName;
		this.avatarUrl = avatarUrl;
		this.content = content;
	}

	public String getAuthorName() {
		return authorName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getContent() {
		return content;
	}
}
