/*
 * Keeps the start and stop bookkeeping shared by both timers: subclasses supply onStart and
 * onStop, and the started flag keeps onStop from running on a timer that is not running.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers.gpsstatus;

import com.jalleria.alarm_me.util.Logger;

abstract class PeriodicAction {

    private final Logger log;
    private boolean started = false;

    abstract void onStart();
    abstract void onStop();

    PeriodicAction(Logger log) {
        this.log = log;
    }

    void start() {
        // A second start without a stop is logged, then stop runs so the old schedule is cleared
        // before the new one begins.
        if (started) {
            log.logThrowable(new IllegalStateException("Started already - not been stopped."));
            stop();
        }

        started = true;
        onStart();
    }

    public void stop() {
        log.logCrash("Stopping periodic action.");
        if (!started) return;

        onStop();
        markStopped();
    }

    void markStopped() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

}
