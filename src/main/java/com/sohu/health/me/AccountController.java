/*
 * Static helpers that check account input, call AccountNetwork and, when the JSON reply's "code"
 * equals CODE_SUCCESS, update local state. login and setAccount reject a bad mobile number or a
 * short password with a toast before any request is made. The password is sent only after passing
 * through SHA1.encrypt. Success callbacks store the account and token in AccountSP, set the
 * login-changed flag in AppData and finish the calling context, which must therefore be an
 * AppCompatActivity. login and logout also start background tasks that sync or clear step,
 * favourite and question data, and getFavor copies server favourites into the local database.
 */
package com.sohu.health.me;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sohu.health.R;
import com.sohu.health.base.AppData;
import com.sohu.health.base.ErrorCode;
import com.sohu.health.model.AccountModel;
import com.sohu.health.network.AccountNetwork;
import com.sohu.health.network.BaseNetworkCallback;
import com.sohu.health.network.FavoriteNetwork;
import com.sohu.health.qanda.ClientManager;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.sp.StatusSP;
import com.sohu.health.sqlite.DatabaseAdapter;
import com.sohu.health.sqlite.DayTotalStepsDBAdapter;
import com.sohu.health.sqlite.FavoriteDBAdapter;
import com.sohu.health.sqlite.QuestionListDBAdapter;
import com.sohu.health.sqlite.StepDBAdapter;
import com.sohu.health.util.DateFormat;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.LabelUtil;
import com.sohu.health.util.SHA1;
import com.sohu.health.util.StatusHelper;
import com.sohu.health.util.ToastUtil;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AccountController {

    /**
     * The callback captures account and password, so the values stored after success are the ones
     * the user typed.
     */
    public static void login(final Context mContext, final String account, final String password){

        // Only length and first character are checked: an 11-character string beginning with "1"
        // passes, while 10 characters or a leading "2" shows the mobile tip.
        if (account.length() != 11 || ! account.startsWith("1")){
            ToastUtil.showMessage(mContext,mContext.getResources().getString(R.string.input_correct_mobile_tip));
        }else if (password.length() < 6){
            ToastUtil.showMessage(mContext,mContext.getResources().getString(R.string.input_correct_password_tip));
        }else {

            // BaseNetworkCallback.success runs first; a reply whose code is not CODE_SUCCESS gets
            // no further handling here.
            Callback<JsonObject> mLoginCallback = new BaseNetworkCallback(mContext) {
                @Override
                public void success(JsonObject jsonObject, Response response) {
                    super.success(jsonObject, response);

                    if (jsonObject.get("code").getAsInt()==ErrorCode.CODE_SUCCESS){
                        ToastUtil.showMessage(mContext, mContext.getResources().getString(R.string.login_success_tip));
                        AppData.setIsLogonStatusChanged(true);

                        //登录后清除旧的本地数据
                        DatabaseAdapter adapter = new DatabaseAdapter(mContext);
                        // Local data is wiped before the new account's data is restored below, so
                        // rows from the previous session do not mix with the new user's.
                        adapter.delAllData();

                        // An anonymous client is closed here so that openClient below starts one
                        // for the logged-in account.
                        if (StatusHelper.isAnonymous(mContext)){
                            ClientManager.closeClient(mContext);
                        }

                        //save the account info
                        String userId = jsonObject.get("data").getAsJsonObject().get("user_id").getAsString();
                            String token = jsonObject.get("data").getAsJsonObject().get("hcinf").getAsString();
                            String avatarUrl = "";
                            JsonElement avatarUrlElement=jsonObject.get("data").getAsJsonObject().get("head_portrait_url");
                            // A JSON null avatar leaves avatarUrl as "", the same value setAccount
                            // stores.
                            if (!avatarUrlElement.isJsonNull()){
                                avatarUrl=avatarUrlElement.getAsString();
                            }

                            AccountModel accountModel = new AccountModel(account,password,userId,token,avatarUrl);
                            AccountSP.getInstance(mContext).putAccount(accountModel);
                            AccountSP.getInstance(mContext).putToken(token);
                            AccountSP.getInstance(mContext).putAccountType(AccountModel.TYPE_NORMAL);
                            ClientManager.openClient(mContext);
                            StatusSP.getInstance(mContext).putHasSubscribed(true);
                            //finish self
                            ((AppCompatActivity)mContext).finish();

                            // The Integer parameter picks the job: 0 uploads local steps and
                            // fetches favourites, 1 restores steps and day totals from the network
                            // and uploads local favourites, and any other value retries unfinished
                            // questions.
                            class dbOperate extends AsyncTask<Integer,Void,Void> {
                                @Override
                                protected Void doInBackground(Integer... params) {
                                    StepDBAdapter adapter = new StepDBAdapter(mContext);
                                    if (params[0].equals(0)) {
                                        adapter.upLoad();
                                        getFavor(mContext);
                                    }
                                    else if (params[0].equals(1)) {
                                        //从云端恢复步数
                                        adapter.restoreDataFromNetwork();
                                        DayTotalStepsDBAdapter dayTotalStepsDBAdapter = new DayTotalStepsDBAdapter(mContext);
                                        dayTotalStepsDBAdapter.restoreDataFromNetwork();
                                        //上传本地的收藏
                                        FavoriteDBAdapter favoriteDBAdapter = new FavoriteDBAdapter(mContext);
                                        favoriteDBAdapter.uploadFavoriteData();
                                    }
                                    else {

                                        QuestionListDBAdapter questionListDBAdapter = new QuestionListDBAdapter(mContext);
                                        //如果有未完成提问，尝试获取
                                        questionListDBAdapter.restoreUnfinished();
                                    }
                                    return null;
                                }
                            }
                            // Three separate tasks are started with 0, 1 and 2; under the default
                            // serial AsyncTask executor of current Android versions they run one
                            // after another in that order.
                            new dbOperate().execute(0);
                            new dbOperate().execute(1);
                            new dbOperate().execute(2);

                    }
                }
            };
            // The request is made only after all input checks pass, and the password is sent
            // through SHA1.encrypt rather than as typed.
            AccountNetwork.getInstance().login(account, SHA1.encrypt(password),mLoginCallback);
        }


    }
    /**
     * Requires a stored account, since getAccount's result is dereferenced below without a null
     * check.
     */
    public static void logout(Context mContext){

        Callback<JsonObject> mLogoutCallback = new BaseNetworkCallback(mContext) {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                super.success(jsonObject, response);
                // Data cleanup and the toast happen only on a success code.
                if (jsonObject.get("code").getAsInt()==ErrorCode.CODE_SUCCESS){
                    AppData.setIsLogonStatusChanged(true);


                    class dbOperate extends AsyncTask<Integer,Void,Void>{
                        @Override
                        protected Void doInBackground(Integer... params) {
                            DatabaseAdapter adapter = new DatabaseAdapter(mContext);
                            adapter.delAllData();
                            StepDBAdapter stepDBAdapter = new StepDBAdapter(mContext);
                            if (params[0].equals(0)){
                                stepDBAdapter.upLoad();
                                DebugLog.i("AsyncTask: Upload");
                            }
                            else {
                                stepDBAdapter.delAllData();
                                DebugLog.i("AsyncTask: ClearData");
                            }
                            return null;
                        }
                    }
                    // Each task first calls delAllData on the general database; task 0 then
                    // uploads steps and task 1 deletes them. With the serial executor the upload
                    // runs before the step data is cleared.
                    new dbOperate().execute(0);
                    new dbOperate().execute(1);
                    ToastUtil.showMessage(mContext,mContext.getResources().getString(R.string.logout_success_tip));

                    StatusSP.getInstance(mContext).logoutClear();


                }
                // Outside the code check: the stored account is cleared and the page closed even
                // when the server reports an error, as long as a reply arrived.
                AccountSP.getInstance(mContext).clearAccount();

                // 关闭当前页面
                ((AppCompatActivity)mContext).finish();

            }
        };
        AccountModel accountModel =AccountSP.getInstance(mContext).getAccount();
        AccountNetwork.getInstance().logout(accountModel.mUserId, accountModel.mToken,mLogoutCallback);

    }
    /**
     * Validation order is mobile, then a verification code of exactly 6 characters, then a
     * password of at least 6; only the first failing check shows a toast.
     */
    public static void setAccount(final Context mContext, final String account, final String password, final String vcode, final  String mOperateType, final String strSuccessToastMsg){
        if (account.length() != 11 || ! account.startsWith("1")){
            ToastUtil.showMessage(mContext,mContext.getResources().getString(R.string.input_correct_mobile_tip));
        }
        else if (vcode.length() != 6)
            ToastUtil.showMessage(mContext, mContext.getResources().getString(R.string.input_correct_vcode_tip));
        else if (password.length() < 6)
            ToastUtil.showMessage(mContext,mContext.getResources().getString(R.string.input_correct_password_tip));
        else {
            // Unlike login, success here does not wipe local data or start sync tasks; it stores
            // the account with an empty avatar URL and finishes.
            Callback<JsonObject> mSignInCallback = new BaseNetworkCallback(mContext) {
                @Override
                public void success(JsonObject jsonObject, Response response) {
                    super.success(jsonObject, response);
                    DebugLog.i(jsonObject.toString());
                    if (jsonObject.get("code").getAsInt()==ErrorCode.CODE_SUCCESS){
                        AppData.setIsLogonStatusChanged(true);

                        ToastUtil.showMessage(mContext, strSuccessToastMsg);
                        //save the account info
                        String userId = jsonObject.get("data").getAsJsonObject().get("user_id").getAsString();
                        String token = jsonObject.get("data").getAsJsonObject().get("hcinf").getAsString();
                        AccountModel accountModel = new AccountModel(account,password,userId,token,"");
                        AccountSP.getInstance(mContext).putAccount(accountModel);
                        AccountSP.getInstance(mContext).putToken(token);
                        AccountSP.getInstance(mContext).putAccountType(AccountModel.TYPE_NORMAL);
                        //finish self
                        ((AppCompatActivity)mContext).finish();
                    }
                }
            };
            // mOperateType must be "signup", "reset" or "find"; any other value sends no request.
            switch (mOperateType){
                case "signup":
                    AccountModel accountModel =AccountSP.getInstance(mContext).getAccount();
                    // When AccountSP already holds an account, its user id goes along with the
                    // sign-up; otherwise the overload without a user id is used.
                    if (accountModel != null)
                        AccountNetwork.getInstance().signUp(account, vcode, SHA1.encrypt(password),accountModel.mUserId,mSignInCallback);
                    else
                        AccountNetwork.getInstance().signUp(account, vcode, SHA1.encrypt(password),mSignInCallback);
                    break;

                case "reset":
                case "find":
                    // Reset and find share one request, with the mobile number passed as both of
                    // the first two arguments.
                    AccountNetwork.getInstance().setAccount(account,account, vcode, SHA1.encrypt(password),mSignInCallback);
                    break;
            }

        }
    }
    /**
     * Requires a stored account for user id and token; called from login's background task right
     * after the account is saved.
     */
    public static void getFavor(final Context context){
        AccountModel accountModel = AccountSP.getInstance(context).getAccount();
        // Uses a plain Callback, so the reply's code is not checked and "data.news_data" must be
        // present or parsing throws.
        FavoriteNetwork.getInstance().getFavo(accountModel.mUserId, accountModel.mToken, 100, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                JsonArray favorData = jsonObject.get("data").getAsJsonObject().get("news_data").getAsJsonArray();
                FavoriteDBAdapter favoriteDBAdapter = new FavoriteDBAdapter(context);
                // The array is consumed from the front: each pass reads element 0 and removes it,
                // ending when it is empty.
                while (favorData.size()>0){
                    JsonObject favoObject = favorData.get(0).getAsJsonObject();
                    // fav_time is read as milliseconds for java.util.Date and stored as
                    // "yyyy-MM-dd HH:mm:ss", the same pattern FavoriteFragment uses for its time
                    // bounds.
                    String time = DateFormat.getDateString(new Date(favoObject.get("fav_time").getAsLong()),"yyyy-MM-dd HH:mm:ss");

                    favoriteDBAdapter.insertWithTime(favoObject.get("title").getAsString(),
                            LabelUtil.parseLabelList(favoObject.get("tags").getAsJsonArray()),
                            favoObject.get("news_id").getAsInt(),
                            time,
                            favoObject.get("img_url").getAsString(),
                            1);
                    favorData.remove(0);

                }
                DebugLog.i("get favor success");
            }

            @Override
            public void failure(RetrofitError error) {
                DebugLog.i("get favor failure"+error.toString());
            }
        });
    }

}
