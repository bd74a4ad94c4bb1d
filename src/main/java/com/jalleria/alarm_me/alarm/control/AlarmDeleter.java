/*
 * Removes alarms from AlarmsTable, cancelling their AlarmScheduler entries before the rows are
 * removed.
 */
package com.jalleria.alarm_me.alarm.control;

import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.svc.AlarmScheduler;
import com.jalleria.alarm_me.util.Logger;

public class AlarmDeleter {

    private static final Logger log = new Logger(AlarmDeleter.class);

    private final AlarmsTable alarmStore;
    private final AlarmScheduler scheduler;

    public AlarmDeleter(AlarmsTable alarmStore, AlarmScheduler scheduler) {
        this.alarmStore = alarmStore;
        this.scheduler = scheduler;
    }

    /**
     * A schedule is cancelled only when it exists and is enabled. Any exception is logged and
     * turned into false; if cancelling throws, the row is not deleted.
     */
    public boolean deleteAlarm(Alarm alarm) {
        try {
            if (alarm.getSchedule() != null && alarm.getSchedule().isEnabled()) {
                log.logCrash("There's a scheduled alarm for this alarm that will be deleted..clearing alarm");
                scheduler.cancelAlarmSchedules(alarm.getAlarmId(), alarm.getSchedule());
            }
            alarmStore.deleteAlarm(alarm);
            return true;
        } catch (Exception e) {
            log.logThrowable(e);
            return false;
        }
    }

    /**
     * Cancels every schedule before clearing the table. It always returns true, and exceptions
     * reach the caller.
     */
    public boolean deleteAll() {
        scheduler.cancelAll();
        alarmStore.clearAllAlarms();
        return true;
    }
}
