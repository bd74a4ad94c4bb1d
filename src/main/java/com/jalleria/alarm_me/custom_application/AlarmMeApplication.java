/*
 * Sets up state for the whole process when it starts: a light sensor manager, notification
 * channels on Android 8 and later, and a connectivity receiver. Each connectivity broadcast is
 * turned into a connected yes/no value by NetworkUtils and passed to every registered listener.
 * The GPS state object is created together with the Application, so every component that fetches
 * it shares one instance. Version details are read from the package manager and fall back to 0 or
 * null when the package info cannot be read.
 */
package com.jalleria.alarm_me.custom_application;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;

import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService;
import com.jalleria.alarm_me.activities.alarmactivity.ui.notifications.channel.ChannelGroup;
import com.jalleria.alarm_me.activities.alarmactivity.ui.notifications.channel.ChannelType;
import com.jalleria.alarm_me.custom_application.light.LightSensorManager;
import com.jalleria.alarm_me.model.LocationBias;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Application: holds the app-wide light sensor state, the GPS state of the alarm
 * service, and tells its listeners when connectivity changes.
 */
public class AlarmMeApplication extends Application {

    private static final Logger log = new Logger(AlarmMeApplication.class);

    private LightSensorManager lightSensorManager;
    /**
     * Final and created once, so every caller gets the same object for the life of the process.
     */
    private final AlarmHereService.GpsSignalState gpsSignalState = new AlarmHereService.GpsSignalState();
    /**
     * Holds listeners until removeConnectivityListener is called, so each add needs a matching
     * remove.
     */
    private final List<ConnectivityListener> connectivityListeners = new ArrayList<>();

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean connected);
    }

    /**
     * Registered in onCreate and not unregistered in this class, so it receives broadcasts for as
     * long as the process runs.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = NetworkUtils.isConnected(context);
            // Iterates over a copy, so a listener may add or remove listeners inside its callback
            // without a ConcurrentModificationException.
            for (ConnectivityListener listener : new ArrayList<>(connectivityListeners)) {
                listener.onConnectivityChanged(connected);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getLightSensorManager returns null.
        lightSensorManager = new LightSensorManager(this);
        createNotificationChannels();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * From Android 8 a notification shows only in a channel, so every channel the notifiers post
     * to is created here, the active alarm one in its group.
     */
    private void createNotificationChannels() {
        // Channel APIs exist only from API 26. Older versions post notifications without channels,
        // so nothing is created there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Groups are created first, so the channel below can be attached to a group that already
        // exists.
        for (ChannelGroup group : ChannelGroup.values()) {
            manager.createNotificationChannelGroup(new NotificationChannelGroup(group.getId(), group.getLabel()));
        }
        for (ChannelType type : ChannelType.values()) {
            // Creating a channel with an id that already exists does not replace the user's
            // settings for it, so this can run on every start.
            NotificationChannel channel = new NotificationChannel(type.getId(), type.getLabel(), type.getImportance());
            // Only the active alarm channel is grouped; every other channel stays outside any
            // group.
            if (type == ChannelType.ActiveAlarm) {
                channel.setGroup(ChannelGroup.ActiveAlarm.getId());
            }
            manager.createNotificationChannel(channel);
        }
    }

    public LightSensorManager getLightSensorManager() {
        return lightSensorManager;
    }

    /**
     * Loads the last saved location into LocationBias.
     */
    public void restoreLastLocation() {
        // Until this runs or a location is saved, LocationBias reports a null type and 0, 0.
        LocationBias.loadLastLocation(this);
    }

    /**
     * Kept here so the GPS state outlives a restart of the alarm service.
     */
    public AlarmHereService.GpsSignalState getGpsSignalState() {
        return gpsSignalState;
    }

    public void addConnectivityListener(ConnectivityListener listener) {
        connectivityListeners.add(listener);
    }

    public void removeConnectivityListener(ConnectivityListener listener) {
        connectivityListeners.remove(listener);
    }

    public int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        // 0 is returned when the package info could not be read.
        return info == null ? 0 : info.versionCode;
    }

    public String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        // null is returned when the package info could not be read.
        return info == null ? null : info.versionName;
    }

    private PackageInfo getPackageInfo() {
        try {
            // Looks up this app's own package with no extra flags. The exception is caught and
            // logged, so callers get null instead.
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            log.logThrowable(e);
            return null;
        }
    }
}
