/*
 * Drives InterstitialAdManager on Robolectric's paused main looper with a policy that logs into a
 * shared event list, so each test can check the exact order of waiting notices and actions.
 * waitFor advances simulated time so the manager's delayed work runs. The tests expect a pending
 * action to run once after the wait, and several actions queued during one wait to share a single
 * waiting notice and run in queue order. They also expect an action to run at once, with no
 * waiting notice, when shouldShowAd returns true or when the device has no active network.
 */
package com.jalleria.alarm_me.svc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.jalleria.alarm_me.model.OnceRunnable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private boolean subscribed = false;

    /**
     * The subscribed flag is read on each call, so flipping it between showAdThen calls affects
     * only the calls made while it is set.
     */
    private final InterstitialAdManager.AdPolicy policy = new InterstitialAdManager.AdPolicy() {
        @Override public boolean shouldShowAd() { return subscribed; }
        @Override public void onAdWaiting() { events.add("waiting"); }
    };

    private OnceRunnable action(final String name) {
        return new OnceRunnable() {
            @Override public void execute() { events.add(name); }
        };
    }

    /**
     * Idles the main looper for simulated seconds and runs any posted task whose delay falls
     * within them; no real time passes.
     */
    private static void waitFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theActionRunsOnceWhenNoAdCanBeLoaded() {
        InterstitialAdManager ads = new InterstitialAdManager(context, InterstitialAdManager.AdPlacement.MAPS, policy);
        ads.showAdThen(action("open list"));
        assertEquals("[waiting]", events.toString());
        // Ten simulated seconds are enough here for the manager to stop waiting for an ad and run
        // the action.
        waitFor(10);
        assertEquals("[waiting, open list]", events.toString());
    }

    @Test
    public void actionsQueuedWhileWaitingRunTogetherAndSubscribersOrOfflineUsersDoNotWait() {
        InterstitialAdManager ads = new InterstitialAdManager(context, InterstitialAdManager.AdPlacement.EDIT_ALARM, policy);
        waitFor(1);
        ads.showAdThen(action("first"));
        ads.showAdThen(action("second"));
        // Two actions were queued but only one waiting entry appears, because the second call
        // joins the wait that is already pending.
        assertEquals("[waiting]", events.toString());
        waitFor(10);
        assertEquals("[waiting, first, second]", events.toString());

        subscribed = true;
        // With shouldShowAd true, the action runs immediately and onAdWaiting is not called.
        ads.showAdThen(action("subscribed"));
        subscribed = false;
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ads.showAdThen(action("offline"));
        assertEquals("[waiting, first, second, subscribed, offline]", events.toString());
        waitFor(10);
        // Ten more seconds add nothing, so no queued or immediate action ran a second time.
        assertEquals(5, events.size());
    }
}
