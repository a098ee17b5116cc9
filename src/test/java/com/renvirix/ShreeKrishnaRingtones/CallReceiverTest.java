/*
 * Drives the app's call handling through system phone-state broadcasts and checks that the
 * background player pauses for a call and plays again once the phone is idle. The "call" value in
 * the "appcall" preferences acts as the flag: the tests expect 1 while a call holds playback and 0
 * afterwards. Four sequences are covered: ringing then idle, ringing then off-hook then idle, an
 * outgoing call, and a call that arrives while playback is already paused.
 */
package com.renvirix.ShreeKrishnaRingtones;

import static com.renvirix.ShreeKrishnaRingtones.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.renvirix.ShreeKrishnaRingtones.services.BackgroundMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

    /**
     * Runs before every test. Each test then expects the player to be playing, so this launch
     * followed by one tap on action 1 must leave playback running.
     */
    @Before
    public void setUp() throws Exception {
        freshProcess();
        launchAndStart();
        tapAction(1);
    }

    /**
     * Sends the state with a caller number, then idles the looper so the receivers run before the
     * caller reads the player or the flag.
     */
    private static void phoneState(String state) {
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550100"));
        idle();
    }

    /**
     * The default of 0 means a missing key reads the same as a cleared flag.
     */
    private static int callFlag() {
        return app().getSharedPreferences("appcall", 0).getInt("call", 0);
    }

    @Test
    public void missedCallPausesWhileRingingThenResumes() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(BackgroundMedia.mediaPlayer.isPlaying());
        assertEquals(1, callFlag());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(BackgroundMedia.mediaPlayer.isPlaying());
        assertEquals(0, callFlag());
    }

    @Test
    public void answeredIncomingCallResumesWhenItEnds() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(BackgroundMedia.mediaPlayer.isPlaying());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(BackgroundMedia.mediaPlayer.isPlaying());
        assertEquals(0, callFlag());
    }

    @Test
    public void outgoingCallPausesAndResumesWhenItEnds() {
        // An outgoing call comes first as NEW_OUTGOING_CALL and then goes straight to off-hook
        // without ringing, yet the flag must still become 1.
        app().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550199"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(BackgroundMedia.mediaPlayer.isPlaying());
        assertEquals(1, callFlag());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(BackgroundMedia.mediaPlayer.isPlaying());
    }

    @Test
    public void callWhilePausedChangesNothing() throws Exception {
        // A second tap on the same action pauses playback. The call cycle must then leave the
        // player paused and the flag at 0, so playback stopped by the user is never restarted by a
        // call.
        tapAction(1);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(BackgroundMedia.mediaPlayer.isPlaying());
        assertEquals(0, callFlag());
    }
}
