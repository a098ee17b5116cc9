/*
 * Static helpers shared by the service and screen tests. freshProcess has to run before each
 * BackgroundMedia test, because it resets the service's static fields and re-registers a fake
 * duration for every sound. The launch helpers rely on Robolectric recording startService calls
 * without running the service, so startRequestedService builds the service from that recorded
 * intent. The notification and media-session helpers read the posted notification (id 1234) and
 * fire its pending intents, or call the session's callback stub by reflection, idling the main
 * looper afterwards so that posted work runs.
 */
package com.renvirix.ShreeKrishnaRingtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;

import com.renvirix.ShreeKrishnaRingtones.services.BackgroundMedia;
import com.renvirix.ShreeKrishnaRingtones.ui.HomeActivity;
import com.renvirix.ShreeKrishnaRingtones.utils.NetUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the phone's part for the tests: the sound decoder (a duration for each raw sound), the
 * launcher, Android starting the service HomeActivity asked for, the notification shade and the
 * system's media-session dispatch. BackgroundMedia keeps its state in static fields, which outlive
 * a test, so each test starts from a fresh process's values.
 */
public class AppTestSupport {

    /**
     * Every registered sound lasts 1000 ms of fake clock, so idleFor(TRACK_MS) plays one track to
     * completion.
     */
    public static final int TRACK_MS = 1000;
    public static final String PREFS = BackgroundMedia.APP_PREFERENCE;
    /**
     * Raw resource names that the service may load; a sound missing from this list has no media
     * info registered for it.
     */
    static final String[] SOUNDS = {"track1", "track2", "track3", "track4", "track5", "track6",
            "omchant", "rain", "shruti"};

    public static void freshProcess() {
        // Cancelled before the field is cleared, so that no pending tick from the last test fires
        // into the next one.
        if (BackgroundMedia.timer != null) {
            BackgroundMedia.timer.cancel();
        }
        BackgroundMedia.timer = null;
        BackgroundMedia.mediaSession = null;
        BackgroundMedia.mediaPlayer = null;
        BackgroundMedia.backgroundPlayer = null;
        BackgroundMedia.setPlaybackCallback(null);
        BackgroundMedia.trackChanging = false;
        BackgroundMedia.focusChanging = false;
        BackgroundMedia.commandPending = false;
        BackgroundMedia.pausedByFocusLoss = false;
        BackgroundMedia.stopRequested = false;
        BackgroundMedia.wasPlayingBeforeFocusLoss = false;
        BackgroundMedia.timerRunning = false;
        // Puts back the value NetUtils starts with, so repeat counting begins at 1 as on a first
        // start.
        NetUtils.enabled = true;
        // Clearing the shadow's static state also drops the media info registered earlier, which
        // is why every sound is registered again below.
        ShadowMediaPlayer.resetStaticState();
        for (String name : SOUNDS) {
            // MediaInfo(duration, preparationDelay): 1000 ms long and prepared with no delay.
            ShadowMediaPlayer.addMediaInfo(source(rawId(name)), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        }
    }

    public static int rawId(String name) {
        Application app = RuntimeEnvironment.getApplication();
        // getIdentifier returns 0 when no raw resource has that name.
        return app.getResources().getIdentifier(name, "raw", app.getPackageName());
    }

    public static DataSource source(int resId) {
        Application app = RuntimeEnvironment.getApplication();
        return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + resId);
    }

    public static DataSource playing(MediaPlayer player) {
        // Returns null for a missing or stopped player, so assertEquals against a source fails
        // unless that exact sound is playing.
        return player != null && player.isPlaying() ? shadowOf(player).getDataSource() : null;
    }

    public static ActivityController<HomeActivity> launchHome() {
        // setup() carries the activity through create, start, resume and visible, and
        // HomeActivity's onCreate records the service start intent.
        return Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /** Starts the service from the very intent the app last asked for. */
    public static BackgroundMedia startRequestedService() {
        // Takes the oldest recorded start request and removes it from the queue, so each request
        // can be replayed once.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Flags 0 and startId 1, as for the first start of the service.
        BackgroundMedia service = Robolectric.buildService(BackgroundMedia.class, request).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    /** The launcher opens the home screen, which starts the player service. */
    public static BackgroundMedia launchAndStart() {
        launchHome();
        return startRequestedService();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id 1234 is the one the service uses for its foreground notification.
        return shadowOf(manager).getNotification(1234);
    }

    public static List<String> actionTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification().actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    /** Taps a notification action, as the shade does. */
    public static void tapAction(int index) throws Exception {
        // Sending the PendingIntent delivers it the way the shade would; idle() then runs what the
        // service posts in response.
        notification().actions[index].actionIntent.send();
        idle();
    }

    /** Delivers a transport command ("onPlay", "onPause", "onNext", "onPrevious") as the system does. */
    public static void sessionCommand(String command) {
        Object session = BackgroundMedia.mediaSession.getMediaSession();
        // Calls a transport method on the session's internal callback stub with a caller package,
        // pid and uid, so the service's session callback runs as if a controller had sent the
        // command.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), command,
                ClassParameter.from(String.class, "controller"),
                ClassParameter.from(int.class, Process.myPid()),
                ClassParameter.from(int.class, Process.myUid()));
        idle();
    }

    public static MediaMetadataCompat sessionMetadata() {
        // Reads the metadata stored in the session's implementation object, which is the last
        // value the service set.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(BackgroundMedia.mediaSession, "mImpl"), "mMetadata");
    }

    public static int sessionState() {
        return BackgroundMedia.mediaSession.getController().getPlaybackState().getState();
    }

    /** Records the local broadcasts with the given actions. */
    public static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver is never unregistered, so the list keeps growing until the test's
        // application is torn down.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
