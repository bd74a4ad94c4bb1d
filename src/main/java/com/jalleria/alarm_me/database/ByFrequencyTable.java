/*
 * Stores weekly repeat times in ByFrequency, one row per weekday and time for an alarm. The static
 * save and delete methods work on a database supplied by the caller. getFrequencies opens its own
 * connection, rebuilds Frequency values from the rows and sorts them by their natural order.
 */
package com.jalleria.alarm_me.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings;
import com.jalleria.alarm_me.model.Frequency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ByFrequencyTable extends AlarmDetailTable {

    public ByFrequencyTable(AlarmsDbHelper dbHelper) {
        super(dbHelper, "ByFrequency");
    }

    /**
     * Stores the weekday constant name in forEvery, along with the hour, minute and meridiem name.
     * insert returns -1 on failure rather than throwing, so a repeat of an existing weekday and
     * time for the alarm is not stored twice.
     */
    static void saveFrequencies(int alarmId, List<Frequency> freqs, SQLiteDatabase writableDb) {
        for (Frequency freq : freqs) {
            final ContentValues values = new ContentValues();
            values.put("alarmId", alarmId);
            values.put("forEvery", freq.getValue().name());
            values.put("hour", freq.getTimePeriod().getHour());
            values.put("min", freq.getTimePeriod().getMinute());
            values.put("period", freq.getTimePeriod().getMeridiem().name());

            writableDb.insert("ByFrequency", null, values);
        }
    }

    List<Frequency> getFrequencies(int alarmId) {
        final SQLiteDatabase db = getReadableDb();
        try {
            final Cursor cursor = queryByAlarmId(alarmId, db);
            try {
                if (cursor.getCount() > 0) {
                    final List<Frequency> frequencies = new ArrayList<>();
                    cursor.moveToFirst();
                    do {
                        Frequency.FrequencyBuilder builder = new Frequency.FrequencyBuilder();
                        // forEvery must hold an AlarmSettings.Weekday constant name, as
                        // saveFrequencies writes it; any other text makes valueOf throw.
                        builder.setDay(AlarmSettings.Weekday.valueOf(cursor.getString(cursor.getColumnIndex("forEvery"))));
                        builder.setTimePeriod(readTimePeriod(cursor));
                        frequencies.add(builder.build());
                    } while (cursor.moveToNext());

                    Collections.sort(frequencies, new Comparator<Frequency>() {
                        @Override
                        public int compare(Frequency lhs, Frequency rhs) {
                            return lhs.compareTo(rhs);
                        }
                    });
                    return frequencies;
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
     * Deletes the rows of all alarm ids in the in-clause.
     */
    static void deleteFrequencies(InClause inClause, SQLiteDatabase writableDb) {
        writableDb.delete("ByFrequency",
                "alarmId in " + inClause.getClause(), inClause.getArgs());
    }

    public static String getCreateSql() {
        return "CREATE TABLE ByFrequency(alarmId INTEGER NOT NULL,forEvery TEXT NOT NULL, hour INTEGER NOT NULL,min INTEGER NOT NULL,period TEXT NOT NULL, PRIMARY KEY (alarmId, forEvery, hour, min, period ),FOREIGN KEY(alarmId) REFERENCES AlarmsV2(id) )";
    }

    public static String getCreateSqlAlt() {
        return "CREATE TABLE ByFrequency(alarmId INTEGER NOT NULL,forEvery TEXT NOT NULL, hour INTEGER NOT NULL,min INTEGER NOT NULL,period TEXT NOT NULL, PRIMARY KEY (alarmId, forEvery, hour, min, period ),FOREIGN KEY(alarmId) REFERENCES AlarmsV2(id) )";
    }
}
