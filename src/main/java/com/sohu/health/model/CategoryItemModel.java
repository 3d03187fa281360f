/*
 * Keeps tag-subscription state in static fields shared by every caller until resetModel clears it.
 * getTagsContent fetches the category tag list, fills mTagMap with each tag's subscription flag
 * and refreshes the given adapters. changeTagStatus toggles a flag locally and marks the state
 * dirty. upUserTags sends the subscribed tags only when dirty, then stores whether any are
 * subscribed and posts MessageSubscribeChanged.
 */
package com.sohu.health.model;

import android.content.Context;
import android.widget.BaseAdapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sohu.health.R;
import com.sohu.health.base.ErrorCode;
import com.sohu.health.message.MessageSubscribeChanged;
import com.sohu.health.network.BaseNetworkCallback;
import com.sohu.health.network.SubscribeNetwork;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.sp.StatusSP;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;

/**
 * 问题分类model的包装类,包含处理逻辑
 * 记得及时释放
 */
public class CategoryItemModel {
    public static JsonArray mTagList = new JsonArray();
    /**
     * A value of 1 means subscribed and 0 means not; every getter counts only entries equal to 1.
     */
    public static Map<String, Integer> mTagMap = new HashMap<String, Integer>();    //key为tag，value为是否订阅
    public static int mSelectedPosition = 0;
    public static boolean isStatusChanged = false;

    public static void getTagsContent(final Context mContext, final BaseAdapter categoryAdapter, final BaseAdapter contentAdapter) {
        Callback<JsonObject> mTagsCallback = new BaseNetworkCallback(mContext) {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                super.success(jsonObject, response);
                if (jsonObject.get("code").getAsInt() == ErrorCode.CODE_SUCCESS) {
                    //获取标签列表[一级标签列表][二级标签列表][订阅状态]
                    mTagList = jsonObject.get("data").getAsJsonObject().get("tag_list").getAsJsonArray();
                    DebugLog.i(mTagList.toString());
                    for (JsonElement cateItem : mTagList) {
                        for (JsonElement tagItem : ((JsonObject) cateItem).get("display_tags").getAsJsonArray()) {
                            String tagName = ((JsonObject) tagItem).get("tag_name").getAsString();
                            // The first occurrence wins. A tag listed under several categories
                            // keeps its first flag, and a tag already toggled locally keeps the
                            // local value instead of the server's.
                            if (!mTagMap.containsKey(tagName)) {
                                mTagMap.put(tagName, ((JsonObject) tagItem).get("user_fav").getAsInt());
                            }
                        }
                    }
                    // Either adapter may be null, and only the non-null ones are notified.
                    if (categoryAdapter != null) {
                        categoryAdapter.notifyDataSetChanged();
                    }
                    if (contentAdapter != null) {
                        contentAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
        // Uses the stored account's user id and token to authenticate the request.
        AccountModel accountModel = AccountSP.getInstance(mContext).getAccount();
        SubscribeNetwork.getInstance().getTags(accountModel.mUserId, accountModel.mToken, mTagsCallback);
    }


    /**
     * Returns a raw list of tag-name strings. Its order follows HashMap iteration, so it is not
     * stable between calls.
     */
    public static ArrayList getSubscribedTagList() {
        ArrayList tagList = new ArrayList();
        for (Map.Entry<String, Integer> item : mTagMap.entrySet()) {
            if (1 == item.getValue()) {
                tagList.add(item.getKey());
            }
        }
        return tagList;
    }

    public static boolean changeTagStatus(String tag) {
        if (mTagMap.containsKey(tag)) {
            int status = mTagMap.get(tag);
            // XOR with 1 flips the flag: 1^1 gives 0 and 0^1 gives 1.
            status = status ^ 0x1;
            mTagMap.put(tag, status);
        } else {
            // A tag not seen before enters as subscribed.
            mTagMap.put(tag, 1);
        }
        // The flag is set on every call, even when a tag is toggled back to its first value, so
        // upUserTags will still send.
        isStatusChanged = true;
        return true;
    }

    /**
     * 数据标签有变化时才需通知服务器,直接判断isStatusChanged即可
     */
    public static void upUserTags(final Context mContext) {
        // With no local change since the last successful upload, no request is made.
        if (isStatusChanged) {
            Callback<JsonObject> mUpTagsCallback = new BaseNetworkCallback(mContext) {
                @Override
                public void success(JsonObject jsonObject, Response response) {
                    super.success(jsonObject, response);
                    if (jsonObject.get("code").getAsInt() == ErrorCode.CODE_SUCCESS) {
                        ToastUtil.showMessage(mContext, R.string.subscribe_success_tip);
                        int size = getSubscribedTagList().size();
                        DebugLog.i("size " + size);
                        // When some tags are subscribed, the stored flag is set and an event is
                        // posted only on the change from not subscribed. When none are subscribed,
                        // false is stored and an event is posted every time.
                        if (size > 0 && !StatusSP.getInstance(mContext).hasSubscribed()) {
                            StatusSP.getInstance(mContext).putHasSubscribed(true);
                            EventBus.getDefault().post(new MessageSubscribeChanged(true));
                        }
                        if (size == 0) {
                            StatusSP.getInstance(mContext).putHasSubscribed(false);
                            EventBus.getDefault().post(new MessageSubscribeChanged(true));
                        }
                        // Cleared only on a success code. After a failure the state stays dirty,
                        // so the next upUserTags call sends again.
                        isStatusChanged = false;
                    }
                }
            };
            AccountModel accountModel = AccountSP.getInstance(mContext).getAccount();
            SubscribeNetwork.getInstance().upTags(accountModel.mUserId, accountModel.mToken, getSubscribedTagList(), mUpTagsCallback);
        }
    }

    // 重置类的变量
    public static void resetModel() {
        mTagMap.clear();
        // Empties the same JsonArray in place rather than replacing it, so anything holding that
        // reference also sees it empty.
        while (mTagList.size() > 0) {
            mTagList.remove(0);
        }
        mSelectedPosition = 0;
        isStatusChanged = false;
    }

    /**
     * Counts entries equal to 1, matching the size of getSubscribedTagList.
     */
    public static int getSubscribedCount() {
        int count = 0;
        for (Map.Entry<String, Integer> entry : mTagMap.entrySet()) {
            if (1 == entry.getValue()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds a new list of subscribed tag names on each call, with the same filter as
     * getSubscribedTagList.
     */
    public static ArrayList getSubscribedList() {
        ArrayList list = new ArrayList();
        for (Map.Entry<String, Integer> item : mTagMap.entrySet()) {
            if (1 == item.getValue()) {
                list.add(item.getKey());
            }
        }
        return list;
    }
}
