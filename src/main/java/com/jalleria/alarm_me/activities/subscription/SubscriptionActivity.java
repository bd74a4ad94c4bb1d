/*
 * Shows the premium subscription screen and starts purchases through a bound BillingService. The
 * service is bound in onStart and unbound in onStop. The inventory listener is set in onResume and
 * removed in onPause, and it is also set on connect if the activity is already visible. A loading
 * view stays up until an inventory result code chooses between keeping it and showing the offer
 * and shop items. The purchase buttons start a six- or twelve-month purchase only while the
 * activity is visible and no purchase is pending, and onActivityResult clears the pending flag.
 */
package com.jalleria.alarm_me.activities.subscription;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.subscription.billing.BillingService;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.util.Logger;

public class SubscriptionActivity extends AppCompatActivity {
    private static final Logger logger = new Logger(SubscriptionActivity.class);

    /**
     * Set true on connect and false on disconnect or unbind; guards binding, unbinding and
     * listener calls, so repeated onStart calls don't bind twice.
     */
    private boolean serviceBound = false;
    /**
     * True only between onResume and onPause; gates listener registration on connect and any
     * purchase.
     */
    private boolean visible = false;
    /**
     * Takes the return value of the service's buy call and is cleared in onActivityResult; while
     * it is true, purchase clicks are ignored.
     */
    private boolean purchasePending = false;//is user trying to buy a subscription?

    private AlarmsDbHelper activityHelper;

    private LinearLayout backButtonLayout, sixMonthButton, twelveMonthButton, shopItemsLayout, loadingLayout, offerLayout;

    private BillingService billingService;

    /**
     * Maps the back button and the two purchase layouts; clicks on any other id do nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.backButtonSubscription:
                    finish();
                    overridePendingTransition(R.animator.fadein, R.animator.fadeout);
                    break;
                case R.id.getPremButton6Months:
                    buySixMonths();
                    break;
                case R.id.getPremButton12Months:
                    buyTwelveMonths();
                    break;
            }
        }
    };

    /**
     * Codes 35 and 888 keep the loading view; 999 and 610 call isSubscribed before showing the
     * shop; any other code shows the shop directly. Every shop path requires a service reference.
     */
    private BillingService.ResultListener inventoryListener = new BillingService.ResultListener() {

        @Override
        public void onResult(int resultCode) {
            logger.logPlain("got inventory update!!!");
            switch (resultCode) {
                case 35:
                    logger.logPlain("error wifi down billing cannot update - need wifi to update show error");
                    showLoading();
                    break;
                case 888:
                    logger.logPlain("general error on inventory update");
                    showLoading();
                    break;
                case 999:
                    if (billingService != null) {
                        logger.logPlain("processing the updated inventory....");
                        billingService.isSubscribed();
                        showShop();//updating list to reflect user subscribed
                    }
                    break;
                case 610:
                    if (billingService != null) {
                        billingService.isSubscribed();
                        showShop();
                    }
                    break;
                default:
                    if (billingService != null) {
                        showShop();
                    }
                    break;
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            logger.logPlain("ServiceConnected BS");
            serviceBound = true;
            // The cast holds because the binding comes from bindBillingService with an explicit
            // BillingService intent.
            BillingService.LocalBinder mLocalBinder = (BillingService.LocalBinder) service;
            billingService = mLocalBinder.getService();
            if (billingService == null) {
                logger.logPlain("mBillingService is null... on connect!");
                return;
            }
            // When the activity is not visible, onResume sets the listener later and queries
            // again.
            if (visible) {
                //activity visible...set listener
                logger.logPlain("activity is visible...setting listner");
                billingService.setInventoryListener(inventoryListener);
            } else {
                logger.logPlain("activity is NOT visible...not setting listener");
            }
            // With no inventory, the view stays on loading until the listener receives a result;
            // with inventory, the shop is shown at once.
            if (!billingService.hasInventory()) {
                //inventory is not ready...request an update
                logger.logPlain("inventory not loaded...requesting updates..");
                billingService.queryInventory(SubscriptionActivity.class);
                showLoading();
            } else {
                logger.logPlain("inventory already loaded....grabbing needed infos");
                boolean isUserPremiumSubscribed = billingService.isSubscribed();
                showShop();
                logger.logPlain("isUser PremSubbed???? " + isUserPremiumSubscribed);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.logPlain("ServiceDisconnected BS");
            // Only the flag is cleared; the billingService reference is kept.
            serviceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        if (activityHelper == null) {
            activityHelper = new AlarmsDbHelper(this);
        }

        //find views by ids
        backButtonLayout = (LinearLayout) findViewById(R.id.backButtonSubscription);
        sixMonthButton = (LinearLayout) findViewById(R.id.getPremButton6Months);
        twelveMonthButton = (LinearLayout) findViewById(R.id.getPremButton12Months);
        shopItemsLayout = (LinearLayout) findViewById(R.id.shopItems);
        offerLayout = (LinearLayout) findViewById(R.id.offerPremSubContent);
        loadingLayout = (LinearLayout) findViewById(R.id.loadingIconPremShop);

        // The loading view is shown until inventory state is known.
        showLoading();//initial view

        bindClickListeners();

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
    }

    private void bindClickListeners() {
        backButtonLayout.setOnClickListener(clickListener);
        sixMonthButton.setOnClickListener(clickListener);
        twelveMonthButton.setOnClickListener(clickListener);
    }

    private void buySixMonths() {
        //buy a premium subscription valid for 6 months
        if (purchasePending) {
            //previous purchase still pending
            return;
        } else if (!visible) {
            //don't buy items when the activity is not visible
            return;
        }
        // Before the service connects, the click has no effect and purchasePending stays false.
        if (billingService != null) {
            purchasePending = billingService.buySixMonths(this);
        }
    }

    private void buyTwelveMonths() {
        logger.logPlain("user selected 12 months");
        //buy a premium subscription valid for 12 months
        if (purchasePending) {
            //previous purchase still pending
            return;
        } else if (!visible) {
            //don't buy items when the activity is not visible
            return;
        }
        if (billingService != null) {
            purchasePending = billingService.buyTwelveMonths(this);
        }
    }

    @Override
    protected void onResume() {
        visible = true;
        super.onResume();
        registerInventoryListener();
    }

    /**
     * The listener is set before the query, so the query result reaches this activity. On the
     * first resume the connection is usually not yet made, because binding is asynchronous, so
     * onServiceConnected handles that case instead.
     */
    private void registerInventoryListener() {
        if (serviceBound) {
            if (billingService != null) {
                billingService.setInventoryListener(inventoryListener);
                //update inventory after listener is set
                billingService.queryInventory(SubscriptionActivity.class);
            }
        }
    }

    private void unregisterInventoryListener() {
        if (serviceBound) {
            if (billingService != null) {
                // Removed on pause so inventory results stop updating views while the activity is
                // in the background.
                billingService.removeInventoryListener();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindBillingService();
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
        unregisterInventoryListener();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.animator.fadein, R.animator.fadeout);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the bind in onStart, so the binding lasts only while the activity is started.
        unbindBillingService();
        overridePendingTransition(R.animator.fadein, R.animator.fadeout);
    }

    private void bindBillingService() {
        if (!serviceBound) {
            logger.logPlain("binding with BS");
            Intent serviceIntent = new Intent(this, BillingService.class);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindBillingService() {
        if (serviceBound) {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                logger.logPlain("Unbinding with BS");
            } else {
                logger.logPlain("Failed attempt to unbind with BS");
            }
            // Reset here because unbindService does not trigger onServiceDisconnected, which runs
            // only when a connection is lost.
            serviceBound = false;
        }
    }

    /**
     * showLoading and showShop toggle the same three layouts in opposite ways.
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        offerLayout.setVisibility(View.GONE);
        shopItemsLayout.setVisibility(View.GONE);
    }

    private void showShop() {
        loadingLayout.setVisibility(View.GONE);
        offerLayout.setVisibility(View.VISIBLE);
        shopItemsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        logger.logPlain("activity rqCode: " + requestCode + " | resultCode: " + resultCode);
        // The service gets the result first; the superclass runs when no service is held or when
        // handleActivityResult returns true.
        if (billingService != null && !billingService.handleActivityResult(requestCode, resultCode, data)) {
            logger.logPlain("activityResult handled by helper");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Cleared for every request code, so the purchase buttons respond again after any returned
        // activity.
        purchasePending = false;//fast update from listener is ok
    }

}
