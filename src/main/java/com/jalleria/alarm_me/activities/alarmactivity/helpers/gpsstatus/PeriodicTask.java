/*
 * Runs a Condition over and over on a Handler. Each tick marks the task stopped and asks the
 * condition; if the condition returns true, the task starts again with a delay of one frequency.
 * boostSensitivity can swap the frequency for two seconds, and restoreSensitivity or stopping puts
 * the saved one back.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers.gpsstatus;

import android.os.Handler;

import com.jalleria.alarm_me.model.Duration2;
import com.jalleria.alarm_me.util.AppConstants;
import com.jalleria.alarm_me.util.Logger;

public class PeriodicTask extends PeriodicAction {

    static private final Logger log = new Logger(PeriodicTask.class);

    public interface Condition {
        boolean isEnabled();
    }

    private final Handler handler = new Handler();
    private final Runnable tick;

    private Duration2 frequency;
    private boolean delayNext = false;

    private Duration2 savedFrequency;
    private boolean sensitivityBoosted = false;

    private final boolean verbose;

    public PeriodicTask(final Condition condition, boolean verbose) {
        super(log);

        // Clearing started before asking the condition lets startDelayed pass the guard in start
        // without the already-started error; a tick that arrives after stop returns at once.
        tick = new Runnable() {
            public void run() {
                if(!isStarted()) return;
                markStopped();

                if(condition.isEnabled()) PeriodicTask.this.startDelayed();
            }
        };

        this.verbose = verbose;
    }

    public PeriodicTask(Condition condition) {
        this(condition, true);
    }

    public void setFrequency(Duration2 frequency) {
        if (verbose) {
            log.logCrash("Setting new frequency next execution: " + frequency.toString());
        }

        this.frequency = frequency;
    }

    @Override
    public void start() {
        delayNext = false;
        super.start();
    }

    public void startDelayed() {
        delayNext = true;
        super.start();
    }

    @Override
    void onStart() {
        // A task with no frequency stops itself instead of scheduling, and through stop this also
        // runs onStop.
        if (frequency == null) {
            if (verbose) {
                log.logThrowable(new IllegalStateException("cannot start periodic event with a null frequency"));
            }
            stop();
            return;
        }

        if (delayNext) {
            if (verbose) {
                log.logCrash("Starting periodic event with a delay: @" + frequency.toString());
            }

            handler.postDelayed(tick, Duration2.toMillis(frequency));
            delayNext = false;
        }
        else {
            if (verbose) {
                log.logCrash("Starting periodic event");
            }

            // start() runs the first tick at once on the caller's thread, while startDelayed waits
            // one frequency first. Each tick restarts through startDelayed, so only the first tick
            // can be immediate.
            tick.run();
        }
    }

    @Override
    void onStop() {
        handler.removeCallbacks(tick);
        // Stopping ends any boost and puts the saved normal frequency back.
        if (savedFrequency != null) frequency = savedFrequency;
        clearBoost();
    }

    void boostSensitivity() {
        if (verbose) {
            log.logCrash("temporarily changing periodic event to highest sensitivity");
        }

        // Repeated boosts keep the first saved frequency. Example: at 10 s, a boost saves 10 s and
        // sets 2 s, a second boost returns here, and restoreSensitivity sets 10 s again.
        if (sensitivityBoosted) return;

        sensitivityBoosted = true;
        savedFrequency = frequency;
        setFrequency(AppConstants.TWO_SECONDS);
    }

    void restoreSensitivity() {
        // Without an earlier boost, savedFrequency is null and the frequency is left as it is.
        if (savedFrequency != null) {
            if (verbose) {
                log.logCrash("resuming back to normal sensitivity");
            }

            setFrequency(savedFrequency);
            clearBoost();
        }
    }

    void clearBoost() {
        savedFrequency = null;
        sensitivityBoosted = false;
    }

}
