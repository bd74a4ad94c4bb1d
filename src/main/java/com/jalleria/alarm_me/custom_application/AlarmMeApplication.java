package com.jalleria.alarm_me.custom_application;

import android.app.Application;

import com.jalleria.alarm_me.custom_application.light.LightSensorManager;
import com.jalleria.alarm_me.model.LocationBias;

/**
 * The app's Application: holds the app-wide light sensor state.
 */
public class AlarmMeApplication extends Application {

    private LightSensorManager lightSensorManager;

    @Override
    public void onCreate() {
        super.onCreate();
        lightSensorManager = new LightSensorManager(this);
    }

    public LightSensorManager getRestoreNotifier() {
        return lightSensorManager;
    }

    /**
     * Loads the last saved location into LocationBias.
     */
    public void restoreLastLocation() {
        LocationBias.loadLastLocation(this);
    }
}
