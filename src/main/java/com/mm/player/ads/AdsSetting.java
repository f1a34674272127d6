/*
 * Holds the ad configuration both as one lazily created shared instance and as the Gson target for
 * the remote JSON. @SerializedName maps JSON keys to fields, for example "large" to largeId and
 * "small" to smallId. Until a fetch succeeds the defaults apply: AdMob off, both unit ids at their
 * defaults, and space and publisher ids set to "0".
 */
package com.mm.player.ads;

import com.google.gson.annotations.SerializedName;

public class AdsSetting {

	/**
	 * The shared object that getInstance returns. Instances parsed by Gson are separate and are
	 * only read to copy values across.
	 */
	private static AdsSetting instance;
	private final String defaultLargeId = "ca-app-pub-0000000000000000/1111111111";
	private final String defaultSmallId = "ca-app-pub-0000000000000000/2222222222";
@SerializedName("packageName") private String packageName;
@SerializedName("packageNameMarketing") private String packageNameMarketing;
	/**
	 * Interstitial unit id. It keeps defaultLargeId when the JSON has no "large" key.
	 */
	@SerializedName("large")
	private String largeId = defaultLargeId;
	@SerializedName("small")
	private String smallId = defaultSmallId;
	/**
	 * loadBanner treats only 1 as enabled, so the default 0 and any other value leave banners off.
	 */
	@SerializedName("admobEnable")
	private int admobEnable = 0;
	@SerializedName("adspaceid")
	private String adSpaceId = "0";
	@SerializedName("publisherid")
	private String publisherId = "0";
	@SerializedName("isDownload")
	private int isDownload = 0;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageNameMarketing() {
		return packageNameMarketing;
	}

	public void setPackageNameMarketing(String packageNameMarketing) {
		this.packageNameMarketing = packageNameMarketing;
	}

	public String getLargeId() {
		return largeId;
	}

	public void setLargeId(String largeId) {
		this.largeId = largeId;
	}

	public String getAdSpaceId() {
		return adSpaceId;
	}

	public void setAdSpaceId(String adSpaceId) {
		this.adSpaceId = adSpaceId;
	}

	public String getPublisherId() {
		return publisherId;
	}

	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}

	public String getSmallId() {
		return smallId;
	}

	public void setSmallId(String smallId) {
		this.smallId = smallId;
	}

	public int getAdmobEnable() {
		return admobEnable;
	}

	public void setAdmobEnable(int admobEnable) {
		this.admobEnable = admobEnable;
	}

	/**
	 * Creates the instance on the first call, and every later call returns the same object.
	 */
	public static AdsSetting getInstance() {
		if (instance == null) {
			instance = new AdsSetting();
		}
		return instance;
	}

	/**
	 * fetchAdSettings calls this before each request.
	 */
	public void disableAdmob() {
		admobEnable = 0;
	}

	@Override
	public String toString() {
		// Lists only the two unit ids and the AdMob flag.
		return "AdsSetting [admobLargeId=" + largeId + ", admobSmallId="
				+ smallId + ", isAdmobEnable=" + admobEnable + "]";
	}

	public int getIsDownload() {
		return isDownload;
	}

	public void setIsDownload(int isDownload) {
		this.isDownload = isDownload;
	}

}
