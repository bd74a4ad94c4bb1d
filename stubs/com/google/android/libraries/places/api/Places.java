// Stand-in for Google Places' Places: the client it makes answers from the small place list below
// (approximate coordinates) instead of the Places server. A prediction is a place whose name has a
// word starting with the query (case-insensitive); predictions are ordered by distance from the
// centre of the location bias and capped at 5, as the server sends at most 5. A place id is
// "place" plus the place's index in the list.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Places {
    private static final int MAX_PREDICTIONS = 5;
    /**
     * latitude,longitude,full name
     */
    private static final String[] PLACES = {
            "43.6532,-79.3832,Toronto, ON, Canada",
            "43.6453,-79.3806,Union Station, Toronto, ON, Canada",
            "43.6777,-79.6248,Toronto Pearson International Airport, Mississauga, ON, Canada",
            "45.4215,-75.6972,Ottawa, ON, Canada",
            "45.5019,-73.5674,Montreal, QC, Canada",
            "51.0447,-114.0719,Calgary, AB, Canada",
            "49.2827,-123.1207,Vancouver, BC, Canada",
            "49.8880,-119.4960,Kelowna, BC, Canada",
            "49.4928,-117.2948,Nelson, BC, Canada",
            "40.7128,-74.0060,New York, NY, USA",
            "40.7812,-73.9665,Central Park, New York, NY, USA",
            "41.8781,-87.6298,Chicago, IL, USA",
            "34.0522,-118.2437,Los Angeles, CA, USA",
            "37.7749,-122.4194,San Francisco, CA, USA",
            "47.6062,-122.3321,Seattle, WA, USA",
            "25.7617,-80.1918,Miami, FL, USA",
            "19.4326,-99.1332,Mexico City, CDMX, Mexico",
            "-12.0464,-77.0428,Lima, Peru",
            "-23.5505,-46.6333,São Paulo, SP, Brazil",
            "-22.9068,-43.1729,Rio de Janeiro, RJ, Brazil",
            "-34.6037,-58.3816,Buenos Aires, Argentina",
            "51.5074,-0.1278,London, UK",
            "51.4700,-0.4543,Heathrow Airport, London, UK",
            "48.8566,2.3522,Paris, France",
            "48.8584,2.2945,Eiffel Tower, Paris, France",
            "52.3676,4.9041,Amsterdam, Netherlands",
            "52.5200,13.4050,Berlin, Germany",
            "40.4168,-3.7038,Madrid, Spain",
            "41.9028,12.4964,Rome, Italy",
            "59.3293,18.0686,Stockholm, Sweden",
            "55.7558,37.6173,Moscow, Russia",
            "41.0082,28.9784,Istanbul, Turkey",
            "30.0444,31.2357,Cairo, Egypt",
            "6.5244,3.3792,Lagos, Nigeria",
            "-1.2921,36.8219,Nairobi, Kenya",
            "-33.9249,18.4241,Cape Town, South Africa",
            "25.2048,55.2708,Dubai, United Arab Emirates",
            "19.0760,72.8777,Mumbai, Maharashtra, India",
            "28.6139,77.2090,New Delhi, Delhi, India",
            "13.7563,100.5018,Bangkok, Thailand",
            "1.3521,103.8198,Singapore",
            "22.3193,114.1694,Hong Kong",
            "39.9042,116.4074,Beijing, China",
            "31.2304,121.4737,Shanghai, China",
            "37.5665,126.9780,Seoul, South Korea",
            "35.6762,139.6503,Tokyo, Japan",
            "-33.8688,151.2093,Sydney, NSW, Australia",
            "-33.8568,151.2153,Sydney Opera House, Sydney, NSW, Australia",
            "-37.8136,144.9631,Melbourne, VIC, Australia",
            "-36.8485,174.7633,Auckland, New Zealand",
    };

    private static boolean initialized = false;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) {
            throw new IllegalArgumentException("API Key must not be null or empty");
        }
        initialized = true;
    }

    public static PlacesClient createClient(Context context) {
        if (!initialized) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new ListPlacesClient();
    }

    private static String name(int index) {
        // Limit 3 keeps the commas inside the full name.
        return PLACES[index].split(",", 3)[2];
    }

    private static LatLng location(int index) {
        String[] parts = PLACES[index].split(",", 3);
        return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
    }

    private static final class ListPlacesClient implements PlacesClient {

        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
            String query = request.getQuery() == null ? "" : request.getQuery().trim();
            // Each match is {index in PLACES, start of the matched text, its end}.
            List<int[]> matches = new ArrayList<>();
            if (!query.isEmpty()) {
                // Matches only at a word start, ignoring case: "york" finds "New York", "ork"
                // finds nothing.
                Pattern wordStart = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(query),
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                for (int i = 0; i < PLACES.length; i++) {
                    Matcher matcher = wordStart.matcher(name(i));
                    // Only the first match in a name is kept and marked.
                    if (matcher.find()) {
                        matches.add(new int[]{i, matcher.start(), matcher.end()});
                    }
                }
            }
            RectangularBounds bias = request.getLocationBias();
            // Without a bias, predictions stay in list order.
            if (bias != null) {
                // Midpoint along the great circle from southwest to northeast.
                final LatLng centre = SphericalUtil.interpolate(bias.getSouthwest(), bias.getNortheast(), 0.5);
                Collections.sort(matches, new Comparator<int[]>() {
                    @Override
                    public int compare(int[] a, int[] b) {
                        return Double.compare(SphericalUtil.computeDistanceBetween(centre, location(a[0])),
                                SphericalUtil.computeDistanceBetween(centre, location(b[0])));
                    }
                });
            }
            List<AutocompletePrediction> predictions = new ArrayList<>();
            for (int[] match : matches.subList(0, Math.min(MAX_PREDICTIONS, matches.size()))) {
                predictions.add(new AutocompletePrediction("place" + match[0], name(match[0]), match[1], match[2]));
            }
            return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(predictions));
        }

        @Override
        public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
            String placeId = request.getPlaceId();
            // A malformed or out-of-range id gives a failed task; the real client fails with an
            // ApiException.
            int index = placeId != null && placeId.matches("place\\d{1,4}") ? Integer.parseInt(placeId.substring(5)) : -1;
            if (index < 0 || index >= PLACES.length) {
                return Tasks.forException(new IllegalArgumentException("No place with id " + placeId));
            }
            LatLng latLng = request.getPlaceFields().contains(Place.Field.LAT_LNG) ? location(index) : null;
            return Tasks.forResult(FetchPlaceResponse.newInstance(new Place(latLng)));
        }
    }
}
