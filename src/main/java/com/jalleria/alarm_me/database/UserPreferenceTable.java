/*
 * Stores user settings in a single-row table with id 1 and maps that row to UserSettings,
 * MediaFade, a default alarm id and alert timeouts. insertDefaultRow, given an open database,
 * first saves a default alarm through AlarmsTable, then writes the row with built-in defaults,
 * that alarm's id and 240 for each timeout. Readers open a readable database from DatabaseTable,
 * read the first row and, on any exception, log it, call showError and fall back to a default
 * value, closing the database in every case. Writers run through TransactionalAction with a
 * transaction, which also closes the writable database. Updates address the row with COLUMN_ID =
 * 1.
 */
package com.jalleria.alarm_me.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.geo.MapStyle;
import com.jalleria.alarm_me.model.MediaFade;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.slidebars.TimeRangeSelectorView;
import com.jalleria.alarm_me.util.AppConstants;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.UserSettings;

public class UserPreferenceTable extends DatabaseTable {

    private static final Logger logger = new Logger(UserPreferenceTable.class);

    /**
     * Returned by loadSettings when reading throws, and the source of the settings
     * insertDefaultRow writes; its alert timeouts come from AppConstants.
     */
    private static final UserSettings defaultSettings = new UserSettings(
            true,
            false,
            MapStyle.DEFAULT,
            false,
            false,
            AppConstants.DEFAULT_ALERT_TIMEOUTS
    );
    /**
     * Fade on with 3 seconds for both ringtone and external audio; loadMediaFade returns it when
     * the table is empty or a read fails.
     */
    private static final MediaFade defaultMediaFade = new MediaFade.MediaFadeBuilder()
            .setEnabled(true)
            .setExternalFadeSeconds(3)
            .setRingtoneFadeSeconds(3)
            .build();

    public UserPreferenceTable(AlarmsDbHelper db) {
        super(db, TABLE_NAME);
    }

    /**
     * Works on the caller's open database and never closes it; the default alarm is saved first so
     * that its returned id can go into CDAID.
     */
    static void insertDefaultRow(SQLiteDatabase db) {

        int cdaid = AlarmsTable.saveAlarm(AppConstants.DEFAULT_ALARM, db, false);

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_ID, 1);
        // These settings go in as Boolean values, which SQLite binding stores as 1 or 0, matching
        // the == 1 checks in loadSettings.
        contentValues.put(COLUMN_ADAPTIVE_NIGHT_MODE_ENABLED, defaultSettings.isNightMode());
        contentValues.put(COLUMN_POWER_SAVING_ENABLED, defaultSettings.isPowerSaver());
        contentValues.put(COLUMN_GPS_NOTI_ON_LOOSE, defaultSettings.isGpsLostNotification());
        contentValues.put(COLUMN_MAP_TYPE_STYLE, defaultSettings.getMapStyle().toString());
        // 0 means the tip has not been turned off.
        contentValues.put(COLUMN_DO_NOT_SHOW_ADD_ALARM_TIP, 0);
        contentValues.put(COLUMN_OPTIMIZE_GPS, defaultSettings.isGpsOptimize());
        contentValues.put(COLUMN_DO_NOT_SHOW_RADIUS_RECOMMENDATION_TIP, 0);

        contentValues.put(AUDIO_FADE_ENABLED, defaultMediaFade.isEnabled());
        // The default stores 3 seconds in each fade column.
        contentValues.put(RINGTONE_AUDIO_FADE, defaultMediaFade.getRingtoneFadeSeconds());
        contentValues.put(EXTERNAL_AUDIO_FADE, defaultMediaFade.getExternalFadeSeconds());

        contentValues.put(COLUMN_CDAID, cdaid);
        // 240 is written to all three timeout columns here, where saveSettings stores the location,
        // scheduled and GPS-lost alert timeouts.
        contentValues.put(COLUMN_CLAT, 240);
        contentValues.put(COLUMN_CSAAT, 240);
        contentValues.put(COLUMN_CGPSLAT, 240);

        db.insert(TABLE_NAME, null, contentValues);
    }

    /**
     * Reads CDAID from the caller's database without closing it, unlike getDefaultAlarmId; an
     * empty table throws IllegalStateException here.
     */
    public static int readDefaultAlarmId(SQLiteDatabase db) {
        return queryInt(COLUMN_CDAID, db);
    }

    /**
     * Falls back to 240 when the read fails, the same value insertDefaultRow stores.
     */
    public int getScheduledAlarmTimeout() {
        SQLiteDatabase db = getReadableDb();
        int value;
        try {
            value = queryInt(COLUMN_CSAAT, db);
        } catch (Exception e) {
            logger.logThrowable(e);
            showError();
            value = 240;
        } finally {
            db.close();
        }
        return value;
    }

    /**
     * The parameter is a column name, concatenated into the SELECT; callers pass only this class's
     * column constants. With no WHERE clause, the first row returned is read. An empty result
     * throws IllegalStateException, which the public getters catch and turn into a default.
     */
    private static int queryInt(String query, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT " + query + " FROM " + TABLE_NAME, null);
        int value;
        try {
            if (cursor.getCount() <= 0) throw new IllegalStateException("No result found! Error!");
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(query);
            value = cursor.getInt(columnIndex);
        } finally {
            cursor.close();
        }
        return value;
    }

    /**
     * On failure this returns Alarm.AlarmBuilder.NO_ALARM_ID instead of throwing, so a caller has
     * to check for that value.
     */
    public int getDefaultAlarmId() {
        SQLiteDatabase db = getReadableDb();
        int value;
        try {
            value = queryInt(COLUMN_CDAID, db);
        } catch (Exception e) {
            logger.logThrowable(e);
            showError();
            value = Alarm.AlarmBuilder.NO_ALARM_ID;
        } finally {
            db.close();
        }
        return value;
    }

    /**
     * Sets the add-alarm tip flag to 1 on row 1; if no row exists, the update matches nothing and
     * no error is raised.
     */
    public void disableAddAlarmTip() {
        new TransactionalAction() {
            @Override
            protected void perform(SQLiteDatabase db) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_DO_NOT_SHOW_ADD_ALARM_TIP, 1);
                db.update(TABLE_NAME, contentValues, COLUMN_ID + " = 1", null);
            }

            @Override
            protected void onRollback() {

            }
        }.execute(getWritableDb(), true);
    }

    /**
     * Same pattern as disableAddAlarmTip, for the radius recommendation tip.
     */
    public void disableRadiusTip() {
        new TransactionalAction() {
            @Override
            protected void perform(SQLiteDatabase db) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_DO_NOT_SHOW_RADIUS_RECOMMENDATION_TIP, 1);
                db.update(TABLE_NAME, contentValues, COLUMN_ID + " = 1", null);
            }

            @Override
            protected void onRollback() {

            }
        }.execute(getWritableDb(), true);
    }

    /**
     * Reports no id column; this class addresses its row through COLUMN_ID = 1 in its own
     * statements.
     */
    @Override
    protected String getIdColumn() {
        return null;
    }

    /**
     * Sets both do-not-show flags back to 0, the values insertDefaultRow starts with, in a single
     * update.
     */
    public void resetTips() {
        new TransactionalAction() {
            @Override
            protected void perform(SQLiteDatabase db) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_DO_NOT_SHOW_ADD_ALARM_TIP, 0);
                contentValues.put(COLUMN_DO_NOT_SHOW_RADIUS_RECOMMENDATION_TIP, 0);
                db.update(TABLE_NAME, contentValues, COLUMN_ID + " = 1", null);
            }

            @Override
            protected void onRollback() {

            }
        }.execute(getWritableDb(), true);
    }

    public void saveSettings(final UserSettings settings) {
        new TransactionalAction() {

            @Override
            protected void perform(SQLiteDatabase db) {
                // Counted inside the transaction, so the choice between insert and update is made
                // on the same state the write goes to.
                long numRows = DatabaseUtils.queryNumEntries(db, TABLE_NAME);
                ContentValues contentValues = new ContentValues();
                // Booleans are written as explicit 1 or 0 so that loadSettings can compare them
                // with == 1.
                contentValues.put(COLUMN_ADAPTIVE_NIGHT_MODE_ENABLED, settings.isNightMode() ? 1 : 0);
                contentValues.put(COLUMN_POWER_SAVING_ENABLED, settings.isPowerSaver() ? 1 : 0);
                contentValues.put(COLUMN_GPS_NOTI_ON_LOOSE, settings.isGpsLostNotification() ? 1 : 0);
                contentValues.put(COLUMN_MAP_TYPE_STYLE, settings.getMapStyle().toString());
                contentValues.put(COLUMN_OPTIMIZE_GPS, settings.isGpsOptimize() ? 1 : 0);
                contentValues.put(COLUMN_CLAT, settings.getAlertTimeouts().getLocationTimeout());
                contentValues.put(COLUMN_CSAAT, settings.getAlertTimeouts().getScheduledTimeout());
                contentValues.put(COLUMN_CGPSLAT, settings.getAlertTimeouts().getGpsLostTimeout());
                // Example: on an empty table numRows is 0, so a row is inserted with COLUMN_ID 1;
                // with any row present, row 1 is updated instead.
                if(numRows<=0){
                    contentValues.put(COLUMN_ID, 1);
                    db.insert(TABLE_NAME, null, contentValues);
                }else db.update(TABLE_NAME, contentValues, COLUMN_ID + " = 1", null);
            }

            @Override
            protected void onRollback() {

            }
        }.execute(getWritableDb(), true);
    }

    /**
     * Only an existing row is changed; on an empty table nothing is written.
     */
    public void resetMapStyle() {
        new TransactionalAction() {

            @Override
            protected void perform(SQLiteDatabase db) {
                long numRows = DatabaseUtils.queryNumEntries(db, TABLE_NAME);
                ContentValues contentValues = new ContentValues();

                contentValues.put(COLUMN_MAP_TYPE_STYLE, MapStyle.DEFAULT.toString());
                if(numRows>0)db.update(TABLE_NAME, contentValues, COLUMN_ID + " = 1", null);
            }

            @Override
            protected void onRollback() {

            }
        }.execute(getWritableDb(), true);
    }

    /**
     * Returns null for an empty table but defaultSettings when any read throws; the early return
     * still runs both finally blocks, closing the cursor and the database.
     */
    public UserSettings loadSettings() {
        SQLiteDatabase db = getReadableDb();
        UserSettings value;
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
            try {
                if (cursor.getCount() <= 0) return null;
                cursor.moveToFirst();
                boolean autoNight = cursor.getInt(cursor.getColumnIndex(COLUMN_ADAPTIVE_NIGHT_MODE_ENABLED)) == 1;
                boolean powerSaving = cursor.getInt(cursor.getColumnIndex(COLUMN_POWER_SAVING_ENABLED)) == 1;
                // The style is stored with toString and read back through MapStyle.fromName, so
                // these two have to stay in step.
                MapStyle mapStyle = MapStyle.fromName(cursor.getString(cursor.getColumnIndex(COLUMN_MAP_TYPE_STYLE)));
                boolean gpsNotification = cursor.getInt(cursor.getColumnIndex(COLUMN_GPS_NOTI_ON_LOOSE)) == 1;
                boolean optimizeGps = cursor.getInt(cursor.getColumnIndex(COLUMN_OPTIMIZE_GPS)) == 1;
                TimeRangeSelectorView.AlertTimeouts alertTimeouts = new TimeRangeSelectorView.AlertTimeoutsBuilder()
                        .setLocationTimeout(cursor.getInt(cursor.getColumnIndex(COLUMN_CLAT)))
                        .setScheduledTimeout(cursor.getInt(cursor.getColumnIndex(COLUMN_CSAAT)))
                        .setGpsLostTimeout(cursor.getInt(cursor.getColumnIndex(COLUMN_CGPSLAT)))
                        .build();
                value = new UserSettings(autoNight, powerSaving, mapStyle, gpsNotification, optimizeGps, alertTimeouts);
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            logger.logThrowable(e);
            showError();
            value = defaultSettings;
        } finally {
            db.close();
        }
        return value;
    }

    /**
     * Unlike loadSettings, an empty table gives defaultMediaFade here rather than null.
     */
    public MediaFade loadMediaFade() {
        SQLiteDatabase db = getReadableDb();
        MediaFade value;
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
            try {
                if (cursor.getCount() <= 0) return defaultMediaFade;
                MediaFade.MediaFadeBuilder fadeBuilder = new MediaFade.MediaFadeBuilder();
                cursor.moveToFirst();
                boolean enabled = cursor.getInt(cursor.getColumnIndex(AUDIO_FADE_ENABLED)) == 1;
                fadeBuilder.setEnabled(enabled);
                int ringtoneFadeSeconds = cursor.getInt(cursor.getColumnIndex(RINGTONE_AUDIO_FADE));
                fadeBuilder.setRingtoneFadeSeconds(ringtoneFadeSeconds);
                int externalFadeSeconds = cursor.getInt(cursor.getColumnIndex(EXTERNAL_AUDIO_FADE));
                fadeBuilder.setExternalFadeSeconds(externalFadeSeconds);
                value = fadeBuilder.build();
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            logger.logThrowable(e);
            showError();
            value = defaultMediaFade;
        } finally {
            db.close();
        }
        return value;
    }

    /**
     * When fade is disabled, only the enabled flag is written and the stored seconds stay as they
     * were, so loadMediaFade still returns the earlier durations.
     */
    public void saveMediaFade(final MediaFade fadeDuration) {
        new TransactionalAction() {
            @Override
            protected void perform(SQLiteDatabase db) {
                logger.logCrash("Updating media fade item!...");
                ContentValues contentValues = new ContentValues();
                contentValues.put(AUDIO_FADE_ENABLED, fadeDuration.isEnabled() ? 1 : 0);
                if (fadeDuration.isEnabled()) {
                    contentValues.put(RINGTONE_AUDIO_FADE, fadeDuration.getRingtoneFadeSeconds());
                    contentValues.put(EXTERNAL_AUDIO_FADE, fadeDuration.getExternalFadeSeconds());
                }
                db.update(TABLE_NAME, contentValues, COLUMN_ID + " = 1", null);
                logger.logCrash("Success media fade item update!");
            }

            @Override
            protected void onRollback() {

            }
        }.execute(getWritableDb(), true);
    }

    public static final String TABLE_NAME = "UserPreference";
    //only one row should exist
    public static final String COLUMN_ID = "COLUMN_ID";
    private static final String COLUMN_ADAPTIVE_NIGHT_MODE_ENABLED = "COLUMN_ADAPTIVE_NIGHT_MODE_ENABLED";
    private static final String COLUMN_POWER_SAVING_ENABLED = "COLUMN_POWER_SAVING_ENABLED";
    private static final String COLUMN_GPS_NOTI_ON_LOOSE = "COLUMN_GPS_NOTI_ON_LOOSE";
    public static final String COLUMN_DO_NOT_SHOW_ADD_ALARM_TIP = "COLUMN_DO_NOT_SHOW_ADD_ALARM_TIP";
    //Map type style
    private static final String COLUMN_MAP_TYPE_STYLE = "COLUMN_MAP_TYPE_STYLE";
    public static final String COLUMN_DO_NOT_SHOW_RADIUS_RECOMMENDATION_TIP = "COLUMN_DO_NOT_SHOW_RADIUS_RECOMMENDATION_TIP";
    private static final String COLUMN_OPTIMIZE_GPS = "COLUMN_OPTIMIZE_GPS";
    private static final String AUDIO_FADE_ENABLED = "isMediaFadeEnabled";
    //value in seconds
    private static final String RINGTONE_AUDIO_FADE = "ringtoneAudioFade";
    //values in seconds
    private static final String EXTERNAL_AUDIO_FADE = "externalAudioFade";
    //id of the default alarm saved when the row is created
    private static final String COLUMN_CDAID = "CDAID";
    private static final String COLUMN_CLAT = "CLAT";
    private static final String COLUMN_CSAAT = "CSAAT";
    private static final String COLUMN_CGPSLAT = "CGPSLAT";


    /**
     * Both branches build the same column list and differ only in the trailing semicolon. The
     * fade, CDAID, timeout and GPS-optimize columns are written here as literals rather than
     * through their constants, so renaming a constant would not change the schema. CDAID and the
     * three timeout columns are the only nullable ones.
     */
    public static String createTableSql(final boolean withSemicolon) {
        final String AUDIO_MEDIA_SCHEME = "isMediaFadeEnabled INTEGER NOT NULL,ringtoneAudioFade INTEGER NOT NULL,externalAudioFade INTEGER NOT NULL,";
        final String defaultAlarmAndTimeoutColumns = "CDAID INTEGER,CLAT INTEGER,CSAAT INTEGER,CGPSLAT INTEGER,";
        final String OPTIMIZE_GPS = "COLUMN_OPTIMIZE_GPS INTEGER NOT NULL";

        String value;
        if (withSemicolon) {
            value = "CREATE TABLE " + TABLE_NAME + "("
                    + COLUMN_ID + " INTEGER NOT NULL,"
                    + COLUMN_ADAPTIVE_NIGHT_MODE_ENABLED + " INTEGER NOT NULL,"
                    + COLUMN_POWER_SAVING_ENABLED + " INTEGER NOT NULL,"
                    + COLUMN_DO_NOT_SHOW_ADD_ALARM_TIP + " INTEGER NOT NULL,"
                    + COLUMN_MAP_TYPE_STYLE + " TEXT NOT NULL,"
                    + COLUMN_GPS_NOTI_ON_LOOSE + " INTEGER NOT NULL,"
                    + COLUMN_DO_NOT_SHOW_RADIUS_RECOMMENDATION_TIP + " INTEGER NOT NULL,"
                    + AUDIO_MEDIA_SCHEME
                    + defaultAlarmAndTimeoutColumns
                    + OPTIMIZE_GPS
                    + ");";
        } else {
            value = "CREATE TABLE " + TABLE_NAME + "("
                    + COLUMN_ID + " INTEGER NOT NULL,"
                    + COLUMN_ADAPTIVE_NIGHT_MODE_ENABLED + " INTEGER NOT NULL,"
                    + COLUMN_POWER_SAVING_ENABLED + " INTEGER NOT NULL,"
                    + COLUMN_DO_NOT_SHOW_ADD_ALARM_TIP + " INTEGER NOT NULL,"
                    + COLUMN_MAP_TYPE_STYLE + " TEXT NOT NULL,"
                    + COLUMN_GPS_NOTI_ON_LOOSE + " INTEGER NOT NULL,"
                    + COLUMN_DO_NOT_SHOW_RADIUS_RECOMMENDATION_TIP + " INTEGER NOT NULL,"
                    + AUDIO_MEDIA_SCHEME
                    + defaultAlarmAndTimeoutColumns
                    + OPTIMIZE_GPS
                    + ")";
        }
        return value;
    }
}
