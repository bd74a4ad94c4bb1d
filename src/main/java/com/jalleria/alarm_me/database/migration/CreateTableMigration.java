/*
 * Runs the create statement from ActiveAlarmTable.getCreateTableSqlVariant on the migration's
 * database and logs progress before and after it.
 */
package com.jalleria.alarm_me.database.migration;

import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.database.ActiveAlarmTable;
import com.jalleria.alarm_me.util.Logger;

public class CreateTableMigration extends MigrationBase {

    private static final Logger log = new Logger(CreateTableMigration.class);

    public CreateTableMigration(SQLiteDatabase database) {
        super(database);
    }

    public void upgrade() {
        log.logCrash("Upgrading...");
        log.logCrash("Creating new Table...");
        String createSql = ActiveAlarmTable.getCreateTableSqlVariant();
        log.logInfo("--- Executing query...[" + createSql + "]");
        getDatabase().execSQL(createSql);
        log.logCrash("Finished!");
    }

}
