/*
 * Defines the schema of a table listing the contacts tied to a text message, each row holding a
 * contact name and phone plus a foreign key to a TextMessageTable row. It also provides a delete
 * by message id, which TextMessageTable.deleteById calls before it removes the message row itself.
 */
package com.jalleria.alarm_me.database;

import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.util.Logger;

/**
 * @deprecated No longer supported
 */
@Deprecated
public class SendToContactsTable {

    private static final Logger logger = new Logger(SendToContactsTable.class);

    static void deleteByMessageId(long id, SQLiteDatabase db) {
        // The numeric id is concatenated straight into the where clause, and the returned count of
        // removed rows is only logged, never returned.
        int deleted = db.delete(TABLE_NAME, COLUMN_TXT_MSG_ID + " = " + id, null);
        logger.logPlain("   !<>Contact - successfully deleted " + deleted);
    }

    public static final String TABLE_NAME = "SendToContactsTable";
    public static final String COLUMN_TXT_MSG_ID = "COLUMN_TXT_MSG_ID";
    public static final String COLUMN_CONTACT_NAME = "COLUMN_CONTACT_NAME";
    public static final String COLUMN_CONTACT_PHONE = "COLUMN_CONTACT_PHONE";

    public static String createTableSql() {
        return "CREATE TABLE " + TABLE_NAME + "("
                + COLUMN_TXT_MSG_ID + " INTEGER NOT NULL,"
                + COLUMN_CONTACT_NAME + " TEXT NOT NULL,"
                + COLUMN_CONTACT_PHONE + " TEXT NOT NULL, "
                + "FOREIGN KEY(" + COLUMN_TXT_MSG_ID + ") REFERENCES "
                + TextMessageTable.TABLE_NAME + "(" + TextMessageTable.COLUMN_ID + "));";
    }
}
