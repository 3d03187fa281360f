/*
 * Reads and posts a user's favourite tags through one lazily created Retrofit proxy that has a
 * BaseErrorHandler.
 */
package com.sohu.health.network;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;

public class SubscribeNetwork extends BaseNetwork {

    private static SubscribeService instance;

    public static SubscribeService getInstance() {
        if (instance == null) {
            synchronized (SubscribeService.class) {
                if (instance == null) {
                    instance = NetworkUtils.getService(SubscribeService.class, new BaseErrorHandler());
                }
            }
        }
        return instance;
    }

    public interface SubscribeService {
        /**
         * user_id fills the path and hcinf goes in the query.
         */
        @GET("/users/{user_id}/fav-tags")
        void getTags(@Path("user_id") String user_id, @Query("hcinf") String hcinf,
                Callback<JsonObject> callback);

        /**
         * fav_tags is a raw ArrayList. As a non-String part it is serialized by the adapter's
         * converter, and hcinf is sent as a separate part.
         */
        @Multipart
        @POST("/users/{user_id}/fav-tags")
        void upTags(@Path("user_id") String user_id, @Part("hcinf") String hcinf,
                @Part("fav_tags") ArrayList fav_tags, Callback<JsonObject> callback);

    }

}
