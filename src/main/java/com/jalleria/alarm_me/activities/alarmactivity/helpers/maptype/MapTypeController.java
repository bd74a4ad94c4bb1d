/*
 * Reads settings from UserPreferenceTable at construction and again on each applyToMap, then
 * passes the saved map style to the host's map view when both the view and the settings exist.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers.maptype;

import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.UserPreferenceTable;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.MapAlarmMeView;
import com.jalleria.alarm_me.util.UserSettings;

/**
 * Loads the user settings from the preferences and applies their map style to the host's map view.
 */
public class MapTypeController {

    /**
     * Subclasses override getMapView; the default null makes applyToMap skip the map.
     */
    static public abstract class MapHost {
        public MapAlarmMeView getMapView() {
            return null;
        };
    }

    private final UserPreferenceTable userPreferences;
    private final MapHost host;

    private UserSettings userSettings;

    public MapTypeController(AlarmsDbHelper alarmsDbHelper, MapHost host) {
        userPreferences = new UserPreferenceTable(alarmsDbHelper);
        this.host = host;

        loadUserSettings();
    }

    public void loadUserSettings() {
        userSettings = userPreferences.loadSettings();
    }

    public UserSettings getUserSettings() {
        // Retries the load when an earlier load returned null, so a caller can still get null.
        if (userSettings == null) loadUserSettings();
        return userSettings;
    }

    public UserPreferenceTable getUserPreferences() {
        return userPreferences;
    }

    public void applyToMap() {
        // Reloads first so that settings saved since the last load reach the map.
        loadUserSettings();
        UserSettings userSettings = getUserSettings();

        if (host.getMapView() != null && userSettings != null) {
            host.getMapView().setUserDefaultMapType(userSettings.getMapStyle());
        }
    }

}
