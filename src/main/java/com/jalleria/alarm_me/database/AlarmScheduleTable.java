/*
 * Stores and loads each alarm's schedule settings across a main table keyed by alarm id and
 * several child tables holding day schedules, repeat frequencies, alert outputs, media and a
 * label. Saving replaces everything: inside one transaction every row for the alarm is deleted and
 * then written again, and the schedule type decides whether frequency rows or by-day rows are
 * written. Each read runs one query on the main table, then builds an AlarmSettings per row by
 * pulling the child rows through the sibling table objects. Enabling or disabling touches only the
 * main table's enabled flag, and static builders supply the current and legacy CREATE TABLE
 * statements.
 */
package com.jalleria.alarm_me.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings;
import com.jalleria.alarm_me.model.SparseList;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.util.Logger;

import java.util.Collection;
import java.util.List;

public class AlarmScheduleTable extends DatabaseTable {

    static final String TABLE_NAME = "AlarmSchedule";

    private static final Logger LOG = new Logger(AlarmScheduleTable.class);
    /**
     * The by-day and frequency tables are created here from the media table's helper, while the
     * notification, description and media tables are shared instances passed in.
     */
    private final ByDayScheduleTable byDayTable;
    private final ByFrequencyTable frequencyTable;
    private final NotificationsTable notificationTable;
    private final DescriptionTable descriptionTable;
    private final MediaTable mediaTable;

    /**
     * Every table reuses the media table's helper, so all reads and writes go to the same
     * database; mediaTable must not be null.
     */
    public AlarmScheduleTable(MediaTable mediaTable, NotificationsTable notificationTable, DescriptionTable descriptionTable) {
        super(mediaTable.getHelper(), "AlarmSchedule");
        this.byDayTable = new ByDayScheduleTable(mediaTable.getHelper());
        this.frequencyTable = new ByFrequencyTable(mediaTable.getHelper());
        this.notificationTable = notificationTable;
        this.mediaTable = mediaTable;
        this.descriptionTable = descriptionTable;
    }

    @Override
    protected String getIdColumn() {
        return Columns.ALARM_ID;
    }

    /**
     * Delete must run before insert: alarmId is the primary key, so inserting while the old row
     * still exists would hit a constraint conflict and leave the old schedule in place.
     */
    public void save(final int alarmId, final AlarmSettings settings) {
        new TransactionalAction() {

            @Override
            protected void perform(SQLiteDatabase database) {
                deleteSchedule(alarmId, database);
                insertSchedule(alarmId, settings, database);
            }

            @Override
            protected void onRollback() {

            }

        }.execute(getWritableDb(), true);

    }

    /**
     * Booleans are stored as 1/0 and the repeat type as its enum name, which buildSchedule reads
     * back with valueOf; renaming a constant would make existing rows fail to load with
     * IllegalArgumentException. Runs on the caller's database so it shares the caller's
     * transaction.
     */
    static void insertSchedule(int alarmId, AlarmSettings settings, SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put(Columns.ALARM_ID, alarmId);
        values.put(Columns.IS_ENABLED, settings.isEnabled() ? 1 : 0);
        values.put(Columns.USE_TYPE, settings.getUseType().name());
        values.put(Columns.VIBE, settings.isVibrate() ? 1 : 0);
        LOG.logCrash("Saving alarm schedule...");
        database.insert(TABLE_NAME, null, values);
        // Only REPEAT writes frequency rows and only BY_DAY writes day rows; any other type is
        // logged and saved with no timing rows.
        switch (settings.getUseType()) {
            case REPEAT:
                ByFrequencyTable.saveFrequencies(alarmId, settings.getFrequencies(), database);
                break;
            case BY_DAY:
                ByDayScheduleTable.saveSchedules(alarmId, settings.getDaysSelected(), database);
                break;
            default:
                LOG.logThrowable(new UnsupportedOperationException("Do not know how to handle save type: " + settings.getUseType().name()));
                break;
        }
        // Outputs are saved for every type, while a media row is written only when the outputs
        // include audio and a description row only for a non-null label, so reads must tolerate
        // missing media and label rows.
        NotificationsTable.saveNotifications(alarmId, NotificationKind.SCHEDULED_NOTIFICATION, settings.getOutputs(), database);
        if (AlertType.usesAudioOutput(settings.getOutputs())) {
            MediaTable.saveMedia(alarmId, NotificationKind.SCHEDULED_NOTIFICATION, settings.getSound().getRingtone().getUriString(), settings.getSound().getVolume().getVolume(), database);
        }
        if (settings.getLabel() != null) {
            DescriptionTable.saveDescription(settings.getLabel(), NotificationKind.SCHEDULED_NOTIFICATION, alarmId, database);
        }
        LOG.logCrash("Successfully saved alarm schedule!");
    }


    /**
     * The boolean from updateEnabledForIds is discarded, so callers cannot tell whether any row
     * matched.
     */
    public void setEnabled(final Collection<Integer> alarmIds, final boolean enabled) {
        new TransactionalAction() {

            @Override
            protected void perform(SQLiteDatabase database) {
                updateEnabledForIds(alarmIds, enabled, database);
            }

            @Override
            protected void onRollback() {

            }

        }.execute(getWritableDb(), true);

    }

    /**
     * Removes the main row plus all SCHEDULED_NOTIFICATION child rows for one alarm. It is an
     * instance method because it goes through the injected table objects, and it uses the given
     * database so a surrounding transaction covers every delete.
     */
    void deleteSchedule(int alarmId, SQLiteDatabase database) {
        LOG.logCrash("Deleting alarm schedule: " + alarmId);
        database.delete(getTableName(), getIdColumn() + " = ?", new String[]{alarmId + ""});
        byDayTable.deleteForAlarm(alarmId, database);
        frequencyTable.deleteForAlarm(alarmId, database);
        notificationTable.deleteNotifications(alarmId, NotificationKind.SCHEDULED_NOTIFICATION, database);
        mediaTable.deleteMedia(alarmId, NotificationKind.SCHEDULED_NOTIFICATION, database);
        descriptionTable.deleteDescription(alarmId, NotificationKind.SCHEDULED_NOTIFICATION, database);
        LOG.logCrash("Successfully deleted alarm schedule");
    }

    /**
     * Static bulk form of deleteSchedule, removing the main rows and the same child rows for every
     * id in the IN clause.
     */
    public static void deleteSchedules(InClause<Integer> inClause, SQLiteDatabase database) {
        LOG.logCrash("Deleting alarm schedules: " + inClause.getArgs().toString());
        database.delete(TABLE_NAME, Columns.ALARM_ID + " in " + inClause.getClause(), inClause.getArgs());
        ByDayScheduleTable.deleteSchedules(inClause, database);
        ByFrequencyTable.deleteFrequencies(inClause, database);
        NotificationsTable.deleteNotificationsIn(inClause, NotificationKind.SCHEDULED_NOTIFICATION, database);
        MediaTable.deleteMediaIn(inClause, NotificationKind.SCHEDULED_NOTIFICATION, database);
        DescriptionTable.deleteDescriptionsFor(inClause, NotificationKind.SCHEDULED_NOTIFICATION, database);
        LOG.logCrash("Successfully deleted alarm schedule");
    }

    /**
     * Builds a parameterised IN list, one placeholder per id. For ids [4, 7, 9] the clause becomes
     * "alarmId in ( ?, ?, ?)" with arguments ["4", "7", "9"]. Returns true when at least one row
     * was updated.
     */
    private boolean updateEnabledForIds(Collection<Integer> ids, boolean enabled, SQLiteDatabase database) {
        ContentValues enabledValues = new ContentValues();
        enabledValues.put(Columns.IS_ENABLED, enabled ? 1 : 0);

        StringBuilder builder = new StringBuilder();
        builder.append(getIdColumn()).append(" in ");
        String[] values = new String[ids.size()];
        String delim = "";
        builder.append("(");
        int i = 0;
        // The delimiter starts empty and becomes a comma after the first id, so commas appear only
        // between placeholders.
        for (Integer id : ids) {
            values[i] = id.intValue() + "";
            builder.append(delim).append(" ?");
            delim = ",";
            i++;
        }
        builder.append(")");
        LOG.logInfo("Executing update where clause: " + builder.toString());
        LOG.logInfo("with values..... " + values.toString());
        return database.update(getTableName(), enabledValues, builder.toString(), values) > 0;
    }

    /**
     * Single-alarm form; true only if a row with that id existed and was updated.
     */
    boolean updateEnabled(int alarmId, boolean enabled, SQLiteDatabase database) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(Columns.IS_ENABLED, enabled ? 1 : 0);
        return database.update(getTableName(), contentValues, getIdColumn() + " = ?", new String[]{alarmId + ""}) > 0;
    }

    /**
     * Binds the type's enum name to the scheduleType filter and returns the matching schedules
     * keyed by alarm id, or an empty array when none match. The cursor is closed before the
     * database.
     */
    public SparseArray<AlarmSettings> getSchedulesByType(AlarmSettings.RepeatType type) {
        SQLiteDatabase database = getReadableDb();
        try {
            SparseArray<AlarmSettings> all = new SparseArray<AlarmSettings>();
            String query = Query.SELECT_ALL_SCHEDULES;
            LOG.logLine("Executing query: " + query);
            Cursor cursor = database.rawQuery(query, new String[]{type.name()});
            try {
                // moveToFirst runs only when rows exist, and the do-while then visits each row
                // exactly once.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        putScheduleFromCursor(cursor, all);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            return all;
        } finally {
            database.close();
        }
    }

    /**
     * Keys the map by alarm id; since alarmId is the primary key, no two rows can overwrite each
     * other.
     */
    private void putScheduleFromCursor(Cursor cursor, SparseArray<AlarmSettings> all) {
        int id = cursor.getInt(cursor.getColumnIndex(Columns.ALARM_ID));
        AlarmSettings settings = buildSchedule(cursor, id);
        all.put(id, settings);
    }

    private AlarmSettings readSchedule(Cursor cursor) {
        int alarmId = cursor.getInt(cursor.getColumnIndex(Columns.ALARM_ID));
        return buildSchedule(cursor, alarmId);
    }

    /**
     * The cursor must already be on a row. Each child lookup goes through its own table object, so
     * one schedule costs several extra queries.
     */
    private AlarmSettings buildSchedule(Cursor cursor, int alarmId) {
        AlarmSettings.Builder builder = new AlarmSettings.Builder();
        boolean enabled = cursor.getInt(cursor.getColumnIndex(Columns.IS_ENABLED)) == 1;
        AlarmSettings.RepeatType type = AlarmSettings.RepeatType.valueOf(
                cursor.getString(cursor.getColumnIndex(Columns.USE_TYPE))
        );
        builder.setUseType(type);
        builder.setEnabled(enabled);
        switch (type) {
            case REPEAT:
                builder.setFrequencies(frequencyTable.getFrequencies(alarmId));
                break;
            case BY_DAY:
                builder.setDaysSelected(byDayTable.getDaySchedules(alarmId));
                break;
            default:
                LOG.logThrowable(new UnsupportedOperationException("Do not know how to handle save type: " + type.name()));
                break;
        }
        List<AlertType> dests = notificationTable.getNotifications(alarmId, NotificationKind.SCHEDULED_NOTIFICATION);
        builder.setOutputs(dests);
        // The sound is set only when the outputs include audio and a media record exists;
        // otherwise the builder keeps whatever sound it starts with.
        if (AlertType.usesAudioOutput(dests)) {
            MediaTable.MediaRecord record = mediaTable.getMedia(alarmId, NotificationKind.SCHEDULED_NOTIFICATION);
            if (record != null) {
                builder.getSound().setRingtonePath(record.getPath()).getVolumeBuilder().setVolume(record.getVol());
            }
        }
        // The CIAAA column exists only in the createTableSql schema, not in the legacy one.
        boolean vibrate = cursor.getInt(cursor.getColumnIndex(Columns.VIBE)) == 1;
        builder.setVibrate(vibrate);
        builder.setLabel(descriptionTable.getDescription(alarmId, NotificationKind.SCHEDULED_NOTIFICATION));
        return builder.build();
    }

    /**
     * Binds "1", the value insertSchedule stores for enabled. Passing a SparseList to
     * putScheduleFromCursor compiles only because SparseList is a SparseArray. A fresh empty list
     * is returned when nothing is enabled.
     */
    public SparseList<AlarmSettings> getEnabledSchedules() {
        SQLiteDatabase database = getReadableDb();
        try {
            String query = Query.SELECT_ALL_ENABLED;
            LOG.logLine("Executing query: " + query);
            Cursor cursor = database.rawQuery(query, new String[]{1 + ""});
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    SparseList<AlarmSettings> all = new SparseList<AlarmSettings>();
                    do {
                        putScheduleFromCursor(cursor, all);
                    } while (cursor.moveToNext());
                    return all;
                }
            } finally {
                cursor.close();
            }
            return new SparseList<AlarmSettings>();
        } finally {
            database.close();
        }
    }

    /**
     * Returns null when no schedule row exists for the id, so callers must check for it.
     */
    public AlarmSettings getSchedule(int alarmId) {
        SQLiteDatabase database = getReadableDb();
        try {
            String query = Query.SELECT_ALARM_BY_ID;
            LOG.logLine("Executing query: " + query);
            Cursor cursor = database.rawQuery(query, new String[]{alarmId + ""});
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    return readSchedule(cursor);
                }
            } finally {
                cursor.close();
            }
            return null;
        } finally {
            database.close();
        }
    }

    /**
     * alarmId is the primary key, which allows one schedule row per alarm, and it must reference
     * an id in AlarmsV2.
     */
    public static String createTableSql() {
        return "CREATE TABLE " + TABLE_NAME + "(" +
                Columns.ALARM_ID + " INTEGER NOT NULL, " +
                Columns.IS_ENABLED + " INTEGER NOT NULL, " +
                Columns.USE_TYPE + " TEXT NOT NULL, " +
                Columns.VIBE + " INTEGER NOT NULL, " +
                "PRIMARY KEY (" + Columns.ALARM_ID + " ), " +
                "FOREIGN KEY(" + Columns.ALARM_ID + ") REFERENCES " + "AlarmsV2" + "(" + "id" + ") )";
    }

    /**
     * Same as createTableSql except it has no CIAAA column.
     */
    public static String createTableLegacySql() {
        return "CREATE TABLE " + TABLE_NAME + "(" +
                Columns.ALARM_ID + " INTEGER NOT NULL, " +
                Columns.IS_ENABLED + " INTEGER NOT NULL, " +
                Columns.USE_TYPE + " TEXT NOT NULL, " +
                "PRIMARY KEY (" + Columns.ALARM_ID + " ), " +
                "FOREIGN KEY(" + Columns.ALARM_ID + ") REFERENCES " + "AlarmsV2" + "(" + "id" + ") )";
    }

    /**
     * These names are shared by the CREATE statements, the queries and the cursor reads, so
     * changing one means changing all three places and existing tables.
     */
    static class Columns {

        private Columns() {

        }

        static final String ALARM_ID = "alarmId";
        static final String IS_ENABLED = "isEnabled";
        static final String USE_TYPE = "scheduleType";
        static final String VIBE = "CIAAA";

    }

    /**
     * Each query has exactly one placeholder, which the calling method binds.
     */
    private static class Query {

        private Query() {

        }

        public static final String SELECT_ALL_SCHEDULES =
                "SELECT * FROM " + TABLE_NAME
                        + " WHERE " + Columns.USE_TYPE + " = ?";

        public static final String SELECT_ALL_ENABLED =
                "SELECT * FROM " + TABLE_NAME
                        + " WHERE " + Columns.IS_ENABLED + " = ? ";

        public static final String SELECT_ALARM_BY_ID =
                "SELECT * FROM " + TABLE_NAME
                        + " WHERE " + Columns.ALARM_ID + " = ? ";

    }
}
