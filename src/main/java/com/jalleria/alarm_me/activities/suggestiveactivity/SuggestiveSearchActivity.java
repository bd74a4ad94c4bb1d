/*
 * Lets the user pick a place and returns it to MainMapsActivity through setResult, with the name
 * and coordinates as intent extras. Each change of the search text is served from one of three
 * sources, tried in order: cached Google predictions for the same query, saved places whose names
 * match the typed prefix, then a delayed Places autocomplete request biased around a stored or
 * guessed location. The list view always shows the strings in suggestions, and its item listener
 * is swapped to match the source that last filled it. For predictions, collection holds the
 * matching Suggestion objects in the same order. Choosing a prediction either reuses a place
 * already in the database, or fetches its coordinates, stores it, and then finishes.
 */
package com.jalleria.alarm_me.activities.suggestiveactivity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.maps.android.SphericalUtil;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.mapsactivity.MainMapsActivity;
import com.jalleria.alarm_me.activities.suggestiveactivity.data.CachedSearch;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.PlacesTable;
import com.jalleria.alarm_me.geo.CountryDetector;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.suggestive_view.Suggestion;
import com.jalleria.alarm_me.util.Brackets;
import com.jalleria.alarm_me.util.IsoCodeLatLngReader;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.model.LocationBias;
import com.jalleria.alarm_me.model.Coordinate;
import com.jalleria.alarm_me.model.SavedPlace;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SuggestiveSearchActivity extends AppCompatActivity {

    /**
     * Earlier Google results keyed by the lowercased query they answered. Entries are only
     * appended in onPredictionsResult and are read back by getFromCache, so a repeated query is
     * shown without another request.
     */
    private ArrayList<CachedSearch> cache;
    private AlarmsDbHelper dbHelper;
    private RelativeLayout backgroundLayout;
    private EditText searchEntryText;
    private ImageButton clearFieldButton;
    private LinearLayout searchIconButton;
    /**
     * Large loading icon shown while a chosen prediction's coordinates are fetched. It is separate
     * from loadingIndicator, which covers autocomplete searches.
     */
    private LinearLayout loadingLargeIcon;
    private RelativeLayout loadingIndicator;
    private ListView suggestionList;
    private static final Logger LOG = new Logger(SuggestiveSearchActivity.class);
    private PlacesClient placesClient;
    /**
     * The single delayed Google search waiting on handler. It is replaced on each keystroke that
     * schedules a search, and removed when the list is filled from cache or history, on empty
     * input, and in onStop.
     */
    private Runnable pendingSearch;
    /**
     * Query of the last request sent. It is read back when the predictions arrive, to key the
     * cache entry.
     */
    private String lastQuery;
    /**
     * Centre of the location bias. Once set it is reused by later searches unless a stored bias
     * replaces it.
     */
    private LatLng lastLocation;
    /**
     * Created during construction on the UI thread, so posted searches run on that thread and can
     * touch views directly.
     */
    private Handler handler = new Handler();
    /**
     * Predictions behind the list, in the same order as suggestions, so a clicked position indexes
     * both lists.
     */
    private ArrayList<Suggestion> collection;
    private ArrayAdapter adapter;
    /**
     * Backing list handed to the ArrayAdapter. It is cleared and refilled in place and then
     * redrawn with notifyDataSetChanged, so assigning a new list here would leave the adapter
     * showing the old one.
     */
    private ArrayList<String> suggestions = new ArrayList<>();
    /**
     * visible follows onResume and onPause so async callbacks skip UI work while hidden.
     * fetchCompleted is false only while a place fetch is running.
     */
    private boolean visible = false, fetchCompleted = true;
    /**
     * Saved places, loaded once in onCreate. Places inserted later in this activity are not added
     * to this list.
     */
    private List<SavedPlace> history;
    /**
     * Deduplicated descriptions of the places in history. Filtering removes entries from this
     * list, and the next filterHistory call adds any missing ones back from history before
     * filtering again.
     */
    private ArrayList<String> historyNames;
    private ArrayList<String> queries;
    private Suggestion prediction;
    /**
     * Source that last filled the list. A Google response is used only while this is still
     * GOOGLING, so a late response cannot overwrite cache or history results.
     */
    private enum SearchState {
        GOOGLING,
        FROM_CACHE,
        FROM_DB
    }
    private SearchState searchState = null;

    /**
     * CLICK LISTENER FOR THIS UI ELEMENTS
     */
    View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Only the background and the clear button have cases here. Clicks on the other views
            // registered in setupListeners match no case and do nothing.
            switch(v.getId()) {
                case R.id.backgroundLayout:
                    // No changes made, it's safe to finish
                    setResult(RESULT_CANCELED); // no changes were made
                    finish(); // finish activity
                    break;
                case R.id.clearFieldButton:
                    clearSearchText();
                    break;
            }
        }
    };
    /**
     * CLICK LISTENER FOR THE HISTORY SUGESTION LIST
     */
    private final AdapterView.OnItemClickListener historyItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if(historyNames != null && historyNames.size() > 0) {
                // What to do if the user selects an item on the list
                // The user will be redirected to the activity Maps so that the location which was
                // searched can be seen on the map
                if(historyNames.size() <= position) {
                    // A position equal to the size is already out of range, hence the <= check.
                    // The error is logged and the activity closes with a cancelled result.
                    IndexOutOfBoundsException ex = new IndexOutOfBoundsException("trying to access history item that does not exists! when history size "
                            + Brackets.wrapSquareBrackets(historyNames.size() + "")
                            + " is less than position clicked " + Brackets.wrapSquareBrackets(position + "")
                            + " | " + Brackets.wrapSquareBrackets("cannot have a size == to position! out of bounds."));

                    LOG.logThrowable(ex);
                    showError();
                    return;
                }
                Intent placeSearched = new Intent(SuggestiveSearchActivity.this, MainMapsActivity.class);
                SavedPlace fromDB = null;

                // The clicked name is mapped back to a SavedPlace by exact description match. With
                // duplicate descriptions the first one in history wins, and if none matches, the
                // click does nothing.
                for(SavedPlace p : history) {
                    if(p.getDescription().equals(historyNames.get(position))) {
                        fromDB = p;
                        break;
                    }
                }

                if(fromDB != null) {
                    LOG.logLine(" ----- USED THE HISTORY NOICE!!");
                    // Id, name and both coordinates go to the map screen. RESULT_OK followed by
                    // finish hands them back to the caller.
                    placeSearched.putExtra("PLACE_ID", fromDB.getPlaceId());
                    placeSearched.putExtra("PLACE_NAME", fromDB.getDescription());
                    placeSearched.putExtra("lng", fromDB.getLocation().getLongitude());
                    placeSearched.putExtra("lat", fromDB.getLocation().getLatitude());
                    setResult(RESULT_OK, placeSearched);
                    finish(); // finish activity
                }
            } else {
                IndexOutOfBoundsException ex = new IndexOutOfBoundsException("trying to access history that is null or have a size of 0 "
                        + Brackets.wrapSquareBrackets("position trying to click: " + position));
                LOG.logThrowable(ex);
                showError();
            }
        }

    };

    /**
     * Hide keyboard if the search field has the focus
     */
    private void hideKeyboard(){
        // Does nothing when the field lacks focus.
        if(searchEntryText.isFocused()){
            searchEntryText.clearFocus();
            // Hide the keyboard
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEntryText.getWindowToken(), 0);
        }
    }

    /**
     * Filters the places saved in the history db
     * @param filter the filter used to search history items, null shows the whole history
     * @return boolean true if all going well with history search and false if needs to search online for new place
     */
    private boolean filterHistory(String filter){
            LOG.logLine("beginning trying to filter with input: " + filter);
            // Set first, so a Google response arriving before the next searchGoogle call is
            // dropped by onPredictionsResult, even when this method returns false.
            searchState = SearchState.FROM_DB;
            // Without saved places the list is left as it was, and the caller falls back to a
            // Google search.
            if(history == null) {
                LOG.logLine("no history saved in DB");
                return false;
            }
            ArrayList<String> removeFromHistory = new ArrayList<>();

            int j = 0;
            // Adds back any names removed by an earlier filter, so each call filters the full set
            // of saved places.
            for(SavedPlace pActual : history) {
                LOG.logLine(j + ") historyPlaceName: " + historyNames + " vs. fromDB: " + pActual.getDescription());
                if(!historyNames.contains(pActual.getDescription())){
                    historyNames.add(pActual.getDescription()); // add history item
                }
                j++;
            }

            LOG.logLine("Length: [" + historyNames.size() + "] VALUES: " + historyNames.toString());
            // A null filter, as passed by showHistory, keeps every name.
            if(filter != null) {
                LOG.logLine("processing..filter input: " + filter);
                String filterLowerCase, historyLowerCase;
                for(String historyScanned : historyNames) {
                    filterLowerCase = filter.toLowerCase();  // transform to lower case
                    historyLowerCase = historyScanned.toLowerCase(); // transform to lower case
                    LOG.logLine("     lower case filter: " + filterLowerCase + " vs history lower: " + historyLowerCase);
                    LOG.logLine("running... filter for: " + Brackets.wrapSquareBrackets(filterLowerCase)
                            + " length: " + Brackets.wrapSquareBrackets(filterLowerCase.length() + "")
                            + " | vs. " + Brackets.wrapSquareBrackets(historyLowerCase)
                            + " length: " + Brackets.wrapSquareBrackets(historyLowerCase.length() + ""));

                    /**
                     * A history entry is filtered out if the filter is more than one character
                     * longer than it, or if any character differs from the filter at the same position
                     */
                    for(int i = 0; i < filter.length(); i++) {

                        LOG.logLine(Brackets.wrapSquareBrackets(filterLowerCase) + " - @ index: " + i);

                        // Case is ignored. For filter "par", "paris" matches at indexes 0 to 2 and
                        // stays. "pa" stays because 3 is not more than 2+1 and index 2 lies past
                        // its end. "rome" goes at index 0 because r differs from p.
                        if((filterLowerCase.length() > (historyLowerCase.length()+1))
                                || (i < historyLowerCase.length() && i < filterLowerCase.length() && historyLowerCase.charAt(i) != filterLowerCase.charAt(i))) {
                            // Removal waits for the loop below, because removing from historyNames
                            // while iterating over it would throw ConcurrentModificationException.
                            removeFromHistory.add(historyScanned);
                            LOG.logLine("ADD - place to remove from history/filtered out: " + historyScanned);
                            break;
                        }
                    }
                }

                // REMOVE INVALID HISTORY ITEMS NOT EQUALS TO FILTER
                for(String remove : removeFromHistory) {
                    LOG.logLine("Successfully REMOVED - " + remove);
                    historyNames.remove(remove);
                }

            } // if filter is given by the user

            /**
             * SHOW LIST OF ALL OR FILTERED HISTORY
             */
            suggestions.clear(); // cleans the previous search result
            // setupSuggestionList creates the adapter on first use. The history listener replaces
            // any prediction listener, because the rows are now place names.
            suggestions.addAll(historyNames); // add elements to the array list
            setupSuggestionList();
            suggestionList.setOnItemClickListener(historyItemClickListener);
            adapter.notifyDataSetChanged();

            // Any matching saved place stops a Google search; the caller also cancels a pending
            // one. An empty match leaves an empty list and returns false.
            if(historyNames.size() > 0){
                LOG.logLine("working with history no need to use google");
                setSearching(false);
                return true;
            } else {
                LOG.logLine("nothing with history, use google");
                return false;
            }
    }

    /**
     * Shows an error message and closes the Suggestive activity
     */
    private void showError(){
        finishWithMessage("Sorry, Unable to process action :(, please try again");
    }

    /**
     * Shows the message, cancels the result and closes the activity
     */
    private void finishWithMessage(String message){
        // RESULT_CANCELED tells the caller that no place was chosen.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Shows the loading indicator
     * and also hide android phone keyboard
     */
    private void showLoading(){
        // Used only while a clicked prediction is being fetched, so the keyboard is dismissed at
        // the same time.
        loadingLargeIcon.setVisibility(View.VISIBLE);
        hideKeyboard();
    }

    /**
     * Hides the loading indicator
     */
    private void hideLoading() {
        loadingLargeIcon.setVisibility(View.GONE);
    }

    /**
     * Asks the google api for places predicted around the known or guessed location
     * @param searchTerms what the user typed in the edit text for searching a place
     */
    private void searchGoogle(String searchTerms) {
        // Reloads LocationBias's stored values before getLastType and getLastLatLng read them.
        loadStoredLocation();
        LocationBias.BiasType source = LocationBias.getLastType();
        // Half-side of the bias square, in metres. It is 250 when the stored type is GUESS or
        // nothing is stored, and 50 otherwise, which toBounds turns into a square 100 m on a side.
        double radius = 250.0;
        // When a bias type is stored, its point replaces lastLocation. Otherwise an earlier
        // lastLocation is kept, and a location is guessed from the country only when none exists
        // yet.
        if (source != null) {
            lastLocation = LocationBias.getLastLatLng();
            if (LocationBias.getLastType() != LocationBias.BiasType.GUESS) {
                radius = 50.0;
            }
            LOG.logLine("----------Using BiasStored location!");
        } else if (lastLocation == null) {
            lastLocation = guessLocation();
            LOG.logLine("No Last Location, Defaulting");
        }
        // Asynchronous. The task listeners run on the main thread after this method returns, so
        // lastQuery and searchState below are already set when the response is handled.
        placesClient.findAutocompletePredictions(FindAutocompletePredictionsRequest.builder()
                .setLocationBias(toBounds(lastLocation, radius))
                .setQuery(searchTerms)
                .build())
                .addOnSuccessListener(new OnSuccessListener<FindAutocompletePredictionsResponse>() {
                    @Override
                    public void onSuccess(FindAutocompletePredictionsResponse response) {
                        onPredictionsResult(response);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // failures end the loading state and tell the user
                        LOG.logThrowable(e);
                        // Clears the loading state so the list reappears even though the search
                        // failed.
                        setSearching(false);
                        Toast.makeText(SuggestiveSearchActivity.this, "Sorry, Unable to search, please try again", Toast.LENGTH_SHORT).show();
                    }
                });
        lastQuery = searchTerms;
        searchState = SearchState.GOOGLING;
        LOG.logLine("sending search....");
    }

    /**
     * Looks for results of an earlier google search with the same input
     * @return the cached predictions or null if none were cached
     */
    private ArrayList<Suggestion> getFromCache(String input) {
        LOG.logLine("trying to check cache for input: " + input);
        // Linear, case-insensitive match on the whole query: "Paris" hits an entry for "paris",
        // but "pari" does not. The first matching entry is returned, so later duplicates are not
        // reached.
        for (CachedSearch cached : cache) {
            String cachedQuery = cached.getQuery().toLowerCase();
            String userInput = input.toLowerCase();
            LOG.logLine("Cache history: " + cachedQuery + " " + Brackets.wrapSquareBrackets(cachedQuery.length() + "")
                    + " vs. userInput: " + userInput + " " + Brackets.wrapSquareBrackets(userInput.length() + ""));
            if (cachedQuery.equals(userInput)) {
                LOG.logLine("Found some from cache...");
                return cached.getResults();
            }
        }
        // A miss returns null. Cached result lists are never empty, because onPredictionsResult
        // adds an entry only when collection has at least one prediction.
        return null;
    }

    private boolean hasConnection() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void setupListeners() {
        // Shares clickListener, whose switch has no case for this view.
        loadingLargeIcon.setOnClickListener(clickListener);
        searchEntryText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Checked first, so offline typing neither filters history nor changes the list;
                // only a toast is shown.
                if (!hasConnection()) {
                    Toast.makeText(SuggestiveSearchActivity.this, R.string.no_connection_no_search, Toast.LENGTH_SHORT).show();
                    return;
                }
                final String input = sequence.toString();
                // Non-empty input tries cached Google results, then saved places, then a delayed
                // Google search. Empty input shows the whole history.
                if (!input.isEmpty() && !input.equals("")) {
                    if (input.length() == 0) {
                        LOG.logWarning("Not searching, all spaces inputted");
                        return;
                    }
                    ArrayList<Suggestion> cached = getFromCache(input);
                    if (cached == null) {
                        LOG.logLine("didn't find any from cache");
                        // filterHistory has already redrawn the list with its matches; true means
                        // they are enough.
                        if (!filterHistory(input)) {
                            boolean endsWithSpace;
                            // Input ending in a space schedules no new search, and a pending
                            // search for earlier text stays scheduled. For example, "new " waits,
                            // while "new y" is searched.
                            if (!input.isEmpty() && input.charAt(input.length() - 1) != ' ') {
                                LOG.logLine("Non consecutive space now, value:" + false);
                                endsWithSpace = false;
                            } else {
                                LOG.logLine("!Consecutive space now, value:" + true);
                                endsWithSpace = true;
                            }
                            if (!endsWithSpace) {
                                // Hides the list and shows the indicator until a response, a
                                // failure, or another source ends the search.
                                setSearching(true);
                                // Each qualifying keystroke cancels the previous runnable. With
                                // keys typed at 0, 300 and 600 ms, only the last search runs, at
                                // 1400 ms.
                                if (pendingSearch != null) {
                                    LOG.logLine("Removing last scheduled delay for next search");
                                    handler.removeCallbacks(pendingSearch);
                                }
                                // search only after the user stopped typing for a while
                                pendingSearch = new Runnable() {
                                    @Override
                                    public void run() {
                                        LOG.logLine("Been more than 800 millisecond since last button pressed...searching now..");
                                        // input is captured as final, so the search uses the text
                                        // as it was when scheduled.
                                        searchGoogle(input);
                                    }
                                };
                                handler.postDelayed(pendingSearch, 800L);
                            }
                        } else if (pendingSearch != null) {
                            // History matches now cover the input, so an earlier scheduled search
                            // is dropped.
                            handler.removeCallbacks(pendingSearch);
                        }
                    } else {
                        if (pendingSearch != null) {
                            handler.removeCallbacks(pendingSearch);
                        }
                        setSearching(false);
                        LOG.logLine("Got some from cached history!");
                        // FROM_CACHE makes onPredictionsResult ignore any Google response still in
                        // flight.
                        searchState = SearchState.FROM_CACHE;
                        // collection is not null here, because cache entries are only added in
                        // onPredictionsResult after it creates collection.
                        suggestions.clear();
                        LOG.logLine("cached length: " + cached.size());
                        for (Suggestion cachedPrediction : cached) {
                            LOG.logLine("attempting to add to list History -> listToShow: " + cachedPrediction.getSubtitle());
                            suggestions.add(cachedPrediction.getSubtitle());
                        }
                        // collection must hold the same predictions, in the same order, as
                        // suggestions, because predictionItemClickListener maps the clicked
                        // position into collection.
                        collection.clear();
                        collection.addAll(cached);
                        LOG.logLine("Use this instead! " + suggestions.toString());
                        setupSuggestionList();
                        suggestionList.setOnItemClickListener(predictionItemClickListener);
                        adapter.notifyDataSetChanged();
                    }
                    updateClearButton();
                } else {
                    if (pendingSearch != null) {
                        handler.removeCallbacks(pendingSearch);
                    }
                    // Emptied field: the indicator is hidden and the list goes back to the whole
                    // history.
                    setSearching(false);
                    showHistory();
                    updateClearButton();
                }
            }
        });
        searchEntryText.setOnClickListener(clickListener);
        backgroundLayout.setOnClickListener(clickListener);
        clearFieldButton.setOnClickListener(clickListener);
        searchIconButton.setOnClickListener(clickListener);
    }

    private void setupSuggestionList() {
        // The first call, from showHistory in onCreate, creates the adapter bound to suggestions
        // and looks up the list view. Later calls do nothing, so code that reaches suggestionList
        // must run after this.
        if (adapter == null) {
            adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, suggestions);
            suggestionList = (ListView) findViewById(R.id.suggestionList);
            suggestionList.setAdapter(adapter);
        }
    }

    private void showHistory() {
        filterHistory(null);
    }

    private void clearSearchText() {
        // setText("") triggers onTextChanged with empty input, which reshows the history; the
        // button is also hidden here directly.
        if (!searchEntryText.getText().toString().isEmpty()) {
            searchEntryText.setText("");
            clearFieldButton.setVisibility(View.INVISIBLE);
        }
    }

    private void updateClearButton() {
        String text = searchEntryText.getText().toString();
        if (!text.isEmpty() && !text.equals("")) {
            clearFieldButton.setVisibility(View.VISIBLE);
        } else {
            clearFieldButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Guesses a location from the country of the device and stores it
     */
    private LatLng guessLocation() {
        // Looks up the device's country code in the raw country resource through
        // IsoCodeLatLngReader.
        InputStream stream = getResources().openRawResource(R.raw.country);
        LatLng location = new IsoCodeLatLngReader(stream).findLatLng(CountryDetector.getCountryCode(this));
        if (location == null) {
            // Fixed fallback coordinate used when the country is not found.
            location = new LatLng(49.202345, -118.850098);
        }
        // Stored as GUESS, so later searches keep the wide 250 m radius for it.
        LocationBias.saveLocation(this, location, LocationBias.BiasType.GUESS);
        return location;
    }

    private void loadStoredLocation() {
        LocationBias.loadLastLocation(this);
    }

    public RectangularBounds toBounds(LatLng center, double radius) {
        // computeOffset takes a distance in metres and a compass heading. Corners at radius times
        // root 2 toward 225 (southwest) and 45 (northeast) give a square of half-side radius. With
        // 250, each corner is about 353.6 m from the centre and each side is 500 m.
        return RectangularBounds.newInstance(SphericalUtil.computeOffset(center, Math.sqrt(2.0) * radius, 225.0),
                SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 45.0));
    }

    public void onPredictionsResult(FindAutocompletePredictionsResponse response) {
        // Ends the loading state for every response, including ones discarded below.
        setSearching(false);
        if (searchState != SearchState.GOOGLING) {
            LOG.logLine("Not processing google results as we are not using that anymore");
            return;
        }
        if (!visible) {
            LOG.logInfo("will not process suggestive search result, activity not visible");
            return;
        }
        String query = lastQuery;
        int size = response.getAutocompletePredictions().size();
        // Created on the first Google response.
        if (collection == null) {
            collection = new ArrayList<>();
        } else {
            collection.clear();
        }
        for (AutocompletePrediction result : response.getAutocompletePredictions()) {
            // Passing null to getFullText gives the text without styling spans. Each Suggestion
            // keeps the place id and that text.
            String fullText = result.getFullText(null).toString();
            prediction = new Suggestion(result.getPlaceId(), fullText);
            collection.add(prediction);
        }
        LOG.logLine("ResultsInStringForm length: " + collection.size());
        if (collection.size() <= 0) {
            Toast.makeText(this, "Sorry, No results", Toast.LENGTH_SHORT).show();
        } else {
            boolean matched = true;
            if (collection.size() > 0) {
                String firstResult = collection.get(0).getSubtitle().toLowerCase();
                query = query.toLowerCase();
                LOG.logLine("compering user input: [" + query + "] against [" + firstResult + "]");
                // Caches only when the shorter of the lowercased query and the first result lies
                // inside the longer one. "par" against "paris, france" is cached. "pqr" is not, so
                // typing it again asks Google again.
                if (query.length() >= firstResult.length() ? !query.contains(firstResult) : !firstResult.contains(query)) {
                    matched = false;
                }
            }
            // only cache results that match what the user typed
            if (matched) {
                LOG.logLine("Entry matched w result saving cache..");
                // The copy keeps a later collection.clear() from emptying the cached list. The key
                // is the lowercased query.
                cache.add(new CachedSearch(query, new ArrayList<>(collection)));
            }
            LOG.logLine("history size: " + cache.size());
            for (CachedSearch cached : cache) {
                LOG.logLine("userHistory - [" + cached.getQuery() + "]");
                for (Suggestion cachedPrediction : cached.getResults()) {
                    LOG.logLine("----------- [" + cachedPrediction.getSubtitle() + "]");
                }
            }
        }
        // Rebuilt from collection even when it is empty, so "No results" leaves an empty list
        // whose positions still match collection.
        suggestions.clear();
        for (Suggestion result : collection) {
            suggestions.add(result.getSubtitle());
        }
        setupSuggestionList();
        suggestionList.setOnItemClickListener(predictionItemClickListener);
        adapter.notifyDataSetChanged();
        LOG.logLine("Total prediction: " + size);
    }

    public void setSearching(boolean searching) {
        // Toggles between loadingIndicator and the list. The list may still be null if this runs
        // before setupSuggestionList.
        if (searching) {
            if (loadingIndicator.getVisibility() != View.VISIBLE) {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
            if (suggestionList != null && suggestionList.getVisibility() != View.GONE) {
                suggestionList.setVisibility(View.GONE);
            }
        } else {
            loadingIndicator.setVisibility(View.GONE);
            if (suggestionList != null) {
                suggestionList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        LOG.logLine("Backed button was pressed.");
        // Reports a cancelled result to the caller.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_suggestive_search);
        if (dbHelper == null) {
            dbHelper = new AlarmsDbHelper(this);
        }
        // History is read once, and it must be loaded before showHistory below.
        history = PlacesTable.getAllPlaces(dbHelper);
        historyNames = new ArrayList<>();
        cache = new ArrayList<>();
        queries = new ArrayList<>();
        // The Places SDK has to be initialised with the key before createClient.
        Places.initialize(this, getString(R.string.google_maps_key));
        placesClient = Places.createClient(this);
        backgroundLayout = (RelativeLayout) findViewById(R.id.backgroundLayout);
        loadingIndicator = (RelativeLayout) findViewById(R.id.loading_indicator);
        loadingIndicator.setVisibility(View.GONE);
        searchIconButton = (LinearLayout) findViewById(R.id.searchIconButton);
        searchEntryText = (EditText) findViewById(R.id.searchEntryText);
        searchEntryText.requestFocus();
        clearFieldButton = (ImageButton) findViewById(R.id.clearFieldButton);
        loadingLargeIcon = (LinearLayout) findViewById(R.id.loadingLargeIcon);
        // Runs after every view is looked up, since the listeners dereference them. showHistory
        // then fills the list with the whole history.
        setupListeners();
        showHistory();
        updateClearButton();
        hideLoading();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Async callbacks check visible and skip UI updates while the activity is paused.
        visible = false;
        // Fade animations are used for the transition away from this screen.
        overridePendingTransition(R.animator.fadein, R.animator.fadeout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // Hides the icon only when no place fetch is outstanding. A fetch whose success arrived
        // while paused sets fetchCompleted without hiding the icon, so it is hidden here.
        if (fetchCompleted) {
            hideLoading();
        }
    }

    @Override
    protected void onStop() {
        // Keeps a scheduled search from running after the activity stops.
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
        }
        super.onStop();
    }

    /**
     * To add the listener to the list which will process the item selected by the user and will
     * redirect him to the map activity
     * A place already stored in the history database is used directly, otherwise its coordinates
     * are fetched and it is saved in the history database
     */
    AdapterView.OnItemClickListener predictionItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, final int position, long id) {
            LOG.logInfo("CLICK");
            // What to do if the user selects an item on the list
            // The user will be redirected to the activity Maps so that the location which was searched can be seen on the map
            if(collection != null && collection.size() > 0) {
                if(collection.size() <= position) {
                    IndexOutOfBoundsException ex = new IndexOutOfBoundsException("trying to access collection item that does not exists! when collection size "
                            + Brackets.wrapSquareBrackets(collection.size() + "")
                            + " is less than position clicked " + Brackets.wrapSquareBrackets(position + "")
                            + " | " + Brackets.wrapSquareBrackets("cannot have a size == to position! out of bounds."));

                    LOG.logThrowable(ex);
                    showError();
                    return;
                }

                final Intent placeSearched = new Intent(SuggestiveSearchActivity.this, MainMapsActivity.class);
                final String placeId = collection.get(position).getPlaceId();
                final String placeName = collection.get(position).getSubtitle();
                // A place id already in the database is returned with its stored coordinates,
                // without a network call.
                SavedPlace fromDB = PlacesTable.getPlaceById(placeId, dbHelper);
                if(fromDB != null) {
                    placeSearched.putExtra("PLACE_ID", fromDB.getPlaceId());
                    placeSearched.putExtra("PLACE_NAME", fromDB.getDescription());
                    placeSearched.putExtra("lng", fromDB.getLocation().getLongitude());
                    placeSearched.putExtra("lat", fromDB.getLocation().getLatitude());
                    setResult(RESULT_OK, placeSearched);
                    finish(); // finish activity
                    return;
                }

                // Snapshot of the rows at click time. Typing during the fetch can refill
                // suggestions, so the name sent to the map is read from this copy.
                final ArrayList<String> shownSuggestions = new ArrayList<>(suggestions);
                // fill the place with info on it
                showLoading();
                // fetchCompleted stays false until the fetch ends, so onResume leaves the
                // loading icon up while a fetch is still running.
                fetchCompleted = false;

                // place fields
                final List<Place.Field> placeFields = Arrays.asList(Place.Field.LAT_LNG);
                // Only the coordinates are requested.
                FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields).build();
                placesClient.fetchPlace(request)
                    .addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {
                        @Override
                        public void onSuccess(FetchPlaceResponse fetchPlaceResponse) {
                            // Set before the checks below, so onResume can hide the icon even when
                            // this result is skipped.
                            fetchCompleted = true;
                            if (!visible) {
                                LOG.logInfo("will not process getPlaceById result, activity not visible");
                                return;
                            }

                            if (isFinishing())
                                return;

                            hideLoading();

                            // The clicked position is checked against the snapshot, not the live
                            // list.
                            if (shownSuggestions.size() > 0 && shownSuggestions.size() > position) {
                                String placeSelected = shownSuggestions.get(position);
                                // coordinates of the selected place
                                LatLng location = fetchPlaceResponse.getPlace().getLatLng();
                                LOG.logLine("Latitude is " + location.latitude);
                                LOG.logLine("Longitude is " + location.longitude);
                                LOG.logLine("placeID is: " + placeId);
                                // Stored so a later click on the same prediction finds it without
                                // fetching. The in-memory history gains it only when the activity
                                // is created again.
                                PlacesTable.insertPlace(new SavedPlace.SavedPlaceBuilder().setPlaceId(placeId)
                                        .withDefaults()
                                        .setDescription(placeName)
                                        .setLocation(new Coordinate(location.latitude, location.longitude)).build(), dbHelper);
                                LOG.logLine("NEW PLACE! saving...");

                                // ###### LATITUDE AND LONGITUDE ###########
                                Intent placeSearched = new Intent(SuggestiveSearchActivity.this, MainMapsActivity.class);
                                // Unlike the stored-place path, no PLACE_ID extra is set, and the
                                // name comes from the snapshot.
                                placeSearched.putExtra("PLACE_NAME", placeSelected);
                                placeSearched.putExtra("lng", location.longitude);
                                placeSearched.putExtra("lat", location.latitude);
                                LOG.logLine("releasing place buffer");
                                setResult(RESULT_OK, placeSearched);
                                finish(); // finish activity
                                return;
                            }
                            ArrayIndexOutOfBoundsException e = new ArrayIndexOutOfBoundsException("trying to access a index that does not exist in the list to show at onResult - getPlaceById list size: "
                                    + Brackets.wrapSquareBrackets( shownSuggestions.size() + "") + " | clickPosition: " + Brackets.wrapSquareBrackets(position + ""));
                            LOG.logThrowable(e);
                            showError();
                        } // on success get place by id
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            LOG.logThrowable(e);
                            // A failed fetch ends the loading state and closes the activity with
                            // an error toast and a cancelled result.
                            fetchCompleted = true;
                            hideLoading();
                            showError();
                        }
                    });
            } else {
                IndexOutOfBoundsException ex = new IndexOutOfBoundsException("trying to access collection that is null or have a size of 0");
                LOG.logThrowable(ex);
                showError();
            }
        }
    };

}
