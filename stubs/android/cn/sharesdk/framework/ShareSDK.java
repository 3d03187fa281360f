/*
 * Stand-in for ShareSDK (cn.sharesdk), written for this project from its callers.
 * It is not the vendor's code.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

/**
 * Needs no set-up: sharing goes through Android's share chooser (see OnekeyShare).
 */
public class ShareSDK {

    public static void initSDK(Context context) {
        Log.d("ShareSDK", "initSDK");
    }
}
