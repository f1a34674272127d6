/*
 * Loads the remote ad configuration into the shared AdsSetting object and drives three kinds of
 * ad: StartAppAd interstitials, AdMob interstitials and an AdMob banner. fetchAdSettings asks
 * HttpUtil for the configuration, parses it with Gson and copies the values onto the singleton.
 * loadBanner later reads the admobEnable flag and the small unit id from that singleton, and
 * createInterstitial reads the large id from it. Both interstitial helpers start loading again
 * once an ad has been shown or closed, so the next one can be ready.
 */
package com.mm.player.ads;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.mm.player.R;
import com.mm.player.net.HttpUtil;
import com.mm.player.utils.AdPreferences;
import com.mm.player.utils.TraceLog;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;

public class AdManager {
	public static void fetchAdSettings() {
		AdsSetting instance = AdsSetting.getInstance();
		// AdMob is switched off before the request, so an empty body, a null parse or any
		// exception leaves loadBanner skipping banners. Only a successful parse can set the flag
		// again.
		instance.disableAdmob();
		try {
			String json = HttpUtil.httpGet(
					"http://ads-config.example/s8/api/Services/App/json/admod?package="
							+ "com.mm.player",
					null);
			TraceLog.debug(json);
			if (!TextUtils.isEmpty(json)) {
				// Gson builds a fresh AdsSetting, so field initialisers run first and any key
				// missing from the JSON keeps its default. Copying that default then resets the
				// singleton's value.
				AdsSetting adsSetting = new Gson().fromJson(
						json, AdsSetting.class);
				if (adsSetting != null) {
					// Values are copied onto the existing singleton rather than replacing it, so
					// callers that already hold getInstance() see the new values.
					instance.setAdmobEnable(adsSetting.getAdmobEnable());
					instance.setLargeId(adsSetting.getLargeId());
					instance.setSmallId(adsSetting.getSmallId());
					instance.setAdSpaceId(adsSetting.getAdSpaceId());
					instance.setPublisherId(adsSetting.getPublisherId());
					instance.setIsDownload(adsSetting.getIsDownload());
					instance.setPackageName(adsSetting.getPackageName());
					instance.setPackageNameMarketing(adsSetting
							.getPackageNameMarketing());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showStartAppAd(final StartAppAd startAppAd) {
		// When an ad is already cached, it is shown and the next one starts loading at once.
		// Otherwise one is loaded and shown as soon as it arrives.
		if (startAppAd.isReady()) {
			startAppAd.showAd();
			startAppAd.loadAd();
		} else {
			startAppAd.loadAd(new AdEventListener() {

				@Override
				public void onReceiveAd(Ad ad) {
					TraceLog.debug("onReceiveAd:  received and show");
					// new Handler() binds to the Looper of the thread that runs this callback, and
					// the ad is shown 500 ms after it is received.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							startAppAd.showAd();
							startAppAd.loadAd();
						}
					}, 500);
				}

				// On failure nothing is shown and no retry is made.
				@Override
				public void onFailedToReceiveAd(Ad ad) {
				}
			});
		}
	}

	public static InterstitialAd createInterstitial(final Activity activity,
			final boolean finishOnClose) {
		final InterstitialAd interstitial = new InterstitialAd(activity);

		// Interstitials use the large unit id, while banners use the small one.
		interstitial.setAdUnitId(AdsSetting.getInstance().getLargeId());
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);

		interstitial.setAdListener(new AdListener() {
			// The ad shows itself as soon as it loads. The finishOnClose choice is stored in
			// AdPreferences for code that reads it later.
			public void onAdLoaded() {
				super.onAdLoaded();
				interstitial.show();
				AdPreferences p = new AdPreferences(activity);
				p.setFinishOnClose(finishOnClose);
			}

			public void onAdClosed() {
				super.onAdClosed();
				// A fresh ad starts loading and the listener is then cleared, so that load
				// completes silently and waits for showInterstitial.
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitial.loadAd(adRequest);
				interstitial.setAdListener(null);
			}
		});
		return interstitial;
	}

	/**
	 * Replaces any existing listener. A loaded ad is shown and closing it finishes the activity;
	 * an unloaded ad finishes the activity at once. A null interstitial does nothing and leaves
	 * the activity open.
	 */
	public static void showInterstitial(final InterstitialAd interstitial,
			final Activity activity) {
		if (interstitial != null) {
			interstitial.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					interstitial.show();
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					activity.finish();
				}

				@Override
				public void onAdClosed() {
					super.onAdClosed();
					activity.finish();
				}
			});
			if (interstitial.isLoaded()) {
				interstitial.show();
			} else {
				activity.finish();
			}
		}
	}

	public static void loadBanner(Activity activity, View view) {
		// Create an ad.
		AdsSetting instance = AdsSetting.getInstance();
		// Banners are built only when admobEnable is exactly 1.
		if (instance.getAdmobEnable() == 1) {
			final LinearLayout adContainer;
			// With no root view the container is looked up in the activity layout, otherwise
			// inside the given view, such as a fragment's root.
			if (view == null) {
				adContainer = (LinearLayout) activity
						.findViewById(R.id.adViewContainer);
			} else {
				adContainer = (LinearLayout) view
						.findViewById(R.id.adViewContainer);
			}
			AdView bannerView = new AdView(activity);
			// SMART_BANNER lets the ad pick its height to fit the screen width.
			bannerView.setAdSize(AdSize.SMART_BANNER);
			bannerView.setAdUnitId(instance.getSmallId());
			bannerView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					// The container is made visible only once an ad has loaded.
					adContainer.setVisibility(View.VISIBLE);

				}
			});
			// Add the ad to the view hierarchy.
			adContainer.addView(bannerView);
			// Create an ad request.
			AdRequest adRequest = new AdRequest.Builder().build();
			// Start loading the ad.
			bannerView.loadAd(adRequest);

			// Clicking the banner view hides the whole container.
			bannerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adContainer.setVisibility(View.GONE);
				}
			});
		}
	}
}
