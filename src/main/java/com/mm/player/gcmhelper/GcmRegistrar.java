package com.mm.player.gcmhelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mm.player.utils.TraceLog;

/**
 * Registers the app for push messages once and keeps the registration id.
 */
public class GcmRegistrar {
	private static final String PREFS = "gcm";
	private static final String KEY_ID = "registration_id";

	/** Registers off the main thread unless an id is already kept. */
	public static void register(Context context) {
		final Context app = context.getApplicationContext();
		// The check runs on the calling thread, so two calls before the first registration is
		// saved both register.
		if (!TextUtils.isEmpty(getRegistrationId(app))) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					String id = GoogleCloudMessaging.getInstance(app).register();
					// On failure no id is kept, so the next call tries again.
					prefs(app).edit().putString(KEY_ID, id).apply();
				} catch (Exception e) {
					TraceLog.error("Push registration failed: " + e);
				}
			}
		}).start();
	}

	private static String getRegistrationId(Context context) {
		// "" means not registered.
		return prefs(context).getString(KEY_ID, "");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
