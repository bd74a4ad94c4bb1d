/*
 * Keeps the set of active alarm ids in a one-column table whose primary key is the alarm id.
 * Writes run through TransactionalAction on a writable database with the transaction flag set.
 * Each read opens a readable database and runs a SELECT, then closes both the cursor and the
 * database before returning. addActiveAlarm calls isActive first, so it opens and closes a
 * readable database before it opens the writable one.
 */
package com.jalleria.alarm_me.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.util.Logger;

public class ActiveAlarmTable extends DatabaseTable {

    private static final Logger log = new Logger(ActiveAlarmTable.class);

    public ActiveAlarmTable(AlarmsDbHelper helper) {
        // This name must match the table name written literally in every query below and in
        // getCreateTableSqlVariant.
        super(helper, "AAT_PR6");
    }

    @Override
    protected String getIdColumn() {
        return "aID";
    }

    public void addActiveAlarm(final int alarmId) {
        // Skips ids that are already present, so repeated calls leave one row per alarm and no
        // insert runs into the primary key.
        if (isActive(alarmId)) {
            return;
        }

        new TransactionalAction() {

            @Override
            protected void perform(SQLiteDatabase db) {

                ContentValues values = new ContentValues();

                values.put("aID", alarmId);

                db.insert("AAT_PR6", null, values);
            }

            @Override
            protected void onRollback() {

            }
        }.execute(getWritableDb(), true);
    }

    public void removeActiveAlarm(final int alarmId) {
        new TransactionalAction() {

            @Override
            protected void perform(SQLiteDatabase db) {

                log.logLine("Deleting from active alarm table executing query: " + "aID = ?;");

                // The id is bound as a string parameter; deleting an id that is not present
                // affects no rows.
                db.delete("AAT_PR6", "aID = ?;", new String[]{alarmId + ""});
            }

            @Override
            protected void onRollback() {

            }
        }.execute(getWritableDb(), true);
    }

    public void clearActiveAlarms() {
        new TransactionalAction() {

            @Override
            protected void perform(SQLiteDatabase db) {
                log.logLine("Deleting ALL from active alarm table...");

                db.delete("AAT_PR6", null, null);
            }

            @Override
            protected void onRollback() {

            }
        }.execute(getWritableDb(), true);
    }

    public boolean isActive(int alarmId) {
        SQLiteDatabase db = getReadableDb();

        String sql = "SELECT * FROM AAT_PR6 WHERE aID = ?;";

        log.logLine("Executing query: " + sql);

        Cursor cursor = db.rawQuery(sql, new String[]{alarmId + ""});

        try {
            // Any matching row makes the alarm active, and the primary key allows at most one such
            // row.
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }
    }

    public int countActiveAlarms() {
        SQLiteDatabase db = getReadableDb();

        String sql = "SELECT * FROM AAT_PR6;";

        log.logLine("Executing query: " + sql);

        Cursor cursor = db.rawQuery(sql, null);

        try {
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }
    }

    public int[] getActiveAlarmIds() {
        SQLiteDatabase db = getReadableDb();

        String sql = "SELECT * FROM AAT_PR6;";

        log.logLine("Executing query: " + sql);

        Cursor cursor = db.rawQuery(sql, null);

        try {

            // Returns null, not an empty array, when nothing is active, so callers must check for
            // null or call hasActiveAlarms first.
            if (cursor.getCount() == 0) {
                return null;
            }

            int[] ids = new int[cursor.getCount()];

            int count = 0;
            // The count check above guarantees a first row, and the loop fills ids in the order
            // the cursor returns rows; for example, rows 4 and 9 give {4, 9}.
            cursor.moveToFirst();
            do {
                ids[count++] = cursor.getInt(cursor.getColumnIndex("aID"));
            } while (cursor.moveToNext());
            return ids;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }
    }

    public boolean hasActiveAlarms() {
        return countActiveAlarms() > 0;
    }

    /**
     * Delegates to the variant, so both return the same statement.
     */
    public static String getCreateTableSql() {
        return getCreateTableSqlVariant();
    }

    public static String getCreateTableSqlVariant() {
        return "CREATE TABLE AAT_PR6(" +
                "aID INTEGER PRIMARY KEY" +
                ", FOREIGN KEY(aID) REFERENCES AlarmsV2(id) " +
                ")";
    }
}
