// Stand-in for the Play billing helper (IabHelper), which talks to the Play Store's billing
// service; that service is not here. It answers unpaid: set-up succeeds, the inventory holds the
// SKUs asked for and only the purchases a test recorded with recordPurchase, and a purchase flow
// ends cancelled by the user. Results arrive on the main looper, as the real helper's do.
package com.jalleria.alarm_me.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {
    private static final int RESPONSE_OK = 0;
    private static final int USER_CANCELLED = -1005;
    private static final String PURCHASES = "iab_stand_in_purchases";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
    }

    /**
     * Records a purchase of the SKU, made now, as the Play Store would after a paid flow. Only
     * tests call this.
     */
    public static void recordPurchase(Context context, String sku) {
        purchases(context).edit().putLong(sku, System.currentTimeMillis()).apply();
    }

    private static SharedPreferences purchases(Context context) {
        return context.getSharedPreferences(PURCHASES, Context.MODE_PRIVATE);
    }

    public void startSetup(final SetupListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final InventoryListener listener) {
        final Inventory inventory = new Inventory();
        SharedPreferences purchases = purchases(context);
        for (String sku : moreSkus) {
            if (querySkuDetails) {
                inventory.addSkuDetails(new SkuDetails(sku));
            }
            if (purchases.contains(sku)) {
                inventory.addPurchase(new Purchase(sku, purchases.getLong(sku, 0)));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final PurchaseListener listener,
                                   String developerPayload) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(new IabResult(USER_CANCELLED, "User canceled."), null);
            }
        });
    }

    /**
     * No purchase flow waits for an activity result here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Results not yet delivered are dropped.
     */
    public void dispose() {
        handler.removeCallbacksAndMessages(null);
    }

    public interface SetupListener {
        void onSetupFinished(IabResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(IabResult result, Purchase info);
    }
}
