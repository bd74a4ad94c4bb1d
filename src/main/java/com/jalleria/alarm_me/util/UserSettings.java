/*
 * Holds one set of the user's preferences in final fields given to the constructor and read only
 * through getters, so a change means building a new instance. equals compares two such sets field
 * by field.
 */
package com.jalleria.alarm_me.util;

import com.jalleria.alarm_me.model.custom_view.custom_normal_views.slidebars.TimeRangeSelectorView;
import com.jalleria.alarm_me.geo.MapStyle;

public class UserSettings {

    private final boolean nightMode;
    private final boolean powerSaver;
    private final MapStyle mapStyle;
    private final boolean gpsLostNotification;
    private final boolean gpsOptimize;
    /**
     * equals reads its three timeouts on both objects, so a null value here throws a
     * NullPointerException there.
     */
    private final TimeRangeSelectorView.AlertTimeouts alertTimeouts;

    public UserSettings(boolean nightMode, boolean powerSaver, MapStyle mapStyle, boolean gpsLostNotification, boolean gpsOptimize, TimeRangeSelectorView.AlertTimeouts alertTimeouts) {
        this.nightMode = nightMode;
        this.powerSaver = powerSaver;
        this.mapStyle = mapStyle;
        this.gpsLostNotification = gpsLostNotification;
        this.gpsOptimize = gpsOptimize;
        this.alertTimeouts = alertTimeouts;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public boolean isPowerSaver() {
        return powerSaver;
    }

    public MapStyle getMapStyle() {
        return mapStyle;
    }

    public boolean isGpsLostNotification() {
        return gpsLostNotification;
    }

    public boolean isGpsOptimize() {
        return gpsOptimize;
    }

    public TimeRangeSelectorView.AlertTimeouts getAlertTimeouts() {
        return alertTimeouts;
    }

    @Override
    public boolean equals(Object other) {
        // Null is rejected first, then the same object gives true without reading any field, then
        // an object that is not a UserSettings gives false.
        if (other == null) {
            return false;
        }

        if (this == other) {
            return true;
        }

        if (!(other instanceof UserSettings)) {
            return false;
        }

        // For example, two map styles that are different objects but give the same toString count
        // as the same, while a null style matches only a null style.
        UserSettings otherSettings = (UserSettings) other;

        // Map styles are compared by toString, and two nulls count as equal.
        boolean sameMapStyle = (mapStyle != null && mapStyle.toString()
                .equals(otherSettings.getMapStyle() != null ? otherSettings.getMapStyle().toString() : null))
                || mapStyle == null && otherSettings.getMapStyle() == null;

        // The gpsOptimize flag plays no part in equality, and alertTimeouts must be non-null on both sides.
        // No matching hashCode is defined.
        return sameMapStyle
                && otherSettings.isNightMode() == nightMode
                && otherSettings.isPowerSaver() == powerSaver
                && otherSettings.isGpsLostNotification() == gpsLostNotification
                && otherSettings.getAlertTimeouts().getLocationTimeout() == alertTimeouts.getLocationTimeout()
                && otherSettings.getAlertTimeouts().getGpsLostTimeout() == alertTimeouts.getGpsLostTimeout()
                && otherSettings.getAlertTimeouts().getScheduledTimeout() == alertTimeouts.getScheduledTimeout();
    }
}
