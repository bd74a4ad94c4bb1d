package com.jalleria.alarm_me.model;

/**
 * A task that runs at most once, however often run() is called.
 */
public abstract class OnceRunnable implements Runnable {
    private boolean done = false;

    public abstract void execute();

    @Override
    public void run() {
        if (done) {
            return;
        }
        // Set before execute(), so a re-entrant call, or a call after execute() threw, still does
        // not run it again.
        done = true;
        execute();
    }
}
