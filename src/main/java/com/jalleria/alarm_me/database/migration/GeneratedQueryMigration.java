/*
 * Runs the SQL text returned by VersionCheckTable.getCreateSqlDuplicate() unchanged against the
 * migration database, logging it first. What the statement does is defined entirely in
 * VersionCheckTable.
 */
package com.jalleria.alarm_me.database.migration;

import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.database.VersionCheckTable;
import com.jalleria.alarm_me.util.Logger;

public class GeneratedQueryMigration extends MigrationBase {
	private static final Logger log = new Logger(GeneratedQueryMigration.class);

	public GeneratedQueryMigration(SQLiteDatabase db) {
		super(db);
	}
	
	public void upgrade() {
		String generatedQuery = VersionCheckTable.getCreateSqlDuplicate();
		log.logInfo("--- Executing query...["+generatedQuery+"]");
		getDatabase().execSQL(generatedQuery);		
	}
}
