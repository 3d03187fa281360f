/*
 * Declares how a user's sports records are read and uploaded, through one lazily built Retrofit
 * proxy that has a BaseErrorHandler.
 */
package com.sohu.health.network;

import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;

public class SportNetwork extends BaseNetwork {

    private static SportService instance;

    public static SportService getInstance() {
        if (instance == null) {
            synchronized (SportService.class) {
                if (instance == null) {
                    instance = NetworkUtils.getService(SportService.class, new BaseErrorHandler());
                }
            }
        }
        return instance;
    }

    public interface SportService {

        /**
         * from_date, to_date and query_type are passed as strings, so the caller decides their
         * format.
         */
        @GET("/users/{user_id}/sports")
        void getData(@Path("user_id") String user_id, @Query("hcinf") String hcinf,
                @Query("from_date") String from_date, @Query("to_date") String to_date,
                @Query("query_type") String query_type,
                Callback<JsonObject> callback);

        /**
         * data is a Gson JsonObject, not a String, so the adapter's converter turns it into the
         * body of the data part.
         */
        @Multipart
        @POST("/users/{user_id}/sports")
        void upData(@Path("user_id") String user_id, @Part("hcinf") String hcinf,
                @Part("data") JsonObject data, Callback<JsonObject> callback);

    }

}
