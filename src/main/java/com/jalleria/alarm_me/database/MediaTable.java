/*
 * Stores a media path and volume for each alarm and notification kind, with the kind kept as the
 * enum's name. The insert and delete methods run on a database the caller passes in and leave it
 * open. getMedia opens its own readable database through the DatabaseTable base class and closes
 * it. deleteMediaIn uses an InClause to clear one kind for many alarms at once.
 */
package com.jalleria.alarm_me.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.util.Logger;

public class MediaTable extends DatabaseTable {

    private static final Logger log = new Logger(MediaTable.class);

    public MediaTable(AlarmsDbHelper dbHelper) {
        super(dbHelper, "Media");
    }

    /**
     * The primary key spans all four columns, so an identical record makes insert return -1
     * instead of adding a row. A different path or volume for the same alarm and kind is added as
     * another row.
     */
    static void saveMedia(int alarmId, NotificationKind notificationKind,
            final String path, final int vol, SQLiteDatabase db) {
        log.logInfo("Saving media for: " + notificationKind.name());

        final ContentValues values = new ContentValues();
        values.put(ALARM_ID, alarmId);
        values.put(MEDIA_FOR, notificationKind.name());
        values.put(PATH, path);
        values.put(VOLUME, vol);
        db.insert(TABLE_NAME, null, values);

        log.logInfo("Successfully saved media for: " + notificationKind.name());
    }

    MediaRecord getMedia(int alarmId, NotificationKind notificationKind) {
        final SQLiteDatabase db = getReadableDb();
        try {
            // Both values go through LIKE, so the kind name matches regardless of ASCII case. If
            // several rows match, only the first one the cursor reaches is returned.
            final String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + ALARM_ID + " like ? AND "
                    + MEDIA_FOR + " like ?;";
            log.logLine("Executing query: " + query);
            final Cursor cursor = db.rawQuery(query,
                    new String[] {
                            "" + alarmId, "" + notificationKind.name()
                    });

            try {
                // No row means no media is set for this alarm and kind, so the caller gets null.
                if (cursor.getCount() <= 0) {
                    return null;
                }

                cursor.moveToFirst();
                final String path = cursor.getString(cursor.getColumnIndex(PATH));
                final int vol = cursor.getInt(cursor.getColumnIndex(VOLUME));

                return new MediaRecord(path, vol);
            } finally {
                // The cursor is closed here, before the outer finally closes the database.
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    void deleteMedia(int alarmId, NotificationKind notificationKind, SQLiteDatabase db) {
        final String idMatch =  ALARM_ID + " = ? AND "
                + MEDIA_FOR + " = ?";
        final String[] args = {
                "" + alarmId,
                notificationKind.name()
        };
        // An exact match on both columns removes every path and volume stored for that alarm and
        // kind.
        db.delete(TABLE_NAME, idMatch, args);
    }

    static void deleteMediaIn(InClause inClause,
            NotificationKind notificationKind, SQLiteDatabase db) {
        // Example: ids [3, 5] and kind K give alarmId in ( ?, ?) AND media_for = ?, bound to 3, 5
        // and K. The kind argument comes last to match its placeholder.
        final String idMatch = MediaTable.ALARM_ID + " in " + inClause.getClause()
                + " AND " + MEDIA_FOR + " = ?";
        db.delete(TABLE_NAME, idMatch, inClause.withExtraArgs(notificationKind.name()));
    }

    public static final String TABLE_NAME = "Media";
    public static final String MEDIA_FOR = "media_for";
    public static final String ALARM_ID = "alarmId";
    public static final String PATH = "path";
    public static final String VOLUME = "vol";

    public static final String CREATE = "CREATE TABLE " + TABLE_NAME + "(" +
            MEDIA_FOR + " TEXT NOT NULL, " +
            ALARM_ID + " INTEGER NOT NULL," +
            PATH + " TEXT NOT NULL, " +
            VOLUME + " INTEGER NOT NULL," +
            "PRIMARY KEY (" + MEDIA_FOR + ", " + ALARM_ID + ", " + PATH + ", " + VOLUME + " )," +
            "FOREIGN KEY(" + ALARM_ID + ") REFERENCES AlarmsV2(id) " + ")";

    @Override
    protected String getIdColumn() {
        return ALARM_ID;
    }

    public static String createTableSql() {
        return CREATE;
    }

    public static String createTableSqlAlt() {
        return CREATE;
    }

    /**
     * Immutable result of getMedia; its private constructor means only MediaTable creates one.
     */
    public static class MediaRecord {
        private final String path;
        private final int vol;

        private MediaRecord(String path, int vol) {
            this.path = path;
            this.vol = vol;
        }

        public String getPath() {
            return path;
        }

        public int getVol() {
            return vol;
        }


    }
}
