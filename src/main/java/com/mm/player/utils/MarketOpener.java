/*
 * Opens a package's listing in an app store, choosing the store by the constant defaultStore.
 * Because defaultStore is PLAYSTORE, openStore only reaches openPlayStore. That method tries the
 * store app's own link first and, if no activity handles it, opens the same listing as a web page.
 */
package com.mm.player.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class MarketOpener {
	
	private enum Store {
		PLAYSTORE,
		AMAZONSTORE,
		APPSTOREVN
	}

	private static final Store defaultStore = Store.PLAYSTORE;

	public static void openStore(Activity activity, String packageName) {
		switch (defaultStore) {
		case PLAYSTORE:
			openPlayStore(activity, packageName);
			break;
		case AMAZONSTORE:
			openAmazonStore(activity, packageName);
			break;
			
		// APPSTOREVN lands here and opens nothing.
		default:
			break;
		}
	}
	
	private static void openPlayStore(Activity activity, String packageName) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
					+ packageName)));
		} catch (ActivityNotFoundException anfe) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
					+ packageName)));
		}
	}
	
	private static void openAmazonStore(Activity activity, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p="+packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
	
}
