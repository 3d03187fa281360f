/*
 * Starts and stops a repeating STEP_SAVE broadcast that AlarmManager sends every ten minutes.
 */
package com.sohu.health.sport;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmTask {
	
	private static final String BC_ACTION = "com.sohu.health.action.STEP_SAVE";
	
	public static void startAlarmTask(Context context) {
		AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(BC_ACTION);
        intent.putExtra("msg", "step");
        // A trigger time of 0 on the RTC clock is already past, so the alarm set below fires at
        // once and then every 600*1000 ms (10 minutes); RTC alarms do not wake a sleeping device.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
          //通知间隔时间10分钟
        mAlarmManager.setRepeating(AlarmManager.RTC,0,600*1000,contentIntent);
	
	}
	
	public static void stopAlarmTask(Context context) {
		AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(BC_ACTION);
        intent.putExtra("msg", "step");
        // Builds a PendingIntent equal to the one used at start (same request code 0 and action;
        // extras are ignored in the match), so cancel finds and removes that alarm.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        mAlarmManager.cancel(contentIntent);
        contentIntent.cancel();
	}

}
