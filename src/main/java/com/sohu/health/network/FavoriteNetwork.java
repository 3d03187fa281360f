/*
 * Declares the calls that add, remove and list a user's favourite articles. All of them go through
 * one lazily created proxy that NetworkUtils builds with a BaseErrorHandler.
 */
package com.sohu.health.network;

import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;

public class FavoriteNetwork extends BaseNetwork {

    private static FavoriteService instance;

    public static FavoriteService getInstance() {
        if (instance == null) {
            synchronized (FavoriteService.class) {
                if (instance == null) {
                    instance = NetworkUtils.getService(FavoriteService.class, new BaseErrorHandler());
                }
            }
        }
        return instance;
    }

    public interface FavoriteService {

        /**
         * news_id and fav_time go as string parts, so the caller formats both values; hcinf is
         * sent as a part as well.
         */
        @Multipart
        @POST("/users/{user_id}/fav-news")
        void addFavo(@Path("user_id") String user_id, @Part("hcinf") String hcinf,
                @Part("news_id") String news_id, @Part("fav_time") String fav_time,
                Callback<JsonObject> callback);

        /**
         * Both ids go in the path, with news_id as a boxed Long. Unlike addFavo and getFavo, this
         * call sends no hcinf.
         */
        @DELETE("/users/{user_id}/fav-news/{news_id}")
        void delFavo(@Path("user_id") String user_id, @Path("news_id") Long news_id,
                Callback<JsonObject> callback);

        /**
         * hcinf and limit go in the query string.
         */
        @GET("/users/{user_id}/fav-news")
        void getFavo(@Path("user_id") String user_id, @Query("hcinf") String hcinf,
                @Query("limit") int limit, Callback<JsonObject> callback);

    }

}
