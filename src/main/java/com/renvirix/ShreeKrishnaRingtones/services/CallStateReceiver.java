/*
 * Turns the system's call-state broadcasts into five call events for a subclass to handle.
 * onReceive keeps the dialled number from outgoing-call broadcasts and maps each phone-state
 * broadcast's state string to a TelephonyManager constant. onCallStateChanged then compares that
 * constant with the last state seen and calls one abstract hook with the number and the call's
 * start time; the two ended hooks also get the end time.
 */
package com.renvirix.ShreeKrishnaRingtones.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Follows the phone's call state from the PHONE_STATE and NEW_OUTGOING_CALL broadcasts and reports
 * each call's start, end or miss. A new receiver instance handles every broadcast, so the state
 * between broadcasts is static.
 */
public abstract class CallStateReceiver extends BroadcastReceiver {

    /**
     * Starts as IDLE, so an IDLE broadcast with no call in progress is dropped by the equality
     * check, and a sequence can only begin with ringing or off-hook.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    /**
     * Chooses which ended hook runs once a call that was answered or dialled goes back to idle.
     */
    private static boolean isIncoming;
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            // The outgoing-call broadcast carries no call state, so it only stores the number and
            // returns; onOutgoingCallStarted passes this number on when off-hook follows.
            savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            return;
        }
        String stateName = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // A missing or unrecognised state string counts as IDLE.
        int state = TelephonyManager.CALL_STATE_IDLE;
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateName)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateName)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        }
        onCallStateChanged(context, state, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
    }

    private void onCallStateChanged(Context context, int state, String number) {
        // A repeated broadcast of the same state raises no second event.
        if (state == lastState) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallRinging(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Off the hook without ringing first is a call this phone made.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                }
                // Answering a ringing call calls no hook, and isIncoming stays true. callStartTime
                // keeps the ring time, so the later onIncomingCallEnded measures from when the
                // phone began to ring.
                break;
            default:
                // Worked traces: RINGING then IDLE gives onMissedCall; RINGING, OFFHOOK, IDLE
                // gives onIncomingCallEnded; OFFHOOK with no ringing, then IDLE, gives
                // onOutgoingCallEnded, using the number saved from the outgoing-call broadcast.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(context, savedNumber, callStartTime);
                } else if (isIncoming) {
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        // Updated only after the switch, so every branch above compares against the previous
        // state, not the new one.
        lastState = state;
    }

    protected abstract void onIncomingCallRinging(Context ctx, String number, Date start);

    protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

    protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onMissedCall(Context ctx, String number, Date start);
}
