/*
 * Adds an INTEGER column CIAAA with default "0" to the AlarmSchedule table, using the statement
 * AlarmsDbHelper builds, logged and then run on the migration's database.
 */
package com.jalleria.alarm_me.database.migration;

import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.util.Brackets;
import com.jalleria.alarm_me.util.Logger;

public class AlarmScheduleMigration extends MigrationBase {

    private static final Logger log = new Logger(AlarmScheduleMigration.class);

    public AlarmScheduleMigration(SQLiteDatabase database) {
        super(database);
    }

    public void upgrade() {
        String alterSql = AlarmsDbHelper.alterTableAddColumnWithDefault("AlarmSchedule", "CIAAA",
                AlarmsDbHelper.ColumnType.INTEGER, "0");
        log.logInfo("Executing query..." + Brackets.wrapSquareBrackets(alterSql));
        getDatabase().execSQL(alterSql);
    }
}
