package com.mm.player.utils.caching;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Cache locations and the platform features the image cache, player and notification rely on.
 */
public class CacheConfig {

	/** External files directory when storage is mounted, else the internal cache directory. */
	public static File getCacheDirectory(Context context) {
		// Null when shared storage is not available, so the internal cache directory is used
		// instead.
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getCacheDir();
		}
		// The directory is created on first use so callers can write into it directly.
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	/**
	 * The same directory as getCacheDirectory, which is created if missing, returned as a path
	 * string.
	 */
	public static String getCacheFolder(Context context) {
		return getCacheDirectory(context).getPath();
	}

	/** From Honeycomb, bitmaps live on the VM heap and are held by the memory cache. */
	public static boolean isBitmapCacheEnabled() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/** From Honeycomb, bitmaps are freed by the garbage collector and need no recycle. */
	public static boolean isRecycleDisabled() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/** Notification media controls (custom big content views) from Jelly Bean. */
	public static boolean isMediaControlsEnabled() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isErrorRetryEnabled() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/** MediaPlayer.getAudioSessionId exists from Gingerbread. */
	public static boolean isAudioSessionSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/** Bitmap.getByteCount exists from Honeycomb MR1. */
	public static boolean supportsByteCount() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}
}
