/*
 * Opens and closes the instant-messaging client for the signed-in user, keyed by the stored
 * account's user id. Both methods only log when no account is stored. Results arrive
 * asynchronously in callbacks that just log success or the error.
 */
package com.sohu.health.qanda;

import android.content.Context;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.sohu.health.model.AccountModel;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.util.DebugLog;

public class ClientManager {
    public static void openClient(final Context context) {
        AccountModel account = AccountSP.getInstance(context).getAccount();
        if (account != null) {
            DebugLog.i("client open, UserId: " + account.mUserId);
            // Both methods look up the client by the same user id, so close reaches the client
            // opened here.
            final AVIMClient imClient = AVIMClient.getInstance(account.mUserId);
            AVIMClientCallback avimClientCallback = new AVIMClientCallback() {
                @Override
                public void done(AVIMClient client, AVIMException e) {
                    if (e != null) {
                        DebugLog.e(e.toString());
                    } else {
                        DebugLog.i("client open successfully!");
                    }
                }
            };
            imClient.open(avimClientCallback);
        } else {
            DebugLog.i("can't open, user is not login");
        }
    }

    /**
     * Reads the account stored at call time, so this must run before the stored account is cleared
     * or changed, or the lookup targets another user or nothing.
     */
    public static void closeClient(final Context context) {
        AccountModel account = AccountSP.getInstance(context).getAccount();
        if (account != null) {
            DebugLog.i("client close, UserId: " + account.mUserId);
            AVIMClient client = AVIMClient.getInstance(account.mUserId);
            client.close(new AVIMClientCallback() {
                @Override
                public void done(AVIMClient avimClient, AVIMException e) {
                    if (e == null) {
                        DebugLog.i("client close successfully");
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            DebugLog.i("can't close, user is not login");
        }
    }
}
