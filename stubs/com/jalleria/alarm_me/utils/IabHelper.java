// Stand-in for the Play billing helper (IabHelper), which talks to the Play Store's billing
// service; that service is not here. It answers unpaid: set-up succeeds, the inventory holds the
// SKUs asked for and only the purchases a test recorded with recordPurchase, and a purchase flow
// ends cancelled by the user: its stand-in store screen, PurchaseScreen, closes at once and the
// calling activity's result (RESULT_CANCELED) reaches the listener through handleActivityResult, as
// the store's does. Results arrive on the main looper, as the real helper's do.
package com.jalleria.alarm_me.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {
    private static final int RESPONSE_OK = 0;
    private static final int USER_CANCELLED = -1005;
    private static final String PURCHASES = "iab_stand_in_purchases";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int purchaseRequestCode;
    private PurchaseListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The key goes unused; the real helper verifies purchase signatures with it.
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
        // Only these SKUs are checked, and null throws; the real helper returns every owned
        // purchase.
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

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener,
                                   String developerPayload) {
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        // sku and developerPayload go unused; the real helper sends both to the store.
        activity.startActivityForResult(new Intent(activity, PurchaseScreen.class), requestCode);
    }

    /**
     * Answers whether the result is the purchase flow's; that flow always ends cancelled by the user.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        PurchaseListener listener = purchaseListener;
        purchaseListener = null;
        listener.onPurchaseFinished(new IabResult(USER_CANCELLED, "User canceled."), null);
        return true;
    }

    /**
     * Results not yet delivered are dropped.
     */
    public void dispose() {
        handler.removeCallbacksAndMessages(null);
        purchaseListener = null;
    }

    /**
     * The store's purchase screen: closes at once, so the caller gets RESULT_CANCELED.
     */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            finish();
        }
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
