/*
 * A Robolectric test of the active alarm bottom sheet. It hosts the sheet in a CoordinatorLayout
 * with a BottomSheetBehavior inside a plain activity, and feeds it a summary built from an
 * AlarmDistance that has a current location. It then checks the shown name, distance and ringtone,
 * the peek height, the callbacks its buttons fire, and that hiding the sheet drops the peek height
 * to zero.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmInfo;
import com.jalleria.alarm_me.model.Coordinate;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.alarm.NamedLocation;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.ActiveAlarmSummaryBottomSheet;
import com.jalleria.alarm_me.model.dialog2.RingtoneChooserDialog.BuiltInRingtone;
import com.jalleria.alarm_me.model.enums.DistanceUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActiveAlarmSheetTest {

    @Test
    public void activeAlarmSheetShowsDistanceAndRingtoneAndHandsBackTheAlarm() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CoordinatorLayout root = new CoordinatorLayout(activity);
        ActiveAlarmSummaryBottomSheet sheet = new ActiveAlarmSummaryBottomSheet(activity);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The behavior must be on the layout params before the view is added, or
        // BottomSheetBehavior.from(sheet) cannot find it.
        params.setBehavior(new BottomSheetBehavior());
        root.addView(sheet, params);
        activity.setContentView(root);
        final List<String> events = new ArrayList<>();
        // Only edit, stop and spotlight are recorded; slide and focus events are ignored.
        sheet.setListener(new ActiveAlarmSummaryBottomSheet.SheetListener() {
            @Override public void onSlide(float bottom) { }
            @Override public void onEdit(int alarmId) { events.add("edit " + alarmId); }
            @Override public void onStop(int alarmId) { events.add("stop " + alarmId); }
            @Override public void onSpotlight(int alarmId) { events.add("spotlight " + alarmId); }
            @Override public void onFocusWithLocation(int alarmId) { }
        });
        BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
        // The sheet is given the same behavior that the test later reads the peek height from.
        sheet.setBottomSheetBehaviour(behavior);

        Alarm.AlarmBuilder builder = Alarm.newBuilder().setTitle("Work")
                .setLocation(new NamedLocation.NamedLocationBuilder().setCoordinate(new Coordinate(43.6, -79.4)).build())
                .setRadius(1, DistanceUnit.KM).setAlertTypes(Arrays.asList(AlertType.SPEAKER));
        builder.getAlertBuilder().setRingtone(BuiltInRingtone.BELLS.toRingtoneSource()).getVolumeBuilder().setVolume(5);
        // The alarm is built with id 8, which the button callbacks must report.
        AlarmDistance distance = new AlarmDistance(builder.buildWithId(8));
        Location here = new Location("gps");
        here.setLatitude(43.65);
        here.setLongitude(-79.4);
        // A fix 0.05 degrees north of the alarm yields the distance the sheet must show, formatted
        // by this same AlarmDistance.
        distance.updateLocation(here);
        sheet.showAlarm(AlarmInfo.fromAlarm(distance, activity));
        // The main looper is advanced one second so that posted work runs before the views are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("Work", ((TextView) sheet.findViewById(R.id.alarmName)).getText().toString());
        assertEquals(distance.formatDistance(activity), ((TextView) sheet.findViewById(R.id.distance)).getText().toString());
        assertEquals(BuiltInRingtone.BELLS.getDisplayName(activity), ((TextView) sheet.findViewById(R.id.mediaTitle)).getText().toString());
        // The expected peek height is 137 dp converted to pixels by the screen density, within one
        // pixel.
        assertEquals(137 * activity.getResources().getDisplayMetrics().density, behavior.getPeekHeight(), 1);
        sheet.findViewById(R.id.spotlight).performClick();
        sheet.findViewById(R.id.stopAlarmButton).performClick();
        // The clicks arrive in order and both carry the alarm id.
        assertEquals("[spotlight 8, stop 8]", events.toString());

        sheet.hide();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After hide and another second of looper time, the peek height is zero.
        assertEquals(0, behavior.getPeekHeight());
    }
}
