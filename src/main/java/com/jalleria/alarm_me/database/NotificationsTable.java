/*
 * Records which alert types an alarm uses for each notification kind, one row per alarm, kind and
 * alert, with enums stored by name. saveNotifications and the delete methods work on a database
 * the caller supplies and leave it open. getNotifications opens a readable one through the
 * DatabaseTable base class and closes it.
 */
package com.jalleria.alarm_me.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationsTable extends DatabaseTable {
    private static final Logger log = new Logger(NotificationsTable.class);

    public NotificationsTable(AlarmsDbHelper dbHelper) {
        super(dbHelper, "Notifications");
    }

    static void saveNotifications(int alarmId, NotificationKind notificationKind,
            List<AlertType> alertTypes, SQLiteDatabase db) {
        log.logInfo("Saving notifications for: " + notificationKind.name());

        // Each alert is inserted on its own, and an empty list writes nothing. A duplicate in the
        // list, or a row already stored, fails only that insert, which returns -1, and the loop
        // carries on.
        for (AlertType alert : alertTypes) {
            final ContentValues values = new ContentValues();
            values.put(NOTIFICATION_ALARM_ID, alarmId);
            values.put(NOTIFICATION_FOR, notificationKind.name());
            values.put(NOTIFICATION, alert.name());
            db.insert(TABLE_NAME, null, values);
        }

        // The logged count is the list size, not the number of rows actually inserted.
        log.logInfo("Successfully saved notification(s) for: " + notificationKind.name()
                + " (" + alertTypes.size() + ")");
    }

    void deleteNotifications(int alarmId, NotificationKind notificationKind, SQLiteDatabase db) {
        final String idMatch = NOTIFICATION_ALARM_ID + " = ? AND "
                + NOTIFICATION_FOR + " = ?";
        final String[] idMatchArgs = {
                "" + alarmId,
                notificationKind.name()
        };
        log.logLine("Deleting from notification executing query: " + idMatch);
        // Removes all alert types of that kind for the alarm and leaves its other kinds alone.
        db.delete(TABLE_NAME,
                idMatch,
                idMatchArgs);
    }

    static void deleteNotificationsIn(InClause inClause,
            NotificationKind notificationKind, SQLiteDatabase db) {
        // Example: ids [2, 9] and kind K build alarmId in ( ?, ?) AND notification_for = ?, bound
        // to 2, 9 and K.
        final String idMatch = NOTIFICATION_ALARM_ID + " in " + inClause.getClause() + " AND " + NOTIFICATION_FOR + " = ?";
        log.logLine("Deleting from notification executing query: " + idMatch);
        db.delete(TABLE_NAME, idMatch, inClause.withExtraArgs(notificationKind.name()));
    }

    List<AlertType> getNotifications(int alarmId, NotificationKind notificationFor) {
        log.logLine("Getting notification for alarmID: " + alarmId + " for notification:" + notificationFor.name());

        final SQLiteDatabase db = getReadableDb();
        try {
            // alarmId is matched with =, but the kind is matched with LIKE, which ignores ASCII
            // case.
            final String query = "SELECT " + NOTIFICATION + " FROM " + TABLE_NAME + " WHERE "
                    + NOTIFICATION_ALARM_ID + " = ? AND " + NOTIFICATION_FOR + " like ?;";
            log.logLine("Executing query: " + query);
            Cursor c = db.rawQuery(query,
                    new String[] {
                            "" + alarmId, "" + notificationFor.name()
                    });

            try {
                final List<AlertType> types = new ArrayList<>();
                // With no rows, the immutable empty list is returned, so callers must not add to
                // it; a non-empty result is a fresh ArrayList.
                if (c.getCount() <= 0) {
                    return Collections.emptyList();
                }

                c.moveToFirst();
                do {
                    final String notificationName = c.getString(c.getColumnIndex(NOTIFICATION));
                    // A stored name that is not an AlertType constant makes valueOf throw
                    // IllegalArgumentException. The exception propagates after both finally blocks
                    // close the cursor and database.
                    AlertType e = AlertType.valueOf(notificationName);
                    types.add(e);
                } while (c.moveToNext());

                return types;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } finally {
            db.close();
        }
    }

    public static final String TABLE_NAME = "Notifications";
    public static final String NOTIFICATION_FOR = "notification_for";
    public static final String NOTIFICATION_ALARM_ID = "alarmId";
    public static final String NOTIFICATION = "notification";

    /**
     * The key covers kind, alarm and alert, so an alarm can hold many alerts per kind but each
     * only once.
     */
    public static final String CREATE = "CREATE TABLE " + TABLE_NAME + "(" +
            NOTIFICATION_FOR + " TEXT NOT NULL, " +
            NOTIFICATION_ALARM_ID + " INTEGER NOT NULL," +
            NOTIFICATION + " TEXT NOT NULL," +
            "PRIMARY KEY (" + NOTIFICATION_FOR + ", " + NOTIFICATION_ALARM_ID + ", " + NOTIFICATION + " )," +
            "FOREIGN KEY(" + NOTIFICATION_ALARM_ID + ") REFERENCES AlarmsV2(id) " + ")";

    @Override
    protected String getIdColumn() {
        return NOTIFICATION_ALARM_ID;
    }

    public static String createTableSql() {
        return CREATE;
    }

    public static String createTableSqlAlt() {
        return CREATE;
    }

}
