/*
 * Stand-in for the LeanCloud (AVOS Cloud) Android SDK (com.avos.avoscloud), written for this project
 * from its callers. It is not the vendor's code.
 */
package com.avos.avoscloud;

import android.content.Context;
import android.util.Log;

/**
 * Keeps nothing: the stand-in reaches no cloud, so the keys are only logged as set.
 */
public class AVOSCloud {

    private static final String TAG = "AVOSCloud";

    public static void initialize(Context context, String applicationId, String clientKey) {
        Log.d(TAG, "initialize " + applicationId);
    }

    public static void setDebugLogEnabled(boolean enabled) {
        Log.d(TAG, "setDebugLogEnabled " + enabled);
    }
}
