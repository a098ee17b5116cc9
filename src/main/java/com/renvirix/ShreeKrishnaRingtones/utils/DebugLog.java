package com.renvirix.ShreeKrishnaRingtones.utils;

import android.util.Log;

/**
 * Writes the app's debug messages to the Android log.
 */
public class DebugLog {

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
