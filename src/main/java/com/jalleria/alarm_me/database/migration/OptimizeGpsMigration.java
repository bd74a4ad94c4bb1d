/*
 * Static helper that adds the integer COLUMN_OPTIMIZE_GPS column to UserPreference with default 0,
 * so rows that existed before the change read as 0. The statement is logged and then run directly
 * on the given database.
 */
package com.jalleria.alarm_me.database.migration;

import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.util.Brackets;
import com.jalleria.alarm_me.util.Logger;

public class OptimizeGpsMigration {

	private static final Logger log = new Logger(OptimizeGpsMigration.class);
	
	public static void addOptimizeGpsColumn(SQLiteDatabase db) {
		String columnAlterQuery = AlarmsDbHelper.alterTableAddColumnWithDefault("UserPreference", 
				"COLUMN_OPTIMIZE_GPS", 					
				AlarmsDbHelper.ColumnType.INTEGER, 
				"0");
		log.logInfo("Executing query..."+Brackets.wrapSquareBrackets(columnAlterQuery));
		db.execSQL(columnAlterQuery);		
	}
}
