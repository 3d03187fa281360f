/*
 * Stand-in for the LeanCloud (AVOS Cloud) Android SDK (com.avos.avoscloud), written for this project
 * from its callers. It is not the vendor's code.
 */
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

/**
 * This device's installation. The stand-in keeps it locally only, so a save always succeeds.
 */
public class AVInstallation {

    private static AVInstallation sCurrent;

    public static synchronized AVInstallation getCurrentInstallation() {
        if (sCurrent == null) {
            sCurrent = new AVInstallation();
        }
        return sCurrent;
    }

    /**
     * Calls callback.done(null) on the main thread.
     */
    public void saveInBackground(final SaveCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(null);
            }
        });
    }
}
