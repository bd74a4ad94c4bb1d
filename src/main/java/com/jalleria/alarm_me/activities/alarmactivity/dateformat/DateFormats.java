/*
 * Static factories that each return a new SimpleDateFormat, so no instance is shared between
 * callers; every factory except longDateFormat uses the device's default locale.
 */
package com.jalleria.alarm_me.activities.alarmactivity.dateformat;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormats {

    public static SimpleDateFormat defaultLocaleDate() {
        return longDateFormat(Locale.getDefault());
    }

    public static SimpleDateFormat longDateFormat(Locale locale) {
        return new SimpleDateFormat("MMMM dd, yyyy", locale);
    }

    public static SimpleDateFormat dateTimeFormat() {
        // The "aaa" marker follows the minutes with no space, while dateTimeSecondsFormat puts a
        // space before it.
        return new SimpleDateFormat("MMMM dd, yyyy hh:mmaaa", Locale.getDefault());
    }

    public static SimpleDateFormat dateTimeSecondsFormat() {
        return new SimpleDateFormat("(EEE) MMMM dd, yyyy hh:mm:ss aaa", Locale.getDefault());
    }

}
