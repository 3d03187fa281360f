/*
 * Sends analytics events to AVAnalytics through the application context, with an optional label;
 * addCustomEvent takes the event name from Constants.customEvents by a 1-based index.
 */
package com.sohu.health.util;

import android.content.Context;

import com.avos.avoscloud.AVAnalytics;
import com.sohu.health.base.Constants;

public class AnalyticsHelper {
    public static void addEvent(Context context, String eventName) {
        AVAnalytics.onEvent(context.getApplicationContext(), eventName);
    }

    public static void addEventWithLabel(Context context, String eventName,
            String label) {
        AVAnalytics.onEvent(context.getApplicationContext(), eventName, label);
    }

    public static void addCustomEvent(Context context, int index) {
        // The index is 1-based: index 1 reads customEvents[0], and 0 or any value past the array
        // length throws ArrayIndexOutOfBoundsException.
        AnalyticsHelper.addEvent(context, Constants.customEvents[index - 1]);
    }
}
