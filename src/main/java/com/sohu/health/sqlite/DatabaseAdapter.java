/*
 * Owns the SQLite database that every adapter shares: a static handle, the schema for six tables,
 * and creation and upgrade through an SQLiteOpenHelper. Subclasses call open() so that the static
 * db is set, then run their queries on it. On first open onCreate builds all six tables, and on an
 * older stored version onUpgrade adds only the tables that version lacks; delAllData empties all
 * six tables but keeps them.
 */
package com.sohu.health.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sohu.health.util.DebugLog;

import java.sql.SQLException;

public class DatabaseAdapter {

    private static final String DATABASE_NAME = "SohuHealth.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open,
     * so a new table needs both an onCreate line and an onUpgrade case.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * Each adapter has its own helper, but only the helper whose getWritableDatabase result is
     * stored in the static db actually serves queries.
     */
    private DatabaseHelper DBHelper;
    protected final Context context;

    /**
     * Like the other CREATE statements it uses IF NOT EXISTS, so onUpgrade can run it again
     * without error; the LONG type name gets NUMERIC affinity in SQLite, so times are stored as
     * integers.
     */
    protected static final String SQL_CREATE_QUESTION_TABLE_ENTRY =
            "CREATE TABLE IF NOT EXISTS question_list ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "question_id TEXT NOT NULL, "
                    + "content TEXT NOT NULL, "
                    + "another TEXT NOT NULL, "
                    + "another_nickname TEXT NOT NULL, "
                    + "another_user_id TEXT NOT NULL, "
                    + "conversation_id TEXT NOT NULL, "
                    + "time_last_replay LONG NOT NULL, "
                    + "type INTEGER NOT NULL, "
                    + "state INTEGER NOT NULL, "
                    + "num_unread INTEGER NOT NULL );";

    /**
     * DELETE without WHERE removes every row but keeps the table and its schema.
     */
    private static final String SQL_DELETE_QUESTION_TABLE_ENTRY =
            "DELETE FROM question_list";

    protected static final String SQL_CREATE_CONVERSATION_TABLE_ENTRY =
            "CREATE TABLE IF NOT EXISTS " + ConversationDBAdapter.ConversationEntry.TABLE_NAME + " ("
                    + ConversationDBAdapter.ConversationEntry._ID + " INTEGER PRIMARY KEY, "
                    + ConversationDBAdapter.ConversationEntry.COLUMN_NAME_CONVERSATION_ID + " TEXT NOT NULL, "
                    + ConversationDBAdapter.ConversationEntry.COLUMN_NAME_AUTHOR_TYPE + " INTEGER NOT NULL, "
                    + ConversationDBAdapter.ConversationEntry.COLUMN_NAME_CREATE_TIME + " LONG NOT NULL, "
                    + ConversationDBAdapter.ConversationEntry.COLUMN_NAME_CONTENT_TYPE + " INTEGER NOT NULL, "
                    + ConversationDBAdapter.ConversationEntry.COLUMN_NAME_CONTENT + " TEXT NOT NULL, "
                    + ConversationDBAdapter.ConversationEntry.COLUMN_NAME_URL + " TEXT NOT NULL, "
                    + ConversationDBAdapter.ConversationEntry.COLUMN_NAME_SEQUENCE + " INTEGER NOT NULL, "
                    + ConversationDBAdapter.ConversationEntry.COLUMN_NAME_SEND_STATUS + " INTEGER NOT NULL );";

    private static final String SQL_DELETE_CONVERSATION_TABLE_ENTRY =
            "DELETE FROM " + ConversationDBAdapter.ConversationEntry.TABLE_NAME;

    /**
     * status defaults to 0 when an insert leaves it out.
     */
    private static final String SQL_CREATE_STEP_TABLE_ENTRY =
            "CREATE TABLE IF NOT EXISTS step ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "time TEXT NOT NULL, "
                    + "count INTEGER NOT NULL, "
                    + "status INTEGER NOT NULL DEFAULT 0);";

    private static final String SQL_DELETE_STEP_TABLE_ENTRY =
            "DELETE FROM step";

    private static final String SQL_CREATE_DAY_TOTAL_TABLE_ENTRY =
            "CREATE TABLE IF NOT EXISTS day_step ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "date TEXT NOT NULL, "
                    + "count INTEGER NOT NULL, "
                    + "exercise_time INTEGER NOT NULL, "
                    + "status INTEGER NOT NULL DEFAULT 0);";

    private static final String SQL_DELETE_DAY_TOTAL_TABLE_ENTRY =
            "DELETE FROM day_step";

    protected static final String SQL_CREATE_FAVORITE_TABLE_ENTRY =
            "CREATE TABLE IF NOT EXISTS favorite ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "title TEXT NOT NULL, "
                    + "tag TEXT NOT NULL, "
                    + "aid INTEGER NOT NULL, "
                    + "img_url TEXT NOT NULL, "
                    + "time TEXT NOT NULL, "
                    + "status INTEGER NOT NULL DEFAULT 0);";

    private static final String SQL_DELETE_FAVORITE_TABLE_ENTRY =
            "DELETE FROM favorite";

    protected static final String SQL_CREATE_SEARCH_RECENT_TABLE_ENTRY =
            "CREATE TABLE IF NOT EXISTS search_recent ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "query TEXT NOT NULL, "
                    + "time LONG NOT NULL );";

    private static final String SQL_DELETE_SEARCH_RECENT_TABLE_ENTRY =
            "DELETE FROM search_recent";

    /**
     * Static, so the handle that open() from any adapter sets serves every adapter.
     */
    protected static SQLiteDatabase db;

    public DatabaseAdapter(Context ctx) {
        // Keeping the application context means an adapter never holds on to an Activity that was
        // passed in.
        context = ctx.getApplicationContext();
        DBHelper = new DatabaseHelper(context);
    }

    /**
     * On the first open getWritableDatabase runs onCreate or onUpgrade as the stored version
     * requires; returning this lets a caller chain a query.
     */
    public DatabaseAdapter open() throws SQLException {
        // An open handle is kept, so closing a later adapter never closes the one in use.
        if (db == null || !db.isOpen()) {
            db = DBHelper.getWritableDatabase();
        }
        return this;
    }

    /**
     * Closes the database only when this adapter's own helper opened it; db then stays set but
     * closed, which open() notices through isOpen and reopens, while the ConversationDBAdapter
     * constructor checks only for null.
     */
    public void close() {
        DBHelper.close();
    }

    /**
     * Uses the shared handle, so any adapter that has been opened can clear every table; the
     * schema and version are unchanged.
     */
    public void delAllData() {
        db.execSQL(SQL_DELETE_STEP_TABLE_ENTRY);
        db.execSQL(SQL_DELETE_DAY_TOTAL_TABLE_ENTRY);
        db.execSQL(SQL_DELETE_FAVORITE_TABLE_ENTRY);
        db.execSQL(SQL_DELETE_QUESTION_TABLE_ENTRY);
        db.execSQL(SQL_DELETE_CONVERSATION_TABLE_ENTRY);
        db.execSQL(SQL_DELETE_SEARCH_RECENT_TABLE_ENTRY);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(SQL_CREATE_STEP_TABLE_ENTRY);
            sqLiteDatabase.execSQL(SQL_CREATE_DAY_TOTAL_TABLE_ENTRY);
            sqLiteDatabase.execSQL(SQL_CREATE_FAVORITE_TABLE_ENTRY);
            sqLiteDatabase.execSQL(SQL_CREATE_QUESTION_TABLE_ENTRY);
            sqLiteDatabase.execSQL(SQL_CREATE_CONVERSATION_TABLE_ENTRY);
            sqLiteDatabase.execSQL(SQL_CREATE_SEARCH_RECENT_TABLE_ENTRY);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DebugLog.i("oldVersion : " + oldVersion);
            // fall through on purpose: each step adds the tables introduced after that version
            switch (oldVersion) {
                // Cases fall through: upgrading from 2 runs cases 2 and 3, adding question_list,
                // conversation and search_recent; from 1 all three cases run, and from 3 only
                // search_recent is added.
                case 1:
                    db.execSQL(SQL_CREATE_FAVORITE_TABLE_ENTRY);
                case 2:
                    db.execSQL(SQL_CREATE_QUESTION_TABLE_ENTRY);
                    db.execSQL(SQL_CREATE_CONVERSATION_TABLE_ENTRY);
                case 3:
                    db.execSQL(SQL_CREATE_SEARCH_RECENT_TABLE_ENTRY);
                    break;
            }
        }
    }
}
