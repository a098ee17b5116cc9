/*
 * Drives BackgroundMedia through AppTestSupport. Each test resets the static state, launches the
 * home screen, starts the service from the intent it recorded, and then taps notification actions
 * (0 previous, 1 play/pause, 2 next) or sends session and audio-focus events. It advances the
 * main-looper clock in multiples of the 1000 ms track length to play tracks out. Assertions read
 * the service's static fields, the shadows of the players, notification and session, and the local
 * broadcasts.
 */
package com.renvirix.ShreeKrishnaRingtones;

import static com.renvirix.ShreeKrishnaRingtones.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.renvirix.ShreeKrishnaRingtones.services.BackgroundMedia;
import com.renvirix.ShreeKrishnaRingtones.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundMediaTest {

    @Before
    public void setUp() {
        freshProcess();
    }

    private static ShadowAudioManager audio() {
        return shadowOf((AudioManager) app().getSystemService(AudioManager.class));
    }

    @Test
    public void startPostsTheMediaNotificationAndSession() {
        // Recording starts before launch, so the title broadcast sent during startup is captured.
        List<Intent> titles = record("CallfromSetNotification");
        BackgroundMedia service = launchAndStart();

        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(1234, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("default", shown.getChannelId());
        assertEquals(BackgroundMedia.trackTitles.get(0), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Arrays.asList("Previous", "play", "Next"), actionTitles());
        MediaMetadataCompat metadata = sessionMetadata();
        assertEquals(BackgroundMedia.trackSubtitles.get(0), metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // The session advertises 7 tracks, indices 0 to 6.
        assertEquals(7, metadata.getLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS));
        assertEquals(BackgroundMedia.trackTitles.get(0), titles.get(0).getStringExtra("subtitle"));
    }

    @Test
    public void playActionPlaysTheTrackOverShrutiAndSessionPauseGoesThroughHome() throws Exception {
        launchAndStart();
        MediaPlayer background = BackgroundMedia.backgroundPlayer;
        tapAction(1);

        assertEquals(source(rawId("track1")), playing(BackgroundMedia.mediaPlayer));
        // Starting playback reuses the background player created at service start instead of
        // creating a new one.
        assertSame(background, BackgroundMedia.backgroundPlayer);
        assertEquals(source(rawId("shruti")), playing(BackgroundMedia.backgroundPlayer));
        assertEquals(Arrays.asList("Previous", "pause", "Next"), actionTitles());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());

        // This pause goes from the session to HomeActivity.onPlaybackToggle and back to
        // pausePlayAudio, so it needs the home screen to still be registered as the callback.
        sessionCommand("onPause");
        assertFalse(BackgroundMedia.mediaPlayer.isPlaying());
        assertFalse(BackgroundMedia.backgroundPlayer.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
        assertEquals("play", actionTitles().get(1));
    }

    @Test
    public void refusedAudioFocusLeavesThePlayerPaused() throws Exception {
        launchAndStart();
        // With focus refused, the tap leaves both the player and the static playing flag off.
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        tapAction(1);
        assertFalse(BackgroundMedia.mediaPlayer.isPlaying());
        assertFalse(BackgroundMedia.playing);
    }

    @Test
    public void nextAndPreviousWrapAroundAndTheSavedTrackPlaysOnTheNextStart() throws Exception {
        // Index 6 is the last track, omchant, so the next and previous taps below must wrap
        // around.
        PrefsUtils.putInt(app(), "SelectedTrack", 6, PREFS);
        List<Intent> titles = record("frombackfor");
        launchAndStart();

        // Next from 6 wraps to 0, track1, and the "frombackfor" broadcast carries track 0's title.
        tapAction(2);
        assertEquals(0, BackgroundMedia.currentTrack);
        assertEquals(source(rawId("track1")), playing(BackgroundMedia.mediaPlayer));
        assertEquals(BackgroundMedia.trackTitles.get(0), titles.get(0).getStringExtra("subtitle"));

        // Previous from 0 wraps to 6 and saves 6 as SelectedTrack.
        tapAction(0);
        assertEquals(6, BackgroundMedia.currentTrack);
        assertEquals(source(rawId("omchant")), playing(BackgroundMedia.mediaPlayer));
        assertEquals(6, PrefsUtils.getInt(app(), "SelectedTrack", 0, PREFS));

        // freshProcess resets only static fields, while the preferences survive, so the next
        // start's play tap picks up omchant.
        freshProcess();
        launchAndStart();
        tapAction(1);
        assertEquals(source(rawId("omchant")), playing(BackgroundMedia.mediaPlayer));
    }

    @Test
    public void countModePlaysTheTrackTheSetNumberOfTimesThenCloses() throws Exception {
        // NoOfMinutes 0 with a repeat limit of 3 selects count mode.
        PrefsUtils.putInt(app(), "NoOfMinutes", 0, PREFS);
        PrefsUtils.putInt(app(), "NoOfTimeRepeat", 3, PREFS);
        List<Intent> counts = record("CallFromCompletion");
        BackgroundMedia service = launchAndStart();
        tapAction(1);

        // At 2000 ms two plays have finished and the third is playing. At 3000 ms the third
        // finishes, the service stops itself, the player is nulled, and the last count broadcast
        // carries 3.
        idleFor(2 * TRACK_MS);
        assertTrue(BackgroundMedia.mediaPlayer.isPlaying());
        assertFalse(shadowOf(service).isStoppedBySelf());
        idleFor(TRACK_MS);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(BackgroundMedia.mediaPlayer);
        assertEquals(3, counts.get(counts.size() - 1).getIntExtra("count", 0));
    }

    @Test
    public void countModeWithoutARepeatLimitNeverCloses() throws Exception {
        // A limit of 0 means no limit: after 10 track lengths the track is still playing and the
        // service has not stopped itself.
        PrefsUtils.putInt(app(), "NoOfTimeRepeat", 0, PREFS);
        BackgroundMedia service = launchAndStart();
        tapAction(1);
        idleFor(10 * TRACK_MS);
        assertTrue(BackgroundMedia.mediaPlayer.isPlaying());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void timedModeCountsDownEachSecondAndClosesAtZero() throws Exception {
        // The value 3000 acts here as milliseconds. Within 3100 ms of clock, three ticks arrive
        // with 00:00:02, 00:00:01 and 00:00:00, and the last tick stops the service.
        PrefsUtils.putInt(app(), "NoOfMinutes", 3000, PREFS);
        List<Intent> times = record("CountTime");
        BackgroundMedia service = launchAndStart();
        tapAction(1);
        idleFor(1500);
        assertTrue(BackgroundMedia.mediaPlayer.isPlaying());
        idleFor(1600);
        assertEquals(3, times.size());
        assertEquals("00:00:02", times.get(0).getStringExtra("time"));
        assertEquals("00:00:00", times.get(2).getStringExtra("time"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(BackgroundMedia.mediaPlayer);
    }

    @Test
    public void reopeningHomeRestartsTheCountdownInsteadOfAddingOne() throws Exception {
        PrefsUtils.putInt(app(), "NoOfMinutes", 3000, PREFS);
        BackgroundMedia service = launchAndStart();
        idleFor(1000);
        launchHome();
        // The same instance gets a second start command with startId 2, as Android delivers when
        // startService reaches a service that is already running.
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        idleFor(1500);
        // The relaunch comes at 1000 ms, so this check falls at 2500 ms in all and the next at
        // 3100 ms. A second countdown running beside the first would already have stopped the
        // service by the first check.
        assertFalse(shadowOf(service).isStoppedBySelf());
        idleFor(600);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stoppingTheServiceFromOutsideReleasesThePlayersAndFocus() throws Exception {
        BackgroundMedia service = launchAndStart();
        tapAction(1);
        MediaPlayer background = BackgroundMedia.backgroundPlayer;
        // onDestroy is called directly, without a stop request, to cover the system tearing the
        // service down.
        service.onDestroy();
        assertNull(BackgroundMedia.mediaPlayer);
        assertFalse(background.isPlaying());
        // Focus is abandoned with the service's own static listener, the same object that
        // requested it.
        assertSame(BackgroundMedia.audioFocusListener, audio().getLastAbandonedAudioFocusListener());
    }

    @Test
    public void dismissingThePausedNotificationClosesTheService() throws Exception {
        List<Intent> fromService = record("CallFromService");
        BackgroundMedia service = launchAndStart();
        // Set to 5 so the test can see dismissal reset the counter to 1.
        PrefsUtils.putInt(app(), "elapsedCount", 5, PREFS);
        tapAction(1);
        // Two taps: play, then pause, so the notification shows a paused state when it is
        // dismissed.
        tapAction(1);
        int before = fromService.size();

        // The delete intent is what the shade sends when the notification is swiped away.
        notification().deleteIntent.send();
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(BackgroundMedia.mediaPlayer);
        assertNull(BackgroundMedia.backgroundPlayer);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
        assertEquals(1, PrefsUtils.getInt(app(), "elapsedCount", 0, PREFS));
        // Dismissal sends exactly one more "CallFromService" broadcast, so the home screen
        // refreshes its label once.
        assertEquals(before + 1, fromService.size());
    }

    @Test
    public void backgroundSoundCanBeChangedAndToggled() {
        launchAndStart();
        // Index 1 selects rain, which loops. Index 0 below removes the background player entirely
        // instead of just pausing it.
        BackgroundMedia.setBackgroundTrack(app(), 1);
        assertEquals(source(rawId("rain")), playing(BackgroundMedia.backgroundPlayer));
        assertTrue(BackgroundMedia.backgroundPlayer.isLooping());
        BackgroundMedia.toggleBackground();
        assertFalse(BackgroundMedia.backgroundPlayer.isPlaying());
        BackgroundMedia.toggleBackground();
        assertTrue(BackgroundMedia.backgroundPlayer.isPlaying());
        BackgroundMedia.setBackgroundTrack(app(), 0);
        assertNull(BackgroundMedia.backgroundPlayer);
    }

    @Test
    public void audioFocusLossPausesAndRegainResumesOnlyWhatWasPlaying() throws Exception {
        launchAndStart();
        tapAction(1);
        AudioManager.OnAudioFocusChangeListener focus = audio().getLastAudioFocusRequest().listener;

        // A transient loss pauses the track, and the gain that follows resumes it because it was
        // playing before the loss.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(BackgroundMedia.mediaPlayer.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(BackgroundMedia.mediaPlayer.isPlaying());

        tapAction(1);
        // After the user has paused, a focus gain must not restart playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(BackgroundMedia.mediaPlayer.isPlaying());
    }

    @Test
    public void permanentFocusLossPausesUnlessTheAppCausedIt() throws Exception {
        launchAndStart();
        // Next marks a track change, which asks for focus again.
        tapAction(2);
        AudioManager.OnAudioFocusChangeListener focus = audio().getLastAudioFocusRequest().listener;

        // The first permanent loss right after the change is taken as caused by the app's own
        // focus request. It leaves the track playing and clears trackChanging, so the second loss
        // does pause playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(BackgroundMedia.mediaPlayer.isPlaying());
        assertFalse(BackgroundMedia.trackChanging);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(BackgroundMedia.mediaPlayer.isPlaying());
    }
}
