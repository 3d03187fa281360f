/*
 * Keeps step counts per time slot in the step table, keyed by a "yyyy-MM-dd HH:mm" string, with
 * status 0 for counts not yet uploaded and 1 for counts the server already holds. Local counting
 * adds into a slot through addByTime, which always resets that slot to status 0. upLoad sends
 * every status-0 row and, on a success code, marks a row 1 through updateStatusByTime only if its
 * count has not changed since it was read. restoreDataFromNetwork fetches yesterday through
 * tomorrow, drops synced rows from yesterday on, and adds each server slot back through
 * addInitStep, which rounds minutes into ten-minute slots. Times are compared as strings, which
 * matches time order only because the format is fixed-width and zero-padded.
 */
package com.sohu.health.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sohu.health.R;
import com.sohu.health.base.ErrorCode;
import com.sohu.health.model.AccountModel;
import com.sohu.health.network.InvalidHandler;
import com.sohu.health.network.SportNetwork;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.ToastUtil;

import java.sql.SQLException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StepDBAdapter extends DatabaseAdapter {

    //表定义
    public static abstract class StepEntry implements BaseColumns {
        public static final String TABLE_NAME = "step";
        public static final String COLUMN_NAME_STEP_TIME = "time";
        public static final String COLUMN_NAME_STEP_COUNT = "count";
        public static final String COLUMN_NAME_STEP_STATUS = "status";
    }

    /**
     * Two-digit hour labels 00 to 23 and, below, the six ten-minute labels, in the same form as
     * the HH and mm parts of the stored time strings.
     */
    public static String[] hours = {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11",
            "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
    public static String[] tenMinutes = {"00", "10", "20", "30", "40", "50"};

    public StepDBAdapter(Context ctx) {
        super(ctx);
        //如果db还没初始化
        if (db == null) {
            try {
                open();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    //插入时间分段:原始记录
    public long insert(String time, int count, int status) {
        //新建Values对象
        ContentValues cv = new ContentValues();
        //加入数据
        cv.put(StepEntry.COLUMN_NAME_STEP_TIME, time);
        cv.put(StepEntry.COLUMN_NAME_STEP_COUNT, count);
        cv.put(StepEntry.COLUMN_NAME_STEP_STATUS, status);
        //插入数据
        return db.insert(StepEntry.TABLE_NAME, null, cv);
    }

    //按时间查找时间分段
    public Cursor selectByTime(String time) {
        // Exact match on the time string; the caller owns and must close the returned Cursor.
        return db.rawQuery("SELECT * FROM " + StepEntry.TABLE_NAME
                + " WHERE " + StepEntry.COLUMN_NAME_STEP_TIME + " = ?", new String[]{time});
    }

    //按时间查找之前
    public Cursor selectBeforeTime(String time, int status) {
        // The time is bound and compared as text, and the status is concatenated as an integer; a
        // zero-padded time string sorts before any later one.
        return db.rawQuery("SELECT * FROM " + StepEntry.TABLE_NAME
                + " WHERE " + StepEntry.COLUMN_NAME_STEP_TIME + " < ? AND "+StepEntry.COLUMN_NAME_STEP_STATUS+" = "+status, new String[]{time});
    }


    public Cursor selectBetweenTime(String startTime, String endTime) {
        // Both bounds are exclusive, so rows stamped exactly at startTime or endTime are left out.
        return db.rawQuery("SELECT * FROM " + StepEntry.TABLE_NAME
                + " WHERE " + StepEntry.COLUMN_NAME_STEP_TIME + " > ? AND "+StepEntry.COLUMN_NAME_STEP_TIME+" < ?", new String[]{startTime, endTime});
    }

    //按日期查找详细时间
    public Cursor selectByDate(String date) {
        // Prefix match: a "yyyy-MM-dd" date followed by % matches every slot stored for that day.
        return db.rawQuery("SELECT * FROM " + StepEntry.TABLE_NAME
                + " WHERE " + StepEntry.COLUMN_NAME_STEP_TIME + " LIKE ?", new String[]{date + "%"});
    }

    //按日期总计
    public int totalStepsByDate(String date) {
        // Sums the count column over the day's rows, and an empty result gives 0; the cursor is
        // closed on both branches.
        Cursor cursor = selectByDate(date);
        int stepCount = 0;
        //解析结果
        if (cursor.moveToFirst()) {
            do {
                //获取步数
                int count = cursor.getInt(cursor.getColumnIndexOrThrow(StepEntry.COLUMN_NAME_STEP_COUNT));
                stepCount += count;
            } while (cursor.moveToNext());
            cursor.close();
        } else {
            cursor.close();
            return 0;
        }
        return stepCount;
    }

    //累加某时段数据
    public long addByTime(String time, int count) {
        //先查询是否已存在
        Cursor cursor = selectByTime(time);
        //如果存在
        if (cursor.moveToFirst()) {
            // An existing slot gets the sum and is forced back to status 0, so the new total is
            // sent by the next upLoad. This branch returns the number of updated rows, while the
            // insert branch returns the new row id, or -1 if the insert fails.
            int preCount = cursor.getInt(cursor.getColumnIndexOrThrow(StepEntry.COLUMN_NAME_STEP_COUNT));
            cursor.close();
            DebugLog.i("update: " + preCount);
            return updateByTime(time, preCount + count, 0);
        } else {
            cursor.close();
            DebugLog.i("insert: " + count);
            return insert(time, count, 0);
        }
    }

    /**
     * Changes only the status and leaves the count as it is, and only while the slot still holds
     * the given count. The upload callback uses this to mark rows as synced; a slot that grew while
     * the upload was pending keeps status 0.
     */
    public int updateStatusByTime(String time, int status, String count) {
        ContentValues cv = new ContentValues();
        cv.put(StepEntry.COLUMN_NAME_STEP_STATUS, status);
        // Matching on the count as well means a slot that grew after the upload read it is not
        // touched and keeps status 0.
        String timeFilter = StepEntry.COLUMN_NAME_STEP_TIME + "=? AND " + StepEntry.COLUMN_NAME_STEP_COUNT + "=?";
        return db.update(StepEntry.TABLE_NAME, cv, timeFilter, new String[]{time, count});
    }

    //更新数据
    public int updateByTime(String time, int count, int status) {
        DebugLog.d("update count: "+count);
        ContentValues cv = new ContentValues();
        // Overwrites both count and status on every row with this time, and returns how many rows
        // changed.
        cv.put(StepEntry.COLUMN_NAME_STEP_COUNT, count);
        cv.put(StepEntry.COLUMN_NAME_STEP_STATUS, status);
        String timeFilter = StepEntry.COLUMN_NAME_STEP_TIME + "=?";
        return db.update(StepEntry.TABLE_NAME, cv, timeFilter, new String[]{time});
    }

    //从网络同步初始数据
    public long addInitStep(String time, int count) {
        //归入的十分钟时段
        String tenMinTime;
        //分钟个位小于5时，归入本时段
        if (Integer.valueOf(time.substring(time.length() - 1)) < 5) {
            // A last minute digit of 0 to 4 rounds down by replacing the final character, so 14:13
            // becomes 14:10. A digit of 5 to 9 takes the else branch, where adding five minutes
            // through Date arithmetic carries over hours and days, so 23:58 gives 00:03 of the
            // next day and then the slot 00:00.
            tenMinTime = time.replaceAll(".$", "0");
        } else {
            //否则取该时间加5分钟所在的时段
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // 1000 * 300 ms is 5 minutes, so 14:17 gives 14:22 and then the slot 14:20.
            tenMinTime = format.format(format.parse(time, new ParsePosition(0)).getTime() + 1000 * 300).replaceAll(".$", "0");
        }
        // Checks whether the rounded slot already holds a count, from local steps or from an
        // earlier server slot in this restore.
        Cursor cursor = selectByTime(tenMinTime);
        if (cursor.moveToFirst()) {
            int preCount = cursor.getInt(cursor.getColumnIndexOrThrow(StepEntry.COLUMN_NAME_STEP_COUNT));
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(StepEntry.COLUMN_NAME_STEP_STATUS));
            cursor.close();
            DebugLog.i("Update "+tenMinTime+ " : " + count + preCount);
            // The slot keeps its status: a slot with unsynced local steps stays 0, so upLoad sends
            // it with the restored steps, while restored steps alone keep status 1 and stay out of
            // upLoad, which only selects status 0.
            return updateByTime(tenMinTime,count + preCount, status );
        } else {
            cursor.close();
            DebugLog.i("Insert" + tenMinTime+" : " +count);
            // A slot filled only from the server starts at status 1, so upLoad does not send it
            // back.
            return insert(tenMinTime, count, 1);
        }

    }

    //网络上传
    public void upLoad() {
        //获取当前时间戳
        Date nowDate = new Date();
        //时间：当前时间加24小时
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // 1000 * 60 * 60 * 24 is 86,400,000 ms, or one day, which still fits in an int. Taking
        // "now plus one day" as the bound includes every unsynced row up to a day ahead.
        String endTime = format.format(nowDate.getTime() + 1000 * 60 * 60 * 24);
        //查找该时间之前所有未同步的数据
        final Cursor cursor = selectBeforeTime(endTime, 0);
        // Builds an object that maps each time string to its count, which is the form sent to the
        // server.
        JsonObject jsonData = new JsonObject();
        //解析结果，生成上传用的jsonData
        if (cursor.moveToFirst()) {
            do {
                //获取时间和步数
                String time = cursor.getString(cursor.getColumnIndexOrThrow(StepEntry.COLUMN_NAME_STEP_TIME));
                int count = cursor.getInt(cursor.getColumnIndexOrThrow(StepEntry.COLUMN_NAME_STEP_COUNT));

                DebugLog.i(time + ":" + count);
                jsonData.addProperty(time, count);
            } while (cursor.moveToNext());
            DebugLog.i(jsonData.toString());
        } else {
            // Nothing unsynced: the cursor is closed and no request is made.
            cursor.close();
            Log.i("StepDBAdapter", "No data to be uploaded");
            return;
        }

        // The stored account supplies the user id and token for the request.
        AccountSP accountSP = AccountSP.getInstance(context);
        AccountModel accountModel = accountSP.getAccount();

        // The cursor stays open through the asynchronous call, so the callback can walk the same
        // rows again to mark them as synced.
        SportNetwork.getInstance().upData(accountModel.mUserId, accountModel.mToken, jsonData, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                DebugLog.i(jsonObject.toString());

                // A non-success code leaves every row at status 0 for the next upload and passes
                // the response to InvalidHandler.
                if (jsonObject.get("code").getAsInt() != ErrorCode.CODE_SUCCESS){
                    cursor.close();
                    InvalidHandler.invalidDeal(context, jsonObject);
                    return ;
                }

                //将同步过的数据status设为1
                if (cursor.moveToFirst()) {
                    do {
                        //获取时间
                        String time = cursor.getString(cursor.getColumnIndexOrThrow(StepEntry.COLUMN_NAME_STEP_TIME));
                        //计数未变的设为1
                        updateStatusByTime(time, 1, cursor.getString(cursor.getColumnIndexOrThrow(StepEntry.COLUMN_NAME_STEP_COUNT)));
                    } while (cursor.moveToNext());
                    cursor.close();
                    // The success toast is shown only after the rows have been marked.
                    ToastUtil.showMessage(context, context.getResources().getString(R.string.setting_sync_sport_success));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                DebugLog.e(error.toString());
                // On a network failure the cursor is only closed, and the rows stay at status 0,
                // so they are sent again next time.
                cursor.close();
            }
        });
    }

    //从网络同步数据，每次同步昨天到明天的
    public void restoreDataFromNetwork() {
        //当前时间
        Date date = new Date();
        //日历
        Calendar calendar = new GregorianCalendar();
        // The calendar starts at now, goes back one day for fromTime and then forward two for
        // toTime. If today is the 10th, for example, the range runs from the 9th to the 11th.
        calendar.setTime(date);
        //前一天
        calendar.add(calendar.DATE, -1);
        date = calendar.getTime();
        //格式
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        //起始日期
        String fromTime = df.format(date);

        //后一天
        calendar.add(calendar.DATE, 2);
        date = calendar.getTime();
        String toTime = df.format(date);

        AccountSP accountSP = AccountSP.getInstance(context);
        AccountModel accountModel = accountSP.getAccount();

        SportNetwork.getInstance().getData(accountModel.mUserId, accountModel.mToken, fromTime, toTime, "0", new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                // On a non-success code the local table is not touched.
                if (jsonObject.get("code").getAsInt() != ErrorCode.CODE_SUCCESS){
                    InvalidHandler.invalidDeal(context, jsonObject);
                    return;
                }
                // The data object maps server time strings to step counts.
                JsonObject data = jsonObject.get("data").getAsJsonObject();
                DebugLog.i(data.toString());
                // Synced slots of these days are on the server, which sends them again below.
                db.delete(StepEntry.TABLE_NAME, StepEntry.COLUMN_NAME_STEP_TIME + " >= ? AND "
                        + StepEntry.COLUMN_NAME_STEP_STATUS + " = 1", new String[]{fromTime});
                // The delete just above takes the bare date as its lower bound; "yyyy-MM-dd" sorts
                // before every "yyyy-MM-dd HH:mm" of that day, so synced slots from yesterday
                // onward are removed with no upper bound. Status-0 rows are kept, so unsent local
                // steps survive the restore.
                for (Map.Entry<String, JsonElement> item : data.entrySet()) {
                    String time = item.getKey();
                    int count = data.get(time).getAsInt();
                    // Each server slot is re-bucketed and added to any count already stored for
                    // that slot: unsynced local steps, or another server slot of the same bucket.
                    addInitStep(time, count);
                    DebugLog.i("ITEM: " + time + "  " + count);
                }
            }

            // Failures are ignored and the local table keeps its current rows.
            @Override
            public void failure(RetrofitError error) {

            }
        });
    }
}
