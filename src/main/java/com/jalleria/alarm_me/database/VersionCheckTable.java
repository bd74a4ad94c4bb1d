package com.jalleria.alarm_me.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.util.Logger;

/**
 * Stores a version number so that we only prompt the user once about it.
 *
 */
public class VersionCheckTable {

    private static final Logger log = new Logger(VersionCheckTable.class);

    public static String versionColumn = "cvc";
    public static String seenColumn = "cisnf";

    /**
     * The table is named NAPUT, the same value as TABLE_NAME below; the two must stay in sync.
     */
    private static final String CREATE_SQL =
            "CREATE TABLE NAPUT(" +
            versionColumn + " INTEGER PRIMARY KEY," +
            // 0 indicates user has NOT seen the version dialog,
            seenColumn + " INTEGER NOT NULL" +
            ")";
    private static final String CREATE_SQL_DUPLICATE =
            "CREATE TABLE NAPUT(" +
            versionColumn + " INTEGER PRIMARY KEY," +
            // 0 indicates user has NOT seen the version dialog,
            seenColumn + " INTEGER NOT NULL" +
            ")";

    public static String getCreateSql() {
        return CREATE_SQL;
    }

    public static String getCreateSqlDuplicate() {
        return CREATE_SQL_DUPLICATE;
    }

    /**
     * The point's to query DB for the VERSION column then if we
     * should show the dialog or not.
     *
     * Assumption/Requirement :: Only 1 row has 1 version number.
     * Each version number is unique, but multiple rows may
     * share the same boolean value (Seen or not seen).
     *
     */
    public static boolean hasSeenVersion(int version, AlarmsDbHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sqlQ = "SELECT * FROM NAPUT WHERE " + versionColumn + " = ?";

        log.logInfo("Executing query..versionCheck: [ " + sqlQ + " ] where version is: " + version);
        Cursor c = db.rawQuery(sqlQ, new String[]{version + ""});
        // The first lookup of a version replaces any stored version with this one, marked unseen,
        // so only the latest version is kept.
        if(c.getCount() <= 0) {
            log.logPlain("No version has been stored yet, so user has not seen this yet...also creating a new row for this");
            c.close();
            db.close();
            // The read database is closed before saveVersion, which opens its own writable
            // database.
            saveVersion(version, false, dbHelper);
            return false;
        } else if(c.getCount() > 1) {
            // versionColumn is the primary key, so more than one row should never match.
            throw new IllegalStateException("DB query returned more than one version!");
        }

        c.moveToFirst();
        try {
            int sawByte = c.getInt(c.getColumnIndex(seenColumn));
            // Any stored value other than 1 counts as not seen.
            return sawByte == 1 ? true : false;
        } finally {
            c.close();
            db.close();
        }

    }

    /** Writes a 1 next to the version number that user has seen */
    public static void markVersionSeen(int version, AlarmsDbHelper dbHelper) {
        ContentValues values = new ContentValues();
        values.put(seenColumn, 1);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            String whereClause = versionColumn + " = ?";
            // Zero rows affected means saveVersion was never called for this version; this is only
            // logged, not reported to the caller.
            int totalRowsAffected = db.update(TABLE_NAME, values, whereClause, new String[]{"" + version});
            boolean isSuccessUpdatingVersion = totalRowsAffected == 1 ? true : false;
            log.logInfo("isSuccessUpdating version " + version + " ?" + isSuccessUpdatingVersion);
        } catch(Exception e) {
            log.logThrowable(e);
        } finally {
            db.close();
        }
    }

    /** Will delete ALL older row for app */
    public static void saveVersion(int version, boolean hasSeen, AlarmsDbHelper dbHelper) {
        log.logPlain("New version to show! : " + version);
        // Clearing first keeps at most one version row, so inserting a repeated version does not
        // hit the primary key.
        clearVersions(dbHelper);

        ContentValues values = new ContentValues();
        values.put(versionColumn, version);
        final int hasSeenBit = hasSeen ? 1 : 0;
        values.put(seenColumn, hasSeenBit);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.insert(TABLE_NAME, null, values);
        } catch(Exception e) {
            log.logThrowable(e);
        } finally {
            db.close();
        }
    }

    private static void clearVersions(AlarmsDbHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            log.logPlain("Deleting all from AppUpdateT");
            db.execSQL("delete from " + TABLE_NAME);
        } finally {
            db.close();
        }
    }

    private static final String TABLE_NAME = "NAPUT";

}
