/*
 * Runs the app's start-up paths on a Robolectric device: the launcher route through SplashScreen
 * to MainMapsActivity, a notification action that brings the map to the front, the what's-new
 * pages tied to the installed version and from settings, and the application's connectivity
 * listeners. Billing and the alarm service are bound before every test. Screens are built with
 * run() and their next started activity is read from the shadow, so each check needs the main
 * looper drained first.
 */
package com.jalleria.alarm_me;

import static com.jalleria.alarm_me.TestSupport.app;
import static com.jalleria.alarm_me.TestSupport.bindAlarmService;
import static com.jalleria.alarm_me.TestSupport.bindBilling;
import static com.jalleria.alarm_me.TestSupport.db;
import static com.jalleria.alarm_me.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.TextView;

import com.jalleria.alarm_me.activities.SettingsActivity;
import com.jalleria.alarm_me.activities.mapsactivity.MainMapsActivity;
import com.jalleria.alarm_me.activities.whats_new_activity.WhatsNewActivity;
import com.jalleria.alarm_me.custom_application.AlarmMeApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;

    @Before
    public void setUp() {
        app = app();
        bindBilling();
        bindAlarmService();
    }

    /**
     * setup() takes the activity through create, start and resume; idle() then runs what they
     * posted, so a screen started from a posted message is already recorded when the caller reads
     * getNextStartedActivity.
     */
    private <T extends Activity> T run(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the main map as SplashScreen does and returns what it started in turn. */
    private Intent startMap() {
        // A null result means the map started nothing further, that is, no what's-new screen.
        return shadowOf(run(MainMapsActivity.class, new Intent(app, MainMapsActivity.class))).getNextStartedActivity();
    }

    @Test
    public void launcherOpensTheMainMapAndNotificationsBringItToTheFront() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashScreen splash = run(SplashScreen.class, launch);
        Intent map = shadowOf(splash).getNextStartedActivity();
        assertTrue(app instanceof AlarmMeApplication);
        assertEquals(MainMapsActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // A fresh install opening the map directly shows no what's-new screen.
        assertNull(startMap());

        // The "RA_Action" launch must reuse the running map instead of stacking another;
        // assertEquals compares the whole flag word, so any extra flag also fails the check.
        Intent front = shadowOf(run(SplashScreen.class, new Intent(app, SplashScreen.class).setAction("RA_Action"))).getNextStartedActivity();
        assertEquals(MainMapsActivity.class.getName(), front.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, front.getFlags());
    }

    @Test
    public void whatsNewShowsItsPagesOncePerVersionAndFromSettings() throws Exception {
        // The UPDATE below changes only rows that exist by now, so this first start runs before
        // the stored date is moved back.
        assertNull(startMap());
        // A later day, with a new version installed.
        String twoDaysAgo = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 2 * 86400000L));
        SQLiteDatabase db = db().getWritableDatabase();
        // With no WHERE clause, every row of UserTimeChecker gets the older date.
        db.execSQL("UPDATE UserTimeChecker SET COLUMN_DAY_LAST_USED = ?", new Object[]{twoDaysAgo});
        db.close();
        // Raising versionCode to 2 makes the installed version newer than the one seen on the
        // first start.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;

        Intent whatsNew = startMap();
        assertEquals(WhatsNewActivity.class.getName(), whatsNew.getComponent().getClassName());
        WhatsNewActivity pages = run(WhatsNewActivity.class, whatsNew);
        assertEquals(app.getString(R.string.alarm_me_has_been_updated), ((TextView) pages.findViewById(R.id.mainHeader)).getText());
        ViewPager pager = pages.findViewById(R.id.viewPager);
        Button next = pages.findViewById(R.id.nextButton);
        List<String> seen = new ArrayList<>();
        // Each step records "page:label" before clicking Next; the loop stops only when the
        // activity finishes, which the expected list puts on the FINISH click at page 8.
        while (!pages.isFinishing()) {
            seen.add(pager.getCurrentItem() + ":" + next.getText());
            next.performClick();
            idle();
        }
        assertEquals("[0:EXPLORE, 1:Next, 2:Next, 3:Next, 4:Next, 5:Next, 6:Next, 7:Next, 8:FINISH]", seen.toString());
        // After the pages were shown for version 2, another map start shows nothing, so they
        // appear once per version.
        assertNull(startMap());

        SettingsActivity settings = run(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        settings.findViewById(R.id.whatsNewButton).performClick();
        WhatsNewActivity fromSettings = run(WhatsNewActivity.class, shadowOf(settings).getNextStartedActivity());
        // Opened from settings, the same activity shows the settings header rather than the update
        // header.
        assertEquals(app.getString(R.string.what_s_new_in_this_version), ((TextView) fromSettings.findViewById(R.id.mainHeader)).getText());
    }

    @Test
    public void whatsNewStepsBackPageByPageAndClosesFromTheSummaryButNeedsAKind() {
        WhatsNewActivity pages = run(WhatsNewActivity.class, new Intent(app, WhatsNewActivity.class).setAction("SETTINGS"));
        ViewPager pager = pages.findViewById(R.id.viewPager);
        assertEquals("Version 1.0", ((TextView) pages.findViewById(R.id.versionIdentifier)).getText());
        // Next twice then Back goes 0 to 1 to 2 and back to 1.
        pages.findViewById(R.id.nextButton).performClick();
        pages.findViewById(R.id.nextButton).performClick();
        pages.findViewById(R.id.backButton).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Back from page 1 returns to page 0, where the back button reads CLOSE; a second back
        // press finishes the screen.
        pages.onBackPressed();
        assertEquals("CLOSE", ((Button) pages.findViewById(R.id.backButton)).getText());
        pages.onBackPressed();
        assertTrue(pages.isFinishing());

        // Both the "UPDATE" action and no action at all finish the screen straight away in this
        // setup.
        assertTrue(run(WhatsNewActivity.class, new Intent(app, WhatsNewActivity.class).setAction("UPDATE")).isFinishing());
        assertTrue(run(WhatsNewActivity.class, new Intent(app, WhatsNewActivity.class)).isFinishing());
    }

    @Test
    public void theApplicationTellsItsListenersWhenTheConnectionChanges() {
        final List<Boolean> heard = new ArrayList<>();
        AlarmMeApplication.ConnectivityListener listener = new AlarmMeApplication.ConnectivityListener() {
            @Override public void onConnectivityChanged(boolean connected) { heard.add(connected); }
        };
        ((AlarmMeApplication) app).addConnectivityListener(listener);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as disconnected; each broadcast is delivered only once the
        // looper idles.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        ((AlarmMeApplication) app).removeConnectivityListener(listener);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("[false, true]", heard.toString());
    }
}
