/*
 * Robolectric tests walk the create-alarm wizard step by step, reading the step title from
 * stepText after each action. They then check what the alarm store, the active-alarm state and the
 * started intents hold once the wizard ends. Every click goes through click(), which calls
 * settle() from TestSupport so that queued work runs before the next check. Map taps, search picks
 * and dialog clicks also come from TestSupport, and the bound AlarmHereService is made in setUp
 * before each test.
 */
package com.jalleria.alarm_me.activities.create_alarm_activity;

import static com.jalleria.alarm_me.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.AlarmEditActivity;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService;
import com.jalleria.alarm_me.model.alarm.Alarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreateAlarmActivityTest {
    /**
     * Kept from setUp so that a test can pass it to deliverStarts.
     */
    private AlarmHereService service;
    private CreateAlarmActivity wizard;

    @Before
    public void setUp() {
        service = bindServices();
    }

    /**
     * Calls settle() after each click so the next step title or store check sees the result of
     * that click.
     */
    private void click(int id) {
        wizard.findViewById(id).performClick();
        settle();
    }

    private String step() {
        return ((TextView) wizard.findViewById(R.id.stepText)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) wizard.findViewById(id)).getText().toString();
    }

    /**
     * Asserts that exactly one alarm was stored before returning it, so every test using it also
     * checks that nothing extra was saved.
     */
    private static Alarm only() {
        List<Alarm> alarms = alarms().getAllAlarms();
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    @Test
    public void aMapTapThenARadiusThenSaveStoresTheAlarm() {
        wizard = start(CreateAlarmActivity.class, null);
        assertEquals(wizard.getString(R.string.select_a_location), step());
        tapMap(wizard, new LatLng(49.28, -123.12));
        assertEquals(wizard.getString(R.string.set_a_radius), step());
        // One increment changes the radius. The shown text is read before leaving the step so it
        // can be compared with the stored radius, which is cast to int.
        click(R.id.incrementButton);
        String radius = text(R.id.distanceNumberValue);
        click(R.id.rightButton);
        assertEquals(wizard.getString(R.string.final_step), step());
        click(R.id.save);

        assertTrue(wizard.isFinishing());
        Alarm alarm = only();
        // A 0.5-degree tolerance, because the tap goes through the map projection and so comes
        // back close to, not exactly at, the coordinate.
        assertEquals(49.28, alarm.getLocation().getCoordinate().getLatitude(), 0.5);
        assertEquals(-123.12, alarm.getLocation().getCoordinate().getLongitude(), 0.5);
        assertEquals(radius, String.valueOf((int) alarm.getRadius().getValue()));
        // Save alone stores the alarm but leaves it inactive, unlike the path in the next test.
        assertFalse(active().isActive(alarm.getAlarmId()));
    }

    @Test
    public void aSearchPickThenUseStoresAndActivatesTheAlarm() {
        wizard = start(CreateAlarmActivity.class, null);
        searchAndPick(wizard, "Cai");
        assertEquals(wizard.getString(R.string.set_a_radius), step());
        // After the radius step, the second right-button click on the final step ends the wizard.
        // The alarm is expected to be stored, started on the service and active.
        click(R.id.rightButton);
        click(R.id.rightButton);

        assertTrue(wizard.isFinishing());
        Alarm alarm = only();
        assertEquals("Cairo, Egypt", alarm.getLocation().getName());
        assertTrue(deliverStarts(service) > 0);
        assertTrue(active().isActive(alarm.getAlarmId()));
    }

    @Test
    public void editHandsTheBuiltAlarmToTheEditScreen() {
        wizard = start(CreateAlarmActivity.class, null);
        tapMap(wizard, new LatLng(49.28, -123.12));
        click(R.id.rightButton);
        // Edit is expected to pass the built alarm under "AEAAO" with action "ACBA1232", then
        // finish without storing anything.
        click(R.id.edit);

        Intent edit = nextStarted(wizard);
        assertEquals(AlarmEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("ACBA1232", edit.getAction());
        assertEquals(49.28, ((Alarm) edit.getSerializableExtra("AEAAO")).getLocation().getCoordinate().getLatitude(), 0.5);
        assertTrue(wizard.isFinishing());
        assertTrue(alarms().getAllAlarms().isEmpty());
    }

    @Test
    public void backWalksTheStepsAndCancellingAsksFirst() {
        wizard = start(CreateAlarmActivity.class, null);
        tapMap(wizard, new LatLng(49.28, -123.12));
        click(R.id.rightButton);
        // Back from the final step returns to the radius step, and the left button returns from
        // there to the location step.
        wizard.onBackPressed();
        settle();
        assertEquals(wizard.getString(R.string.set_a_radius), step());
        click(R.id.leftButton);
        assertEquals(wizard.getString(R.string.select_a_location), step());

        // On the first step, back asks for confirmation instead of leaving. The dialog's left
        // button keeps the wizard open.
        wizard.onBackPressed();
        settle();
        assertEquals(wizard.getString(R.string.cancel_create_alarm_question),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description)).getText().toString());
        clickInDialog(R.id.leftButton);
        assertFalse(wizard.isFinishing());
        // The wizard's left button on the first step opens the same question, and the dialog's
        // right button confirms it, finishing with an empty store.
        click(R.id.leftButton);
        clickInDialog(R.id.rightButton);
        assertTrue(wizard.isFinishing());
        assertTrue(alarms().getAllAlarms().isEmpty());
    }

    @Test
    public void withoutAPlaceTheFirstStepStaysAndAGivenAlarmStartsWithItsPlace() {
        wizard = start(CreateAlarmActivity.class, null);
        // With no place chosen, Next does not advance, and focus moves to the search field.
        click(R.id.rightButton);
        assertEquals(wizard.getString(R.string.select_a_location), step());
        assertTrue(wizard.findViewById(R.id.searchEntryText).hasFocus());

        Alarm home = save("Home", 49.28, -123.12);
        // A stored alarm passed under "LASVEABTCF" prefills the search field with its place. Next
        // then advances straight to the radius step.
        wizard = start(CreateAlarmActivity.class, new Intent().putExtra("LASVEABTCF", home));
        assertEquals("Home St", ((EditText) wizard.findViewById(R.id.searchEntryText)).getText().toString());
        assertEquals(wizard.getString(R.string.next), text(R.id.rightButton));
        click(R.id.rightButton);
        assertEquals(wizard.getString(R.string.set_a_radius), step());
    }
}
