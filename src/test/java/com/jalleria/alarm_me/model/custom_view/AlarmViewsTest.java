/*
 * Drives the alarm widgets inside a Robolectric activity whose content is a bare
 * CoordinatorLayout: the two quick-create bottom sheets through their controllers, an alarm list
 * row, the distance chooser and the pop-up circle menu. Each test logs listener callbacks as
 * strings in the shared events list and then compares the whole list, so a check covers both which
 * callbacks fired and their order. Delayed work such as showing, hiding or expanding is driven by
 * idling the main looper for one second before the resulting state is read.
 */
package com.jalleria.alarm_me.model.custom_view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.Coordinate;
import com.jalleria.alarm_me.model.Distance;
import com.jalleria.alarm_me.model.OnceRunnable;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.alarm.NamedLocation;
import com.jalleria.alarm_me.model.custom_view.custom_coordinator_views.DistanceChooserView;
import com.jalleria.alarm_me.model.custom_view.custom_coordinator_views.QuickCreateAlarmStepsView;
import com.jalleria.alarm_me.model.custom_view.custom_coordinator_views.QuickCreateAlarmSummaryView;
import com.jalleria.alarm_me.model.custom_view.custom_coordinator_views.bottom_sheet.controllers.StepsController;
import com.jalleria.alarm_me.model.custom_view.custom_coordinator_views.bottom_sheet.controllers.SummaryController;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.PopUpCircleMenu;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.alarm_list.AlarmListItemView;
import com.jalleria.alarm_me.model.enums.DistanceUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmViewsTest {
    /**
     * Call log for the current test; JUnit makes a new instance per test method, and the
     * quick-create test clears it between its two halves.
     */
    private final List<String> events = new ArrayList<>();
    private AppCompatActivity activity;
    private CoordinatorLayout root;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so views added later are
        // attached to a live window.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        root = new CoordinatorLayout(activity);
        activity.setContentView(root);
    }

    /**
     * Adds a view under the given id with a BottomSheetBehavior in its layout params; each
     * controller is then built from the activity and that same id.
     */
    private void addSheet(View sheet, int id) {
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setBehavior(new BottomSheetBehavior());
        sheet.setId(id);
        root.addView(sheet, params);
    }

    /**
     * Advances the main looper clock by one second and runs everything posted to run within that
     * time.
     */
    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Fixture builder: a titled alarm at a named location with a 500 m radius and only the vibrate
     * alert type, which the sheet and row checks read back.
     */
    static Alarm.AlarmBuilder alarm() {
        return Alarm.newBuilder().setTitle("Work")
                .setLocation(new NamedLocation.NamedLocationBuilder().setName("Union Station").setCoordinate(new Coordinate(43.6, -79.4)).build())
                .setRadius(500, DistanceUnit.M).setAlertTypes(Arrays.asList(AlertType.VIBRATE));
    }

    /**
     * Wraps an event name in a OnceRunnable, so the completion passed to show appears in the log
     * when it runs.
     */
    private OnceRunnable record(final String event) {
        return new OnceRunnable() {
            @Override public void execute() { events.add(event); }
        };
    }

    /**
     * Step callback that logs save, edit, left or right with the step number, and each distance
     * change as its display string; peek-height and slide changes are ignored.
     */
    private class Steps extends StepsController.StepsCallback {
        @Override protected void onPeekHeightChanged(int height) { }
        @Override public void onSave() { events.add("save"); }
        @Override public void onEdit() { events.add("edit"); }
        @Override public void onLeft(int currentStep) { events.add("left " + currentStep); }
        @Override public void onRight(int currentStep) { events.add("right " + currentStep); }
        @Override public void onDistanceChanged(Distance distance) { events.add(distance.toDisplayString(activity)); }
        @Override public void onSlide(View bottomSheet, float slideOffset) { }
    }

    @Test
    public void quickCreateSheetsShowTheAlarmStepByStep() {
        QuickCreateAlarmStepsView stepsView = new QuickCreateAlarmStepsView(activity);
        addSheet(stepsView, 11);
        StepsController steps = new StepsController(activity, 11, new Steps());
        Alarm.AlarmBuilder builder = alarm();
        // Step ONE shows the location set on the builder and labels the right button with the next
        // string.
        steps.show(new StepsController.StepsSnapshot(QuickCreateAlarmStepsView.Step.ONE, builder), record("shown"));
        // After idling, the sheet is shown and its completion has run exactly once.
        idle();
        assertTrue(steps.isShown());
        assertEquals("[shown]", events.toString());
        assertEquals("Union Station", text(stepsView.findViewById(R.id.locationSelected), R.id.text));
        assertEquals(activity.getString(R.string.next), text(stepsView, R.id.rightButton));

        // Step TWO fills the distance chooser with the builder's radius value, 500.
        steps.show(new StepsController.StepsSnapshot(QuickCreateAlarmStepsView.Step.TWO, builder), record("two"));
        idle();
        assertEquals("500", text(stepsView, R.id.distanceNumberValue));
        // One increment turns 500 into 501 and reports it through onDistanceChanged, which is why
        // the final log holds the 501 m display string right after two.
        stepsView.findViewById(R.id.incrementButton).performClick();
        // Step THREE shows a summary built from the same builder; its radius still reads 500 m,
        // not the 501 just reported by the chooser.
        steps.show(new StepsController.StepsSnapshot(QuickCreateAlarmStepsView.Step.THREE, builder), record("three"));
        idle();
        assertEquals(3, steps.getCurrentStep());
        View summary = stepsView.findViewById(R.id.alarmSimpleSummaryView);
        assertEquals("Union Station", text(summary.findViewById(R.id.locationDescription), R.id.text));
        assertEquals(Distance.newBuilder().setValue(500).setUnit(DistanceUnit.M).build().toDisplayString(activity),
                text(summary.findViewById(R.id.radius), R.id.text));
        // An alert type that is set is drawn at full opacity (vibrate) and one that is not set at
        // half opacity (speaker).
        assertEquals(1f, summary.findViewById(R.id.vibrateIndicatorIcon).getAlpha(), 0f);
        assertEquals(0.5f, summary.findViewById(R.id.speakerIndicatorIcon).getAlpha(), 0f);
        // Save and left clicks on step three reach the callback as save and left 3; hide() returns
        // true here, with the sheet shown.
        stepsView.findViewById(R.id.save).performClick();
        stepsView.findViewById(R.id.leftButton).performClick();
        assertTrue(steps.hide());
        idle();
        assertFalse(steps.isShown());
        assertEquals("[shown, two, " + Distance.newBuilder().setValue(501).setUnit(DistanceUnit.M).build().toDisplayString(activity)
                + ", three, save, left 3]", events.toString());

        // Second half: the summary sheet under its own id, shown with the same builder.
        events.clear();
        QuickCreateAlarmSummaryView summaryView = new QuickCreateAlarmSummaryView(activity);
        addSheet(summaryView, 12);
        // A one-element array lets the anonymous callback store the builder it is handed.
        final Alarm.AlarmBuilder[] started = new Alarm.AlarmBuilder[1];
        SummaryController summaries = new SummaryController(activity, 12, new SummaryController.SummaryCallback() {
            @Override protected void onPeekHeightChanged(int height) { }
            @Override public void onContinue(Alarm.AlarmBuilder alarm) { }
            @Override public void onSave(Alarm.AlarmBuilder alarm) { }
            @Override public void onStart(Alarm.AlarmBuilder alarm) { started[0] = alarm; }
            @Override public void onSlide(View bottomSheet, float slideOffset) { }
        });
        summaries.show(builder, record("summary"));
        idle();
        assertEquals("Union Station", text(summaryView.findViewById(R.id.locationDescription), R.id.text));
        summaryView.findViewById(R.id.start).performClick();
        // The start button hands back a builder equal to the one the sheet was shown with.
        assertEquals(builder, started[0]);
    }

    @Test
    public void alarmRowShowsTheAlarmAndOffersDeleteWhileScheduled() {
        AlarmListItemView row = new AlarmListItemView(activity);
        root.addView(row);
        final Alarm alarm = alarm().buildWithId(3);
        row.setListener(new AlarmListItemView.AlarmItemListener() {
            @Override public void onEdit(Alarm a) { events.add("edit " + a.getAlarmId()); }
            @Override public void onDelete(Alarm a) { events.add("delete " + a.getAlarmId()); }
        });
        // A row bound to alarm 3 with scheduled set shows the alarm title and location name and a
        // visible delete button.
        row.bind(new AlarmListItemView.AlarmItemViewModel(alarm).withScheduled(true));
        assertEquals("Work", text(row, R.id.alarmName));
        assertEquals("Union Station", text(row, R.id.locationName));
        assertEquals(View.VISIBLE, row.findViewById(R.id.delete).getVisibility());
        // Delete reports the alarm; a click on the info panel then hides delete, and the edit
        // arrow reports edit with the same id.
        row.findViewById(R.id.delete).performClick();
        row.findViewById(R.id.alarmInfoPanel).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.delete).getVisibility());
        row.findViewById(R.id.editArrow).performClick();
        assertEquals("[delete 3, edit 3]", events.toString());
    }

    @Test
    public void distanceChooserKeepsTheValueInsideTheUnitsRange() {
        DistanceChooserView chooser = new DistanceChooserView(activity);
        root.addView(chooser);
        chooser.setListener(new DistanceChooserView.Listener() {
            @Override public void onDistanceChanged(Distance distance) { events.add(distance.getValue() + " " + distance.getUnit()); }
        });
        // 199 miles is one step below the 200-mile maximum that the max indicator shows with the
        // unit label.
        chooser.setDistanceItem(Distance.newBuilder().setValue(199).setUnit(DistanceUnit.MI));
        assertEquals("199", text(chooser, R.id.distanceNumberValue));
        assertEquals("200" + DistanceUnit.MI.getLabel(activity), text(chooser, R.id.maxIndicator));
        // The increment reaches 200, reports 200.0 MI and hides its own button; the second click
        // on the hidden button adds nothing to the log.
        chooser.findViewById(R.id.incrementButton).performClick();
        assertEquals(View.INVISIBLE, chooser.findViewById(R.id.incrementButton).getVisibility());
        chooser.findViewById(R.id.incrementButton).performClick();

        // NumberPicker.setValue does not notify its listener, so the test calls the recorded
        // OnValueChangeListener by hand for the move from index 2 to 1.
        NumberPicker units = (NumberPicker) chooser.findViewById(R.id.unitsPicker);
        units.setValue(1);
        shadowOf(units).getOnValueChangeListener().onValueChange(units, 2, 1);
        assertEquals("[200.0 MI, 399.0 M]", events.toString());
        assertEquals(DistanceUnit.M, chooser.getDistanceUnitsItem().getUnit());
        // Zero feet is shown as 300 with the decrement button hidden, so 300 is the lowest value
        // the chooser allows for feet.
        chooser.setDistanceItem(Distance.newBuilder().setValue(0).setUnit(DistanceUnit.FT));
        assertEquals("300", text(chooser, R.id.distanceNumberValue));
        assertEquals(View.INVISIBLE, chooser.findViewById(R.id.decrementButton).getVisibility());
    }

    @Test
    public void circleMenuOpensItsButtonsAndClosesAfterAChoice() {
        PopUpCircleMenu menu = new PopUpCircleMenu(activity);
        root.addView(menu);
        menu.setListener(new PopUpCircleMenu.MenuListener() {
            @Override public void onStopAllAlarms() { events.add("stop all"); }
            @Override public void onSettings() { events.add("settings"); }
            @Override public void onShowAllAlarms() { events.add("show all"); }
            @Override public void onCreateAlarm() { events.add("create"); }
        });
        idle();
        // Before expand, the menu is fully transparent.
        assertEquals(0f, menu.getAlpha(), 0f);
        // After expand and a second of idling the menu is opaque, settings has the main-menu size
        // and the exit button the fab size.
        menu.expand();
        idle();
        assertTrue(menu.isExpanded());
        assertEquals(1f, menu.getAlpha(), 0f);
        int size = activity.getResources().getDimensionPixelSize(R.dimen.pop_menu_main_menu);
        assertEquals(size, menu.findViewById(R.id.settings).getWidth());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.main_maps_fab_size),
                menu.findViewById(R.id.exitButton).getWidth());
        // Choosing settings reports it once, collapses the menu, fades it out and shrinks the
        // settings button to zero width.
        menu.findViewById(R.id.settings).performClick();
        idle();
        assertFalse(menu.isExpanded());
        assertEquals(0f, menu.getAlpha(), 0f);
        assertEquals(0, menu.findViewById(R.id.settings).getWidth());
        assertEquals("[settings]", events.toString());
    }
}
