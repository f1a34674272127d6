/*
 * Turns a local path or an http address into a bitmap decoded at a reduced sample size. Each path
 * first decodes only the image bounds, then calculateInSampleSize picks a power-of-two divisor
 * from those bounds and the requested size, and a second decode produces the pixels. Remote images
 * are read fully into memory first, so both passes work over the same bytes.
 */
package com.mm.player.utils.caching;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Decodes bitmaps from files or urls, sampled down to about the requested size.
 */
public class BitmapDecoder {

	public static Bitmap decode(String fileOrUrl, int reqWidth, int reqHeight) {
		// Any string starting with "http", https included, takes the download path; everything
		// else is treated as a file path.
		if (fileOrUrl.startsWith("http"))
			return decodeSampledBitmap(fileOrUrl, reqWidth, reqHeight);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The bounds-only pass fills outWidth and outHeight without allocating pixels. Clearing
		// the flag before the second call is what makes that call return a bitmap.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileOrUrl, opts);
		opts.inSampleSize = calculateInSampleSize(opts, reqWidth, reqHeight);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(fileOrUrl, opts);
	}

	/** Returns null when the url cannot be read. */
	public static Bitmap decodeSampledBitmap(String url, int reqWidth, int reqHeight) {
		byte[] data;
		try {
			// The stream is copied into a byte array because the data is decoded twice, once for
			// bounds and once for pixels.
			InputStream in = new URL(url).openConnection().getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			in.close();
			data = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		opts.inSampleSize = calculateInSampleSize(opts, reqWidth, reqHeight);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	/** The largest power of two that keeps both sides at least the requested size. */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		int halfHeight = options.outHeight / 2;
		int halfWidth = options.outWidth / 2;
		// Example: a 2000x1000 image requested at 300x300 gives halves of 1000 and 500. Size 1
		// passes (500 >= 300), size 2 fails (250 < 300), so the result is 2 and the image decodes
		// at 1000x500. If either requested side exceeds half the image, the result stays 1.
		while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth)
			inSampleSize *= 2;
		return inSampleSize;
	}
}
