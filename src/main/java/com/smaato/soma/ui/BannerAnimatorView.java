/*
 * Extends the banner view so that showing a banner and its state changes reach the listener passed
 * at construction. The base class handles a show first, and then the listener is told. A lazily
 * created handler starts or stops the banner's state machine when its queued messages arrive. A
 * start message also records an impression from the message's two integer arguments before the
 * listener hears that the banner started.
 */
package com.smaato.soma.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.smaato.soma.BannerView;
import com.smaato.soma.BannerListener;
import com.smaato.soma.TaskWrapper;
import com.smaato.soma.debug.Tracer;
import com.smaato.soma.exception.BannerException;
import com.smaato.soma.tracking.ImpressionTracker;

import java.lang.ref.WeakReference;

public class BannerAnimatorView extends BannerView {
    BannerListener listener;
    public BannerAnimatorView(Context context, BannerListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public Handler getBannerAnimatorHandler() {
        // The handler is created on the first call and stored through the setter, so later calls
        // return the same handler. Handler's no-argument constructor binds it to the looper of the
        // thread that makes this first call.
        if (bannerAnimatorHandler == null) {
            setBannerAnimatorHandler(new AnimationHandler(this));
        }
        return bannerAnimatorHandler;
    }

    @Override
    public boolean onBannerShown() throws BannerException {
        // The base result is returned unchanged, and the listener is told after the base work even
        // when that work reports no visibility change.
        boolean visibilityChanged = super.onBannerShown();
        listener.onBannerShown();

        return visibilityChanged;
    }

    private class AnimationHandler extends Handler{

        private WeakReference<BannerView> bannerRef = null;
        private BannerView owner;

        private AnimationHandler(BannerView owner){
            this.owner = owner;
        }

        protected WeakReference<BannerView> getBannerRef() {
            if (bannerRef == null) {
                bannerRef = new WeakReference<BannerView>(owner);
            }
            return bannerRef;
        }

        @Override
        public void handleMessage(Message msg){
            Tracer.enter(new Object(){});
            super.handleMessage(msg);

            new TaskWrapper() {
                @Override
                public Object call() throws Exception {
                    return run();
                }

                public Void run() throws Exception {
                    BannerView banner = getBannerRef().get();
                    // A cleared reference makes the message do nothing, so it neither starts nor
                    // stops any state.
                    if(banner!=null) {
                        // 101 is the show message
                        if (msg.what == 101) {
                            banner.getBannerState().start();
                            ImpressionTracker.getInstance().track( msg.arg1 , msg.arg2 , getCurrentPackage(), banner, bannerSettings);
                            listener.onBannerStarted();
                        } else {
                            banner.getBannerState().stop();
                        }
                    }
                    return null;
                }
            }.execute();
        }
    }
}
