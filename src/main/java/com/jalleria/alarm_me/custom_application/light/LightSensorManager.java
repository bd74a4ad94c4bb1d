/*
 * Uses the system light sensor only while at least one listener is registered. The first register
 * starts sensor updates, and removing the last listener stops them. Each reading is reduced to
 * light or dark against DARK_LUX. Listeners are called only when that state flips, so repeated
 * readings on the same side are ignored. lightOn starts true and keeps its last value after
 * updates stop.
 */
package com.jalleria.alarm_me.custom_application.light;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.jalleria.alarm_me.custom_application.listener.LightListener;
import com.jalleria.alarm_me.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the light sensor while listeners are registered and tells them when the surroundings
 * turn dark (onLightOff) or light again (onLightOn). Without a light sensor it stays light.
 */
public class LightSensorManager implements SensorEventListener {
    private final static Logger LOG = new Logger(LightSensorManager.class);
    /**
     * Below this many lux it counts as dark.
     */
    private static final float DARK_LUX = 10.0f;

    private final SensorManager sensorManager;
    private final List<LightListener> listeners = new ArrayList<>();
    private boolean lightOn = true;

    public LightSensorManager(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public boolean getLightOn() {
        return lightOn;
    }

    public void register(LightListener listener) {
        // Duplicates are ignored, so a listener is not called twice per change and one unregister
        // removes it.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        // Only the first listener starts the sensor; later listeners share the updates already
        // running.
        if (listeners.size() == 1) {
            Sensor light = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (light == null) {
                LOG.logInfo("No light sensor");
                return;
            }
            sensorManager.registerListener(this, light, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unregister(LightListener listener) {
        // Stops the sensor only when a listener that was registered is removed and none remain.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] is the light level in lux. For example, 9.5 counts as dark and 10.0 counts as
        // light.
        boolean light = event.values[0] >= DARK_LUX;
        if (light == lightOn) {
            return;
        }
        lightOn = light;
        // The copy lets a listener unregister itself from inside its callback.
        for (LightListener listener : new ArrayList<>(listeners)) {
            if (light) {
                listener.onLightOn();
            } else {
                listener.onLightOff();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
