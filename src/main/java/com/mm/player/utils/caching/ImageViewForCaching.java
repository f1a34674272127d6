/*
 * An ImageView that keeps RecyclableBitmapDrawable reference counts: it acquires a drawable when
 * it is set and releases the previous one whenever the image is replaced or the view is finalized.
 */
package com.mm.player.utils.caching;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewForCaching extends ImageView {
  private static String TAG = "ImageViewForCaching";
  
  public ImageViewForCaching(Context context, AttributeSet attrs, int defStyle) {
    super (context, attrs, defStyle);
  }

  public ImageViewForCaching(Context context, AttributeSet attrs) {
    super (context, attrs);
  }

  public ImageViewForCaching(Context context) {
    super (context);
  }

  private void recycleDrawable() {
    Drawable drawable = getDrawable();
    if ((drawable instanceof ImageLoadingHelper.RecyclableBitmapDrawable))
      ((ImageLoadingHelper.RecyclableBitmapDrawable) drawable).release();
  }

  /**
   * Releases the previous drawable before showing the new one, then counts the new one as held.
   */
  public void setImageDrawable(Drawable drawable) {
    recycleDrawable();
    super.setImageDrawable(drawable);
    if ((drawable instanceof ImageLoadingHelper.RecyclableBitmapDrawable))
      ((ImageLoadingHelper.RecyclableBitmapDrawable) drawable).acquire();
  }

  /**
   * A plain bitmap is not counted; only the old drawable is released.
   */
  public void setImageBitmap(Bitmap bitmap) {
    recycleDrawable();
    super.setImageBitmap(bitmap);
  }

  public void setImageResource(int resId) {
    recycleDrawable();
    super.setImageResource(resId);
  }

  protected void finalize() throws Throwable {
    super.finalize();
    recycleDrawable();
  }
}
