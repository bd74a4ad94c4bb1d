/*
 * Base for tables keyed by an alarmId column. It gives subclasses a shared time-of-day reader, a
 * lookup by alarm and a delete by alarm, and all three work on a database handle that the caller
 * supplies and closes.
 */
package com.jalleria.alarm_me.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.model.TimeOfDay;
import com.jalleria.alarm_me.util.Logger;

public abstract class AlarmDetailTable extends DatabaseTable {

    private static final Logger log = new Logger(AlarmDetailTable.class);

    AlarmDetailTable(AlarmsDbHelper helper, String tableName) {
        super(helper, tableName);
    }

    @Override
    protected String getIdColumn() {
        return "alarmId";
    }

    protected TimeOfDay readTimePeriod(Cursor cursor) {
        TimeOfDay.TimeOfDayBuilder builder = new TimeOfDay.TimeOfDayBuilder();

        builder.setHour(cursor.getInt(cursor.getColumnIndex("hour")));
        builder.setMinute(cursor.getInt(cursor.getColumnIndex("min")));
        // The period text must be a Meridiem constant name, otherwise valueOf throws
        // IllegalArgumentException.
        builder.setMeridiem(TimeOfDay.Meridiem.valueOf(cursor.getString(cursor.getColumnIndex("period"))));

        return builder.build();
    }

    protected Cursor queryByAlarmId(int alarmId, SQLiteDatabase db) {
        String sql = "SELECT * FROM " + getTableName() + " WHERE alarmId = ? ";

        log.logLine("Executing query: " + sql);

        // The returned cursor is still open, and the caller must close both it and the database.
        return db.rawQuery(sql, new String[]{alarmId+""});
    }

    void deleteForAlarm(int alarmId, SQLiteDatabase db) {
        // Uses the caller's handle and opens no transaction of its own, so it runs inside whatever
        // transaction the caller has open.
        db.delete(getTableName(), "alarmId = ?", new String[]{alarmId+""});
    }

}
