/*
 * Stores and loads location alarms in the AlarmsV2 table and keeps each alarm's rows in the
 * notification, media, schedule, description and location tables in step with it. Writes go
 * through TransactionalAction so the alarm row and its detail rows are saved, replaced or deleted
 * together. Reads open a readable database, build an Alarm from the AlarmsV2 row and then query
 * each detail table by the alarm id. The detail table objects are created once in the constructor
 * and shared, with the schedule table given the same media, notification and description
 * instances. Each list and lookup method closes the database it opened before returning.
 */
package com.jalleria.alarm_me.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.model.Coordinate;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.alarm.NamedLocation;
import com.jalleria.alarm_me.model.enums.DistanceUnit;
import com.jalleria.alarm_me.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AlarmsTable extends DatabaseTable {

    private static final Logger log = new Logger(AlarmsTable.class);
    /**
     * The save path calls static methods of these classes instead, while deleteAlarm, readAlarm
     * and updateAlarm use these instances.
     */
    private final NotificationsTable notifications;
    private final MediaTable mediaTable;
    private final VanillaLocDao vanillaLocations;
    private final DescriptionTable descriptions;
    private final AlarmScheduleTable schedules;

    public AlarmsTable(AlarmsDbHelper alarmsDbHelper) {
        super(alarmsDbHelper, "AlarmsV2");
        notifications = new NotificationsTable(alarmsDbHelper);
        mediaTable = new MediaTable(alarmsDbHelper);
        vanillaLocations = new VanillaLocDao(alarmsDbHelper);
        descriptions = new DescriptionTable(alarmsDbHelper);
        // The schedule table receives the media, notification and description instances created
        // just above, so they must be assigned before this line.
        schedules = new AlarmScheduleTable(mediaTable, notifications, descriptions);
    }

    /**
     * Opens a readable connection only for this check and closes it even when the query throws;
     * existsByNameIn is the variant that reuses an already open database.
     */
    public static boolean existsByName(String name, AlarmsDbHelper alarmsDbHelper) {
        final SQLiteDatabase db = alarmsDbHelper.getReadableDatabase();
        try {
            return existsByNameIn(name, db);
        } finally {
            db.close();
        }
    }

    /**
     * Counts rows whose name matches through SQL LIKE, which in SQLite ignores ASCII case, so
     * "alarm#3" matches "Alarm#3". More than one match is logged as an error but still reported as
     * true.
     */
    private static boolean existsByNameIn(String name, SQLiteDatabase db) {
        final Cursor cursor = db.rawQuery("SELECT * FROM AlarmsV2 WHERE name like ?", new String[]{name});
        int resultCount;
        try {
            resultCount = cursor.getCount();
            if (resultCount > 1) {
                log.logThrowable(new IllegalStateException("Shouldn't have more than 1 result for this name!, " +
                        "check db for duplicated alarm name"));
            }
        } finally {
            cursor.close();
        }

        return resultCount >= 1;
    }


    /**
     * Returns the primary key column declared in getCreateSql.
     */
    @Override
    protected String getIdColumn() {
        return "id";
    }

    public AlarmScheduleTable getSchedules() {
        return schedules;
    }

    /**
     * Saves through saveAlarm with close set, so the writable database is closed once the new id
     * is read. Returns the new id, or NO_ALARM_ID when the transaction failed.
     */
    public int insertAlarm(Alarm alarm) {
        return insertAlarmInDb(alarm, getWritableDb());
    }

    private static int insertAlarmInDb(final Alarm alarm, final SQLiteDatabase db) {
        return saveAlarm(alarm, db, true);
    }

    /**
     * Inserts the alarm row and then its detail rows inside one transaction, all keyed by the id
     * read back after the insert. Any exception from the transaction is logged and turns into
     * NO_ALARM_ID, and on that path the database is not closed here even when close is true. On
     * success the id is read once more after the transaction and returned.
     */
    public static int saveAlarm(final Alarm alarm, SQLiteDatabase db, boolean close) {
        try {
            new TransactionalAction() {
                @Override
                protected void perform(SQLiteDatabase db) {
                    // insertOrThrow raises on a failed insert, which aborts the transaction
                    // instead of writing detail rows for a missing alarm; the location row is
                    // inserted first, inside alarmToValues.
                    db.insertOrThrow("AlarmsV2", null, alarmToValues(alarm, db));

                    // The new id is taken as the highest id in AlarmsV2, which the AUTOINCREMENT
                    // key gives to the row just inserted.
                    int alarmId = getLastAlarmId(db);
                    NotificationsTable.saveNotifications(alarmId, NotificationKind.MAIN_ALARM_NOTIFICATION,
                            alarm.getAlertTypes(), db);

                    // Ringtone and volume are stored only when an alert type plays sound;
                    // readAlarm looks for media under the same condition.
                    if (AlertType.usesAudioOutput(alarm.getAlertTypes())) {
                        MediaTable.saveMedia(alarmId, NotificationKind.MAIN_ALARM_NOTIFICATION,
                                alarm.getAlert().getRingtone().getUriString(),
                                alarm.getAlert().getVolume().getVolume(), db);
                    }

                    // A missing or disabled schedule writes no schedule rows.
                    if (alarm.getSchedule() != null && alarm.getSchedule().isEnabled()) {
                        AlarmScheduleTable.insertSchedule(alarmId, alarm.getSchedule(), db);
                    }

                    if (alarm.getNote() != null) {
                        DescriptionTable.saveDescription(alarm.getNote(), NotificationKind.MAIN_ALARM_NOTIFICATION,
                                alarmId, db);
                    }
                }

                @Override
                protected void onRollback() {
                    log.logCrash("Rolling back attempt to save alarm ...something went wrong!");
                }
            }.execute(db, false);
        } catch (Exception e) {
            log.logThrowable(e);
            return Alarm.AlarmBuilder.NO_ALARM_ID;
        }

        try {
            return getLastAlarmId(db);
        } finally {
            if (close) {
                db.close();
            }
        }
    }

    /**
     * Inserts the alarm's location as a new VanillaLoc row on the given db and puts the returned
     * id in vanillaLoc_id, so building these values already writes to the database. The unit is
     * stored through toString and read back with DistanceUnit.valueOf.
     */
    private static ContentValues alarmToValues(Alarm alarm, SQLiteDatabase db) {
        final ContentValues values = new ContentValues();

        values.put("vanillaLoc_id", VanillaLocDao.insertLoc(alarm.getLocation(), db));
        values.put("name", alarm.getTitle());
        values.put("distance_to_alarm", alarm.getRadius().getValue());
        values.put("distance_unit", alarm.getRadius().getUnit().toString());

        return values;
    }

    /**
     * Deletes every row that refers to the alarm before the AlarmsV2 row, and the location row,
     * which AlarmsV2 refers to, after it.
     */
    public void deleteAlarm(final Alarm alarm) {
        log.logInfo("----Deleting Alarm.......");
        new TransactionalAction() {
            @Override
            protected void perform(SQLiteDatabase db) {
                mediaTable.deleteMedia(alarm.getAlarmId(), NotificationKind.MAIN_ALARM_NOTIFICATION, db);
                notifications.deleteNotifications(alarm.getAlarmId(), NotificationKind.MAIN_ALARM_NOTIFICATION, db);
                schedules.deleteSchedule(alarm.getAlarmId(), db);
                descriptions.deleteDescription(alarm.getAlarmId(), NotificationKind.MAIN_ALARM_NOTIFICATION, db);

                // The location is deleted only when an alarm row was actually removed; an id with
                // no AlarmsV2 row leaves its location untouched.
                if (0 < db.delete("AlarmsV2", "id = ?",
                        new String[]{"" + alarm.getAlarmId()})) {
                    vanillaLocations.deleteLoc(alarm.getLocation().getId(), db);
                }
            }

            @Override
            protected void onRollback() {

            }
        }.execute(getWritableDb(), true);
    }

    /**
     * Loads every alarm except the default alarm whose id is kept in the user preferences; with
     * rows 1 to 4 and default id 3 it returns alarms 1, 2 and 4 in cursor order. Each row is
     * expanded through readAlarm, which queries the detail tables.
     */
    public List<Alarm> getAllAlarms() {
        log.logCrash("Getting all alarms");
        final List<Alarm> alarms = new ArrayList<>();

        final SQLiteDatabase db = getReadableDb();
        // Read on the same connection the query below uses.
        int cda = UserPreferenceTable.readDefaultAlarmId(db);
        try {
            final String sql = "SELECT * FROM AlarmsV2 WHERE id != ?";

            log.logCrash("executing " + sql);

            final Cursor cursor = db.rawQuery(sql, new String[]{"" + cda});

            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        alarms.add(readAlarm(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        } finally {
            log.logLine("Closing db connection...");
            db.close();
            log.logCrash("Finished getting all alarms");
        }

        return alarms;
    }

    /**
     * Returns null, after logging, for a null id, an id at or below NO_ALARM_ID, no matching row,
     * or more than one row.
     */
    public Alarm getAlarm(Integer alarmId) {
        Alarm alarm;
        if (alarmId == null) {
            log.logThrowable(new IllegalStateException("Trying to find an alarm with a null id!"));
            return null;
        }

        if (alarmId <= Alarm.AlarmBuilder.NO_ALARM_ID) {
            log.logThrowable(new IllegalStateException("Trying to get an alarm with NO ALARM ID!"));
            return null;
        }

        SQLiteDatabase db = getReadableDb();
        log.logCrash("....Looking for alarmID: " + alarmId);
        try {
            // The id is matched with LIKE against its decimal string.
            final Cursor cursor = db.rawQuery("SELECT * FROM AlarmsV2 WHERE id like ?", new String[]{"" + alarmId});
            try {
                if (cursor.getCount() <= 0) {
                    log.logCrash("No alarm found with ID: " + alarmId);
                    return null;
                }

                if (cursor.getCount() > 1) {
                    log.logThrowable(new IllegalStateException("Query should only return one result, and not more"));
                    return null;
                }

                cursor.moveToFirst();

                alarm = readAlarm(cursor);
                log.logLine((alarm != null) ? "Found the alarm" : "Did not find the alarm");
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }

        return alarm;
    }

    /**
     * Builds an Alarm from the row the caller has already positioned the cursor on; the cursor is
     * not moved here. Location, alert types, schedule, note and media are each read through their
     * own table by the row's id.
     */
    private Alarm readAlarm(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            log.logThrowable(new IllegalStateException("trying to read with a cursor that is closed or isNull"));
            return null;
        }

        int aId = cursor.getInt(cursor.getColumnIndex("id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        int locId = cursor.getInt(cursor.getColumnIndex("vanillaLoc_id"));
        double radius = cursor.getDouble(cursor.getColumnIndex("distance_to_alarm"));
        // The stored text must equal a DistanceUnit constant name, otherwise DistanceUnit.valueOf
        // below throws IllegalArgumentException.
        String unit = cursor.getString(cursor.getColumnIndex("distance_unit"));

        //get the alarm's location
        NamedLocation location = VanillaLocDao.getLocById(locId, getHelper());

        //get the list of enabled alerts
        List<AlertType> enabledAlerts = notifications.getNotifications(aId, NotificationKind.MAIN_ALARM_NOTIFICATION);

        Alarm.AlarmBuilder builder = Alarm.newBuilder()
                .setTitle(name)
                .setRadius(radius, DistanceUnit.valueOf(unit))
                .setAlertTypes(enabledAlerts)
                .setSchedule(schedules.getSchedule(aId))
                .setNote(descriptions.getDescription(aId, NotificationKind.MAIN_ALARM_NOTIFICATION));

        // Copies the stored location into the builder's location part.
        builder.getLocationBuilder().copyFrom(location);

        // Media is read only when an enabled alert type uses audio, matching the rule in
        // saveAlarm; without a stored record the alert builder is left unchanged.
        if (AlertType.usesAudioOutput(enabledAlerts)) {
            MediaTable.MediaRecord record = mediaTable.getMedia(aId, NotificationKind.MAIN_ALARM_NOTIFICATION);

            if (record != null) {
                builder.getAlertBuilder()
                        .setRingtonePath(record.getPath())
                        .getVolumeBuilder()
                        .setVolume(record.getVol()).build();
            }
        }

        return builder.buildWithId(aId);
    }

    /**
     * Rewrites the stored alarm identified by existing's id with the values of updated, inside one
     * transaction. Notification, media and description rows are replaced by delete then insert,
     * and the location row is updated in place.
     */
    public void updateAlarm(final Alarm updated, final Alarm existing) {
        new TransactionalAction() {
            @Override
            protected void perform(SQLiteDatabase db) {
                Coordinate uc = updated.getLocation().getCoordinate();
                Coordinate ec = existing.getLocation().getCoordinate();

                // Exact double comparison: a change in either coordinate rewrites the location row
                // with updated's coordinate and name, while a new name with identical coordinates
                // is not written.
                if (uc.getLongitude() != ec.getLongitude() ||
                        uc.getLatitude() != ec.getLatitude()) {

                    VanillaLocDao.updateLoc(existing.getLocation().getId(), new NamedLocation.NamedLocationBuilder()
                            .setCoordinate(uc)
                            .setName(updated.getLocation().getName())
                            .build(), db);
                }

                ContentValues values = new ContentValues();
                values.put("name", updated.getTitle());
                values.put("distance_to_alarm", updated.getRadius().getValue());
                values.put("distance_unit", updated.getRadius().getUnit().toString());

                // Leaves perform without touching AlarmsV2 or its detail rows when the existing
                // alarm has no stored id.
                if (existing.getAlarmId() == Alarm.AlarmBuilder.NO_ALARM_ID) {
                    log.logThrowable(new IllegalStateException("Trying to update an alarm with a NO_ALARM_ID!!!!!"));
                    return;
                }

                db.update("AlarmsV2", values, "id = ?", new String[]{"" + existing.getAlarmId()});

                //delete from notifications for matching existing Id
                notifications.deleteNotifications(existing.getAlarmId(), NotificationKind.MAIN_ALARM_NOTIFICATION, db);
                //insert new ones
                NotificationsTable.saveNotifications(existing.getAlarmId(), NotificationKind.MAIN_ALARM_NOTIFICATION,
                        updated.getAlertTypes(), db);


                mediaTable.deleteMedia(existing.getAlarmId(), NotificationKind.MAIN_ALARM_NOTIFICATION, db);
                if (AlertType.usesAudioOutput(updated.getAlertTypes())) {
                    MediaTable.saveMedia(existing.getAlarmId(), NotificationKind.MAIN_ALARM_NOTIFICATION,
                            updated.getAlert().getRingtone().getUriString(),
                            updated.getAlert().getVolume().getVolume(),
                            db);
                }

                // A null schedule removes the stored one, an enabled schedule replaces it, and a
                // disabled one keeps the stored schedule rows and only marks them not enabled.
                if (updated.getSchedule() == null) {
                    schedules.deleteSchedule(existing.getAlarmId(), db);
                } else if (updated.getSchedule().isEnabled()) {
                    schedules.deleteSchedule(existing.getAlarmId(), db);
                    AlarmScheduleTable.insertSchedule(existing.getAlarmId(), updated.getSchedule(), db);
                } else {
                    schedules.updateEnabled(existing.getAlarmId(), false, db);
                }

                descriptions.deleteDescription(existing.getAlarmId(), NotificationKind.MAIN_ALARM_NOTIFICATION, db);

                if (updated.getNote() != null) {
                    DescriptionTable.saveDescription(updated.getNote(), NotificationKind.MAIN_ALARM_NOTIFICATION,
                            existing.getAlarmId(), db);
                }
            }

            @Override
            protected void onRollback() {

            }
        }.execute(getWritableDb(), true);
    }

    /**
     * Builds one placeholder per id, so ids 5 and 9 give the clause "( ?, ?)" with args "5" and
     * "9", and returns the names of matching rows in cursor order. Ids without a row add nothing,
     * and no matches give an immutable empty list.
     */
    public List<String> getAlarmNames(Collection<Integer> alarmIds) {
        StringBuilder questionMarks = new StringBuilder();
        final String[] args = new String[alarmIds.size()];
        int count = 0;
        questionMarks.append("(");

        // Separator before each placeholder: empty for the first one, a comma after that.
        String and = "";
        for (int id : alarmIds) {
            args[count] = "" + id;
            questionMarks.append(and);
            and = ",";
            questionMarks.append(" ?");
            count++;
        }

        questionMarks.append(")");

        final SQLiteDatabase db = getReadableDb();
        final String sql = "SELECT name FROM AlarmsV2 WHERE id in " + questionMarks.toString();

        log.logInfo("Executing query.... " + sql);
        log.logInfo("With values.... " + args.toString());
        try {
            final Cursor cursor = db.rawQuery(sql, args);

            try {
                if (cursor.getCount() > 0) {
                    List<String> names = new ArrayList<>();

                    cursor.moveToFirst();
                    String alarmName;
                    do {
                        alarmName = cursor.getString(cursor.getColumnIndex("name"));
                        names.add(alarmName);
                    } while (cursor.moveToNext());
                    return names;
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }

        return Collections.emptyList();
    }

    /**
     * Builds placeholders the same way as getAlarmNames but loads full alarms through readAlarm;
     * an empty id collection returns early without opening the database.
     */
    public List<Alarm> getAlarms(Collection<Integer> alarmIds) {
        if (alarmIds.isEmpty()) {
            return Collections.emptyList();
        }
        StringBuilder questionMarks = new StringBuilder();
        final String[] args = new String[alarmIds.size()];
        int count = 0;
        questionMarks.append("(");

        String and = "";
        for (int id : alarmIds) {
            args[count] = "" + id;
            questionMarks.append(and);
            and = ",";
            questionMarks.append(" ?");
            count++;
        }

        questionMarks.append(")");

        final SQLiteDatabase db = getReadableDb();
        final String sql = "SELECT * FROM AlarmsV2 WHERE id in " + questionMarks.toString();

        log.logInfo("Executing query.... " + sql);
        log.logInfo("With values.... " + args.toString());
        try {
            final Cursor cursor = db.rawQuery(sql, args);

            try {
                if (cursor.getCount() > 0) {
                    List<Alarm> alarms = new ArrayList<>();
                    cursor.moveToFirst();
                    do {
                        alarms.add(readAlarm(cursor));
                    } while (cursor.moveToNext());
                    return alarms;
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }

        return Collections.emptyList();
    }

    /**
     * Returns the largest id in AlarmsV2, or NO_ALARM_ID when the table is empty; only the first
     * row of the descending order is read.
     */
    private static int getLastAlarmId(SQLiteDatabase db) {
        final String sql = "SELECT id FROM AlarmsV2 ORDER BY id DESC";
        log.logInfo("-----Executing query: [" + sql + "]");
        final Cursor cursor = db.rawQuery(sql, null);
        try {
            int res = cursor.getCount();
            log.logInfo("----query has resultCount: " + res);

            if (res <= 0) {
                return Alarm.AlarmBuilder.NO_ALARM_ID;
            } else {
                cursor.moveToFirst();
                return cursor.getInt(cursor.getColumnIndex("id"));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes detail tables before AlarmsV2 and location rows last, all in one transaction,
     * keeping the cdaid alarm and its location row; returns false when it throws.
     */
    public boolean clearAllAlarms() {
        // The default alarm and its location id are read before the transaction starts, so the
        // deleteAll calls inside it can exclude them.
        final int cdaid = new UserPreferenceTable(getHelper()).getDefaultAlarmId();
        final int cdaLocationId = (int) getAlarm(cdaid).getLocation().getId();

        try {
            new TransactionalAction() {
                @Override
                protected void perform(SQLiteDatabase db) {
                    new ByDayScheduleTable(getHelper()).deleteAll(false, cdaid);
                    new ByFrequencyTable(getHelper()).deleteAll(false, cdaid);
                    schedules.deleteAll(false, cdaid);
                    notifications.deleteAll(false, cdaid);
                    mediaTable.deleteAll(false, cdaid);
                    descriptions.deleteAll(false, cdaid);
                    AlarmsTable.this.deleteAll(false, cdaid);
                    vanillaLocations.deleteAll(false, cdaLocationId);
                }

                @Override
                protected void onRollback() {
                }
            }.execute(getWritableDb(), true);
        } catch (Exception e) {
            log.logThrowable(e);
            return false;
        }

        return true;
    }

    /**
     * Proposes "Alarm#" followed by the highest id plus one and moves up while the name is taken;
     * with highest id 7 and "Alarm#8" taken it returns "Alarm#9". The 21st candidate is returned
     * even if it is also taken.
     */
    public String nextAlarmName() {
        SQLiteDatabase db = getReadableDb();
        try {
            int lastId = getLastAlarmId(db) + 1;

            String format;
            int tries = 0;
            do {
                format = "Alarm#" + lastId;
                if (!existsByNameIn(format, db) || tries >= 20) {
                    break;
                } else {
                    lastId++;
                    log.logInfo("already exists alarm id: " + lastId);
                }

                tries++;
            } while (true);

            return format;

        } finally {
            db.close();
        }
    }

    /**
     * id is AUTOINCREMENT, so SQLite does not reuse ids of deleted rows and a new row always gets
     * the highest id. place_id and txt_id are not written by alarmToValues or updateAlarm.
     */
    public static String getCreateSql() {
        return "CREATE TABLE AlarmsV2(id INTEGER PRIMARY KEY AUTOINCREMENT, place_id TEXT,vanillaLoc_id INTEGER,name TEXT NOT NULL,distance_to_alarm REAL NOT NULL,distance_unit TEXT NOT NULL,txt_id INTEGER,FOREIGN KEY(place_id) REFERENCES Places(place_id),FOREIGN KEY(vanillaLoc_id) REFERENCES VanillaLoc(id),FOREIGN KEY(txt_id) REFERENCES TextMessageTable(COLUMN_ID))";
    }

    /**
     * Returns the same statement as getCreateSql.
     */
    public static String getCreateSqlAlt() {
        return "CREATE TABLE AlarmsV2(id INTEGER PRIMARY KEY AUTOINCREMENT, place_id TEXT,vanillaLoc_id INTEGER,name TEXT NOT NULL,distance_to_alarm REAL NOT NULL,distance_unit TEXT NOT NULL,txt_id INTEGER,FOREIGN KEY(place_id) REFERENCES Places(place_id),FOREIGN KEY(vanillaLoc_id) REFERENCES VanillaLoc(id),FOREIGN KEY(txt_id) REFERENCES TextMessageTable(COLUMN_ID))";
    }
}
