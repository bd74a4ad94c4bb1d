/*
 * Gives the whole minutes by which date1 follows date2, truncated; an equal or earlier date1
 * yields -1.
 */
package com.jalleria.alarm_me.util;

import java.util.Date;

public class DateUtils {

    public static int minutesBetween(Date date1, Date date2) {
        long diff = date1.getTime() - date2.getTime();
        if (diff <= 0) {
            return -1;
        } else {
            return (int) (diff / 60000);
        }
    }

}
