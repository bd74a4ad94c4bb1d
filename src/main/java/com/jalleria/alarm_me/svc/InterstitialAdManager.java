package com.jalleria.alarm_me.svc;

import android.content.Context;
import android.os.Handler;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.Duration2;
import com.jalleria.alarm_me.model.OnceRunnable;
import com.jalleria.alarm_me.util.AppConstants;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.NetworkUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Manager to display ads when interstitial screens are shown.
 * Handles ad loading
 */
public class InterstitialAdManager {
    /**
     * A single request is built once and reused for every load in this class.
     */
    private static final AdRequest testDeviceRequest = new AdRequest.Builder()
            .addTestDevice("97A6F2B8AC6C249CB864F978937D7D4C")
            .addTestDevice("147598FD28D01C810FB626AA08AA735F")
            .addTestDevice("87E52A0BD2DCDB6794E3791317EFA0BE")
            .addTestDevice("A382498123AA623454DB77D4B6002F0D")
            .build();
    private static final Logger log = new Logger(InterstitialAdManager.class);
    private final InterstitialAd interstitialAd;
    private final Handler handler = new Handler();
    private final Context context;
    private final AdPlacement placement;
    private final AdPolicy policy;
    /**
     * adRequested stops a second loadAd while one is in flight. It is reset when the ad is closed
     * or fails to load.
     */
    private boolean adRequested = false;
    /**
     * waitingForAd makes sure only one timeout is posted at a time; cancelTimeout resets it.
     */
    private boolean waitingForAd = false;
    private List<OnceRunnable> pendingTasks = new LinkedList<>();
    /**
     * When the load timeout fires, queued tasks run without an ad, so callers are never blocked
     * longer than AD_LOAD_TIMEOUT.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Answers.getInstance().logCustom(new CustomEvent("Ad loading timed out")
                    .putCustomAttribute("For", placement.name())
                    .putCustomAttribute("Queued Task", pendingTasks.size()));
            log.logCrash("alarm timed out");
            waitingForAd = false;
            runPendingTasks();
        }
    };


    /**
     * Builds a new ad manager
     *
     * @param context for extracting resources of this instance
     */
     public InterstitialAdManager(Context context, final AdPlacement placement, final AdPolicy policy) {
        // Initialising the ads SDK and requesting the first ad are done up front, so an ad may be
        // ready by the time showAdThen is called.
        MobileAds.initialize(context, context.getString(R.string.app_id));
        this.context = context;
        this.placement = placement;
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(placement.getAdUnitId()));
        this.policy = policy;
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                log.logLine("ADS HANDLER CLOSED");
                super.onAdClosed();
                // After an ad is closed, adRequested is reset so a new ad can be loaded, and any
                // tasks waiting on the ad are run.
                policy.onAdSkipped();
                adRequested = false;
                runPendingTasks();
                Answers.getInstance().logCustom(new CustomEvent("Seen Ad")
                        .putCustomAttribute("For", placement.name()));
                log.logLine("ADS HANDLER END CLOSED");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // A failed load clears adRequested and runs the queued tasks, so a missing ad
                // never holds them back.
                adRequested = false;
                finishAd();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                log.logCrash("Ad loaded");
                super.onAdLoaded();
                // Once the ad has loaded, the timeout is cancelled, because a late timeout would
                // run the tasks a second time.
                cancelTimeout();
                // With an empty queue the loaded ad is kept for a later showAdThen.
                if (!pendingTasks.isEmpty()) {
                    //only show if actually required and not required, so we can turn off ads of the fly!
                    // and not keep serving them.
                    // note - this will be called once we finish an ad so will do the cleanup then.
                    if (!policy.shouldShowAd()) {
                        interstitialAd.show();
                    } else {
                        runPendingTasks();
                    }
                }
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }
        });
        requestAd();
    }

    /**
     * Does nothing when offline or when a load is already in flight.
     */
    private void requestAd() {
        if (!NetworkUtils.isNetworkConnected(context)) {
            log.logCrash("Cannot request ad as not connected to network");
            //no network - ads won't work
            return;
        }
        if (!adRequested) {
            adRequested = true;
            log.logCrash("requesting new interstitial");
            interstitialAd.loadAd(testDeviceRequest);
        }
    }

    /**
     * Shows an ad if needed and then the task
     *
     * @param onceRunnable the task (OPTIONAL) to execute when we finish this ad
     */
    public void showAdThen(final OnceRunnable onceRunnable) {
        log.logCrash("Attempting to show ad if required....and waiting if not loaded");
        //add queued task
        if (onceRunnable != null) {
            // Tasks are queued first, so every exit path below runs them through runPendingTasks.
            pendingTasks.add(onceRunnable);
        }
        //first check network and should show. If we are not required to show ad, skip
        if (!NetworkUtils.isNetworkConnected(context)) {
            log.logCrash("not connected to internet");
            finishAd();
            return;
        }
        //second check if we should show ad as user can be subscribed
        if (policy.shouldShowAd()) {
            log.logCrash("user is subscribed");
            finishAd();
            return;
        }
        //we should show ad, and its not loaded
        if (!interstitialAd.isLoaded()) {
            // A null task with no loaded ad returns without requesting an ad or posting a timeout.
            if (onceRunnable != null) {
                //check to make sure we only wait for a single new ad,...we do not need to call
                //wait if we are already waiting on a ad, as we will run this task then anyway
                if (waitingForAd) {
                    return;
                }
                waitingForAd = true;
                log.logCrash("ad is not loaded");
                //only request a new ad if we are not already waiting
                if (!interstitialAd.isLoading()) {
                    log.logCrash("not even loading state so requesting new ad..");
                    requestAd();
                }
                log.logCrash("ad is loading...");
                policy.onAdWaiting();
                log.logCrash("starting timeout timer for max wait time");
                //add max wait time
                handler.postDelayed(timeoutRunnable, Duration2.toMillis(AppConstants.AD_LOAD_TIMEOUT));
            }
            //finish pending tasks and show ad when loaded
            return;
        }
        //we should show ad - and its loaded proceed
        log.logCrash("Ad is loaded and required to show...showing now....");
        // The queued tasks are left for the closed callback to run.
        cancelTimeout();
        interstitialAd.show();
    }

    private void finishAd() {
        cancelTimeout();
        runPendingTasks();
    }

    private void cancelTimeout() {
        //does nothing if already cancelled
        handler.removeCallbacks(timeoutRunnable);
        //make sure we set we are not waiting so we can start the next runnable properly
        waitingForAd = false;
    }

    /**
     * The list is copied and cleared before the tasks run, so a task that calls showAdThen
     * while it runs queues onto the emptied list.
     */
    private void runPendingTasks() {
        List<OnceRunnable> tasks = new LinkedList<>(pendingTasks);
        //clear the tasks we are about to run
        pendingTasks.clear();
        //run all queued up tasks
        for (Runnable task : tasks) {
            task.run();
        }
    }

    /**
     * Each placement maps to a string resource that holds its ad unit id.
     */
    public enum AdPlacement {
        MAPS(R.string.banner_ad_unit_id_full_screen),
        MANUAL_ALARM(R.string.manual_activate_alarm_ad_interstitialAd),
        ALARM_LIST(R.string.alarm_list_ad_unit_id),
        EDIT_ALARM(R.string.alarm_edit_ad_unit_id);

        private final Integer adUnitId;

        AdPlacement(Integer adUnitId) {
            this.adUnitId = adUnitId;
        }

        public int getAdUnitId() {
            return adUnitId;
        }
    }

    /**
     * Subclasses decide whether an ad is skipped. The two hooks have empty default bodies, so
     * overriding them is optional.
     */
    public static abstract class AdPolicy {
        public abstract boolean shouldShowAd();

        public void onAdWaiting() {
            //...sub class wants more info? Do nothing
        }

        public void onAdSkipped() {
            //...sub class wants more info? Do nothing
        }
    }
}
