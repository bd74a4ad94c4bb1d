/*
 * Tests the screen that appears when starting one more alarm would go over the active-alarm limit.
 * setUp saves three vibrate alarms, one degree of latitude apart. `openWithThirdAlarm` makes two
 * of them active and lets the activator refuse the third. The intent it started for a result then
 * opens the screen under test. The tests stop one alarm to admit the third, cancel, open the
 * screen without alarms, and subscribe from the screen, each checking which alarms end up active
 * and the result code.
 */
package com.jalleria.alarm_me.activities;

import static com.jalleria.alarm_me.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService;
import com.jalleria.alarm_me.activities.subscription.SubscriptionActivity;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.alarm_list.AlarmListItemView;
import com.jalleria.alarm_me.utils.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MaximumActiveAlarmTest {
    private AlarmHereService service;
    /**
     * Ids of the three saved alarms, in the order they were saved.
     */
    private int a, b, c;

    @Before
    public void setUp() {
        deviceReady();
        bindBilling();
        service = bindAlarmService();
        a = save(alarm("A", LAT, LNG, AlertType.VIBRATE)).getAlarmId();
        b = save(alarm("B", LAT + 1, LNG, AlertType.VIBRATE)).getAlarmId();
        c = save(alarm("C", LAT + 2, LNG, AlertType.VIBRATE)).getAlarmId();
    }

    private ActivityController<MaximumActiveAlarmActivity> openWithThirdAlarm() {
        assertTrue(activate(a));
        assertTrue(activate(b));
        // Starts from the two activations are delivered here, so the counts checked later cover
        // only starts caused by the screen.
        deliverStarts(service);
        // A bare AppCompatActivity hosts the activator. The refusal shows up as the host's next
        // activity started for a result.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        assertFalse(activator(host).activate(Collections.singleton(alarms().getAlarm(c))));
        Intent opened = shadowOf(host).getNextStartedActivityForResult().intent;
        ActivityController<MaximumActiveAlarmActivity> screen = Robolectric.buildActivity(MaximumActiveAlarmActivity.class, opened).setup();
        idle();
        return screen;
    }

    @Test
    public void stoppingTheChosenAlarmLetsTheThirdOneStart() {
        MaximumActiveAlarmActivity screen = openWithThirdAlarm().get();
        ListView list = screen.findViewById(R.id.listView);
        // Both active alarms are listed and the message names the limit of 2. The positive button
        // stays disabled until a row is chosen.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("You have reached the maximum of 2 active alarms. Please stop 1 alarm.",
                ((TextView) screen.findViewById(R.id.maximumLimitMessage)).getText().toString());
        View positive = screen.findViewById(R.id.positiveButton);
        assertFalse(positive.isEnabled());
        // The adapter's order is not assumed. The row holding alarm a is found by its id, giving
        // index 0 or 1.
        int row = ((AlarmListItemView.AlarmItemViewModel) list.getAdapter().getItem(0)).getModel().getAlarmId() == a ? 0 : 1;
        shadowOf(list).performItemClick(row);
        assertTrue(positive.isEnabled());
        positive.performClick();
        idle();
        // After confirming, the test expects two deliveries to the service. Alarm a is then
        // inactive while b and c are active, with RESULT_OK.
        assertEquals(2, deliverStarts(service));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(active().isActive(a));
        assertTrue(active().isActive(b));
        assertTrue(active().isActive(c));
    }

    @Test
    public void cancellingLeavesTheActiveAlarmsAsTheyWere() {
        MaximumActiveAlarmActivity screen = openWithThirdAlarm().get();
        // Back asks for confirmation, and the dialog's right button leaves. Nothing reaches the
        // service and the three alarms keep their states.
        screen.onBackPressed();
        clickDialog(R.id.rightButton);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(0, deliverStarts(service));
        assertTrue(active().isActive(a));
        assertTrue(active().isActive(b));
        assertFalse(active().isActive(c));
    }

    @Test
    public void withNoAlarmsPassedTheScreenClosesCancelled() {
        // An intent with no alarms is enough: `create` alone finishes the screen with
        // RESULT_CANCELED.
        ActivityController<MaximumActiveAlarmActivity> screen = Robolectric.buildActivity(MaximumActiveAlarmActivity.class,
                new Intent(app(), MaximumActiveAlarmActivity.class)).create();
        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        screen.destroy();
    }

    @Test
    public void subscribingFromTheScreenStartsAllThree() {
        ActivityController<MaximumActiveAlarmActivity> screen = openWithThirdAlarm();
        // Buy opens SubscriptionActivity. The purchase is recorded while the screen is paused, and
        // billing is bound again. On resume the third alarm starts, making 3 active with
        // RESULT_OK.
        screen.get().findViewById(R.id.buyButton).performClick();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        screen.pause();
        IabHelper.recordPurchase(app(), "prm12");
        bindBilling();
        screen.resume();
        idle();
        assertEquals(1, deliverStarts(service));
        assertEquals(3, active().countActiveAlarms());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
    }
}
