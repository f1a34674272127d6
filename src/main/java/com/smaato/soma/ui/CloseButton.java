package com.smaato.soma.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.smaato.soma.debug.Tracer;
import com.smaato.soma.exception.LayoutException;
import com.smaato.soma.internal.util.DensityUtils;
import com.smaato.soma.TaskWrapper;

/**
 * Image view that sets up its own layout as soon as it is constructed, and its close icon once
 * the icon is fetched.
 */
public class CloseButton extends ImageView {
	public CloseButton(Context context) {

		super(context);

		// Placement runs through TaskWrapper, so construction goes through it and not straight
		// into placeButton.
		new TaskWrapper() {
			@Override
			public Object call() throws Exception {
				return place();
			}

			public Void place() throws Exception {
				placeButton();
				return null;
			}
		}.execute();
	}


    private void placeButton() throws LayoutException{
        try {
            Tracer.enter(new Object() {});

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

                // The icon is only set on API level 8 and above; older devices get an imageless
                // button that is still sized and aligned. The download is waited for on a worker
                // thread, not the main thread, and the icon is set on the main thread after it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bitmap = (Bitmap) new TaskWrapper() {
                            @Override
                            public Object call() throws Exception {
                                return CloseIconProvider.getInstance().downloadBitmap();
                            }
                        }.execute();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                new TaskWrapper() {
                                    @Override
                                    public Object call() throws Exception {
                                        if( bitmap != null) {
                                            setImageBitmap( bitmap );
                                        } else {
                                            // Fallback to the embedded image, set as the background
                                            // rather than as the image bitmap.
                                            setBackground( CloseIconProvider.getInstance().loadDrawable( getResources(), getContext() ) );
                                        }
                                        return null;
                                    }
                                }.execute();
                            }
                        });
                    }
                }).start();
			}

			// square button aligned to the parent's right edge
			int buttonSize = DensityUtils.getInstance().dpToPx(getContext(), 50);
			// Replaces any layout params the view had, so the view must be added to a
			// RelativeLayout for the alignment rule to apply.
			setLayoutParams(new RelativeLayout.LayoutParams(buttonSize, buttonSize));
			((RelativeLayout.LayoutParams)getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new LayoutException(e);
        }
    }
}
