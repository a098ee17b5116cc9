/*
 * When the Firebase instance ID token is refreshed, reads the current token, logs it and sends it
 * within the app as a local broadcast.
 */
package com.renvirix.ShreeKrishnaRingtones.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.renvirix.ShreeKrishnaRingtones.utils.DebugLog;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        DebugLog.log("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);
        handleToken(refreshedToken);
    }
    private void handleToken(String token) {
        broadcastRegistration(token);
    }
    /**
     * Receivers registered with LocalBroadcastManager for RegistrationSuccess get the token in the
     * extra named token. If building that intent throws, a RegistrationError intent without a
     * token is sent instead.
     */
    private void broadcastRegistration(String message) {
        Intent registrationCompleted;
        try {
            DebugLog.log("FirebaseIntentService", "token:" + message);
            registrationCompleted = new Intent("RegistrationSuccess");
            registrationCompleted.putExtra("token", message);
        }catch (Exception e){
            DebugLog.log("GCMRegIntentService", "Registration error");
            registrationCompleted = new Intent("RegistrationError");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationCompleted);
    }
}
