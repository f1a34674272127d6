/*
 * Loads images for ImageViews from app resources, local files or http URLs into one LRU memory
 * cache of reference-counted bitmap drawables, optionally downloading URLs to a disk folder first.
 * display picks the source and checks memory, then queues a task in a ViewTag that becomes the
 * view's tag. runNextTask starts a queued task only while fewer than two run, taking the newest
 * first, and each task's handleResult or handleCancel frees its slot and starts the next. Finished
 * tasks put the bitmap in the cache and show it from there, or show the placeholder; evicted
 * bitmaps are recycled once no view holds them.
 */
package com.mm.player.utils.caching;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

import com.mm.player.utils.TraceLog;

public class ImageLoadingHelper implements ComponentCallbacks {
	
	/**
	 * Keyed by the resource id for resources and by the hash of the file path for files and URLs;
	 * a URL's key equals the key of its cached file, so a file decoded after download is found
	 * again by loadFromUrl.
	 */
	private LruCache<Integer, RecyclableBitmapDrawable> memoryCache;
	/**
	 * 0 means no placeholder; showPlaceholder only acts on positive ids.
	 */
	private int placeholderResId = 0;
	/**
	 * When false, URL images are decoded straight from the network into memory; when true they are
	 * saved under cacheDir and then decoded as files. UrlBitmapTask reads it both in the
	 * background and in handleResult.
	 */
	private boolean downloadEnabled = false;
	private SparseIntArray missingKeys = new SparseIntArray();
	/**
	 * Counts tasks started by runNextTask and not yet finished or cancelled; runNextTask starts
	 * another only while this is below 2.
	 */
	private int runningTasks = 0;
	/**
	 * Tasks not yet started; runNextTask takes from the end, so the most recently requested view
	 * loads first.
	 */
	private List<ViewTag> pendingTasks = new ArrayList<ViewTag>();
	private Resources resources;
	private File cacheDir;
	private Context context;
	

	/**
	 * Counts how many views currently show the drawable, so an evicted bitmap is recycled only
	 * after the last view lets go; ImageViewForCaching calls acquire and release.
	 */
	public static class RecyclableBitmapDrawable extends BitmapDrawable {

		private int refCount = 0;
		/**
		 * Cleared by the cache's entryRemoved once the drawable has left the cache.
		 */
		private boolean cacheable = true;

		public RecyclableBitmapDrawable(Resources res, Bitmap bitmap) {
			super(res, bitmap);
		}

		public void acquire() {
			refCount ++;
		}

		/**
		 * The count never goes below zero. Recycles only when no view holds the drawable, it has
		 * left the cache, the bitmap is not already recycled and CacheConfig allows recycling.
		 */
		public void release() {

			if(refCount > 0)
				refCount --;

			if(refCount <= 0 && cacheable == false
				&& getBitmap().isRecycled() == false 
				&& !CacheConfig.isRecycleDisabled()) {
				Log.e("ImageLoadingHelper", "Image drawable, not cached and be recycled");
				getBitmap().recycle();	
			}
		}

		public int getRefCount() {
			return refCount;
		}

		public void setCacheable(boolean cacheable) {
			this.cacheable = cacheable;
		}
	}

	private int maxWidth = 100, maxHeight = 100;

	/**
	 * memoryCacheDivider divides the maximum heap in KB to size the memory cache, e.g. 65536 KB / 8 =
	 * 8192 KB. It must be non-zero.
	 */
	public ImageLoadingHelper(Context context, int memoryCacheDivider, int maxWidth, int maxHeight) {
		this.context = context;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.resources = context.getResources();
		initMemoryCache(memoryCacheDivider);
	}

	/**
	 * Returns the Caching subfolder of the CacheConfig folder, creating it with mkdir when it is
	 * missing.
	 */
	private static File getCacheDirectory(Context context) {
		String sdcardFolder = CacheConfig.getCacheFolder(context);
		File scrapDir = new File(sdcardFolder + File.separator + "Caching");
		if(!scrapDir.exists() || !scrapDir.isDirectory())
			scrapDir.mkdir();
		return scrapDir;
	}

	/**
	 * Names a download by the URL's hashCode: a URL hashing to -12345 maps to cacheDir/-12345.
	 */
	private String buildFilePath(String url) {
		return cacheDir.getPath() + File.separator + url.hashCode();
	}

	private int hashKey(String filePath) {
		return filePath.hashCode();
	}

	/**
	 * The tag is either a ProgressBar set by the caller or, once submitTask has run, a ViewTag
	 * holding a weak reference to that bar.
	 */
	private void hideProgress(ImageView imageView) {
		Object progressObject = imageView.getTag();
		if(progressObject != null && progressObject instanceof ProgressBar) {
			((ProgressBar)progressObject).setVisibility(View.INVISIBLE);
		} else if(progressObject != null && progressObject instanceof ViewTag) {
			ProgressBar bar = ((ViewTag)progressObject).getProgressBar();
			if(bar != null)
				bar.setVisibility(View.INVISIBLE);
		}
	}

	private void showProgress(ImageView imageView) {
		Object progressObject = imageView.getTag();
		if(progressObject != null && progressObject instanceof ProgressBar) {
			((ProgressBar)progressObject).setVisibility(View.VISIBLE);
		} else if(progressObject != null && progressObject instanceof ViewTag) {
			ProgressBar bar = ((ViewTag)progressObject).getProgressBar();
			if(bar != null)
				bar.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * The task leaves the queue before it is executed, so if executeOnExecutor throws, the task is
	 * dropped and runningTasks is not counted up.
	 */
	private void runNextTask() {
		
		try {
			int pending = pendingTasks.size();

			if(runningTasks < 2 && pending > 0) {
				
				ImageTask<Void,Void,Boolean> task = pendingTasks.remove(pending-1).task;
				task.executeOnExecutor(ImageTask.TASK_EXECUTOR);
				runningTasks++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Looks only in the memory cache, under the key of the file path the URL maps to; the file
	 * itself is checked by UrlBitmapTask.
	 */
	private BitmapDrawable getDiskBitmap(String imageUrl) {
		int key = hashKey(buildFilePath(imageUrl));
		return getMemoryBitmap(key);
	}

	/**
	 * A cached bitmap that was recycled is dropped and reported missing, so callers decode it
	 * again instead of drawing a recycled bitmap.
	 */
	private BitmapDrawable getMemoryBitmap(int key) {
		BitmapDrawable drawable = memoryCache.get(key);
		if(drawable != null && drawable.getBitmap().isRecycled()) {
			memoryCache.remove(key);
			return null;
		}
		return drawable;
	}

	// Returns false even when the drawable was found in memory
	private boolean loadFromMemory(ImageView imageView, int key) {
		BitmapDrawable drawable = getMemoryBitmap(key);
		if(drawable == null) {
			missingKeys.put(key, 0);
			// Clears the previous image while the task runs; on an ImageViewForCaching this also
			// releases the old drawable.
			imageView.setImageBitmap(null);
			return false;
		}
		imageView.setImageDrawable(drawable);
		hideProgress(imageView);
		return false;
	}

	private void showPlaceholder(ImageView imageView) {
		if(placeholderResId > 0)
			display(imageView, placeholderResId);
	}

	/**
	 * Because loadFromMemory returns false in every case, a task is always submitted; when the
	 * bitmap is already cached, the task finds it in memory and shows it.
	 */
	public void loadFromUrl(ImageView imageView, String url) {

		int key = hashKey(buildFilePath(url));
		boolean ok = loadFromMemory(imageView, key);
		if(ok == false)
			submitTask(imageView, new UrlBitmapTask(imageView, url), url);
		runNextTask();

	}

	/**
	 * Also called from UrlBitmapTask.handleResult after a download; the file's key equals the
	 * URL's key.
	 */
	private void loadFromFile(ImageView imageView, String filePath) {
		
		int key = hashKey(filePath);
		boolean ok = loadFromMemory(imageView, key);
		
		if(ok == false)
			submitTask(imageView, new FileBitmapTask(imageView, filePath), filePath);

		runNextTask();
	}

	/**
	 * The resource id itself is the cache key, unhashed.
	 */
	private void loadFromResource(ImageView imageView, int resId) {

		boolean ok = loadFromMemory(imageView, resId);
		if(ok == false)
			submitTask(imageView, new ResourceBitmapTask(imageView, resId), resId);
		runNextTask();
	}

	/**
	 * If the view's task is still running for an equal key, nothing is queued and the new task is
	 * discarded; otherwise the old task is cancelled and replaced.
	 */
	private void submitTask(ImageView imageView, ImageTask<Void,Void,Boolean> task, Object key) {

		ProgressBar progressBar = null;
		if(imageView.getTag() instanceof ProgressBar) {
			progressBar = (ProgressBar) imageView.getTag();
		} else if(imageView.getTag() instanceof ViewTag) {     
			ViewTag viewTag = (ViewTag) imageView.getTag();
			progressBar = viewTag.getProgressBar();
			if(viewTag.task.getStatus() == ImageTask.TaskStatus.RUNNING) {
				if( (viewTag.key instanceof Integer && key instanceof Integer && 
						((Integer)viewTag.key).equals(key)) ||
						(viewTag.key instanceof String && key instanceof String && 
								((String)viewTag.key).equals(key)) ) {
					return;
				}
				viewTag.task.cancel(true);

			}
			// Runs whether or not the old task was running, so a request still queued for this
			// view is dropped.
			pendingTasks.remove(viewTag);
		}

		ViewTag viewTag = new ViewTag();
		viewTag.setProgressBar(progressBar);
		viewTag.task = task;
		viewTag.key = key;

		// Replaces a plain ProgressBar tag, which is why the bar is carried over into the ViewTag.
		imageView.setTag(viewTag);

		pendingTasks.add(viewTag);

	}

	/**
	 * Integer means a resource id; a String starting with "http" is a URL and any other String a
	 * file path. Other types throw IllegalArgumentException, and null throws NullPointerException
	 * from getClass.
	 */
	public void display(ImageView imageView, Object image) {
		
		showProgress(imageView);

		if(image instanceof Integer) {
			loadFromResource(imageView, (Integer)image);
		} else if(image instanceof String) { // String
			String path = (String) image;
			if(path.startsWith("http")) {
				loadFromUrl(imageView, path);
			} else {
				loadFromFile(imageView, path);
			}

		} else { // Wrong object
			throw new IllegalArgumentException("loadImageView - Fail to load image because of wrong object argument passed: " + image.getClass().getName());
		}
	}

	/**
	 * Same path as buildFilePath, for callers without an instance; it also creates the Caching
	 * folder if missing.
	 */
	public static String buildCachePath(Context context, String url) {
		return getCacheDirectory(context) + File.separator + url.hashCode();
	}

	public void setPlaceholder(int resId) {
		placeholderResId = resId;
	}

	/**
	 * Cancels only queued tasks, since started ones have already left pendingTasks; evictAll runs
	 * entryRemoved for every entry. Also called from background tasks after an OutOfMemoryError.
	 */
	public void clearCache() {
		TraceLog.error("Clear cache");
		try {
			for(ViewTag tag : pendingTasks) {
				tag.task.cancel(true);
			}
			pendingTasks.clear();
			memoryCache.evictAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initMemoryCache(int memoryCacheDivider) {
		// Size is in KB, matching sizeOf.
		int cacheSize = ((int) (Runtime.getRuntime().maxMemory() / 1024))
		/ memoryCacheDivider;
		Log.i("ImageLoadingHelper", "Cach size: "+cacheSize);
		memoryCache = new LruCache<Integer,RecyclableBitmapDrawable>(cacheSize) {

			@Override
			protected void entryRemoved(boolean evicted, Integer key, RecyclableBitmapDrawable oldValue, RecyclableBitmapDrawable newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
				oldValue.setCacheable(false);
				if(oldValue.getRefCount() <= 0 && CacheConfig.isRecycleDisabled() == false)
					oldValue.getBitmap().recycle();
			}

			@Override
			protected int sizeOf(Integer key, RecyclableBitmapDrawable drawable) {
				int size = getBitmapSize(drawable.getBitmap())/1024;
				Log.d("ImageLoadingHelper", "siez: "+size);
				return size;
			}
		};
		// Set here because buildFilePath needs it, so this must run before any load.
		cacheDir = getCacheDirectory(context);
	}

	/**
	 * Falls back to bytes per row times height when CacheConfig reports getByteCount unsupported.
	 */
	private int getBitmapSize(Bitmap bitmap) {
		if(CacheConfig.supportsByteCount())
			return bitmap.getByteCount();
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}

	@Override
	public void onLowMemory() {

	}

	public void setDownloadEnabled(boolean downloadEnabled) {
		this.downloadEnabled = downloadEnabled;
	}

	private class ResourceBitmapTask extends ImageTask<Void,Void,Boolean> {

		private WeakReference<ImageView> imageRef;
		private int resId;

		public ResourceBitmapTask(ImageView imageView, int resId) {
			imageRef = new WeakReference<ImageView>(imageView);
			this.resId = resId;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// runningTasks was counted up on the main thread by runNextTask and is decremented in
			// handleResult/handleCancel; every path out must reach one of those, or the slot of
			// two is lost.
			if(imageRef.get() == null || isCancelled()) {
				return false;
			}
			// If another task already cached this resource, succeed without decoding; handleResult
			// then shows it from memory.
			BitmapDrawable drawable = getMemoryBitmap(resId);
			if(drawable != null) {
				return true;
			}

			// The first pass reads only the size, from which BitmapDecoder picks a sample size
			// fitting maxWidth by maxHeight.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(context.getResources(), resId, opts);
			int inSamplesize = BitmapDecoder.calculateInSampleSize(opts, maxWidth, maxHeight);

			if(imageRef.get() == null || isCancelled()) {
				return false;
			}

			opts.inSampleSize = inSamplesize;
			opts.inJustDecodeBounds = false;
			Bitmap bitmap = null;
			try {
				bitmap = BitmapFactory.decodeResource(context.getResources(), resId, opts);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				// Frees memory by evicting the cache and cancelling queued tasks; the decode below
				// is then tried once more.
				clearCache();
			}
			if(bitmap == null) {
				try {
					bitmap = BitmapFactory.decodeResource(context.getResources(), resId, opts);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
			if(bitmap == null) {
				return false;
			}	

			// A cancelled or orphaned result is not cached.
			if(imageRef.get() == null|| isCancelled()) {
				return false;
			}

			memoryCache.put(resId, new RecyclableBitmapDrawable(resources, bitmap));

			return true;
		}

		@Override
		protected void handleCancel(Boolean result) {
			super.handleCancel(result);
			runningTasks--;
			runNextTask();
		}

		@Override
		protected void handleResult(Boolean result) {
			super.handleResult(result);
			// Frees the slot and starts the next queued task before showing this result.
			runningTasks--;

			runNextTask();

			// On failure the placeholder goes through display, so it too is loaded and cached as a
			// resource.
			if(result && imageRef.get() != null)
				loadFromMemory(imageRef.get(), resId);
			else if(imageRef.get() != null)
				showPlaceholder(imageRef.get());
		}

	}

	private class FileBitmapTask extends ImageTask<Void,Void,Boolean> {

		private WeakReference<ImageView> imageRef;
		private String filePath;
		/**
		 * Same key the URL task computes for its cached file.
		 */
		private int key;

		public FileBitmapTask(ImageView imageView, String filePath) {
			this.filePath = filePath;
			imageRef = new WeakReference<ImageView>(imageView);
			key = hashKey(filePath);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if(imageRef.get() == null || isCancelled()) {
				return false;
			}

			BitmapDrawable drawable = getMemoryBitmap(key);
			if(drawable != null) {
				return true;
			}

			// Same two-pass decode and single retry after clearCache as ResourceBitmapTask.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, opts);
			int inSamplesize = BitmapDecoder.calculateInSampleSize(opts, maxWidth, maxHeight);

			if(imageRef.get() == null || isCancelled()) {
				return false;
			}

			opts.inSampleSize = inSamplesize;
			opts.inJustDecodeBounds = false;
			Bitmap bitmap = null;
			try {
				bitmap = BitmapFactory.decodeFile(filePath, opts);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				clearCache();
			}

			if(bitmap == null) {
				try {
					bitmap = BitmapFactory.decodeFile(filePath, opts);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}

			if(bitmap == null) {
				return false;
			}	

			if(imageRef.get() == null|| isCancelled()) {
				return false;
			}
			
			memoryCache.put(key, new RecyclableBitmapDrawable(resources, bitmap));
			return true;
		}

		@Override
		protected void handleCancel(Boolean result) {
			super.handleCancel(result);
			runningTasks --;
			runNextTask();
		}

		@Override
		protected void handleResult(Boolean result) {
			super.handleResult(result);
			runningTasks --;

			runNextTask();

			if(result && imageRef.get() != null)
				loadFromMemory(imageRef.get(), key);
			else if(imageRef.get() != null)
				showPlaceholder(imageRef.get());
		}
	}

	private class UrlBitmapTask extends ImageTask<Void,Void,Boolean> {

		private WeakReference<ImageView> imageRef;
		private String url;
		/**
		 * Where a download is written; fromCache records that the file already existed.
		 */
		private String cachePath;
		private int key;
		private boolean fromCache = false;

		public UrlBitmapTask(ImageView imageView, String url) {
			imageRef = new WeakReference<ImageView>(imageView);
			this.url = url;
			cachePath = buildFilePath(url);
			key = hashKey(cachePath);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Memory first, then the file on disk, then the network.
			BitmapDrawable drawable = getDiskBitmap(url);
			if(drawable != null)
				return true;

			if(imageRef.get() == null || isCancelled()) {
				return false;
			}

			// An existing file counts as success without being read; handleResult then loads it
			// through loadFromFile.
			File file = new File(cachePath);
			if(file.exists()) {
				fromCache = true;
				return true;
			}

			// With downloads off, the image is decoded from the URL into memory under the file
			// key, and nothing is written to disk.
			if(downloadEnabled == false) {
				try {
					Bitmap bitmap = BitmapDecoder.decodeSampledBitmap(url, maxWidth, maxHeight);
					if(bitmap == null) {
						return false;
					}
					if(imageRef.get() == null || isCancelled()) {
						return false;
					}
					memoryCache.put(key, new RecyclableBitmapDrawable(resources, bitmap));
					return true;
				} catch (Exception e) {
					return false;
				}
			}

			InputStream inputStream = null;
			FileOutputStream outputStream = null;
			try {
				URL imageUrl = new URL(url);
				
				inputStream = imageUrl.openConnection().getInputStream();
				
				BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
				ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(5000);
				int current;

				// Reads one byte at a time so cancellation is checked after each byte; a cancelled
				// download deletes the file and returns false.
				while( (current=bufferedInputStream.read()) != -1 ) {
					if(imageRef.get() == null || isCancelled()) {
						inputStream.close();
						bufferedInputStream.close();
						file.delete();
						return false;
					}
					byteArrayBuffer.append((byte) current);
				}

				// The file is created only after the whole body is read, so a partly received
				// download never leaves a file.
				outputStream = new FileOutputStream(file);
				outputStream.write(byteArrayBuffer.toByteArray());
				outputStream.flush();
				outputStream.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The network stream, and the file when writing failed, are closed on every path.
				try {
					if(inputStream != null)
						inputStream.close();
					if(outputStream != null)
						outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Reached only after an IOException; the file is removed so it is not later taken as
			// cached.
			file.delete();
			return false;
		}

		@Override
		protected void handleCancel(Boolean result) {
			super.handleCancel(result);
			runningTasks --;
			runNextTask();
		}

		@Override
		protected void handleResult(Boolean result) {
			super.handleResult(result);
			runningTasks --;

			// loadFromFile calls runNextTask itself, so only the other branches call it here.
			if(result && imageRef.get() != null) {
				if(downloadEnabled || fromCache)
					loadFromFile(imageRef.get(), cachePath);
				else {
					loadFromMemory(imageRef.get(), key);
					runNextTask();
				}
			} else {
				if(imageRef.get() != null)
					showPlaceholder(imageRef.get());
				runNextTask();
			}
		}

	}

	/**
	 * Stored as the ImageView tag: the task and key of the view's latest request and a weak
	 * reference to its progress bar.
	 */
	private static class ViewTag {
		private WeakReference<ProgressBar> progressRef;
		/**
		 * Integer for resources, a String path or URL otherwise; submitTask compares it to tell a
		 * repeated request from a new one.
		 */
		public Object key;

		public void setProgressBar(ProgressBar progressBar) {
			progressRef = new WeakReference<ProgressBar>(progressBar);
		}

		public ProgressBar getProgressBar() {
			return progressRef.get();
		}

		public ImageTask<Void,Void,Boolean> task;
	}


}
