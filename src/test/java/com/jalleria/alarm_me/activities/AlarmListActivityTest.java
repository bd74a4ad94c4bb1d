/*
 * Drives AlarmListActivity on a device where both services are bound and alarm permissions
 * granted: listing saved alarms, the row drawer's use, stop, edit and schedule buttons, long-press
 * delete, the add button and the menu, and the storage-permission wait before editing. Alarms are
 * stored in the database before each screen starts. Rows are tapped through the ListView and the
 * DrawerLayout is pushed to finish its slide. Activation is checked by handing recorded service
 * starts to the bound service and then reading ActiveAlarmTable.
 */
package com.jalleria.alarm_me.activities;

import static com.jalleria.alarm_me.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.AlarmEditActivity;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService;
import com.jalleria.alarm_me.activities.create_alarm_activity.CreateAlarmActivity;
import com.jalleria.alarm_me.database.AlarmsDatabaseTest;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.dialog2.RingtoneChooserDialog.BuiltInRingtone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AlarmListActivityTest {
    /**
     * The alarm service the screen binds to; deliverStarts hands it the starts the screen made.
     */
    private AlarmHereService service;
    /**
     * Assigned by each test before any helper below reads it.
     */
    private AlarmListActivity list;

    @Before
    public void setUp() {
        service = bindServices();
    }

    /**
     * In these tests position 0 is the alarm saved first, as the Home checks show.
     */
    private ListView rows() {
        return list.findViewById(R.id.listView);
    }

    /** The drawer's slide ends as a drawn frame would end it. */
    private void settleDrawer() {
        settle();
        ((DrawerLayout) list.findViewById(R.id.drawerLayout)).computeScroll();
        settle();
    }

    private void tap(int position) {
        // No row view is passed; the position doubles as the row id.
        rows().performItemClick(null, position, position);
        settleDrawer();
    }

    private void drawerButton(int id) {
        list.findViewById(id).performClick();
        settleDrawer();
    }

    @Test
    public void listsTheAlarmsAndTheDrawerUsesStopsAndEditsOne() {
        Alarm home = save("Home", 49.28, -123.12);
        save("Work", 49.2, -123.0);
        list = start(AlarmListActivity.class, null);
        assertEquals(View.VISIBLE, rows().getVisibility());
        assertEquals(2, rows().getAdapter().getCount());

        // Use pressed while the drawer still slides open does nothing
        rows().performItemClick(null, 0, 0);
        list.findViewById(R.id.useAlarmButton).performClick();
        settleDrawer();
        assertTrue(((DrawerLayout) list.findViewById(R.id.drawerLayout)).isDrawerOpen(list.findViewById(R.id.alarmListNavigation)));
        // an alarm without a schedule is offered no schedule on/off
        assertEquals(View.GONE, list.findViewById(R.id.toggleScheduledAlarm).getVisibility());
        // deliverStarts counts only starts carrying the alarm id, so a count above zero means
        // activation really asked the service to start.
        drawerButton(R.id.useAlarmButton);
        assertTrue(deliverStarts(service) > 0);
        assertTrue(active().isActive(home.getAlarmId()));

        tap(0);
        // Once the alarm is active, the same drawer button offers Stop.
        assertEquals(list.getString(R.string.stop), ((TextView) list.findViewById(R.id.useAlarmButton)).getText().toString());
        drawerButton(R.id.useAlarmButton);
        assertFalse(active().isActive(home.getAlarmId()));

        tap(0);
        drawerButton(R.id.editAlarmButton);
        Intent edit = nextStarted(list);
        assertEquals(AlarmEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("EDIT_ACTIVE_ALARM", edit.getAction());
        // The edit intent carries the whole alarm as a serializable extra under this key; its id
        // must match the row tapped.
        assertEquals(home.getAlarmId(), ((Alarm) edit.getSerializableExtra("ALARM_PASSED_TO_EDIT12312r4")).getAlarmId());
    }

    private Alarm scheduled(String title) {
        // Every alarm made here takes the same work schedule, so enabling one while another is on
        // makes a time conflict.
        return save(template(title, 49.0, -123.0).setSchedule(AlarmsDatabaseTest.workAlarm().build().getSchedule()));
    }

    private boolean scheduleOn(Alarm alarm) {
        // Read back from the database, since the screen writes schedule changes through its own
        // table.
        return alarms().getAlarm(alarm.getAlarmId()).getSchedule().isEnabled();
    }

    @Test
    public void scheduleTogglesOffAndOnAskingToDisableAnotherAlarmAtTheSameTime() {
        Alarm first = scheduled("First");
        Alarm second = scheduled("Second");
        list = start(AlarmListActivity.class, null);
        tap(0);
        assertEquals(View.VISIBLE, list.findViewById(R.id.toggleScheduledAlarm).getVisibility());
        drawerButton(R.id.toggleScheduledAlarm);
        assertFalse(scheduleOn(first));
        assertEquals(list.getString(R.string.alarm_schedule_disabled_variable, "First"), ShadowToast.getTextOfLatestToast());

        tap(0);
        // Re-enabling First clashes with Second, which is still on; the dialog names Second after
        // the singular conflict message, and the right button disables Second so First can be
        // turned on.
        drawerButton(R.id.toggleScheduledAlarm);
        assertEquals(list.getString(R.string.theres_schd_conflic_msg_singular) + " Second",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description)).getText().toString());
        clickInDialog(R.id.rightButton);
        assertTrue(scheduleOn(first));
        assertFalse(scheduleOn(second));
        assertEquals(list.getString(R.string.scheduled_alarm_sucessfully_set_variable, "First"), ShadowToast.getTextOfLatestToast());
    }

    /** Long-presses the row, taps its delete button and returns the question asked. */
    private String delete(int position) {
        // getChildAt counts visible children, so the position is used as a child index; these
        // lists have at most two rows, both shown from the top.
        View row = rows().getChildAt(position);
        // The delete button stays hidden until a long press selects the row.
        assertEquals(View.GONE, row.findViewById(R.id.delete).getVisibility());
        rows().getOnItemLongClickListener().onItemLongClick(rows(), row, position, position);
        settle();
        // The child is looked up again after settling instead of reusing row.
        rows().getChildAt(position).findViewById(R.id.delete).performClick();
        settle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description)).getText().toString();
    }

    @Test
    public void longPressSelectsAndDeleteAsksFirstAndStopsAnActiveAlarmBeforeDeletingIt() {
        Alarm home = save("Home", 49.28, -123.12);
        save("Work", 49.2, -123.0);
        list = start(AlarmListActivity.class, null);
        tap(0);
        drawerButton(R.id.useAlarmButton);
        deliverStarts(service);
        assertTrue(active().isActive(home.getAlarmId()));

        assertEquals(list.getString(R.string.delete_alarm_dynamic, "Work"), delete(1));
        clickInDialog(R.id.rightButton);
        assertNull(stored("Work"));
        assertEquals(1, rows().getAdapter().getCount());

        // An active alarm gets a different question; the left button declines and keeps it stored.
        assertEquals(list.getString(R.string.alarm_active_delete_variable, "Home"), delete(0));
        clickInDialog(R.id.leftButton);
        assertNotNull(stored("Home"));
        // After declining, the delete button is still shown, so it is tapped again without another
        // long press.
        rows().getChildAt(0).findViewById(R.id.delete).performClick();
        settle();
        clickInDialog(R.id.rightButton);
        assertFalse(active().isActive(home.getAlarmId()));
        assertNull(stored("Home"));
        // With no alarms left the list is hidden and the large add panel shown instead.
        assertEquals(View.GONE, rows().getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.bigAddAlarmPanel).getVisibility());
    }

    /**
     * Opens the menu dialog, clicks an item and names what started: for a chooser the action of
     * the wrapped intent, otherwise the screen's short class name.
     */
    private String menu(int item) {
        list.findViewById(R.id.menu).performClick();
        settle();
        clickInDialog(item);
        Intent next = nextStarted(list);
        return Intent.ACTION_CHOOSER.equals(next.getAction())
                ? ((Intent) next.getParcelableExtra(Intent.EXTRA_INTENT)).getAction()
                : next.getComponent().getShortClassName();
    }

    @Test
    public void addOpensTheWizardOnceAndTheMenuOpensSettingsShareEmailAndSubscription() {
        list = start(AlarmListActivity.class, null);
        list.findViewById(R.id.bigAddAlarm).performClick();
        list.findViewById(R.id.bigAddAlarm).performClick();
        assertEquals(CreateAlarmActivity.class.getName(), nextStarted(list).getComponent().getClassName());
        // The second click started nothing, so only one wizard is queued.
        assertNull(nextStarted(list));

        assertEquals(".activities.SettingsActivity", menu(R.id.settingsTextMenu));
        assertEquals(Intent.ACTION_SEND, menu(R.id.shareAppButton));
        assertEquals(Intent.ACTION_SENDTO, menu(R.id.sendEmail));
        assertEquals(".activities.subscription.SubscriptionActivity", menu(R.id.subscriptionPage));
    }

    @Test
    public void editingAnAlarmThatPlaysMediaWaitsForTheStoragePermission() {
        // Storage is denied while the alarm below plays a built-in ringtone through the speaker.
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app()).denyPermissions(storage);
        Alarm.AlarmBuilder loud = template("Loud", 49.0, -123.0).setAlertTypes(Collections.singletonList(AlertType.SPEAKER));
        loud.getAlertBuilder().setRingtonePath(BuiltInRingtone.BELLS.toFormattedString()).getVolumeBuilder().setVolume(5);
        save(loud);
        list = start(AlarmListActivity.class, null);
        tap(0);
        drawerButton(R.id.editAlarmButton);
        // Instead of the editor, the edit button first asks for permissions.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted(list).getAction());

        ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        assertEquals(new HashSet<>(Arrays.asList(storage)), new HashSet<>(Arrays.asList(request.requestedPermissions)));
        shadowOf(app()).grantPermissions(storage);
        // Both results are 0, which is PackageManager.PERMISSION_GRANTED; only after this result
        // does the editor start.
        list.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        settle();
        assertEquals(AlarmEditActivity.class.getName(), nextStarted(list).getComponent().getClassName());
    }
}
