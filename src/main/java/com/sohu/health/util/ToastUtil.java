/*
 * Shows a short toast from a string or a string resource id, and does nothing when the context is
 * null.
 */
package com.sohu.health.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showMessage(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showMessage(Context context, int strId) {
        if (context != null) {
            Toast.makeText(context, context.getResources().getString(strId), Toast.LENGTH_SHORT).show();
        }
    }
}
