/*
 * Adds the CDAID column to UserPreference and fills it with the id of a default alarm saved during
 * the migration. The column is created without a default, so the update in saveFactoryAlarmId has
 * to follow the ALTER, and only the preference row with COLUMN_ID 1 receives the id.
 */
package com.jalleria.alarm_me.database.migration;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.util.AppConstants;
import com.jalleria.alarm_me.util.Brackets;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.database.AlarmsDbHelper;

public class FactoryAlarmIdMigration extends MigrationBase {

	private Logger log = new Logger(FactoryAlarmIdMigration.class);
	
	public FactoryAlarmIdMigration(SQLiteDatabase db) {
		super(db);
	}

	public void upgrade() {
		
		String query = AlarmsDbHelper.alterTableAddColumn("UserPreference", "CDAID", AlarmsDbHelper.ColumnType.INTEGER);
		log.logInfo("Executing query..."+Brackets.wrapSquareBrackets(query));
		getDatabase().execSQL(query);
		
		saveFactoryAlarmId();
	}

	private void saveFactoryAlarmId() {
		// The id returned by saveAlarm is the value written into CDAID.
		int defaultAlarmId = AlarmsTable.saveAlarm(AppConstants.DEFAULT_ALARM, getDatabase(), false);
		ContentValues values = new ContentValues();
		values.put("CDAID", Integer.valueOf(defaultAlarmId));
		log.logInfo("successfulyl saved FACTORY ALARM");
		getDatabase().update("UserPreference", values, "COLUMN_ID = 1", null);
	}	
}
