/*
 * Owns the SQLite schema of the alarms database. SQLiteOpenHelper calls onCreate to build every
 * table on a fresh install, and onUpgrade to carry an older file forward to version 17. onCreate
 * asks each table class for its CREATE statement, then logs and runs each one in a fixed order
 * before seeding the single-row tables. onUpgrade chains one step per old version. The static
 * builders produce ALTER TABLE text for adding a column.
 */
package com.jalleria.alarm_me.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalleria.alarm_me.database.migration.AlarmScheduleMigration;
import com.jalleria.alarm_me.database.migration.AudioFadeMigration;
import com.jalleria.alarm_me.database.migration.CreateTableMigration;
import com.jalleria.alarm_me.database.migration.CreateTableV2Migration;
import com.jalleria.alarm_me.database.migration.CustomMessageTypeMigration;
import com.jalleria.alarm_me.database.migration.FactoryAlarmIdMigration;
import com.jalleria.alarm_me.database.migration.FactoryTimeoutMigration;
import com.jalleria.alarm_me.database.migration.GeneratedQueryMigration;
import com.jalleria.alarm_me.database.migration.GpsLostAlertMigration;
import com.jalleria.alarm_me.database.migration.LegacyDateMigration;
import com.jalleria.alarm_me.database.migration.OldAlarmsMigration;
import com.jalleria.alarm_me.database.migration.OptimizeGpsMigration;
import com.jalleria.alarm_me.database.migration.RadiusTipMigration;
import com.jalleria.alarm_me.database.migration.TextMessageCleanupMigration;
import com.jalleria.alarm_me.database.migration.TxtIdNullMigration;
import com.jalleria.alarm_me.util.Logger;

/**
 * Handles all the SQL for creation and upgrading DB.
 */
public class AlarmsDbHelper extends SQLiteOpenHelper {

    private static final Logger log = new Logger(AlarmsDbHelper.class);

    /**
     * Kept for the helper's lifetime and handed back by getContext; it is the same context given
     * to SQLiteOpenHelper.
     */
    private Context context;

    public AlarmsDbHelper(Context context) {
        // The version 17 must match the last case of onUpgrade. If it is raised without a new case
        // for 17, an existing version-17 file falls into the default branch and throws. The null
        // factory means default cursors are used.
        super(context, "alarms.db", null, 17);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        log.logInfo("--- Creating DB");

        // Passed to the builders that accept it, so their statements end with ';'. execSQL runs a
        // single statement with or without that trailing semicolon.
        final boolean gratuitousSemicolon = true;

        // SQLiteOpenHelper wraps onCreate in a transaction, so an exception from any execSQL below
        // rolls back the whole schema and leaves the file at version 0.
        final String placesQuery = PlacesTable.getCreateSql(gratuitousSemicolon);
        log.logInfo("--- Executing query...[" + placesQuery + "]");
        db.execSQL(placesQuery);

        final String textMessageQuery = TextMessageTable.createTableSql();
        log.logInfo("--- Executing query...[" + textMessageQuery + "]");
        db.execSQL(textMessageQuery);

        final String createAlarmsQ = AlarmsTable.getCreateSql();
        log.logInfo("--- Executing query...[" + createAlarmsQ + "]");
        db.execSQL(createAlarmsQ);

        final String vanillaLocQuery = VanillaLocDao.createTableSql();
        log.logInfo("--- Executing query...[" + vanillaLocQuery + "]");
        db.execSQL(vanillaLocQuery);

        final String tableUserPrefs = UserPreferenceTable.createTableSql(gratuitousSemicolon);
        log.logInfo("--- Executing query...[" + tableUserPrefs + "]");
        db.execSQL(tableUserPrefs);

        final String tableUserTimePrefs = UserTimeDao.createTableSql(gratuitousSemicolon);
        log.logInfo("--- Executing query...[" + tableUserTimePrefs + "]");
        db.execSQL(tableUserTimePrefs);

        final String createSendToContacts = SendToContactsTable.createTableSql();
        log.logInfo("--- Executing query...[" + createSendToContacts + "]");
        db.execSQL(createSendToContacts);

        final String feedbackDb = FeedbackTable.getCreateSql();
        log.logInfo("--- Executing query...[" + feedbackDb + "]");
        db.execSQL(feedbackDb);

        final String updateStatusDbQ = UpdateStatusTable.createTableSql();
        log.logInfo("--- Executing query...[" + updateStatusDbQ + "]");
        db.execSQL(updateStatusDbQ);

        final String verionCheckQ = VersionCheckTable.getCreateSql();
        log.logInfo("--- Executing query...[" + verionCheckQ + "]");
        db.execSQL(verionCheckQ);

        final String notifications = NotificationsTable.createTableSql();
        log.logInfo("--- Executing query...[" + notifications + "]");
        db.execSQL(notifications);

        // Media and Notifications declare foreign keys to AlarmsV2(id). SQLite does not look up
        // the parent table at CREATE time, so their place in this order does not depend on it.
        final String media = MediaTable.createTableSql();
        log.logInfo("--- Executing query...[" + media + "]");
        db.execSQL(media);

        final String byDayQ = ByDayScheduleTable.getCreateSql();
        log.logInfo("--- Executing query...[" + byDayQ + "]");
        db.execSQL(byDayQ);

        final String byFrequencyQ = ByFrequencyTable.getCreateSql();
        log.logInfo("--- Executing query...[" + byFrequencyQ + "]");
        db.execSQL(byFrequencyQ);

        final String alarmSched = AlarmScheduleTable.createTableSql();
        log.logInfo("--- Executing query...[" + alarmSched + "]");
        db.execSQL(alarmSched);

        final String activeDbQ = ActiveAlarmTable.getCreateTableSql();
        log.logInfo("--- Executing query...[" + activeDbQ + "]");
        db.execSQL(activeDbQ);

        final String descDbQ = DescriptionTable.getCreateSql();
        log.logInfo("--- Executing query...[" + descDbQ + "]");
        db.execSQL(descDbQ);

        // Seed rows go in only after every table exists. FeedbackTable's update methods all target
        // ID = 1 and change nothing if that row is absent, so its default row is what they work
        // on. The other three calls seed their own tables.
        UserTimeDao.insertDefaultRow(db);
        UserPreferenceTable.insertDefaultRow(db);
        FeedbackTable.insertDefaultFeedbackRow(db);
        UpdateStatusTable.insertDefaultRow(db);
    }

    /**
     * Each case falls through to the next, so every step from the old version onward runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log.logCrash("Upgrading... DB from " + oldVersion + " -> " + newVersion);

        // Worked example: a version-14 file enters at case 14 and runs the FactoryTimeout,
        // GpsLostAlert and TextMessageCleanup steps before the break. Any oldVersion outside 1 to
        // 16 reaches default and throws. Since onUpgrade also runs in a transaction, that
        // exception or any failing step leaves the file at its old version.
        switch (oldVersion) {
            case 1:
                log.logCrash("Upgrading - V1");
                // A version-1 file lacks the update-status table, so it is added with its default
                // row before the later steps run.
                upgradeV1(db);
            case 2:
                log.logCrash("Upgrading - V2");
                LegacyDateMigration.migrate(db);
            case 3:
                log.logCrash("Upgrading -> V4");
                OptimizeGpsMigration.addOptimizeGpsColumn(db);
            case 4:
                log.logCrash("Upgrading -> V5");
                RadiusTipMigration.addRadiusTipColumn(db);
            case 5:
                log.logCrash("Upgrading -> V6");
                CustomMessageTypeMigration.addCustomMessageTypeColumn(db);
            case 6:
                log.logCrash("Upgrading -> V7");
                TxtIdNullMigration.run(db);
            case 7:
                log.logCrash("Upgrading -> V8");
                new AudioFadeMigration(db).upgrade();
            case 8:
                log.logCrash("Upgrading -> V9");
                new GeneratedQueryMigration(db).upgrade();
            case 9:
                log.logCrash("Upgrading -> V10");
                new OldAlarmsMigration(db).upgrade();
            case 10:
                log.logCrash("Upgrading -> V11");
                new CreateTableMigration(db).upgrade();
            case 11:
                log.logCrash("Upgrading -> V12");
                new AlarmScheduleMigration(db).upgrade();
            case 12:
                log.logCrash("Upgrading -> V13");
                new CreateTableV2Migration(db).upgrade();
            case 13:
                log.logCrash("Upgrading -> V14");
                new FactoryAlarmIdMigration(db).upgrade();
            case 14:
                log.logCrash("Upgrading -> V15");
                new FactoryTimeoutMigration(db).upgrade();
            case 15:
                log.logCrash("Upgrading -> V16");
                new GpsLostAlertMigration(db).upgrade();
            case 16:
                log.logCrash("Upgrading -> V17");
                new TextMessageCleanupMigration(db).upgrade();
                // Only the last step breaks. Adding version 18 means a case 17 placed after this
                // one with the break moved down, plus 18 in the constructor.
                break;
            default:
                throw new IllegalStateException("DB not properly upgraded!");
        }

        // Reached only when every step from oldVersion through case 16 returned normally.
        log.logCrash("FINISHED UPGRADING DB from " + oldVersion + " -> " + newVersion);
    }

    /**
     * Repeats the update-status part of onCreate for a version-1 file. It creates the table first,
     * because the insert that follows needs it. It works on the db handed in by onUpgrade and does
     * not close it.
     */
    private void upgradeV1(SQLiteDatabase db) {
        final String updateStatusDbQ = UpdateStatusTable.createTableSql();
        log.logInfo("--- Executing query...[" + updateStatusDbQ + "]");
        db.execSQL(updateStatusDbQ);

        UpdateStatusTable.insertDefaultRow(db);

    }

    /**
     * SQL types offered for added columns. toString returns the exact SQL keyword, which the alter
     * builders concatenate into the statement.
     */
    public static enum ColumnType {
        INTEGER("INTEGER"), TEXT("TEXT");

        private final String sqlName;

        ColumnType(String sqlName) {
            this.sqlName = sqlName;
        }

        @Override
        public String toString() {
            return sqlName;
        }
    }

    /**
     * Generates a SQL statement that will add a column
     *
     * @param tableName the name of the table that will get a new column
     * @param columnName the name of the column
     * @param columnType the type of the column
     * @param defaultValue the default value of the column
     * @return the valid SQL (hopefully)
     * @throws IllegalArgumentException if any of the arguments are null
     */
    public static String alterTableAddColumnWithDefault(final String tableName, final String columnName,
            final ColumnType columnType, final String defaultValue) {
        // All four parts are concatenated into the statement, so any null is refused up front
        // instead of producing text containing the word null.
        if (tableName == null || columnName == null || columnType == null || defaultValue == null) {
            throw new IllegalArgumentException("Cannot alter table with some/or all null arguments!");
        }
        // Example: ("Media", "vol", INTEGER, "50") gives alter table Media add column vol INTEGER
        // NOT NULL DEFAULT '50'. SQLite lets ALTER TABLE add a NOT NULL column only with a
        // non-null default, and existing rows take that default. The value is placed inside single
        // quotes unchanged, so it must not contain a quote itself.
        final String alterQuery = "alter table " + tableName + " add column " + columnName + " " + columnType.toString()
                + " NOT NULL DEFAULT '" +defaultValue  +  "'";
        return alterQuery;
    }

    /**
     * Generates a SQL statement that will add a column
     *
     * @param tableName the name of the table that will get a new column
     * @param columnName the name of the column
     * @param columnType the type of the column
     * @return the valid SQL (hopefully)
     * @throws IllegalArgumentException if any of the arguments are null
     */
    public static String alterTableAddColumn(final String tableName, final String columnName, final ColumnType columnType) {
        if (tableName == null || columnName == null || columnType == null) {
            throw new IllegalArgumentException("Cannot alter table with some/or all null arguments!");
        }
        // The added column is nullable with no default, so every existing row reads NULL in it.
        // Example: ("Places", "note", TEXT) gives alter table Places add column note TEXT.
        final String alterQuery = "alter table " + tableName + " add column " + columnName + " " + columnType.toString();
        return alterQuery;
    }
}
