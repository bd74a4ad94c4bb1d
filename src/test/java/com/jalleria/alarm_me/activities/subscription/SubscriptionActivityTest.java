/*
 * Robolectric tests of the subscription shop screen, built on the TestSupport helpers. Each test
 * binds services, starts the activity, and checks which of the loading icon and the two buy
 * buttons are visible. One test clicks each buy button, follows the started purchase-screen
 * intent, returns a cancelled result, and then checks that neither the stored flag nor the
 * settings screen shows a purchase. The other removes the active network before the shop starts
 * and expects it to stay on its loading icon.
 */
package com.jalleria.alarm_me.activities.subscription;

import static com.jalleria.alarm_me.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.SettingsActivity;
import com.jalleria.alarm_me.database.UpdateStatusTable;
import com.jalleria.alarm_me.utils.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {
    private SubscriptionActivity shop;

    /**
     * View.isShown is true only when the view and every ancestor are VISIBLE, so a button inside a
     * hidden container counts as not shown.
     */
    private boolean shown(int id) {
        return shop.findViewById(id).isShown();
    }

    @Test
    public void theShopListsBothOffersAndBuyingEndsUnpaid() {
        bindServices();
        shop = start(SubscriptionActivity.class, null);
        assertFalse(shown(R.id.loadingIconPremShop));
        assertTrue(shown(R.id.getPremButton6Months));
        assertTrue(shown(R.id.getPremButton12Months));

        shop.findViewById(R.id.getPremButton6Months).performClick();
        settle();
        // the store's purchase screen comes back cancelled, and a second buy reaches it again
        Intent store = nextStarted(shop);
        assertEquals(IabHelper.PurchaseScreen.class.getName(), store.getComponent().getClassName());
        // Creating the purchase screen from the captured intent shows that it finishes itself at
        // once, without waiting for any input.
        assertTrue(Robolectric.buildActivity(IabHelper.PurchaseScreen.class, store).create().get().isFinishing());
        comeBack(store, Activity.RESULT_CANCELED, null);
        shop.findViewById(R.id.getPremButton12Months).performClick();
        settle();
        // After the cancelled result, a second click still starts a purchase screen, so the
        // cancellation left the shop able to buy again.
        assertNotNull(nextStarted(shop));
        assertTrue(shown(R.id.getPremButton12Months));
        // A cancelled buy records nothing, so the second flag stays unset and the settings screen
        // lists R.string.none.
        assertFalse(UpdateStatusTable.isSecondFlagSet(db()));
        SettingsActivity settings = start(SettingsActivity.class, null);
        assertTrue(showing(settings, settings.getString(R.string.none)));
    }

    @Test
    public void withoutAConnectionTheShopStaysLoading() {
        // The active network is cleared before services bind and the shop starts, so the
        // connectivity check already sees no connection when loading begins.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        bindServices();
        shop = start(SubscriptionActivity.class, null);
        assertTrue(shown(R.id.loadingIconPremShop));
        assertFalse(shown(R.id.getPremButton6Months));
    }
}
