/*
 * Declares the account REST calls and hands out one shared Retrofit proxy for them. getInstance
 * builds the proxy through NetworkUtils.getService on first use, with a BaseErrorHandler attached,
 * and returns the cached proxy on later calls. Each call returns void and passes the parsed JSON
 * body, or the error, to its trailing Callback.
 */
package com.sohu.health.network;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.http.Query;

public class AccountNetwork extends BaseNetwork{

    /**
     * Null until the first getInstance call; after that it holds the proxy that every caller
     * shares.
     */
    private static AccountService instance;

    /**
     * The outer null check skips locking once the proxy exists; the inner check, made while
     * holding the lock on AccountService.class, runs again before a proxy is built.
     */
    public static AccountService getInstance() {
        if (instance == null) {
            synchronized (AccountService.class) {
                if (instance == null) {
                    instance = NetworkUtils.getService(AccountService.class, new BaseErrorHandler());
                }
            }
        }
        return instance;
    }

    public interface AccountService {

        @Multipart
        @POST("/anonymous-users")
        void getAnonymousUser(@Part("encrypt") String encrypt,
                Callback<JsonObject> callback);

        @GET("/users/{user_id}")
        void getMeInfo(@Path("user_id") String user_id, @Query("hcinf") String hcinf,
                Callback<JsonObject> callback);

        /**
         * paramsMap is a raw Map; each of its entries is sent as an extra part next to hcinf.
         */
        @Multipart
        @PUT("/users/{user_id}")
        void editMeInfo(@Path("user_id") String user_id, @Part("hcinf") String hcinf,
                @PartMap Map paramsMap, Callback<JsonObject> callback);

        @GET("/vcode/{mobile_num}")
        void getVCode(@Path("mobile_num") String mobile_num, @Query("vcode_type") int vcode_type,
                Callback<JsonObject> callback);

        /**
         * Both signUp overloads post to /users; this one also sends anonymous_user_id, and the
         * overload below leaves that part out.
         */
        @Multipart
        @POST("/users")
        void signUp(@Part("mobile_num") String mobile_num, @Part("vcode") String vcode,
                @Part("password") String password, @Part("anonymous_user_id") String anonymous_user_id,
                Callback<JsonObject> callback);

        @Multipart
        @POST("/users")
        void signUp(@Part("mobile_num") String mobile_num, @Part("vcode") String vcode,
                @Part("password") String password, Callback<JsonObject> callback);

        @Multipart
        @POST("/stats/user_device")
        void sendDeviceInfo(@Part("mobile_model") String mobile_model, @Part("android_version") String android_version,
                @Part("app_id") String app_id, @Part("app_version") String app_version, @Part("app_channel") String app_channel,
                @Part("user_id") String user_id, @Part("hcinf") String hcinf, Callback<JsonObject> callback);

        @Multipart
        @POST("/passport")
        void login(@Part("mobile_num") String mobile_num, @Part("password") String password,
                Callback<JsonObject> callback);

        @DELETE("/passport/{user_id}")
        void logout(@Path("user_id") String user_id, @Query("hcinf") String hcinf,
                Callback<JsonObject> callback);

        /**
         * The path holds previous_mobile_num, while the mobile_num part holds the number to set,
         * so the two can differ.
         */
        @Multipart
        @PUT("/accounts/{mobile_num}")
        void setAccount(@Path("mobile_num") String previous_mobile_num, @Part("mobile_num") String mobile_num,
                @Part("vcode") String vcode, @Part("password") String password,
                Callback<JsonObject> callback);

    }

}
