/*
 * Robolectric tests of BillingService's inventory query and purchase flow, read through the codes
 * its result listener receives. setUp stores settings with the NIGHT map style, so a test can tell
 * whether the service reset it to DEFAULT. start attaches a listener that appends every code to
 * results, then creates the service; the first code is already present when start returns. The
 * tests cover a query with no purchase, one with a recorded purchase, an offline query before and
 * after markFirstFlagSet, and a cancelled six-month purchase.
 */
package com.jalleria.alarm_me.activities.subscription.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.app.AppCompatActivity;

import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.UpdateStatusTable;
import com.jalleria.alarm_me.database.UserPreferenceTable;
import com.jalleria.alarm_me.geo.MapStyle;
import com.jalleria.alarm_me.util.AppConstants;
import com.jalleria.alarm_me.util.UserSettings;
import com.jalleria.alarm_me.utils.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {
    /**
     * Codes are kept in arrival order; a test clears the list before a later call so that index 0
     * holds that call's code.
     */
    private final List<Integer> results = new ArrayList<>();
    private Context context;
    private AlarmsDbHelper helper;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        helper = new AlarmsDbHelper(context);
        // NIGHT differs from the DEFAULT style, so a reset done by the service shows up as a
        // changed style in mapStyle().
        new UserPreferenceTable(helper).saveSettings(
                new UserSettings(true, false, MapStyle.NIGHT, false, false, AppConstants.DEFAULT_ALERT_TIMEOUTS));
    }

    private BillingService start() {
        ServiceController<BillingService> controller = Robolectric.buildService(BillingService.class);
        // The listener is attached before create, because the first inventory result arrives while
        // the service is being created.
        controller.get().setInventoryListener(new BillingService.ResultListener() {
            @Override
            public void onResult(int result) {
                results.add(result);
            }
        });
        // creating the service runs the main looper, where the stand-in answers
        return controller.create().get();
    }

    /**
     * mapStyle reads through a new UserPreferenceTable each time, so it sees whatever the service
     * last stored.
     */
    private MapStyle mapStyle() {
        return new UserPreferenceTable(helper).loadSettings().getMapStyle();
    }

    @Test
    public void reportsNotSubscribedAndResetsThePaidMapStyle() {
        BillingService service = start();
        // With no recorded purchase, the query reports 999: inventory is present but not
        // subscribed, and the NIGHT style saved in setUp comes back as DEFAULT.
        assertEquals(999, (int) results.get(0));
        assertTrue(service.hasInventory());
        assertFalse(service.isSubscribed());
        assertNull(service.getSubscriptionInfo());
        assertEquals(MapStyle.DEFAULT, mapStyle());
    }

    @Test
    public void aRecordedPurchaseSubscribesAndIsStored() {
        // The purchase is recorded before the service starts, so the very first query finds it,
        // sets the second flag, and leaves NIGHT in place.
        IabHelper.recordPurchase(context, "prm12");
        BillingService service = start();
        assertTrue(service.isSubscribed());
        assertNotNull(service.getSubscriptionInfo());
        assertTrue(UpdateStatusTable.isSecondFlagSet(helper));
        assertEquals(MapStyle.NIGHT, mapStyle());
    }

    @Test
    public void offlineFallsBackToTheStoredSubscription() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BillingService service = start();
        // With no active network, the first query reports 35 and the service is not subscribed.
        assertEquals(35, (int) results.get(0));
        assertFalse(service.isSubscribed());

        // Once the first flag is marked, a repeated query on the same service, still offline,
        // reports 999 and subscribed, so the stored flag stands in for the store's answer.
        UpdateStatusTable.markFirstFlagSet(helper);
        results.clear();
        service.queryInventory(BillingServiceTest.class);
        assertEquals(999, (int) results.get(0));
        assertTrue(service.isSubscribed());
    }

    @Test
    public void aPurchaseFlowEndsUnpaid() {
        // Codes from the inventory query during start are cleared, so index 0 is the purchase
        // outcome alone.
        BillingService service = start();
        results.clear();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        // buySixMonths returns true and starts the store screen for a result on the given
        // activity; its request code is what handleActivityResult must match.
        assertTrue(service.buySixMonths(activity));
        // the store's screen comes back cancelled; the activity hands its result on
        assertTrue(service.handleActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_CANCELED, null));
        // The cancelled purchase reaches the listener as 200 and leaves the service unsubscribed.
        assertEquals(200, (int) results.get(0));
        assertFalse(service.isSubscribed());
    }
}
