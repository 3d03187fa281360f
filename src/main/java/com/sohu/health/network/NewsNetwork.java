/*
 * Declares the news feed calls: daily recommendations, subscription news, channel lists, the
 * newest list, hot searches and search results. They all use one Retrofit proxy that is created on
 * first use with a BaseErrorHandler. Most lists come as pairs of overloads on the same path, and
 * the second of each pair adds a to_time query value. Each call returns void and reports through
 * its trailing Callback.
 */
package com.sohu.health.network;

import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public class NewsNetwork extends BaseNetwork {

    private static NewsService instance;

    public static NewsService getInstance() {
        if (instance == null) {
            synchronized (NewsService.class) {
                if (instance == null) {
                    instance = NetworkUtils.getService(NewsService.class, new BaseErrorHandler());
                }
            }
        }
        return instance;
    }

    public interface NewsService {
        /**
         * Both getRecommendInfo overloads send limit and manual, and this one leaves out to_time.
         */
        @GET("/news/recommended-daily")
        void getRecommendInfo(@Query("limit") int limit, @Query("manual") int manual,
                Callback<JsonObject> callback);

        @GET("/news/recommended-daily")
        void getRecommendInfo(@Query("to_time") long to_time, @Query("limit") int limit,
                @Query("manual") int manual,
                Callback<JsonObject> callback);

        /**
         * Uses the same /subscription-news path as getSubNews but sends no query parameters.
         */
        @GET("/subscription-news")
        void getRecommendTagList(Callback<JsonObject> cb);

        /**
         * hcinf, limit and timeline are all sent in the query, and the overload below also sends
         * to_time.
         */
        @GET("/subscription-news")
        void getSubNews(@Query("hcinf") String hcinf, @Query("limit") int limit,
                @Query("timeline") int timeline,
                Callback<JsonObject> callback);

        @GET("/subscription-news")
        void getSubNews(@Query("hcinf") String hcinf, @Query("to_time") long to_time,
                @Query("limit") int limit,
                @Query("timeline") int timeline, Callback<JsonObject> callback);

        /**
         * The channel_id argument fills the {channel} path segment, and limit and timeline go in
         * the query.
         */
        @GET("/news/channels/{channel}")
        void getChannelInfo(@Path("channel") String channel_id, @Query("limit") int limit,
                @Query("timeline") int timeline,
                Callback<JsonObject> callback);

        @GET("/news/channels/{channel}")
        void getChannelInfo(@Path("channel") String channel_id, @Query("to_time") long to_time,
                @Query("limit") int limit,
                @Query("timeline") int timeline, Callback<JsonObject> callback);

        @GET("/news")
        void getNewestInfo(@Query("limit") int limit, @Query("timeline") int timeline,
                Callback<JsonObject> callback);

        /**
         * This is one of three overloads on /news. It sends only timeline, while the one above
         * adds limit and the one below adds to_time and limit.
         */
        @GET("/news")
        void getNewestInfo(@Query("timeline") int timeline, Callback<JsonObject> callback);

        @GET("/news")
        void getNewestInfo(@Query("to_time") long to_time, @Query("limit") int limit,
                @Query("timeline") int timeline,
                Callback<JsonObject> callback);

        @GET("/search/hot")
        void getSearchHotQuery(Callback<JsonObject> callback);

        /**
         * keyword, from and device are all caller-supplied query values.
         */
        @GET("/search/news")
        void getSearchResults(@Query("keyword") String keyword, @Query("from") int from,
                @Query("device") String device, Callback<JsonObject> callback);

    }

}
