/*
 * Turns a past timestamp in milliseconds into a localized relative-time string built from
 * StringIds format resources. Under a day it picks seconds, minutes, or hours with or without
 * minutes from the difference to now. Beyond a day it compares calendar dates: within the same
 * month it gives a day count, otherwise a month-day or year-month-day stamp with time. The single
 * Calendar field is reused for both dates, so one instance must not format on two threads at once.
 */
package com.wiyun.game.support;

import android.content.Context;

import com.wiyun.game.StringIds;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class RelativeTimeFormatter {
    private boolean includeYear;
    private Calendar calendar;
    
    public RelativeTimeFormatter(boolean includeYear) {
        this.includeYear = includeYear;
        calendar = GregorianCalendar.getInstance();
    }
    
    public final String format(final Context context, final long millis) {
        final long nowMillis = System.currentTimeMillis();
        final long diff = nowMillis - millis;
        final String time;
        
        // Any difference of one second or less prints as 1 second, including future timestamps
        // that give a negative difference.
        if (diff <= 1000) { // up to 1 second
            time = String.format(context.getString(StringIds.secondsAgo), 1);
        } else if (diff < 60 * 1000) { // < 1 minute
            time = String.format(context.getString(StringIds.secondsAgo), diff / 1000);
        } else if (diff < 60 * 60 * 1000) { // < 1 hour
            time = String.format(context.getString(StringIds.minutesAgo), diff / (60 * 1000));
        } else if (diff < 24 * 60 * 60 * 1000) { // < 1 day
            final long hours = diff / (60 * 60 * 1000);
            // Example: 5,400,000 ms gives hours 1 and minutes 30 and so uses the hours-and-minutes
            // format; 7,200,000 ms gives 2 and 0 and uses the hours-only format.
            final long minutes = (diff % (60 * 60 * 1000)) / (60 * 1000);
            if (minutes == 0) {
                time = String.format(context.getString(StringIds.hoursAgo), hours);
            } else {
                time = String.format(context.getString(StringIds.hoursMinutesAgo), hours, minutes);
            }
        } else {
            calendar.setTimeInMillis(nowMillis);
            final int nowYear = calendar.get(Calendar.YEAR);
            final int nowMonth = calendar.get(Calendar.MONTH) + 1;
            final int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
            
            // The calendar now holds the target time, so the hour and minute passed to the date
            // formats below are the timestamp's, not the current time's.
            calendar.setTimeInMillis(millis);
            final int year = calendar.get(Calendar.YEAR);
            final int month = calendar.get(Calendar.MONTH) + 1;
            final int day = calendar.get(Calendar.DAY_OF_MONTH);
            
            if (nowYear == year && nowMonth == month) {
                // The count is the day-of-month difference, ignoring the hour: now on the 20th and
                // a timestamp on the 18th give 2.
                time = String.format(context.getString(StringIds.daysAgo), nowDay - day);
            } else if (nowYear == year) {
                // includeYear only selects the Full or Short resource format; the fields passed
                // are the same for both.
                time = String.format(
                        context.getString(includeYear ? StringIds.monthDayTimeFull : StringIds.monthDayTimeShort), 
                        month, day, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            } else {
                time = String.format(
                        context.getString(includeYear ? StringIds.yearMonthDayTimeFull : StringIds.yearMonthDayTimeShort), 
                        year, month, day, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            }
        }
        return time;
    }
}
