/*
 * Stores dated alarm times in ByDaySchedule, one row per date and time, keyed by alarm id. The
 * static save and delete methods work on a database handed in by the caller, so they run inside
 * whatever transaction that caller holds. getDaySchedules opens and closes its own connection and
 * returns the times sorted earliest first.
 */
package com.jalleria.alarm_me.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.model.ScheduleDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ByDayScheduleTable extends AlarmDetailTable {
    public ByDayScheduleTable(AlarmsDbHelper dbHelper) {
        super(dbHelper, "ByDaySchedule");
    }

    /**
     * Writes one row per date, holding the date text from UserTimeDao.formatDate and the hour,
     * minute and meridiem name. SQLiteDatabase.insert returns -1 instead of throwing, so a row
     * that repeats all five primary key columns is skipped without an error.
     */
    static void saveSchedules(int alarmId, List<ScheduleDate> scheduleDates,
                              SQLiteDatabase writableDb) {
        for (ScheduleDate date : scheduleDates) {
            String formd = UserTimeDao.formatDate(date.getValue());
            final ContentValues values = new ContentValues();
            values.put("alarmId", alarmId);
            values.put("date", formd);
            values.put("hour", date.getTimePeriod().getHour());
            values.put("min", date.getTimePeriod().getMinute());
            values.put("period", date.getTimePeriod().getMeridiem().name());

            writableDb.insert("ByDaySchedule", null, values);
        }
    }

    /**
     * Rows are parsed back through UserTimeDao.parseDate and the inherited readTimePeriod, then
     * sorted by toCalendarTime; an alarm with no rows gives an immutable empty list.
     */
    List<ScheduleDate> getDaySchedules(int alarmId) {
        final SQLiteDatabase db = getReadableDb();
        try {

            final Cursor cursor = queryByAlarmId(alarmId, db);
            try {

                if (cursor.getCount() > 0) {
                    final List<ScheduleDate> schedules = new ArrayList<>();
                    cursor.moveToFirst();
                    do {
                        ScheduleDate.ScheduleDateBuilder builder = new ScheduleDate.ScheduleDateBuilder();
                        builder.setDate(UserTimeDao.parseDate(cursor.getString(cursor.getColumnIndex("date"))));
                        builder.setTimePeriod(readTimePeriod(cursor));
                        schedules.add(builder.build());
                    } while (cursor.moveToNext());

                    Collections.sort(schedules, new Comparator<ScheduleDate>() {
                        @Override
                        public int compare(ScheduleDate lhs, ScheduleDate rhs) {
                            return lhs.toCalendarTime().compareTo(rhs.toCalendarTime());
                        }
                    });
                    return schedules;
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }

        return Collections.emptyList();
    }

    /**
     * Removes the rows of every alarm id in the in-clause, using its placeholder clause and its
     * argument array.
     */
    static void deleteSchedules(InClause inClause, SQLiteDatabase db) {
        db.delete("ByDaySchedule",
                "alarmId in " + inClause.getClause(), inClause.getArgs());
    }

    public static String getCreateSql() {
        return "CREATE TABLE ByDaySchedule(alarmId INTEGER NOT NULL,date TEXT NOT NULL, hour INTEGER NOT NULL,min INTEGER NOT NULL,period TEXT NOT NULL, PRIMARY KEY (alarmId, date, hour, min, period ),FOREIGN KEY(alarmId) REFERENCES AlarmsV2(id) )";
    }

    public static String getCreateSqlAlt() {
        return "CREATE TABLE ByDaySchedule(alarmId INTEGER NOT NULL,date TEXT NOT NULL, hour INTEGER NOT NULL,min INTEGER NOT NULL,period TEXT NOT NULL, PRIMARY KEY (alarmId, date, hour, min, period ),FOREIGN KEY(alarmId) REFERENCES AlarmsV2(id) )";
    }
}
