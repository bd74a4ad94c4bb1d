/*
 * Dismisses the notification of every alarm listed as active, then clears that list and returns
 * the ids it found.
 */
package com.jalleria.alarm_me.util.notification;

import android.support.v4.app.NotificationManagerCompat;

import com.jalleria.alarm_me.database.ActiveAlarmTable;
import com.jalleria.alarm_me.util.Logger;

public final class NotificationCanceller {
    private static final Logger log = new Logger(NotificationCanceller.class);

    private final ActiveAlarmTable activeAlarmTable;
    private final NotificationManagerCompat notificationManager;

    public NotificationCanceller(final ActiveAlarmTable activeAlarmTable) {
        this.activeAlarmTable = activeAlarmTable;
        notificationManager = NotificationManagerCompat.from(activeAlarmTable.getContext());
    }

    public int[] cancelNotifications() {
        final int[] alarmIds = activeAlarmTable.getActiveAlarmIds();
        // A null or empty list is returned unchanged, without touching notifications or the table.
        if (alarmIds == null || alarmIds.length == 0) {
            return alarmIds;
        }
        try {
            for (final int alarmId : alarmIds) {
                notificationManager.cancel(alarmId);
            }
            // Besides one per alarm id, the fixed notification id 2325 is cancelled too. The table
            // is cleared only after every cancel succeeds, since an exception skips the clear and
            // is only logged.
            notificationManager.cancel(2325);
            activeAlarmTable.clearActiveAlarms();
            return alarmIds;
        } catch (final Exception e) {
            log.logThrowable(e);
        }
        return alarmIds;
    }
}
