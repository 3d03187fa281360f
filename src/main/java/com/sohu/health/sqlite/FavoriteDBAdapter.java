/*
 * Stores favourited articles in the favorite table and sends locally added ones to the server.
 * Rows come from insert, which stamps the current time, or from insertWithTime, which takes a
 * given time and skips aids already present. Reads page through rows in time order with
 * selectBeforeTime, while isNotBeenFavourite and unFavorite work by aid. uploadFavoriteData drives
 * selectAll and setStatusByAid on a background thread, and the inherited db handle is opened in
 * the constructor.
 */
package com.sohu.health.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.gson.JsonObject;
import com.sohu.health.R;
import com.sohu.health.model.AccountModel;
import com.sohu.health.network.FavoriteNetwork;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.util.DateFormat;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.ToastUtil;

import java.sql.SQLException;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Favourites keyed by aid. status 0 means the row is not yet uploaded and 1 means it was sent:
 * uploadFavoriteData reads status 0 rows and sets each to 1 once the server has answered.
 */
public class FavoriteDBAdapter extends DatabaseAdapter {


    /**
     * As in the other adapters, open runs only while db is null, and an SQLException is printed
     * rather than rethrown.
     */
    public FavoriteDBAdapter(Context ctx) {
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
     * Adds a row without checking whether the aid is already stored, so two calls for one aid give
     * two rows. The time column gets the current time as yyyy-MM-dd HH:mm:ss, whose text order
     * matches time order for selectBeforeTime.
     */
    public void insert(final String title,
                       final String tag,
                       final int aid,
                       final String imgUrl,
                       final int status) {

        ContentValues cv = new ContentValues();

        cv.put(FavoriteEntry.COLUMN_NAME_TITLE, title);
        cv.put(FavoriteEntry.COLUMN_NAME_TAG, tag);
        cv.put(FavoriteEntry.COLUMN_NAME_AID, aid);
        cv.put(FavoriteEntry.COLUMN_NAME_IMGURL, imgUrl);

        String currentDate = DateFormat.getDateString(new Date(), "yyyy-MM-dd HH:mm:ss");
        cv.put(FavoriteEntry.COLUMN_NAME_TIME, currentDate);
        cv.put(FavoriteEntry.COLUMN_NAME_STATUS, status);

        db.insert(FavoriteDBAdapter.FavoriteEntry.TABLE_NAME, null, cv);
    }

    /**
     * Writes a row with a caller-supplied time, but only when no row with this aid exists yet.
     * Repeated calls for the same aid therefore keep the first row and its time.
     */
    public void insertWithTime(final String title,
                               final String tag,
                               final int aid,
                               final String time,
                               final String imgUrl,
                               final int status) {

        Cursor cursor = db.rawQuery("SELECT * FROM " + FavoriteEntry.TABLE_NAME
                        + " WHERE aid = '" + aid + "'",
                null
        );

        // moveToFirst is false only for an empty result, and that is the one case that inserts.
        if (!cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();

            cv.put(FavoriteEntry.COLUMN_NAME_TITLE, title);
            cv.put(FavoriteEntry.COLUMN_NAME_TAG, tag);
            cv.put(FavoriteEntry.COLUMN_NAME_AID, aid);
            cv.put(FavoriteEntry.COLUMN_NAME_TIME, time);
            cv.put(FavoriteEntry.COLUMN_NAME_IMGURL, imgUrl);
            cv.put(FavoriteEntry.COLUMN_NAME_TIME, time);
            cv.put(FavoriteEntry.COLUMN_NAME_STATUS, status);
            cursor.close();

            db.insert(FavoriteDBAdapter.FavoriteEntry.TABLE_NAME, null, cv);
        }

        cursor.close();
    }

    /**
     * Returns at most 10 rows whose time is strictly earlier than the given value, newest first.
     * Passing the time of the oldest row from one call fetches the next older batch, and a start
     * value later than every stored time returns the newest 10.
     */
    public Cursor selectBeforeTime(final String time) {

        String[] projectionNew = {
                FavoriteEntry._ID,
                FavoriteEntry.COLUMN_NAME_TITLE,
                FavoriteEntry.COLUMN_NAME_TAG,
                FavoriteEntry.COLUMN_NAME_AID,
                FavoriteEntry.COLUMN_NAME_IMGURL,
                FavoriteEntry.COLUMN_NAME_TIME,
                FavoriteEntry.COLUMN_NAME_STATUS,
        };

        String whereCondition = FavoriteEntry.COLUMN_NAME_TIME + " < ?";

        String sortOrder = FavoriteEntry.COLUMN_NAME_TIME + " DESC";

        Cursor cursor = db.query(
                FavoriteEntry.TABLE_NAME,  // The table to query
                projectionNew,               // The columns to return
                whereCondition,             // The columns for the WHERE clause
                new String[]{time},        // The values for the WHERE clause
                null,                        // don't group the rows
                null,                        // don't filter by row groups
                sortOrder,
                "10"
        );

        return cursor;
    }

    /**
     * Returns true when db is null, so a failed open reports every article as not favourited.
     * Otherwise it returns true only when no row has this aid.
     */
    public boolean isNotBeenFavourite(final int aid) {
        if (db == null) {
            DebugLog.i("db is null");
            return true;
        }
        Cursor cursor = db.rawQuery("SELECT * FROM " + FavoriteEntry.TABLE_NAME
                        + " WHERE aid =  '" + aid + "'",
                null
        );

        if (cursor.moveToFirst()) {
            cursor.close();
            return false;
        }

        cursor.close();
        return true;
    }


    /**
     * Deletes every row with this aid, duplicates included; when there is none, nothing changes.
     */
    public void unFavorite(final int aid) {
        String whereAid = FavoriteEntry.COLUMN_NAME_AID + " =  '" + aid + "'";

        db.delete(FavoriteEntry.TABLE_NAME, whereAid, null);
    }

    /**
     * Marks every row with this aid as uploaded (status 1). The aid arrives as the string read
     * from the cursor in uploadFavoriteData and is bound as a parameter.
     */
    public void setStatusByAid(final String aid) {
        ContentValues cv = new ContentValues();

        cv.put(FavoriteEntry.COLUMN_NAME_STATUS, 1);

        String whereAid = FavoriteEntry.COLUMN_NAME_AID + " =? ";

        db.update(FavoriteEntry.TABLE_NAME, cv, whereAid, new String[]{String.valueOf(aid)});
    }

    /**
     * Returns every row with the given status, with no defined order and no limit. The caller owns
     * the cursor and must close it.
     */
    public Cursor selectAll(int status)
    {
        String[] projection = {
                FavoriteEntry._ID,
                FavoriteEntry.COLUMN_NAME_TITLE,
                FavoriteEntry.COLUMN_NAME_TAG,
                FavoriteEntry.COLUMN_NAME_AID,
                FavoriteEntry.COLUMN_NAME_IMGURL,
                FavoriteEntry.COLUMN_NAME_TIME,
                FavoriteEntry.COLUMN_NAME_STATUS,
        };


        return db.query(
                FavoriteEntry.TABLE_NAME,  // The table to query
                projection,               // The columns to return
                FavoriteEntry.COLUMN_NAME_STATUS + " = ?",                                // The columns for the WHERE clause
                new String[]{Integer.toString(status)},                            // The values for the WHERE clause
                null,                     // don't group the rows
                null,                     // don't filter by row groups
                null
        );
    }

    /**
     * Runs off the calling thread. Each row is set to status 1 when the server answers its request,
     * so a failed request leaves the row at 0 and the next call sends it again.
     */
    public void uploadFavoriteData()
    {
        // The query and the loop run on the new thread. The callbacks fire later, whenever each
        // request is answered.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = selectAll(0);
                // The account is read once and shared by every request in this pass.
                final AccountModel account = AccountSP.getInstance(context).getAccount();
                if( cursor.moveToFirst())
                {
                    do
                    {
                        // The aid and time are copied into locals before the request starts, so
                        // the callbacks do not depend on the cursor, which is closed below.
                        final String aid = cursor.getString(cursor.getColumnIndexOrThrow(FavoriteEntry.COLUMN_NAME_AID));
                        String time = cursor.getString(cursor.getColumnIndexOrThrow(FavoriteEntry.COLUMN_NAME_TIME));
                        // One request is sent per row, each started right after the previous one
                        // without waiting for its answer.
                        FavoriteNetwork.getInstance().addFavo(account.mUserId, account.mToken, aid, time, new Callback<JsonObject>() {
                            @Override
                            public void success(JsonObject jsonObject, Response response) {
                                DebugLog.i(jsonObject.get("code").getAsString());
                                // A toast appears for each row that succeeds, so n pending rows
                                // can show n toasts.
                                ToastUtil.showMessage(context,context.getResources().getString(R.string.setting_sync_favor_success));
                                // The row is marked sent for any parsed response, whatever its
                                // code value. Only failure leaves the row at 0.
                                setStatusByAid(aid);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                DebugLog.i(error.toString());
                            }
                        });
                    }while(cursor.moveToNext());
                }
                // Closed after the loop whether or not any rows were found.
                cursor.close();
            }
        }).start();

    }


    /**
     * Column names for the favorite table; _ID comes from BaseColumns.
     */
    public static abstract class FavoriteEntry implements BaseColumns {
        public static final String TABLE_NAME = "favorite";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_TAG = "tag";
        public static final String COLUMN_NAME_AID = "aid";
        public static final String COLUMN_NAME_TIME = "time";
        public static final String COLUMN_NAME_IMGURL = "img_url";
        public static final String COLUMN_NAME_STATUS = "status";
    }
}
