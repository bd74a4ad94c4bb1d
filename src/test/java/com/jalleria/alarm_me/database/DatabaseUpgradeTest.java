/*
 * Builds a version 1 alarms.db by hand before AlarmsDbHelper opens it, so the first open upgrades
 * it through every migration to version 17. The upgraded data is then checked through the app's
 * table classes and raw queries. VERSION_1 uses the current create SQL for some tables, with the
 * CMT column removed from the text message table, and literal old schemas for UserPreference and
 * Alarms. It then inserts two alarms with their locations, messages and contacts, plus preference,
 * usage and feedback rows. The tests check which alarms and values survive, that a template alarm
 * is added, how stored dates are rewritten, and that an upgrade from version 0 throws.
 */
package com.jalleria.alarm_me.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.geo.MapStyle;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.util.UserSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * A version 1 database, as the migrations find it, upgraded to version 17.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {
    /**
     * Statements run in array order, so each table is created before the inserts that fill it.
     */
    private static final String[] VERSION_1 = {
            PlacesTable.getCreateSql(true),
            TextMessageTable.createTableSql().replace(",CMT TEXT NOT NULL", ""),
            VanillaLocDao.createTableSql(),
            "CREATE TABLE UserPreference(COLUMN_ID INTEGER NOT NULL,COLUMN_ADAPTIVE_NIGHT_MODE_ENABLED INTEGER NOT NULL,"
                    + "COLUMN_POWER_SAVING_ENABLED INTEGER NOT NULL,COLUMN_DO_NOT_SHOW_ADD_ALARM_TIP INTEGER NOT NULL,"
                    + "COLUMN_MAP_TYPE_STYLE TEXT NOT NULL,COLUMN_GPS_NOTI_ON_LOOSE INTEGER NOT NULL)",
            UserTimeDao.createTableSql(true),
            SendToContactsTable.createTableSql(),
            FeedbackTable.getCreateSql(),
            "CREATE TABLE Alarms(id INTEGER PRIMARY KEY AUTOINCREMENT,place_id TEXT,vanillaLoc_id INTEGER,name TEXT NOT NULL,"
                    + "distance_to_alarm REAL NOT NULL,distance_unit TEXT NOT NULL,txt_id INTEGER,notification_type TEXT NOT NULL,"
                    + "txt_msg_enabled INTEGER NOT NULL,music_volume_level INTEGER,sound_location TEXT)",
            "INSERT INTO VanillaLoc(id, real_place_name, lat, lng) VALUES (1, 'Home', 49.2, -118.8), (2, 'Shop', 49.3, -118.9)",
            // alarm 5 sends no text (its message goes at 6->7); alarm 6 only sends a text (it goes at 16->17)
            "INSERT INTO TextMessageTable(COLUMN_ID, COLUMN_MSG) VALUES (1, 'on my way'), (2, 'almost there')",
            "INSERT INTO SendToContactsTable VALUES (1, 'Ann', '555'), (2, 'Bob', '556')",
            "INSERT INTO Alarms VALUES (5, NULL, 1, 'Home', 2.0, 'KM', 1, 'SPEAKER_N_VIBRATE', 0, 5, '/music/a.mp3'),"
                    + " (6, NULL, 2, 'Shop', 300, 'M', 2, 'NONE', 1, NULL, NULL)",
            "INSERT INTO UserPreference VALUES (1, 0, 1, 1, 'NIGHT', 1)",
            "INSERT INTO UserTimeChecker(COLUMN_ID, COLUMN_DAY_LAST_USED, COLUMN_DAYS_USAGE, COLUMN_SEEN_INSTRUCTIONS_MAP_YET,"
                    + " COLUMN_SEEN_INSTRUCTIONS_LIST_YET) VALUES (1, 'Mar-05-2014 18:30:00', 12, 1, 1)",
            "INSERT INTO FeedbackTable(ID, COLUMN_SENT_FEEDBACK, COLUMN_REMIND_ME_LATER) VALUES (1, 0, 'Apr-01-2014 09:15:00')",
    };

    private AlarmsDbHelper helper;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The databases directory may not exist yet, and SQLite cannot create a file inside a
        // missing directory.
        context.getDatabasePath("alarms.db").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("alarms.db"), null);
        for (String sql : VERSION_1) {
            db.execSQL(sql);
        }
        // Storing version 1 makes the helper see an old database and run onUpgrade from 1 to 17;
        // left unset, the file would report version 0.
        db.setVersion(1);
        // The hand-made connection is closed so that the helper opens the file on its own.
        db.close();
        // The upgrade does not run here; it runs on the first getWritableDatabase or
        // getReadableDatabase call.
        helper = new AlarmsDbHelper(context);
    }

    /**
     * Returns the first column of the first row of the query as a string, which is enough for
     * counts and single values.
     */
    private String text(String sql) {
        return DatabaseUtils.stringForQuery(helper.getReadableDatabase(), sql, null);
    }

    @Test
    public void version1UpgradesTo17AndKeepsItsData() {
        // This first open performs the upgrade and confirms the stored version is now 17.
        assertEquals(17, helper.getWritableDatabase().getVersion());
        AlarmsTable alarms = new AlarmsTable(helper);
        UserPreferenceTable prefs = new UserPreferenceTable(helper);

        Alarm home = alarms.getAlarm(5);
        assertEquals("Home", home.getTitle());
        assertEquals("Home", home.getLocation().getName());
        assertEquals(2.0, home.getRadius().getValue(), 0);
        // The stored notification type SPEAKER_N_VIBRATE loads as SPEAKER and VIBRATE. The old
        // sound location and volume level become the alert's ringtone and volume.
        assertEquals(Arrays.asList(AlertType.SPEAKER, AlertType.VIBRATE), home.getAlertTypes());
        assertEquals("/music/a.mp3", home.getAlert().getRingtone().getUriString());
        assertEquals(5, home.getAlert().getVolume().getVolume());
        // the text-only alarm and every text message are gone; the template alarm is new
        List<Alarm> all = alarms.getAllAlarms();
        // Only alarm 5 remains in the list, since alarm 6 was removed during the migrations.
        assertEquals(1, all.size());
        assertNull(alarms.getAlarm(6));
        // Both the text message table and the contacts table end up empty.
        assertEquals("0", text("SELECT COUNT(*) FROM TextMessageTable"));
        assertEquals("0", text("SELECT COUNT(*) FROM SendToContactsTable"));
        assertEquals("DEFAULT ALARM", alarms.getAlarm(prefs.getDefaultAlarmId()).getTitle());

        UserSettings settings = prefs.loadSettings();
        // Old preference values carry over: NIGHT stays the map style, and the stored 1 for power
        // saving loads as true.
        assertEquals(MapStyle.NIGHT, settings.getMapStyle());
        assertTrue(settings.isPowerSaver());
        // Values with no version 1 column get defaults: a 240 scheduled timeout, and a fade that
        // is enabled at 3 seconds.
        assertEquals(240, settings.getAlertTimeouts().getScheduledTimeout());
        assertTrue(prefs.loadMediaFade().isEnabled());
        assertEquals(3, prefs.loadMediaFade().getRingtoneFadeSeconds());
        assertEquals(12, UserTimeDao.getDaysUsage(helper));
        // The stored month abbreviation is rewritten as a two-digit month number, and the rest of
        // the timestamp is kept unchanged.
        assertEquals("03-05-2014 18:30:00", text("SELECT COLUMN_DAY_LAST_USED FROM UserTimeChecker"));
        assertEquals("04-01-2014 09:15:00", text("SELECT COLUMN_REMIND_ME_LATER FROM FeedbackTable"));
        // This column held 1 in the version 1 row but reads back as 0 after the upgrade.
        assertEquals("0", text("SELECT COLUMN_GPS_NOTI_ON_LOOSE FROM UserPreference"));
    }

    @Test
    public void clearingAllAlarmsOnAnUpgradedDatabaseKeepsTheTemplatesLocation() {
        AlarmsTable alarms = new AlarmsTable(helper);
        // Clearing on an upgraded database still leaves the template alarm, along with its own
        // location row.
        assertTrue(alarms.clearAllAlarms());
        Alarm template = alarms.getAlarm(new UserPreferenceTable(helper).getDefaultAlarmId());
        assertEquals("DEFAULT LATLNG", template.getLocation().getName());
        assertTrue(alarms.getAllAlarms().isEmpty());
    }

    @Test
    public void anUnknownOldVersionFails() {
        // Calling onUpgrade directly with old version 0 throws IllegalStateException, because 0 is
        // not a version the migrations start from.
        IllegalStateException error = assertThrows(IllegalStateException.class,
                () -> helper.onUpgrade(helper.getWritableDatabase(), 0, 17));
        assertEquals("DB not properly upgraded!", error.getMessage());
    }
}
