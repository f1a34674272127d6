/*
 * Draws the home-screen music widget from playback details that callers pass in, and wires its
 * buttons to broadcast actions. When the system calls onUpdate, the widget is painted in a blank
 * default state and a broadcast is sent so that any receiver holding the current playback state
 * can call updateWidget with real values. updateWidget builds a fresh RemoteViews on every call
 * and pushes it to every placed instance of this provider, so each call must carry the full state.
 */
package com.mm.player.remote.controllers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.mm.player.MovieFFAndMusic;
import com.mm.player.R;
import com.mm.player.utils.TraceLog;

public class MusicAWidgetProvider extends AppWidgetProvider {
    /**
     * Repaints with no titles, the play icon and the launcher image. appWidgetIds is ignored
     * because updateWidget addresses the provider as a whole.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidget(context, null, null, false, null);
        context.sendBroadcast(new Intent("action.update.music.widget"));
    }

    /**
     * isPlaying picks the button icon that offers the opposite action: pause while playing, play
     * while stopped. A null or empty playlist name hides its label, and an empty video name leaves
     * the layout's default text. A null bitmap falls back to the launcher icon.
     */
    public static void updateWidget(Context context, String playlistName, String videoName,
                                    boolean isPlaying, Bitmap bmp) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_top_layout);

        int resIdPlayOrPause;
        if (isPlaying) {
            resIdPlayOrPause = R.drawable.selector_widget_pause;
        } else {
            resIdPlayOrPause = R.drawable.selector_widget_play;
        }
        TraceLog.info("video: " + videoName + ", playlist: " + playlistName
                + ", isPlaying: " + isPlaying + ", bitmap not null? : " + (bmp != null));

        Intent previous = new Intent("action.media.previous.video");
        // Request codes 2, 3 and 4 and these action strings match the ones in MusicNotifier, so
        // the widget and the notification share the same PendingIntents. FLAG_UPDATE_CURRENT
        // updates an existing one rather than creating a second.
        PendingIntent pendingPrevious = PendingIntent.getBroadcast(context, 2, previous,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Intent next = new Intent("action.media.next.video");
        PendingIntent pendingNext = PendingIntent.getBroadcast(context, 3, next,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Intent playPause = new Intent("action.media.play.or.pause.video");
        PendingIntent pendingPlayPause = PendingIntent.getBroadcast(context, 4, playPause,
                PendingIntent.FLAG_UPDATE_CURRENT);


        // The main action plus the launcher category mirror the launcher's own start intent, and
        // request code 100 matches the notification's tap intent.
        Intent openApp = new Intent(context, MovieFFAndMusic.class);
        openApp.setAction(Intent.ACTION_MAIN);
        openApp.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingOpenApp = PendingIntent.getActivity(context, 100, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT);


        // set playlist title and video title for widget
        if (TextUtils.isEmpty(playlistName)) {
            // hidden playlistName
            views.setViewVisibility(R.id.tvPlaylistName, View.GONE);
        } else {
            // show playlistName
            views.setViewVisibility(R.id.tvPlaylistName, View.VISIBLE);
            views.setTextViewText(R.id.tvPlaylistName, playlistName);
        }
        if (!TextUtils.isEmpty(videoName)) {
            views.setTextViewText(R.id.tvVideoName, videoName);
        }
        views.setImageViewResource(R.id.viewPlay, resIdPlayOrPause);

        // show bitmap thumb
        if (bmp == null) {
            views.setImageViewResource(R.id.ivWidgetImage, R.drawable.ic_launcher);
        } else {
            views.setImageViewBitmap(R.id.ivWidgetImage, bmp);
        }

        views.setOnClickPendingIntent(R.id.viewPrevious, pendingPrevious);
        views.setOnClickPendingIntent(R.id.viewNext, pendingNext);
        views.setOnClickPendingIntent(R.id.viewPlay, pendingPlayPause);
        views.setOnClickPendingIntent(R.id.widgetView, pendingOpenApp);

        // Addressing the provider by its component updates all of its widget instances at once.
        ComponentName widget = new ComponentName(context.getPackageName(), MusicAWidgetProvider.class.getName());
        manager.updateAppWidget(widget, views);
    }
}
