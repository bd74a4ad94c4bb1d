/*
 * Tests the suggestive search bar: which rows appear on focus and for typed text, how rows come
 * from saved places, earlier results and place predictions, and what happens on a pick, on no
 * results and with no network. setUp saves one place and loads the saved places before any test
 * types. Typing starts a prediction search only after a delay, which waitForSearch covers by
 * advancing the looper 800 ms and then running whatever that posted.
 */
package com.jalleria.alarm_me.model.custom_view.custom_normal_views.suggestive_view;

import static com.jalleria.alarm_me.TestSupport.savePlace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.PlacesTable;
import com.jalleria.alarm_me.model.LocationBias;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private static final int VIEW_ID = 4243;
    /**
     * Locations handed to the selection listener, in pick order.
     */
    private final List<LocatedSuggestion> picked = new ArrayList<>();
    private AppCompatActivity activity;
    private SuggestiveSearchBarView bar;
    private AlarmsDbHelper db;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SuggestiveSearchBarView view = new SuggestiveSearchBarView(activity);
        view.setId(VIEW_ID);
        activity.setContentView(view);
        bar = SuggestiveSearchBarView.findInActivity(VIEW_ID, activity);
        bar.setOnLocationSelected(new OnLocationSelectedListener() {
            @Override public void onLocationSelected(LocatedSuggestion location) { picked.add(location); }
        });
        db = new AlarmsDbHelper(activity);
        savePlace("saved1", "Home, Nelson", 49.5, -117.3);
        bar.loadSavedPlaces();
    }

    /**
     * Texts of the result rows, or an empty list while the container is hidden.
     */
    private List<String> rows() {
        ViewGroup results = (ViewGroup) activity.findViewById(R.id.searchResultContainer);
        List<String> texts = new ArrayList<>();
        for (int i = 0; results.isShown() && i < results.getChildCount(); i++) {
            texts.add(((TextView) results.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.searchEntryText)).setText(text);
    }

    private void waitForSearch() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Expands the suggestion list and lets it settle before the entry field takes focus.
     */
    private void focus() {
        bar.expandSuggestions();
        shadowOf(Looper.getMainLooper()).idle();
        bar.requestSearchFocus();
    }

    @Test
    public void savedPlacesThenEarlierResultsThenPredictionsAndThePickIsSaved() {
        // Stores the bias point that predictions are searched around, marked as coming from a
        // click.
        LocationBias.saveLocation(activity, new LatLng(30.0, 31.0), LocationBias.BiasType.CLICK);
        focus();
        // With focus and no text, only the saved place is listed.
        assertEquals("[Home, Nelson]", rows().toString());

        // Ho matches the saved place; C matches nothing saved, so no rows appear until the delayed
        // search returns predictions.
        type("Ho");
        assertEquals("[Home, Nelson]", rows().toString());
        type("C");
        assertEquals("[]", rows().toString());
        waitForSearch();
        assertEquals("Cairo, Egypt", rows().get(0));
        // Cap is answered at once from results already fetched, without waiting for a search.
        type("Cap");
        assertEquals("[Cape Town, South Africa]", rows().toString());

        // Picking the first prediction fills the entry text with it, passes it with its
        // coordinates to the listener and stores it in the places table.
        type("Cai");
        waitForSearch();
        ((ViewGroup) activity.findViewById(R.id.searchResultContainer)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, picked.size());
        assertEquals("Cairo, Egypt", picked.get(0).getSubtitle());
        assertEquals(30.0444, picked.get(0).getLocation().getLatitude(), 1e-6);
        assertEquals("Cairo, Egypt", ((EditText) activity.findViewById(R.id.searchEntryText)).getText().toString());
        assertNotNull(PlacesTable.getPlaceById(picked.get(0).getPlaceId(), db));
    }

    @Test
    public void withoutALastLocationTheCountryCentreIsTheBiasAndRepeatedPredictionsShowOnce() {
        // With no saved bias location the search still runs, and the bias is recorded as a GUESS.
        focus();
        type("C");
        waitForSearch();
        assertEquals("Chicago, IL, USA", rows().get(0));
        LocationBias.loadLastLocation(activity);
        assertEquals(LocationBias.BiasType.GUESS, LocationBias.getLastType());

        // Egy and then Eg both return Cairo, yet it is listed only once.
        type("Egy");
        waitForSearch();
        type("Eg");
        waitForSearch();
        assertEquals("[Cairo, Egypt]", rows().toString());
        type("Cai");
        // Cai is served from the rows already shown.
        assertEquals("[Cairo, Egypt]", rows().toString());

        // A query with no predictions shows the no-results toast.
        type("Zz");
        waitForSearch();
        assertEquals(activity.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());
        // With no active network the no-connection toast is shown and no rows remain.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type("Pa");
        waitForSearch();
        assertEquals(activity.getString(R.string.no_connection_no_search), ShadowToast.getTextOfLatestToast());
        assertEquals("[]", rows().toString());
    }
}
