/*
 * Holds the database handle given to each migration, so subclasses run statements through
 * getDatabase; this class neither opens nor closes it.
 */
package com.jalleria.alarm_me.database.migration;

import android.database.sqlite.SQLiteDatabase;

abstract class MigrationBase {

    private final SQLiteDatabase database;

    MigrationBase(SQLiteDatabase database) {
        this.database = database;
    }

    SQLiteDatabase getDatabase() {
        return database;
    }

}
