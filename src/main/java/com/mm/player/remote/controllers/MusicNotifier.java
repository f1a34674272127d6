/*
 * Posts and removes the ongoing playback notification in one of two styles, chosen by CacheConfig
 * on every show call. One style is a standard notification with a large icon and three action
 * buttons; the other uses a custom RemoteViews layout. Both post under the same static id, so each
 * show replaces whatever notification is up, whichever style it had, and hide cancels either one.
 * The previous, play/pause and next controls send the same broadcast actions with the same request
 * codes as the widget, and tapping the body opens the main activity.
 */
package com.mm.player.remote.controllers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.mm.player.MovieFFAndMusic;
import com.mm.player.R;
import com.mm.player.utils.caching.CacheConfig;

public class MusicNotifier {
    private Context context;
    private NotificationManager notificationManager;
    /**
     * Static, so it reflects the last show or hide call made by any instance, not just this one.
     * It is never checked against what the system actually displays.
     */
    public static boolean isShowing = false;
    /**
     * This single fixed id is what lets every show overwrite the previous notification and lets
     * hide remove it.
     */
    private static int notificationId = 1;
    private Bitmap placeholderBitmap;

    /**
     * Keeps the application context so the notifier does not hold on to the caller's activity. The
     * placeholder is decoded once here and reused for every show that has no cover.
     */
    public MusicNotifier(Context context) {
        this.context = context.getApplicationContext();
        notificationManager = (NotificationManager) this.context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        placeholderBitmap = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.ic_loading);
    }

    /**
     * Shows the playback notification.
     *
     * @param bmp : null if not set yet, the loading placeholder is used then
     */
    public void show(String playlistTitle, String videoTitle, boolean isPlaying, Bitmap bmp) {
        isShowing = true;

        // Because of this substitution, the ic_launcher branch in showRemoteControls and a null
        // large icon can only occur if decoding the placeholder returned null.
        if (bmp == null) {
            bmp = placeholderBitmap;
        }

        // The style is re-read on every call, so a changed setting takes effect on the next show.
        if (CacheConfig.isMediaControlsEnabled()) {
            showMediaControls(playlistTitle, videoTitle, isPlaying, bmp);
        } else {
            showRemoteControls(playlistTitle, videoTitle, isPlaying, bmp);
        }
    }

    /**
     * show Media controls for notification
     */
    private void showMediaControls(String playlistTitle, String videoTitle,
                                   boolean isPlaying, Bitmap bmp) {
        // PRIORITY_MAX ranks this above other notifications on platforms that honour notification
        // priority.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(playlistTitle)
                .setContentText(videoTitle)
                .setLargeIcon(bmp)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // open the main activity when the notification is tapped
        Intent notificationIntent = new Intent(context, MovieFFAndMusic.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 100,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        // The play/pause action shows the pause icon while playing and the play icon while
        // stopped.
        int resIdPlayOrPause;
        if (isPlaying) {
            resIdPlayOrPause = R.drawable.play_pause_on;
        } else {
            resIdPlayOrPause = R.drawable.play_play_on;
        }

        Intent previous = new Intent("action.media.previous.video");
        PendingIntent pendingPrevious = PendingIntent.getBroadcast(context, 2, previous,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Intent next = new Intent("action.media.next.video");
        PendingIntent pendingNext = PendingIntent.getBroadcast(context, 3, next,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Intent playPause = new Intent("action.media.play.or.pause.video");
        PendingIntent pendingPlayPause = PendingIntent.getBroadcast(context, 4, playPause,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The actions get empty titles, so only their icons carry meaning. Their order (previous,
        // play/pause, next) fixes where each appears.
        builder.addAction(R.drawable.selector_controller_previous_chapter,
                "", pendingPrevious);
        builder.addAction(resIdPlayOrPause, "", pendingPlayPause);
        builder.addAction(R.drawable.selector_controller_next_chapter, "",
                pendingNext);

        Notification notification = builder.build();

        // The ongoing flag keeps the user from dismissing the notification; only hide removes it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(notificationId, notification);
    }

    /**
     * show remote controls for notification using a custom layout
     *
     * @param bmp : null if not set yet
     */
    private void showRemoteControls(String playlistTitle, String videoTitle,
                                    boolean isPlaying, Bitmap bmp) {
        // The title and text here are fixed because the visible content comes from the custom
        // layout set below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle("Music Controller").setContentText("");

        // open the main activity when the notification is tapped
        Intent notificationIntent = new Intent(context, MovieFFAndMusic.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 100,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.notification_top_video_controller);

        Intent previous = new Intent("action.media.previous.video");
        PendingIntent pendingPrevious = PendingIntent.getBroadcast(context, 2, previous,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Intent next = new Intent("action.media.next.video");
        PendingIntent pendingNext = PendingIntent.getBroadcast(context, 3, next,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Intent playPause = new Intent("action.media.play.or.pause.video");
        PendingIntent pendingPlayPause = PendingIntent.getBroadcast(context, 4, playPause,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Because the RemoteViews is built fresh each time, the else branch relies on the layout's
        // default visibility for the playlist label.
        if (TextUtils.isEmpty(playlistTitle)) {
            // hide playlist title
            views.setViewVisibility(R.id.tvPlaylistName, View.GONE);
        } else {
            views.setTextViewText(R.id.tvPlaylistName, playlistTitle);
        }
        // Unlike the widget, the video title is set even when it is null or empty.
        views.setTextViewText(R.id.tvVideoName, videoTitle);
        if (isPlaying) {
            views.setImageViewResource(R.id.ivPlayOrPause, R.drawable.play_pause);
        } else {
            views.setImageViewResource(R.id.ivPlayOrPause, R.drawable.play_play);
        }
        views.setOnClickPendingIntent(R.id.btnPreviousChapter, pendingPrevious);
        views.setOnClickPendingIntent(R.id.btnNextChapter, pendingNext);
        views.setOnClickPendingIntent(R.id.ivPlayOrPause, pendingPlayPause);

        // show bmp thumbnail
        if (bmp == null) {
            views.setImageViewResource(R.id.ivNotifyImage, R.drawable.ic_launcher);
        } else {
            views.setImageViewBitmap(R.id.ivNotifyImage, bmp);
        }

        builder.setContent(views);
        Notification notification = builder.build();

        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Cancelling an id that is not posted has no effect, so hide can safely be called more than
     * once.
     */
    public void hide() {
        notificationManager.cancel(notificationId);
        isShowing = false;
    }
}
