/*
 * Reacts to call state changes from CallStateReceiver by acting on the shared BackgroundMedia
 * player. When a call starts while the player is playing, it calls pausePlayAudio, sets
 * pausedByFocusLoss and stores call=1 in the appcall preferences. When a call ends or is missed,
 * the same steps run only if that stored marker is 1, and then the marker is reset to 0. The
 * marker is kept in SharedPreferences rather than in a field, so start and end callbacks share it
 * across receiver objects.
 */
package com.renvirix.ShreeKrishnaRingtones.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvirix.ShreeKrishnaRingtones.utils.DebugLog;

import java.util.Date;

public class CallReceiver extends CallStateReceiver {

    @Override
    protected void onIncomingCallRinging(Context ctx, String number, Date start) {
        DebugLog.log("in coming call started", "incoming call started");
        // The marker is set only if the player is playing when the call rings. A call that rings
        // while nothing plays leaves the marker at 0, so its end is ignored.
        if (BackgroundMedia.mediaPlayer != null && BackgroundMedia.mediaPlayer.isPlaying()) {
            BackgroundMedia.pausePlayAudio(ctx, false);
            BackgroundMedia.pausedByFocusLoss = true;
            DebugLog.log("media payer stopped", "media player stopped");
            SharedPreferences pref = ctx.getSharedPreferences(
                    "appcall", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("call", 1);
            editor.apply();
        }
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        DebugLog.log("out going call started", "out going call started");
        if (BackgroundMedia.mediaPlayer != null && BackgroundMedia.mediaPlayer.isPlaying()) {
            BackgroundMedia.pausePlayAudio(ctx, false);
            BackgroundMedia.pausedByFocusLoss = true;
            DebugLog.log("media payer stopped", "media player stopped");
            SharedPreferences pref = ctx.getSharedPreferences(
                    "appcall", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("call", 1);
            editor.apply();
        }
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        DebugLog.log("incoming call ended", "incoming call ended");
        SharedPreferences pref = ctx.getSharedPreferences(
                "appcall", Context.MODE_PRIVATE);
        // The end handlers test the marker, not isPlaying. Example: music plays and a call rings,
        // setting call=1; the call is answered and hung up, so this branch runs once and writes 0.
        // A later call with the player idle finds 0 and does nothing.
        if (BackgroundMedia.mediaPlayer != null && pref.getInt("call", 0) == 1) {
            BackgroundMedia.pausePlayAudio(ctx, false);
            BackgroundMedia.pausedByFocusLoss = true;
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("call", 0);
            editor.apply();
        }

    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        DebugLog.log("out going call ended", "out going call ended");
        SharedPreferences pref = ctx.getSharedPreferences(
                "appcall", Context.MODE_PRIVATE);
        DebugLog.log("get preferences :", "" + pref.getInt("call", 0));
        if (BackgroundMedia.mediaPlayer != null && pref.getInt("call", 0) == 1) {
            BackgroundMedia.pausePlayAudio(ctx, false);
            BackgroundMedia.pausedByFocusLoss = true;
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("call", 0);
            editor.apply();
        }
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        DebugLog.log("is missed call", "is missed call");
        SharedPreferences pref = ctx.getSharedPreferences(
                "appcall", Context.MODE_PRIVATE);
        DebugLog.log("get preferences :", "" + pref.getInt("call", 0));
        // This uses the same check and reset as the end handlers, so whichever of these three
        // callbacks runs first after a marked start clears the marker.
        if (BackgroundMedia.mediaPlayer != null && pref.getInt("call", 0) == 1) {
            BackgroundMedia.pausePlayAudio(ctx, false);
            BackgroundMedia.pausedByFocusLoss = true;
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("call", 0);
            editor.apply();
        }
    }

}
