/*
 * Robolectric tests of the ad, help, push and store-link behaviour. Ad settings are fetched from a
 * configuration source, and banners and the large ad follow the admobEnable value. The
 * interstitial decides when an activity finishes, and the banner view reports its callbacks in
 * order. The help text follows the download flag, push registration keeps its first id, and the
 * bookmark tab links to the store. All tests share the AdsSetting singleton, so setup writes the
 * ids each test needs and teardown resets the switches the others read.
 */
package com.mm.player.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.player.FullBPlayFFScreen;
import com.mm.player.HomeFFScreenActivity;
import com.mm.player.MediaHost;
import com.mm.player.MovieFFAndMusic;
import com.mm.player.R;
import com.mm.player.Waits;
import com.mm.player.fragment.BookmarkFragment;
import com.mm.player.fragment.HelpFragment;
import com.mm.player.utils.AdPreferences;
import com.mm.stubs.StubServer;
import com.smaato.soma.BannerListener;
import com.smaato.soma.ui.BannerAnimatorView;
import com.smaato.soma.ui.CloseButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private final AdsSetting settings = AdsSetting.getInstance();
	/**
	 * JUnit builds a new instance per test, so this captures the large id as left by the previous
	 * teardown, and teardown writes it back.
	 */
	private final String largeId = settings.getLargeId();

	@Before
	public void start() {
		StubServer.start();
		// Each test starts from the same ad ids, so results don't depend on which test ran before.
		settings.setLargeId("stand-in/large");
		settings.setSmallId("stand-in/small");
		settings.setAdSpaceId("101");
		settings.setPublisherId("202");
	}

	@After
	public void resetSettings() {
		// The singleton outlives the test, so the switches tests turn on are reset here: ads off,
		// download flag 0 and the saved large id.
		settings.disableAdmob();
		settings.setIsDownload(0);
		settings.setLargeId(largeId);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void adSettingsComeFromTheConfigServerAndAFailureDisablesAds() throws Exception {
		// The assertions follow the call directly, so the settings must already be applied when it
		// returns.
		AdManager.fetchAdSettings();
		assertEquals(1, settings.getAdmobEnable());
		assertEquals(1, settings.getIsDownload());
		assertEquals("stand-in/small", settings.getSmallId());
		assertEquals("com.mm.player.more", settings.getPackageNameMarketing());

		File other = File.createTempFile("adsettings", ".json");
		// The file only has an entry keyed by another package, and fetching from it leaves
		// admobEnable at 0.
		Files.write(other.toPath(), "{\"other.app\":{\"admobEnable\":1}}".getBytes());
		System.setProperty("mm.ads.settings", other.getPath());
		try {
			AdManager.fetchAdSettings();
		} finally {
			// Cleared in finally so later fetches use the default source even if this one throws.
			System.clearProperty("mm.ads.settings");
		}
		assertEquals(0, settings.getAdmobEnable());
	}

	@Test
	public void bannerShowsWhenLoadedAndHidesWhenTapped() {
		settings.setAdmobEnable(1);
		MediaHost.startMusicService();
		FullBPlayFFScreen player = Robolectric.buildActivity(FullBPlayFFScreen.class).setup().get();
		ViewGroup container = (ViewGroup) player.findViewById(R.id.adViewContainer);
		// With ads on, setup adds exactly one banner view. Idling then delivers the load callback
		// that makes the container visible.
		assertEquals(1, container.getChildCount());
		idle();
		assertEquals(View.VISIBLE, container.getVisibility());
		// A tap on the banner hides the whole container, not just the banner.
		container.getChildAt(0).performClick();
		assertEquals(View.GONE, container.getVisibility());

		settings.setAdmobEnable(0);
		player = Robolectric.buildActivity(FullBPlayFFScreen.class).setup().get();
		// With ads off, no banner view is added at all.
		assertEquals(0, ((ViewGroup) player.findViewById(R.id.adViewContainer)).getChildCount());
	}

	@Test
	@Config(qualifiers = "land")
	public void largeAdInLandscapeFollowsTheNetworkChoice() {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("ad_preferences", Context.MODE_PRIVATE);
		MediaHost.startMusicService();
		for (int network = 0; network <= 2; network++) {
			// Clearing the preferences each round makes every admobEnable value start as if no
			// large ad had been shown.
			prefs.edit().clear().commit();
			settings.setAdmobEnable(network);
			FullBPlayFFScreen player = Robolectric.buildActivity(FullBPlayFFScreen.class).setup().get();
			idle();
			// In landscape no banner is added for any of the three values, so only the large-ad
			// behaviour varies.
			assertEquals(0, ((ViewGroup) player.findViewById(R.id.adViewContainer)).getChildCount());
			// StartApp and Smaato record the shown ad; the AdMob interstitial stores finishOnClose.
			assertEquals(network == 1, new AdPreferences(app).shouldShowLargeAd());
			assertEquals(network == 1, prefs.contains("finish_on_close"));
		}
		// Once shown, it is not shown again.
		prefs.edit().clear().putBoolean("show_large_ad", false).commit();
		Robolectric.buildActivity(FullBPlayFFScreen.class).setup();
		idle();
		assertFalse(prefs.contains("finish_on_close"));
	}

	@Test
	public void leavingTheMainScreenFinishesItWhenTheInterstitialClosesOrFails() throws Exception {
		MovieFFAndMusic main = Robolectric.buildActivity(MovieFFAndMusic.class).setup().get();
		// The main screen fetches the ad settings in the background (admobEnable 1 in stubs/).
		assertTrue(Waits.until(() -> settings.getAdmobEnable() == 1));
		main.onBackPressed();
		// Back does not finish at once. The finish waits for the interstitial's close or failure
		// callback, which runs only when the main looper idles.
		assertFalse(main.isFinishing());
		idle();
		assertTrue(main.isFinishing());

		settings.setLargeId("");
		Activity other = Robolectric.setupActivity(Activity.class);
		AdManager.showInterstitial(AdManager.createInterstitial(other, true), other);
		// With an empty large id, showing an interstitial created with true finishes the activity
		// straight away, without idling.
		assertTrue(other.isFinishing());
	}

	@Test
	public void smaatoBannerReportsShownAndStartedAndCloseButtonPlacesItself() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		final List<String> events = new ArrayList<String>();
		BannerAnimatorView banner = new BannerAnimatorView(context, new BannerListener() {
			public void onBannerShown() {
				events.add("shown");
			}

			public void onBannerStarted() {
				events.add("started");
			}
		});
		banner.onBannerShown();
		// The order check needs "shown" recorded before the handler message is processed, and
		// idling delivers that message.
		banner.getBannerAnimatorHandler().obtainMessage(101).sendToTarget();
		idle();
		assertEquals("[shown, started]", events.toString());

		// the icon is fetched off the main thread, which the constructor does not wait for
		CloseButton close = new CloseButton(context);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) close.getLayoutParams();
		// The close button sizes itself to 50 dp scaled by the display density, for example 100 px
		// at density 2.0, and pins itself to the parent's right edge.
		assertEquals(Math.round(50 * context.getResources().getDisplayMetrics().density), params.width);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
		assertTrue(Waits.until(() -> close.getDrawable() != null));

		// without the remote icon the embedded one shows
		System.setProperty("mm.stubs.dir", Files.createTempDirectory("no-icon").toString());
		try {
			// Pointing mm.stubs.dir at an empty temporary directory makes the remote icon
			// unavailable. The fallback then shows as the background rather than as the drawable.
			CloseButton fallback = new CloseButton(context);
			assertNotNull(fallback.getLayoutParams());
			assertTrue(Waits.until(() -> fallback.getBackground() != null));
		} finally {
			// Cleared in finally so later buttons read the default directory.
			System.clearProperty("mm.stubs.dir");
		}
	}

	@Test
	public void helpTextDependsOnDownloadSetting() {
		Context context = RuntimeEnvironment.getApplication();
		String plain = context.getString(R.string.help_1_message);
		// This check relies on the download flag being 0, which teardown restores after every
		// test.
		assertEquals(plain, helpText());
		settings.setIsDownload(1);
		// With the flag on, help_0 is prepended to the same text.
		assertEquals(context.getString(R.string.help_0_message) + plain, helpText());
	}

	private static String helpText() {
		View root = show(new HelpFragment()).getView();
		return ((TextView) root.findViewById(R.id.tvHelp)).getText().toString();
	}

	private static Fragment show(Fragment fragment) {
		FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Executing the transaction synchronously guarantees the fragment has a view when show
		// returns.
		host.getSupportFragmentManager().executePendingTransactions();
		return fragment;
	}

	@Test
	public void pushRegistrationHappensOnceAndKeepsTheId() throws Exception {
		final SharedPreferences gcm = RuntimeEnvironment.getApplication()
				.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		Robolectric.setupActivity(HomeFFScreenActivity.class);
		// Registration runs in the background, so the stored id is polled.
		assertTrue(Waits.until(() -> gcm.contains("registration_id")));
		String id = gcm.getString("registration_id", null);
		Robolectric.setupActivity(HomeFFScreenActivity.class);
		// The sleep gives any repeated registration time to write before the id is compared.
		Thread.sleep(200);
		assertEquals(id, gcm.getString("registration_id", null));
	}

	@Test
	public void bookmarkTabShowsABannerAndItsIconOpensTheStore() {
		settings.setAdmobEnable(1);
		settings.setPackageNameMarketing("com.mm.player.more");
		Fragment tab = show(new BookmarkFragment());
		assertEquals(1, ((ViewGroup) tab.getView().findViewById(R.id.adViewContainer)).getChildCount());
		tab.getView().findViewById(R.id.ivIcon).performClick();
		// The tap must start an activity whose data is the market URI built from the package name
		// set above.
		assertEquals("market://details?id=com.mm.player.more",
				shadowOf(tab.getActivity()).getNextStartedActivity().getDataString());
	}
}
