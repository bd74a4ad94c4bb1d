package com.jalleria.alarm_me.util;

import com.jalleria.alarm_me.model.custom_view.custom_normal_views.slidebars.TimeRangeSelectorView;
import com.jalleria.alarm_me.geo.MapStyle;

public class ScheduleOptions {

    private final boolean enabled;
    private final boolean vibrate;
    private final MapStyle schedule;
    private final boolean snooze;
    private final boolean silent;
    private final TimeRangeSelectorView.TimeRange timeRange;

    public ScheduleOptions(boolean enabled, boolean vibrate, MapStyle schedule, boolean snooze, boolean silent, TimeRangeSelectorView.TimeRange timeRange) {
        this.enabled = enabled;
        this.vibrate = vibrate;
        this.schedule = schedule;
        this.snooze = snooze;
        this.silent = silent;
        this.timeRange = timeRange;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getVibrate() {
        return vibrate;
    }

    public MapStyle getSchedule() {
        return schedule;
    }

    public boolean getSnooze() {
        return snooze;
    }

    public boolean getSilent() {
        return silent;
    }

    public TimeRangeSelectorView.TimeRange getTimeRange() {
        return timeRange;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (this == other) {
            return true;
        }

        if (!(other instanceof ScheduleOptions)) {
            return false;
        }

        ScheduleOptions otherScheduleOptions = (ScheduleOptions) other;

        // Schedules are compared by toString, and two nulls count as equal.
        boolean sameSchedule = (schedule != null && schedule.toString()
                .equals(otherScheduleOptions.getSchedule() != null ? otherScheduleOptions.getSchedule().toString() : null))
                || schedule == null && otherScheduleOptions.getSchedule() == null;

        // The silent flag plays no part in equality, and timeRange must be non-null on both sides.
        // No matching hashCode is defined.
        return sameSchedule
                && otherScheduleOptions.getEnabled() == enabled
                && otherScheduleOptions.getVibrate() == vibrate
                && otherScheduleOptions.getSnooze() == snooze
                && otherScheduleOptions.getTimeRange().getStart() == timeRange.getStart()
                && otherScheduleOptions.getTimeRange().getStep() == timeRange.getStep()
                && otherScheduleOptions.getTimeRange().getEnd() == timeRange.getEnd();
    }
}
