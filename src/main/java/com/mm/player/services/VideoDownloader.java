/*
 * Downloads favorite, non-series videos that are not cached yet into the cache, one at a time, on
 * a background thread. run keeps asking the database for the next video with cache state 0 and
 * downloads it. It stops when none remain or the network is gone. Each download writes to a temp
 * file that is renamed into place once complete, and a leftover temp file is resumed with an HTTP
 * Range request. Attempts that reach the network write a cache state back and broadcast
 * action.finish.caching.video.
 */
package com.mm.player.services;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.mm.player.data.MyVideo;
import com.mm.player.data.VideoDao;
import com.mm.player.utils.DatabaseManager;
import com.mm.player.utils.PlayerUtils;
import com.mm.player.utils.TraceLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class VideoDownloader extends Thread {
    public static boolean isRunning = false;
    private Context context;
    private DatabaseManager daoManager;
    private VideoDao videoDao;
    /**
     * A thread object can be started only once, so run clears this at the end; getInstance can
     * then hand out a fresh thread next time.
     */
    private static VideoDownloader instance;

    private VideoDownloader(Context context) {
        this.context = context.getApplicationContext();
        daoManager = DatabaseManager.getInstance(this.context);
        videoDao = daoManager.getDaoSession().getVideoDao();
    }

    /**
     * Only creates the thread; callers must start it themselves.
     */
    public static VideoDownloader getInstance(Context context) {
        if (instance == null) {
            instance = new VideoDownloader(context);
        }
        return instance;
    }

    @Override
    public void run() {
        super.run();
        isRunning = true;
        // Connectivity is checked after each video, not before the first one. Each path of
        // downloadChapter that returns normally sets a state other than 0, so the same video is
        // not picked again and the loop ends once the queue is drained.
        do {
            MyVideo video = nextPendingVideo();
            if (video == null) {
                break;
            }
            downloadChapter(video);
        } while (PlayerUtils.isNetworkConnected(context));
        instance = null;
        isRunning = false;
    }

    private MyVideo nextPendingVideo() {
        MyVideo ret;
        // first favorite, not yet cached, non-series video
        List<MyVideo> videos = videoDao.queryBuilder()
                .where(VideoDao.Properties.IsFavorite.eq(true),
                        VideoDao.Properties.CacheState.eq(0),
                        VideoDao.Properties.IsSeries.eq(false))
                .limit(1).list();
        // limit(1) yields at most one row; a null or empty result means nothing is left to
        // download.
        if (videos != null && videos.size() > 0) {
            ret = videos.get(0);
        } else {
            TraceLog.debug("No next video");
            ret = null;
        }
        return ret;
    }

    private void downloadChapter(MyVideo video) {
        Log.d("DownloadVideo", "Downloading chapter: " + video.toString());
        String cacheFilePath = PlayerUtils.getCacheFilePath(context,
                video.getYoutubeId());
        File toFile = new File(cacheFilePath);
        // A finished file that already exists is simply marked as cached, with no network access.
        if (toFile.exists()) {
            Log.d("DownloadVideo", "File exists: " + cacheFilePath);
            // cache completed
            video.setCacheState(1);
            videoDao.update(video);
            return;
        }
        // The temp name is the final path with "temp" appended, so a leftover partial download is
        // found again on the next attempt for the same video.
        String tempFilePath = cacheFilePath + "temp";

        // parse links video
        PlayerUtils.parseVideoLinks(video);
        String videoLink = PlayerUtils.getVideoLink(video);
        if (TextUtils.isEmpty(videoLink)) {
            // failed to get link
            video.setCacheState(-2);
            videoDao.update(video);
            return;
        }
        try {
            // start downloading video, resuming a partial temp file if present
            int resumeFrom = 0;
            URL url = new URL(videoLink);
            URLConnection connection = url.openConnection();
            File tempFile = new File(tempFilePath);
            if (tempFile.exists()) {
                Log.d("DownloadVideo", "Temp exists");
                // For a 1000-byte leftover, the header is "bytes=1000-", which asks for the rest
                // of the file starting at offset 1000.
                resumeFrom = (int) tempFile.length();
                connection.setRequestProperty("Range", "bytes=" + tempFile.length() + "-");
            }
            connection.setDoInput(true);
            // No request body: with output on, the platform's connection sends a POST.
            connection.setDoOutput(false);
            // getResponseCode connects and reads the status. When a leftover exists, any non-200
            // status, or any non-HTTP connection, appends to it; a 200 truncates it instead.
            FileOutputStream fos;
            // Append only when resuming; a server that ignores the range answers 200 with the
            // whole video, which replaces the leftover.
            if (resumeFrom > 0 && !(connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_OK)) {
                fos = new FileOutputStream(tempFile, true);
            } else {
                fos = new FileOutputStream(tempFile);
            }
            byte[] buff = new byte[4096];
            int read;
            InputStream inputStream = connection.getInputStream();
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = inputStream.read(buff)) > 0) {
                fos.write(buff, 0, read);
            }
            fos.flush();
            fos.close(); // close file for writing
            inputStream.close();
            // The rename happens only after the stream is fully written and closed, so the final
            // path never holds a partial file.
            tempFile.renameTo(toFile); // rename finished

            // cache completed
            video.setCacheState(1);
            videoDao.update(video);
            TraceLog.debug("Download success!");
        } catch (Exception e) {
            e.printStackTrace();
            // Any connection or I/O failure records -1, which is distinct from the -2 used when no
            // link could be obtained. The temp file is kept on disk.
            video.setCacheState(-1);
            videoDao.update(video);
            TraceLog.debug("Download failed!!");
        } finally {
            // This broadcast fires after both success and failure, but not after the early returns
            // above.
            context.sendBroadcast(new Intent("action.finish.caching.video"));
        }
    }

}
