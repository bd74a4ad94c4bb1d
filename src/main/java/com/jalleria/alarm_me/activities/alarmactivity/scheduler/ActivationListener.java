/*
 * Single-method callback that reports whether something was switched to activated or deactivated.
 */
package com.jalleria.alarm_me.activities.alarmactivity.scheduler;

public interface ActivationListener {
    void onActivationChanged(boolean isActivated);
}
