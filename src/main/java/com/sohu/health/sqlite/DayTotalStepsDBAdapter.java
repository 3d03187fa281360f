/*
 * Saves step totals per day in the day_step table, keyed by a yyyy-MM-dd date string.
 * saveTodayTotal and saveTotalByDate first probe with selectByDate and then call updateByDate or
 * insert, so going through them keeps one row per date. restoreDataFromNetwork fetches about the
 * last month of daily totals for the stored account and feeds each day through saveTotalByDate, so
 * server values overwrite local counts for the same date. The inherited db handle is opened in the
 * constructor.
 */
package com.sohu.health.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.gson.JsonObject;
import com.sohu.health.base.ErrorCode;
import com.sohu.health.model.AccountModel;
import com.sohu.health.network.InvalidHandler;
import com.sohu.health.network.SportNetwork;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.util.DebugLog;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DayTotalStepsDBAdapter extends DatabaseAdapter {

    /**
     * Opens the inherited database only while db is still null; an SQLException from open is
     * printed and not rethrown.
     */
    public DayTotalStepsDBAdapter(Context ctx) {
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
     * Returns the new row id from SQLiteDatabase.insert, or -1 on failure. It does not check for
     * an existing row with the same date; the save methods do that check before calling it.
     */
    public long insert(String date,
                       int count,
                       int exerciseTime,
                       int status) {

        ContentValues cv = new ContentValues();

        cv.put(DayTotalEntry.COLUMN_NAME_DAYTOTAL_DATE, date);
        cv.put(DayTotalEntry.COLUMN_NAME_DAYTOTAL_COUNT, count);
        cv.put(DayTotalEntry.COLUMN_NAME_DAYTOTAL_STATUS, status);
        cv.put(DayTotalEntry.COLUMN_NAME_DAYTOTAL_EXERCISE_TIME, exerciseTime);

        return db.insert(DayTotalEntry.TABLE_NAME, null, cv);
    }

    /**
     * The date is bound as a parameter and must match the stored text exactly, so it has to use
     * the same zero-padded yyyy-MM-dd form.
     */
    public Cursor selectByDate(String date) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + DayTotalEntry.TABLE_NAME
                        + " WHERE date = ?",

                new String[]{String.valueOf(date)});
        return cursor;
    }

    /**
     * Both bounds are exclusive. With zero-padded yyyy-MM-dd strings, text order matches date
     * order, so passing the day before the first wanted day and the day after the last one selects
     * that whole range.
     */
    public Cursor selectBetweenDate(String startDate, String endDate) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + DayTotalEntry.TABLE_NAME
                        + " WHERE date > ? AND date < ?",
                new String[]{String.valueOf(startDate), String.valueOf(endDate)});
        return cursor;
    }

    /**
     * Resets status together with the count and leaves exercise_time as it is. Returns the number
     * of rows changed, which is 0 when no row has that date.
     */
    public int updateByDate(String date, int count, int status) {

        ContentValues cv = new ContentValues();

        cv.put(DayTotalEntry.COLUMN_NAME_DAYTOTAL_COUNT, count);
        cv.put(DayTotalEntry.COLUMN_NAME_DAYTOTAL_STATUS, status);

        String whereTime = DayTotalEntry.COLUMN_NAME_DAYTOTAL_DATE + "=?";

        return db.update(DayTotalEntry.TABLE_NAME, cv, whereTime, new String[]{String.valueOf(date)});
    }

    /**
     * The return value depends on the branch: the number of updated rows when today already
     * exists, otherwise the new row id from insert. Today is taken in the default time zone used
     * by SimpleDateFormat.
     */
    public long saveTodayTotal(int count) {

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = df.format(new Date());

        Cursor todayCursor = selectByDate(currentDate);
        // Only whether a row exists is used, so the cursor is closed before writing in both
        // branches.
        if (todayCursor.moveToFirst())  // today is record in sqlite, update
        {
            todayCursor.close();
            return updateByDate(currentDate, count, 0);
        } else // today is not record in sqlite, insert
        {
            todayCursor.close();
            return insert(currentDate, count, 0, 0);
        }
    }

    /**
     * Same update-or-insert as saveTodayTotal, but for any date. Status is reset to 0 either way,
     * and a newly inserted row gets exercise time 0.
     */
    public long saveTotalByDate(String date, int count) {
        Cursor cursor = selectByDate(date);
        if (cursor.moveToFirst())  // have record in sqlite, update
        {
            cursor.close();
            return updateByDate(date, count, 0);
        } else // not record in sqlite, insert
        {
            cursor.close();
            return insert(date, count, 0, 0);
        }
    }

    public void restoreDataFromNetwork()
    {

        Date today = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(today);
        // Worked range: on day D, fromDate is D-30. The add of 31 below moves the same calendar on
        // to D+1 for toDate.
        calendar.add(Calendar.DATE, -30);
        Date beforeMonth = calendar.getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        String fromDate = df.format(beforeMonth);

        calendar.add(Calendar.DATE, 31);
        Date endDate = calendar.getTime();
        String toDate = df.format(endDate);

        AccountModel accountModel = AccountSP.getInstance(context).getAccount();

        // 查询最近30天该用户所走的步数
        SportNetwork.getInstance().getData(accountModel.mUserId, accountModel.mToken, fromDate, toDate, "1", new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                // When the code is not success, the reply is handed to InvalidHandler and nothing
                // is stored.
                if (jsonObject.get("code").getAsInt() != ErrorCode.CODE_SUCCESS) {
                    InvalidHandler.invalidDeal(context, jsonObject);
                } else {
                    // data maps date strings to counts. Each entry goes through saveTotalByDate,
                    // which overwrites any local total for that day.
                    JsonObject dataJson = jsonObject.get("data").getAsJsonObject();
                    Iterator it = dataJson.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Integer> item = (Map.Entry<String, Integer>) it.next();
                        String time = item.getKey();
                        // The count is read back from dataJson by key with getAsInt rather than
                        // taken from the entry value.
                        int count = dataJson.get(time).getAsInt();
                        saveTotalByDate(time, count);
                        DebugLog.i("Receive Total: " + time + "  " + count + "\n");

                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    public static abstract class DayTotalEntry implements BaseColumns {
        public static final String TABLE_NAME = "day_step";
        public static final String COLUMN_NAME_DAYTOTAL_DATE = "date";
        public static final String COLUMN_NAME_DAYTOTAL_COUNT = "count";
        public static final String COLUMN_NAME_DAYTOTAL_STATUS = "status";
        public static final String COLUMN_NAME_DAYTOTAL_EXERCISE_TIME = "exercise_time";

    }
}
