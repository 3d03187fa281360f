/*
 * Formats dates with SimpleDateFormat patterns and turns message timestamps into a label: "今天" or
 * "昨天" with the time, or the full date and time.
 */
package com.sohu.health.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormat {

	/**
	 * 转换成指定格式的时间字符串
	 * @param DATE_FORMAT 指定的格式，例如："yyyy-MM-dd"或"HH:mm:ss"
	 */
    public static String getDateString(Date date, String DATE_FORMAT) {
        // Each call creates a new formatter with the default locale and time zone.
        SimpleDateFormat myDateFormat = new SimpleDateFormat(DATE_FORMAT);
        return myDateFormat.format(date);
    }

    /**
     * 把毫秒数转换为消息时间
     * @return 如果是当天的消息，则格式为“今天 HH:mm”; 如果是昨天的消息，则格式为“昨天 HH:mm”；
     *        如果是其他日期, 则格式为“yyyy-MM-dd HH:mm”；
     */
    public static String longToTimeString(long time) {
    	Date today = new Date();
        Date thatDay = new Date(time);
        
        String prefixFormat = "yyyy-MM-dd ";
        String dataString = DateFormat.getDateString(thatDay, prefixFormat);
        String timeString = DateFormat.getDateString(thatDay, "HH:mm");
        
        String todayString = DateFormat.getDateString(today, prefixFormat);
        
        long aDay = 24*60*60*1000;
        // Yesterday is found by subtracting 24 hours from now and then comparing calendar-day
        // strings, so the time of day does not matter.
        long yesterdayLong = today.getTime() - aDay;
        String yesterdayString = DateFormat.getDateString(new Date(yesterdayLong), prefixFormat);
        
        if (dataString.equals(todayString)) { //如果日期为今天
            return "今天 " + timeString;
        } else if (dataString.equals(yesterdayString)) { //如果日期为昨天
            return "昨天 " + timeString;
        } else { // 如果为其他日期
            // dataString already ends with a space, so the result reads yyyy-MM-dd HH:mm.
            return dataString + timeString;
        }
    }
}
