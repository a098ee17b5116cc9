/*
 * Runs chant playback as a media-browser service: a main track from raw resources, an optional
 * looping background sound, a media session, one foreground notification with id 1234, and local
 * broadcasts that keep the UI's title, count and timer current. Almost all state is static, so the
 * notification receivers, the session callback and the focus listener all drive the same players
 * through static methods. Those methods need onCreate to have set appContext and onStartCommand to
 * have set instance first. The "NoOfMinutes" preference picks the mode. Zero counts plays against
 * "NoOfTimeRepeat" and ticks an elapsed clock. Any other value loops the track under a countdown
 * that closes the service.
 */
package com.renvirix.ShreeKrishnaRingtones.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.renvirix.ShreeKrishnaRingtones.R;
import com.renvirix.ShreeKrishnaRingtones.ui.HomeActivity;
import com.renvirix.ShreeKrishnaRingtones.utils.DebugLog;
import com.renvirix.ShreeKrishnaRingtones.utils.NetUtils;
import com.renvirix.ShreeKrishnaRingtones.utils.PrefsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BackgroundMedia extends MediaBrowserServiceCompat implements MediaPlayer.OnCompletionListener {

    /**
     * Name of the preferences file that every PrefsUtils read and write in this service passes, so
     * SelectedTrack, NoOfMinutes, NoOfTimeRepeat, elapsedCount and the other settings live
     * together.
     */
    public static final String APP_PREFERENCE = "pref_KrishnaTruelineApp";

    public static boolean isInitialized;
    /**
     * The running service itself, assigned in onCreate. Static methods use it for resources,
     * preferences and notifications, and togglePlayPause casts it to Service, so it must hold the
     * service and not some other context.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    /**
     * When true, onCreate builds the main player for the saved track and onStartCommand seeks it
     * to the SeekMedia extra and starts it. When false, the player is first made by
     * togglePlayPause or a skip.
     */
    public static boolean restorePlayer;
    /**
     * Main track player. releasePlayers sets it to null, and togglePlayPause and the skip methods
     * build a fresh one from trackResIds.get(currentTrack).
     */
    public static MediaPlayer mediaPlayer;
    public static long trackPosition = 0L;
    /**
     * Index shared by trackResIds, trackTitles and trackSubtitles, which onCreate fills to the
     * same length. It is saved as SelectedTrack whenever a skip changes it.
     */
    public static int currentTrack = 0;
    /**
     * Index into backgroundResIds, where slot 0 means no background sound. onCreate loads it from
     * SelectedTrackBackground with a default of 2.
     */
    public static int backgroundTrack = 0;
    /**
     * Plays of the current track in count mode, starting at 1. Completion listeners raise it and
     * skips reset it. It is sent to the UI as the count extra of CallFromCompletion and saved as
     * elapsedCount on each count-mode tick.
     */
    public static int repeatCount = 1;
    /**
     * Looping player for the background sound. It is null when backgroundTrack is 0 and after
     * releasePlayers.
     */
    public static MediaPlayer backgroundPlayer;
    /**
     * Written only by togglePlayPause: false after a pause, true after a play whose focus request
     * was granted.
     */
    public static boolean playing;
    /**
     * UI hook that pausePlayAudio with isFocused false and the non-adapter skips call without a
     * null check, so setPlaybackCallback must run before those paths.
     */
    static PlaybackCallback playbackCallback;
    private static NotificationCompat.Builder compatBuilder;
    /**
     * The single countdown in use. onStartCommand cancels and replaces it, the skip methods start
     * it in timed mode when it is not running, and onDestroy cancels it.
     */
    public static CountDownTimer timer = null;
    /**
     * Elapsed listening clock that the count-mode timer advances once a second, together with
     * elapsedMinutes and elapsedHours. onCreate zeroes all three.
     */
    public static long elapsedSeconds = 0L;
    public static long sessionTime = 0L;
    private static NotificationManager notificationManager;
    /**
     * Raw resource ids of the main tracks in menu order; every onCreate clears and refills the
     * list.
     */
    public static ArrayList<Integer> trackResIds = new ArrayList<>();
    /**
     * Background sound resource ids, with a 0 placeholder at index 0 so that backgroundTrack 0
     * means none.
     */
    public static ArrayList<Integer> backgroundResIds = new ArrayList<>();
    /**
     * Builder of the most recent notification. Each buildNotification call replaces it, so
     * notificationBuilder.build() rebuilds the last notification made.
     */
    private static NotificationCompat.Builder notificationBuilder;
    /**
     * Broadcast intents for the notification buttons and its delete action. setupForeground builds
     * them before the first buildNotification, and each one targets one of the static receivers at
     * the end of this class.
     */
    public static PendingIntent playIntent;
    public static PendingIntent previousIntent;
    public static PendingIntent nextIntent;
    public static PendingIntent closeIntent;
    public static PendingIntent activityIntent;
    /**
     * Token of mediaSession, handed to the MediaStyle so that the notification controls are linked
     * to the session.
     */
    public static MediaSessionCompat.Token sessionToken;
    public static MediaSessionCompat mediaSession;
    public static AudioManager audioManager;
    public static long elapsedMinutes = 0L;
    public static long elapsedHours = 0L;
    /**
     * Seconds subtracted from the first count-mode countdown length and from the remaining time
     * shown in timed mode. The count-mode tick clears it when the elapsed seconds roll over into a
     * new minute.
     */
    public static long offsetSeconds = 0L;
    public static boolean timerPaused = false;
    /**
     * Set only when a transient focus loss hits a playing player, so a later focus gain resumes
     * just the playback that the loss interrupted.
     */
    public static boolean wasPlayingBeforeFocusLoss;
    /**
     * Seconds within the current minute on the count-mode tick. At 60 it resets and minuteCounter
     * rises.
     */
    public static int secondCounter = 0;
    /**
     * Set when play is asked for and cleared by releasePlayers.
     */
    public static boolean playRequested = false;
    /**
     * The skips set trackChanging, and about 500 ms later it is cleared along with focusChanging
     * and commandPending. While any of these, pausedByFocusLoss or stopRequested is true, a
     * permanent focus loss only clears them.
     */
    public static boolean trackChanging = false;
    public static boolean focusChanging = false;
    public static boolean commandPending = false;
    /**
     * Set after a transient focus loss. It is cleared on the matching gain, by onStartCommand, or
     * when a permanent loss finds it set.
     */
    public static boolean pausedByFocusLoss = false;
    /**
     * True from the first tick of a countdown and cleared when one finishes. The skips start the
     * timed-mode timer only while it is false.
     */
    public static boolean timerRunning = false;
    /**
     * Set once the repeat limit has closed the service, so a late completion does not restart the
     * track. onStartCommand clears it.
     */
    public static boolean repeatsExhausted = false;
    /**
     * The running service, set in onStartCommand. Static methods call startForeground,
     * stopForeground and stopSelf on it and use it as the completion listener and player context,
     * so a start command must have run before they are used.
     */
    public static BackgroundMedia instance;
    public static ArrayList<String> trackTitles = new ArrayList<>();
    public static ArrayList<String> trackSubtitles = new ArrayList<>();
    /**
     * When true at the next start, onCreate reports paused, and onStartCommand skips the focus
     * request and playback and then clears the flag so later starts play.
     */
    public static boolean startPaused = false;
    public static boolean stopRequested = false;
    /**
     * Reacts to changes in the focus that is requested before each play.
     */
    public static AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

            // Transient loss: record whether audio was playing, then hand the pause to the UI,
            // because pausePlayAudio with false only calls playbackCallback.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    wasPlayingBeforeFocusLoss = true;
                }
                pausePlayAudio(appContext, false);
                pausedByFocusLoss = true;
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {

                // A gain resumes playback only after a transient loss that interrupted it. With no
                // player there is nothing to resume.
                if (mediaPlayer == null) {
                    return;
                }
                if (wasPlayingBeforeFocusLoss) {
                    DebugLog.log("AudioFocusCalled", "AudioFocusCalled");
                    // Resuming also goes through the UI callback rather than togglePlayPause.
                    pausePlayAudio(appContext, false);
                    pausedByFocusLoss = false;
                    wasPlayingBeforeFocusLoss = false;
                }

            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {

                // A loss caused by our own track change or command only clears the flags
                if (trackChanging || focusChanging || commandPending || pausedByFocusLoss || stopRequested) {
                    trackChanging = false;
                    focusChanging = false;
                    commandPending = false;
                    pausedByFocusLoss = false;
                    stopRequested = false;
                    return;
                }

                // A permanent loss outside those windows pauses directly. togglePlayPause takes
                // its pause branch because the player is playing.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    togglePlayPause(appContext);
                }
            }
        }
    };
    BroadcastReceiver loggingReceiver;

    /**
     * Ends the session in a fixed order. It reports paused while the player still exists, releases
     * both players, leaves the foreground and removes the notification, resets elapsedCount to 1
     * so the next start counts from 1, tells a running UI, and then stops. onDestroy then cancels
     * the timer and gives up focus. It reads trackSubtitles.get(currentTrack) and instance, so
     * both must be set.
     */
    public static void closeService(Context context) {
        updateMediaSession(appContext, false, currentTrack, trackSubtitles.get(currentTrack), trackResIds.size(), BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher));
        releasePlayers();
        instance.stopForeground(true);
        PrefsUtils.putInt(context, "elapsedCount", 1, APP_PREFERENCE);
        if (PrefsUtils.getBoolean(context, "isAppRunning", false, APP_PREFERENCE)) {
            Intent countCall = new Intent("CallFromService");
            LocalBroadcastManager.getInstance(context).sendBroadcast(countCall);
        }
        instance.stopSelf();
    }

    /**
     * Stops the service without touching the players or the session here; onDestroy does that
     * cleanup.
     */
    public static void shutdown() {
        instance.stopSelf();
    }

    /**
     * Toggles main playback. If no player exists, it creates one for currentTrack with the
     * service's completion rule, looping in timed mode, plus a looping background player when
     * backgroundTrack is not 0 and none exists. It then updates the session, the UI broadcast, the
     * foreground state and the notification.
     */
    private static void togglePlayPause(Context context) {

        // Lazy creation, used when restorePlayer was false or an earlier release left no player.
        // An empty track list makes the whole toggle do nothing.
        if (mediaPlayer == null) {
            if (trackResIds == null || trackResIds.size() <= 0)
                return;
            mediaPlayer = MediaPlayer.create(context, trackResIds.get(currentTrack));
            mediaPlayer.setOnCompletionListener(instance);
            if (PrefsUtils.getInt(context, "NoOfMinutes", 0, APP_PREFERENCE) != 0) {
                mediaPlayer.setLooping(true);
            }
            // The background player that onCreate made may already be playing; it is kept.
            if (backgroundTrack != 0 && backgroundPlayer == null) {
                backgroundPlayer = MediaPlayer.create(context, backgroundResIds.get(backgroundTrack));
                backgroundPlayer.setLooping(true);
            }
        }
        // Pause branch: both players pause together and the session shows paused, while the timer
        // itself keeps running.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            updateMediaSession(appContext, false, currentTrack, trackSubtitles.get(currentTrack), trackResIds.size(), BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_launcher));
            if (timer != null) {
                timerPaused = true;
            }
            if (backgroundPlayer != null && backgroundPlayer.isPlaying())
                backgroundPlayer.pause();
            playing = false;
        } else {
            // Play branch: nothing starts unless focus is granted, so a denied request leaves
            // playing and the players unchanged.
            playRequested = true;
            if (audioManager != null && audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (!mediaPlayer.isPlaying()) {
                    startPlayback();
                }
                updateMediaSession(appContext, true, currentTrack, trackSubtitles.get(currentTrack), trackResIds.size(), BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher));
                if (backgroundPlayer != null && !backgroundPlayer.isPlaying()) {
                    backgroundPlayer.start();
                }
                playing = true;
            }
        }
        // CallFromService lets an open UI refresh. The isAppRunning preference gates it.
        if (PrefsUtils.getBoolean(context, "isAppRunning", false, APP_PREFERENCE)) {
            Intent countCall = new Intent("CallFromService");
            LocalBroadcastManager.getInstance(context).sendBroadcast(countCall);
        }
        // While paused, stopForeground(false) drops foreground status but keeps the notification,
        // which is reposted as not ongoing. While playing, the service is promoted again only if
        // it is not already in the foreground.
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                ((Service) appContext).stopForeground(false);
                Notification notification = buildNotification("Mantra", appContext.getResources().getString(R.string.app_name), trackSubtitles.get(currentTrack), false);
                notificationManager.notify(1234, notification);
            } else {
                if (!isServiceForeground(appContext, BackgroundMedia.class)) {
                    Notification notification = buildNotification(appContext.getResources().getString(R.string.app_name), appContext.getResources().getString(R.string.app_name),
                            trackSubtitles.get(currentTrack), true);
                    instance.startForeground(1234, notification);
                }
            }
        }
        // The final repost follows the actual player state, so the middle button shows pause while
        // playing and play otherwise.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            Notification notification = buildNotification("Mantra", appContext.getResources().getString(R.string.app_name), trackSubtitles.get(currentTrack), true);
            notificationManager.notify(1234, notification);
            notificationManager.notify(1234, notificationBuilder.build());
        } else {
            if (mediaPlayer != null) {
                Notification notification = buildNotification("Mantra", appContext.getResources().getString(R.string.app_name), trackSubtitles.get(currentTrack), false);
                notificationManager.notify(1234, notification);

            }
        }
    }

    /**
     * Holds one callback at a time; a later call replaces the earlier one.
     */
    public static void setPlaybackCallback(PlaybackCallback cb) {
        playbackCallback = cb;
    }

    /**
     * With isFocused false it defers to the UI through playbackCallback with (true, true) and
     * touches no player. With isFocused true it toggles directly. Every caller in this class
     * passes false.
     */
    public static void pausePlayAudio(Context context, boolean isFocused) {
        DebugLog.log("Kill", "PausePlayAudio:  " + isFocused);
        if (!isFocused) {
            playbackCallback.onPlaybackToggle(true, true);
        } else {
            togglePlayPause(context);
        }
    }

    /**
     * Flips the background sound between playing and paused. With no background player it does
     * nothing.
     */
    public static void toggleBackground() {
        if (backgroundPlayer != null) {
            if (backgroundPlayer.isPlaying()) {
                if (backgroundPlayer.isPlaying())
                    backgroundPlayer.pause();
                else
                    backgroundPlayer.start();
            } else {
                backgroundPlayer.start();
            }
        }
    }

    /**
     * Replaces the background sound. Any existing player is reset and released first. Then, for a
     * nonzero index, a new looping player starts at once, whether or not the main track is
     * playing. Index 0 leaves no background player at all.
     */
    public static void setBackgroundTrack(Context context, int track) {

        if (backgroundPlayer != null) {
            backgroundPlayer.reset();
            backgroundPlayer.release();
            backgroundPlayer = null;
            if (track != 0) {
                backgroundPlayer = MediaPlayer.create(context, backgroundResIds.get(track));
                backgroundPlayer.setLooping(true);
                if (backgroundPlayer != null && !backgroundPlayer.isPlaying()) {
                    backgroundPlayer.start();
                }
            }
        } else {
            if (track != 0) {
                backgroundPlayer = MediaPlayer.create(context, backgroundResIds.get(track));
                backgroundPlayer.setLooping(true);
                if (backgroundPlayer != null && !backgroundPlayer.isPlaying()) {
                    backgroundPlayer.start();
                }
            }
        }

    }

    /**
     * Moves to the next track, wrapping from the last index to 0, and restarts playback there.
     * Both branches do the same work: reset repeatCount to 1, report it in count mode, save
     * elapsedCount 1, release both players, broadcast the new title as frombackfor and save
     * SelectedTrack. Then, if focus is granted, they build and start a new player with its own
     * completion listener. The background player is released with the main one and is not rebuilt
     * here.
     */
    public static void skipToNext(Context context, boolean isAdapter) throws IOException {

        // When called from a notification or session control, the UI is told with (true, false).
        // Adapter callers skip this.
        if (!isAdapter) {
            playbackCallback.onPlaybackToggle(true, false);
        }
        // Marks a track change so that a permanent focus loss during it is ignored. The Handler
        // below clears the flag after 500 ms.
        trackChanging = true;
        currentTrack++;

        // Wrap example: with seven tracks at index 6, the increment gives 7, which is past the
        // end, so the index becomes 0.
        if (currentTrack >= trackResIds.size()) {
            currentTrack = 0;
            repeatCount = 1;


            // Only count mode sends the count; timed mode shows the countdown instead.
            if (PrefsUtils.getInt(appContext, "NoOfMinutes", 0, APP_PREFERENCE) == 0) {
                Intent elapsedCount = new Intent("CallFromCompletion").putExtra("count", repeatCount);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(elapsedCount);
            }

            PrefsUtils.putInt(context, "elapsedCount", 1, APP_PREFERENCE);
            if (mediaPlayer != null) {
                releasePlayers();
            }
            // The titles drive both the broadcast and SelectedTrack. An empty list skips the whole
            // player rebuild.
            if (trackTitles != null && trackTitles.size() > 0) {

                Intent setNotifcationIntent = new Intent("frombackfor");
                setNotifcationIntent.putExtra("subtitle", trackTitles.get(currentTrack));
                LocalBroadcastManager.getInstance(context).sendBroadcast(setNotifcationIntent);
                PrefsUtils.putInt(context, "SelectedTrack", currentTrack, APP_PREFERENCE);

                // If focus is refused, no player is built, so mediaPlayer stays null after the
                // release and the null-checked reposts at the end of the method are skipped.
                if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    mediaPlayer = MediaPlayer.create(instance, trackResIds.get(currentTrack));
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // Count-mode rule, traced with NoOfTimeRepeat 3. The first end makes
                    // repeatCount 2, and 2 <= 3 restarts the track. The third end makes it 4,
                    // which fails the first test and meets 4 >= 4, so the count is pinned back to
                    // 3, the service closes and repeatsExhausted is set. NoOfTimeRepeat 0 never
                    // meets the limit, so the track repeats without end. The trailing start serves
                    // timed mode, where this player is not set to loop, and does nothing once
                    // closeService has nulled the player.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {

                            repeatCount++;
                            if (PrefsUtils.getInt(appContext, "NoOfMinutes", 0, APP_PREFERENCE) == 0) {

                                if (repeatCount <= PrefsUtils.getInt(appContext, "NoOfTimeRepeat", 0, APP_PREFERENCE) && !repeatsExhausted) {
                                    startPlayback();
                                }
                                if (repeatCount >= PrefsUtils.getInt(appContext, "NoOfTimeRepeat", 0, APP_PREFERENCE) + 1 && PrefsUtils.getInt(appContext, "NoOfTimeRepeat", 0, APP_PREFERENCE) != 0) {
                                    repeatCount = PrefsUtils.getInt(appContext, "NoOfTimeRepeat", 0, APP_PREFERENCE);
                                    closeService(appContext);
                                    NetUtils.enabled = true;
                                    PrefsUtils.putInt(appContext, "elapsedCount", 1, APP_PREFERENCE);
                                    repeatsExhausted = true;
                                } else {
                                    startPlayback();
                                }
                                Intent elapsedCount = new Intent("CallFromCompletion").putExtra("count", repeatCount);
                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(elapsedCount);
                            }
                            startPlayback();
                        }
                    });
                    // Starts the new player only after focus was granted, then reports playing to
                    // the session.
                    startPlayback();
                    updateMediaSession(appContext, true, currentTrack, trackSubtitles.get(currentTrack), trackResIds.size(), BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.ic_launcher));


                }
                // Reposts as ongoing, with the short subtitle.
                Notification notification = buildNotification("Mantra", appContext.getResources().getString(R.string.app_name), trackSubtitles.get(currentTrack), true);
                notificationManager.notify(1234, notification);
            }
        } else {


            // Same sequence as the wrap branch, for an index that is still in range.
            repeatCount = 1;


            if (PrefsUtils.getInt(appContext, "NoOfMinutes", 0, APP_PREFERENCE) == 0) {
                Intent elapsedCount = new Intent("CallFromCompletion").putExtra("count", repeatCount);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(elapsedCount);
            }

            PrefsUtils.putInt(context, "elapsedCount", 1, APP_PREFERENCE);
            if (mediaPlayer != null) {
                releasePlayers();
            }
            if (trackTitles != null && trackTitles.size() > 0) {

                Intent setNotifcationIntent = new Intent("frombackfor");
                setNotifcationIntent.putExtra("subtitle", trackTitles.get(currentTrack));
                LocalBroadcastManager.getInstance(context).sendBroadcast(setNotifcationIntent);
                PrefsUtils.putInt(context, "SelectedTrack", currentTrack, APP_PREFERENCE);

                if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    mediaPlayer = MediaPlayer.create(instance, trackResIds.get(currentTrack));
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setOnPreparedListener(null);
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {

                            repeatCount++;
                            if (PrefsUtils.getInt(appContext, "NoOfMinutes", 0, APP_PREFERENCE) == 0) {

                                if (repeatCount <= PrefsUtils.getInt(appContext, "NoOfTimeRepeat", 0, APP_PREFERENCE) && !repeatsExhausted) {
                                    startPlayback();
                                }
                                if (repeatCount >= PrefsUtils.getInt(appContext, "NoOfTimeRepeat", 0, APP_PREFERENCE) + 1 && PrefsUtils.getInt(appContext, "NoOfTimeRepeat", 0, APP_PREFERENCE) != 0) {
                                    repeatCount = PrefsUtils.getInt(appContext, "NoOfTimeRepeat", 0, APP_PREFERENCE);
                                    closeService(appContext);
                                    NetUtils.enabled = true;
                                    PrefsUtils.putInt(appContext, "elapsedCount", 1, APP_PREFERENCE);
                                    repeatsExhausted = true;
                                } else {
                                    startPlayback();
                                }
                                Intent elapsedCount = new Intent("CallFromCompletion").putExtra("count", repeatCount);
                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(elapsedCount);
                            }
                            startPlayback();
                        }
                    });
                    startPlayback();
                    updateMediaSession(appContext, true, currentTrack, trackSubtitles.get(currentTrack), trackResIds.size(), BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.ic_launcher));


                }
                Notification notification = buildNotification("Mantra", appContext.getResources().getString(R.string.app_name), trackSubtitles.get(currentTrack), true);
                notificationManager.notify(1234, notification);
            }
        }

        // Timed mode starts the countdown here only while timerRunning is false, which holds
        // before its first tick and after it finishes.
        if (PrefsUtils.getInt(appContext, "NoOfMinutes", 0, APP_PREFERENCE) != 0) {

            if (timer != null && !timerRunning) {
                timer.start();
            }
        }

        // Clears the change flags 500 ms later on the calling thread's looper. Until then, the
        // permanent-loss branch of the focus listener only resets flags.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                trackChanging = false;
                focusChanging = false;
                commandPending = false;
            }
        }, 500);

        // A skip can run while the service sits in the background after a pause, so the service is
        // promoted again before the repost below.
        if (!isServiceForeground(appContext, BackgroundMedia.class)) {
            Notification notification = buildNotification(appContext.getResources().getString(R.string.app_name), appContext.getResources().getString(R.string.app_name),
                    trackSubtitles.get(currentTrack), true);
            instance.startForeground(1234, notification);
        }

        // Reposts to match the state the skip left: ongoing with pause if the new player runs, and
        // not ongoing with play if it does not.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            Notification notification = buildNotification("Mantra", appContext.getResources().getString(R.string.app_name), trackSubtitles.get(currentTrack), true);
            notificationManager.notify(1234, notification);
            notificationManager.notify(1234, notificationBuilder.build());

        } else {
            if (mediaPlayer != null) {
                Notification notification = buildNotification("Mantra", appContext.getResources().getString(R.string.app_name), trackSubtitles.get(currentTrack), false);
                notificationManager.notify(1234, notification);
            }
        }
    }


    /**
     * Moves to the previous track, wrapping from index 0 to the last title. It then does the same
     * rebuild, completion rule, flag window, timer start and notification handling as skipToNext.
     */
    public static void skipToPrevious(Context context, boolean adapter) {
        if (!adapter) {
            playbackCallback.onPlaybackToggle(true, false);
        }
        trackChanging = true;
        // In range: step back one track and restart at count 1.
        if (currentTrack > 0) {
            currentTrack--;
            repeatCount = 1;


            if (PrefsUtils.getInt(appContext, "NoOfMinutes", 0, APP_PREFERENCE) == 0) {
                Intent elapsedCount = new Intent("CallFromCompletion").putExtra("count", repeatCount);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(elapsedCount);
            }

            PrefsUtils.putInt(context, "elapsedCount", 1, APP_PREFERENCE);
            if (mediaPlayer != null) {
                releasePlayers();
            }

            Intent setNotifcationIntent = new Intent("frombackfor");
            setNotifcationIntent.putExtra("subtitle", trackTitles.get(currentTrack));
            LocalBroadcastManager.getInstance(context).sendBroadcast(setNotifcationIntent);
            PrefsUtils.putInt(context, "SelectedTrack", currentTrack, APP_PREFERENCE);

            if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mediaPlayer = MediaPlayer.create(instance, trackResIds.get(currentTrack));
                // Same count-mode limit rule as the skipToNext listeners; the trace there applies
                // unchanged.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {

                        repeatCount++;
                        if (PrefsUtils.getInt(appContext, "NoOfMinutes", 0, APP_PREFERENCE) == 0) {

                            if (repeatCount <= PrefsUtils.getInt(appContext, "NoOfTimeRepeat", 0, APP_PREFERENCE) && !repeatsExhausted) {
                                startPlayback();
                            }
                            if (repeatCount >= PrefsUtils.getInt(appContext, "NoOfTimeRepeat", 0, APP_PREFERENCE) + 1 && PrefsUtils.getInt(appContext, "NoOfTimeRepeat", 0, APP_PREFERENCE) != 0) {
                                repeatCount = PrefsUtils.getInt(appContext, "NoOfTimeRepeat", 0, APP_PREFERENCE);
                                closeService(appContext);
                                NetUtils.enabled = true;
                                PrefsUtils.putInt(appContext, "elapsedCount", 1, APP_PREFERENCE);
                                repeatsExhausted = true;
                            } else {
                                startPlayback();
                            }
                            Intent elapsedCount = new Intent("CallFromCompletion").putExtra("count", repeatCount);
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(elapsedCount);
                        }
                        startPlayback();
                    }
                });
                startPlayback();
                updateMediaSession(appContext, true, currentTrack, trackSubtitles.get(currentTrack), trackResIds.size(), BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher));

            }
            Notification notification = buildNotification("Mantra", appContext.getResources().getString(R.string.app_name), trackSubtitles.get(currentTrack), true);
            notificationManager.notify(1234, notification);
        } else {

            repeatCount = 1;
            // Wrap example: at index 0 with seven titles, the index becomes 6, the last track.
            currentTrack = trackTitles.size() - 1;

            Intent elapsedCount = new Intent("CallFromCompletion").putExtra("count", repeatCount);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(elapsedCount);


            PrefsUtils.putInt(context, "elapsedCount", 1, APP_PREFERENCE);
            if (mediaPlayer != null) {
                releasePlayers();
            }

            Intent setNotifcationIntent = new Intent("frombackfor");
            setNotifcationIntent.putExtra("subtitle", trackTitles.get(currentTrack));
            LocalBroadcastManager.getInstance(context).sendBroadcast(setNotifcationIntent);
            PrefsUtils.putInt(context, "SelectedTrack", currentTrack, APP_PREFERENCE);

            if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mediaPlayer = MediaPlayer.create(instance, trackResIds.get(currentTrack));
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {

                        repeatCount++;
                        if (PrefsUtils.getInt(appContext, "NoOfMinutes", 0, APP_PREFERENCE) == 0) {

                            if (repeatCount <= PrefsUtils.getInt(appContext, "NoOfTimeRepeat", 0, APP_PREFERENCE) && !repeatsExhausted) {
                                startPlayback();
                            }
                            if (repeatCount >= PrefsUtils.getInt(appContext, "NoOfTimeRepeat", 0, APP_PREFERENCE) + 1 && PrefsUtils.getInt(appContext, "NoOfTimeRepeat", 0, APP_PREFERENCE) != 0) {
                                repeatCount = PrefsUtils.getInt(appContext, "NoOfTimeRepeat", 0, APP_PREFERENCE);
                                closeService(appContext);
                                NetUtils.enabled = true;
                                PrefsUtils.putInt(appContext, "elapsedCount", 1, APP_PREFERENCE);
                                repeatsExhausted = true;
                            } else {
                                startPlayback();
                            }
                            Intent elapsedCount = new Intent("CallFromCompletion").putExtra("count", repeatCount);
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(elapsedCount);
                        }
                        startPlayback();
                    }
                });
                startPlayback();
                updateMediaSession(appContext, true, currentTrack, trackSubtitles.get(currentTrack), trackResIds.size(), BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher));

            }
            Notification notification = buildNotification("Mantra", appContext.getResources().getString(R.string.app_name), trackSubtitles.get(currentTrack), true);
            notificationManager.notify(1234, notification);
        }

        // Same 500 ms flag clearing as in skipToNext.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                trackChanging = false;
                focusChanging = false;
                commandPending = false;
            }
        }, 500);

        if (PrefsUtils.getInt(appContext, "NoOfMinutes", 0, APP_PREFERENCE) != 0) {

            if (timer != null && !timerRunning) {
                timer.start();
            }
        }

        if (!isServiceForeground(appContext, BackgroundMedia.class)) {
            Notification notification = buildNotification(appContext.getResources().getString(R.string.app_name), appContext.getResources().getString(R.string.app_name),
                    trackSubtitles.get(currentTrack), true);
            instance.startForeground(1234, notification);
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            Notification notification = buildNotification("Mantra", appContext.getResources().getString(R.string.app_name), trackSubtitles.get(currentTrack), true);
            notificationManager.notify(1234, notification);
            notificationManager.notify(1234, notificationBuilder.build());
        } else {
            if (mediaPlayer != null) {
                Notification notification = buildNotification("Mantra", appContext.getResources().getString(R.string.app_name), trackSubtitles.get(currentTrack), false);
                notificationManager.notify(1234, notification);


            }
        }

    }


    /**
     * Creates the low-importance "default" channel that every notification here posts to, visible
     * on the lock screen. buildNotification calls it before each build. On the platform, creating
     * a channel whose id already exists does not reset the user's settings for it.
     * notificationManager must already be set by setupForeground.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createNotificationChannel() {


        NotificationChannel notificationChannel = new NotificationChannel("default", "Media playback",
                NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Adds previous, play-or-pause and next in that order, matching the compact-view indices 0, 1
     * and 2 used in buildNotification. The middle action sends the same playIntent either way;
     * only its icon and label follow the player state. The return value is always 0.
     */
    private static int addMediaActions(NotificationCompat.Builder builder) {

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            if (mediaPlayer.isPlaying()) {
                builder.addAction(R.drawable.ic_backward, "Previous", previousIntent)
                        .addAction(new NotificationCompat.Action(R.drawable.ic_action_pause,
                                "pause", playIntent))
                        .addAction(R.drawable.ic_forward, "Next", nextIntent);
            } else {
                builder.addAction(R.drawable.ic_backward, "Previous", previousIntent)
                        .addAction(new NotificationCompat.Action(R.drawable.ic_play,
                                "play", playIntent))
                        .addAction(R.drawable.ic_forward, "Next", nextIntent);
            }
        } else {
            builder.addAction(R.drawable.ic_backward, "Previous", previousIntent)
                    .addAction(new NotificationCompat.Action(R.drawable.ic_play,
                            "play", playIntent))
                    .addAction(R.drawable.ic_forward, "Next", nextIntent);
        }
        return 0;
    }

    /**
     * Builds the media notification from a fresh builder each time and stores it in
     * notificationBuilder. ongoing true keeps it non-dismissible while playing. On Lollipop and
     * later, info becomes the title and text the body. Below Lollipop, the app name is the title
     * and info the body. It needs appContext, the pending intents and sessionToken to be set.
     */
    public static Notification buildNotification(CharSequence header, String text, String info, boolean ongoing) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationBuilder = new NotificationCompat.Builder(appContext, "default");

        } else {
            compatBuilder = new NotificationCompat.Builder(appContext);
            notificationBuilder = new NotificationCompat.Builder(appContext, "default");

        }
        // On Android O and later the style carries a cancel button. Between Lollipop and O the
        // notification is colorized with the primary color, and below Lollipop with red.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                addMediaActions(notificationBuilder);
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.drawable.notification)
                        .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2).setMediaSession(sessionToken).setShowCancelButton(true))
                        .setContentTitle(info).setContentText(text)
                        .setOngoing(ongoing).setShowWhen(false).setContentIntent(createContentIntent(""))
                        .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(),
                                R.mipmap.ic_launcher));
            } else {
                addMediaActions(notificationBuilder);
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setSmallIcon(R.drawable.notification)
                        .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2).setMediaSession(sessionToken))
                        .setContentTitle(info).setContentText(text)
                        .setOngoing(ongoing).setColor(ContextCompat.getColor(appContext, R.color.colorPrimary)).setColorized(true).setShowWhen(false).setContentIntent(createContentIntent(""))
                        .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(),
                                R.mipmap.ic_launcher));
            }
        } else {
            addMediaActions(notificationBuilder);
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setSmallIcon(R.mipmap.ic_launcher)
                    .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2).setMediaSession(sessionToken))
                    .setContentTitle(appContext.getResources().getString(R.string.app_name)).setContentText(info)
                    .setOngoing(ongoing).setColor(Color.RED).setColorized(true).setContentIntent(createContentIntent(""))
                    .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(),
                            R.mipmap.ic_launcher));
        }
        // Dismissing the notification, which only a paused one allows, closes the service.
        notificationBuilder.setDeleteIntent(closeIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return notificationBuilder.build();
        }
        return notificationBuilder.build();
    }

    /**
     * Opens the home activity. Request code 100 with FLAG_CANCEL_CURRENT replaces the previous
     * pending intent on each build.
     */
    private static PendingIntent createContentIntent(String song) {
        Intent openUI = createHomeIntent(appContext);
        return PendingIntent.getActivity(appContext, 100, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Publishes metadata and playback state to the session on Lollipop and later; older versions
     * get no session update. The subtitle fills the title, album, album artist and genre. The
     * position is read from the live player, so callers that release a player report before
     * releasing it. mediaSession must exist, which onCreate ensures.
     */
    public static void updateMediaSession(Context context, boolean isPlaying, int selectedTrack, String subtitle, long noOfTracks, Bitmap bitmap) {


        @PlaybackStateCompat.State int state = PlaybackStateCompat.STATE_PLAYING;
        if (isPlaying) {

            state = PlaybackStateCompat.STATE_PLAYING;
        } else {
            state = PlaybackStateCompat.STATE_PAUSED;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSession.setMetadata(
                    new MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                                    context.getResources().getString(R.string.app_name))
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, subtitle)
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, subtitle)
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, subtitle)
                            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                            .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 2)

                            .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, noOfTracks)
                            .putString(MediaMetadataCompat.METADATA_KEY_GENRE, subtitle)
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                            .build());

            // The position is PLAYBACK_POSITION_UNKNOWN when no player exists, and speed 1 is
            // normal rate. The listed actions are the ones the session callback in onCreate
            // responds to.
            mediaSession.setPlaybackState(
                    new PlaybackStateCompat.Builder()
                            .setState(state, mediaPlayer != null ? mediaPlayer.getCurrentPosition() : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
                            .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                                    PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                            .build());
        }
    }

    /**
     * Returns true when a running service of class cls is in the foreground. Callers use it to
     * skip startForeground when the service already is in the foreground.
     */
    public static boolean isServiceForeground(Context context, Class<?> cls) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE))
            if (cls.getName().equals(info.service.getClassName()) && info.foreground)
                return true;
        return false;
    }

    /**
     * SINGLE_TOP reuses the home activity if it is already on top, instead of stacking another
     * one.
     */
    public static Intent createHomeIntent(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Each player is handled only when non-null, so calling this again does nothing. The session
     * is told paused before stop, so the position is read from a live player. The background
     * player is released too, so callers that want it back must rebuild it.
     */
    public static void releasePlayers() {
        if (mediaPlayer != null) {

            DebugLog.log("mMediaStopped", "mMediaStopped");

            playRequested = false;
            updateMediaSession(appContext, false, currentTrack, trackSubtitles.get(currentTrack), trackResIds.size(), BitmapFactory.decodeResource(appContext.getResources(),
                    R.mipmap.ic_launcher));
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (backgroundPlayer != null) {
            backgroundPlayer.stop();
            backgroundPlayer.release();
            backgroundPlayer = null;
        }

    }

    /**
     * Starts the main player only if it exists and is not already playing, so repeated calls start
     * it once. It does not request focus itself.
     */
    public static void startPlayback() {
        DebugLog.log("mMediaStarted", "mMediaStarted");
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying())
                mediaPlayer.start();
        }
    }

    /**
     * Prepares shared state for a new service instance. It zeroes the clocks, reloads the saved
     * track and background indices, refills the parallel resource and title lists, builds the
     * session once per process, links a controller and creates the players. Nothing starts playing
     * here; onStartCommand does that.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        serviceReady = false;
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Set first, so that the static methods below, and setupForeground later, have a context.
        appContext = BackgroundMedia.this;
        trackResIds.clear();
        secondCounter = 0;
        offsetSeconds = 0;
        elapsedSeconds = 0;
        trackPosition = 0;
        elapsedMinutes = 0;
        elapsedHours = 0;
        sessionTime = 0;
        backgroundResIds.clear();
        // The saved index must be less than the seven entries added below.
        currentTrack = PrefsUtils.getInt(this, "SelectedTrack", 0, APP_PREFERENCE);
        backgroundTrack = PrefsUtils.getInt(this, "SelectedTrackBackground", 2, APP_PREFERENCE);

        // Order matters: index i here, in trackTitles and in trackSubtitles describes the same
        // track, with seven entries in each list.
        trackResIds.add(R.raw.track1);
        trackResIds.add(R.raw.track2);
        trackResIds.add(R.raw.track3);
        trackResIds.add(R.raw.track4);
        trackResIds.add(R.raw.track5);
        trackResIds.add(R.raw.track6);
        trackResIds.add(R.raw.omchant);

        // Slot 0 is a placeholder so that backgroundTrack 0 stands for no background sound.
        backgroundResIds.add(0);
        backgroundResIds.add(R.raw.rain);
        backgroundResIds.add(R.raw.shruti);

        // The full titles feed the frombackfor and CallfromSetNotification broadcasts and the
        // first notification.
        trackTitles.clear();

        trackTitles.add("हरे कृष्ण हरे कृष्ण कृष्ण कृष्ण हरे हरे\nहरे राम हरे राम राम राम हरे हरे");
        trackTitles.add("हरे कृष्ण हरे कृष्ण कृष्ण कृष्ण हरे हरे\nहरे राम हरे राम राम राम हरे हरे");
        trackTitles.add("गोविन्द राधे राधे श्याम गोपाल राधे राधे\nराधे राधे राधे राधे श्याम गोविन्द राधे जय श्री राधे");
        trackTitles.add("अच्युतम केशवं कृष्ण दामोदरं\nराम नारायणं जानकी वल्लभं");
        trackTitles.add("राधे कृष्णा की ज्योति अलोकिक");
        trackTitles.add("बांसुरी");
        trackTitles.add("ll ॐ ll");


        // The short titles feed the media session and most notifications.
        trackSubtitles.clear();
        trackSubtitles.add("हरे कृष्ण हरे कृष्ण");
        trackSubtitles.add("हरे कृष्ण");
        trackSubtitles.add("गोविन्द राधे राधे");
        trackSubtitles.add("अच्युतम केशवं कृष्ण");
        trackSubtitles.add("राधे कृष्णा की ज्योति");
        trackSubtitles.add("बांसुरी");
        trackSubtitles.add("ॐ");


        // mediaSession is static, so only the first onCreate in the process builds it and its
        // callback; later instances reuse them.
        if (mediaSession == null) {
            mediaSession = new MediaSessionCompat(getApplicationContext(), "MusicService");
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
            PendingIntent pi = PendingIntent.getActivity(this, 99 /*request code*/,
                    createHomeIntent(this), PendingIntent.FLAG_UPDATE_CURRENT);
            mediaSession.setSessionActivity(pi);
            // Play and pause both go to the UI through pausePlayAudio with false. The skips act
            // directly and then report playing.
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {

                    DebugLog.log("mPlay", "mPlay");
                    pausePlayAudio(BackgroundMedia.this, false);
                }

                @Override
                public void onPause() {
                    DebugLog.log("mPause", "mPause");
                    pausePlayAudio(BackgroundMedia.this, false);
                    updateMediaSession(appContext, false, currentTrack, trackSubtitles.get(currentTrack), trackResIds.size(), BitmapFactory.decodeResource(getResources(),
                            R.mipmap.ic_launcher));

                }

                @Override
                public void onSkipToNext() {
                    try {
                        skipToNext(BackgroundMedia.this, false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    updateMediaSession(appContext, true, currentTrack, trackSubtitles.get(currentTrack), trackResIds.size(), BitmapFactory.decodeResource(getResources(),
                            R.mipmap.ic_launcher));
                }

                @Override
                public void onSkipToPrevious() {
                    skipToPrevious(BackgroundMedia.this, false);
                    updateMediaSession(appContext, true, currentTrack, trackSubtitles.get(currentTrack), trackResIds.size(), BitmapFactory.decodeResource(getResources(),
                            R.mipmap.ic_launcher));
                }

                @Override
                public void onStop() {

                    DebugLog.log("StoppedStopped", "StoppedStopped");

                }
            });
        }

        // The controller's callback is registered here and removed in onDestroy.
        sessionToken = mediaSession.getSessionToken();
        try {
            mediaController = new MediaControllerCompat(this, sessionToken);
            mediaController.registerCallback(controllerCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // With restorePlayer set, the saved track's player exists before onStartCommand seeks it
        // and starts it.
        if (restorePlayer) {
            mediaPlayer = MediaPlayer.create(this, trackResIds.get(currentTrack));
        }
        // Built but not started; onStartCommand or togglePlayPause starts it.
        if (backgroundTrack != 0) {
            backgroundPlayer = MediaPlayer.create(this, backgroundResIds.get(backgroundTrack));
            backgroundPlayer.setLooping(true);
        }

        isInitialized = false;

        repeatCount = 1;
        if (restorePlayer) {
            if (mediaPlayer != null) {
                // The service's own onCompletion serves the player created here and the one
                // togglePlayPause creates. Skip paths install their own listeners.
                mediaPlayer.setOnCompletionListener(this);
            }
        }


        // Tells the session the intended state before any audio starts, reporting paused when
        // startPaused is set.
        if (!startPaused) {
            updateMediaSession(appContext, true, currentTrack, trackSubtitles.get(currentTrack), trackResIds.size(), BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher));
        } else {
            updateMediaSession(appContext, false, currentTrack, trackSubtitles.get(currentTrack), trackResIds.size(), BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher));
        }

    }

    /**
     * Handles each start. It clears the per-run flags, and for the play action it seeks and starts
     * playback once focus is granted. It then sets up the foreground notification, records
     * instance, restores repeatCount and replaces the timer for the current mode. START_NOT_STICKY
     * means the system will not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        repeatsExhausted = false;
        serviceReady = false;
        // minuteCounter and hourCounter restart with each command, unlike the elapsed clock, which
        // only onCreate zeroes.
        minuteCounter = 0;
        hourCounter = 0;
        DebugLog.log("service start :", "service start");
        pausedByFocusLoss = false;

        // Other actions skip playback but still run the setup and timer code below.
        if (intent.getAction().equalsIgnoreCase("com.renvirix.ShreeKrishnaRingtones.play")) {

            if (restorePlayer) {
                if (mediaPlayer != null) {
                    // SeekMedia is the start position in milliseconds, 0 when the extra is absent.
                    mediaPlayer.seekTo(intent.getIntExtra("SeekMedia", 0));
                }
            }
            playRequested = true;
            if (audioManager != null) {

                // A single start consumes startPaused and leaves the player paused.
                if (!startPaused) {
                    if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        DebugLog.log("Granted", "Granted");
                        if (mediaPlayer != null) {
                            if (!mediaPlayer.isPlaying()) {
                                if (restorePlayer) {
                                    startPlayback();
                                }
                            }
                            updateMediaSession(appContext, true, currentTrack, trackSubtitles.get(currentTrack), trackResIds.size(), BitmapFactory.decodeResource(
                                    appContext.getResources(),
                                    R.mipmap.ic_launcher));
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                trackChanging = false;
                                focusChanging = false;
                                commandPending = false;
                            }
                        }, 500);
                    }

                } else {
                    startPaused = false;
                }

            }
            // The background sound starts regardless of the focus result.
            if (backgroundTrack != 0 && backgroundPlayer != null && !backgroundPlayer.isPlaying()) {
                backgroundPlayer.start();
            }
        }
        // Runs before instance is set; it uses only this and appContext.
        setupForeground();
        instance = this;
        // NetUtils.enabled is set true whenever a run ends by the repeat limit or the countdown,
        // so the next run counts from 1. Otherwise the count resumes from the elapsedCount the
        // tick saved, or 0 if none was saved.
        if (NetUtils.enabled) {
            repeatCount = 1;
        } else {
            repeatCount = PrefsUtils.getInt(this, "elapsedCount", 0, APP_PREFERENCE);
        }
        // A repeated start replaces the running timer rather than adding a second one.
        if (timer != null) {
            timer.cancel();
        }
        // First-run example: offsetSeconds 120 gives 1,800,000 − 120,000 = 1,680,000 ms, which is
        // 28 minutes, ticking each second.
        if (PrefsUtils.getInt(this, "NoOfMinutes", 0, APP_PREFERENCE) == 0) {
            // Repeating 30 minute timer that tracks elapsed listening time
            long offsetCount = offsetSeconds * 1000;
            timer = new CountDownTimer(1800000 - offsetCount, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    timerRunning = true;
                    try {
                        // Two clocks advance here. secondCounter, minuteCounter and hourCounter
                        // roll over at 60, and elapsedSeconds rolls into elapsedMinutes and
                        // elapsedHours. The elapsedSeconds check runs before the increment, so it
                        // counts 1 through 60 and then shows 1 again after the minute advances.
                        secondCounter++;
                        if (secondCounter == 60) {
                            secondCounter = 0;
                            minuteCounter++;
                        }
                        if (minuteCounter == 60) {
                            minuteCounter = 0;
                            secondCounter = 0;
                            hourCounter++;
                        }

                        if (elapsedSeconds >= 60) {
                            elapsedSeconds = 0;
                            offsetSeconds = 0;
                            elapsedMinutes++;
                        }
                        if (elapsedMinutes >= 60) {
                            elapsedMinutes = 0;
                            elapsedHours++;
                        }

                        elapsedSeconds++;
                        // Saving repeatCount every second lets the next start resume the count
                        // when NetUtils.enabled is false.
                        PrefsUtils.putInt(BackgroundMedia.this, "elapsedCount", repeatCount, APP_PREFERENCE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {

                    secondCounter = 0;
                    DebugLog.log("is on finish", "is on finish");

                    // start() runs the countdown again with its original length, so this timer
                    // repeats until onDestroy or a new start cancels it. timerRunning stays false
                    // until the next tick sets it again.
                    timer.start();
                    timerRunning = false;
                }
            }.start();
        } else {

            // Timed mode keeps the restored track looping, so it runs until the countdown ends.
            if (restorePlayer) {
                if (mediaPlayer != null) {
                    mediaPlayer.setLooping(true);
                }
            }
            // The stored NoOfMinutes value is passed as the length in milliseconds; for example,
            // 600000 runs ten minutes with a tick each second.
            timer = new CountDownTimer(PrefsUtils.getInt(this, "NoOfMinutes", 0, APP_PREFERENCE), 1000) {
                @SuppressLint("DefaultLocale")
                public void onTick(long millisUntilFinished) {
                    // The remaining time, less the offset, is shown as HH:MM:SS. Example:
                    // 3,725,000 ms gives 1 hour, 62 − 60 = 2 minutes and 3,725 − 3,720 = 5
                    // seconds, so 01:02:05.
                    millisUntilFinished = millisUntilFinished - (offsetSeconds * 1000);
                    elapsedSeconds++;
                    timerRunning = true;
                    String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                    // CountTime carries the formatted remaining time to the UI.
                    Intent timerIntent = new Intent("CountTime");

                    timerIntent.putExtra("time", String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));

                    LocalBroadcastManager.getInstance(BackgroundMedia.this).sendBroadcast(timerIntent);
                    // Reaching 00:00:00 after the offset ends the session at once, instead of
                    // waiting for the timer's own finish.
                    if (hms.equalsIgnoreCase("00:00:00")) {
                        this.onFinish();
                    }
                }

                @Override
                public void onFinish() {
                    // Timed mode ends the whole service. Setting NetUtils.enabled and elapsedCount
                    // 1 makes the next start count from 1.
                    closeService(BackgroundMedia.this);
                    NetUtils.enabled = true;
                    timerRunning = false;
                    PrefsUtils.putInt(BackgroundMedia.this, "elapsedCount", 1, APP_PREFERENCE);
                }
            }.start();
        }


        return START_NOT_STICKY;
    }

    /**
     * Returning null refuses every bind, including media browser connections, so the service is
     * driven only through start commands, broadcasts and the session.
     */
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The service-level completion rule for the player restored in onCreate or created by
     * togglePlayPause. It works the same way as the skip listeners, except that it calls start()
     * on the player directly.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        repeatCount++;
        // Example with NoOfTimeRepeat 1: the first end makes repeatCount 2, which fails 2 <= 1 and
        // meets 2 >= 2. The count is pinned at 1 and the service closes after a single play.
        if (PrefsUtils.getInt(this, "NoOfMinutes", 0, APP_PREFERENCE) == 0) {

            if (repeatCount <= PrefsUtils.getInt(this, "NoOfTimeRepeat", 0, APP_PREFERENCE) && !repeatsExhausted) {
                mediaPlayer.start();
            }
            if (repeatCount >= PrefsUtils.getInt(this, "NoOfTimeRepeat", 0, APP_PREFERENCE) + 1 && PrefsUtils.getInt(this, "NoOfTimeRepeat", 0, APP_PREFERENCE) != 0) {
                repeatCount = PrefsUtils.getInt(this, "NoOfTimeRepeat", 0, APP_PREFERENCE);
                closeService(this);
                NetUtils.enabled = true;
                PrefsUtils.putInt(BackgroundMedia.this, "elapsedCount", 1, APP_PREFERENCE);
                repeatsExhausted = true;
            } else {
                mediaPlayer.start();
            }
            Intent elapsedCount = new Intent("CallFromCompletion").putExtra("count", repeatCount);
            LocalBroadcastManager.getInstance(this).sendBroadcast(elapsedCount);
        } else {
            // Timed mode: with looping on, the player does not report completion again, so this
            // listener does not run for it again.
            mediaPlayer.setLooping(true);
        }
    }

    /**
     * Prepares everything the notification needs and enters the foreground. notificationManager
     * and the pending intents are set before buildNotification reads them. Each broadcast intent
     * uses request code 0 but targets a different receiver class, so they stay distinct.
     */
    @SuppressLint("WrongConstant")
    private void setupForeground() {
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        Intent activityIntentTemp = createHomeIntent(this);
        activityIntentTemp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activityIntent = PendingIntent.getActivity(this, 0, activityIntentTemp, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent playReceive = new Intent(this, SetOnPlayListener.class);
        playIntent = PendingIntent.getBroadcast(this, 0, playReceive, 0);

        Intent stopReceive = new Intent(this, SetOnCloseListener.class);
        closeIntent = PendingIntent.getBroadcast(this, 0, stopReceive, 0);

        Intent backReceive = new Intent(this, OnBackwardListner.class);
        previousIntent = PendingIntent.getBroadcast(this, 0, backReceive, 0);

        Intent forwardReceive = new Intent(this, OnForwardListener.class);
        nextIntent = PendingIntent.getBroadcast(this, 0, forwardReceive, 0);

        Notification notification = buildNotification("Mantra", appContext.getResources().getString(R.string.app_name), trackTitles.get(currentTrack), true);

        // Tells the UI the track's resource entry name and full title. The count broadcast after
        // it sends the saved elapsedCount, or 1 if none was saved.
        Intent setTime = new Intent("CallfromSetNotification").putExtra("trackname", getResources().getResourceEntryName(trackResIds.get(currentTrack))).putExtra("subtitle", trackTitles.get(currentTrack));
        LocalBroadcastManager.getInstance(this).sendBroadcast(setTime);

        Intent countCall = new Intent("CallFromCompletion").putExtra("count", PrefsUtils.getInt(this, "elapsedCount", 1, APP_PREFERENCE));
        LocalBroadcastManager.getInstance(this).sendBroadcast(countCall);

        // These actions only reach LoggingReceiver, which logs them.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvirix.ShreeKrishnaRingtones.next");
        intentFilter.addAction("com.renvirix.ShreeKrishnaRingtones.pause");
        intentFilter.addAction("com.renvirix.ShreeKrishnaRingtones.play");
        intentFilter.addAction("com.renvirix.ShreeKrishnaRingtones.prev");
        intentFilter.addAction("com.renvirix.ShreeKrishnaRingtones.stop_cast");
        // Every start runs this setup, but the receiver is registered once per service instance.
        if (loggingReceiver == null) {
            loggingReceiver = new LoggingReceiver();
            registerReceiver(loggingReceiver, intentFilter);
        }

        // Uses the same id 1234 as every notify call, so later reposts update this notification.
        startForeground(1234, notification);

    }

    /**
     * Cancelling the timer is required because the count-mode timer restarts itself in onFinish.
     * The players and audio focus are released here too, since the service can be stopped
     * without closeService.
     */
    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        releasePlayers();
        // Focus is abandoned with the same listener that every request passed.
        audioManager.abandonAudioFocus(audioFocusListener);
        DebugLog.log("OnDestroy", "OnDestroy");
        if (notificationManager != null) {
            notificationManager.cancel(1234);
        }
        // Pairs with the single registration in setupForeground.
        unregisterReceiver(loggingReceiver);
        // Pairs with the registration in onCreate.
        mediaController.unregisterCallback(controllerCallback);
        super.onDestroy();
    }

    /**
     * Returning null rejects every media browser client, so no client gets to ask onLoadChildren
     * for items.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {

    }

    /**
     * Target of playIntent. The notification's middle button toggles playback directly, and the
     * receiver's context is used to create players and read resources.
     */
    public static class SetOnPlayListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            togglePlayPause(context);
        }
    }

    /**
     * Target of closeIntent, so it runs closeService with the receiver's context.
     */
    public static class SetOnCloseListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            closeService(context);
        }
    }

    /**
     * Target of previousIntent. It passes false, so the UI is told as well.
     */
    public static class OnBackwardListner extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            skipToPrevious(context, false);
        }
    }

    /**
     * Target of nextIntent. It passes false, so the UI is told as well. The IOException from the
     * signature is only printed.
     */
    public static class OnForwardListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                skipToNext(context, false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registered in setupForeground for the next, pause, play, prev and stop_cast actions; it only
     * logs.
     */
    public class LoggingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.log("Received", "Received");
        }
    }

    /**
     * Controller on the session, kept so that onDestroy can unregister controllerCallback.
     */
    private MediaControllerCompat mediaController;
    public boolean serviceReady = false;
    /**
     * Per-instance minute and hour counts fed by secondCounter in the count-mode tick;
     * onStartCommand zeroes them.
     */
    int minuteCounter = 0;
    int hourCounter = 0;

    /**
     * Registered in onCreate and removed in onDestroy. Its methods add nothing beyond the base
     * behavior.
     */
    private final MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onSessionDestroyed() {
                    super.onSessionDestroyed();
                }

                @Override
                public void onMetadataChanged(MediaMetadataCompat mediaMetadata) {

                }

                @Override
                public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {

                }
            };


    /**
     * Implemented by the UI. pausePlayAudio passes (true, true), and the notification and session
     * skips pass (true, false).
     */
    public interface PlaybackCallback {
        void onPlaybackToggle(boolean isPlayed, boolean buttonPressed);
    }


}
