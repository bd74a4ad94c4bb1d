/*
 * Robolectric tests of the alarm editor screen, driven through its real views. Each test opens the
 * editor either on a stored alarm or on an unsaved template, edits fields, answers the location
 * picker and dialogs, and presses a save button. It then checks the database, the bound alarm
 * service and which error panels show. Small helpers pair each click or text change with settle(),
 * and the picker's reply is fed back with comeBack instead of running the picker.
 */
package com.jalleria.alarm_me.activities.alarmactivity;

import static com.jalleria.alarm_me.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.SelectLocationAndRadiusActivity;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings;
import com.jalleria.alarm_me.database.AlarmsDatabaseTest;
import com.jalleria.alarm_me.model.Coordinate;
import com.jalleria.alarm_me.model.Distance;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.alarm.NamedLocation;
import com.jalleria.alarm_me.model.enums.DistanceUnit;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AlarmEditActivityTest {
    /**
     * The alarm service from bindServices; the weekday test counts the start commands it received.
     */
    private AlarmHereService service;
    /**
     * Set by each test, because each one starts the editor with its own intent.
     */
    private AlarmEditActivity edit;

    @Before
    public void setUp() {
        service = bindServices();
        ringtonePicker();
    }

    private void click(int id) {
        edit.findViewById(id).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) edit.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) edit.findViewById(id)).setText(text);
        settle();
    }

    /** Toggles an alert type button (0 vibrate, 1 headphones, 2 speaker) of the panel. */
    private void alert(int panelId, int index) {
        ((ViewGroup) edit.findViewById(panelId).findViewById(R.id.innerNotificationSelectionPanel)).getChildAt(index).performClick();
        settle();
    }

    private AlarmEditActivity editStored(Alarm alarm) {
        // Opens the editor on an already stored alarm, so a save through it updates that row.
        return start(AlarmEditActivity.class, new Intent("EDIT_ACTIVE_ALARM").putExtra("ALARM_PASSED_TO_EDIT12312r4", alarm));
    }

    private AlarmEditActivity editNew(String title) {
        // Opens the editor under a different action with an alarm built from the template but not
        // stored, so nothing is saved until a save button is pressed.
        return start(AlarmEditActivity.class, new Intent("ACBA1232").putExtra("AEAAO", template(title, 49.28, -123.12).build()));
    }

    @Test
    public void updateStoresNameNoteLocationRadiusAlertsRingtoneAndVolume() throws Exception {
        Uri chime = chime();
        Alarm home = save("Home", 49.28, -123.12);
        edit = editStored(home);
        assertEquals("Home", text(R.id.titleField));
        // A stored alarm turns the main button into Update.
        assertEquals(edit.getString(R.string.update), text(R.id.addOrUpdateButton));
        type(R.id.titleField, "Gym");
        int max = edit.getResources().getInteger(R.integer.max_char_alarm_title);
        // "Gym" uses three characters of the title limit, so the counter shows the limit minus 3
        // with the plural label.
        assertEquals((max - 3) + " " + edit.getString(R.string.characters_indicator_plural), text(R.id.characterIdenti));
        type(R.id.alarmUserDescription, "bring towel");

        click(R.id.mapWrapper);
        Intent pick = nextStarted(edit);
        // Clicking the map area starts the location picker with the current location attached.
        assertEquals(SelectLocationAndRadiusActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("Home St", ((NamedLocation) pick.getSerializableExtra("LRILL")).getName());
        // The picker's reply is delivered directly: a location named Gym St at 49.0, -122.9 and a
        // 3 km radius.
        comeBack(pick, Activity.RESULT_OK, new Intent()
                .putExtra("LRILL", new NamedLocation.NamedLocationBuilder().setName("Gym St").setCoordinate(new Coordinate(49.0, -122.9)).build())
                .putExtra("LRIDUI", new Distance(3, DistanceUnit.KM)));
        assertEquals("Gym St", text(R.id.locationField));

        // This turns speaker on; vibrate is never toggled here yet ends up saved, so it comes from
        // the stored alarm.
        alert(R.id.mainAlarmNotificationSelectionPanel, 2);
        pickRingtone(edit, R.id.mainAlarmNotificationSelectionPanel, chime);
        ((SeekBar) edit.findViewById(R.id.mainAlarmNotificationSelectionPanel).findViewById(R.id.volumeBar)).setProgress(4);
        click(R.id.add_button_bottom);

        assertTrue(edit.isFinishing());
        Alarm gym = stored("Gym");
        // The unchanged id shows that the save updated the stored alarm instead of adding one.
        assertEquals(home.getAlarmId(), gym.getAlarmId());
        assertEquals("bring towel", gym.getNote());
        assertEquals("Gym St", gym.getLocation().getName());
        assertEquals(49.0, gym.getLocation().getCoordinate().getLatitude(), 1e-6);
        assertEquals(3, gym.getRadius().getValue(), 1e-6);
        // The types are compared as sets, so their stored order does not matter.
        assertEquals(new HashSet<>(Arrays.asList(AlertType.VIBRATE, AlertType.SPEAKER)), new HashSet<>(gym.getAlertTypes()));
        assertEquals(chime.toString(), gym.getAlert().getRingtone().getUriString());
        assertEquals(4, (int) gym.getAlert().getVolume().getVolume());
    }

    @Test
    public void aZeroRadiusIsRefusedWithItsMessageAndAValidOneHidesIt() {
        // A stored radius of zero metres is enough to trigger the radius error on save.
        edit = editStored(save(alarm("Office", 49.28, -123.12, AlertType.VIBRATE).setRadius(0, DistanceUnit.M)));
        click(R.id.add_button_bottom);
        // The save is refused: the editor stays open and shows the radius message.
        assertFalse(edit.isFinishing());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.errorMessageDistance).getVisibility());
        assertEquals("The radius cannot be zero", text(R.id.errorMessageDistance));

        click(R.id.mapWrapper);
        Intent pick = nextStarted(edit);
        // The same location comes back with a 3 km radius, which should clear the radius error.
        comeBack(pick, Activity.RESULT_OK, new Intent().putExtra("LRILL", pick.getSerializableExtra("LRILL"))
                .putExtra("LRIDUI", new Distance(3, DistanceUnit.KM)));
        // Emptying the title keeps the next save refused, so the editor stays open and the test
        // can see that the radius error is now hidden.
        type(R.id.titleField, "");
        click(R.id.add_button_bottom);
        assertFalse(edit.isFinishing());
        assertEquals(View.GONE, edit.findViewById(R.id.errorMessageDistance).getVisibility());
    }

    /** Switches the schedule on, picks its type (0 dates, 1 weekdays) and vibrate as its alert. */
    private void scheduleBy(int type) {
        click(R.id.schedulerEnabledSwitch);
        ((ViewGroup) edit.findViewById(R.id.alarmScheduledChooserTypePanel)).getChildAt(type).performClick();
        alert(R.id.scheduledNotificationSelectionPanel, 0);
    }

    private void pickTime(int hour) {
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.hourPicker)).setValue(hour);
        clickInDialog(R.id.okayButton);
    }

    @Test
    public void aWeekdayScheduleIsStoredAndUseAndSaveActivatesTheNewAlarm() {
        edit = editNew("Commute");
        // Use and save is offered only for this new alarm case in these tests.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.useAndSave).getVisibility());
        scheduleBy(1);
        // Opening the bulk toggle and then choosing weekdays only gives five frequencies, one for
        // each weekday.
        click(R.id.bulkSelectionHeaderToggle);
        click(R.id.weekdaysOnlyOption);
        pickTime(8);
        click(R.id.useAndSave);

        assertTrue(edit.isFinishing());
        Alarm commute = stored("Commute");
        AlarmSettings schedule = commute.getSchedule();
        assertTrue(schedule.isEnabled());
        assertEquals(AlarmSettings.RepeatType.REPEAT, schedule.getUseType());
        assertEquals(5, schedule.getFrequencies().size());
        assertEquals(8, schedule.getFrequencies().get(0).getTimePeriod().getHour());
        // Use and save both stores the alarm and activates it in the service.
        assertTrue(deliverStarts(service) > 0);
        assertTrue(active().isActive(commute.getAlarmId()));
    }

    @Test
    public void aDateScheduleIsStoredBySaveAfterDisablingAnAlarmAtTheSameTime() {
        // The stored Work alarm is the one the conflict dialog later names.
        Alarm work = save(AlarmsDatabaseTest.workAlarm());
        edit = editNew("Dentist");
        scheduleBy(0);
        click(R.id.calendarButton);
        ((MaterialCalendarView) ShadowDialog.getLatestDialog().findViewById(R.id.calendarView))
                .setSelectedDate(AlarmsDatabaseTest.tomorrow().getValue());
        // Confirming the date opens the time dialog, whose minute and AM/PM pickers are set before
        // pickTime sets hour 7 and confirms.
        clickInDialog(R.id.okayButton);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.minutePicker)).setValue(30);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.amOrPmPicker)).setValue(0);
        pickTime(7);
        // Exactly one chosen date appears in the list.
        assertEquals(1, ((ViewGroup) edit.findViewById(R.id.dateSelectedList)).getChildCount());
        click(R.id.add_button_bottom);
        // The first save stops at a conflict dialog naming Work and stores nothing yet.
        assertEquals(edit.getString(R.string.theres_schd_conflic_msg_singular) + " Work",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description)).getText().toString());
        assertNull(stored("Dentist"));
        // Confirming with the right button saves Dentist and switches off Work's schedule.
        clickInDialog(R.id.rightButton);

        assertTrue(edit.isFinishing());
        Alarm dentist = stored("Dentist");
        assertEquals(AlarmSettings.RepeatType.BY_DAY, dentist.getSchedule().getUseType());
        assertEquals(7, dentist.getSchedule().getDaysSelected().get(0).getTimePeriod().getHour());
        assertTrue(dentist.getSchedule().isEnabled());
        assertFalse(stored("Work").getSchedule().isEnabled());
    }

    @Test
    public void anEmptyOrTakenNameShowsItsErrorAndStoresNothing() {
        save("Home", 49.28, -123.12);
        edit = editNew("Work");
        // Home is already stored, so the same-name error appears while typing.
        type(R.id.titleField, "Home");
        assertEquals(View.VISIBLE, edit.findViewById(R.id.errorMessageSameName).getVisibility());
        String taken = text(R.id.errorMessageSameNameTextView);
        click(R.id.add_button_bottom);
        assertFalse(edit.isFinishing());

        type(R.id.titleField, "");
        assertEquals(View.VISIBLE, edit.findViewById(R.id.errorMessageSameName).getVisibility());
        // An empty title uses the same panel with a different message.
        assertNotEquals(taken, text(R.id.errorMessageSameNameTextView));
        click(R.id.add_button_bottom);
        assertFalse(edit.isFinishing());
        // Both refused saves left only Home in the database.
        assertEquals(1, alarms().getAllAlarms().size());

        type(R.id.titleField, "Work");
        assertEquals(View.GONE, edit.findViewById(R.id.errorMessageSameName).getVisibility());
        // Going back with a valid title asks first; the right button leaves without saving Work.
        edit.onBackPressed();
        settle();
        clickInDialog(R.id.rightButton);
        assertTrue(edit.isFinishing());
        assertNull(stored("Work"));
    }
}
