/*
 * Binds to BillingService through the ServiceBinder base and holds back work until the service's
 * inventory is ready. Callers pass runnables to runWhenConnected; while not connected these are
 * queued in a set, and the listener's onReset is called. Once acceptBinder stores the service and
 * registers the internal inventory listener, onConnected either runs the queue at once or asks the
 * service for its inventory. When the inventory result arrives, InventoryListener passes the
 * result code on to the BillingListener and then runs the queue. disconnect empties the queue.
 */
package com.jalleria.alarm_me.activities.subscription;

import android.content.Context;
import android.os.IBinder;

import com.jalleria.alarm_me.activities.create_alarm_activity.CreateAlarmActivity;
import com.jalleria.alarm_me.activities.subscription.billing.BillingService;
import com.jalleria.alarm_me.model.service.ServiceBinder;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.NetworkUtils;

import java.util.HashSet;
import java.util.Set;

public final class BillingHelper extends ServiceBinder {
    private static final Logger logger = new Logger(BillingHelper.class);
    private BillingService billingService;
    /**
     * Registered on the service in acceptBinder, so inventory results reach this helper first and
     * the queue can be run.
     */
    private BillingService.ResultListener inventoryListener = new InventoryListener();
    /**
     * A hash set: a runnable added twice runs only once, and queued runnables run in no fixed
     * order.
     */
    private final Set<Runnable> pendingActions = new HashSet<Runnable>();

    private final BillingListener billingListener;


    /**
     * Adapter with empty defaults, so callers override only the callbacks they need.
     */
    public static abstract class BillingListener implements BillingService.ResultListener, TimeoutListener {
        @Override
        public void onResult(int resultCode) {

        }

        @Override
        public void onTimeout() {

        }


        public void onReset() {
        }
    }

    public BillingHelper(Context context, BillingListener listener) {
        super(context, listener);
        billingListener = listener;
    }

    public BillingService getBillingService() {
        // Returns null for any state other than Connected, even while a service reference is still
        // held.
        return getState().equals(ConnectionState.Connected) ? billingService : null;
    }

    private void runPendingActions() {
        logger.logInfo("billing loaded...");
        if (pendingActions.isEmpty()) {
            //no actions pending
            return;
        }
        for (Runnable runnable : pendingActions) {
            runnable.run();
        }
        // Cleared after the loop, so each queued runnable runs once per drain.
        pendingActions.clear();
    }

    /**
     * When connected, runs the runnable immediately if the inventory is loaded or no network is available.
     * When not connected, the runnable is queued and run once the inventory is loaded.
     */
    public void runWhenConnected(Runnable runnable) {
        if (getState() == ConnectionState.Connected) {
            if (getBillingService().hasInventory() || !NetworkUtils.isNetworkConnected(getContext())) {
                runnable.run();
            }
        } else {
            pendingActions.add(runnable);
            billingListener.onReset();
        }
    }

    @Override
    public void disconnect() {
        // Emptied before disconnecting, so actions queued for this connection don't run after a
        // later reconnect.
        pendingActions.clear();
        super.disconnect();
    }


    @Override
    public Class getServiceClass() {
        return BillingService.class;
    }

    @Override
    public boolean acceptBinder(IBinder binder) {
        // Expects the binder to be BillingService's LocalBinder; returning false rejects the
        // binding.
        billingService = ((BillingService.LocalBinder) binder).getService();
        if (billingService == null) {
            logger.logThrowable(new IllegalStateException("BS is null?"));
            return false;
        }
        billingService.setInventoryListener(inventoryListener);
        return true;
    }

    @Override
    protected void onConnected() {
        // Without inventory, the queue waits for InventoryListener; with inventory, queued actions
        // run now.
        if (!billingService.hasInventory()) {
            //inventory is not ready...request an update
            billingService.queryInventory(CreateAlarmActivity.class);
        } else {
            runPendingActions();
        }
    }

    private final class InventoryListener implements BillingService.ResultListener {
        @Override
        public void onResult(int resultCode) {
            // Results that arrive after disconnection neither reach the listener nor run the
            // queue.
            if (!getState().equals(ConnectionState.Connected)) {
                //not connected anymore
                return;
            }
            if (billingListener != null) {
                billingListener.onResult(resultCode);
            }
            runPendingActions();
        }
    }
}
