/*
 * Runs an Android service that owns a single MediaPlayer and plays a list of videos, either from a
 * local cache file or from a stream URL, while keeping a notification, a home-screen widget and
 * other components in step through broadcasts. Clients bind, take the instance from MusicBinder,
 * call setVideoList and setPlaylist, then playVideoAt; control broadcasts reach the same methods
 * through an internal receiver. A prepare goes from prepareMediaPlayer, sometimes through a
 * link-parsing thread, to prepareAsync, then onPrepared or onVideoSizeChanged, then
 * notifyMediaReady, which starts playback or seeks. The volatile playState field is the shared
 * state machine that most methods check before touching the player. Seeks and rebuffering set
 * LOADING_MORE, and their end wakes waiters on seekLock.
 */
package com.mm.player.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.mm.player.data.MyVideo;
import com.mm.player.data.PlayListTop;
import com.mm.player.data.VideoDao;
import com.mm.player.youtube.api.LinkResolver;
import com.mm.player.streaming.links.quality.LinkQuality;
import com.mm.player.remote.controllers.CoverHolder;
import com.mm.player.remote.controllers.MusicAWidgetProvider;
import com.mm.player.remote.controllers.MusicNotifier;
import com.mm.player.utils.AdPreferences;
import com.mm.player.utils.DatabaseManager;
import com.mm.player.utils.PlayerEnums;
import com.mm.player.utils.PlayerUtils;
import com.mm.player.utils.TraceLog;
import com.mm.player.utils.caching.BitmapDecoder;
import com.mm.player.utils.caching.CacheConfig;
import com.mm.player.utils.caching.ImageLoadingHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Registers itself as every MediaPlayer listener, so the callbacks below drive the playState
 * transitions. Both onBind and onStartCommand run initialize, so binding alone is enough to create
 * the player.
 */
public class MusicService extends Service implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener {


    private VideoDao videoDao;

    /**
     * Its null check in initialize also acts as the first-run flag for videoDao and
     * notificationController, which are created in the same block.
     */
    private AdPreferences preferences;

    /**
     * Null after releasePlayer; createMediaPlayer and resetMediaPlayer can replace it with a new
     * instance, so code should read the field rather than keep a copy.
     */
    private MediaPlayer mediaPlayer;

    private MusicNotifier notificationController;
    private MusicBinder musicBind = new MusicBinder();

    /**
     * Supplies the title for the notification and widget, and the favorite flag that bookmark
     * broadcasts update.
     */
    private PlayListTop playlist;

    /**
     * setVideoList stores the caller's list reference itself, so clearPlaylist's clear() also
     * empties the list the caller holds.
     */
    private List<MyVideo> videoList = new ArrayList<>();
    /**
     * -1 means nothing is selected; getCurrentVideo returns null for any index outside the list.
     */
    private int currentIndex = -1;
    /**
     * Volatile because seek, start, pause and link-parsing work runs on short-lived background
     * threads that read and write this field alongside the main thread.
     */
    private volatile PlayerEnums.PlayerState playState = PlayerEnums.PlayerState.END;
    private PlayerEnums.RepeatMode playMode = PlayerEnums.RepeatMode.NORMAL;
    /**
     * setQuality compares against this value, so a stored preference of High causes no extra
     * prepare on the first playback.
     */
    private LinkQuality quality = LinkQuality.High;

    /**
     * Dispatches control and bookmark broadcasts by action string; registerActionReceiver lists
     * the same actions, and both must change together.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("action.reload.bookmark".equals(action)) {
                // reload bookmark state
                if (playlist != null) {
                    String playlistIdDeleted = intent.getStringExtra("playlistDelted");
                    String playlistIdAdded = intent.getStringExtra("playlistAdded");
                    // If both extras name the loaded playlist, the deleted branch is checked first
                    // and wins.
                    if (playlist.getYoutubeId().equals(playlistIdDeleted)) {
                        playlist.setIsFavorite(false);
                    } else if (playlist.getYoutubeId().equals(playlistIdAdded)) {
                        playlist.setIsFavorite(true);
                    }
                }
            } else if ("action.reload.video.bookmarked".equals(action)) {
                // reload bookmarked video state
                if (videoList != null) {
                    String bookmarkedIdDeleted = intent.getStringExtra("bookmarkedIdDeleted");
                    String bookmarkedIdAdded = intent.getStringExtra("bookmarkedIdAdded");
                    // An empty added id means the broadcast is treated as a removal. The loop
                    // stops at the first matching video, so a later duplicate of the same id keeps
                    // its old flag.
                    boolean isAdded = !TextUtils.isEmpty(bookmarkedIdAdded);
                    for (MyVideo video : videoList) {
                        if (isAdded) {
                            if (video.getYoutubeId().equals(bookmarkedIdAdded)) {
                                video.setIsFavorite(true);
                                break;
                            }
                        } else {
                            if (video.getYoutubeId().equals(bookmarkedIdDeleted)) {
                                video.setIsFavorite(false);
                                break;
                            }
                        }
                    }
                }
            } else if ("action.media.next.video".equals(action)) {
                // Next video
                playNext();
            } else if ("action.media.previous.video".equals(action)) {
                // Previous video
                playPrevious();
            } else if ("action.media.play.or.pause.video".equals(action)) {
                // Play or pause
                if (playState != PlayerEnums.PlayerState.IDLE) {
                    // IDLE is ignored. PAUSED resumes and STARTED pauses. Every other state, such
                    // as PREPARED, PREPARING, LOADING_MORE, END or ERROR, goes to playOrPrepare,
                    // which re-prepares unless the player is already playable.
                    if (playState == PlayerEnums.PlayerState.PAUSED) {
                        startPlayback();
                    } else if (playState == PlayerEnums.PlayerState.STARTED) {
                        pausePlayback();
                    } else {
                        playOrPrepare();
                    }
                }
            } else if ("action.media.play.repeat".equals(action)) {
                // Repeat video
                playMode = PlayerEnums.RepeatMode.REPEAT;
                // Each mode change reapplies looping, because only REPEAT turns it on, then
                // redraws the UI, notification and widget.
                TraceLog.info("Repeat Mode");
                applyLooping();
                notifyUiReloaded();
            } else if ("action.media.play.shuffle".equals(action)) {
                // Shuffle video
                playMode = PlayerEnums.RepeatMode.SHUFFLE;
                TraceLog.info("Shuffle mode Mode");
                applyLooping();
                notifyUiReloaded();

            } else if ("action.media.play.normal".equals(action)) {
                // Play normal mode
                playMode = PlayerEnums.RepeatMode.NORMAL;
                TraceLog.info("Normal Mode");
                applyLooping();
                notifyUiReloaded();

            } else if ("action.media.play.in.background".equals(action)) {
                // The notification is shown only when there is a list to control.
                if (videoList != null && videoList.size() > 0) {
                    // show controller
                    updateNotification();
                }
            } else if ("action.media.stop.service".equals(action)) {
                // stop background music player
                stopService();
            } else if ("action.update.music.widget".equals(action)) {
                updateWidget();
            }
        }
    };

    /**
     * Tells UI screens to re-read the service state, then redraws the notification and widget with
     * the new playState.
     */
    private void notifyUiReloaded() {
        sendBroadcast(new Intent("action.media.controller.ui.reloaded"));
        refreshNotifications();
    }

    private void refreshNotifications() {
        // The notification is only redrawn when it is already visible, so ordinary state changes
        // do not make it appear; the widget is updated in any case.
        if (MusicNotifier.isShowing) {
            updateNotification();
        }
        updateWidget();
    }

    private String getCoverId(MyVideo video) {
        // The HD image wins when present. The cover bitmap is used only when the holder's id
        // equals this value, so a cover still loading for another video is not shown.
        return TextUtils.isEmpty(video.getImageHD()) ? video.getYoutubeThumbUrl() : video.getImageHD();
    }

    private void updateNotification() {
        MyVideo video = getCurrentVideo();
        String playlistName = playlist == null ? "" : playlist.getName();
        String videoName = video == null ? "" : video.getName();

        // PREPARING counts as playing, so the controls show pause while a video loads.
        boolean isPlaying = playState == PlayerEnums.PlayerState.STARTED || playState == PlayerEnums.PlayerState.PREPARING;
        Bitmap bitmap = null;
        if(video != null) {
            // Falls back to no bitmap when the holder's cover belongs to a different id.
            if (thumbnailHolder.matchesId(getCoverId(video))) {
                bitmap = thumbnailHolder.getBitmap();
            }
        }
        notificationController.show(playlistName, videoName, isPlaying, bitmap);
        TraceLog.info("NOtification: isPlaying: " + isPlaying);
    }

    private void updateWidget() {
        MyVideo video = getCurrentVideo();
        boolean isPlaying = PlayerEnums.PlayerState.STARTED == playState || PlayerEnums.PlayerState.PREPARING == playState;
        Bitmap bitmap = null;
        if(video != null) {
            if (thumbnailHolder.matchesId(getCoverId(video))) {
                bitmap = thumbnailHolder.getBitmap();
            }
        }
        MusicAWidgetProvider.updateWidget(this, playlist == null ? "" : playlist.getName(), video == null ? "" : video.getName(), isPlaying, bitmap);
        // Called after the widget has been given the current bitmap.
        thumbnailHolder.recyclePrevious();
    }

    /**
     * initialize runs on every bind and start command; this flag stops a second registration of
     * the same receiver, and onDestroy clears it after unregistering.
     */
    private boolean receiverRegistered = false;

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.reload.video.bookmarked");
        filter.addAction("action.reload.bookmark");

        filter.addAction("action.media.next.video");
        filter.addAction("action.media.previous.video");
        filter.addAction("action.media.play.or.pause.video");
        filter.addAction("action.media.play.repeat");
        filter.addAction("action.media.play.shuffle");
        filter.addAction("action.media.play.normal");

        filter.addAction("action.media.play.in.background");
        filter.addAction("action.media.stop.service");
        filter.addAction("action.update.music.widget");
        registerReceiver(actionReceiver, filter);
        receiverRegistered = true;
    }

    private void initialize() {
        // Only the first call creates preferences, the DAO and the notifier. createMediaPlayer is
        // a no-op while a player exists, so repeated calls are cheap.
        if (preferences == null) {
            preferences = new AdPreferences(getApplicationContext());
            videoDao = DatabaseManager.getInstance(this).getDaoSession().getVideoDao();
            notificationController = new MusicNotifier(this);
        }
        createMediaPlayer();

        if (!receiverRegistered) {
            registerActionReceiver();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        initialize();
        return musicBind;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initialize();
        // Asks the system to restart the service after it is killed. The intent is not read here,
        // so the null intent of such a restart causes no problem.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is removed first so no control broadcast can start a new prepare while the
        // player is being released.
        if (receiverRegistered) {
            unregisterReceiver(actionReceiver);
            receiverRegistered = false;
        }
        // A link-parsing thread still running must not prepare a new player after destroy.
        if (prepareThread != null) {
            // Sets the interrupt flag that verifyUrlAndPrepare's thread checks after parsing, so
            // it returns without touching the player.
            prepareThread.interrupt();
        }
        releasePlayer();
        notificationController.hide();
        // Leaves the widget in an idle state with an empty title and no cover.
        MusicAWidgetProvider.updateWidget(this, "", "No video is playing.", false, null);
        if (thumbnailHolder != null) {
            thumbnailHolder.setBitmap(null);
            thumbnailHolder.recyclePrevious();
        }
    }

    /**
     * Once set, the next pending progress tick calls stopSelf instead of rescheduling.
     */
    private boolean shutdownRequested = false;


    public void stopService() {
        // releasePlayer also cancels pending ticks, and stopSelf then leads to onDestroy, which
        // finishes the teardown.
        shutdownRequested = true;
        releasePlayer();
        stopSelf();
    }

    private void applyLooping() {
        // Skipped in ERROR because MediaPlayer does not accept setLooping in its error state.
        if (playState != PlayerEnums.PlayerState.ERROR) {
            if (mediaPlayer != null) {
                if (playMode == PlayerEnums.RepeatMode.REPEAT) {
                    mediaPlayer.setLooping(true);
                } else {
                    mediaPlayer.setLooping(false);
                }
            }
        }
    }


    private Thread prepareThread = null;

    /**
     * Prepares the video at currentIndex. It cancels any earlier link parse, resets the player
     * without losing the index, sets listeners and display, then picks a data source: the cached
     * file first, then a ready URL, and otherwise a background link parse that re-enters this
     * method.
     */
    private void prepareMediaPlayer() {
        if (prepareThread != null) {
            prepareThread.interrupt();
        }
        // An out-of-range index goes through onError with codes 0, which sets ERROR and informs
        // the UI.
        if (videoList == null || currentIndex >= videoList.size() || currentIndex < 0) {
            onError(mediaPlayer, 0, 0);
            return;
        }

        // false keeps currentIndex; only clearPlaylist passes true.
        resetMediaPlayer(false);

        if (videoList.get(currentIndex) != null) {
            MyVideo video = videoList.get(currentIndex);

            TraceLog.debug("Prepare video: " + video.toString());
            applyLooping();
            // setQuality re-enters prepareMediaPlayer when the stored preference differs from the
            // field and the video has a URL for it.
            if (preferences == null) {
                setQuality(new AdPreferences(getApplicationContext()).getQuality());
            } else {
                setQuality(preferences.getQuality());
            }

            // Listeners are set on each prepare because resetMediaPlayer may have replaced the
            // player with a new instance that has none.
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);

            // Without a holder the video plays audio only until attachSurface supplies one.
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            try {
                // A file already downloaded under the video's id is used in place of the network,
                // so cached videos play without resolving links.
                boolean isDownloaded = false;
                File cacheFile = null;
                if (!TextUtils.isEmpty(video.getYoutubeId())) {
                    String filePath = PlayerUtils.getCacheFilePath(this, video.getYoutubeId());
                    cacheFile = new File(filePath);
                    isDownloaded = cacheFile.exists();
                }

                if (isDownloaded) {
                    TraceLog.debug("prepareMediaPlayer: file existed");
                    Uri videoUri = Uri.fromFile(cacheFile);
                    mediaPlayer.setDataSource(this, videoUri);
                    mediaPlayer.prepareAsync();
                    playState = PlayerEnums.PlayerState.PREPARING;
                    refreshNotifications();
                } else {
                    String url = getVideoUrl();
                    // When no http URL is known yet, state is not set to PREPARING here; the parse
                    // thread calls this method again, and that second call sets it.
                    if (!PlayerUtils.isHttpUrl(url)) {
                        TraceLog.warning("No valid url: " + url);
                        verifyUrlAndPrepare(video);
                    } else {
                        TraceLog.error("Valid url: " + url);
                        mediaPlayer.setDataSource(this, Uri.parse(url));
                        mediaPlayer.prepareAsync();
                        playState = PlayerEnums.PlayerState.PREPARING;
                        refreshNotifications();
                    }
                }
                // Sent on all three paths, including the one still waiting for link parsing, so
                // the UI can show a loading indicator.
                sendBroadcast(new Intent("action.media.waiting.for.loading"));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                onError(mediaPlayer, 0, 0);
            } catch (SecurityException e) {
                e.printStackTrace();
                onError(mediaPlayer, 0, 0);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                onError(mediaPlayer, 0, 0);
            } catch (IOException e) {
                e.printStackTrace();
                onError(mediaPlayer, 0, 0);
            }
        }
    }

    private String getVideoUrl() {
        // Returns an empty string with no current video. The URL for the current quality comes
        // first, and PlayerUtils.getVideoLink is the fallback.
        String url = "";
        MyVideo video = getCurrentVideo();
        if (video != null) {
            url = getUrlForQuality(quality);
            if (TextUtils.isEmpty(url)) {
                url = PlayerUtils.getVideoLink(video);
            }
        }
        TraceLog.error("URL: " + url);
        return url;
    }

    private String getUrlForQuality(LinkQuality linkQuality) {
        String url = "";
        MyVideo video = getCurrentVideo();
        if (video == null) {
            return url;
        }
        // Switches on the quality field, which setQuality assigns before calling here. Medium and
        // Low both read the medium URL; a missing URL gives back whatever the getter returns,
        // which prepareMediaPlayer then checks with isHttpUrl.
        switch (quality) {
            case High:
                url = video.getUrlHQ();
                break;
            case Medium:
                url = video.getUrlMedium();
                break;
            case Low:
                url = video.getUrlMedium();
                break;
        }
        return url;
    }

    /**
     * Link parsing runs off the main thread; on success prepareMediaPlayer is re-entered, which
     * now finds a URL. The thread checks its own interrupt flag and that it is still the latest
     * request, so a newer prepare, which interrupts it, makes it quit without touching the player.
     */
    private void verifyUrlAndPrepare(final MyVideo video) {
        prepareThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean parsed = PlayerUtils.parseVideoLinks(video);
                // A newer prepare either interrupts this thread or replaces prepareThread with its
                // own, so either check ends this stale request without touching the player.
                if (prepareThread != Thread.currentThread() || Thread.currentThread().isInterrupted()) {
                    return;
                }
                if (parsed) {
                    // Runs on this worker thread. By now the video holds parsed links, so
                    // getVideoUrl can find an http URL.
                    prepareMediaPlayer();
                    prepareThread = null;
                } else {
                    prepareThread = null;
                    // Passes -10 as the error extra, which receivers of the error broadcast can
                    // tell apart from the 0 used by the other failures.
                    onError(mediaPlayer, 0, -10);
                }
            }
        });
        prepareThread.start();
    }

    private void scheduleProgressUpdate() {
        // Ticks once per 1000 ms. Each tick reschedules itself only while the state is STARTED or
        // LOADING_MORE and tracking is on, so pausing or any other state ends the chain.
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shutdownRequested) {
                    stopSelf();
                } else {
                    if ((getPlayState() == PlayerEnums.PlayerState.STARTED || getPlayState() == PlayerEnums.PlayerState.LOADING_MORE) && progressTracking) {
                        // re-schedule update
                        lastPosition = getCurrentPosition();
                        scheduleProgressUpdate();
                        sendBroadcast(new Intent("action.media.progress.updated"));

                        // Asks the UI to supply a surface while a video plays without one
                        // attached.
                        if (surfaceHolder == null) {
                            sendBroadcast(new Intent("action.update.surface.view"));
                        }
                    }
                }
            }
        }, 1000);

    }

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the service, so
     * ticks run there and not on the player's threads.
     */
    private Handler progressHandler = new Handler();
    private boolean progressTracking = false;

    private int lastPosition = 0;

    private void startProgressUpdates() {
        // The guard keeps a second chain of ticks from starting when playback is started again
        // while already tracking.
        if (progressTracking == false) {
            progressTracking = true;
            scheduleProgressUpdate();
        }
    }

    private void stopProgressUpdates() {
        // A null token removes every pending tick, which is what lets pause, seek and errors end
        // the chain at once.
        progressHandler.removeCallbacksAndMessages(null);
        progressTracking = false;
    }


    /**
     * Works only in PAUSED, PREPARED, STARTED or LOADING_MORE. STARTED is set before the player
     * actually starts on the background thread. The UI is refreshed only when the player was not
     * already playing, but progress tracking is restarted in both cases.
     */
    public boolean startPlayback() {
        if (mediaPlayer != null && isInPlayableState()) {
            playState = PlayerEnums.PlayerState.STARTED;
            if (mediaPlayer.isPlaying() == false) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mediaPlayer.start();
                    }
                }).start();
                notifyUiReloaded();
                TraceLog.debug("startPlayingVideo");
            }
            startProgressUpdates();
            return true;
        }
        return false;
    }

    public boolean pausePlayback() {
        TraceLog.info("pausePlayingVideo");
        // Ticks stop even when the state cannot be paused and false is returned.
        stopProgressUpdates();

        boolean pausable = playState == PlayerEnums.PlayerState.STARTED || playState == PlayerEnums.PlayerState.LOADING_MORE;
        if (pausable && mediaPlayer != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.pause();
                }
            }).start();
            playState = PlayerEnums.PlayerState.PAUSED;
            notifyUiReloaded();
            TraceLog.debug("pausePlayingVideo");
            return true;
        }
        return false;
    }

    /**
     * Releases the player, sets END and cancels ticks. The audio-effect session is closed first
     * because getAudioSessionId reads the player that release is about to drop.
     */
    private void releasePlayer() {
        stopProgressUpdates();
        if (mediaPlayer != null) {
            // audio session
            Intent intent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, getAudioSessionId());
            intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
            sendBroadcast(intent);
            mediaPlayer.release();
            mediaPlayer = null;
            playState = PlayerEnums.PlayerState.END;
        }
    }

    public void clearPlaylist() {
        // Passing true also sets currentIndex to -1, so getCurrentVideo returns null afterwards.
        playlistCleared = true;
        resetMediaPlayer(true);
        playlist = null;
        if (videoList != null) {
            videoList.clear();
        }
    }

    private boolean playlistCleared = false;

    /**
     * Returns the player to IDLE ready for a new data source, and creates one when none exists.
     * destroy only adds clearing of currentIndex.
     */
    public void resetMediaPlayer(boolean destroy) {
        if (destroy) {
            currentIndex = -1;
        }
        stopProgressUpdates();
        if (mediaPlayer != null) {
            // In END or PREPARING the player is released and a new instance is made rather than
            // reset, carrying over the old audio session id.
            if (playState == PlayerEnums.PlayerState.END || playState == PlayerEnums.PlayerState.PREPARING) {
                if (playState == PlayerEnums.PlayerState.LOADING_MORE) {
                    TraceLog.error("resetMediaPlayer - Locked");
                    MediaPlayer tmp = mediaPlayer;
                    mediaPlayer = null;
                    createMediaPlayer();
                    synchronized (seekLock) {
                        try {
                            seekLock.wait();
                        } catch (InterruptedException ignored) {
                        }
                        tmp.release();
                        TraceLog.error("release Media - Lock released");
                    }

                } else {
                    // Read before release because getAudioSessionId queries the current player.
                    int sessionId = getAudioSessionId();
                    mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioSessionId(sessionId);
                    playState = PlayerEnums.PlayerState.IDLE;
                }
            } else {
                // Any other state uses reset(), which keeps the instance and its audio session.
                mediaPlayer.reset();
                playState = PlayerEnums.PlayerState.IDLE;
            }
        } else {
            createMediaPlayer();
        }
    }

    private void createMediaPlayer() {
        // Does nothing while a player exists; otherwise it makes one in IDLE and broadcasts the
        // open-session intent so audio effect apps can attach to its session.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            playState = PlayerEnums.PlayerState.IDLE;
            // Audio Session Manager

            Intent audioEffectIntent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
            audioEffectIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, getAudioSessionId());
            audioEffectIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
            sendBroadcast(audioEffectIntent);
        }
    }

    /**
     * The target is stored first so a re-prepare can resume there; the state becomes LOADING_MORE
     * until onSeekComplete sets STARTED, except from PAUSED, which stays paused. Progress ticks
     * stop before the seek starts, so those that onSeekComplete starts keep running.
     */
    public void seekTo(final int position) {
        if (mediaPlayer != null && isInPlayableState()) {
            lastPosition = position;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TraceLog.info("seek to: " + position);
                    if (playState != PlayerEnums.PlayerState.PAUSED) {
                        playState = PlayerEnums.PlayerState.LOADING_MORE;
                    }
                    stopProgressUpdates();
                    mediaPlayer.seekTo(position);
                }
            }).start();
        }
    }


    /**
     * Unlike seekTo, this neither stores lastPosition nor sets LOADING_MORE. startPlayback runs
     * right after seekTo returns, not after onSeekComplete.
     */
    public void seekAndPlay(final int position, final boolean startNow) {
        if (mediaPlayer != null && isInPlayableState()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TraceLog.debug("seek to: " + position + " and start right now.");
                    stopProgressUpdates();
                    mediaPlayer.seekTo(position);
                    if (startNow) {
                        startPlayback();
                    }
                }
            }).start();
        }
    }

    public int getDuration() {
        // Returns -1 while no media has been prepared, including during PREPARING, ERROR and END.
        if (mediaPlayer != null && (playState == PlayerEnums.PlayerState.PAUSED || playState == PlayerEnums.PlayerState.PREPARED || playState == PlayerEnums.PlayerState.STARTED || playState == PlayerEnums.PlayerState.LOADING_MORE)) {
            return mediaPlayer.getDuration();
        } else {
            return -1;
        }
    }

    public int getCurrentPosition() {
        // PREPARED is left out, so a prepared but unstarted video reports 0.
        if (mediaPlayer != null && (playState == PlayerEnums.PlayerState.PAUSED || playState == PlayerEnums.PlayerState.STARTED || playState == PlayerEnums.PlayerState.LOADING_MORE)) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    /**
     * Written by the loader thread and read by the notification and widget code on the main
     * thread.
     */
    private CoverHolder thumbnailHolder = new CoverHolder();
    private Thread thumbnailThread = null;

    /**
     * Interrupts the previous loader and starts a new one that decodes a 100 by 100 cover, from
     * the image cache file when it exists and otherwise from the URL. The URL is then stored as
     * the holder's id, and a widget-update broadcast follows, which the receiver routes to
     * updateWidget.
     */
    private void loadThumbnail(MyVideo video) {
        if (thumbnailThread != null) {
            thumbnailThread.interrupt();
        }
        if (video != null) {
            String url = "";
            if (TextUtils.isEmpty(video.getImageHD())) {
                url = video.getYoutubeThumbUrl();
            } else {
                // The HD image value is resolved to a URL before loading, so the stored id is the
                // resolved URL, not the raw HD value.
                url = LinkResolver.resolveImageUrl(video.getImageHD());
            }
            if (!TextUtils.isEmpty(url)) {
                TraceLog.info("Thumbnail: " + url);
                final String cUrl = url;
                thumbnailThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String path = ImageLoadingHelper.buildCachePath(MusicService.this, cUrl);
                        if (new File(path).exists()) {
                            thumbnailHolder.setBitmap(BitmapDecoder.decode(path, 100, 100));
                        } else {
                            Bitmap bitmap = BitmapDecoder.decode(cUrl, 100, 100);
                            thumbnailHolder.setBitmap(bitmap);
                        }
                        thumbnailHolder.setMediaId(cUrl);
                        TraceLog.debug("finish loading image");
                        // Skipped when this field is null or its thread has been interrupted.
                        if (thumbnailThread != null && !thumbnailThread.isInterrupted()) {
                            sendBroadcast(new Intent("action.update.music.widget"));
                        }
                    }
                });
                thumbnailThread.start();
            }
        }
    }


    public boolean playVideoAt(int index) {
        // Returns false without side effects for an empty list or an out-of-range index. For
        // example, with three videos and currentIndex 2, playNext asks for 3 and fails.
        if (videoList != null && videoList.size() != 0 && index < videoList.size() && index >= 0) {
            playlistCleared = false;
            stopProgressUpdates();
            currentIndex = index;
            // Zero makes notifyMediaReady start the new video from the beginning instead of
            // seeking.
            lastPosition = 0;
            sendBroadcast(new Intent("action.media.video.changed"));
            prepareMediaPlayer();
            if (MusicNotifier.isShowing) {
                updateNotification();
            }
            loadThumbnail(getCurrentVideo());
            return true;
        }
        return false;
    }

    public void playNext() {
        if (videoList != null && videoList.size() > 0) {
            // At the last index playVideoAt returns false and a toast is shown; the player is left
            // as it was.
            if (!playVideoAt(currentIndex + 1)) {
                showToast("There's no next video.");
            }
        }
    }

    public void playPrevious() {
        if (videoList != null && videoList.size() > 0) {
            // At index 0 this asks for -1, which playVideoAt rejects.
            if (!playVideoAt(currentIndex - 1)) {
                showToast("There's no previous video.");
            }
        }
    }


    /**
     * Returns the live list that the receiver and clearPlaylist modify, not a copy.
     */
    public List<MyVideo> getVideoList() {
        return videoList;
    }

    public void setVideoList(List<MyVideo> songs) {
        this.videoList = songs;
    }

    public void setPlaylist(PlayListTop playlist) {
        this.playlist = playlist;
    }

    /**
     * Returned from onBind; it gives bound clients direct calls on the running service instance.
     */
    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    public void playOrPrepare() {
        // When already playable, this re-runs onPrepared, which sets PREPARED and starts playback
        // only if the player reports a video height above 0.
        if (!isInPlayableState()) {
            prepareMediaPlayer();
        } else {
            onPrepared(mediaPlayer);
        }
    }

    public MyVideo getCurrentVideo() {
        if (videoList != null && videoList.size() > 0 && currentIndex < videoList.size() && currentIndex >= 0) {
            return videoList.get(currentIndex);
        }
        return null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public PlayListTop getPlaylist() {
        return playlist;
    }

    public void setVolume(float volume) {
        // Applies the same level to both channels; it is ignored in ERROR and when no player
        // exists.
        if (mediaPlayer != null && playState != PlayerEnums.PlayerState.ERROR) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public PlayerEnums.PlayerState getPlayState() {
        return playState;
    }

    public boolean isInPlayableState() {
        // These are the states in which the player holds prepared media, so start, seek and
        // duration are valid.
        if (playState == PlayerEnums.PlayerState.PAUSED || playState == PlayerEnums.PlayerState.PREPARED || playState == PlayerEnums.PlayerState.STARTED || playState == PlayerEnums.PlayerState.LOADING_MORE) {
            return true;
        }
        return false;
    }

    /**
     * Kept across prepares; prepareMediaPlayer attaches it to each new player.
     */
    private SurfaceHolder surfaceHolder;

    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    /**
     * The attachSurface worker waits on this monitor while a seek or rebuffer runs; onSeekComplete
     * and the end of buffering wake it through notifySeekLock.
     */
    private Object seekLock = new Object();

    private void notifySeekLock() {
        // Notifies from a new thread so the player callback does not block on the monitor while
        // the attachSurface worker holds it to set the display.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (seekLock) {
                    seekLock.notifyAll();
                }
            }
        }).start();
    }

    public boolean attachSurface(SurfaceHolder h) {
        // The holder is stored even when no player exists, so the next prepare can use it; the
        // return value says only whether a player was there.
        surfaceHolder = h;
        if (mediaPlayer != null) {
            TraceLog.error("MediaPlayer not null, surface == null? : " + (h == null));
            // While a seek or rebuffer is in progress the display is set only once it has ended,
            // on a background thread that takes the service's current surfaceHolder at that
            // moment.
            if (playState == PlayerEnums.PlayerState.LOADING_MORE) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (seekLock) {
                            TraceLog.debug("MediaState.LOADING_MORE - Locked");
                            sendBroadcast(new Intent("action.media.waiting.for.loading"));
                            try {
                                // A notify that came before this wait, or an error, which sends none,
                                // ends it through the state check.
                                while (playState == PlayerEnums.PlayerState.LOADING_MORE) {
                                    // Checks the state every 500 ms instead of waiting once, so
                                    // the loop still ends when the notify came before the wait or
                                    // when an error changed the state.
                                    seekLock.wait(500);
                                }
                            } catch (InterruptedException ignored) {
                            }
                            mediaPlayer.setDisplay(surfaceHolder);
                            TraceLog.info("setDisplay - Lock released");
                        }
                    }
                }).start();

            } else {
                mediaPlayer.setDisplay(surfaceHolder);
                // When the new holder's surface is missing or not valid, the current video is
                // prepared again.
                if (surfaceHolder != null && (surfaceHolder.getSurface() == null || !surfaceHolder.getSurface().isValid())) {
                    prepareMediaPlayer();
                }
            }
            return true;
        } else {
            TraceLog.debug("MediaPlayer is null");
        }
        return false;
    }

    public boolean isCurrentVideo(MyVideo video) {
        MyVideo myVideo = getCurrentVideo();
        // The argument must not be null; videos are compared by id only.
        if (myVideo != null && video.getYoutubeId().equals(myVideo.getYoutubeId())) {
            return true;
        }

        return false;
    }

    public boolean isCurrentPlaylist(PlayListTop otherPlaylist) {
        // False when either playlist is null; otherwise compared by id.
        if (otherPlaylist != null && playlist != null && otherPlaylist.getYoutubeId().equals(playlist.getYoutubeId())) {
            return true;
        }
        return false;
    }

    /**
     * Picks a random index other than the current one. For example, limit 3 with currentIndex 1
     * keeps drawing until it gets 0 or 2. A limit of 0 or 1 returns 0, and with currentIndex -1
     * any draw is accepted.
     */
    private int randomIndex(int limit) {
        int ret = 0;
        if (limit <= 1) {
            ret = 0;
        } else {
            do {
                ret = new Random().nextInt(limit);
            } while (ret == currentIndex);
        }
        return ret;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A completed player is paused: play starts it again from the beginning when no next
        // video follows.
        playState = PlayerEnums.PlayerState.PAUSED;
        stopProgressUpdates();
        notifyUiReloaded();
        TraceLog.info("onCompletion");
        // REPEAT has no case because looping is on in that mode, and a looping MediaPlayer
        // restarts instead of reporting completion.
        switch (playMode) {
            case NORMAL: {
                playNext();
            }
            break;
            case SHUFFLE: {
                if (videoList != null && videoList.size() > 0) {
                    // The random choice excludes only the current index, so videos can repeat
                    // before others have played.
                    playVideoAt(randomIndex(videoList.size()));
                }
            }
            break;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Besides player errors, prepare failures call this directly, with a possibly null player
        // and codes 0 or -10.
        playState = PlayerEnums.PlayerState.ERROR;
        stopProgressUpdates();
        TraceLog.error("onError");
        if (CacheConfig.isErrorRetryEnabled()) {
            if (extra != MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            }
        }
        // notify user
        Intent intent = new Intent("action.media.error");
        intent.putExtra("mediaErrorExtras", extra);
        sendBroadcast(intent);
        notifyUiReloaded();
        if (PlayerUtils.isNetworkConnected(this) == false) {
            showToast("Network is not available");
        }

        // Series videos restart from 0 after an error; other videos keep lastPosition, so a later
        // re-prepare resumes where they stopped.
        if (getCurrentVideo() != null && getCurrentVideo().getIsSeries()) {
            lastPosition = 0;
        }
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    /**
     * Broadcasts readiness, then starts playback, seeking first to a stored position above 0, and
     * records the video as played in preferences.
     */
    private void notifyMediaReady() {
        // notify player info
        sendBroadcast(new Intent("action.media.ready"));
        TraceLog.info("notifyMediaReadyToPlay");
        if (lastPosition > 0) {
            // seek to last position
            seekAndPlay(lastPosition, true);
        } else {
            startPlayback();
        }

        if (getCurrentVideo() != null) {
            preferences.markAsPlayed(getCurrentVideo().getYoutubeId());
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        TraceLog.info("onVideoSizeChanged");
        // Acts only in PREPARED, covering media whose height was not known in onPrepared; size
        // changes during playback start nothing.
        if (playState == PlayerEnums.PlayerState.PREPARED) {
            notifyMediaReady();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        playState = PlayerEnums.PlayerState.PREPARED;
        TraceLog.info("onPrepared");
        // A height of 0 defers the start to onVideoSizeChanged; for media that never reports a
        // size, nothing starts here.
        if (mediaPlayer.getVideoHeight() > 0) {
            notifyMediaReady();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // 0 and 100 are not forwarded, so receivers only hear about partial buffering.
        if (percent > 0 && percent < 100) {
            Intent intent = new Intent("action.media.buffering.updated");
            intent.putExtra("percentUpdate", percent);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        TraceLog.info("onSeekComplete");
        sendBroadcast(new Intent("action.media.ready"));
        // A seek done while paused leaves the state paused and ticks stopped; otherwise playback
        // is marked STARTED and tracking resumes.
        if (playState != PlayerEnums.PlayerState.PAUSED) {
            playState = PlayerEnums.PlayerState.STARTED;
            startProgressUpdates();
        }
        notifySeekLock();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        TraceLog.info("onInfo");
        // Buffering start and end move the state to LOADING_MORE and back to STARTED. The end also
        // wakes any attachSurface worker waiting on seekLock. Returning true marks the info as
        // handled.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            sendBroadcast(new Intent("action.media.waiting.for.loading"));
            playState = PlayerEnums.PlayerState.LOADING_MORE;
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            sendBroadcast(new Intent("action.media.ready"));
            playState = PlayerEnums.PlayerState.STARTED;
            notifySeekLock();
        }
        return true;
    }

    public LinkQuality getQuality() {
        return quality;
    }

    public PlayerEnums.RepeatMode getPlayMode() {
        return playMode;
    }

    public void setQuality(LinkQuality newQuality) {
        // Re-prepares only when the quality really changes and the current video has a URL for it;
        // otherwise the new value takes effect on the next prepare.
        if (quality != newQuality) {
            quality = newQuality;
            String url = getUrlForQuality(newQuality);
            if (!TextUtils.isEmpty(url)) {
                prepareMediaPlayer();
            }
        }
    }

    public int getAudioSessionId() {
        // Returns -1 when sessions are not supported or there is no player, and that value then
        // goes into the audio-effect broadcasts.
        if (CacheConfig.isAudioSessionSupported() && mediaPlayer != null) {
            TraceLog.info("Session id: " + mediaPlayer.getAudioSessionId());
            return mediaPlayer.getAudioSessionId();
        }
        return -1;
    }


    /**
     * Bound to the looper of the thread that creates the service, so toasts requested from the
     * seek, parse or player threads are shown there.
     */
    private Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
        }
    };

    private void showToast(String msg) {
        // Wraps the text in a Message so callers on any thread can post it to toastHandler.
        Message message = new Message();
        message.obj = msg;
        toastHandler.sendMessage(message);
    }
}
