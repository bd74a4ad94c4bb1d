/*
 * Keeps at most one free-text note per alarm id and notification kind in the Description table, as
 * its primary key requires. saveDescription and the delete methods use the caller's database, so
 * they run inside the caller's transaction. getDescription opens and closes its own readable
 * connection.
 */
package com.jalleria.alarm_me.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.util.Logger;

public class DescriptionTable extends DatabaseTable {

    private static final Logger log = new Logger(DescriptionTable.class);

    public DescriptionTable(AlarmsDbHelper dbHelper) {
        super(dbHelper, "Description");
    }

    /**
     * Uses insert, which returns -1 instead of throwing when a row for this kind and alarm already
     * exists, so callers remove the old row first, as updateAlarm does.
     */
    static void saveDescription(String descri, NotificationKind kind, int aId, SQLiteDatabase db) {
        log.logInfo("Saving description for: " + kind.name());
        final ContentValues values = new ContentValues();

        values.put("description", descri);
        values.put("alarmId", aId);
        values.put("for", kind.name());

        db.insert("Description", null, values);
        log.logInfo("Successfully description media for: " + kind.name());
    }

    /**
     * Returns the first matching note, or null when none is stored; the kind is matched with LIKE
     * on its enum name.
     */
    String getDescription(int alarmId, NotificationKind type) {
        log.logLine("Getting description for alarmID: " + alarmId + " for " + type.name());
        final SQLiteDatabase db = getReadableDb();

        String sql = "SELECT description FROM Description WHERE alarmId = ? AND for like ?;";

        log.logLine("Executing query: " + sql);

        final Cursor cursor = db.rawQuery(sql,
                new String[]{"" + alarmId, "" + type.name()});

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndex("description"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }

        return null;
    }

    //Deletes the description of the given kind for the alarm with the specified ID
    void deleteDescription(int aId, NotificationKind type, SQLiteDatabase db) {
        db.delete("Description", "alarmId = ? AND for = ?",
                new String[]{"" + aId, type.name()});
    }

    /**
     * The argument array must list the ids before the kind name, since the id placeholders come
     * before "for = ?" in the clause.
     */
    public static void deleteDescriptionsFor(InClause deletedAlertIds, NotificationKind type, SQLiteDatabase db) {
        db.delete("Description", "alarmId in " + deletedAlertIds.getClause() + " AND for = ?",
                deletedAlertIds.withExtraArgs(type.name()));
    }

    /**
     * Rows here are identified by alarmId rather than by an id column of their own.
     */
    @Override
    protected String getIdColumn() {
        return "alarmId";
    }

    public static String getCreateSql() {
        return "CREATE TABLE Description(for TEXT NOT NULL, alarmId INTEGER NOT NULL,description TEXT NOT NULL,PRIMARY KEY (for, alarmId ),FOREIGN KEY(alarmId) REFERENCES AlarmsV2(id) )";
    }

    public static String getCreateSqlAlt() {
        return "CREATE TABLE Description(for TEXT NOT NULL, alarmId INTEGER NOT NULL,description TEXT NOT NULL,PRIMARY KEY (for, alarmId ),FOREIGN KEY(alarmId) REFERENCES AlarmsV2(id) )";
    }
}
