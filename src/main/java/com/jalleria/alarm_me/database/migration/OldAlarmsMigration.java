/*
 * Moves alarms from the single old Alarms table into AlarmsV2 plus separate Notifications and
 * Media tables, then drops Alarms. upgrade keeps a fixed order: create the new tables, read each
 * old row into an OldAlarm with its OldAlarmNotification, write each one out, and only then drop
 * the source table, which reading still needs. Old ids are copied unchanged into AlarmsV2 and used
 * as alarmId in Notifications and Media, which ties the split rows back to their alarm. Every
 * statement runs on the single handle from MigrationBase, and no transaction is opened here.
 */
package com.jalleria.alarm_me.database.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.database.AlarmScheduleTable;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.database.ByDayScheduleTable;
import com.jalleria.alarm_me.database.ByFrequencyTable;
import com.jalleria.alarm_me.database.MediaTable;
import com.jalleria.alarm_me.database.NotificationKind;
import com.jalleria.alarm_me.database.NotificationsTable;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.util.Brackets;
import com.jalleria.alarm_me.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * this migration is to split all alarm data into several tables/
 */
public class OldAlarmsMigration extends MigrationBase {
    private static final Logger log = new Logger(OldAlarmsMigration.class);


    public OldAlarmsMigration(SQLiteDatabase database) {
        super(database);
    }

    /**
     * Creates the new tables, migrates the old alarm rows into them and drops the old alarm table.
     */
    public void upgrade() {
        log.logCrash("Upgrading...");
        log.logCrash("Creating new Tables...");
        createNewTables();
        log.logCrash("Migrating...");
        migrateData();
        // An exception from an earlier step leaves upgrade before this point, so Alarms is kept
        // whenever the migration did not finish.
        dropOldAlarmTable();
        log.logCrash("Finished!");
    }

    /**
     * Removes the old table outright; afterwards its data exists only in the rows migrateData
     * wrote.
     */
    private void dropOldAlarmTable() {
        log.logCrash("Dropping old alarm table....");
        String query = "DROP TABLE Alarms";
        log.logCrash("Executing query...." + Brackets.wrapSquareBrackets(query));
        getDatabase().execSQL(query);
        log.logCrash("Sucessfully dropped old alarm table...");
    }

    /**
     * Immutable snapshot of one old Alarms row; all rows are read and the cursor closed before any
     * insert runs.
     */
    final class OldAlarm {
        private final int alarmId;
        private final String placeId;
        private final int vanillaLocId;
        private final String alarmName;
        private final double distanceToAlarm;
        private final String distanceUnit;
        /**
         * Null when the old txt_id was NULL; insertAlarm writes that back as an explicit NULL.
         */
        private final Long textMsgId;
        private final OldAlarmNotification settings;

        private OldAlarm(int alarmId, String placeId, int vanillaLocId, String alarmName, double distanceToAlarm,
                         String distanceUnit, Long textMsgId, OldAlarmNotification settings) {
            this.alarmId = alarmId;
            this.placeId = placeId;
            this.vanillaLocId = vanillaLocId;
            this.alarmName = alarmName;
            this.distanceToAlarm = distanceToAlarm;
            this.distanceUnit = distanceUnit;
            this.textMsgId = textMsgId;
            this.settings = settings;
        }

        public Long getTextMsgId() {
            return textMsgId;
        }

        public int getAlarmId() {
            return alarmId;
        }

        public String getPlaceId() {
            return placeId;
        }

        public int getVanillaLocId() {
            return vanillaLocId;
        }

        public String getAlarmName() {
            return alarmName;
        }

        public double getDistanceToAlarm() {
            return distanceToAlarm;
        }

        public String getDistanceUnit() {
            return distanceUnit;
        }

        public OldAlarmNotification getSettings() {
            return settings;
        }
    }

    /**
     * Constant names must match the text in the old notification_type column exactly, since
     * readSettings parses it with valueOf; migrateData maps each constant to zero, one or two
     * AlertType values.
     */
    private enum OldNotificationType {
        NONE,
        VIBRATE,
        SPEAKER,
        HEADPHONE,
        HEADPHONE_N_VIBRATE,
        SPEAKER_N_VIBRATE,

    }

    /**
     * Sound and text-message settings of one old row, read at the same cursor position as its
     * OldAlarm.
     */
    final class OldAlarmNotification {

        private final OldNotificationType type;
        private final boolean textMessageEnabled;
        private final String soundLocation;
        /**
         * Boxed so a NULL music_volume_level stays visible; migrateData passes it on as 0.
         */
        private final Integer volumeLevel;

        OldAlarmNotification(OldNotificationType type, boolean textMessageEnabled, String soundLocation,
                             Integer volumeLevel) {
            this.type = type;
            this.textMessageEnabled = textMessageEnabled;
            this.soundLocation = soundLocation;
            this.volumeLevel = volumeLevel;
        }

        OldNotificationType getType() {
            return type;
        }

        boolean isTextMessageEnabled() {
            return textMessageEnabled;
        }

        String getSoundLocation() {
            return soundLocation;
        }

        Integer getVolumeLevel() {
            return volumeLevel;
        }
    }

    /**
     * An empty table gives an empty list; otherwise there is one OldAlarm per row, in query order.
     * The finally block closes the cursor even when a read throws.
     */
    private List<OldAlarm> readOldAlarms() {
        String query = "SELECT * FROM Alarms;";
        SQLiteDatabase db = getDatabase();
        Cursor cu = db.rawQuery(query, null);

        try {
            if(cu.getCount() <= 0) {
                return Collections.emptyList();
            }
            List<OldAlarm> alarms = new ArrayList<>();
            cu.moveToFirst();
            do{
                int alarmId = cu.getInt(cu.getColumnIndex("id"));
                String placeId = cu.getString(cu.getColumnIndex("place_id"));
                String alarmName = cu.getString(cu.getColumnIndex("name"));
                int vanillaLocId = cu.getInt(cu.getColumnIndex("vanillaLoc_id"));
                double distanceToAlarm = cu.getDouble(cu.getColumnIndex("distance_to_alarm"));
                String distUnit = cu.getString(cu.getColumnIndex("distance_unit"));
                // isNull is checked first because getLong returns a primitive and cannot report
                // NULL.
                Long textMsgId = (cu.isNull(cu.getColumnIndex("txt_id"))) ? null : cu.getLong(cu.getColumnIndex("txt_id"));
                OldAlarmNotification settings = readSettings(cu);
                OldAlarm alarm = new OldAlarm(alarmId, placeId, vanillaLocId, alarmName, distanceToAlarm, distUnit, textMsgId, settings);
                alarms.add(alarm);
            } while(cu.moveToNext());
            return alarms;
        } finally {
            cu.close();
        }
    }

    /**
     * Reads the current cursor row without moving it. Enum.valueOf throws for NULL or for text
     * naming no constant, which stops the whole migration before the drop.
     */
    private OldAlarmNotification readSettings(Cursor cu) {
        OldNotificationType type = OldNotificationType.valueOf(
                cu.getString(cu.getColumnIndex("notification_type")));
        // Only 1 counts as enabled; any other stored integer means disabled.
        boolean txtMsg = cu.getInt(cu.getColumnIndex("txt_msg_enabled")) == 1;
        Integer volumeLevel = (cu.isNull(cu.getColumnIndex("music_volume_level")))
                ? null : cu.getInt(cu.getColumnIndex("music_volume_level"));
        String soundLoc = cu.getString(cu.getColumnIndex("sound_location"));
        return new OldAlarmNotification(type, txtMsg, soundLoc, volumeLevel);
    }

    /**
     * Runs six create statements supplied by the table classes. The migration's later writes need
     * AlarmsV2, Notifications and Media among them. The schedule tables stay empty, since
     * migrateData writes no schedule rows.
     */
    private void createNewTables() {
        log.logInfo("Recreating new alarm Table!");
        String createSql = AlarmsTable.getCreateSqlAlt();
        log.logInfo("--- Executing query...[" + createSql + "]");
        getDatabase().execSQL(createSql);

        log.logInfo("Creating new tables...");
        String notifSql = NotificationsTable.createTableSqlAlt();
        log.logInfo("--- Executing query...[" + notifSql + "]");
        getDatabase().execSQL(notifSql);

        String mediaSql = MediaTable.createTableSqlAlt();
        log.logInfo("--- Executing query...[" + mediaSql + "]");
        getDatabase().execSQL(mediaSql);

        String byDaySql = ByDayScheduleTable.getCreateSqlAlt();
        log.logInfo("--- Executing query...[" + byDaySql + "]");
        getDatabase().execSQL(byDaySql);

        String byFreqSql = ByFrequencyTable.getCreateSqlAlt();
        log.logInfo("--- Executing query...[" + byFreqSql + "]");
        getDatabase().execSQL(byFreqSql);

        String schedulesSql = AlarmScheduleTable.createTableLegacySql();
        log.logInfo("--- Executing query...[" + schedulesSql + "]");
        getDatabase().execSQL(schedulesSql);
    }

    /**
     * For each old alarm it writes the AlarmsV2 row, builds the AlertType list, saves media only
     * when that list uses audio output, and then saves the notification rows. Example: text
     * enabled with SPEAKER_N_VIBRATE yields TEXT_MESSAGE, SPEAKER, VIBRATE; NONE with text
     * disabled yields an empty list, so no rows are written to Notifications.
     */
    private void migrateData() {
        log.logInfo("Migrating oldData to new tables....");
        List<OldAlarm> oldAlarms = readOldAlarms();
        for (OldAlarm oldAlarm : oldAlarms) {
            insertAlarm(oldAlarm);
            List<AlertType> notifications = new ArrayList<>();
            OldAlarmNotification settings = oldAlarm.getSettings();
            // TEXT_MESSAGE comes first and does not depend on the sound type.
            if(settings.isTextMessageEnabled()){
                notifications.add(AlertType.TEXT_MESSAGE);
            }
            switch (settings.getType()) {
                case HEADPHONE:
                    notifications.add(AlertType.HEADPHONE);
                    break;
                case SPEAKER:
                    notifications.add(AlertType.SPEAKER);
                    break;
                case VIBRATE:
                    notifications.add(AlertType.VIBRATE);
                    break;
                case SPEAKER_N_VIBRATE:
                    notifications.add(AlertType.SPEAKER);
                    notifications.add(AlertType.VIBRATE);
                    break;
                case HEADPHONE_N_VIBRATE:
                    notifications.add(AlertType.HEADPHONE);
                    notifications.add(AlertType.VIBRATE);
                    break;
                // NONE ends up here and adds nothing.
                default:
                    break;
            }
            // AlertType.usesAudioOutput decides whether the list needs a Media row; a missing old
            // volume is sent as 0, which saveMedia logs.
            if(AlertType.usesAudioOutput(notifications)){
                saveMedia(oldAlarm.getAlarmId(), NotificationKind.MAIN_ALARM_NOTIFICATION,
                        settings.getSoundLocation(),
                        settings.getVolumeLevel() == null ? 0 : settings.getVolumeLevel(), getDatabase());
            }
            saveNotifications(oldAlarm.getAlarmId(), NotificationKind.MAIN_ALARM_NOTIFICATION,
                            notifications, getDatabase());
        }
        log.logInfo("Finished Migrating oldData to the new tables!");
    }

    /**
     * Keeps the old id so that Notifications and Media rows keyed by alarmId still match. Only one
     * location column is set: a non-empty place_id takes precedence, and otherwise vanillaLoc_id
     * is copied.
     */
    private void insertAlarm(OldAlarm oldAlarm) {
        log.logInfo("Saving oldAlarmData to New AlarmV2 Table!");
        ContentValues cv = new ContentValues();
        cv.put("id", oldAlarm.getAlarmId());
        if(oldAlarm.getPlaceId() == null || oldAlarm.getPlaceId().isEmpty()){
            cv.put("vanillaLoc_id", oldAlarm.getVanillaLocId());
        } else {
            cv.put("place_id", oldAlarm.getPlaceId());
        }
        cv.put("name", oldAlarm.getAlarmName());
        cv.put("distance_to_alarm", oldAlarm.getDistanceToAlarm());
        cv.put("distance_unit", oldAlarm.getDistanceUnit());
        // putNull stores an explicit NULL instead of omitting the column, so any column default is
        // not applied.
        if(oldAlarm.getTextMsgId() != null)
            cv.put("txt_id", oldAlarm.getTextMsgId());
        else
            cv.putNull("txt_id");
        log.logInfo("Inserting..." + describeAlarm(oldAlarm));
        // insert returns -1 on failure instead of throwing; that result is not used here.
        getDatabase().insert("AlarmsV2", null, cv);
    }

    /**
     * Builds one log line: each labelled value is wrapped by Brackets.wrapSquareBrackets, the
     * parts are joined with no separator, and the whole is wrapped once more.
     */
    private String describeAlarm(OldAlarm oldAlarm){
        String alarmId = "alarmId: " + Brackets.wrapSquareBrackets("" + oldAlarm.getAlarmId());
        String placeId = "placeId: " + Brackets.wrapSquareBrackets(oldAlarm.getPlaceId());
        String vanillaId = "vanillaLocID: " + Brackets.wrapSquareBrackets("" + oldAlarm.getVanillaLocId());
        String name = "alarmName: " + Brackets.wrapSquareBrackets(oldAlarm.getAlarmName());
        String distToAlarm = "distanceToAlarm: " + Brackets.wrapSquareBrackets("" + oldAlarm.getDistanceToAlarm());
        String distUnits = "distanceUnits: " + Brackets.wrapSquareBrackets(oldAlarm.getDistanceUnit());
        String textId = "textMsgId: " + Brackets.wrapSquareBrackets("" + oldAlarm.getTextMsgId());
        String queryString = alarmId + placeId + vanillaId + name + distToAlarm + distUnits + textId;
        return Brackets.wrapSquareBrackets(queryString);
    }

    /**
     * Writes one Notifications row per AlertType, storing the enum name as text; an empty list
     * inserts nothing but still logs.
     */
    private void saveNotifications(int alarmId, NotificationKind ind,
                                                 List<AlertType> notifications, SQLiteDatabase database) {
        log.logCrash("Saving notifications for: " + ind.name() + " of size: " + notifications.size());
        for(AlertType notif : notifications){
            ContentValues cv = new ContentValues();
            cv.put("alarmId", alarmId);
            cv.put("notification_for", ind.name());
            cv.put("notification", notif.name());
            database.insert("Notifications", null, cv);
        }
        log.logCrash("Successfully saved notification(s) for: " + ind.name() +
                " (" + notifications.size() + ")");
    }

    /**
     * The volume and path checks only log through logThrowable; the row is still inserted, with a
     * null path saved as an empty string.
     */
    private void saveMedia(int alarmId, NotificationKind ind, String filePath, int volLvl, SQLiteDatabase database) {
        if(volLvl <= 0)
            log.logThrowable(new IllegalStateException("BAD DATA MIGRATION: trying to save volLvl: " + volLvl));
        if(filePath == null || filePath.isEmpty())
            log.logThrowable(new IllegalStateException("BAD DATA WHILE MIGRATION, filePath is null"));
        log.logCrash("Saving media for: " + ind.name());
        ContentValues cv = new ContentValues();
        cv.put("alarmId", alarmId);
        cv.put("media_for", ind.name());
        cv.put("path", filePath == null ? "" : filePath);
        cv.put("vol", volLvl);
        database.insert("Media", null, cv);
        log.logCrash("Successfully saved media for: " + ind.name());
    }

}
