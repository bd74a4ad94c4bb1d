/*
 * A BroadcastReceiver that registers and unregisters itself on the context given at construction,
 * with a flag so repeated calls do nothing.
 */
package com.jalleria.alarm_me.model.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

public abstract class RegisteredReceiver extends BroadcastReceiver {
    private final Context context;
    private boolean registered = false;

    protected RegisteredReceiver(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Subclasses choose the actions through addFilterActions, which is called on each registration
     * that actually happens.
     */
    public void register() {
        if (registered) {
            return;
        }
        registered = true;
        final IntentFilter intentFilter = new IntentFilter();
        addFilterActions(intentFilter);
        context.registerReceiver(this, intentFilter);
    }

    protected abstract void addFilterActions(IntentFilter intentFilter);

    public void unregister() {
        if (!registered) {
            return;
        }
        // Cleared before unregistering, mirroring register.
        registered = false;
        context.unregisterReceiver(this);
    }
}
