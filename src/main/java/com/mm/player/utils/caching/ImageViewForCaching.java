package com.mm.player.utils.caching;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that keeps the reference count of a RecyclableBitmapDrawable in step with what it
 * shows, so a drawable dropped from the memory cache is recycled only once no view holds it.
 */
public class ImageViewForCaching extends ImageView {
  private static String TAG = "ImageViewForCaching";
  
  public ImageViewForCaching(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
    super (paramContext, paramAttributeSet, paramInt);
  }

  public ImageViewForCaching(Context paramContext, AttributeSet paramAttributeSet) {
    super (paramContext, paramAttributeSet);
  }

  public ImageViewForCaching(Context paramContext) {
    super (paramContext);
  }

  private void recycleDrawable() {
    Drawable localDrawable = getDrawable();
    if ((localDrawable instanceof ImageLoadingHelper.RecyclableBitmapDrawable))
      ((ImageLoadingHelper.RecyclableBitmapDrawable) localDrawable).release();
  }

  public void setImageDrawable(Drawable paramDrawable) {
    // Release the outgoing drawable before replacing it; release only recycles when the count
    // reaches zero and the cache has already dropped the entry.
    recycleDrawable();
    super.setImageDrawable(paramDrawable);
    // Acquire after the super call, so the count matches what the view now displays.
    if ((paramDrawable instanceof ImageLoadingHelper.RecyclableBitmapDrawable))
      ((ImageLoadingHelper.RecyclableBitmapDrawable) paramDrawable).acquire();
  }

  public void setImageBitmap(Bitmap paramBitmap) {
    recycleDrawable();
    super.setImageBitmap(paramBitmap);
  }

  public void setImageResource(int paramInt) {
    recycleDrawable();
    super.setImageResource(paramInt);
  }

  /**
   * Releases the shown drawable when the view is collected, so an evicted bitmap is not kept for a
   * view that no longer exists.
   */
  protected void finalize() throws Throwable {
    super.finalize();
    recycleDrawable();
  }
}
