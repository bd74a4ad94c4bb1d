package com.jalleria.alarm_me.database;

import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.util.Logger;

/**
 * @deprecated No longer supported
 */
@Deprecated
public class TextMessageTable {
    private static final Logger logger = new Logger(TextMessageTable.class);
    public static long lastId = 0;

    public static void deleteById(long id, SQLiteDatabase db) {
        // Contact rows referencing this id go first, so no contact row is left pointing at a
        // message that no longer exists.
        SendToContactsTable.deleteByMessageId(id, db);
        int deleted = db.delete(TABLE_NAME, COLUMN_ID + " = " + id, null);
        logger.logPlain(" TextMSG - successfully deleted " + deleted);
    }

    public static final String TABLE_NAME = "TextMessageTable";
    public static final String COLUMN_ID = "COLUMN_ID";
    public static final String COLUMN_MSG = "COLUMN_MSG";
    public static final String COLUMN_MESSAGING_APP = "CMT";

    public static String createTableSql() {
        return "CREATE TABLE " + TABLE_NAME
                + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COLUMN_MSG + " TEXT NOT NULL,"
                + COLUMN_MESSAGING_APP + " TEXT NOT NULL);";
    }

}
