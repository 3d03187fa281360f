/*
 * Stores recent search queries in a search_recent table, with the query text and the time in epoch
 * milliseconds when the row was inserted or last refreshed. The constructor opens the database
 * handle inherited from DatabaseAdapter when it is still null, and every method then runs straight
 * against that handle. insert does not check for an existing row, so the same query is stored
 * twice unless isQueryExist is checked first and updateQueryDate is used instead. selectLastItems
 * hands back an open Cursor, which the caller must close.
 */
package com.sohu.health.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.sohu.health.util.DebugLog;

import java.sql.SQLException;
import java.util.Date;

public class SearchRecentDBAdapter extends DatabaseAdapter {

    //表定义
    public static abstract class SearchRecentEntry implements BaseColumns {
        public static final String TABLE_NAME = "search_recent";
        public static final String COLUMN_NAME_QUERY = "query";
        public static final String COLUMN_NAME_TIME = "time";
    }

    public SearchRecentDBAdapter(Context ctx) {
        super(ctx);
        // Opens only when no handle exists yet; a failed open is only printed, so construction
        // still succeeds.
        if (db == null) {
            try {
                open();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    //插入记录
    public void insert(String query) {
        //新建Values对象
        ContentValues cv = new ContentValues();
        //加入数据
        cv.put(SearchRecentEntry.COLUMN_NAME_QUERY, query);
        // Epoch milliseconds, which is what selectLastItems sorts on to put the newest search
        // first.
        cv.put(SearchRecentEntry.COLUMN_NAME_TIME, new Date().getTime());
        //插入记录
        db.insert(SearchRecentEntry.TABLE_NAME, null, cv);
    }

    //查找最后的n条记录，按时间降序
    public Cursor selectLastItems(int item_num) {
        String[] projection = {
                BaseColumns._ID,
                SearchRecentEntry.COLUMN_NAME_QUERY,
                SearchRecentEntry.COLUMN_NAME_TIME,
        };

        String orderBy = SearchRecentEntry.COLUMN_NAME_TIME + " DESC";

        // The limit is passed as text: item_num 5 becomes "5", giving the five newest rows.
        return db.query(
                SearchRecentEntry.TABLE_NAME,
                projection,
                null,
                null,
                null,
                null,
                orderBy,
                Integer.toString(item_num)
        );
    }

    //清空记录
    public void clear() {
        // DELETE with no WHERE removes every row but keeps the table.
        String truncate = "DELETE FROM " + SearchRecentEntry.TABLE_NAME;
        db.execSQL(truncate);
    }

    //删除某条查询记录
    public void deleteQuery(String query){
        String delete="DELETE FROM "+SearchRecentEntry.TABLE_NAME+" WHERE "+SearchRecentEntry.COLUMN_NAME_QUERY+" = ?";
        // The query is bound rather than concatenated, and every row with exactly that text is
        // removed.
        db.execSQL(delete, new Object[]{query});
    }

    //判断查询记录是否已经存在
    public boolean isQueryExist(String query){
        boolean ret = false;
        String[] projection = {
                SearchRecentEntry.COLUMN_NAME_QUERY,
        };

        String selection = SearchRecentEntry.COLUMN_NAME_QUERY + " = ?";

        String[] selectionArgs = {query};

        // Limit "1" because only existence matters; one matching row is enough to answer true.
        Cursor cursor = db.query(
                SearchRecentEntry.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null,
                "1"
        );
        if (cursor.moveToFirst()) {
            DebugLog.i("query exist");
            ret = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return ret;
    }

    //更新查询的时间
    public void updateQueryDate(String query){
        ContentValues values = new ContentValues();
        values.put(SearchRecentEntry.COLUMN_NAME_TIME, new Date().getTime());

        // Refreshes the time on every row whose query matches, so the entry moves back to the top
        // of selectLastItems.
        db.update(
                SearchRecentEntry.TABLE_NAME,
                values,
                SearchRecentEntry.COLUMN_NAME_QUERY + " = ?",
                new String[]{query}
        );
    }
}
