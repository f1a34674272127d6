/*
 * Holds one video's metadata as a bean that Gson fills from JSON and that Android passes between
 * components as a Parcelable. JSON keys map through @SerializedName, and most text fields start as
 * empty strings, so a key missing from the JSON reads as "" rather than null. writeToParcel and
 * the private Parcel constructor move a fixed subset of fields in one matching order, and CREATOR
 * routes unparceling to that constructor. getName renders stored HTML as plain text, and
 * getYoutubeThumbUrl builds a thumbnail address from youtubeId.
 */
package com.mm.player.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.google.gson.annotations.SerializedName;
import com.mm.player.youtube.data.Comment;
import com.mm.player.youtube.api.LinkResolver;
import com.mm.player.utils.TraceLog;

import java.math.BigInteger;
import java.util.List;

public class MyVideo implements Parcelable {
	/**
	 * Has no annotation and no initial value, so Gson matches it by its own field name and it
	 * stays null until set; it is not carried through a Parcel.
	 */
	private Long videoId;
	@SerializedName("filmId")
	private Long serverId = 0L;
	@SerializedName("youtubeId")
	private String youtubeId = "";
	/**
	 * Both URLs start null, are matched by Gson under their field names, and are not written to a
	 * Parcel.
	 */
	private String urlHQ;
	private String urlMedium;
	@SerializedName("name")
	private String name = "";
	private Boolean isFavorite = false;
	/**
	 * Starts at 0 and is not written to a Parcel, so an unparceled copy always has 0 here.
	 */
	private int cacheState = 0;
	@SerializedName("year")
	private String year = "";
	@SerializedName("imdb")
	private String ratingIMDB = "";
	@SerializedName("thumb")
	private String imageHD = "";
	@SerializedName("countryId")
	private Long countryId = 0L;
	@SerializedName("category")
	private String categories = "";
	private Boolean isSeries = false;
	@SerializedName("siteId")
	private String siteId = "";
	/**
	 * Not filled by the full constructor, so they keep "" unless set; unlike most fields below
	 * they do cross a Parcel.
	 */
	private String episodeId = "";
	private String episodePartId = "";

	/**
	 * None of these fields is set by a constructor or carried through a Parcel, and each starts
	 * null until its setter runs.
	 */
	private String information;
	private BigInteger viewCount;
	private BigInteger likeCount;
	private BigInteger dislikeCount;
	private List<Comment> comments;
	
	/**
	 * Gson can use this no-arg constructor, which runs the field initializers so that absent JSON
	 * keys keep their defaults.
	 */
	public MyVideo() {
		
	}
	
	/**
	 * An argument passed as null replaces the field's default with null, while episodeId,
	 * episodePartId and the count fields keep their initial values.
	 */
	public MyVideo(Long videoId, Long serverId, String youtubeId, String urlHQ, String urlMedium, String name,
			Boolean isFavorite, int cacheState, String year, String ratingIMDB, String imageHD, Long countryId,
			String categories, Boolean isSeries, String siteId) {
		super();
		this.videoId = videoId;
		this.serverId = serverId;
		this.youtubeId = youtubeId;
		this.urlHQ = urlHQ;
		this.urlMedium = urlMedium;
		this.name = name;
		this.isFavorite = isFavorite;
		this.cacheState = cacheState;
		this.year = year;
		this.ratingIMDB = ratingIMDB;
		this.imageHD = imageHD;
		this.countryId = countryId;
		this.categories = categories;
		this.isSeries = isSeries;
		this.siteId = siteId;
	}
	
	

	public Long getCountryId() {
		return countryId;
	}

	public void setCountryId(Long countryId) {
		this.countryId = countryId;
	}

	public String getCategories() {
		return categories;
	}

	public void setCategories(String categories) {
		this.categories = categories;
	}

	public Boolean getIsSeries() {
		return isSeries;
	}

	public void setIsSeries(Boolean isSeries) {
		this.isSeries = isSeries;
	}

	public Long getVideoId() {
		return videoId;
	}
	public void setVideoId(Long videoId) {
		this.videoId = videoId;
	}
	public Long getServerId() {
		return serverId;
	}
	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}
	public String getYoutubeId() {
		return youtubeId;
	}
	public void setYoutubeId(String youtubeId) {
		this.youtubeId = youtubeId;
	}
	public String getUrlHQ() {
		return urlHQ;
	}
	public void setUrlHQ(String urlHQ) {
		this.urlHQ = urlHQ;
	}
	public String getUrlMedium() {
		return urlMedium;
	}
	public void setUrlMedium(String urlMedium) {
		this.urlMedium = urlMedium;
	}
	public String getName() {
		// A null name is logged with youtubeId and turned into "", so callers never get null from
		// this getter.
		if(name == null) {
			TraceLog.info(youtubeId);
			return "";
		} else {
			// The stored name may hold HTML entities or tags; this returns the rendered plain
			// text, so "Tom &amp; Jerry" reads as "Tom & Jerry" while the field keeps the raw
			// form.
			return Html.fromHtml(name).toString();			
		}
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

	public String getYoutubeThumbUrl() {
			// The key comes from LinkResolver and is placed between the fixed image path and
			// /default.jpg, so a key of abc gives a path ending in /vi/abc/default.jpg.
			String videoKey = LinkResolver.extractVideoKey(youtubeId);
			final String youtubeThumbUrl = "http://img.youtube.com/vi/" + videoKey + "/default.jpg";
		return youtubeThumbUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The private Parcel constructor reads these values back in exactly this order, so adding,
		// removing or reordering a write needs the same change there.
		try {
			// A null serverId is written as 0 and a null flag as false, so every field is written.
			dest.writeLong(serverId == null ? 0L : serverId);
			dest.writeString(youtubeId);
			dest.writeString(name);
			dest.writeString(ratingIMDB);
			dest.writeString(imageHD);
			// Each flag is sent as the int 1 or 0, and the reader treats only 1 as true.
			dest.writeInt(Boolean.TRUE.equals(isFavorite)?1:0);
			dest.writeInt(Boolean.TRUE.equals(isSeries)?1:0);
			dest.writeString(siteId);
			dest.writeString(episodeId);
			dest.writeString(episodePartId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Android finds this object through the field name CREATOR; createFromParcel goes through
	 * readFromParcel to the private constructor.
	 */
	public static final Parcelable.Creator<MyVideo> CREATOR = new Parcelable.Creator<MyVideo>() {


		public MyVideo readFromParcel(Parcel in) {
			return new MyVideo(in);
		}

		public MyVideo[] newArrayOf(int size) {
			return new MyVideo[size];
		}

		@Override
		public MyVideo createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		@Override
		public MyVideo[] newArray(int size) {
			return newArrayOf(size);
		}
	};
	
	/**
	 * Fields that are never written keep their initial values, so videoId and both URLs stay null
	 * and year, countryId and categories stay empty or 0. A serverId written as 0 for null comes
	 * back as 0, not null. If a read throws, the fields after it keep their defaults.
	 */
	private MyVideo(Parcel in) {
        try {
			serverId = in.readLong();
			youtubeId = in.readString();
			name = in.readString();
			ratingIMDB = in.readString();
			imageHD = in.readString();
			isFavorite = in.readInt()==1?true:false;
			isSeries = in.readInt()==1?true:false;
			siteId = in.readString();
			episodeId = in.readString();
			episodePartId = in.readString();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	public BigInteger getViewCount() {
		return viewCount;
	}

	public void setViewCount(BigInteger viewCount) {
		this.viewCount = viewCount;
	}

	public BigInteger getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(BigInteger likeCount) {
		this.likeCount = likeCount;
	}

	public BigInteger getDislikeCount() {
		return dislikeCount;
	}

	public void setDislikeCount(BigInteger dislikeCount) {
		this.dislikeCount = dislikeCount;
	}

	public List<Comment> getComments() {
		return comments;
	}

	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}

	public String getInformation() {
		return information;
	}

	public void setInformation(String information) {
		this.information = information;
	}

	public int getCacheState() {
		return cacheState;
	}

	public void setCacheState(int cacheState) {
		this.cacheState = cacheState;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getRatingIMDB() {
		return ratingIMDB;
	}

	public void setRatingIMDB(String ratingIMDB) {
		this.ratingIMDB = ratingIMDB;
	}

	public String getImageHD() {
		return imageHD;
	}

	public void setImageHD(String imageHD) {
		this.imageHD = imageHD;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getEpisodeId() {
		return episodeId;
	}

	public void setEpisodeId(String episodeId) {
		this.episodeId = episodeId;
	}

	public String getEpisodePartId() {
		return episodePartId;
	}

	public void setEpisodePartId(String episodePartId) {
		this.episodePartId = episodePartId;
	}

	@Override
	public String toString() {
		// The list-valued comments field is left out of the text.
		return "MyVideo [id=" + videoId + ", serverId=" + serverId + ", youtubeId=" + youtubeId + ", urlHQ=" + urlHQ
				+ ", urlMedium=" + urlMedium + ", name=" + name + ", isFavorite=" + isFavorite + ", cacheState="
				+ cacheState + ", year=" + year + ", ratingIMDB=" + ratingIMDB + ", imageHD=" + imageHD + ", countryId="
				+ countryId + ", categories=" + categories + ", isSeries=" + isSeries + ", siteId=" + siteId
				+ ", episodeId=" + episodeId + ", episodePartId=" + episodePartId + ", information=" + information
				+ ", viewCount=" + viewCount + ", likeCount=" + likeCount + ", dislikeCount=" + dislikeCount
				+ ", comments=" + "]";
	}
	
	

}
