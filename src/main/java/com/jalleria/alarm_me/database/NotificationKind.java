/*
 * Names the alarm part that a notification, media or description row belongs to.
 */
package com.jalleria.alarm_me.database;

public enum NotificationKind {
    MAIN_ALARM_NOTIFICATION, SCHEDULED_NOTIFICATION
}
