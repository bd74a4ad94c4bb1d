/*
 * Adds three integer columns, CLAT, CSAAT and CGPSLAT, to UserPreference, then writes 240 into
 * each of them for the row with COLUMN_ID 1. The columns have no default, so other rows keep NULL.
 * The update can only succeed after all three ALTER statements have run.
 */
package com.jalleria.alarm_me.database.migration;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.util.Brackets;
import com.jalleria.alarm_me.util.Logger;

public class FactoryTimeoutMigration  extends MigrationBase {

	private static final Logger log = new Logger(FactoryTimeoutMigration.class);
	
	public FactoryTimeoutMigration(SQLiteDatabase db) {
		super(db);
	}	
	
	public void upgrade() {
		
		String lat = AlarmsDbHelper.alterTableAddColumn("UserPreference", "CLAT", AlarmsDbHelper.ColumnType.INTEGER);
		log.logInfo("Executing query..."+Brackets.wrapSquareBrackets(lat));
		getDatabase().execSQL(lat);	
		
		String saat = AlarmsDbHelper.alterTableAddColumn("UserPreference", "CSAAT", AlarmsDbHelper.ColumnType.INTEGER);
		log.logInfo("Executing query..."+Brackets.wrapSquareBrackets(saat));
		getDatabase().execSQL(saat);
		
		String gpslat = AlarmsDbHelper.alterTableAddColumn("UserPreference", "CGPSLAT", AlarmsDbHelper.ColumnType.INTEGER);
		log.logInfo("Executing query..."+Brackets.wrapSquareBrackets(gpslat));
		getDatabase().execSQL(gpslat);
		
		saveFactoryTimeouts();
	}

	/**
	 * A single update writes all three values, so they are applied together to the one preference
	 * row.
	 */
	private void saveFactoryTimeouts() {
		ContentValues values = new ContentValues();
		values.put("CLAT", Integer.valueOf(240));
		values.put("CSAAT", Integer.valueOf(240));
		values.put("CGPSLAT", Integer.valueOf(240));
		log.logCrash("successfully saved FACTORY timeout settings");
		getDatabase().update("UserPreference", values, "COLUMN_ID = 1", null);		
	}	
}
