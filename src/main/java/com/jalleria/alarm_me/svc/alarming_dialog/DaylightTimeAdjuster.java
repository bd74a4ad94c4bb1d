package com.jalleria.alarm_me.svc.alarming_dialog;

import java.util.Date;

/**
 * Keeps a scheduled alarm on its wall-clock time across a daylight saving change.
 */
public class DaylightTimeAdjuster {

    /**
     * The scheduler builds its times with Calendar fields in the default time zone, which already
     * applies the offset in force on the alarm's day, so the time is returned as it is.
     */
    public Date adjustForDst(Date time) {
        // The Date passed in, null included, comes back unchanged.
        return time;
    }
}
