package com.jalleria.alarm_me.activities.alarmactivity.scheduler.notification.channels;

/**
 * Each constant carries a display label, returned by getLabel.
 */
public enum ChannelType {

    ActiveAlarm("Active Alarm"),
    General("General"),
    Scheduled("Scheduled Location Alarm");

    private final String label;

    ChannelType(final String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
