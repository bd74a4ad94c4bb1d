/*
 * Robolectric tests of the place search screen. Text goes into the search field, the suggestion
 * list is read back as strings, and a row click yields the result intent sent to MainMapsActivity.
 * type can advance the main looper by 800 ms, so a delayed search only runs when asked; without
 * that, only the list's immediate update is seen. The tests check that saved places show as
 * history before any search, that predictions appear and are reused for a repeated query, and that
 * a pick returns id, name and coordinates and stores a searched place. They also cover the guessed
 * location bias, the no-connection toast, and cancelling by tapping the background.
 */
package com.jalleria.alarm_me.activities.suggestiveactivity;

import static com.jalleria.alarm_me.TestSupport.app;
import static com.jalleria.alarm_me.TestSupport.db;
import static com.jalleria.alarm_me.TestSupport.savePlace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.mapsactivity.MainMapsActivity;
import com.jalleria.alarm_me.database.PlacesTable;
import com.jalleria.alarm_me.model.LocationBias;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SuggestiveSearchActivityTest {
    private Activity activity;

    private ListView list() {
        return (ListView) activity.findViewById(R.id.suggestionList);
    }

    /**
     * The visibility check sits in the loop condition, so a hidden list reads as empty rather than
     * showing the adapter's leftover rows.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list().getVisibility() == View.VISIBLE && i < list().getAdapter().getCount(); i++) {
            rows.add(list().getAdapter().getItem(i).toString());
        }
        return rows;
    }

    /**
     * Without waitForSearch, any search posted after the text change stays queued, so the
     * assertion that follows sees the state from before the search.
     */
    private void type(String text, boolean waitForSearch) {
        ((EditText) activity.findViewById(R.id.searchEntryText)).setText(text);
        if (waitForSearch) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        }
    }

    /**
     * The row position is also passed as the item id. Idling the looper lets the click handler
     * finish, and the asserts then require a RESULT_OK finish addressed to MainMapsActivity.
     */
    private Intent pick(int position) {
        list().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(MainMapsActivity.class.getName(), result.getComponent().getClassName());
        return result;
    }

    /**
     * All four extras are joined into one string so a single comparison covers them. A missing id
     * prints "null" and missing coordinates print 0.0, for example "null|Cairo,
     * Egypt|30.0444,31.2357".
     */
    private static String place(Intent result) {
        return result.getStringExtra("PLACE_ID") + "|" + result.getStringExtra("PLACE_NAME") + "|"
                + result.getDoubleExtra("lat", 0) + "," + result.getDoubleExtra("lng", 0);
    }

    @Test
    public void aQueryShowsSavedPlacesEarlierResultsAndPredictionsAndThePickReturnsItsPlace() {
        // A bias location of type CLICK is saved before the activity starts, so this test's
        // searches run with a bias already known.
        LocationBias.saveLocation(app(), new LatLng(30.0, 31.0), LocationBias.BiasType.CLICK);
        savePlace("saved1", "Home, Nelson", 49.5, -117.3);
        activity = Robolectric.setupActivity(SuggestiveSearchActivity.class);
        assertEquals("[Home, Nelson]", rows().toString());
        type("Ho", false);
        // "Ho" typed without waiting still lists the saved place, because no search has run yet.
        assertEquals("[Home, Nelson]", rows().toString());

        // erased before its search goes out: the history shows again and no search runs
        type("Cai", false);
        // "Cai" is replaced by empty text before its search can run; the 800 ms wait then passes
        // with the history back in the list.
        type("", true);
        assertEquals("[Home, Nelson]", rows().toString());

        type("Cai", false);
        // Once a query has been typed, the list is empty until the delayed search completes.
        assertEquals("[]", rows().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals("[Cairo, Egypt]", rows().toString());
        // The shorter query "Ca" yields five rows, with the Cairo prediction first.
        type("Ca", true);
        assertEquals("Cairo, Egypt", rows().get(0));
        assertEquals(5, rows().size());
        type("Cai", false);
        // Returning to "Cai" shows its earlier result at once, without waiting for a new search.
        assertEquals("[Cairo, Egypt]", rows().toString());

        Intent result = pick(0);
        // A predicted place carries no PLACE_ID. After the pick, the place is stored in
        // PlacesTable under its own id.
        assertEquals("null|Cairo, Egypt|30.0444,31.2357", place(result));
        assertEquals("Cairo, Egypt", PlacesTable.getPlaceById("place32", db()).getDescription());
    }

    @Test
    public void savedPlacesAnswerFromTheDatabaseAndTheBiasIsGuessedWithoutOne() {
        savePlace("place8", "Home", 1.0, 2.0);
        savePlace("place32", "Cairo, Egypt", 30.0444, 31.2357);
        activity = Robolectric.setupActivity(SuggestiveSearchActivity.class);
        // With no query, both saved places are listed in the order they were saved here.
        assertEquals("[Home, Cairo, Egypt]", rows().toString());
        // Picking a saved row returns its database id together with its stored name and
        // coordinates.
        assertEquals("place32|Cairo, Egypt|30.0444,31.2357", place(pick(1)));

        activity = Robolectric.setupActivity(SuggestiveSearchActivity.class);
        type("Nel", true);
        assertEquals("Nelson, BC, Canada", rows().get(0));
        // This test saves no bias location, so the search records the GUESS bias type.
        assertEquals(LocationBias.BiasType.GUESS, LocationBias.getLastType());
        assertEquals("place8|Home|1.0,2.0", place(pick(0)));

        activity = Robolectric.setupActivity(SuggestiveSearchActivity.class);
        // The network is removed after setup, so the search for "Nel" is the step that meets no
        // connection and shows the toast.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type("Nel", true);
        assertEquals(activity.getString(R.string.no_connection_no_search), ShadowToast.getTextOfLatestToast());
        // Tapping the background finishes the screen with RESULT_CANCELED, so no place is handed
        // back.
        activity.findViewById(R.id.backgroundLayout).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
