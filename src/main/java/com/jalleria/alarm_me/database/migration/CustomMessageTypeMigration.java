/*
 * Static helper that adds the CMT text column to TextMessageTable, defaulting to the string form
 * of MessagePreset.CUSTOM, so messages stored before the column existed read back as the custom
 * preset.
 */
package com.jalleria.alarm_me.database.migration;

import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.model.alarm_message.MessagePreset;
import com.jalleria.alarm_me.util.Brackets;
import com.jalleria.alarm_me.util.Logger;

public class CustomMessageTypeMigration {
	
	private static final Logger log = new Logger(CustomMessageTypeMigration.class);
	
	/**
	 * Runs at once on the database passed in and keeps no state between calls.
	 */
	public static void addCustomMessageTypeColumn(SQLiteDatabase db) {
		String columnAlterQuery = AlarmsDbHelper.alterTableAddColumnWithDefault("TextMessageTable", 
				"CMT",	
				AlarmsDbHelper.ColumnType.TEXT, 
				MessagePreset.CUSTOM.toString());
		log.logInfo("Executing query..."+Brackets.wrapSquareBrackets(columnAlterQuery));
		db.execSQL(columnAlterQuery);
	}
}
