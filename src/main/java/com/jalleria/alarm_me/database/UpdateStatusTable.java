/*
 * Keeps two 0/1 flags and a last-update date string in a single row with id 1. The mark and clear
 * methods each open a writable database, update row 1 so at most one flag is 1, stamp the current
 * date and close the database. The read methods open their own readable database, take the first
 * row and treat a missing date, or one two or more days old, as stale. Stale data clears both
 * flags through clearFlags and makes the read return false.
 */
package com.jalleria.alarm_me.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.util.Logger;

import java.util.Date;

public class UpdateStatusTable {

    private static final Logger logger = new Logger(UpdateStatusTable.class);

    /**
     * Creates row id 1 with both flags 0 and no date; every update targets id 1, so updates change
     * nothing until this row exists.
     */
    public static void insertDefaultRow(SQLiteDatabase db) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_ID, 1);
        contentValues.put(COLUMN_IM6, 0);
        contentValues.put(COLUMN_IM2, 0);
        contentValues.put(COLUMN_LU, (String) null);
        db.insert(TABLE_NAME, null, contentValues);
    }

    /**
     * Sets IM6 and clears IM2 in one update, then stamps the date that the staleness check
     * measures from.
     */
    public static void markFirstFlagSet(AlarmsDbHelper dbHelper) {
        String s = UserTimeDao.currentDateString();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_IM6, 1);
        contentValues.put(COLUMN_IM2, 0);
        contentValues.put(COLUMN_LU, s);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(TABLE_NAME, contentValues, COLUMN_ID + " = 1", null);
        db.close();
    }

    /**
     * Mirror of markFirstFlagSet: IM2 becomes 1 and IM6 becomes 0.
     */
    public static void markSecondFlagSet(AlarmsDbHelper dbHelper) {
        String s = UserTimeDao.currentDateString();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_IM6, 0);
        contentValues.put(COLUMN_IM2, 1);
        contentValues.put(COLUMN_LU, s);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(TABLE_NAME, contentValues, COLUMN_ID + " = 1", null);
        db.close();
    }

    /**
     * Also stamps a fresh date, so after a stale read the next check sees current data with both
     * flags 0.
     */
    public static void clearFlags(AlarmsDbHelper dbHelper) {
        String s = UserTimeDao.currentDateString();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_IM6, 0);
        contentValues.put(COLUMN_IM2, 0);
        contentValues.put(COLUMN_LU, s);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(TABLE_NAME, contentValues, COLUMN_ID + " = 1", null);
        db.close();
    }

    public static boolean isFirstFlagSet(AlarmsDbHelper dbHelper) {
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        Cursor query = readableDatabase.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        boolean staleData = false, value = false;
        if (query.getCount() >= 0) {
            query.moveToFirst();

            // A null date, as left by insertDefaultRow, is treated as stale right away.
            String str = query.getString(query.getColumnIndex(COLUMN_LU));
            if (str == null) {
                staleData = true;
            } else {
                staleData = isStale(str);
            }
            int z = query.getInt(query.getColumnIndex(COLUMN_IM6));
            value = z == 1;
        } else {
            logger.logThrowable(new RuntimeException("sub - non existing instance of data"));
        }
        query.close();
        readableDatabase.close();
        // The cursor and read database are closed above before clearFlags opens its own writable
        // database. On stale data false is returned whatever the stored flag held.
        if (staleData) {
            clearFlags(dbHelper);
        } else {
            return value;
        }
        return false;
    }

    /**
     * Same steps as isFirstFlagSet, but it reads the IM2 flag.
     */
    public static boolean isSecondFlagSet(AlarmsDbHelper dbHelper) {
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        Cursor query = readableDatabase.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        boolean staleData = false, value = false;
        if (query.getCount() >= 0) {
            query.moveToFirst();
            String str = query.getString(query.getColumnIndex(COLUMN_LU));
            if (str == null) {
                staleData = true;
            } else {
                staleData = isStale(str);
            }
            int z = query.getInt(query.getColumnIndex(COLUMN_IM2));
            value = z == 1;
        } else {
            logger.logThrowable(new RuntimeException("sub - non existing instance of data"));
        }
        query.close();
        readableDatabase.close();
        if (staleData) {
            clearFlags(dbHelper);
        } else {
            return value;
        }
        return false;
    }


    /**
     * Stale when daysBetween(now, parsed date) is 2 or more; for example, a result of 1 keeps the
     * flags and a result of 2 clears them.
     */
    private static boolean isStale(String string) {
        if (string == null) return true;
        Date parse = UserTimeDao.parseDate(string);
        int days = UserTimeDao.daysBetween(UserTimeDao.now(), parse);
        return days >= 2;
    }

    public static final String TABLE_NAME = "ptable";
    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_IM6 = "cIM6";
    public static final String COLUMN_IM2 = "cIM2";
    public static final String COLUMN_LU = "cLU";

    /**
     * LU is the only nullable column here, which lets the default row leave it empty.
     */
    public static String createTableSql() {
        return "CREATE TABLE " + TABLE_NAME + "("
                + COLUMN_ID + " INTEGER NOT NULL,"
                + COLUMN_IM6 + " INTEGER NOT NULL,"
                + COLUMN_IM2 + " INTEGER NOT NULL,"
                + COLUMN_LU + " TEXT);";
    }

}
