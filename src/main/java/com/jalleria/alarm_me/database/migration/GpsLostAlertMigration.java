/*
 * Turns off the GPS-lost alert by setting COLUMN_GPS_NOTI_ON_LOOSE to 0 on the UserPreference row
 * with COLUMN_ID 1. The schema does not change, and every other row is left as it is.
 */
package com.jalleria.alarm_me.database.migration;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.util.Logger;

public class GpsLostAlertMigration extends MigrationBase {

	private static final Logger log = new Logger(GpsLostAlertMigration.class);
	
	public GpsLostAlertMigration(SQLiteDatabase db) {
		super(db);
	}

	public void upgrade() {
		log.logCrash("updating db to disable gps lost alert");
		ContentValues cv = new ContentValues();
		cv.put("COLUMN_GPS_NOTI_ON_LOOSE", Integer.valueOf(0));
		getDatabase().update("UserPreference", cv, "COLUMN_ID = 1", null);
		log.logCrash("sucessfully updated db to disable gps lost alert");
	}
}
