package com.jalleria.alarm_me.model.custom_view.custom_coordinator_views.bottom_sheet.controllers;

import android.app.Activity;

import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.custom_view.custom_coordinator_views.QuickCreateAlarmSummaryView;

/**
 * A controller for the bottom sheet that shows the alarm summary
 */
public final class SummaryController extends BottomSheetController<QuickCreateAlarmSummaryView, Alarm.AlarmBuilder> {

    /**
     * The stub id must name a QuickCreateAlarmSummaryView, or the cast fails.
     */
    public SummaryController(final Activity activity, final int stub, final SummaryCallback callback) {
        super((QuickCreateAlarmSummaryView) activity.findViewById(stub), callback);
        getLayout().setListener(callback);
    }

    @Override
    protected void bindContent(final QuickCreateAlarmSummaryView layout, final Alarm.AlarmBuilder content) {
        // Shows the builder's current values each time the sheet is shown.
        layout.showAlarm(content);
    }

    /**
     * A class that acts as the controller callback for a view styled as a summary view
     *
     */
    @SuppressWarnings("WeakerAccess")
    public abstract static class SummaryCallback extends BottomSheetController.ShowCallback implements
            QuickCreateAlarmSummaryView.Listener {
    }
}
