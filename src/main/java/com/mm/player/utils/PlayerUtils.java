/*
 * Static helpers for the player's screens: half-star rating display, duration text, network and
 * package checks, download paths, stream-link resolution, and bookmark dialogs. parseVideoLinks
 * writes a MyVideo's HQ and medium URLs, and getVideoLink later reads them, preferring HQ. Each
 * bookmark dialog does its database work on a new thread once confirmed. It then calls the
 * listener on that thread and sends a broadcast so other screens reload. Saving a video bookmark
 * also starts VideoDownloader through startBackgroundTask. Downloaded files live in
 * getDownloadDirectory, are named by getCacheFilePath, and are deleted by the video removal
 * dialog.
 */
package com.mm.player.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.Toast;

import com.mm.player.PlayFFVideoDetailActivity;
import com.mm.player.R;
import com.mm.player.data.MyVideo;
import com.mm.player.data.PlayListDao;
import com.mm.player.data.PlayListTop;
import com.mm.player.data.VideoDao;
import com.mm.player.extractor.resolver.LinkResolver;
import com.mm.player.extractor.resolver.VideoLink;
import com.mm.player.services.VideoDownloader;
import com.mm.player.streaming.links.quality.LinkQuality;
import com.mm.player.ads.AdsSetting;
import com.mm.player.utils.caching.CacheConfig;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class PlayerUtils {

	/**
	 * Each entry of rateViews is one half-star, with even indexes showing left halves and odd ones
	 * right halves, so ten views cover a 0 to 5 star range. A rating string of "10" lights all
	 * ten.
	 */
	public static void setRating(String contentRating, ImageView[] rateViews) {
		int rateCount = rateViews.length;
		try {
			// The rating string is halved, so a rating of "7" gives 3.5. A non-numeric
			// string throws NumberFormatException, which is caught below, so the stars stay as
			// they were.
			float rating = Float.parseFloat(contentRating) / 2f;
			updateRatingStars(rating, 0, rateCount, rateViews);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the views by recursion, one call per index, from i up to rateCount. The call depth
	 * therefore equals the array length.
	 */
	private static void updateRatingStars(float rating, int i, float rateCount, ImageView[] rateViews) {
		if (i >= rateCount) {
			return;
		}

		// View i stands for the half-star that reaches (i + 1) * 0.5 and is lit while that value is
		// at most rating. For example, with rating 2.0 views 0 to 3 are on and views 4 and up are
		// off, so a rating of 0 lights none.
		if (((i + 1) * 0.5f) <= rating) {
			if (i % 2 == 0) {
				rateViews[i].setImageResource(R.drawable.rate_on_left);
			} else {
				rateViews[i].setImageResource(R.drawable.rate_on_right);
			}
		} else {
			if (i % 2 == 0) {
				rateViews[i].setImageResource(R.drawable.rate_off_left);
			} else {
				rateViews[i].setImageResource(R.drawable.rate_off_right);
			}
		}

		updateRatingStars(rating, i + 1, rateCount, rateViews);
	}

	public static void startBackgroundTask(Context context) {
		// The isRunning flag stops a second run from starting while one is active. Otherwise run()
		// is called directly on the caller's thread; confirmBookmarkVideo calls it from its worker
		// thread.
		if (VideoDownloader.isRunning) {
			return;
		}

		VideoDownloader.getInstance(context.getApplicationContext()).run();
	}

	/**
	 * Returns true as soon as any network reports CONNECTED. It returns false when the service or
	 * its info list is null, or when no network is connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static void startActivityWithTransition(Activity activity, Intent intent, boolean finish) {
		activity.startActivity(intent);
		// Must follow startActivity so the slide animation applies to this launch. When finish is
		// set, it also applies before the caller closes.
		activity.overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);

		if (finish) {
			activity.finish();
		}
	}

	/**
	 * Minutes are not wrapped into hours, so 3,725,000 ms gives 3725 s and "62:05". Zero or
	 * negative input gives "00:00", and leftover milliseconds are dropped, so 999 ms also gives
	 * "00:00".
	 */
	public static String formatDuration(long durationInMilliSeconds) {
		if (durationInMilliSeconds <= 0) {
			return "00:00";
		}

		long durationInSeconds = durationInMilliSeconds / 1000;
		int minutes = (int) (durationInSeconds / 60);
		int seconds = (int) (durationInSeconds % 60);

		return String.format("%02d:%02d", minutes, seconds);
	}

	public static String getDownloadDirectory(Context context) {
		// mkdir creates only the last folder level, and its result is ignored. The path is
		// returned whether or not the folder could be made.
		String directory = CacheConfig.getCacheDirectory(context) + File.separator + "DownloadedFilms";

		File folder = new File(directory);
		if (!folder.exists() || !folder.isDirectory()) {
			folder.mkdir();
		}

		return directory;
	}

	// Compares the Base64 form of the package name against known values; true unless it matches the accepted one
	public static boolean isValidPackageName(Context context) {
		try {
			// Base64.DEFAULT appends a line break, and trim removes it so the text can match the
			// stored constants.
			String packageName = new String(Base64.encodeToString(context.getPackageName().getBytes("UTF-8"), Base64.DEFAULT)).trim();

			String rejectedName = "bmV3V2luLm1wM3R1YmU=", otherRejectedName = "dlRlY2hub2xvR3kubXAzdHViZQ==", acceptedName = "Y29tLm1tLnBsYXllcg==";
			// Hash codes are compared rather than the strings. The first two checks return the
			// same true as the fall-through, so only a match with the third constant yields false.
			// An encoding failure also ends in true.
			int packageNameHashCode = packageName.hashCode();

			if (packageNameHashCode == rejectedName.hashCode()) {
				return true;
			}

			if (packageNameHashCode == otherRejectedName.hashCode()) {
				return true;
			}

			if (packageNameHashCode == acceptedName.hashCode()) {
				return false;
			}

			return true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return true;
	}

	public static String getCacheFilePath(Context context, String id) {
		// The file name is the id's String.hashCode and may be negative, such as "-4521". The same
		// id always maps to the same path. This call also creates the download folder if needed.
		return new StringBuilder(getDownloadDirectory(context)).append(File.separator).append(id.hashCode()).toString();
	}

	public static void showInfoDialog(Activity activity, String message, DialogInterface.OnClickListener handler) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(activity.getString(R.string.dialog_information_title));
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton(activity.getString(R.string.ok_label), handler);
		alertDialogBuilder.create().show();
	}

	// Parsing and getting playable links
	public static boolean parseVideoLinks(MyVideo video) {
		try {
			LinkResolver.ResolverState state = new LinkResolver.ResolverState();
			List<VideoLink> links = null;
			// The raw link comes from the video's YoutubeId. An empty result stops parsing with
			// false before any URL on the video is changed.
			String rawUrl = LinkResolver.getRawLink(video.getYoutubeId());
			TraceLog.debug("Parsing raw link: " + rawUrl);
			if (TextUtils.isEmpty(rawUrl)) {
				return false;
			}

			// Branch order matters: a site id wins first, then a raw link without "http", then a
			// Google Docs link, then the third host marker. Any other http link is stored
			// unchanged as the HQ URL and counts as success.
			if (!TextUtils.isEmpty(video.getSiteId())) {
				links = LinkResolver.resolveLinks(video);
			} else if (!rawUrl.contains("http")) {
				// Up to two attempts, stopping early once links are found or the shared resolver
				// state reports it is exhausted.
				for (int i = 0; i < 2; i++) {
					links = LinkResolver.resolveWithState(rawUrl, state);
					if (links.size() > 0) {
						break;
					}

					if (state.isExhausted()) {
						break;
					}
				}
			} else if (rawUrl.contains("docs.google.com")) {
				for (int i = 0; i < 2; i++) {
					links = LinkResolver.resolveGoogleDocs(rawUrl);
					if (links.size() > 0) {
						break;
					}

					if (state.isExhausted()) {
						break;
					}
				}
			} else if (rawUrl.contains("movietube")) {
				links = LinkResolver.resolveMovieTube(rawUrl);
			} else {
				video.setUrlHQ(rawUrl);
				return true;
			}

			// Quality mapping: the first High link is kept only if the video has no HQ URL yet.
			// The last Medium link wins, and a Low link fills the medium slot only until a Medium
			// one has been seen. For [Low a, Low b] the medium URL ends as b; for [Low a, Medium
			// b, Low c] it stays b.
			boolean hasMediumLink = false;
			for (VideoLink link : links) {
				if (link.getQuality() == LinkQuality.High) {
					if (TextUtils.isEmpty(video.getUrlHQ())) {
						video.setUrlHQ(link.getUrl());
					}
				} else if (link.getQuality() == LinkQuality.Medium) {
					video.setUrlMedium(link.getUrl());
					hasMediumLink = true;
				} else if (link.getQuality() == LinkQuality.Low) {
					if (hasMediumLink == false) {
						video.setUrlMedium(link.getUrl());
					}
				}
			}

			return links != null && links.size() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void exitIfInvalidPackage(Context context) {
		// Quit the process when the package name check fails
		if (isValidPackageName(context)) {
			// System.exit(0) ends the whole process at once, without finishing open activities.
			System.exit(0);
		}
	}

	public static String getVideoLink(MyVideo video) {
		// HQ is preferred. When it is empty the medium URL is returned, which may itself be empty
		// or null.
		if (TextUtils.isEmpty(video.getUrlHQ())) {
			return video.getUrlMedium();
		} else {
			return video.getUrlHQ();
		}
	}

	public static void openVideoPlayer(Activity activity, PlayListTop playlist, List<MyVideo> videos, int position) {
		Intent intent = new Intent(activity, PlayFFVideoDetailActivity.class);
		if (playlist != null) {
			intent.putExtra("pickedPlaylist", playlist);
		}

		// The cast needs the caller to pass an ArrayList; any other List type throws
		// ClassCastException here.
		intent.putExtra("pickedVideos", (ArrayList<MyVideo>) videos);
		intent.putExtra("videoPosition", position);

		startActivityWithTransition(activity, intent, false);
	}

	public static void openUrl(Context context, String link) {
		// If no installed app handles the URI, startActivity throws ActivityNotFoundException.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}

	public static boolean isHttpUrl(String link) {
		if (TextUtils.isEmpty(link)) {
			return false;
		}

		// Matches "https" as well as "http", and any other text that starts with "http".
		return link.startsWith("http");
	}

	public static String decodeBase64Link(String encodedLink) {
		byte[] decodedBytes = Base64.decode(encodedLink, Base64.DEFAULT);
		// The bytes are read with the platform default charset. Only the text before the separator
		// is kept. If the separator is missing, indexOf returns -1 and substring throws.
		String decodedLink = new String(decodedBytes);

		return decodedLink.substring(0, decodedLink.indexOf(";$#%!;"));
	}

	// Playlist bookmark handlers
	public static void confirmBookmarkPlaylist(final Activity activity, final PlayListTop playlist, final PlayListTopListener listener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(activity.getString(R.string.bookmark_playlist_title));
		alertDialogBuilder.setMessage(activity.getString(R.string.bookmark_playlist_message) + playlist.getName() + "?");
		alertDialogBuilder.setPositiveButton(activity.getString(R.string.bookmark_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						PlayListDao playlistDao = DatabaseManager.getInstance(activity).getDaoSession().getPlayListDao();
						// The flag is set on the passed object first. A playlist that already
						// exists is not updated in the database, only in memory.
						playlist.setIsFavorite(true);

						// A playlist is matched by its YoutubeId. The local id is cleared before
						// insert so the DAO assigns a new id instead of reusing a stale one.
						List<PlayListTop> playlists = playlistDao.queryBuilder().where(PlayListDao.Properties.YoutubeId.eq(playlist.getYoutubeId())).list();
						if (playlists == null || playlists.size() <= 0) { // Not exists yet
							playlist.setLocalId(null);

							long id = playlistDao.insert(playlist);
							playlist.setLocalId(id);
						}

						// The listener runs on this worker thread, so any view work it does must
						// be posted to the UI thread.
						if (listener != null) {
							listener.onPlayListTopAdded(playlist);
						}

						Intent intent = new Intent("action.reload.bookmark");
						intent.putExtra("playlistAdded", playlist.getYoutubeId());
						activity.sendBroadcast(intent);
					}
				}).start();
			}
		});
		alertDialogBuilder.setNegativeButton(activity.getString(R.string.bookmark_cancel), null);
		alertDialogBuilder.create().show();
	}

	public static void confirmRemovePlaylistBookmark(final Context context, final PlayListTop playlist,
			final PlayListTopListener listener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(context.getString(R.string.bookmark_delete_title));
		alertDialogBuilder.setMessage(context.getString(R.string.bookmark_delete_playlist_message));
		alertDialogBuilder.setPositiveButton(context.getString(R.string.bookmark_remove_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						PlayListDao playlistDao = DatabaseManager.getInstance(context).getDaoSession().getPlayListDao();
						playlist.setIsFavorite(false);

						List<PlayListTop> playlists = playlistDao.queryBuilder().where(PlayListDao.Properties.YoutubeId.eq(playlist.getYoutubeId())).list();
						// Only the first matching row is deleted, even if several rows share the
						// YoutubeId.
						if (playlists != null && playlists.size() > 0) { // Already
																			// exists
																			// as
																			// bookmarked
							playlistDao.delete(playlists.get(0));
						}

						if (listener != null) {
							listener.onPlayListTopRemoved(playlist);
						}

						Intent intent = new Intent("action.reload.bookmark");
						// Receivers must read this exact key spelling to learn which playlist was
						// removed.
						intent.putExtra("playlistDelted", playlist.getYoutubeId());
						context.sendBroadcast(intent);
					}
				}).start();
			}
		});
		alertDialogBuilder.setNegativeButton(context.getString(R.string.bookmark_cancel), null);
		alertDialogBuilder.create().show();
	}

	// Video bookmark handlers
	public static void confirmBookmarkVideo(final Activity activity, final MyVideo video, final MyVideoListener listener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(activity.getString(R.string.bookmark_dialog_title));
		alertDialogBuilder.setMessage(activity.getString(R.string.bookmark_dialog_message) + video.getName() + "?");
		alertDialogBuilder.setPositiveButton(activity.getString(R.string.bookmark_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						// The toast is posted to the UI thread because this code runs on a worker
						// thread. It appears only when the downloads setting is above zero and the
						// video is not a series episode.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (AdsSetting.getInstance().getIsDownload() > 0) {
									if (!video.getIsSeries()) {
										Toast.makeText(activity, "Start Downloading...!", Toast.LENGTH_SHORT).show();
									}
								}
							}
						});

						VideoDao videoDao = DatabaseManager.getInstance(activity).getDaoSession().getVideoDao();
						video.setIsFavorite(true);
						// Clears the resolved stream URLs, so the stored row holds none.
						video.setUrlHQ(null);
						video.setUrlMedium(null);

						// Series episodes are matched by server id and inserted only if absent. A
						// video with a positive local id is updated in place. Any other video is
						// looked up by YoutubeId, then inserted or re-flagged.
						if (video.getIsSeries()) { // Video is a series episode
							MyVideo dbVideo = videoDao.findSeriesByServerId(video);
							if (dbVideo == null) {
								long id = videoDao.insert(video);
								video.setVideoId(id);
							}
						} else if (video.getVideoId() != null && video.getVideoId() > 0) { // Video
																					// already
																					// saved
							videoDao.update(video);

						} else { // Videos not bookmarked yet
							MyVideo dbVideo = videoDao.findByYoutubeId(video.getYoutubeId());
							if (dbVideo == null) { // Video not save yet
								// The id is cleared so the DAO assigns a fresh one on insert.
								video.setVideoId(null);

								long id = videoDao.insert(video);
								video.setVideoId(id);

							} else { // Video already stored in database
								dbVideo.setIsFavorite(true);

								videoDao.update(dbVideo);
							}
						}

						if (listener != null) {
							listener.onMyVideoAdded(video);
						}

						Intent intent = new Intent("action.reload.video.bookmarked");
						intent.putExtra("bookmarkedIdAdded", video.getYoutubeId());
						activity.sendBroadcast(intent);

						// Runs after the database write and the broadcast, on this same worker
						// thread.
						startBackgroundTask(activity);
					}
				}).start();
			}
		});
		alertDialogBuilder.setNegativeButton(activity.getString(R.string.bookmark_cancel), null);
		alertDialogBuilder.create().show();
	}

	public static void confirmRemoveVideoBookmark(final Context context, final MyVideo video, final MyVideoListener listener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(context.getString(R.string.bookmark_delete_title));
		alertDialogBuilder.setMessage(context.getString(R.string.bookmark_delete_message) + video.getName() + "?");
		alertDialogBuilder.setPositiveButton(context.getString(R.string.bookmark_remove_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						VideoDao videoDao = DatabaseManager.getInstance(context).getDaoSession().getVideoDao();
						video.setIsFavorite(false);
						// A cache state of 0 is stored with the cleared flag. Non-series rows are
						// kept rather than deleted, while series episode rows are removed.
						video.setCacheState(0);

						if (video.getIsSeries()) { // Video is a series episode
							MyVideo dbVideo = videoDao.findSeriesByServerId(video);
							if (dbVideo != null) {
								videoDao.delete(dbVideo);
							}
						} else if (video.getVideoId() != null && video.getVideoId() > 0) { // Video
																					// already
																					// saved
							videoDao.update(video);
						} else { // Bookmarked object is not saved yet to
									// database
							MyVideo dbVideo = videoDao.findByYoutubeId(video.getYoutubeId());
							if (dbVideo != null) {
								dbVideo.setIsFavorite(false);
								dbVideo.setCacheState(0);
								videoDao.update(dbVideo);
							}
						}

						if (listener != null) {
							listener.onMyVideoRemoved(video);
						}

						Intent intent = new Intent("action.reload.video.bookmarked");
						intent.putExtra("bookmarkedIdDeleted", video.getYoutubeId());
						context.sendBroadcast(intent);

						// Remove cached file
						String filePath = getCacheFilePath(context, video.getYoutubeId());
						File file = new File(filePath);
						if (file.exists()) {
							file.delete();
						}
						File tempFile = new File(filePath + "temp");
						if (tempFile.exists()) {
							tempFile.delete();
						}
					}
				}).start();

			}
		});
		alertDialogBuilder.setNegativeButton(context.getString(R.string.bookmark_cancel), null);
		alertDialogBuilder.create().show();
	}
}
