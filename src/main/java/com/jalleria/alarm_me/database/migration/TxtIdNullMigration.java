/*
 * For each row in Alarms whose txt_msg_enabled is 0, deletes the linked text message through
 * TextMessageTable when txt_id is set, then writes NULL into that alarm's txt_id. Rows with text
 * messages enabled are not touched, and each alarm is updated by its own id.
 */
package com.jalleria.alarm_me.database.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.database.TextMessageTable;
import com.jalleria.alarm_me.util.Logger;

public class TxtIdNullMigration {

	private static final Logger log = new Logger(TxtIdNullMigration.class);
	
	public static void run(SQLiteDatabase db) {
		nullifyTxtIds(db);
	}
	
	private static void nullifyTxtIds(SQLiteDatabase db) {
		String[] cols = new String[] { "id",  "txt_msg_enabled", "txt_id" };
		String[] noTextValues = new String[] { "0" };
		Cursor cursor = null;
		try {
			cursor = db.query("Alarms", cols, "txt_msg_enabled = ?", noTextValues, null, null, null);
			
			if (cursor.getCount() <= 0) {
				log.logCrash("Running alter to null script....update count:0");
				return;
			}
			
			cursor.moveToFirst();		
			do {
				int alarmId = cursor.getInt(cursor.getColumnIndex("id"));
				Long txtId = null;
				// getLong cannot signal a NULL column, so isNull decides whether there is a
				// message to delete.
				if (cursor.isNull(cursor.getColumnIndex("txt_id"))) {
					txtId = null;
				} else {
					txtId = Long.valueOf(cursor.getLong(cursor.getColumnIndex("txt_id")));
				}
				
				if (txtId != null) {
					TextMessageTable.deleteById(txtId.longValue(), db);
				}
				
				ContentValues values = new ContentValues();
				values.putNull("txt_id");
				
				long numUpdated = db.update("Alarms", values, "id = " + alarmId, null);
				log.logCrash("Running alter to null script....able to update:"+(numUpdated > 0));
			} while (cursor.moveToNext());
			
			
			// This count is the number of rows matched by the query, not the number of successful
			// updates.
			log.logCrash("Running alter to null script....able to update count:"+cursor.getCount());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}	
}
