/*
 * Drives a search box that suggests places. Each text change is cleaned, then matched by
 * case-insensitive prefix against places saved in the local database, then against suggestions
 * from earlier Google Places autocomplete calls; only when both miss is an autocomplete request
 * scheduled after an 800 ms pause. Matches become rows in a result container, and a
 * row-to-suggestion map lets a tap be resolved; a tapped suggestion without a coordinate is looked
 * up in the places table, else fetched from Places and stored. The searchSource field records
 * which path ran last, so late network responses and failures touch the views only while a Google
 * search is still the active one. The owner supplies a SearchCallback, attaches getTextWatcher to
 * its field, and calls loadDatabasePlaces to fill the saved list.
 */
package com.jalleria.alarm_me.model.custom_view.custom_normal_views.suggestive_view;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.PlacesTable;
import com.jalleria.alarm_me.geo.CountryDetector;
import com.jalleria.alarm_me.model.Coordinate;
import com.jalleria.alarm_me.model.LocationBias;
import com.jalleria.alarm_me.model.SavedPlace;
import com.jalleria.alarm_me.util.IsoCodeLatLngReader;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.NetworkUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.jalleria.alarm_me.util.Brackets.wrapSquareBrackets;

class SuggestiveSearchPresenter {
    private final static Logger logger = new Logger(SuggestiveSearchPresenter.class);
    /**
     * Maps each inflated result row to the suggestion it shows, so the shared click listener can
     * find it; cleared together with the rows in resetViews.
     */
    private final Map<View, Suggestion> resultViews = new HashMap<>();
    /**
     * Every suggestion received from autocomplete, kept for the session so later inputs can be
     * prefix-matched against them without a network call.
     */
    private final Set<Suggestion> cachedResults = new HashSet<>();
    private final SearchTextWatcher textWatcher = new SearchTextWatcher();
    /**
     * In-memory copy of the places table used for prefix search; filled by loadDatabasePlaces and
     * extended when a fetched place is stored.
     */
    private final List<SavedPlace> savedPlaces = new ArrayList<>();
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the presenter, and that thread must have one.
     */
    private final Handler handler = new Handler();
    private final PlacesClient placesClient;
    private final SearchCallback callback;
    private final AlarmsDbHelper database;
    /**
     * Which search path ran last; handleGoogleResults and the failure listener act only while it
     * is GOOGLING, so a newer keystroke that starts a local search makes an in-flight response be
     * ignored.
     */
    private SearchSource searchSource = null;
    /**
     * Autocomplete results keyed by the exact query text, so repeating a query shows stored
     * results instead of calling the network.
     */
    private Map<String, List<Suggestion>> googleResultCache = new HashMap<>();
    /**
     * Queries sent but not yet answered, in send order; each success or failure removes the head,
     * pairing a response with the oldest outstanding query.
     */
    private List<String> pendingQueries = new ArrayList<>();
    /**
     * The delayed Google search for the latest input, kept so the next keystroke or
     * cancelPendingSearch can remove it from the handler.
     */
    private Runnable pendingSearch;
    /**
     * Centre for the autocomplete bias, kept across searches so defaultLocation runs only while no
     * bias type is stored and none has been set yet.
     */
    private LatLng biasLocation;
    private final View scrollView;
    private View topPadding;
    private View loadingIndicator;
    private ViewGroup resultContainer;
    private final View.OnClickListener resultClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            SuggestiveSearchPresenter.this.onResultSelected(resultViews.get(v));
        }
    };

    /**
     * Initialises the Places SDK with the key string resource and creates the client before any
     * search can run; the view must contain the scroll view, padding, loading indicator and result
     * container ids, which all start hidden and empty.
     */
    public SuggestiveSearchPresenter(AlarmsDbHelper database, View view, SearchCallback callback) {
        Places.initialize(view.getContext(), view.getContext().getString(R.string.google_maps_key));

        // Create a new Places client instance.
        placesClient = Places.createClient(view.getContext());
        this.callback = callback;
        this.database = database;
        scrollView = view.findViewById(R.id.suggestiveScrollView);
        topPadding = view.findViewById(R.id.toggleTopPadding);
        topPadding.setVisibility(View.GONE);
        loadingIndicator = view.findViewById(R.id.loading_indicator);
        loadingIndicator.setVisibility(View.GONE);
        resultContainer = view.findViewById(R.id.searchResultContainer);
        resultContainer.removeAllViews();

    }

    /**
     * Already located suggestions go straight to the callback. Otherwise the place id
     * is looked up in the places table first, and the network is only asked on a miss.
     */
    private void onResultSelected(final Suggestion suggestion){
        logger.logLine("on suggestive result selected: " + suggestion.getSubtitle() + " id:" + wrapSquareBrackets(suggestion.getPlaceId()));
        // Hides and empties the list before acting, so the rows and their map entries are gone
        // whichever branch follows.
        resetViews();
        if(suggestion == null){
            logger.logThrowable(new IllegalStateException("Got a null result suggestive result"));
        }else if (suggestion instanceof LocatedSuggestion){
            callback.onLocationSelected((LocatedSuggestion) suggestion);
        }else {
            SavedPlace location = PlacesTable.getPlaceById(suggestion.getPlaceId(), database);
            if(location != null){
                logger.logInfo("Got place info from cache...");
                callback.onLocationSelected(new LocatedSuggestion(suggestion, location.getLocation()));
            }else {
                // Only the network branch reports a started search; the located and table-hit
                // branches answer the callback at once.
                callback.onSearchStarted();
                // Only the coordinate is requested, since that is all the saved place needs.
                List<Place.Field> placeFields = Arrays.asList(Place.Field.LAT_LNG);
                FetchPlaceRequest request = FetchPlaceRequest.builder(suggestion.getPlaceId(), placeFields).build();
                // The listeners run later; on failure only a toast is shown and the callback
                // receives no location.
                placesClient.fetchPlace(request).addOnSuccessListener(new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object response) {

                        Place place = ((FetchPlaceResponse) response).getPlace();
                        LatLng position = place.getLatLng();

                        logger.logInfo("Latitude is " + position.latitude);
                        logger.logInfo("Longitude is " + position.longitude);
                        logger.logInfo("placeID is: " + suggestion.getPlaceId());

                        Coordinate coordinate = new Coordinate(position.latitude, position.longitude);
                        SavedPlace savedPlace = new SavedPlace.SavedPlaceBuilder()
                                .setPlaceId(suggestion.getPlaceId())
                                .setDescription(suggestion.getSubtitle())
                                .setLocation(coordinate)
                                .withDefaults()
                                .build();
                        // Stores the fetched coordinate under the place id so the same selection
                        // is served from the table next time, and adds it to savedPlaces so prefix
                        // search finds it without reloading.
                        PlacesTable.insertPlace(savedPlace, database);
                        savedPlaces.add(savedPlace);
                        callback.onLocationSelected(new LocatedSuggestion(suggestion, savedPlace.getLocation()));
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        logger.logThrowable(exception);
                        Toast.makeText(scrollView.getContext(), R.string.something_went_wrong_general, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    public TextWatcher getTextWatcher() {
        return textWatcher;
    }

    /**
     * Shows the padding and spinner inside the scroll view while the list itself stays hidden,
     * covering the wait before and during a Google request.
     */
    private void showLoading() {
        scrollView.setVisibility(View.VISIBLE);
        topPadding.setVisibility(View.VISIBLE);
        loadingIndicator.setVisibility(View.VISIBLE);
        resultContainer.setVisibility(View.GONE);
    }

    /**
     * Runs the same pipeline as a text change, for input that does not arrive through the watcher.
     */
    public void onUserInput(String s) {
        handleInput(s);
    }

    /**
     * Hides everything but, unlike resetViews, keeps the inflated rows and their map entries.
     */
    public void hideSuggestions() {
        scrollView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.GONE);
        resultContainer.setVisibility(View.GONE);
        topPadding.setVisibility(View.GONE);
    }

    /**
     * Replaces the in-memory list with every row of the places table; until this is called,
     * database search sees only places fetched in this session.
     */
    public void loadDatabasePlaces(){
        savedPlaces.clear();
        savedPlaces.addAll(PlacesTable.getAllPlaces(database));
    }

    /**
     * Removes the scheduled Google search if one is waiting; a request already sent is not
     * affected.
     */
    public void cancelPendingSearch(){
        if(pendingSearch != null){
            handler.removeCallbacks(pendingSearch);
        }
    }

    /**
     * An empty list leaves the views hidden and only shows a no-results toast.
     */
    private void showResults(List<Suggestion> results) {
        resetViews();
        if(results.isEmpty()){
            Toast.makeText(scrollView.getContext(),R.string.no_results, Toast.LENGTH_SHORT).show();
        }else {

            scrollView.setVisibility(View.VISIBLE);
            topPadding.setVisibility(View.VISIBLE);
            resultContainer.setVisibility(View.VISIBLE);

            for(Suggestion result : results){
                // Inflated without a parent, then added to the container below.
                View view = LayoutInflater.from(scrollView.getContext()).inflate(R.layout.suggestive_search_result_item, null);
                ((TextView) view.findViewById(R.id.text)).setText(result.getSubtitle());
                // Hides the bottom divider on the last row only; with three results, indexes 0 and
                // 1 keep it and index 2, where 2 + 1 == 3, loses it.
                if(results.indexOf(result) + 1 == results.size()){
                    view.findViewById(R.id.bottomDivider).setVisibility(View.GONE);
                }
                view.setOnClickListener(resultClickListener);
                resultViews.put(view, result);
                resultContainer.addView(view);
            }
        }
    }

    private void resetViews(){
        logger.logInfo("resetting suggestive views to hide");
        scrollView.setVisibility(View.GONE);
        topPadding.setVisibility(View.GONE);
        resultContainer.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.GONE);
        resultContainer.removeAllViews();
        resultViews.clear();
    }

    /**
     * Sets FROM_CACHE before matching, so even a miss marks Google results as unwanted until
     * searchGoogle sets GOOGLING again; empty input never matches here.
     */
    private boolean searchCache(String input) {
        logger.logInfo("Checking cache with input: " + input);
        searchSource = SearchSource.FROM_CACHE;
        if(input.isEmpty()){
            logger.logInfo("Did not find anything from cache");
            return false;
        }
        // Trimmed because handleInput keeps one trailing space: "park " is matched as "park", so
        // "Parking" still matches, whereas the untrimmed prefix "park " would compare against
        // "Parki" and fail.
        final String trimmedInput = input.trim();
        logger.logLine("new cleaned user input: " + trimmedInput);
        List<Suggestion> results = new ArrayList<>();
        for (Suggestion suggestion : cachedResults){
            if(matchesPrefix(suggestion.getSubtitle(), trimmedInput)){
                logger.logInfo("Found match partial match: " + suggestion.getSubtitle());
                results.add(suggestion);
            }
        }
        if(results.isEmpty()){
            logger.logInfo("Did not find anything from cache");
            return false;
        }else {
            logger.logInfo("Got some from cached history!");
            showResults(results);
            return true;
        }
    }

    /**
     * Returns true whenever the list was shown; empty input always counts as shown, listing every
     * saved place as a located suggestion even when there are none, so cache and Google are never
     * tried for empty input.
     */
    private boolean searchDatabase(String input){
        logger.logInfo("Searching DB for..." + input);
        searchSource = SearchSource.FROM_DB;

        logger.logInfo("beginning trying to filter with input: " + input);
        List<Suggestion> results = new ArrayList<>();
        if(input.isEmpty()){
            for (SavedPlace location : savedPlaces) {
                results.add(new LocatedSuggestion(new Suggestion(location.getPlaceId(), location.getDescription()),location.getLocation()));
            }
            logger.logInfo("No filter, showing everything from database");
            showResults(results);
            return true;
        }else {
            for (SavedPlace location : savedPlaces) {
                // Uses the untrimmed input, so a kept trailing space must match too: "park "
                // matches "Park Street" but not "Parkside".
                if(matchesPrefix(location.getDescription(), input)){
                    logger.logInfo("Found match partial match: " + location.getDescription());
                    results.add(new LocatedSuggestion(new Suggestion(location.getPlaceId(), location.getDescription()),location.getLocation()));
                }
            }
        }
        if(results.isEmpty()){
            logger.logInfo("Did not find anything from database");
            return false;
        }else {
            logger.logInfo("Found some from the database");
            showResults(results);
            return true;
        }
    }

    /**
     * Case-insensitive prefix test; data shorter than the input never matches, which also keeps
     * substring in range. Example: data "Ottawa" with input "ott" compares "Ott" to "ott" and
     * matches.
     */
    private boolean matchesPrefix(String data, String userInput) {
        if(data.length() < userInput.length()){
            logger.logInfo("comparing data is less than user input length");
            return false;
        }
        String toBeEvaluated = data.substring(0, userInput.length());
        return toBeEvaluated.equalsIgnoreCase(userInput);
    }

    /**
     * Drops leading whitespace of any kind and collapses a run of trailing spaces to one,
     * returning the input unchanged when nothing needs removing. Example: "  ab  " gives start 2
     * and end 5, so "ab "; feeding "ab " back returns it as is, which ends the cleaning round
     * trip.
     */
    private String trimInput(String input) {
        int start = 0;
        int end = input.length();

        while (start < input.length()){
            if(!Character.isWhitespace(input.charAt(start))){
                break;
            }
            start ++;
        }
        boolean wasLastChanged = false;
        //if only one character, the character will get deleted
        if(start < end - 1){

            if(input.length() > 2){
                // drop trailing spaces but keep a single one
                int index = input.length() - 1;
                // Only ' ' counts here, not other whitespace; the first trailing space is passed
                // without moving end and each further one moves end back by one, so in "abc   "
                // end goes from 6 to 4, leaving "abc ".
                while (index > 0){
                    if(input.charAt(index) != ' '){
                        break;
                    }
                    if(wasLastChanged){
                        end --;
                    }
                    index --;
                    wasLastChanged = true;
                }
            }

        }
        return input.substring(start, end);
    }

    /**
     * Chooses a bias square: a stored bias gives its point with a 50 m half-side, or 250 m when
     * that bias is only a GUESS; with no stored bias the kept or default location is used at 250
     * m.
     */
    private void searchGoogle(final String input){
        double radius;
        LocationBias.loadLastLocation(scrollView.getContext());
        if(LocationBias.getLastType() != null){

            biasLocation = LocationBias.getLastLatLng();
            if(LocationBias.getLastType() != LocationBias.BiasType.GUESS){

                radius = 50;
            }else {
                radius = 250;
            }
        }else {
            if(biasLocation == null){

                biasLocation = defaultLocation();
            }
            radius = 250;
        }

        // Looked up with the exact text the timer captured, before any network use.
        List<Suggestion> results = googleResultCache.get(input);
        searchSource = SearchSource.FROM_GOOGLE_CACHE;
        if(results != null) {

            logger.logInfo("There are results from google result cache");
            showResults(results);
            return;
        }

        searchSource = SearchSource.GOOGLING;
        // Queued before the request so the listener that fires can pop it.
        pendingQueries.add(input);
        logger.logInfo("Googling input " + wrapSquareBrackets(input) + "....");
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(createBounds(biasLocation, radius))
                .setQuery(input)
                .build();

        placesClient.findAutocompletePredictions(request).addOnSuccessListener(new OnSuccessListener() {
            @Override
            public void onSuccess(Object response) {
                logger.logInfo("Success search");
                // Takes the oldest pending query as the one this response answers.
                String queryInput = pendingQueries.get(0);
                pendingQueries.remove(0);
                handleGoogleResults(queryInput, (FindAutocompletePredictionsResponse) response);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                logger.logInfo("Failed Search result");
                // Removes the head even on failure so later responses stay paired with their own
                // queries.
                pendingQueries.remove(0);
                logger.logThrowable(e);
                // Ends the loading state, unless a database or cache hit has taken over.
                if(searchSource == SearchSource.GOOGLING){
                    resetViews();
                    Toast.makeText(scrollView.getContext(), R.string.something_went_wrong_general, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Looks up a point for the detected country code in the raw country resource, falls back to
     * the fixed coordinate below, and saves the result through LocationBias with type GUESS.
     */
    private LatLng defaultLocation(){
        LatLng toReturn;
        InputStream inputStream = scrollView.getContext().getResources().openRawResource(R.raw.country);

        IsoCodeLatLngReader reader = new IsoCodeLatLngReader(inputStream);
        String countryCode = CountryDetector.getCountryCode(scrollView.getContext());
        toReturn = reader.findLatLng(countryCode);

        //if the country can't be determined, default to Canada
        if(toReturn == null){
            toReturn = new LatLng(49.202345, -118.850098);
        }

        LocationBias.saveLocation(scrollView.getContext(), toReturn, LocationBias.BiasType.GUESS);
        return toReturn;
    }

    /**
     * Input that cleaning would change is not searched; the cleaned text goes to onInputCleaned,
     * and searching happens only for input that passes cleaning unchanged.
     */
    private void handleInput(String input){
        logger.logInfo("Handling user input: " + input);
        String cleanedInput = trimInput(input);
        //input needs cleaning, hand the cleaned text back to the callback
        if(cleanedInput.length() != input.length()){
            logger.logInfo("cleaning user input....");
            callback.onInputCleaned(cleanedInput);
            return;
        }

        callback.onSearchCleared();
        // With no connection nothing is searched, not even the saved places.
        if(!NetworkUtils.isNetworkConnected(scrollView.getContext())){
            Toast.makeText(scrollView.getContext(), R.string.no_connection_no_search, Toast.LENGTH_SHORT).show();
            return;
        }

        cancelPendingSearch();
        // Database, then session cache, then Google: each later stage runs only when the earlier
        // ones showed nothing.
        boolean didSearchDb = searchDatabase(input);
        if(!didSearchDb){
            if(!searchCache(input)){
                // Shows the spinner at once while the Google search waits; each keystroke replaces
                // the runnable, so only input left unchanged for 800 ms reaches the network.
                showLoading();
                if(pendingSearch != null){
                    logger.logInfo("Removing last scheduled delay for next search");
                    handler.removeCallbacks(pendingSearch);
                }
                pendingSearch = new Runnable() {
                    @Override
                    public void run() {
                        logger.logInfo("Been more than 800 millisecond since last button pressed...searching now..");
                        searchGoogle(input);
                    }
                };
                handler.postDelayed(pendingSearch, 800);

            }
        }
    }

    /**
     * Every prediction is stored, in the prefix cache and under the query text, before display is
     * decided, so results for text the user has moved past still serve later inputs.
     */
    private void handleGoogleResults(String textQueried, FindAutocompletePredictionsResponse findAutocompletePredictionsResponse){
        if(searchSource != SearchSource.GOOGLING){
            logger.logLine("Not processing google results as we are not using that anymore");
            return;
        }

        List<Suggestion> results = new ArrayList<>();

        for (AutocompletePrediction prediction : findAutocompletePredictionsResponse.getAutocompletePredictions()) {
            // Get the details of this prediction and copy it into a new List.
            final String title = prediction.getFullText(null).toString();
            Suggestion result = new Suggestion(prediction.getPlaceId(), title);
            results.add(result);
            cachedResults.add(result);
        }
        googleResultCache.put(textQueried, results);

        //check if text queried contains what the user currently has typed, if so
        //then display results, otherwise just store result in cache
        if(textQueried.toLowerCase().contains(callback.currentInput().toLowerCase())){
            showResults(results);
        }else {
            logger.logInfo("User input of " + wrapSquareBrackets(callback.currentInput().toLowerCase()) + " does not equal searched text of " + wrapSquareBrackets(textQueried));
        }


    }

    /**
     * Builds a square of side 2 × halfSideMeters around center by offsetting halfSideMeters × √2
     * toward the south-west (225°) and north-east (45°) corners; 50 m gives about 70.7 m per
     * corner and a 100 m square, and 250 m gives about 353.6 m and a 500 m square.
     */
    private RectangularBounds createBounds(LatLng center, double halfSideMeters) {
        final double distanceFromCenterToCorner = halfSideMeters * Math.sqrt(2.0);
        final LatLng southwestCorner =
                SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 225.0);
        final LatLng northeastCorner =
                SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 45.0);
        return RectangularBounds.newInstance(southwestCorner, northeastCorner);
    }

    /**
     * Hooks the presenter calls: onSearchStarted before a place fetch, onLocationSelected with a
     * suggestion that has a coordinate, onInputCleaned with text to put back, currentInput to
     * decide whether late Google results are still relevant, and onSearchCleared before each
     * accepted search.
     */
    public interface SearchCallback extends OnLocationSelectedListener {
        void onSearchStarted();
        @Override
        void onLocationSelected(LocatedSuggestion suggestion);
        void onInputCleaned(String newInput);
        String currentInput();
        void onSearchCleared();
    }

    /**
     * Only onTextChanged acts, sending each change through handleInput; the other two callbacks
     * are empty.
     */
    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }


        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            logger.logInfo("On text changed: " + wrapSquareBrackets(s.toString()));
            handleInput(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * FROM_GOOGLE_CACHE is set on entering searchGoogle and replaced by GOOGLING only when a
     * request is actually sent.
     */
    private enum SearchSource{
        GOOGLING, FROM_GOOGLE_CACHE, FROM_CACHE, FROM_DB
    }
}
