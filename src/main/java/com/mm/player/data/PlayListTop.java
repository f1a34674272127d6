/*
 * Holds one playlist's id, name, favourite flag, YouTube id and thumbnail. Gson fills it from
 * JSON, PlayListDao stores it in SQLite, and Android passes it between components as a Parcelable.
 * writeToParcel and the private Parcel constructor carry all six fields in the same order, and
 * CREATOR routes unparceling to that constructor.
 */
package com.mm.player.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.google.gson.annotations.SerializedName;

public class PlayListTop implements Parcelable {

	/**
	 * Serves as the SQLite row key that PlayListDao reads and sets after an insert.
	 */
	@SerializedName("unknown")
	private Long localId = 0l;
	@SerializedName("playlistId")
	private Long serverId = 0l;
	@SerializedName("playlistName")
	private String name = "";
	private Boolean isFavorite = false;
	private String youtubeId = "";
	private String imageThumb = "";

	public PlayListTop() {

	}

	/**
	 * PlayListDao's positional reader calls this with null for each NULL column, and a null
	 * argument replaces the field's default.
	 */
	public PlayListTop(Long localId, Long serverId, String name, Boolean isFavorite,
			String youtubeId, String imageThumb) {
		super();
		this.localId = localId;
		this.serverId = serverId;
		this.name = name;
		this.isFavorite = isFavorite;
		this.youtubeId = youtubeId;
		this.imageThumb = imageThumb;
	}

	public Long getLocalId() {
		return localId;
	}

	public void setLocalId(Long localId) {
		this.localId = localId;
	}

	public Long getServerId() {
		return serverId;
	}

	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}

	public String getName() {
		// Unlike MyVideo.getName, a null name comes back as null rather than ""; otherwise HTML in
		// the stored name is rendered as plain text.
		return name == null ? null : Html.fromHtml(name).toString();
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getIsFavorite() {
		return isFavorite;
	}

	public void setIsFavorite(Boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			// Null ids are written as 0 and a null flag as false, so every field is written.
			dest.writeLong(localId == null ? 0L : localId);
			dest.writeLong(serverId == null ? 0L : serverId);
			dest.writeString(name);
			// The flag goes out as a single byte of 1 or 0, and the reader treats only 1 as true.
			dest.writeByte((byte) (Boolean.TRUE.equals(isFavorite) ? 1 : 0));
			dest.writeString(youtubeId);
			dest.writeString(imageThumb);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Android finds this object through the field name CREATOR; createFromParcel goes through
	 * readFromParcel to the private constructor.
	 */
	public static final Parcelable.Creator<PlayListTop> CREATOR = new Parcelable.Creator<PlayListTop>() {

		public PlayListTop readFromParcel(Parcel in) {
			return new PlayListTop(in);
		}

		public PlayListTop[] newArrayOf(int size) {
			return new PlayListTop[size];
		}

		@Override
		public PlayListTop createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		@Override
		public PlayListTop[] newArray(int size) {
			return newArrayOf(size);
		}
	};

	/**
	 * Reads run in the same order as writeToParcel, and both ids come back non-null, as 0 where
	 * null was written. If a read throws, the fields after it keep their initial values.
	 */
	private PlayListTop(Parcel in) {
		try {
			localId = in.readLong();
			serverId = in.readLong();
			name = in.readString();
			isFavorite = in.readByte() == 1 ? true : false;
			youtubeId = in.readString();
			imageThumb = in.readString();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return "PlayList [id=" + localId + ", serverId=" + serverId + ", name=" + name + ", isFavorite="
				+ isFavorite + "]";
	}

	public String getYoutubeId() {
		return youtubeId;
	}

	public void setYoutubeId(String youtubeId) {
		this.youtubeId = youtubeId;
	}

	public String getImageThumb() {
		return imageThumb;
	}

	public void setImageThumb(String imageThumb) {
		this.imageThumb = imageThumb;
	}

}
