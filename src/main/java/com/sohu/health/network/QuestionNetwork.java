/*
 * Declares the question and answer calls for a user: question and conversation history, chat
 * messages, new questions, tags, and accepting or closing questions and conversations. One
 * Retrofit proxy is built on the first getInstance call with a BaseErrorHandler and is reused
 * after that. Wherever hcinf is sent, it is a query value on non-multipart calls and a form part
 * on multipart ones.
 */
package com.sohu.health.network;

import com.google.gson.JsonObject;

import java.util.List;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;

public class QuestionNetwork extends BaseNetwork {

    /**
     * Holds the shared proxy once getInstance has built it.
     */
    private static QuestionService instance;

    public static QuestionService getInstance() {
        if (instance == null) {
            synchronized (QuestionService.class) {
                if (instance == null) {
                    instance = NetworkUtils.getService(QuestionService.class, new BaseErrorHandler());
                }
            }
        }
        return instance;
    }

    public interface QuestionService {

        @GET("/users/{user_id}/questions")
        void getQuestionHistory(@Path("user_id") String user_id, @Query("hcinf") String hcinf,
                @Query("limit") int limit, Callback<JsonObject> callback);

        /**
         * getAnswerHistory and getConversationList use the same conversations path, and
         * getConversationList adds status and type filters.
         */
        @GET("/users/{user_id}/conversations")
        void getAnswerHistory(@Path("user_id") String user_id, @Query("hcinf") String hcinf,
                @Query("limit") int limit, Callback<JsonObject> callback);

        @GET("/users/{user_id}/conversations")
        void getConversationList(@Path("user_id") String user_id, @Query("hcinf") String hcinf,
                @Query("status") String status, @Query("type") int type, @Query("limit") int limit,
                Callback<JsonObject> callback);

        /**
         * Both ids fill path segments, so a chat list is read for one conversation of one user.
         */
        @GET("/users/{user_id}/conversations/{conversation_id}/chats")
        void getConversationContent(@Path("user_id") String user_id, @Path(
                "conversation_id") String conversation_id,
                @Query("hcinf") String hcinf, @Query("limit") int limit,
                Callback<JsonObject> callback);

        /**
         * The two ids fill the path. chat_data, url, type, sequence and hcinf each become their
         * own form part.
         */
        @Multipart
        @POST("/users/{user_id}/conversations/{conversation_id}/chats")
        void sendMessage(@Path("user_id") String user_id,
                @Path("conversation_id") String conversation_id,
                @Part("chat_data") String chat_data, @Part("url") String url,
                @Part("type") int type, @Part("sequence") int sequence,
                @Part("hcinf") String hcinf, Callback<JsonObject> callback);

        /**
         * question_tags is a raw List rather than a String, so Retrofit passes it to the adapter's
         * converter to build that part's body.
         */
        @Multipart
        @POST("/users/{user_id}/questions")
        void addNewQuestion(@Path("user_id") String user_id,
                @Part("question_body") String question_body, @Part("hcinf") String hcinf,
                @Part("question_tags") List question_tags,
                Callback<JsonObject> callback);

        /**
         * Takes no arguments, so the request is always the same fixed URL.
         */
        @GET("/tag-category/question-tags")
        void getQuestionTags(Callback<JsonObject> callback);

        /**
         * Unlike the other calls here, user_id is sent as a query value, not in the path.
         */
        @GET("/user-behavior")
        void getUserBehavior(@Query("user_id") String user_id, @Query("hcinf") String hcinf,
                Callback<JsonObject> callback);

        /**
         * All inputs go in the URL: user_id in the path and hcinf in the query.
         */
        @POST("/users/{user_id}/health-plus-team")
        void getHealthPlusTeam(@Path("user_id") String user_id, @Query("hcinf") String hcinf,
                Callback<JsonObject> callback);

        /**
         * The question is picked by the path, and is_accept goes as an int part.
         */
        @Multipart
        @PUT("/users/{user_id}/receive-questions/{question_id}")
        void operateQuestion(@Path("user_id") String user_id,
                @Path("question_id") String question_id, @Part("is_accept") int is_accept,
                @Part("hcinf") String hcinf, Callback<JsonObject> callback);

        /**
         * closeWithSolved and closeDirect address the same conversation URL. This one PUTs a
         * status part, and closeDirect sends a DELETE with hcinf in the query.
         */
        @Multipart
        @PUT("/users/{user_id}/conversations/{conversation_id}")
        void closeWithSolved(@Path("user_id") String user_id,
                @Path("conversation_id") String conversation_id,
                @Part("hcinf") String hcinf, @Part("status") int status,
                Callback<JsonObject> callback);

        @DELETE("/users/{user_id}/conversations/{conversation_id}")
        void closeDirect(@Path("user_id") String user_id,
                @Path("conversation_id") String conversation_id,
                @Query("hcinf") String hcinf, Callback<JsonObject> callback);

    }

}
