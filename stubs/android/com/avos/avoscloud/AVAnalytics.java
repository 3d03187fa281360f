/*
 * Stand-in for the LeanCloud (AVOS Cloud) Android SDK (com.avos.avoscloud), written for this project
 * from its callers. It is not the vendor's code.
 */
package com.avos.avoscloud;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Analytics that only log what would be reported, while analytics are enabled.
 */
public class AVAnalytics {

    private static final String TAG = "AVAnalytics";
    private static boolean sEnabled = true;

    public static void enableCrashReport(Context context, boolean enabled) {
        Log.d(TAG, "enableCrashReport " + enabled);
    }

    public static void setAnalyticsEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void onResume(Context context) {
        log("onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        log("onPause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId) {
        log("onEvent " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        log("onEvent " + eventId + " / " + label);
    }

    public static void trackAppOpened(Intent intent) {
        log("trackAppOpened " + intent);
    }

    private static void log(String message) {
        if (sEnabled) {
            Log.d(TAG, message);
        }
    }
}
