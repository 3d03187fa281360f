package com.sohu.health.util;

import android.util.Log;

/**
 * Logcat wrapper that can be switched off as a whole (AppData turns it off for release).
 */
public final class DebugLog {

    private static final String TAG = "SohuHealth";

    private static boolean sLogEnable = true;

    private DebugLog() {
    }

    public static void setLogEnable(boolean enable) {
        sLogEnable = enable;
    }

    public static void i(String msg) {
        if (sLogEnable) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void d(String msg) {
        if (sLogEnable) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        if (sLogEnable) {
            Log.e(TAG, String.valueOf(msg));
        }
    }
}
