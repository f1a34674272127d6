/*
 * Runs a one-shot background merge of the remote film list into the local video table, matching
 * videos by their YouTube id. Known videos are updated in place under their local id, and new ones
 * are inserted and take the generated id. After a complete merge, the list is stored through
 * AdPreferences and a broadcast announces that the update finished. The static isRunning flag lets
 * startUpdate skip starting a second thread while one is running.
 */
package com.mm.player.services;

import android.content.Context;
import android.content.Intent;

import com.mm.player.catalog.VideoRepository;
import com.mm.player.data.MyVideo;
import com.mm.player.data.VideoDao;
import com.mm.player.utils.AdPreferences;
import com.mm.player.utils.DatabaseManager;
import com.mm.player.utils.TraceLog;

import java.util.List;

public class FilmUpdater extends Thread {
    public static boolean isRunning = false;
    private Context context;
    private DatabaseManager daoManager;

    /**
     * The flag is set before the thread starts, so a second call made before run begins is also
     * skipped.
     */
    public static void startUpdate(Context context) {
        if (!isRunning) {
            isRunning = true;
            new FilmUpdater(context).start();
        }
    }

    private FilmUpdater(Context context) {
        this.context = context.getApplicationContext();
        daoManager = DatabaseManager.getInstance(this.context);
    }

    @Override
    public void run() {
        super.run();
        TraceLog.error("============ Updating films ===============");
        isRunning = true;
        VideoDao videoDao = daoManager.getDaoSession().getVideoDao();
        List<MyVideo> updatedFilms = VideoRepository.getUpdatedFilms(context);
        // An empty result skips both storing and broadcasting.
        if (updatedFilms.size() > 0) {
            try {
                for (MyVideo myVideo : updatedFilms) {
                    MyVideo localVideo = videoDao.findByYoutubeId(myVideo.getYoutubeId());
                    if (localVideo != null) {
                        // update if video existed
                        myVideo.setVideoId(localVideo.getVideoId());
                        videoDao.update(myVideo);
                    } else {
                        // insert if video new
                        long newId = videoDao.insert(myVideo);
                        myVideo.setVideoId(newId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An incomplete merge is neither saved nor announced as finished.
                return;
            } finally {
                // Clears the flag on both the normal path and the early return.
                isRunning = false;
            }
            new AdPreferences(context).saveFilms(updatedFilms);
            // notify that the update has finished
            context.sendBroadcast(new Intent("action.update.films.finished"));
        }
        isRunning = false;
        TraceLog.error("========== End Updating films =============");
    }
}
