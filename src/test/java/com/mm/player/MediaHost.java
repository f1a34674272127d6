package com.mm.player;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.RemoteViews;

import com.mm.player.services.MusicService;
import com.mm.stubs.MediaServer;
import com.mm.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of playback under Robolectric, which decodes no media: tells its MediaPlayer
 * how long each medium that the stand-in media server serves lasts, and the frame size of those
 * videos (16x16), which its MediaPlayer never reports by itself; binds MusicService; and lets
 * its widget host update a provider's widgets.
 */
public final class MediaHost {
	/** How long preparing a medium takes, in milliseconds. */
	public static final int PREPARATION_DELAY = 100;

	private MediaHost() {
	}

	/** Starts the stand-in server (once) and registers its media; call again after each reset. */
	public static void register() {
		// Safe to call again: the server starts only once, while the media entries are registered
		// anew.
		StubServer.start();
		for (Map.Entry<String, Integer> media : MediaServer.mediaUrls().entrySet()) {
			// Only sources registered here get a duration and a preparation delay in Robolectric's
			// player.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media.getKey()),
					new ShadowMediaPlayer.MediaInfo(media.getValue(), PREPARATION_DELAY));
		}
		// Runs for each new MediaPlayer. The size is written by reflection, so these names must
		// match the shadow's private fields.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", 16);
			ReflectionHelpers.setField(shadow, "videoHeight", 16);
		});
	}

	/** Creates MusicService and makes every bindService to it connect to that instance. */
	public static ServiceController<MusicService> startMusicService() {
		Application app = RuntimeEnvironment.getApplication();
		// Created but not started. onBind is called directly to get the binder that bindService
		// will hand out.
		ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
				controller.get().onBind(new Intent(app, MusicService.class)));
		return controller;
	}

	/**
	 * Robolectric's widget host updates widgets by id only; the app updates all of its provider's
	 * widgets at once (@Config(shadows = MediaHost.WidgetHost.class)).
	 */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// The provider is resolved to its widget ids. With no widgets the id array is empty
			// and nothing is updated.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}
}
