/*
 * Runs the create statement from DescriptionTable.getCreateSqlAlt on the migration's database and
 * logs progress before and after it.
 */
package com.jalleria.alarm_me.database.migration;

import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.database.DescriptionTable;
import com.jalleria.alarm_me.util.Logger;

public class CreateTableV2Migration extends MigrationBase {

    private static final Logger log = new Logger(CreateTableV2Migration.class);

    public CreateTableV2Migration(SQLiteDatabase database) {
        super(database);
    }

    public void upgrade() {
        log.logCrash("Upgrading...");
        log.logCrash("Creating new Table...");
        String createSql = DescriptionTable.getCreateSqlAlt();
        log.logInfo("--- Executing query...[" + createSql + "]");
        getDatabase().execSQL(createSql);
        log.logCrash("Finished!");
     }

}
