package com.jalleria.alarm_me.activities.alarmactivity.ui.notifications.channel;

import android.app.NotificationManager;

/**
 * Each constant carries a display label, returned by getLabel, and the importance its
 * notification channel is created with.
 */
public enum ChannelType {

    ActiveAlarm("Active Alarm", NotificationManager.IMPORTANCE_HIGH),
    General("General", NotificationManager.IMPORTANCE_DEFAULT),
    Scheduled("Scheduled Location Alarm", NotificationManager.IMPORTANCE_LOW);

    private final String label;
    private final int importance;

    ChannelType(final String label, final int importance) {
        this.label = label;
        this.importance = importance;
    }

    public String getLabel() {
        return label;
    }

    public String getId() {
        return name();
    }

    public int getImportance() {
        return importance;
    }
}
