package com.renvirix.ShreeKrishnaRingtones.utils;

/**
 * Where the app's backend is, and whether the next service start counts repeats from 1.
 * The backend here is the static stand-in server in stubs/server, on this machine.
 */
public class NetUtils {

    public static String baseUrl = "http://127.0.0.1:8765";

    /** Retrofit needs the trailing slash. */
    public static String secondaryUrl = baseUrl + "/";

    /** Starts true, so a fresh first start counts from 1; the session-ending paths set it again. */
    public static boolean enabled = true;
}
