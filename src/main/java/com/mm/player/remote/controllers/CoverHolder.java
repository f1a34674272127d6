package com.mm.player.remote.controllers;

import android.graphics.Bitmap;

import com.mm.player.utils.TraceLog;
import com.mm.player.utils.caching.CacheConfig;

/**
 * Keeps the cover for the current media id and the one it replaced, so the old bitmap is recycled
 * only after its replacement has been pushed to the views.
 */
public class CoverHolder {
    /**
     * Starts as "" rather than null so matchesId never dereferences null; a null argument simply
     * returns false.
     */
    private String mediaId = "";
    private Bitmap bitmap;
    private Bitmap previousBitmap;

    public boolean matchesId(String mediaId) {
        return this.mediaId.equals(mediaId);
    }

    /**
     * recycle previous bitmap when not used
     */
    public void recyclePrevious() {
        // With the bitmap cache enabled, the previous bitmap may still be held by the cache, so it
        // is only dropped here, never recycled.
        if (previousBitmap != null && !previousBitmap.isRecycled()
                && !CacheConfig.isBitmapCacheEnabled()) {
            // bmp not null, hasn't been recycled yet and bitmap caching is disabled
            // then recycle bmp to free mem
            TraceLog.debug("recycle unused bitmap from Widget or notification.");
            previousBitmap.recycle();
        }
        // Cleared in every case so a second call can never recycle the same bitmap twice.
        previousBitmap = null;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        // The replaced bitmap is kept until recyclePrevious(); calling setBitmap twice without
        // recycling in between loses the older one unrecycled.
        previousBitmap = this.bitmap;
        this.bitmap = bitmap;
    }
}
