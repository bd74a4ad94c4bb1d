package com.jalleria.alarm_me.activities.alarmactivity.section;

import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.alarm_list.AlarmListItemView;

/**
 * The action buttons of the alarm drawer: use (or stop, while the alarm runs), edit and schedule
 * on/off (only for an alarm that has a schedule). Clicks go to the listener given.
 */
public class AlarmDetailsView {
    private final TextView useAlarmButton;
    private final View scheduleButton;

    /**
     * One listener handles all three buttons, so it has to tell them apart by view id.
     */
    public AlarmDetailsView(NavigationView navigationView, View.OnClickListener listener) {
        useAlarmButton = (TextView) navigationView.findViewById(R.id.useAlarmButton);
        useAlarmButton.setOnClickListener(listener);
        navigationView.findViewById(R.id.editAlarmButton).setOnClickListener(listener);
        scheduleButton = navigationView.findViewById(R.id.toggleScheduledAlarm);
        scheduleButton.setOnClickListener(listener);
    }

    public void bind(AlarmListItemView.AlarmItemViewModel item) {
        useAlarmButton.setText(item.isStatusShown() ? R.string.stop : R.string.use_alarm);
        // GONE rather than INVISIBLE is used, so the hidden button takes no room in the drawer
        // layout.
        scheduleButton.setVisibility(item.getModel().getSchedule() != null ? View.VISIBLE : View.GONE);
    }
}
