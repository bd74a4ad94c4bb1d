/*
 * Drives the alarm-creation steps sheet by plugging a QuickCreateAlarmStepsView into the generic
 * bottom-sheet controller. show() posts to the view, binds a StepsSnapshot through bindContent,
 * and then expands the sheet. A single StepsCallback serves as both the sheet state callback and
 * the view's listener.
 */
package com.jalleria.alarm_me.model.custom_view.custom_coordinator_views.bottom_sheet.controllers;

import android.app.Activity;

import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.custom_view.custom_coordinator_views.QuickCreateAlarmStepsView;

/**
 * A controller for the bottom sheet that shows the alarm creation steps
 */
public class StepsController extends BottomSheetController<QuickCreateAlarmStepsView, StepsController.StepsSnapshot> {

    public StepsController(final Activity activity, final int stub, final StepsCallback callback) {
        // The id must name a QuickCreateAlarmStepsView in the activity's current layout, and the
        // same callback is also registered as that view's listener.
        super((QuickCreateAlarmStepsView) activity.findViewById(stub), callback);
        getLayout().setListener(callback);
    }

    @Override
    void bindContent(final QuickCreateAlarmStepsView layout, final StepsSnapshot content) {
        layout.showStep(content.steps,content.alarm);
    }

    public int getCurrentStep() {
        return getLayout().getCurrentStep();
    }

    /**
     * A class that acts as the controller callback for a view styled as a steps view
     *
     */
    @SuppressWarnings("WeakerAccess")
    public abstract static class StepsCallback extends BottomSheetController.ShowCallback implements
            QuickCreateAlarmStepsView.Listener {

        /**
         * Subclasses must implement this; it receives the sheet's measured height when its top
         * moves after a show.
         */
        @Override
        protected abstract void onPeekHeightChanged(int height);
    }

    @SuppressWarnings("WeakerAccess")
    public static class StepsSnapshot {
        private final QuickCreateAlarmStepsView.Step steps;
        private final Alarm.AlarmBuilder alarm;

        public StepsSnapshot(final QuickCreateAlarmStepsView.Step steps, final Alarm.AlarmBuilder alarm) {
            this.steps = steps;
            this.alarm = alarm;
        }
    }
}
