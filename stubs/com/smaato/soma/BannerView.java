/* Stand-in for the Smaato ad SDK's banner view (not the real SDK): a plain layout that shows itself when told. */
package com.smaato.soma;

import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.smaato.soma.exception.BannerException;

public class BannerView extends RelativeLayout {
	protected Handler bannerAnimatorHandler;
	protected AdSettings bannerSettings = new AdSettings();
	private final BannerState bannerState = new BannerState();

	public BannerView(Context context) {
		super(context);
	}

	public void setBannerAnimatorHandler(Handler handler) {
		bannerAnimatorHandler = handler;
	}

	public Handler getBannerAnimatorHandler() {
		return bannerAnimatorHandler;
	}

	/** Makes the banner visible; true when that changed its visibility. */
	public boolean onBannerShown() throws BannerException {
		boolean changed = getVisibility() != VISIBLE;
		setVisibility(VISIBLE);
		return changed;
	}

	public BannerState getBannerState() {
		return bannerState;
	}

	public String getCurrentPackage() {
		return getContext().getPackageName();
	}
}
