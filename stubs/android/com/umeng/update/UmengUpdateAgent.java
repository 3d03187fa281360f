/*
 * Stand-in for the Umeng SDK (com.umeng), written for this project from its callers.
 * It is not the vendor's code.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * An app-store-like update check without a store: the answer is "no newer version" (status 1)
 * unless a test has offered one with setNewVersion (status 0). Statuses 2 (no Wi-Fi) and 3
 * (time-out) do not occur, as nothing goes over the network. The result reaches the listener on
 * the main thread; with auto pop-up on, a newer version is also shown in a dialog.
 */
public class UmengUpdateAgent {

    private static final int STATUS_NEWER = 0;
    private static final int STATUS_NEWEST = 1;

    private static UpdateResponse sNewVersion;
    private static boolean sAutoPopup = true;
    private static UmengUpdateListener sListener;

    /**
     * For tests only: the version the next checks offer; null means none.
     */
    public static void setNewVersion(UpdateResponse response) {
        sNewVersion = response;
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
        sAutoPopup = autoPopup;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sListener = listener;
    }

    public static void update(final Context context) {
        final UpdateResponse response = sNewVersion;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int status = response != null ? STATUS_NEWER : STATUS_NEWEST;
                if (sListener != null) {
                    sListener.onUpdateReturned(status, response);
                }
                if (sAutoPopup && response != null) {
                    showUpdateDialog(context, response);
                }
            }
        });
    }

    public static void showUpdateDialog(Context context, UpdateResponse response) {
        new AlertDialog.Builder(context)
                .setTitle("发现新版本")
                .setMessage("最新版本：" + response.version
                        + (response.updateLog != null ? "\n" + response.updateLog : ""))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
