/*
 * Each call opens the named SharedPreferences file in private mode. The setters commit with
 * apply(), which updates the in-memory values at once and writes to disk in the background. The
 * getters return the caller's default when the key is absent.
 */
package com.renvirix.ShreeKrishnaRingtones.utils;

import android.content.Context;

/**
 * Reads and writes single values in the named SharedPreferences file.
 */
public class PrefsUtils {

    public static void putInt(Context context, String key, int value, String prefName) {
        context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue, String prefName) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value, String prefName) {
        context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue, String prefName) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }
}
