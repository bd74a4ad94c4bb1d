/*
 * Gives the first GPS fix a one-shot four-minute timeout. start posts timeoutTask on a Handler and
 * stop removes it, so the callback runs only if the timer is still running when the time is up.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers.gpsstatus;

import android.os.Handler;

import com.jalleria.alarm_me.model.Duration2;
import com.jalleria.alarm_me.util.AppConstants;
import com.jalleria.alarm_me.util.Logger;

class InitialFixTimer extends PeriodicAction {

    static private final Logger log = new Logger(InitialFixTimer.class);
    private final long timeoutMillis = Duration2.toMillis(AppConstants.FOUR_MINUTES);
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so the
     * timeout runs on that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable timeoutTask;

    InitialFixTimer(final Runnable onTimeout) {
        super(log);

        timeoutTask = new Runnable() {
            public void run() {
                log.logCrash("It's taking too long to get GPS FIX!, showing GPS Lost dialog");
                // Marked stopped before the callback, so isStarted reads false inside it and a
                // later start does not log the already-started error.
                markStopped();
                onTimeout.run();
            }
        };
    }

    @Override
    void onStart() {
        log.logCrash("Starting timer for initial GPS fix checker");
        handler.postDelayed(timeoutTask, timeoutMillis);
    }

    @Override
    void onStop() {
        log.logCrash("Stopping timer for initial GPS fix checker");
        handler.removeCallbacks(timeoutTask);
    }

}
