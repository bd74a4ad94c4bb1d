/*
 * Lists the notification channel groups; each has a display label and uses its constant name, such
 * as "ActiveAlarm", as its id.
 */
package com.jalleria.alarm_me.activities.alarmactivity.ui.notifications.channel;

public enum ChannelGroup {
    ActiveAlarm("Active Alarm Group");

    private final String label;

    ChannelGroup(final String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getId() {
        return name();
    }
}
