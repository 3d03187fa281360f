/*
 * Shows a toast for a response whose code marks an error, taking the text from ErrorCode's map of
 * codes to messages.
 */
package com.sohu.health.network;

import android.content.Context;

import com.google.gson.JsonObject;
import com.sohu.health.base.ErrorCode;
import com.sohu.health.util.ToastUtil;

import java.util.Iterator;
import java.util.Map;

public class InvalidHandler {

    /**
     * Scans the map entries until a key equals code and shows that entry's text. If no key
     * matches, STR_DEFAULT_ERROR is shown, so each call shows exactly one toast.
     */
    public static void invalidDeal(Context mContext,JsonObject jsonObject){
        final int code = jsonObject.get("code").getAsInt();
        boolean isCatch = false;
        Iterator<Map.Entry<Integer, String>> iter = ErrorCode.getInstance().getmErrorHashMap().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, String> entry = iter.next();
            if (code == entry.getKey()) {
                ToastUtil.showMessage(mContext, entry.getValue());
                isCatch = true;
                break;
            }
        }
        if (!isCatch){
            ToastUtil.showMessage(mContext, ErrorCode.STR_DEFAULT_ERROR);
        }
    }
}
