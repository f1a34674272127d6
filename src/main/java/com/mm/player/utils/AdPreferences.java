/*
 * Wraps one private SharedPreferences file that holds ad flags, sync state, the chosen quality,
 * the ids of played videos and lists kept as Gson JSON strings. Every setter writes with apply(),
 * so later reads through the same preferences see the value before it reaches disk. Lists are
 * written whole by putJson and read back by getJson, which never returns null.
 */
package com.mm.player.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mm.player.data.Category;
import com.mm.player.data.Country;
import com.mm.player.data.MyVideo;
import com.mm.player.streaming.links.quality.LinkQuality;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's stored settings and saved lists, in one SharedPreferences file.
 */
public class AdPreferences {
	private static final String NAME = "ad_preferences";
	private final SharedPreferences prefs;

	public AdPreferences(Context context) {
		prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/** True until a shown large ad is recorded with setShown(false). */
	public boolean shouldShowLargeAd() {
		return prefs.getBoolean("show_large_ad", true);
	}

	/** FullBPlayFFScreen passes false once it has shown the large ad. */
	public void setShown(boolean showLargeAd) {
		prefs.edit().putBoolean("show_large_ad", showLargeAd).apply();
	}

	public void setFinishOnClose(boolean finishOnClose) {
		prefs.edit().putBoolean("finish_on_close", finishOnClose).apply();
	}

	public void saveCategories(List<Category> categories) {
		putJson("categories", categories);
	}

	public List<Category> getCategories() {
		return getJson("categories", new TypeToken<List<Category>>() {}.getType());
	}

	public void saveCountries(List<Country> countries) {
		putJson("countries", countries);
	}

	public List<Country> getCountries() {
		return getJson("countries", new TypeToken<List<Country>>() {}.getType());
	}

	public void saveVideos(List<MyVideo> videos) {
		putJson("videos", videos);
	}

	public void saveFilms(List<MyVideo> films) {
		putJson("films", films);
	}

	public void setLastUpdate(long lastUpdate) {
		prefs.edit().putLong("last_update", lastUpdate).apply();
	}

	public long getLastUpdate() {
		// 0 means no update has been recorded.
		return prefs.getLong("last_update", 0L);
	}

	public boolean isSynced() {
		return prefs.getBoolean("synced", false);
	}

	public void setSynced(boolean synced) {
		prefs.edit().putBoolean("synced", synced).apply();
	}

	public LinkQuality getQuality() {
		// Defaults to High when nothing is stored; a stored name that is not a LinkQuality
		// constant makes valueOf throw.
		return LinkQuality.valueOf(prefs.getString("quality", LinkQuality.High.name()));
	}

	public void setQuality(LinkQuality quality) {
		prefs.edit().putString("quality", quality.name()).apply();
	}

	/** Adds the YouTube id to the set of played videos. */
	public void markAsPlayed(String youtubeId) {
		// The set from getStringSet must not be changed in place, so a copy is modified and
		// written back.
		Set<String> played = new HashSet<String>(prefs.getStringSet("played", new HashSet<String>()));
		played.add(youtubeId);
		prefs.edit().putStringSet("played", played).apply();
	}

	private void putJson(String key, Object value) {
		prefs.edit().putString(key, new Gson().toJson(value)).apply();
	}

	private <T> List<T> getJson(String key, java.lang.reflect.Type type) {
		// A missing key reads as "[]", giving an empty list; stored JSON that parses to null is
		// replaced with a new empty list.
		List<T> list = new Gson().fromJson(prefs.getString(key, "[]"), type);
		return list == null ? new ArrayList<T>() : list;
	}
}
