/*
 * Plays a video full screen over a background music service and may show an ad first. onCreate
 * keeps the screen on and branches on the current orientation. In landscape it hides the status
 * bar and runs showAds; in portrait it loads a banner instead. setupPlayer then puts a
 * VideoPlayerFragment into the container and binds MusicService. The connection callback passes
 * the bound service to that fragment. onDestroy unbinds the same connection.
 */
package com.mm.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.WindowManager;

import com.mm.player.ads.AdManager;
import com.mm.player.ads.AdsSetting;
import com.mm.player.fragment.PlayerContainer;
import com.mm.player.fragment.VideoPlayerFragment;
import com.mm.player.services.MusicService;
import com.mm.player.utils.AdPreferences;
import com.mm.player.utils.TraceLog;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;
import com.startapp.android.publish.StartAppAd;

public class FullBPlayFFScreen extends FragmentActivity {
	private VideoPlayerFragment videoPlayerFragment;
	private PlayerContainer playerContainer;
	private MusicService musicService;

	/**
	 * The callback relies on setupPlayer creating videoPlayerFragment before it calls bindService,
	 * so the fragment is never null here.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			musicService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.e("FilmDetailActivity", "onServiceConnected");
			musicService = ((MusicService.MusicBinder) service).getService();
			videoPlayerFragment.setMusicService(musicService);
		};
	};

	/**
	 * The fragment must be created and attached before the bind request. Otherwise the connection
	 * callback would have no fragment to receive the service.
	 */
	private void setupPlayer(Bundle savedInstanceState) {
		playerContainer = new PlayerContainer(this, R.id.containerVideoPlayer);
		videoPlayerFragment = new VideoPlayerFragment();
		playerContainer.setFragment(videoPlayerFragment, false);

		Intent intent = new Intent(this, MusicService.class);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_film_full_screen);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The orientation is read once at creation. Rotating recreates the activity unless the
		// manifest says otherwise, so each orientation picks its own ad path.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			showAds();
		} else
			AdManager.loadBanner(this, null);

		setupPlayer(savedInstanceState);
	}

	/**
	 * Runs only when AdPreferences allows a large ad. The integer from AdsSetting.getAdmobEnable
	 * picks the branch: 0 shows the StartAppAd, 1 delegates to AdManager.createInterstitial, and 2
	 * builds an Interstitial by hand. Any other value shows nothing.
	 */
	private void showAds() {
		final AdPreferences adPreferences = new AdPreferences(this);
		if (adPreferences.shouldShowLargeAd()) {
			TraceLog.error("Show large Ads");
			StartAppAd startAppAd = new StartAppAd(this);
			if (AdsSetting.getInstance().getAdmobEnable() == 0)// Start App
			{
				AdManager.showStartAppAd(startAppAd);
				adPreferences.setShown(false);
			} else if (AdsSetting.getInstance().getAdmobEnable() == 1)
				AdManager.createInterstitial(this, false);
			else if (AdsSetting.getInstance().getAdmobEnable() == 2)// Smaato
			{
				final Interstitial interstitial = new Interstitial(
						this);
				// The ad space and publisher ids are kept as strings in AdsSetting and are parsed
				// to ints here. A non-numeric value would make Integer.parseInt throw a
				// NumberFormatException from onCreate.
				interstitial.getAdSettings().setAdspaceId(
						Integer.parseInt(AdsSetting.getInstance()
								.getAdSpaceId()));
				interstitial.getAdSettings().setPublisherId(
						Integer.parseInt(AdsSetting.getInstance()
								.getPublisherId()));
				interstitial.setLocationUpdateEnabled(false);
				// Loading starts asynchronously. The listener is set after this call, so it must
				// be in place before the load completes to receive onReadyToShow.
				interstitial.asyncLoadNewBanner();

				InterstitialAdListener adListener = new InterstitialAdListener() {

					@Override
					public void onReadyToShow() {
						// Readiness is checked again before show(), so a ready callback without a
						// loaded ad does nothing.
						if (interstitial.isInterstitialReady()) {
							interstitial.show();
							adPreferences.setShown(false);
						}
					}

					@Override
					public void onWillClose() {
					}

					@Override
					public void onWillOpenLandingPage() {
					}

					@Override
					public void onWillShow() {
					}

					@Override
					public void onFailedToLoadAd() {
					}
				};
				interstitial.setInterstitialAdListener(adListener);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService call in setupPlayer. Each onCreate binds exactly once, so
		// each onDestroy unbinds exactly once.
		unbindService(serviceConnection);
	}

}
