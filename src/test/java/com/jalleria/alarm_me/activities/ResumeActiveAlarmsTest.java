/*
 * Robolectric tests for the screen that brings back alarms left active when the app's process
 * dies. Setup saves two vibrate alarms one unit apart in latitude. The first test activates both
 * through a bound alarm service, then binds a fresh service as if the process had restarted. It
 * opens the screen from the resume notification, restarts one alarm by tapping its row and the
 * other with the activate-all button, checking the list, the notification text and the service
 * starts after each action. The second test checks that an intent without the alarm list makes the
 * screen finish.
 */
package com.jalleria.alarm_me.activities;

import static com.jalleria.alarm_me.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.alarm_list.AlarmListItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResumeActiveAlarmsTest {
    /**
     * Alarm ids returned by save in setUp, used to activate and query each alarm.
     */
    private int a, b;

    @Before
    public void setUp() {
        deviceReady();
        bindBilling();
        a = save(alarm("A", LAT, LNG, AlertType.VIBRATE)).getAlarmId();
        b = save(alarm("B", LAT + 1, LNG, AlertType.VIBRATE)).getAlarmId();
    }

    @Test
    public void listsTheAlarmsThatWereActiveAndRestartsOneThenAll() {
        AlarmHereService killed = bindAlarmService();
        assertTrue(activate(a));
        assertTrue(activate(b));
        // Both activations must reach the first service as start commands before it is replaced.
        assertEquals(2, deliverStarts(killed));
        // the process dies with both alarms active; the next service start offers to resume them
        AlarmHereService service = bindAlarmService();
        // The new service starts with nothing active; the alarms are only offered for resumption.
        assertFalse(active().hasActiveAlarms());
        Notification resume = notification(2326);
        assertEquals("Tap to resume 2 active alarm(s).", resume.extras.getString(Notification.EXTRA_TEXT));
        // Building from the notification's saved intent gives the screen what a user tap would
        // deliver.
        ResumeActiveAlarmsActivity screen = Robolectric.buildActivity(ResumeActiveAlarmsActivity.class,
                shadowOf(resume.contentIntent).getSavedIntent()).setup().get();
        idle();
        ListView list = screen.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        View activateAll = screen.findViewById(R.id.activateAllAlarmButton);
        assertEquals(View.VISIBLE, activateAll.getVisibility());

        shadowOf(list).performItemClick(0);
        // Tapping row 0 issues one start for alarm a alone, so the resume count drops from 2 to 1.
        assertEquals(1, deliverStarts(service));
        assertTrue(active().isActive(a));
        assertFalse(active().isActive(b));
        assertTrue(((AlarmListItemView) list.getChildAt(0)).isStatusShown());
        assertFalse(((AlarmListItemView) list.getChildAt(1)).isStatusShown());
        assertEquals("Tap to resume 1 active alarm(s).", notification(2326).extras.getString(Notification.EXTRA_TEXT));

        activateAll.performClick();
        // Only alarm b is still waiting, so one start follows; with none left the button hides and
        // notification 2326 is removed.
        assertEquals(1, deliverStarts(service));
        assertTrue(active().isActive(b));
        assertEquals(View.GONE, activateAll.getVisibility());
        assertNull(notification(2326));
    }

    @Test
    public void startedWithoutTheAlarmListFinishesQuietly() {
        // A bare Intent carries no alarm list, so the activity must mark itself finishing during
        // create.
        ResumeActiveAlarmsActivity screen = Robolectric.buildActivity(ResumeActiveAlarmsActivity.class,
                new Intent()).create().destroy().get();
        assertTrue(screen.isFinishing());
    }
}
