/*
 * Stores conversation messages in a local SQLite table, reads them back a page at a time, and
 * sends unsent ones to the server. Rows are found by conversation id plus sequence: insert writes
 * a row, the select methods return cursors that getItem turns into ConversationItem objects, and
 * the update methods rewrite the rows matching that pair. The resend methods scan rows with
 * STATUS_NOT_SYNCED for one content type, upload any local file through AVFile first, send the
 * message through QuestionNetwork, and mark the row STATUS_SYNCED when the server's code is
 * success. restoreData pulls a conversation's history from the server and inserts every message as
 * synced, and restoreDataFromList does this for several ids. All of it runs on the static db
 * handle inherited from DatabaseAdapter, which the constructor opens when it is still null.
 */
package com.sohu.health.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.SaveCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sohu.health.base.ErrorCode;
import com.sohu.health.model.AccountModel;
import com.sohu.health.network.QuestionNetwork;
import com.sohu.health.qanda.ConversationItem;
import com.sohu.health.qanda.ConversationRecyclerViewAdapter;
import com.sohu.health.qanda.CustomMessageHandler;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.util.AudioHelper;
import com.sohu.health.util.BitmapHelper;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.FileUtil;
import com.sohu.health.util.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ConversationDBAdapter extends DatabaseAdapter {

    /**
     * BaseColumns adds _ID, which the CREATE statement in DatabaseAdapter makes the table's
     * integer primary key; the other constants are the eight data columns.
     */
    public static abstract class ConversationEntry implements BaseColumns {
        public static final String TABLE_NAME = "conversation";
        public static final String COLUMN_NAME_CONVERSATION_ID = "conversation_id";
        public static final String COLUMN_NAME_AUTHOR_TYPE = "author_type";
        public static final String COLUMN_NAME_CREATE_TIME = "time";
        public static final String COLUMN_NAME_CONTENT_TYPE = "type";
        public static final String COLUMN_NAME_CONTENT = "content";
        public static final String COLUMN_NAME_URL = "url";
        public static final String COLUMN_NAME_SEQUENCE = "sequence";
        public static final String COLUMN_NAME_SEND_STATUS = "status";
    }

    /**
     * The resend methods select rows holding STATUS_NOT_SYNCED and write STATUS_SYNCED once the
     * server answers with a success code; restoreData inserts server messages directly as
     * STATUS_SYNCED.
     */
    public static final int STATUS_NOT_SYNCED = 0;
    public static final int STATUS_SYNCED = 1;

    /**
     * Columns for the query-based selects; _ID is left out, and these are exactly the eight
     * columns getItem reads, so cursors from selectNewest, selectBeforeTime and curSequence all
     * work with getItem.
     */
    String[] projection = {
            ConversationEntry.COLUMN_NAME_CONVERSATION_ID,
            ConversationEntry.COLUMN_NAME_AUTHOR_TYPE,
            ConversationEntry.COLUMN_NAME_CREATE_TIME,
            ConversationEntry.COLUMN_NAME_CONTENT_TYPE,
            ConversationEntry.COLUMN_NAME_CONTENT,
            ConversationEntry.COLUMN_NAME_URL,
            ConversationEntry.COLUMN_NAME_SEQUENCE,
            ConversationEntry.COLUMN_NAME_SEND_STATUS,
    };

    /**
     * db is static, so when any adapter has already opened it this constructor reuses that handle;
     * an SQLException is only printed, and db then stays unset.
     */
    public ConversationDBAdapter(Context ctx) {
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
     * Every column is NOT NULL in the schema, so a null content or url violates the constraint;
     * SQLiteDatabase.insert then returns -1 instead of throwing, and no row is added.
     */
    public void insert(String conversation_id, int author_type, long time, int type, String content
            , String url, int sequence, int status) {
        ContentValues cv = new ContentValues();
        cv.put(ConversationEntry.COLUMN_NAME_CONVERSATION_ID, conversation_id);
        cv.put(ConversationEntry.COLUMN_NAME_AUTHOR_TYPE, author_type);
        cv.put(ConversationEntry.COLUMN_NAME_CREATE_TIME, time);
        cv.put(ConversationEntry.COLUMN_NAME_CONTENT_TYPE, type);
        cv.put(ConversationEntry.COLUMN_NAME_CONTENT, content);
        cv.put(ConversationEntry.COLUMN_NAME_URL, url);
        cv.put(ConversationEntry.COLUMN_NAME_SEQUENCE, sequence);
        cv.put(ConversationEntry.COLUMN_NAME_SEND_STATUS, status);
        db.insert(ConversationEntry.TABLE_NAME, null, cv);
    }

    /**
     * The selectBySequence lookup only decides whether to write; the update then changes every row
     * matching both keys. The sequence goes in as a quoted literal, e.g. "sequence = '10005'", and
     * because the column has INTEGER affinity SQLite converts '10005' to the number 10005 before
     * comparing.
     */
    public void updateStatus(String conversationId, int sequence, int status) {
        Cursor cursor = selectBySequence(conversationId, sequence);
        // With no matching row nothing is written, and the cursor is closed on both paths.
        if (cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put(ConversationEntry.COLUMN_NAME_SEND_STATUS, status);
            db.update(ConversationEntry.TABLE_NAME, cv, ConversationEntry.COLUMN_NAME_SEQUENCE + " = '" + sequence + "'"
                    + " AND " + ConversationEntry.COLUMN_NAME_CONVERSATION_ID + " = ?",
                    new String[]{String.valueOf(conversationId)});
        }
        cursor.close();
    }

    /**
     * In image rows content holds the large image's location and url the thumbnail's;
     * reSendImageMessages calls this to replace local cache paths with the uploaded URLs.
     */
    public void updateImagePath(String conversationId, int sequence, String pathLarge,
                                String pathThumbnail) {
        Cursor cursor = selectBySequence(conversationId, sequence);
        if (cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put(ConversationEntry.COLUMN_NAME_CONTENT, pathLarge);
            cv.put(ConversationEntry.COLUMN_NAME_URL, pathThumbnail);
            db.update(ConversationEntry.TABLE_NAME, cv, ConversationEntry.COLUMN_NAME_SEQUENCE + " = '" + sequence + "'"
                    + " AND " + ConversationEntry.COLUMN_NAME_CONVERSATION_ID + " = ?",
                    new String[]{String.valueOf(conversationId)});
        }
        cursor.close();
    }

    /**
     * In audio rows the file location sits in url, so only that column changes and content is left
     * as it was.
     */
    private void updateAudioPath(String conversationId, int sequence, String url) {
        Cursor cursor = selectBySequence(conversationId, sequence);
        if (cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put(ConversationEntry.COLUMN_NAME_URL, url);
            db.update(ConversationEntry.TABLE_NAME, cv, ConversationEntry.COLUMN_NAME_SEQUENCE + " = '" + sequence + "'"
                    + " AND " + ConversationEntry.COLUMN_NAME_CONVERSATION_ID + " = ?",
                    new String[]{String.valueOf(conversationId)});
        }
        cursor.close();
    }

    /**
     * Returns every column of the matching rows, and the caller must close the cursor; the int
     * sequence is concatenated into the SQL while the conversation id is bound as a selection
     * argument.
     */
    public Cursor selectBySequence(String conversationId, int sequence) {
        return db.rawQuery("SELECT * FROM " + ConversationEntry.TABLE_NAME + " WHERE "
                + ConversationEntry.COLUMN_NAME_SEQUENCE + " = '" + sequence + "'"
                + " AND " + ConversationEntry.COLUMN_NAME_CONVERSATION_ID + " = ?",
                new String[]{String.valueOf(conversationId)});
    }

    /**
     * Sorting by time descending with a limit returns the newest `limit` rows of the
     * conversation, newest first. For example, with 50 rows and limit 20, you get rows 50 to 31.
     */
    public Cursor selectNewest(String conversation_id, int limit) {
        String orderBy = ConversationEntry.COLUMN_NAME_CREATE_TIME + " DESC";
        // limit is passed as the LIMIT clause text, so limit 20 yields ORDER BY time DESC LIMIT
        // 20.
        return db.query(ConversationEntry.TABLE_NAME, projection, ConversationEntry.COLUMN_NAME_CONVERSATION_ID + "=?",
                new String[]{String.valueOf(conversation_id)}, null, null, orderBy,
                Integer.toString(limit));
    }

    /**
     * Pages further back: pass the time of the oldest row already shown. The comparison is strict,
     * so with rows shown down to time 1000 this returns up to limit rows with time below 1000,
     * newest first; other rows that share time 1000 are not returned.
     */
    public Cursor selectBeforeTime(String conversationId, long time, int limit) {
        String orderBy = ConversationEntry.COLUMN_NAME_CREATE_TIME + " DESC";
        return db.query(ConversationEntry.TABLE_NAME, projection, ConversationEntry.COLUMN_NAME_CONVERSATION_ID + "=?"
                        + " AND " + ConversationEntry.COLUMN_NAME_CREATE_TIME + "<'" + time + "'",
                new String[]{String.valueOf(conversationId)}, null, null, orderBy, Integer.toString(limit));
    }

    /**
     * Reads the row the cursor currently points at, so the caller must have positioned it with
     * moveToFirst or moveToNext; getColumnIndexOrThrow throws IllegalArgumentException when the
     * cursor lacks any of the eight columns.
     */
    public ConversationItem getItem(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndexOrThrow(ConversationEntry.COLUMN_NAME_CONVERSATION_ID));
        int author_type = cursor.getInt(cursor.getColumnIndexOrThrow(ConversationEntry.COLUMN_NAME_AUTHOR_TYPE));
        int content_type = cursor.getInt(cursor.getColumnIndexOrThrow(ConversationEntry.COLUMN_NAME_CONTENT_TYPE));
        long time = cursor.getLong(cursor.getColumnIndexOrThrow(ConversationEntry.COLUMN_NAME_CREATE_TIME));
        String content = cursor.getString(cursor.getColumnIndexOrThrow(ConversationEntry.COLUMN_NAME_CONTENT));
        String url = cursor.getString(cursor.getColumnIndexOrThrow(ConversationEntry.COLUMN_NAME_URL));
        int sequence = cursor.getInt(cursor.getColumnIndexOrThrow(ConversationEntry.COLUMN_NAME_SEQUENCE));
        int status = cursor.getInt(cursor.getColumnIndexOrThrow(ConversationEntry.COLUMN_NAME_SEND_STATUS));
        return new ConversationItem(id, author_type, content_type, time, content, url, sequence, status);
    }

    /**
     * Ascending order with limit 1 picks the smallest sequence stored for the conversation: rows
     * with sequences 10000, 10001 and 10002 give 10000; a conversation with no rows gives 10000
     * too.
     */
    public int curSequence(String conversationId) {
        int curSequence;
        Cursor cursor = db.query(ConversationEntry.TABLE_NAME, projection,
                ConversationEntry.COLUMN_NAME_CONVERSATION_ID + " = ?",
                new String[]{String.valueOf(conversationId)}, null, null,
                ConversationEntry.COLUMN_NAME_SEQUENCE + " ASC", "1");
        if (cursor.moveToFirst()) {
            curSequence = cursor.getInt(cursor.getColumnIndexOrThrow(ConversationEntry.COLUMN_NAME_SEQUENCE));
            cursor.close();
        } else {
            cursor.close();
            curSequence = 10000;
        }
        return curSequence;
    }

    /**
     * Covers unsent text rows of every conversation at once. Each row's request is issued without
     * waiting for the previous one, and the status only changes inside the callback, so rows are
     * still unsynced when this method returns.
     */
    public void reSendTextMessages() {
        Cursor cursor = db.rawQuery("SELECT * FROM " + ConversationEntry.TABLE_NAME + " WHERE "
                        + ConversationEntry.COLUMN_NAME_SEND_STATUS + " = '" + STATUS_NOT_SYNCED + "'" + " AND "
                        + ConversationEntry.COLUMN_NAME_CONTENT_TYPE + " = '" + ConversationRecyclerViewAdapter.MESSAGE_TYPE_TEXT + "'",
                null);

        // Read once and captured by every callback, so all resends use the same user id and token.
        final AccountModel account = AccountSP.getInstance(context).getAccount();

        if (cursor.moveToFirst()) {
            do {
                // getItem copies the row's values into item before the cursor moves, which the
                // callback needs because it runs after the cursor is closed.
                final ConversationItem item = getItem(cursor);
                QuestionNetwork.getInstance().sendMessage(account.mUserId, item.getId(),
                        item.getContent(), item.getUrl(), -1,
                        item.getSequence(), account.mToken, new Callback<JsonObject>() {
                            @Override
                            public void success(JsonObject jsonObject, Response response) {
                                DebugLog.i("success: " + item.getSequence());
                                // A resend the server took is marked as sent, so later resends skip it.
                                if (jsonObject.get("code").getAsInt() == ErrorCode.CODE_SUCCESS)
                                    updateStatus(item.getId(), item.getSequence(), STATUS_SYNCED);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // Only logged; the row keeps STATUS_NOT_SYNCED, so the next call
                                // to this method sends it again.
                                DebugLog.i("reSend failure");
                                error.printStackTrace();
                            }
                        });
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * For unsent image rows content holds the local path of the large image and url the
     * thumbnail's path. The large file is uploaded first, and only its resulting URL plus a 300 by
     * 300 thumbnail URL are sent, with message type -2.
     */
    public void reSendImageMessages() {
        Cursor cursor = db.rawQuery("SELECT * FROM " + ConversationEntry.TABLE_NAME + " WHERE "
                        + ConversationEntry.COLUMN_NAME_SEND_STATUS + " = '" + STATUS_NOT_SYNCED + "'" + " AND "
                        + ConversationEntry.COLUMN_NAME_CONTENT_TYPE + " = '" + ConversationRecyclerViewAdapter.MESSAGE_TYPE_IMAGE + "'",
                null);

        final AccountModel account = AccountSP.getInstance(context).getAccount();

        if (cursor.moveToFirst()) {
            do {
                final ConversationItem item = getItem(cursor);
                final String cachePathLarge = item.getContent();
                final String cachePathThumbnail = item.getUrl();

                try {
                    DebugLog.i("reSendImageMessages try");
                    // The file name is the text after the last '/', so "/cache/abc.jpg" gives
                    // "abc.jpg"; a path without '/' is used whole because lastIndexOf returns -1
                    // and substring starts at 0.
                    final AVFile file = AVFile.withAbsoluteLocalPath(cachePathLarge.substring(cachePathLarge.lastIndexOf('/') + 1), cachePathLarge);
                    final int finalCurSequence = item.getSequence();
                    file.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            // done runs whether or not the upload succeeded; the URL check below
                            // decides whether a message is sent, and when no URL comes back the
                            // row stays unsynced for a later retry.
                            final String url_large = file.getUrl();
                            final String url_thumbnail = file.getThumbnailUrl(true, 300, 300);
                            if (!StringUtils.isEmpty(url_large)) {
                                // The id taken from the remote URL names both files that are moved
                                // after a successful send.
                                final String imgId = FileUtil.getIdFormPathOrUrl(url_large);
                                DebugLog.i("reSendImageMessages sendMessage");
                                QuestionNetwork.getInstance().sendMessage(account.mUserId, item.getId(),
                                        url_large, url_thumbnail, -2,
                                        finalCurSequence, account.mToken, new Callback<JsonObject>() {
                                            @Override
                                            public void success(JsonObject jsonObject, Response response) {
                                                // The row is switched to the remote URLs, and marked
                                                // as sent once the server took it, before the cached
                                                // files are moved to their BitmapHelper locations.
                                                updateImagePath(item.getId(), finalCurSequence,
                                                        url_large, url_thumbnail);
                                                if (jsonObject.get("code").getAsInt() == ErrorCode.CODE_SUCCESS)
                                                    updateStatus(item.getId(), finalCurSequence, STATUS_SYNCED);
                                                // These moves run whatever code the response
                                                // carries, not only when the status was set to
                                                // synced.
                                                String pathLarge = BitmapHelper.getInstance(context).getImagePath(
                                                        BitmapHelper.IMAGE_TYPE_CONVERSATION_LARGE, imgId);
                                                FileUtil.moveFile(cachePathLarge, pathLarge);

                                                String pathThumbnail = BitmapHelper.getInstance(context).getImagePath(
                                                        BitmapHelper.IMAGE_TYPE_CONVERSATION_THUMBNAIL, imgId);
                                                FileUtil.moveFile(cachePathThumbnail, pathThumbnail);

                                                DebugLog.i("reSendImageMessages success");
                                            }

                                            @Override
                                            public void failure(RetrofitError error) {
                                                // The row keeps its cache paths and unsynced status,
                                                // so the next call uploads the file again.
                                                DebugLog.e(error.toString());
                                            }
                                        });
                            }
                        }
                    });
                } catch (IOException e) {
                    // Thrown by withAbsoluteLocalPath; the row is skipped and the loop continues
                    // with the next one.
                    e.printStackTrace();
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * For unsent audio rows url holds the local file path and content is sent unchanged; the file
     * is uploaded first and its remote URL is sent with message type -3.
     */
    public void reSendAudioMessages() {
        Cursor cursor = db.rawQuery("SELECT * FROM " + ConversationEntry.TABLE_NAME + " WHERE "
                + ConversationEntry.COLUMN_NAME_SEND_STATUS + " = '" + STATUS_NOT_SYNCED + "'" + " AND "
                + ConversationEntry.COLUMN_NAME_CONTENT_TYPE + " = '" + ConversationRecyclerViewAdapter.MESSAGE_TYPE_AUDIO + "'", null);

        final AccountModel account = AccountSP.getInstance(context).getAccount();

        if (cursor.moveToFirst()) {
            do {
                final ConversationItem item = getItem(cursor);
                final String cacheFilePath = item.getUrl();
                final String content = item.getContent();

                try {
                    DebugLog.i("reSendAudioMessages try");
                    // The file name is the path's last segment, derived the same way as for
                    // images.
                    final AVFile file = AVFile.withAbsoluteLocalPath(cacheFilePath.substring(cacheFilePath.lastIndexOf('/') + 1), cacheFilePath);
                    final int finalCurSequence = item.getSequence();
                    file.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            final String url = file.getUrl();
                            // With no URL from the upload nothing is sent and the row remains
                            // unsynced.
                            if (!StringUtils.isEmpty(url)) {
                                DebugLog.i("reSendAudioMessages sendMessage");
                                QuestionNetwork.getInstance().sendMessage(account.mUserId, item.getId(),
                                        content, url, -3, finalCurSequence,
                                        account.mToken, new Callback<JsonObject>() {
                                            @Override
                                            public void success(JsonObject jsonObject, Response response) {
                                                // The row's url becomes the remote address, the row
                                                // is marked as sent once the server took it, and the
                                                // cache file moves to the path AudioHelper derives
                                                // from the id in that URL.
                                                updateAudioPath(item.getId(), finalCurSequence,
                                                        url);
                                                if (jsonObject.get("code").getAsInt() == ErrorCode.CODE_SUCCESS)
                                                    updateStatus(item.getId(), finalCurSequence, STATUS_SYNCED);
                                                String audioPath = AudioHelper.getAudioPath(
                                                        context, FileUtil.getIdFormPathOrUrl(url));
                                                FileUtil.moveFile(cacheFilePath, audioPath);
                                                DebugLog.i("reSendAudioMessages success");
                                            }

                                            @Override
                                            public void failure(RetrofitError error) {
                                                // Only logged; the row keeps its local path and
                                                // unsynced status for the next call.
                                                DebugLog.e(error.toString());
                                            }
                                        });
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Asynchronous: the request is issued and messages are inserted later in the callback, each as
     * STATUS_SYNCED; count is passed straight to the request. A non-success code or a network
     * failure inserts nothing.
     */
    public void restoreData(final AccountModel accountModel, final String id, final int count) {
        QuestionNetwork.getInstance().getConversationContent(accountModel.mUserId, id,
                accountModel.mToken, count, new Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject jsonObject, Response response) {
                        if (jsonObject.get("code").getAsInt() == ErrorCode.CODE_SUCCESS) {
                            JsonArray chatList = jsonObject.get("data").getAsJsonObject().
                                    get("chat_data").getAsJsonArray();
                            DebugLog.i("id: " + id + " size: " + chatList.size());
                            // Each element has its own try, so a message with a missing field or a
                            // wrong value type is printed and skipped while the rest are still
                            // inserted.
                            for (JsonElement item : chatList) {
                                try {
                                    JsonObject itemJsonObject = item.getAsJsonObject();

                                    // An empty string rather than null, so messages without a url
                                    // still satisfy the NOT NULL url column.
                                    String url = "";
                                    int contentType = ConversationRecyclerViewAdapter.MESSAGE_TYPE_TEXT;
                                    if (itemJsonObject.has("url")) {
                                        url = itemJsonObject.get("url").getAsString();
                                    }
                                    // server message types -2/-3 map to local image/audio content types
                                    if (itemJsonObject.has("type")) {
                                        // Example: type -2 becomes MESSAGE_TYPE_IMAGE and -3
                                        // MESSAGE_TYPE_AUDIO, while -1 or any other value keeps
                                        // MESSAGE_TYPE_TEXT.
                                        int type = itemJsonObject.get("type").getAsInt();
                                        if (type == -2) {
                                            contentType = ConversationRecyclerViewAdapter.MESSAGE_TYPE_IMAGE;
                                        } else if(type == -3) {
                                            contentType = ConversationRecyclerViewAdapter.MESSAGE_TYPE_AUDIO;
                                        }
                                    }

                                    DebugLog.i(item.toString());
                                    DebugLog.i(" id: " + accountModel.mUserId);

                                    // Messages whose user_id equals the account's own id are
                                    // stored as AUTHOR_TYPE_ME and all others as
                                    // AUTHOR_TYPE_OTHER; chat_data goes into the content column.
                                    insert(itemJsonObject.get("conversation_id").getAsString(),
                                            itemJsonObject.get("user_id").getAsString()
                                                    .equals(accountModel.mUserId) ? CustomMessageHandler.AUTHOR_TYPE_ME : CustomMessageHandler.AUTHOR_TYPE_OTHER,
                                            itemJsonObject.get("chat_time").getAsLong(),
                                            contentType,
                                            itemJsonObject.get("chat_data").getAsString(),
                                            url, itemJsonObject.get("sequence").getAsInt(),
                                            STATUS_SYNCED);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        error.printStackTrace();
                    }
                });
    }

    /**
     * The background task only issues one restoreData request per id, in list order;
     * doInBackground returns before the responses arrive, and the inserts happen later in each
     * request's callback.
     */
    public void restoreDataFromList(final AccountModel accountModel, final ArrayList<String> idList, final int count) {
        class RestoreTask extends AsyncTask<ArrayList<String>, Void, Void> {

            @Override
            protected Void doInBackground(ArrayList<String>... strings) {
                ArrayList<String> ids = strings[0];
                for (String id : ids) {
                    DebugLog.i("id: " + id);
                    restoreData(accountModel, id, count);
                }
                return null;
            }
        }
        (new RestoreTask()).execute(idList);
    }
}
