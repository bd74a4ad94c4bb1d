package com.jalleria.alarm_me.activities.alarmactivity.helpers.maptype;

import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.UserPreferenceTable;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.MapAlarmMeView;
import com.jalleria.alarm_me.util.ScheduleOptions;

/**
 * Loads the map type from user preferences and applies it to the host's map view.
 */
public class MapTypeController {

    /**
     * The default getMapView returns null, so applyToMap does nothing until a host overrides it.
     */
    static public abstract class MapHost {
        public MapAlarmMeView getMapView() {
            return null;
        };
    }

    private final UserPreferenceTable settings;
    private final MapHost host;

    private ScheduleOptions mapType;

    public MapTypeController(AlarmsDbHelper alarmsDbHelper, MapHost host) {
        settings = new UserPreferenceTable(alarmsDbHelper);
        this.host = host;

        loadMapType();
    }

    public void loadMapType() {
        mapType = settings.loadSettings();
    }

    public ScheduleOptions getMapType() {
        // Lazy reload in case loadSettings returned null earlier. The result may still be null.
        if (mapType == null) loadMapType();
        return mapType;
    }

    public UserPreferenceTable getSettings() {
        return settings;
    }

    public void applyToMap() {
        // Always reloads first, so preference changes since construction are applied.
        loadMapType();
        ScheduleOptions mapType = getMapType();

        if (host.getMapView() != null && mapType != null) {
            host.getMapView().setUserDefaultMapType(mapType.getSchedule());
        }
    }

}
