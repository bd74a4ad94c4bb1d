/*
 * Robolectric tests that drive the settings screen and the new-alarm defaults screen through real
 * view clicks, then read the stored settings and the default alarm back from the database to check
 * what was kept. setUp binds the services and prepares the ringtone picker before any screen
 * opens. The two fields are shared by the helpers: `click` acts on whatever activity `screen`
 * currently holds, and `service` lets a test start an alarm directly. The tests cover saving and
 * resetting the template alarm, settings saved on pause and broadcast to the service, the
 * subscriber-only map style, and the confirm dialogs that clear tips, place history and alarms.
 */
package com.jalleria.alarm_me.activities;

import static com.jalleria.alarm_me.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService;
import com.jalleria.alarm_me.activities.create_alarm_activity.CreateAlarmActivity;
import com.jalleria.alarm_me.activities.settings.NewAlarmDefaultValuesActivity;
import com.jalleria.alarm_me.database.PlacesTable;
import com.jalleria.alarm_me.database.UserPreferenceTable;
import com.jalleria.alarm_me.geo.MapStyle;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.dialog2.RingtoneChooserDialog.BuiltInRingtone;
import com.jalleria.alarm_me.model.enums.DistanceUnit;
import com.jalleria.alarm_me.util.UserSettings;
import com.jalleria.alarm_me.utils.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DefaultsAndSettingsTest {
    private AlarmHereService service;
    /**
     * The activity that `click` looks ids up in. Every test must assign it, through `start` or
     * `openDefaults`, before the first `click`, or `findViewById` is called on null.
     */
    private Activity screen;

    @Before
    public void setUp() {
        service = bindServices();
        ringtonePicker();
    }

    /**
     * Clicks the view with this id on the current screen, then settles before returning, so a
     * caller can assert straight after.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    /**
     * Builds a new table object on every call, so a snapshot taken before the clicks shows the
     * stored state at that moment and a later call shows what was written since.
     */
    private static UserSettings settings() {
        return new UserPreferenceTable(db()).loadSettings();
    }

    /**
     * Reaches the defaults screen the way a user does: it opens settings, taps the defaults entry,
     * and starts the defaults activity with the intent that settings launched rather than a
     * hand-built one. Afterwards `screen` points at the defaults screen.
     */
    private Activity openDefaults() {
        screen = start(SettingsActivity.class, null);
        click(R.id.newAlarmDefaults);
        return screen = start(NewAlarmDefaultValuesActivity.class, nextStarted(screen));
    }

    /**
     * The default alarm is an ordinary stored alarm whose id is kept in the user preference table.
     * It is reloaded on every call, so assertions see the last saved state.
     */
    private static Alarm template() {
        return alarms().getAlarm(new UserPreferenceTable(db()).getDefaultAlarmId());
    }

    @Test
    public void theTemplatesAlertsRingtoneAndRadiusAreSavedAndUsedByTheNextNewAlarm() throws Exception {
        Uri chime = chime();
        // The next line taps the child at index 2 of the notification selection panel. The final
        // assertions expect the new alarm to carry VIBRATE plus SPEAKER.
        openDefaults();
        ((ViewGroup) screen.findViewById(R.id.notificationLayout).findViewById(R.id.innerNotificationSelectionPanel)).getChildAt(2).performClick();
        pickRingtone(screen, R.id.notificationLayout, chime);
        ((SeekBar) screen.findViewById(R.id.volumeBar)).setProgress(3);
        // One press of the increment button changes the radius. The shown text is captured rather
        // than hard-coded, so the test does not depend on the starting radius or the step size.
        click(R.id.incrementButton);
        String radius = ((TextView) screen.findViewById(R.id.distanceNumberValue)).getText().toString();
        click(R.id.saveButton);
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.default_alarm_settings_has_been_updated), ShadowToast.getTextOfLatestToast());

        // A brand-new alarm must take its values from the saved template. The radius shown right
        // after tapping the map must already equal the captured text.
        CreateAlarmActivity wizard = start(CreateAlarmActivity.class, null);
        tapMap(wizard, new LatLng(49.28, -123.12));
        assertEquals(radius, ((TextView) wizard.findViewById(R.id.distanceNumberValue)).getText().toString());
        // The right button moves the wizard on, and save then stores the alarm. Each click is
        // followed by `settle`.
        wizard.findViewById(R.id.rightButton).performClick();
        settle();
        wizard.findViewById(R.id.save).performClick();
        settle();
        Alarm created = alarms().getAllAlarms().get(0);
        // Alert types are compared as sets, so their order in the alarm does not matter.
        assertEquals(new HashSet<>(Arrays.asList(AlertType.VIBRATE, AlertType.SPEAKER)), new HashSet<>(created.getAlertTypes()));
        assertEquals(chime.toString(), created.getAlert().getRingtone().getUriString());
        assertEquals(3, (int) created.getAlert().getVolume().getVolume());
        // The stored radius is cast to int before it becomes text. For example, 2.0 becomes "2",
        // which can match the integer shown on screen.
        assertEquals(radius, String.valueOf((int) created.getRadius().getValue()));
    }

    @Test
    public void resetRestoresTheAppsDefaults() {
        // Writes a template far from the app defaults straight to the database: headphone only, 5
        // km, the BELLS ringtone and volume 2. This gives the reset something to undo.
        Alarm.AlarmBuilder changed = Alarm.editBuilder(template()).setAlertTypes(Collections.singletonList(AlertType.HEADPHONE))
                .setRadius(5, DistanceUnit.KM);
        changed.getAlertBuilder().setRingtonePath(BuiltInRingtone.BELLS.toFormattedString()).getVolumeBuilder().setVolume(2);
        alarms().updateAlarm(changed.build(), template());
        openDefaults();
        // Reset is followed by save. The checks then reload the template from the database.
        click(R.id.resetToDefault);
        click(R.id.saveButton);
        assertEquals(Collections.singletonList(AlertType.VIBRATE), template().getAlertTypes());
        // The expected app defaults are vibrate only and a radius value of 1. The unit is not
        // asserted.
        assertEquals(1, template().getRadius().getValue(), 1e-6);
    }

    @Test
    public void eachSettingIsSavedOnPauseAndBroadcastToTheService() {
        // This snapshot is taken before any change, so each later check only requires the value to
        // have flipped, whatever it started as.
        UserSettings before = settings();
        screen = start(SettingsActivity.class, null);
        // Each checkbox is clicked exactly once, which inverts the stored value.
        for (int box : new int[]{R.id.nightModeCheckBox, R.id.powerSaverCheckBox, R.id.gpsLostNotification, R.id.gpsOptimize}) {
            click(box);
        }
        // Opens the alert timeout dialog. The next line moves its time bar to progress 2.
        click(R.id.alertTimeout);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.gpsLostAlertTimeout).findViewById(R.id.timeSelectorBar)).setProgress(2);
        // Nothing is asserted before the pause. Every value checked below must have been stored by
        // the time onPause has run.
        screenController().pause();

        UserSettings after = settings();
        assertEquals(!before.isNightMode(), after.isNightMode());
        assertEquals(!before.isPowerSaver(), after.isPowerSaver());
        assertEquals(!before.isGpsLostNotification(), after.isGpsLostNotification());
        assertEquals(!before.isGpsOptimize(), after.isGpsOptimize());
        // Passes whatever duration progress 2 maps to, as long as it differs from the starting
        // timeout.
        assertNotEquals(before.getAlertTimeouts().getGpsLostTimeout(), after.getAlertTimeouts().getGpsLostTimeout());
        // The first broadcast sent must carry the action "BIUSC".
        assertEquals("BIUSC", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        // `startsWith` also accepts receivers that are nested or anonymous classes inside
        // AlarmHereService.
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent("BIUSC")).get(0).getClass().getName()
                .startsWith(AlarmHereService.class.getName()));
    }

    @Test
    public void mapStyleStaysLockedUnpaidAndOpensForASubscriber() {
        screen = start(SettingsActivity.class, null);
        click(R.id.mapSelectorType);
        // Without a subscription, the tap shows a message and opens no dialog. The subscription
        // label reads "none".
        assertTrue(showing(screen, screen.getString(R.string.cannot_change_map_style_must_be_prem_sub)));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(screen.getString(R.string.none), ((TextView) screen.findViewById(R.id.subType)).getText().toString());

        // After "prm12" is recorded as a purchase, the services are bound again and settings is
        // reopened, so the new subscription state is read from scratch.
        IabHelper.recordPurchase(app(), "prm12");
        bindServices();
        screen = start(SettingsActivity.class, null);
        assertEquals(screen.getString(R.string.premium), ((TextView) screen.findViewById(R.id.subType)).getText().toString());
        click(R.id.mapSelectorType);
        // Picking the night style only counts once it is stored, so the screen is paused before
        // the check.
        clickInDialog(R.id.nightStyle);
        screenController().pause();
        assertEquals(MapStyle.NIGHT, settings().getMapStyle());
    }

    /**
     * Clicks a settings button, then the right button of the dialog it opens. The three clearing
     * actions below all use this.
     */
    private void confirm(int button) {
        click(button);
        clickInDialog(R.id.rightButton);
    }

    @Test
    public void theDialogsForFadeTipsHistoryAndClearingAlarmsAct() {
        Alarm home = save("Home", 49.28, -123.12);
        // Starts the saved alarm on the service with its id in the "aI" extra, so there is an
        // active alarm for the clear-alarms step to stop.
        service.onStartCommand(new Intent(app(), AlarmHereService.class).putExtra("aI", home.getAlarmId()), 0, 1);
        // A saved place gives the history-clearing step something to remove.
        savePlace("p1", "Cairo, Egypt", 30.0, 31.2);
        // Sets the add-alarm tip flag, so resetting the tips has a stored value to bring back to
        // 0.
        new UserPreferenceTable(db()).disableAddAlarmTip();
        screen = start(SettingsActivity.class, null);

        click(R.id.toggleMediaFade);
        // The enable toggle is clicked only while the configurable panel is hidden, so the step
        // works whether fade starts on or off.
        if (!ShadowDialog.getLatestDialog().findViewById(R.id.configurableMediaPanel).isShown()) clickInDialog(R.id.enableMediaFade);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.alarmRingtoneFadeIn)).setProgress(12);
        clickInDialog(R.id.saveButton);
        assertTrue(new UserPreferenceTable(db()).loadMediaFade().isEnabled());
        assertEquals(12, new UserPreferenceTable(db()).loadMediaFade().getRingtoneFadeSeconds());

        click(R.id.hintsAndGuidesButton);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.nextButtonInstructions));
        confirm(R.id.resetTipsButton);
        // The tip flag is read with raw SQL from the first row of the preference table. The handle
        // is closed right after the query.
        SQLiteDatabase prefs = db().getReadableDatabase();
        assertEquals(0, DatabaseUtils.longForQuery(prefs,
                "SELECT " + UserPreferenceTable.COLUMN_DO_NOT_SHOW_ADD_ALARM_TIP + " FROM " + UserPreferenceTable.TABLE_NAME, null));
        prefs.close();
        confirm(R.id.clearSuggestiveHistory);
        assertTrue(PlacesTable.getAllPlaces(db()).isEmpty());

        // The alarm is active before clearing. Afterwards it must be inactive, the alarm list
        // empty and the deleted message shown.
        assertTrue(active().isActive(home.getAlarmId()));
        confirm(R.id.clearAlarmsButton);
        assertFalse(active().isActive(home.getAlarmId()));
        assertTrue(alarms().getAllAlarms().isEmpty());
        assertTrue(showing(screen, screen.getString(R.string.all_alarms_deleted)));
    }
}
