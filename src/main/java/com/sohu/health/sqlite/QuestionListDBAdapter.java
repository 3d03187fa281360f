/*
 * Keeps the local list of questions and their conversations in the question_list table, one row
 * per question and conversation pair. The literal text "NULL" in conversation_id means no
 * conversation is attached yet. addQuestionReplay either fills in that row or, when the question
 * already has a conversation, adds another row for the new one. Later messages are tracked per
 * conversation through the unread and last-reply helpers, and state 1 marks a row closed.
 * restoreUnfinished rebuilds rows from the server's conversation list and then passes the
 * conversation ids to ConversationDBAdapter.
 */
package com.sohu.health.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sohu.health.R;
import com.sohu.health.base.ErrorCode;
import com.sohu.health.message.MessageNewQuestion;
import com.sohu.health.model.AccountModel;
import com.sohu.health.network.QuestionNetwork;
import com.sohu.health.qanda.CustomMessageHandler;
import com.sohu.health.qanda.QuestionItem;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.sp.StatusSP;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.StatusHelper;
import com.sohu.health.util.ToastUtil;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class QuestionListDBAdapter extends DatabaseAdapter {

    /**
     * Columns returned by selectNewest. It leaves out _ID but holds every column getQuestionItem
     * reads, so its cursors can be passed straight there.
     */
    String[] projection = {
            QuestionListEntry.COLUMN_NAME_QUESTION_ID,
            QuestionListEntry.COLUMN_NAME_CONTENT,
            QuestionListEntry.COLUMN_NAME_TYPE,
            QuestionListEntry.COLUMN_NAME_ANOTHER,
            QuestionListEntry.COLUMN_NAME_ANOTHER_NICK_NAME,
            QuestionListEntry.COLUMN_NAME_ANOTHER_USER_ID,
            QuestionListEntry.COLUMN_NAME_CONVERSATION_ID,
            QuestionListEntry.COLUMN_NAME_TIME_LAST_REPLAY,
            QuestionListEntry.COLUMN_NAME_NUM_UNREAD,
            QuestionListEntry.COLUMN_NAME_STATE
    };
    /**
     * Compared with the asker's mobile number in restoreUnfinished. A match records that question
     * id in StatusSP, and addQuestionReplay checks that stored id later.
     */
    private static final String HEALTHPLUS_NUM = "100****8888";

    /**
     * Opens the inherited database only while db is null; an SQLException is printed, not
     * rethrown.
     */
    public QuestionListDBAdapter(Context ctx) {
        super(ctx);

        if (db == null) {
            try {
                open();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes one row exactly as given, with no duplicate check. addQuestionReplay and
     * restoreUnfinished add rows through it, so one question can end up with several rows, one per
     * conversation.
     */
    public void insert(
            final String content,
            final String question_id,
            final int type,
            final String another,
            final String anotherNickName,
            final String anotherUserId,
            final String conversation_id,
            final long time_last_replay,
            final int num_unread,
            final int state
    ) {

        ContentValues cv = new ContentValues();

        cv.put(QuestionListEntry.COLUMN_NAME_CONTENT, content);
        cv.put(QuestionListEntry.COLUMN_NAME_QUESTION_ID, question_id);
        cv.put(QuestionListEntry.COLUMN_NAME_TYPE, type);
        cv.put(QuestionListEntry.COLUMN_NAME_ANOTHER, another);
        cv.put(QuestionListEntry.COLUMN_NAME_ANOTHER_NICK_NAME, anotherNickName);
        cv.put(QuestionListEntry.COLUMN_NAME_ANOTHER_USER_ID, anotherUserId);
        cv.put(QuestionListEntry.COLUMN_NAME_CONVERSATION_ID, conversation_id);
        cv.put(QuestionListEntry.COLUMN_NAME_TIME_LAST_REPLAY, time_last_replay);
        cv.put(QuestionListEntry.COLUMN_NAME_NUM_UNREAD, num_unread);
        cv.put(QuestionListEntry.COLUMN_NAME_STATE, state);
        db.insert(QuestionListEntry.TABLE_NAME, null, cv);
    }

    /**
     * The select only guards the delete. The delete itself removes every row with this question
     * id, across all of its conversations.
     */
    public void delQuestion(String question_id) {
        Cursor cursor = selectByQuestionID(question_id);
        if (cursor.moveToFirst()) {
            String whereClause = QuestionListEntry.COLUMN_NAME_QUESTION_ID + "=?";
            db.delete(QuestionListEntry.TABLE_NAME, whereClause, new String[]{String.valueOf(question_id)});
        }
        cursor.close();
    }

    /**
     * Removes every row of this conversation and leaves the question's other conversations in
     * place.
     */
    public void delConversation(String conversation_id) {
        Cursor cursor = selectByConversationID(conversation_id);
        if (cursor.moveToFirst()) {
            String whereClause = QuestionListEntry.COLUMN_NAME_CONVERSATION_ID + "=?";
            db.delete(QuestionListEntry.TABLE_NAME, whereClause, new String[]{String.valueOf(conversation_id)});
        }
        cursor.close();
    }

    /**
     * Overwrites the counterpart number, conversation id, last-reply time and unread count on
     * every row of the question. Content, type, nickname, counterpart user id and state are left
     * unchanged.
     */
    public void update(String question_id, String another, String conversation_id,
                       long time_last_replay, int unread) {

        ContentValues cv = new ContentValues();
        cv.put(QuestionListEntry.COLUMN_NAME_ANOTHER, another);
        cv.put(QuestionListEntry.COLUMN_NAME_CONVERSATION_ID, conversation_id);
        cv.put(QuestionListEntry.COLUMN_NAME_TIME_LAST_REPLAY, time_last_replay);
        cv.put(QuestionListEntry.COLUMN_NAME_NUM_UNREAD, unread);

        String whereClause = QuestionListEntry.COLUMN_NAME_QUESTION_ID + "=?";
        db.update(QuestionListEntry.TABLE_NAME, cv, whereClause, new String[]{String.valueOf(question_id)});
    }

    /**
     * Changes the counterpart number only while the first matching row still has conversation_id
     * "NULL"; once a conversation is attached, the call does nothing.
     */
    public void updateReceiveNum(String qId, String number) {
        Cursor cursor = selectByQuestionID(qId);

        if (cursor.moveToFirst()) {
            String con_id = cursor.getString(cursor.getColumnIndexOrThrow(QuestionListEntry.COLUMN_NAME_CONVERSATION_ID));

            if (con_id.equals("NULL")) {
                ContentValues cv = new ContentValues();
                cv.put(QuestionListEntry.COLUMN_NAME_ANOTHER, number);
                String whereClause = QuestionListEntry.COLUMN_NAME_QUESTION_ID + "=?";
                // Writes to every row of the question, even though only the first row was checked.
                db.update(QuestionListEntry.TABLE_NAME, cv, whereClause, new String[]{String.valueOf(qId)});
            }
        }
        cursor.close();
    }

    /**
     * The unread count is read from the first row of the conversation, and n+1 is written back
     * together with the new last-reply time, so 3 becomes 4. An unknown conversation is left
     * alone.
     */
    public void incUnreadNumByOne(String conv_id, long last_replay) {
        Cursor cursor = selectByConversationID(conv_id);
        if (cursor.moveToFirst()) {
            int n = cursor.getInt(cursor.getColumnIndexOrThrow(QuestionListEntry.COLUMN_NAME_NUM_UNREAD));
            int newN = n + 1;
            ContentValues cv = new ContentValues();
            cv.put(QuestionListEntry.COLUMN_NAME_NUM_UNREAD, newN);
            cv.put(QuestionListEntry.COLUMN_NAME_TIME_LAST_REPLAY, last_replay);
            String whereClause = QuestionListEntry.COLUMN_NAME_CONVERSATION_ID + "=?";
            db.update(QuestionListEntry.TABLE_NAME, cv, whereClause, new String[]{String.valueOf(conv_id)});
        }
        cursor.close();
    }

    /**
     * Moves the conversation's last-reply time, which selectNewest sorts on, without touching the
     * unread count.
     */
    public void updateLastReplayTime(String conv_id, long last_replay)
    {
        Cursor cursor = selectByConversationID(conv_id);
        if (cursor.moveToFirst()) {

            ContentValues cv = new ContentValues();
            cv.put(QuestionListEntry.COLUMN_NAME_TIME_LAST_REPLAY, last_replay);
            String whereClause = QuestionListEntry.COLUMN_NAME_CONVERSATION_ID + "=?";
            db.update(QuestionListEntry.TABLE_NAME, cv, whereClause, new String[]{String.valueOf(conv_id)});
        }
        cursor.close();
    }


    /**
     * Sets the conversation's unread count to 0; unknown ids change nothing.
     */
    public void clearUnreadNumByConv(String conv_id) {
        Cursor cursor = selectByConversationID(conv_id);
        if (cursor.moveToFirst()) {

            ContentValues cv = new ContentValues();
            cv.put(QuestionListEntry.COLUMN_NAME_NUM_UNREAD,0);
            String whereClause = QuestionListEntry.COLUMN_NAME_CONVERSATION_ID + "=?";
            db.update(QuestionListEntry.TABLE_NAME, cv, whereClause, new String[]{String.valueOf(conv_id)});

            DebugLog.i("clear convId: " + conv_id);
        }
        cursor.close();
    }

    /**
     * Clears the unread count on every row of the question, across all of its conversations.
     */
    public void clearUnreadNumByQuestion(String question_id) {
        Cursor cursor = selectByQuestionID(question_id);
        if (cursor.moveToFirst()) {

            ContentValues cv = new ContentValues();
            cv.put(QuestionListEntry.COLUMN_NAME_NUM_UNREAD,0);
            String whereClause = QuestionListEntry.COLUMN_NAME_QUESTION_ID + "=?";
            db.update(QuestionListEntry.TABLE_NAME, cv, whereClause, new String[]{String.valueOf(question_id)});

            DebugLog.i("clear questionId: " + question_id);
        }
        cursor.close();
    }

    /**
     * Returns the type from the first row of the conversation, or 0 when there is none, so a
     * result of 0 cannot tell a missing row from a stored type 0.
     */
    public int getType(String conversation_id) {

        Cursor cursor = selectByConversationID(conversation_id);
        int type = 0;
        if (cursor.moveToFirst()) {
            type = cursor.getInt(cursor.getColumnIndexOrThrow(QuestionListEntry.COLUMN_NAME_TYPE));
        }
        cursor.close();
        return type;
    }

    /**
     * State 1 is what isClosed reads as closed; every insert call in this file passes state 0.
     */
    public void closeConversation(String conv_id) {
        Cursor cursor = selectByConversationID(conv_id);

        if (cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put(QuestionListEntry.COLUMN_NAME_STATE, 1);
            String whereClause = QuestionListEntry.COLUMN_NAME_CONVERSATION_ID + "=?";

            db.update(QuestionListEntry.TABLE_NAME, cv, whereClause, new String[]{String.valueOf(conv_id)});
        }
        cursor.close();
    }

    /**
     * Closes every row of the question, including every conversation opened for it.
     */
    public void closeQuestion(String questionId) {
        Cursor cursor = selectByQuestionID(questionId);
        if (cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put(QuestionListEntry.COLUMN_NAME_STATE, 1);
            String whereClause = QuestionListEntry.COLUMN_NAME_QUESTION_ID + "=?";

            db.update(QuestionListEntry.TABLE_NAME, cv, whereClause, new String[]{String.valueOf(questionId)});
        }
        cursor.close();
    }

    /**
     * An unknown conversation counts as closed, and so does a stored row with state 1.
     */
    public boolean isClosed(String conv_id) {
        Cursor cursor = selectByConversationID(conv_id);

        if (cursor.moveToFirst()) {
            if (cursor.getInt(cursor.getColumnIndexOrThrow(QuestionListEntry.COLUMN_NAME_STATE)) == 1) {
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }
        } else {
            cursor.close();
            return true;
        }
    }

    // check is closed question  by conversation_id or question_id (no inserted)
    public boolean isClosed(String conv_id, String questionId) {
        // A conversation that is not yet stored falls back to the question id, and a question that
        // is also missing counts as open.
        Cursor cursor = selectByConversationID(conv_id);

        if (cursor.moveToFirst()) {
            if (cursor.getInt(cursor.getColumnIndexOrThrow(QuestionListEntry.COLUMN_NAME_STATE)) == 1) {
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }
        } else {
            // Reached only when no row has this conversation id.
            cursor = selectByQuestionID(questionId);
            if (cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndexOrThrow(QuestionListEntry.COLUMN_NAME_STATE)) == 1) {
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }

        }
    }

    /**
     * Records a reply to a question. time_last_replay is always the current time in milliseconds,
     * and the branch taken depends on what is stored for question_id.
     */
    public void addQuestionReplay(
            String question_id,
            String conversation_id,
            boolean isQuestionMine,
            String acceptedUserId,
            String askUserId,
            String acceptedUserNum,
            String askUserNum,
            int unread,
            String content,
            int questionType,
            String answerUserName
    ) {
        Cursor cursor = selectByQuestionID(question_id);
        long time_last_replay = new Date().getTime();

        // Both branches below are decided by the first row found for the question.
        if (cursor.moveToFirst()) {
            String con_id = cursor.getString(cursor.getColumnIndexOrThrow(QuestionListEntry.COLUMN_NAME_CONVERSATION_ID));
            DebugLog.i("replay: " + con_id);
            // questionId 获得回复 或者是HP回复
            if (!con_id.equals("NULL") && !StatusSP.getInstance(context).getHealthPlusQuestionId().equals(question_id)) {
                // The question already has a conversation and is not the stored special question,
                // so a second row is added for the new conversation. It copies content, type and
                // unread count from the existing row and leaves the nickname empty.
                QuestionItem item = getQuestionItem(cursor);
                DebugLog.i("insert new question list： " + item.getAnother());
                insert(item.getContent(),
                        question_id,
                        item.getType(),
                        acceptedUserNum,
                        "",
                        acceptedUserId,
                        conversation_id,
                        time_last_replay,
                        item.getUnReadCount(),
                        0
                );

            } else {
                // The first row still has conversation_id "NULL", or the question is the one
                // stored through HEALTHPLUS_NUM, so the existing rows are rewritten with the new
                // conversation instead of a row being added.
                ContentValues cv = new ContentValues();

                cv.put(QuestionListEntry.COLUMN_NAME_CONVERSATION_ID, conversation_id);
                // The counterpart is whoever is not the current user: the accepting user for one's
                // own question, the asker otherwise.
                if (isQuestionMine) {
                    cv.put(QuestionListEntry.COLUMN_NAME_ANOTHER, acceptedUserNum);
                    cv.put(QuestionListEntry.COLUMN_NAME_ANOTHER_USER_ID, acceptedUserId);
                } else {
                    cv.put(QuestionListEntry.COLUMN_NAME_ANOTHER, askUserNum);
                    cv.put(QuestionListEntry.COLUMN_NAME_ANOTHER_USER_ID, askUserId);
                }
                cv.put(QuestionListEntry.COLUMN_NAME_TIME_LAST_REPLAY, time_last_replay);
                cv.put(QuestionListEntry.COLUMN_NAME_NUM_UNREAD, unread);


                String whereClause = QuestionListEntry.COLUMN_NAME_QUESTION_ID + "=?";

                db.update(QuestionListEntry.TABLE_NAME, cv, whereClause, new String[]{String.valueOf(question_id)});
            }
        } else {
            // No row exists for the question yet, so one is created with unread 1 and state 0. It
            // takes the accepting user's number, name and id as the counterpart.
            insert(
                    content, question_id, questionType, acceptedUserNum, answerUserName, acceptedUserId,
                    conversation_id, time_last_replay, 1, 0
            );
        }
        cursor.close();
    }

    /**
     * The id is bound as a parameter. String.valueOf turns a null id into the text "null", which
     * matches only rows that store that text.
     */
    public Cursor selectByQuestionID(String question_id) {
        return db.rawQuery("SELECT * FROM "
                        + QuestionListEntry.TABLE_NAME
                        + " WHERE question_id = ?",
                new String[]{String.valueOf(question_id)});
    }

    /**
     * Same lookup, but by conversation id; the callers in this file read only the first row it
     * returns.
     */
    public Cursor selectByConversationID(String conversation_id) {
        return db.rawQuery("SELECT * FROM "
                        + QuestionListEntry.TABLE_NAME
                        + " WHERE conversation_id = ?",
                new String[]{String.valueOf(conversation_id)}
        );
    }
    /**
     * Returns up to num rows, most recent reply first. SQLite treats a negative limit as no limit,
     * and 0 returns no rows.
     */
    public Cursor selectNewest(int num) {
        String sortOrder =
                QuestionListEntry.COLUMN_NAME_TIME_LAST_REPLAY + " DESC";

        return db.query(
                QuestionListEntry.TABLE_NAME,  // The table to query
                projection,                               // The columns to return
                null,         // The columns for the WHERE clause
                null,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                sortOrder,                                // The sort order
                Integer.toString(num)
        );
    }


    /**
     * Reads the row the cursor currently points at, so the caller must already have moved it onto
     * a row. getColumnIndexOrThrow throws IllegalArgumentException if any of the ten columns is
     * missing from the cursor.
     */
    public QuestionItem getQuestionItem(Cursor cursor) {
        String question_id = cursor.getString(cursor.getColumnIndexOrThrow(
                QuestionListEntry.COLUMN_NAME_QUESTION_ID));

        String content = cursor.getString(cursor.getColumnIndexOrThrow(
                QuestionListEntry.COLUMN_NAME_CONTENT));

        String another = cursor.getString(cursor.getColumnIndexOrThrow(
                QuestionListEntry.COLUMN_NAME_ANOTHER));

        String another_nickname = cursor.getString(cursor.getColumnIndexOrThrow(
                QuestionListEntry.COLUMN_NAME_ANOTHER_NICK_NAME));

        String anotherUserId = cursor.getString(cursor.getColumnIndexOrThrow(
                QuestionListEntry.COLUMN_NAME_ANOTHER_USER_ID));

        String conversation_id = cursor.getString(cursor.getColumnIndexOrThrow(
                QuestionListEntry.COLUMN_NAME_CONVERSATION_ID));

        long time_last_replay = cursor.getLong(cursor.getColumnIndexOrThrow(
                QuestionListEntry.COLUMN_NAME_TIME_LAST_REPLAY));

        int type = cursor.getInt(cursor.getColumnIndexOrThrow(
                QuestionListEntry.COLUMN_NAME_TYPE));

        int unRead = cursor.getInt(cursor.getColumnIndexOrThrow(
                QuestionListEntry.COLUMN_NAME_NUM_UNREAD));

        int state = cursor.getInt(cursor.getColumnIndexOrThrow(
                QuestionListEntry.COLUMN_NAME_STATE));

        return new QuestionItem(question_id,
                content,
                type,
                another,
                another_nickname,
                anotherUserId,
                conversation_id,
                time_last_replay,
                unRead,
                state
        );
    }

    /**
     * The text "NULL" means no conversation yet, so the lookup falls back to the question id.
     * Returns the counterpart user id from the first row, or an empty string when no row is found.
     */
    public String getUserIdByConversation(String conversation_id, String questionId)
    {
        Cursor c;
        if( conversation_id.equals("NULL")){
            c = selectByQuestionID(questionId);
        }
        else
        {
            c = selectByConversationID(conversation_id);
        }

        String userId = "";
        if( c.moveToFirst())
        {
            userId  = c.getString(c.getColumnIndexOrThrow(
                    QuestionListEntry.COLUMN_NAME_ANOTHER_USER_ID));
        }

        c.close();
        return userId;
    }

    /**
     * Asynchronous: the call returns at once and rows are written in the callback. Each received
     * conversation is inserted with its create_time as the last-reply time, unread 0 and state 0,
     * and insert does not check for rows already stored.
     */
    public void restoreUnfinished() {
        final AccountModel accountModel = AccountSP.getInstance(context).getAccount();
        QuestionNetwork.getInstance().getConversationList(accountModel.mUserId, accountModel.mToken, "[0]", 2, 20, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                // When the code is not success, the reply is dropped without feedback.
                if( jsonObject.get("code").getAsInt() == ErrorCode.CODE_SUCCESS)
                {
                    JsonArray arr = jsonObject.get("data").getAsJsonObject().get("conversation_data").getAsJsonArray();
                    // An empty list skips both the event and the conversation restore.
                    if( arr.size() > 0)
                    {
                        ArrayList<String> idList = new ArrayList<String>();
                        for( JsonElement json : arr)
                        {
                            // Each element is parsed in its own try, so a malformed element is
                            // printed and skipped while the rest are still stored.
                            try {
                                long create_time = json.getAsJsonObject().get("create_time").getAsLong();
                                String question = json.getAsJsonObject().get("question").getAsJsonObject().get("question_body").getAsString();
                                String question_id = json.getAsJsonObject().get("question_id").getAsString();
                                String conversation_id = json.getAsJsonObject().get("conversation_id").getAsString();
                                // The id is added before the remaining fields are read. An element
                                // that fails later still has its conversation passed to
                                // ConversationDBAdapter but gets no question_list row.
                                idList.add(conversation_id);

                                String userId = json.getAsJsonObject().get("ask_user_id").getAsString();
                                String num;
                                int type;
                                // type and the counterpart follow who asked: if the asker is the
                                // current user, the counterpart is the accepting user, otherwise
                                // it is the asker.
                                if( StatusHelper.isIdMine(context, userId))
                                {
                                    type = CustomMessageHandler.AUTHOR_TYPE_ME;
                                    num = json.getAsJsonObject().get("accepted_user_mobile_num").getAsString();
                                    userId = json.getAsJsonObject().get("accepted_user_id").getAsString();
                                }
                                else {
                                    type = CustomMessageHandler.AUTHOR_TYPE_OTHER;
                                    num =json.getAsJsonObject().get("ask_user_mobile_num").getAsString();
                                    userId = json.getAsJsonObject().get("ask_user_id").getAsString();

                                    // 用户提问时才会比较是否为HealthPlus
                                    if( num.equals(HEALTHPLUS_NUM))
                                    {
                                        // Storing this id makes addQuestionReplay rewrite this
                                        // question's rows instead of adding a row per new
                                        // conversation.
                                        StatusSP.getInstance(context).putHealthPlusQuestionId(question_id);
                                    }
                                }

                                String userName = json.getAsJsonObject().get("user_name").getAsString();
                                insert(question, question_id, type, num, userName, userId, conversation_id, create_time, 0, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Posted once after all inserts. The collected ids are then handed to
                        // ConversationDBAdapter together with the value 100.
                        EventBus.getDefault().post(new MessageNewQuestion(true));
                        new ConversationDBAdapter(context).restoreDataFromList(accountModel, idList, 100);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On a network failure the error is printed and a toast is shown; nothing is
                // stored.
                error.printStackTrace();
                ToastUtil.showMessage(context, context.getResources().getString(R.string.network_error_tip1));
            }
        });
    }

    /**
     * Column names for question_list. _ID comes from BaseColumns but is not part of projection.
     */
    public static abstract class QuestionListEntry implements BaseColumns {
        public final static String TABLE_NAME = "question_list";
        public final static String COLUMN_NAME_QUESTION_ID = "question_id";
        public final static String COLUMN_NAME_TYPE = "type";
        public final static String COLUMN_NAME_CONTENT = "content";
        public final static String COLUMN_NAME_CONVERSATION_ID = "conversation_id";
        public final static String COLUMN_NAME_TIME_LAST_REPLAY = "time_last_replay";
        public final static String COLUMN_NAME_ANOTHER = "another";
        public final static String COLUMN_NAME_ANOTHER_NICK_NAME = "another_nickname";
        public final static String COLUMN_NAME_ANOTHER_USER_ID = "another_user_id";
        public final static String COLUMN_NAME_NUM_UNREAD = "num_unread";
        public final static String COLUMN_NAME_STATE = "state";
    }

}
