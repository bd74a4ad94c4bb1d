/*
 * Keeps the bound AhsInterface in alarmService and a queue of AlarmAction calls in pendingActions.
 * connect starts a bind with a timeout, acceptBinder turns the raw binder into the interface and
 * registers the listener, onConnected drains the queue, and onDisconnected unregisters the
 * listener and drops both. Callers go through runWhenConnected or getAlarmService, which hand out
 * the interface only in the Connected state.
 */
package com.jalleria.alarm_me.service;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.jalleria.alarm_me.AhsInterface;
import com.jalleria.alarm_me.ServiceListener;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService;
import com.jalleria.alarm_me.model.service.ServiceBinder;
import com.jalleria.alarm_me.util.AppConstants;
import com.jalleria.alarm_me.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds a screen to AlarmHereService: registers the screen's listener once connected, and runs the
 * calls made before that once the service is ready. A bind that fails, times out or drops is told
 * to the connection listener, so the screen can fall back on what it knows.
 */
public class AlarmServiceConnector extends ServiceBinder {

    private static final Logger log = new Logger(AlarmServiceConnector.class);

    /**
     * Registered with the service in acceptBinder and unregistered, as the same instance, in
     * onDisconnected.
     */
    private final ServiceListener.Stub serviceListener;
    private final AlarmConnectionListener connectionListener;
    /**
     * Actions asked for while not yet Connected; they run in the order they were added.
     */
    private final List<AlarmAction> pendingActions = new ArrayList<>();
    private AhsInterface alarmService;

    public interface AlarmAction {
        void onServiceReady(AhsInterface service) throws RemoteException;
    }

    /**
     * Every callback is optional.
     */
    public static abstract class AlarmConnectionListener implements TimeoutListener {
        @Override
        public void onTimeout() {
        }

        public void onDisconnected() {
        }

        public void onFailed() {
        }
    }

    public AlarmServiceConnector(Context context, ServiceListener.Stub serviceListener, AlarmConnectionListener connectionListener) {
        super(context, connectionListener);
        this.serviceListener = serviceListener;
        this.connectionListener = connectionListener;
    }

    @Override
    public void connect() {
        connectWithTimeout(AppConstants.FIVE_SECONDS);
    }

    /**
     * Null unless connected.
     */
    public AhsInterface getAlarmService() {
        // The state is checked as well as the field, so a binder that was accepted but is not yet
        // Connected is not handed out.
        return getState() == ConnectionState.Connected ? alarmService : null;
    }

    public void runWhenConnected(AlarmAction action) {
        if (getState() == ConnectionState.Connected) {
            run(action);
        } else {
            pendingActions.add(action);
        }
    }

    /**
     * A RemoteException from one action is logged and swallowed, so the other queued actions still
     * run.
     */
    private void run(AlarmAction action) {
        try {
            action.onServiceReady(alarmService);
        } catch (RemoteException e) {
            log.logThrowable(e);
        }
    }

    @Override
    public Class getServiceClass() {
        return AlarmHereService.class;
    }

    @Override
    protected boolean acceptBinder(IBinder rawBinder) {
        // asInterface gives null for a null binder, which is treated as a failed bind.
        alarmService = AhsInterface.Stub.asInterface(rawBinder);
        if (alarmService == null) {
            log.logThrowable(new IllegalStateException("AHS gave no binder"));
            connectionListener.onFailed();
            return false;
        }
        try {
            alarmService.registerListener(serviceListener);
            return true;
        } catch (RemoteException e) {
            log.logThrowable(e);
            // Cleared so onDisconnected does not try to unregister a listener that was never
            // registered.
            alarmService = null;
            connectionListener.onFailed();
            return false;
        }
    }

    @Override
    protected void onConnected() {
        // The queue is copied and cleared before running, so an action that calls runWhenConnected
        // again adds to the fresh queue instead of the list being iterated.
        List<AlarmAction> actions = new ArrayList<>(pendingActions);
        pendingActions.clear();
        for (AlarmAction action : actions) {
            run(action);
        }
    }

    /**
     * Runs both when the screen lets go and when the service is lost.
     */
    @Override
    public void onDisconnected() {
        // Queued actions are dropped so they do not run on a later connection.
        pendingActions.clear();
        if (alarmService != null) {
            try {
                alarmService.unregisterListener(serviceListener);
            } catch (RemoteException e) {
                log.logThrowable(e);
            }
            alarmService = null;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // The base class handles the lost connection first, then the screen's listener is told.
        super.onServiceDisconnected(componentName);
        connectionListener.onDisconnected();
    }
}
