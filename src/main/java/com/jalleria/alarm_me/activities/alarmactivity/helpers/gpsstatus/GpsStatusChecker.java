/*
 * Watches for loss of the GPS signal and tells a Listener when to warn, when to alert and what
 * signal status to show. Two timers share this object. InitialFixTimer, started by start(), calls
 * onAlert after its timeout when alertOnGpsLost is set. gpsLostTimer, started by
 * startWithInterval, runs checkGpsStatus once per interval and counts the ticks in lostPingCount.
 * Activity recognition results arrive through a local broadcast and set userStill, which pauses
 * the counting and shortens the poll interval while the user is still. stopAll tears down the
 * polling, the activity updates and the receiver, but the initial fix timer is stopped only by
 * stop().
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers.gpsstatus;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.still_activity_monitor_service.ActivityRecognitionIntentService;
import com.jalleria.alarm_me.model.Duration2;
import com.jalleria.alarm_me.util.AppConstants;
import com.jalleria.alarm_me.util.Logger;

public class GpsStatusChecker {
    /**
     * Keeps polling only while checkGpsStatus returns true; a false return ends the chain of
     * delayed ticks.
     */
    private final PeriodicTask gpsLostTimer = new PeriodicTask(new PeriodicTask.Condition() {
        public boolean isEnabled() {
            return checkGpsStatus();
        }
    });

    static private final Logger log = new Logger(GpsStatusChecker.class);
    private final Context context;
    private final LocationManager locationManager;
    private final Listener listener;
    private final ActivityRecognitionClient activityClient;
    private final PendingIntent activityIntent;

    private boolean activityUpdatesRequested = false;

    /**
     * Counts ticks since the last reset; in this class only resetLostPingCount lowers it, and
     * startWithInterval and stopAll call it.
     */
    private int lostPingCount = 0;
    /**
     * Stays null until the first activity broadcast arrives, then holds the last reported still
     * flag; it is never cleared here.
     */
    private Boolean userStill = null;
    private boolean receiverRegistered = false;

    private boolean alertOnGpsLost = false;

    /**
     * Fires once after the initial fix timeout; with alertOnGpsLost off it does nothing.
     */
    private final InitialFixTimer initialFixTimer = new InitialFixTimer(new Runnable() {
        public void run() {
            if (!alertOnGpsLost) return;

            listener.onAlert();
        }
    });

    private final BroadcastReceiver userActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only reads intents carrying the action string that ActivityRecognitionIntentService
            // sends; a missing extra counts as not still.
            if (intent.getAction() != null && intent.getAction().equals("BIARIUS")) {
                log.logCrash("Received new user activity!");
                userStill = intent.getBooleanExtra("IUSID", false);
            }
        }
    };

    public interface Listener {
        boolean isActive();

        void onWarning();

        void onAlert();

        void onGpsStatus(AlarmHereService.GpsSignalState.GpsSignalStatus status);
    }

    public GpsStatusChecker(Context context, LocationManager locationManager, Listener listener) {
        this.context = context;
        this.locationManager = locationManager;
        this.listener = listener;

        activityClient = ActivityRecognition.getClient(context);
        Intent intent = new Intent(context, ActivityRecognitionIntentService.class);
        // With FLAG_UPDATE_CURRENT and request code 1, a matching PendingIntent already held by
        // the system is reused with updated extras rather than duplicated.
        activityIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Called by gpsLostTimer on each tick: returning true schedules the next tick and returning
     * false stops polling. An inactive listener stops polling without any status being reported.
     */
    private boolean checkGpsStatus() {
        if (!listener.isActive()) return false;

        log.logCrash("Handling GPS status check....");

        // exit early if still is truthy
        if (userStill != null && userStill) {
            log.logCrash("User is still ignoring this gps status check...");
            // Switches the next tick to a two-second interval, and lostPingCount is not advanced,
            // so a still user never reaches the warning.
            gpsLostTimer.boostSensitivity();
            return true;
        }

        //reset to default if still is falsy
        gpsLostTimer.restoreSensitivity();

        // Worked example: the first non-still tick makes the count 1 and reports OK. The second
        // makes it 2, which passes the 1.5 test, so it gives onWarning and BAD. The third reaches
        // 3, reports NO_SIGNAL and ends polling; with a ten-second interval this happens about 30
        // seconds after startWithInterval.
        lostPingCount++;
        log.logCrash("GPS lost time out ping #" + lostPingCount);
        if (lostPingCount < 3) {
            if (lostPingCount * 1.0 >= 1.5) {
                listener.onWarning();
                listener.onGpsStatus(AlarmHereService.GpsSignalState.GpsSignalStatus.BAD);
            } else listener.onGpsStatus(AlarmHereService.GpsSignalState.GpsSignalStatus.OK);
        } else {
            log.logCrash("GPS LOST TIMER TIMED OUT");

            listener.onGpsStatus(AlarmHereService.GpsSignalState.GpsSignalStatus.NO_SIGNAL);
            // The tick has already marked the timer stopped before calling here, so this stop
            // returns early; returning false is what ends the polling.
            gpsLostTimer.stop();

            // Unlike the initial fix timeout, this alert comes after the NO_SIGNAL status.
            if (alertOnGpsLost) listener.onAlert();

            return false;
        }

        return true;
    }

    public void start() {
        initialFixTimer.start();
    }

    public void stop() {
        initialFixTimer.stop();
    }

    /**
     * Stops any running chain first so the new interval takes effect, falls back to ten seconds
     * for a null interval and resets the count. The first check runs one interval later, not
     * immediately. Activity updates and the receiver are guarded by flags, so repeated calls do
     * not request or register twice.
     */
    public void startWithInterval(Duration2 interval) {

        gpsLostTimer.stop();
        if (interval != null)
            gpsLostTimer.setFrequency(interval);
        else {
            log.logCrash("No passed duration item...starting using default interval");
            gpsLostTimer.setFrequency(AppConstants.TEN_SECONDS);
        }
        resetLostPingCount();

        gpsLostTimer.startDelayed();
        requestActivityUpdates();

        registerReceiver();
    }

    public boolean isGpsCheckRunning() {
        return gpsLostTimer.isStarted();
    }

    public boolean isFixTimerRunning() {
        return initialFixTimer.isStarted();
    }

    private void registerReceiver() {
        // The same flag guards unregisterReceiver, so the LocalBroadcastManager register and
        // unregister calls stay paired.
        if (receiverRegistered) return;

        receiverRegistered = true;
        android.support.v4.content.LocalBroadcastManager.getInstance(context)
                .registerReceiver(userActivityReceiver, new IntentFilter("BIARIUS"));
    }

    private void unregisterReceiver() {
        if (!receiverRegistered) return;

        receiverRegistered = false;
        android.support.v4.content.LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(userActivityReceiver);
    }

    public boolean isAlertOnGpsLost() {
        return alertOnGpsLost;
    }

    public void stopAll() {
        resetLostPingCount();
        gpsLostTimer.stop();
        removeActivityUpdates();
        unregisterReceiver();
    }

    public void resetLostPingCount() {
        lostPingCount = 0;
    }

    public void setAlertOnGpsLost(boolean value) {
        this.alertOnGpsLost = value;
        log.logCrash("Setting GPS Status checker to alertOnGPSLostEnabled?" + value);
    }

    private void requestActivityUpdates() {
        // The flag is set before the asynchronous request completes, so overlapping calls do not
        // request twice. The failure listener clears it so that a later startWithInterval can try
        // again. Updates are asked for every five seconds and are delivered to
        // ActivityRecognitionIntentService through activityIntent.
        if (activityUpdatesRequested) return;

        activityUpdatesRequested = true;

        activityClient
                .requestActivityUpdates(Duration2.toMillis(AppConstants.FIVE_SECONDS_DELAY), activityIntent)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        log.logCrash("Successfully requested for activity updates");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        activityUpdatesRequested = false;
                        log.logCrash("failed to request activity results");
                        log.logThrowable(e);
                    }
                });
    }

    private void removeActivityUpdates() {
        if (!activityUpdatesRequested) return;

        // The flag is cleared before the asynchronous removal finishes; a failed removal is only
        // logged and the flag stays cleared.
        activityUpdatesRequested = false;
        activityClient.removeActivityUpdates(activityIntent)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        log.logCrash("Successfully unrequested for activity updates");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        log.logCrash("failed to request to unregister activity results");
                        log.logThrowable(e);
                    }
                });
    }

}
