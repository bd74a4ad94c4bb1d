/*
 * Adds the integer COLUMN_DO_NOT_SHOW_RADIUS_RECOMMENDATION_TIP column to UserPreference with
 * default 0, so every existing preference row starts at 0. The generated statement is logged, then
 * run on the database passed in.
 */
package com.jalleria.alarm_me.database.migration;

import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.util.Brackets;
import com.jalleria.alarm_me.util.Logger;

public class RadiusTipMigration {
	private static final Logger log = new Logger(RadiusTipMigration.class);

	public static void addRadiusTipColumn(SQLiteDatabase db) {
		String columnAlterQuery = AlarmsDbHelper.alterTableAddColumnWithDefault("UserPreference", 
				"COLUMN_DO_NOT_SHOW_RADIUS_RECOMMENDATION_TIP",
				AlarmsDbHelper.ColumnType.INTEGER, 
				"0");
		log.logInfo("Executing query..."+Brackets.wrapSquareBrackets(columnAlterQuery));
		db.execSQL(columnAlterQuery);
	
	}

}
