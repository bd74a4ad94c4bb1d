/*
 * Edits three alert timeouts (location alert, scheduled alarm, GPS lost) with
 * TimeRangeSelectorView controls. setupDialog finds the three views and gives each the same range.
 * show(selected) then loads the caller's values or clears them, and getSelectedTimeouts reads the
 * controls back into an AlertTimeouts.
 */
package com.jalleria.alarm_me.model.dialog2;

import android.app.Dialog;
import android.content.Context;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.Duration2;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.slidebars.TimeRangeSelectorView;

/**
 * Dialog for configuring alert time outs.
 */
public class TimeOutConfigDialog extends BaseDialog<TimeRangeSelectorView.AlertTimeouts> {
    private TimeRangeSelectorView locationTimeOut;
    private TimeRangeSelectorView scheduledTimeOut;
    private TimeRangeSelectorView gpsLostTimeOut;

    public TimeOutConfigDialog(final Context context) {
        super(context, R.layout.alert_time_out_config_dialog_layout);
    }

    @Override
    void setupDialog(final Dialog dialog) {
        dialog.setCanceledOnTouchOutside(true);
        locationTimeOut = dialog.findViewById(R.id.mainLocationAlertTimeOut);
        scheduledTimeOut = dialog.findViewById(R.id.scheduledAlarmAlertTimeOut);
        gpsLostTimeOut = dialog.findViewById(R.id.gpsLostAlertTimeout);
        // The labels read 30 with the localized seconds unit and 10 with the localized minutes
        // unit. The same labels and numbers go to all three selectors, so their ranges always
        // match.
        final String minimumSecondsTimeout = "30" + Duration2.TimeUnit.SEC.localize(dialog.getContext());
        final String maxMinutesTimeout = "10" + Duration2.TimeUnit.MIN.localize(dialog.getContext());
        locationTimeOut.setRange(minimumSecondsTimeout, 600, maxMinutesTimeout, 30);
        scheduledTimeOut.setRange(minimumSecondsTimeout, 600, maxMinutesTimeout, 30);
        gpsLostTimeOut.setRange(minimumSecondsTimeout, 600, maxMinutesTimeout, 30);
    }

    @Override
    public void show() {
        // Routing the inherited show through show(null) means a plain show clears all three
        // selectors.
        show(null);
    }

    public void show(final TimeRangeSelectorView.AlertTimeouts selectedTimeouts) {
        // super.show comes first because the selector fields are only assigned in setupDialog
        // during the first show.
        super.show();
        if (selectedTimeouts == null) {
            locationTimeOut.setTimeout(null);
            scheduledTimeOut.setTimeout(null);
            gpsLostTimeOut.setTimeout(null);
        } else {
            locationTimeOut.setTimeout(selectedTimeouts.getLocationTimeout());
            scheduledTimeOut.setTimeout(selectedTimeouts.getScheduledTimeout());
            gpsLostTimeOut.setTimeout(selectedTimeouts.getGpsLostTimeout());
        }
    }

    public TimeRangeSelectorView.AlertTimeouts getSelectedTimeouts(final TimeRangeSelectorView.AlertTimeouts previousSelection) {
        // The fields stay null until the first show, so before then the caller's previous
        // selection comes back unchanged. After a dismiss they still point at the last views, so
        // those views' values are read.
        if (locationTimeOut == null || scheduledTimeOut == null || gpsLostTimeOut == null) {
            return previousSelection;
        }

        return new TimeRangeSelectorView.AlertTimeoutsBuilder()
                .setLocationTimeout(locationTimeOut.getTimeoutSelected())
                .setScheduledTimeout(scheduledTimeOut.getTimeoutSelected())
                .setGpsLostTimeout(gpsLostTimeOut.getTimeoutSelected())
                .build();
    }
}
