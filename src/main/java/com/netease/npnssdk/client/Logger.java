package com.netease.npnssdk.client;

import android.util.Log;

public class Logger {

    private static boolean globalTagEnabled = true;
    private static boolean debugEnabled = false;
    /**
     * generate log tag for specify class
     */
    public static String tagFor(Class obj){

        return "Npns_Sdk_"+obj.getSimpleName();
    }
    /**
     * enable/disable debug mode,
     * in debug mode every log is written with its specify tag,
     * otherwise only the logs flagged as global are written, with the global tag.
     */
    public static void setDebugEnabled(boolean debugEnabled) {
        Logger.debugEnabled = debugEnabled;
    }
    public static boolean isDebugEnabled() {
        return Logger.debugEnabled;
    }

    /* log methods without global tag, in debug mode they will be logged by specify
    *  tag always, but in release mode will not be logged.
    * */
    public static void logVerbose(String tag, String message) {
        logVerbose(tag, message, false);
    }

    public static void logError(String tag, String message) {
        logError(tag, message, false);
    }

    public static void logWarn(String tag, String message) {
        logWarn(tag, message, false);
    }

    public static void logDebug(String tag, String message) {
        logDebug(tag, message, false);
    }

    /* log methods with global tag, the message can be find by
     * filter tag 'Npns_Sdk' for all sdk logs, or by 'Npns_Sdk_x' for specify tag.
     *
     * in debug mode they will be logged by specify tag, but in release
     * mode they will be logged by global tag.
     * */

    public static void logVerbose(String tag, String message, boolean global) {

        if (debugEnabled) {
            Log.v(tag, message);
        }

        if (global && globalTagEnabled && !debugEnabled) {
            Log.v("Npns_Sdk", message);
        }
    }

    public static void logError(String tag, String message, boolean global) {

        if (debugEnabled) {
            Log.e(tag, message);
        }

        if (global && globalTagEnabled && !debugEnabled) {
            Log.e("Npns_Sdk", message);
        }
    }

    public static void logWarn(String tag, String message, boolean global) {

        if (debugEnabled) {
            Log.w(tag, message);
        }

        if (global && globalTagEnabled && !debugEnabled) {
            Log.w("Npns_Sdk", message);
        }
    }

    public static void logInfo(String tag, String message, boolean global) {

        if (debugEnabled) {
            Log.i(tag, message);
        }

        if (global && globalTagEnabled && !debugEnabled) {
            Log.i("Npns_Sdk", message);
        }
    }

    public static void logDebug(String tag, String message, boolean global) {

        if (debugEnabled) {
            Log.d(tag, message);
        }

        if (global && globalTagEnabled && !debugEnabled) {
            Log.d("Npns_Sdk", message);
        }
    }
}
