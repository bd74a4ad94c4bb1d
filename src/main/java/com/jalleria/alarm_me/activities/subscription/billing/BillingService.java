/*
 * Tracks whether the user holds a six- or twelve-month in-app subscription and reports the outcome
 * to one bound client through integer codes. onCreate starts asynchronous IabHelper setup, and on
 * success runs queryInventory. The inventory callback rebuilds the product and purchase lists,
 * sets the subscription fields, writes the matching stored flag through UpdateStatusTable, and
 * notifies the listener. When a query cannot run because setup failed, there is no network or it
 * timed out, the stored flags are read back instead. Purchases start from buySixMonths or
 * buyTwelveMonths and finish in purchaseFinishedListener, and clients reach the service in-process
 * through LocalBinder.
 */
package com.jalleria.alarm_me.activities.subscription.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.UpdateStatusTable;
import com.jalleria.alarm_me.database.UserPreferenceTable;
import com.jalleria.alarm_me.database.UserTimeDao;
import com.jalleria.alarm_me.util.Brackets;
import com.jalleria.alarm_me.util.DateUtils;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.NetworkUtils;
import com.jalleria.alarm_me.model.Duration2;
import com.jalleria.alarm_me.utils.IabHelper;
import com.jalleria.alarm_me.utils.IabResult;
import com.jalleria.alarm_me.utils.Inventory;
import com.jalleria.alarm_me.utils.Purchase;
import com.jalleria.alarm_me.utils.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class BillingService extends Service {

    private static final Logger log = new Logger(BillingService.class);

    private final int sixMonths = 6;
    private final int twelveMonths = 12;
    /**
     * Passed as the third argument of both launchPurchaseFlow calls.
     */
    private final int periodDays = 356;

    /**
     * Compared with purchase SKUs in handlePurchases. The purchase listener's switch uses the same
     * literals directly, so both must change together.
     */
    private final String sixMonthSku;
    private final String twelveMonthSku;
    /**
     * Joined with iabPublicKeyAlt, in that order, in onCreate to form the key given to IabHelper.
     */
    private final String iabPublicKey;
    private final String iabPublicKeyAlt;
    /**
     * Sent with every purchase flow and compared by verifyPayload with the returned purchase's
     * payload. A mismatch rejects the purchase.
     */
    private final String developerPayload;

    /**
     * Set by the timeout runnable when a query is still running after ten seconds, and cleared
     * when the inventory callback arrives.
     */
    private boolean queryTimedOut = false;

    // Binder given to clients
    private final IBinder binder = new LocalBinder();

    /**
     * Stored flags are cleared through prefs but marked and read through purchasePrefs. Both are
     * built in onCreate over the same service context.
     */
    private AlarmsDbHelper prefs;
    /**
     * Wraps prefs. Used only to reset the map style when an inventory shows no subscription.
     */
    private UserPreferenceTable syncManager;
    private AlarmsDbHelper purchasePrefs;

    /**
     * Null before onCreate and after onDestroy. The callbacks test it to detect a destroyed
     * service.
     */
    private IabHelper iabHelper;

    // notified with the result code of inventory queries and purchases
    private ResultListener inventoryListener = null;

    /**
     * Receives one int: 999 when inventory or cached state is reported as usable, 610 after a
     * purchase, otherwise the failure code passed to notifyQueryFailed.
     */
    public interface ResultListener {
        void onResult(int result);
    }

    /**
     * Purchase and inventory handling clear one flag whenever they set the other.
     * loadSubscriptionState instead copies both flags from storage.
     */
    private boolean subscribedSixMonths = false;
    private boolean subscribedTwelveMonths = false;
    /**
     * getSubscriptionInfo adds 6 or 12 months to this value. loadSubscriptionState does not set
     * it.
     */
    private Date subscriptionStart = null;

    /**
     * True from just before queryInventoryAsync until the inventory callback. It blocks both
     * purchases and duplicate queries.
     */
    private boolean queryInProgress = false;

    /**
     * Time of the last successful query or purchase. Null makes shouldQueryInventory allow the
     * next query.
     */
    private Date lastQueryTime = null;

    /**
     * setupDone gates purchases and queries. setupFailed makes queryInventory fall back to stored
     * flags at once.
     */
    private boolean setupDone = false;
    private boolean setupFailed = false;

    /**
     * Queried in this order. handleInventory and handlePurchases build lists with one entry per
     * SKU, and entries may be null, as their logging checks.
     */
    private ArrayList<String> skus = new ArrayList<String>(Arrays.asList(
            "prm06",
            "prm12"));
    /**
     * Both lists stay null until the first inventory callback, so hasInventory is false until
     * then.
     */
    private ArrayList<SkuDetails> skuDetailsList = null;
    private ArrayList<Purchase> purchaseList = null;



    public BillingService() {
        sixMonthSku = "prm06";
        twelveMonthSku = "prm12";
        iabPublicKey = "YOUR_BASE64_PUBLIC_KEY_PART_1";
        iabPublicKeyAlt = "YOUR_BASE64_PUBLIC_KEY_PART_2";
        developerPayload = "YOUR_DEVELOPER_PAYLOAD";

    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public BillingService getService() {
            // Return this instance of LocalService so clients can call public methods
            return BillingService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        log.logPlain("onCreate");

        prefs = new AlarmsDbHelper(this);
        syncManager = new UserPreferenceTable(prefs);
        purchasePrefs = new AlarmsDbHelper(this);

        // Setup is asynchronous, so queryInventory calls before onSetupFinished return without
        // notifying anyone.
        iabHelper = new IabHelper(BillingService.this, iabPublicKey + iabPublicKeyAlt);

        iabHelper.startSetup(new IabHelper.SetupListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Reaches the listener only if a client has already registered one; otherwise
                    // the failure is just logged.
                    notifyQueryFailed(888);
                    setupFailed = true;
                    log.logThrowable(new IllegalStateException("There is a problem with IN-APP Billing - " + result));
                } else {
                    log.logPlain("able to set up IAB");

                    setupFailed = false;

                    if (iabHelper == null) {
                        // service has been destroyed
                        return;
                    }

                    setupDone = true;

                    // lastQueryTime is still null here, so this first query is not skipped as
                    // fresh.
                    queryInventory(BillingService.class);
                }
            }
        });
    }


    /*
      onDestroy - release services
     */
    public void onDestroy() {
        super.onDestroy();

        log.logPlain("onDestroy");

        // Cleared first so that buy methods and queryInventory refuse to proceed after destroy.
        setupDone = false;

        if (iabHelper != null) {
            log.logPlain("disposing IAB helper");
            // Nulling the helper is what pending callbacks test for, so late results stop changing
            // state.
            iabHelper.dispose();
            iabHelper = null;
        }
    }


    /**
     * Each notify method delivers only to the listener registered at that moment; when none is
     * set, the result is logged and dropped, not queued.
     */
    private void notifyInventoryUpdated() {
        if (inventoryListener != null) {
            log.logPlain("notifying current inventory listener....SUCCESS");
            inventoryListener.onResult(999);
        } else {
            log.logPlain("cannot update listeners for inventory --- currently null");
        }
    }

    private void notifyPurchaseSucceeded() {
        if (inventoryListener != null) {
            log.logPlain("notifying current inventory listener....SUCCESS");
            inventoryListener.onResult(610);
        } else {
            log.logPlain("cannot update listeners for inventory --- currently null");
        }
    }

    private void notifyQueryFailed(int reason) {
        if (inventoryListener != null) {
            log.logCrash("notifying current inventory listener....FAILED...Reason: " + reason);
            // The reason is passed through unchanged as the listener's code.
            inventoryListener.onResult(reason);
        } else {
            log.logPlain("cannot update listeners for inventory --- currently null");
        }
    }


    /*
    This method shall handle activity calling this service to buy 6 months sub
     */
    public boolean buySixMonths(AppCompatActivity activity) {
        // cannot buy if service is not set up
        if (!setupDone) {
            return false;
        }

        // cannot buy if query is in progress
        if (queryInProgress) {
            return false;
        }

        // check if user has already bought 6 months
        if (subscribedSixMonths) {
            // Either held subscription blocks both purchase methods, so the user never buys a
            // second plan while one is active.
            log.logPlain("User is already subscribed to 6 months");
            Toast.makeText(activity, "You currently have 6 months premium", Toast.LENGTH_SHORT).show();
            return false;
        }

        // check if user is subscribed to 12 months, if yes then there is no point in buying 6 months
        if (subscribedTwelveMonths) {
            Toast.makeText(activity, "You currently have 12 months premium", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Returns true only when the flow was launched. The outcome arrives later in
        // purchaseFinishedListener, which notifies the listener with 610 or 200.
        if (iabHelper != null) {
            iabHelper.launchPurchaseFlow(activity, sixMonthSku, periodDays, purchaseFinishedListener, developerPayload);

            try {
                // Analytics failures are caught and logged so they cannot change the return value.
                Answers.getInstance().logAddToCart(new AddToCartEvent()
                        .putItemName("6 Months"));
            } catch (Exception e) {
                log.logThrowable(e);
            }

            return true;
        } else {
            Toast.makeText(BillingService.this, "Cannot buy 6 months, service is not available", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /*
    This method shall handle activity calling this service to buy 12 months sub
     */
    public boolean buyTwelveMonths(AppCompatActivity activity) {
        // cannot buy if service is not set up
        if (!setupDone) {
            return false;
        }

        // cannot buy if query is in progress
        if (queryInProgress) {
            return false;
        }

        // check if user has already bought 12 months
        if (subscribedTwelveMonths) {
            log.logPlain("User is already subscribed to 12 months");
            Toast.makeText(activity, "You currently have 12 months premium", Toast.LENGTH_SHORT).show();
            return false;
        }

        // check if user is subscribed to 6 months only
        if (subscribedSixMonths) {
            Toast.makeText(activity, "You currently have 6 months premium", Toast.LENGTH_SHORT).show();
            return false;
        }


        if (iabHelper != null) {
            // Same checks, in the same order, as buySixMonths, with the twelve-month SKU.
            iabHelper.launchPurchaseFlow(activity, twelveMonthSku, periodDays, purchaseFinishedListener, developerPayload);

            try {
                Answers.getInstance().logAddToCart(new AddToCartEvent()
                        .putItemName("12 Months"));
            } catch (Exception e) {
                log.logThrowable(e);
            }

            return true;
        } else {
            Toast.makeText(BillingService.this, "Cannot buy 12 months, service is not available", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /*
     * Called when a purchase flow has finished
     */
    private IabHelper.PurchaseListener purchaseFinishedListener = new IabHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(IabResult result, Purchase info) {
            if (iabHelper == null) return; // service was destroyed
            log.logPlain("result Purchases: " + result);
            if (result.isFailure()) {
                // -1005: purchase cancelled by the user
                if (result.getResponse() != -1005) {
                    // A cancellation still reports 200 to the listener; only the toast is skipped.
                    Toast.makeText(BillingService.this, "Cannot process your purchase at the moment.", Toast.LENGTH_SHORT).show();
                }

                notifyQueryFailed(200);
                return;
            } else if (!verifyPayload(info.getDeveloperPayload())) {
                // A payload that does not match developerPayload is handled like a failed
                // purchase.
                Toast.makeText(BillingService.this, "Cannot process your purchase at the moment.", Toast.LENGTH_SHORT).show();
                notifyQueryFailed(200);
                return;
            }

            // These literals must stay equal to sixMonthSku and twelveMonthSku.
            switch (info.getSku()) {
                case "prm06":
                    Toast.makeText(BillingService.this, "Thank you, you purchased 6 months subscription", Toast.LENGTH_LONG).show();
                    subscribedSixMonths = true;
                    subscribedTwelveMonths = false;
                    // Storing the flag lets loadSubscriptionState recover this plan when a later
                    // query fails.
                    UpdateStatusTable.markFirstFlagSet(purchasePrefs);
                    subscriptionStart = new Date(info.getPurchaseTime());
                    // With lastQueryTime set, queryInventory calls in the next ten minutes skip
                    // the query and just notify 999.
                    lastQueryTime = UserTimeDao.now();
                    notifyPurchaseSucceeded();
                    break;
                case "prm12":
                    Toast.makeText(BillingService.this, "Thank you, you purchased 12 months subscription", Toast.LENGTH_LONG).show();
                    subscribedTwelveMonths = true;
                    subscribedSixMonths = false;
                    UpdateStatusTable.markSecondFlagSet(purchasePrefs);
                    subscriptionStart = new Date(info.getPurchaseTime());
                    lastQueryTime = UserTimeDao.now();
                    notifyPurchaseSucceeded();
                    break;
                default:
                    // An unknown SKU is only logged. The listener is not notified, so a waiting
                    // client gets no result.
                    log.logThrowable(new UnsupportedOperationException("Do not know how to handle item:" + info.getSku()));
            }

        }
    };

    /*
     * Process listener results after a query request for inventory
     */
    private IabHelper.InventoryListener inventoryFinishedListener = new IabHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            log.logCrash("finished inventory query time: @" + Brackets.wrapSquareBrackets(Calendar.getInstance().getTime().getTime() + ""));
            log.logPlain("query of inventory finished");
            // Both flags are cleared before the destroyed-service check, so even a late callback
            // after the timeout ends the in-progress state.
            queryTimedOut = false;
            queryInProgress = false;

            if (iabHelper == null) {
                // service was DESTROYED
                return;
            }
            if (result.isFailure()) {
                log.logPlain("failed to query inventory:" + result);

                notifyQueryFailed(888);
            } else {
                log.logPlain("was able to query inventory successfully");
                // The order matters: handlePurchases sets the subscription fields, then
                // restoreSubscriptionState writes the matching stored flag.
                handleInventory(inventory);
                handlePurchases(inventory);
                restoreSubscriptionState();

                lastQueryTime = UserTimeDao.now();

                if (!(subscribedTwelveMonths || subscribedSixMonths)) {
                    try {
                        // Errors here are logged and do not stop the listener notification below.
                        syncManager.resetMapStyle();
                    } catch (Exception e) {
                        log.logThrowable(e);
                    }
                }

                // update listeners
                notifyInventoryUpdated();
            }
        }
    };


    /**
     * Rebuilds skuDetailsList in place. A null inventory leaves it empty but non-null, which still
     * counts toward hasInventory.
     */
    private void handleInventory(Inventory inventory) {
        if (skuDetailsList == null)
            skuDetailsList = new ArrayList<SkuDetails>();
        if (inventory == null) {
            log.logThrowable(new IllegalStateException("handled an empty inventory shop"));
            skuDetailsList.clear();
            return;
        }
        skuDetailsList.clear();
        for (String sku : skus) {
            skuDetailsList.add(inventory.getSkuDetails(sku));
        }
        log.logPlain("able to handle SHOP item(s) : " + (skuDetailsList != null ? skuDetailsList.size() : "empty list"));

        if (skuDetailsList != null) {
            int i = 0;
            for (SkuDetails o : skuDetailsList) {
                // Entries are numbered from 1 in the log.
                log.logPlain(++i + ") skuDetails null ?" + (o == null));
                if (o != null) {
                    log.logPlain("LOG.logE item: " + o.getTitle() + " | " + o.getSku() + " | " + o.getPrice());
                }
            }
        }
    }

    private ArrayList<SkuDetails> getSkuDetails() {
        return skuDetailsList;
    }

    private ArrayList<Purchase> getPurchases() {
        return purchaseList;
    }

    /**
     * True once both lists exist, even when they are empty or hold only null entries.
     */
    public boolean hasInventory() {
        return getSkuDetails() != null && getPurchases() != null;
    }

    public boolean isSubscribed() {
        return this.subscribedSixMonths || this.subscribedTwelveMonths;
    }

    /**
     * Rebuilds purchaseList with one entry per SKU, then walks it. The loop stops at the first
     * entry whose SKU matches. A null entry before that calls resetSubscription, which clears
     * stored flags, but a later match still sets the fields. Example: [null, prm12] resets and
     * then sets twelve months; [prm06, null] sets six months and stops; [null, null] resets twice
     * and leaves the user unsubscribed.
     */
    private void handlePurchases(Inventory inventory) {
        if (purchaseList == null) {
            purchaseList = new ArrayList<>();
        }
        if (inventory == null) {
            log.logThrowable(new IllegalArgumentException("handled an empty inventory of items!"));
            purchaseList.clear();
            return;
        }
        purchaseList.clear();
        for (String sku : skus) {
            purchaseList.add(inventory.getPurchase(sku));
        }

        if (purchaseList != null) {
            if (purchaseList.size() > 0) {
                log.logPlain("purchase list size: " + purchaseList.size());
                int i = 0;
                for (Purchase iter : purchaseList) {
                    log.logPlain(++i + ") purchase null? " + (iter == null));
                    if (iter != null) {
                        if (iter.getSku().equals(sixMonthSku)) {
                            subscribedSixMonths = true;
                            subscribedTwelveMonths = false;
                            // purchases already checked for validity -- no need to verify payload
                            subscriptionStart = new Date(iter.getPurchaseTime());
                            break;
                        } else if (iter.getSku().equals(twelveMonthSku)) {
                            subscribedTwelveMonths = true;
                            subscribedSixMonths = false;
                            // purchases already checked for validity -- no need to verify payload
                            subscriptionStart = new Date(iter.getPurchaseTime());
                            break;
                        } else {
                            subscribedTwelveMonths = false;
                            subscribedSixMonths = false;
                            subscriptionStart = null;
                            resetSubscription();
                        }
                    } else {
                        resetSubscription();
                    }
                }
            } else {
                subscribedTwelveMonths = false;
                subscribedSixMonths = false;
                subscriptionStart = null;
                log.logPlain("User is NOT premium!");
                UpdateStatusTable.clearFlags(prefs);
            }
        } else {
            resetSubscription();
        }
        log.logPlain("able to handle PURCHASED item(s) : " +
                (purchaseList != null ? purchaseList.size() : "empty list")
                + " ----USER STATUS PREM: " + subscribedSixMonths);
    }

    /**
     * Clears the in-memory fields and the stored flags. prefs is created on demand if it has not
     * been set.
     */
    private void resetSubscription() {
        log.logPlain("Resetting the user to non sub.");
        subscribedTwelveMonths = false;
        subscribedSixMonths = false;
        subscriptionStart = null;
        if (prefs == null) {
            prefs = new AlarmsDbHelper(BillingService.this);
        }
        UpdateStatusTable.clearFlags(prefs);
    }

    /**
     * Stores the current subscription state locally
     */
    private void restoreSubscriptionState() {
        // Only marks a flag and never clears one; clearing happens in resetSubscription.
        if (subscribedSixMonths) {
            UpdateStatusTable.markFirstFlagSet(purchasePrefs);
        } else if (subscribedTwelveMonths) {
            UpdateStatusTable.markSecondFlagSet(purchasePrefs);
        }
    }

    /**
     * Falls back to stored flags, then reports. If either flag is set, the listener gets 999 as
     * after a good query; otherwise it gets the given reason.
     */
    private void handleQueryFailure(int reason) {
        loadSubscriptionState();
        notifyResult(reason);
    }


    public void queryInventory(Class requester) {
        log.logCrash("Querying....");
        // Checks run in this order: setup failure, incomplete setup, query in progress, freshness,
        // network.
        if (setupFailed) {
            handleQueryFailure(888);
            return;
        }
        // Dropped without a notification; onSetupFinished issues its own query once setup
        // succeeds.
        if (!setupDone) {
            log.logPlain("Not ready for query..not yet fully set up..waiting" + " -- REQUESTED BY:" + requester.getSimpleName());
            log.logCrash("Not ready for query..not yet fully set up..waiting");
            return;
        }

        if (queryInProgress) {
            log.logPlain("query already in process... not querying.." + "-- REQUESTED BY:" + requester.getSimpleName());
            // Once the timeout has fired, each further call reports 36 from stored flags.
            // queryInProgress stays true until the callback arrives.
            if (queryTimedOut) {
                log.logCrash("query already in process but also timed out...");
                handleQueryFailure(36);
            } else {
                log.logCrash("query already in process... not querying..");
            }
            return;
        }

        // Within ten minutes of the last success, the cached state is reported as 999 without
        // querying, even when the user is not subscribed.
        if (!shouldQueryInventory()) {
            log.logPlain("Should not request for updates..data still valid" + " -- REQUESTED BY:" + requester.getSimpleName());
            log.logCrash("Should not request for updates..data still valid");
            // consider updated
            notifyInventoryUpdated();
            return;
        }

        // When offline, the stored flags decide between 999 and code 35.
        if (!NetworkUtils.isNetworkConnected(this)) {
            handleQueryFailure(35);
            return;
        }

        if (iabHelper != null) {
            // Set before the async call so that the timeout runnable and any duplicate call see
            // it.
            queryInProgress = true;
            log.logPlain("querying products and purchases..." + "-- REQUESTED BY:" + requester.getSimpleName());
            try {
                log.logCrash("start inventory query time: @" + Brackets.wrapSquareBrackets(Calendar.getInstance().getTime().getTime() + ""));
                iabHelper.queryInventoryAsync(true, skus, inventoryFinishedListener);
                // run a time out check after 10 seconds
                final int delay = 10000; // milliseconds
                // Handler() binds to the calling thread's Looper, so queryInventory must be called
                // from a thread that has one.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // If the callback has already cleared queryInProgress, the timeout does
                        // nothing.
                        if (!queryInProgress) {
                            log.logCrash("time out task executed but query already finished! good!");
                            return;
                        }
                        log.logCrash("inventory timed out! @"
                                + Brackets.wrapSquareBrackets(Calendar.getInstance().getTime().getTime() + "")
                                + " time out @ " + Brackets.wrapParentheses(delay + ""));
                        // The timeout leaves queryInProgress true, so purchases stay blocked until
                        // the callback arrives.
                        queryTimedOut = true;
                        // query only local resources
                        handleQueryFailure(36);
                    }
                }, delay);
            } catch (Exception e) {
                log.logThrowable(e);
            }
        } else {
            log.logPlain("unable to query products....IAB obj is null");
        }
    }

    private void notifyResult(int reason) {
        if (subscribedSixMonths || subscribedTwelveMonths) {
            notifyInventoryUpdated();
        } else {
            notifyQueryFailed(reason);
        }
    }

    private void loadSubscriptionState() {
        // subscriptionStart is left as it was, so getSubscriptionInfo keeps the last purchase or
        // inventory value, or returns null.
        subscribedSixMonths = UpdateStatusTable.isFirstFlagSet(purchasePrefs);
        subscribedTwelveMonths = UpdateStatusTable.isSecondFlagSet(purchasePrefs);
        // force the next query
        lastQueryTime = null;
    }

    /*
     * Inventory data is refreshed once it is 10 minutes old
     */
    private boolean shouldQueryInventory() {
        // If minutesBetween yields 9, the cached state is used; at 10 or more, a query runs.
        return ((lastQueryTime == null)
                || (DateUtils.minutesBetween(UserTimeDao.now(), lastQueryTime) >= 10));
    }


    private boolean verifyPayload(String payload) {
        // A null payload fails here rather than throwing.
        return (payload != null) && payload.equals(developerPayload);
    }

    /*
    handleActivityResult
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        return (iabHelper == null) || iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public android.os.IBinder onBind(android.content.Intent intent) {
        log.logPlain("onBind");
        // Every client gets the same LocalBinder, which returns this instance.
        return binder;
    }


    public void setInventoryListener(ResultListener listener) {
        log.logPlain("Setting listener");
        // Replaces any earlier listener; only one is held at a time.
        this.inventoryListener = listener;
    }

    public void removeInventoryListener() {
        log.logPlain("Removing inventory listener");
        inventoryListener = null;
    }

    public Duration2 getSubscriptionInfo() {
        // Returns null when not subscribed or when the start is unknown, for example after a
        // fallback to stored flags.
        if (isSubscribed() && subscriptionStart != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(this.subscriptionStart);
            // If both flags were loaded as set, the six-month term wins.
            if (this.subscribedSixMonths) {
                // Calendar.add moves by calendar months and clamps the day: a start on day 31 that
                // lands in a 30-day month ends on day 30.
                cal.add(Calendar.MONTH, 6);
            } else if (this.subscribedTwelveMonths) {
                cal.add(Calendar.MONTH, 12);
            }
            // The result runs from the current time to the computed end.
            return  Duration2.between(UserTimeDao.now(), cal.getTime());
        } else {
            log.logPlain("Returning null");
            return null;
        }
    }
}
