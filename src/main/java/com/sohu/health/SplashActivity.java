/*
 * Shows briefly, then opens the welcome flow on the first run of this version or the main screen
 * otherwise, and finishes itself either way. While it waits, it opens the database and, if no
 * account is stored, requests an anonymous user from the server. A successful reply saves that
 * account and seeds the local question list and conversation tables with a welcome question from
 * the team. It then opens the client through ClientManager.
 */
package com.sohu.health;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.gson.JsonObject;
import com.sohu.health.base.ErrorCode;
import com.sohu.health.model.AccountModel;
import com.sohu.health.network.AccountNetwork;
import com.sohu.health.qanda.ClientManager;
import com.sohu.health.qanda.CustomMessageHandler;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.sp.StatusSP;
import com.sohu.health.sqlite.ConversationDBAdapter;
import com.sohu.health.sqlite.DatabaseAdapter;
import com.sohu.health.sqlite.QuestionListDBAdapter;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.Des2;
import com.sohu.health.util.StatusHelper;

import java.sql.SQLException;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashActivity extends Activity {

    /**
     * Delay in milliseconds before the splash leaves.
     */
    private static final int SPLASH_DISPLAY_LENGHT = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Activity activity = this;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (StatusHelper.isThisVersionFirstRun(activity)) {
                    // Clearing the device-info flag on a new version makes MainActivity's exit
                    // send the device details again.
                    StatusSP.getInstance(SplashActivity.this).putDeviceInfoSend(false);

                    activity.startActivity(new Intent(activity, WelcomeActivity.class));
                } else {
                    startActivity(new Intent(activity, MainActivity.class));
                }
                finish();
            }

        }, SPLASH_DISPLAY_LENGHT);

        // Opened here before any screen needs it; a failure is only printed, and startup
        // continues.
        DatabaseAdapter dbAdapter = new DatabaseAdapter(this.getApplication());
        try {
            dbAdapter.open();
            DebugLog.i("db is opened");
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        setupAccount();
    }

    /**
     * Returns at once when an account is stored, so the anonymous request repeats on each launch
     * until one reply succeeds.
     */
    private void setupAccount() {
        AccountModel account = AccountSP.getInstance(SplashActivity.this)
                .getAccount();
        if (account != null) {
            return;
        }

        // The type is stored before the request, so it reads as anonymous even if the request
        // fails.
        AccountSP.getInstance(SplashActivity.this).putAccountType(AccountModel.TYPE_ANONYMOUS);

        String imei = "";
        try {
            StringBuilder sb = new StringBuilder();
            // Builds an id from a fixed prefix and the current time in milliseconds, then encodes
            // it. If encoding throws, the request still goes out with whatever imei holds.
            sb.append("anony").append("#")
                            .append(new Date().getTime());
            imei = sb.toString();
            imei = Des2.encode("YOUR_DES_KEY", imei);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The application context is used because this activity may have finished before the reply
        // arrives.
        final Context context = this.getApplicationContext();
        AccountNetwork.getInstance().getAnonymousUser(
                imei, new Callback<JsonObject>() {

                    @Override
                    public void failure(RetrofitError error) {
                        error.printStackTrace();

                    }

                    @Override
                    public void success(
                            JsonObject hcinfJsonObj,
                            Response response) {
                        // Only a success code stores anything; any other code or a failure leaves
                        // no account, so the next launch asks again.
                        if (hcinfJsonObj.get("code").getAsInt() == ErrorCode.CODE_SUCCESS) {
                            JsonObject subHcinfJsonObj = hcinfJsonObj.get(
                                    "data").getAsJsonObject();


                            String hcinf = subHcinfJsonObj.get("hcinf")
                                    .getAsString();
                            String user_id = subHcinfJsonObj.get("user_id").getAsString();

                            AccountSP.getInstance(context)
                                    .putAccountType(AccountModel.TYPE_ANONYMOUS);
                            AccountSP.getInstance(context)
                                    .putToken(hcinf);
                            // The token is saved both on its own and inside the account model.
                            AccountSP.getInstance(context)
                                    .putAccount(
                                            new AccountModel("", "",
                                                    user_id, hcinf, "",
                                                    AccountModel.TYPE_ANONYMOUS));

                            DebugLog.i("anonymous: "
                                    + AccountSP.getInstance(SplashActivity.this)
                                    .getAccount().toString());

                            String askUserId = subHcinfJsonObj.get("ask_user_id").getAsString();
                            String questionId = subHcinfJsonObj.get("question_id").getAsString();
                            String toAskPhone = subHcinfJsonObj.get("ask_user_mobile").getAsString();
                            String conversationId = subHcinfJsonObj.get("conversation_id").getAsString();
                            long currentTime = subHcinfJsonObj.get("create_time").getAsLong();
                            // The welcome question's id is kept in StatusSP.
                            StatusSP.getInstance(context).
                                    putHealthPlusQuestionId(
                                            questionId);
                            String toAskTitle = "医加团队";
                            String toAskDescription = "欢迎使用医加问答！";
                            int unreadCount = 1;
                            // Seeds one question row from the team with one unread message, then
                            // one conversation row that holds the question body, marked as synced.
                            QuestionListDBAdapter queDb = new QuestionListDBAdapter(context);
                            queDb.insert(toAskDescription, questionId,
                                    CustomMessageHandler.AUTHOR_TYPE_OTHER, toAskPhone, toAskTitle,
                                    askUserId, conversationId, currentTime, unreadCount,
                                    0);

                            String toAskBody = subHcinfJsonObj.get(
                                    "question_body").getAsString();
                            ConversationDBAdapter conDb = new ConversationDBAdapter(context);
                            conDb.insert(conversationId, CustomMessageHandler.AUTHOR_TYPE_OTHER,
                                    currentTime, 1, toAskBody,
                                    "", 1,
                                    ConversationDBAdapter.STATUS_SYNCED);

                            String avatarUrl = subHcinfJsonObj.get("ask_user_head_portrait_url").getAsString();
                            CustomMessageHandler.downloadAndRenameAvatar(avatarUrl, askUserId);


                            // Opens the client only after the anonymous account has been stored.
                            ClientManager.openClient(SplashActivity.this);
                        }
                    }

                });
    }
}
