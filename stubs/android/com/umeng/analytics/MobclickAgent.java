/*
 * Stand-in for the Umeng SDK (com.umeng), written for this project from its callers.
 * It is not the vendor's code.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Analytics that only log.
 */
public class MobclickAgent {

    public static void updateOnlineConfig(Context context) {
        Log.d("MobclickAgent", "updateOnlineConfig");
    }
}
