/*
 * Declares the calls for one article: its detail, its comments, an upvote and posting a comment.
 * They go through a single Retrofit proxy that is built on first use. The class does not extend
 * BaseNetwork, so it names BaseNetwork.BaseErrorHandler in full.
 */
package com.sohu.health.network;

import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;

public class ArticleNetwork {

    private static ArticleService instance;

    public static ArticleService getInstance() {
        if (instance == null) {
            synchronized (ArticleService.class) {
                if (instance == null) {
                    instance = NetworkUtils.getService(ArticleService.class, new BaseNetwork.BaseErrorHandler());
                }
            }
        }
        return instance;
    }

    public interface ArticleService {

        /**
         * news_id is a long that Retrofit writes into the path as text, so 12345 gives
         * /news/12345; upvoted, modules and uid go in the query.
         */
        @GET("/news/{news_id}")
        void getDetail(@Path("news_id") long news_id, @Query("upvoted") int upvoted,
                @Query("modules") int modules, @Query("uid") String uid,
                Callback<JsonObject> callback);

        @GET("/news/{news_id}/comments")
        void getComments(@Path("news_id") long news_id, @Query("limit") int limit,
                Callback<JsonObject> callback);

        /**
         * Makes the same request as the overload above and adds a to_time query parameter.
         */
        @GET("/news/{news_id}/comments")
        void getComments(@Path("news_id") long news_id, @Query("to_time") long to_time,
                @Query("limit") int limit,
                Callback<JsonObject> callback);

        /**
         * A PUT with no body, so the news id in the path is its only input.
         */
        @PUT("/news/{news_id}/upvote")
        void thumbsUp(@Path("news_id") long news_id,
                Callback<JsonObject> callback);

        @Multipart
        @POST("/news/{news_id}/comments")
        void sendComment(@Path("news_id") long news_id, @Part("hcinf") String hcinf,
                @Part("user_id") String user_id, @Part("comment") String comment,
                Callback<JsonObject> callback);
    }

}
