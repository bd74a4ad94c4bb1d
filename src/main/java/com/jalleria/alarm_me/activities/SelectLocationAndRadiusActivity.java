/*
 * A screen where the user picks one location, by tapping the map or choosing a search suggestion,
 * and sets a radius around it, then returns both to the caller. Map taps, search picks and the
 * distance chooser all write into the single SelectionState and then call updateMarker.
 * updateMarker slides the distance sheet in and fits the camera to the circle, or hides the sheet
 * while no coordinate is set. The launching Intent is read only once the map reports it is
 * initialized, after the map padding has been set. Done returns the state with RESULT_OK; back
 * returns RESULT_CANCELED with no data.
 */
package com.jalleria.alarm_me.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.maptype.MapTypeController;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.model.Coordinate;
import com.jalleria.alarm_me.model.Distance;
import com.jalleria.alarm_me.model.OnceRunnable;
import com.jalleria.alarm_me.model.alarm.NamedLocation;
import com.jalleria.alarm_me.model.custom_view.custom_coordinator_views.DistanceChooserWithButtonView;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.MapAlarmMeView;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.suggestive_view.LocatedSuggestion;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.suggestive_view.OnLocationSelectedListener;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.suggestive_view.SuggestiveSearchBarView;
import com.jalleria.alarm_me.util.DimensionUtils;
import com.jalleria.alarm_me.geo.RadiusLocation;
import com.jalleria.alarm_me.util.message.ShowHideAnimator;

/**
 * Lets the user select a location on the map or through the search bar and adjust the radius around it.
 * The previous selection is read from the launching Intent's "LRILL" (location) and "LRIDUI" (distance) extras.
 * <p>
 * When the user is done, a new Intent with the result is returned under the same keys.
 */

public class SelectLocationAndRadiusActivity extends AppCompatActivity {
    private final static String LRILL = "LRILL";
    private final static String LRIDUI = "LRIDUI";
    private SuggestiveSearchBarView searchBar;
    private DistanceChooserWithButtonView distanceChooser;
    private MapAlarmMeView mapView;
    private BottomSheetBehavior bottomSheet;
    private ShowHideAnimator heightAnimator;
    private MapTypeController mapController;

    /**
     * Pixel paddings, computed once in onCreate, for the map's left, top and right edges; the
     * bottom padding always comes from the sheet's current peek height.
     */
    private int mapPaddingTop;
    private int mapPadding;


    /**
     * Shared by the map listener, the search bar and the distance chooser; whatever it holds when
     * done is pressed becomes the result.
     */
    private final SelectionState selection = new SelectionState();

    /*
     *  ===========================================================================================
     *      Android Lifecycle.
     *  ===========================================================================================
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_location_and_radius);

        // Top map padding, 125 dp; on a 3.0 density screen that is 375 px.
        this.mapPaddingTop = (int) DimensionUtils.dpToPx(this, 125);
        // 8 dp side padding; on a 3.0 density screen that is 24 px.
        this.mapPadding = (int) DimensionUtils.dpToPx(this, 8);

        // The controller reaches the map only through MapViewProvider, which returns the mapView
        // field; applyToMap runs in onResume, after mapView has been built below.
        this.mapController = new MapTypeController(new AlarmsDbHelper(this), new MapViewProvider());

        this.mapView = new MapAlarmMeView.Builder()
                .setAllowUserInteraction(true)
                .build(this, R.id.alarmMeMapView, new MapListener());

        this.searchBar = SuggestiveSearchBarView.findInActivity(R.id.suggestiveSearchBar, this);
        {
            searchBar.setOnLocationSelected(new OnLocationSelectedListener() {
                @Override
                public void onLocationSelected(LocatedSuggestion item) {
                    // A search pick stores the suggestion's subtitle as the name; a map tap clears
                    // the name instead.
                    selection.location.setName(item.getSubtitle()).setCoordinate(item.getLocation());
                    updateMarker();
                }
            });

            searchBar.setAllowSuggestiveToBeMinimized(false);
            searchBar.expandSuggestions();
        }

        this.distanceChooser = (DistanceChooserWithButtonView) findViewById(R.id.distanceChooserWithButtonView);
        distanceChooser.setListner(new DistanceChooserWithButtonView.Listener() {
            @Override
            public void onDistanceChanged(Distance distance) {
                // Copies into the shared builder instead of keeping the chooser's object, so later
                // changes the chooser makes do not alias the selection.
                selection.radius.copyFrom(distance);
                updateMarker();
            }

            @Override
            public void onDone() {
                // toIntent builds both extras from the builders at this moment, so the result
                // reflects the last tap or search pick and the last radius.
                setResult(Activity.RESULT_OK, selection.toIntent());
                finish();
            }

            @Override
            public void onBack() {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // The behavior's peek height is the value SheetHeightController animates, and
        // updateMapPadding uses it as the map's bottom padding.
        this.bottomSheet = BottomSheetBehavior.from(distanceChooser);

        // The sheet height is only known once the view has been laid out.
        distanceChooser.post(new OnceRunnable() {
            @Override
            public void execute() {
                // The animator moves the peek height between the chooser's measured height and 0;
                // hideImmediately starts the sheet collapsed, so it appears only after a
                // coordinate is chosen.
                SelectLocationAndRadiusActivity.this.heightAnimator = new ShowHideAnimator(
                        new SheetHeightController(),
                        SelectLocationAndRadiusActivity.this.distanceChooser.getMeasuredHeight(),
                        0.0F
                );

                SelectLocationAndRadiusActivity.this.heightAnimator.hideImmediately();
            }
        });
    }

    /**
     * Called from onMapInitialized, so both camera updates target a ready map.
     */
    private void loadFromIntent() {
        if (getIntent() == null) return;

        selection.fromIntent(getIntent());

        this.distanceChooser.setDistanceItem(selection.radius);
        searchBar.setText(selection.location.getName());

        // The stored selection is shown at once, without animation; later changes go through
        // updateMarker, which animates.
        this.mapView.handleCameraUpdate(new RadiusLocation(
                selection.location.getCoordinate().toLatLng(),
                selection.radius.getInKilometers(),
                MapAlarmMeView.CameraAnimation.NO_ANIMATION,
                getResources().getDimensionPixelOffset(R.dimen.destination_marker_circle_padding)
        ));

        updateMarker();
    }

    /**
     * With a coordinate, the sheet is shown first and the camera moves afterward. Each peek-height
     * step has already reset the map padding by then, so the circle is fitted above the open
     * sheet. Without a coordinate, the sheet is only hidden and the camera stays put.
     */
    private void updateMarker() {
        if (selection.location.getCoordinate() != null) {
            heightAnimator.showThen(new Runnable() {
                @Override
                public void run() {
                    mapView.handleCameraUpdate(new RadiusLocation(
                            selection.location.getCoordinate().toLatLng(),
                            selection.radius.getInKilometers(),
                            MapAlarmMeView.CameraAnimation.ANIMATE,
                            getResources().getDimensionPixelOffset(R.dimen.destination_marker_circle_padding)
                    ));
                }
            });
        } else {
            heightAnimator.hide();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so the listener is active only while the
        // screen is in the foreground.
        mapView.registerLightListener();

        // Saved places are reloaded on each resume; onStop cancels a search not yet sent.
        searchBar.loadSavedPlaces();
        mapController.applyToMap();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mapView.unregisterLightListener();
    }

    @Override
    protected void onStop() {
        super.onStop();

        searchBar.cancelPendingSearch();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // When handleBack returns true, the search bar has used the press and the activity stays
        // open.
        if (searchBar.handleBack()) {
            return;
        }

        super.onBackPressed();
    }

    /**
     * The bottom padding follows the sheet: a peek height of 0 gives 0, and the full measured
     * height keeps map content clear of the sheet. The method does nothing until the map exists.
     */
    private void updateMapPadding() {
        if (mapView.getMap() == null) return;

        mapView.getMap().setPadding(mapPadding, mapPaddingTop, mapPadding, bottomSheet.getPeekHeight());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to the search bar before normal dispatch; the dispatch result is
        // returned unchanged.
        searchBar.dismissKeyboardOnTouch(ev);

        return super.dispatchTouchEvent(ev);
    }


    /*
     *   =========================================================================================
     *       ================================== INNER CLASSES =============================
     *   =========================================================================================
     */

    private class MapListener implements MapAlarmMeView.MapChangeStateListener {
        @Override
        public void onMapAttached(com.google.android.gms.maps.GoogleMap map) {

        }

        @Override
        public void onMapDetached(com.google.android.gms.maps.GoogleMap map) {

        }

        @Override
        public void onMapInitialized(com.google.android.gms.maps.GoogleMap map) {
            // The padding is set before loadFromIntent so that the first camera fit already leaves
            // room for it.
            SelectLocationAndRadiusActivity.this.updateMapPadding();
            loadFromIntent();
        }

        @Override
        public void onMapPrepared(com.google.android.gms.maps.GoogleMap map) {

        }

        @Override
        public void onMarkerSelected(int id) {

        }

        @Override
        public void onMapClick(LatLng position) {
            // A tapped point has no name, so the name is cleared; the stored coordinate wraps the
            // tapped LatLng.
            SelectLocationAndRadiusActivity.this.selection.location.setName(null).setCoordinate(new Coordinate(position));
            updateMarker();
        }

        @Override
        public void onMapLongPress() {

        }
    }

    private class MapViewProvider extends MapTypeController.MapHost {
        @Override
        public MapAlarmMeView getMapView() {
            return mapView;
        }
    }

    /**
     * Connects the animator to the bottom sheet: each animation step truncates the value to whole
     * pixels for the peek height, then re-pads the map.
     */
    private class SheetHeightController implements ShowHideAnimator.ShowHideTarget {
        @Override
        public float getValue() {
            return bottomSheet.getPeekHeight();
        }

        @Override
        public void setValue(float value) {
            bottomSheet.setPeekHeight((int) value);
            updateMapPadding();
        }

        @Override
        public Class getLogTag() {
            return SheetHeightController.class;
        }
    }

    /**
     * Holds the selection as two mutable builders; it is only turned into immutable values when
     * the result Intent is built.
     */
    public class SelectionState {
        private NamedLocation.NamedLocationBuilder location = new NamedLocation.NamedLocationBuilder();
        private Distance.DistanceBuilder radius = Distance.newBuilder();

        private Intent toIntent() {
            Intent intent = new Intent();
            intent.putExtra(LRILL, location.build());
            intent.putExtra(LRIDUI, radius.build());

            return intent;
        }

        private void fromIntent(Intent intent) {
            // The extras are cast to NamedLocation and Distance; an extra of any other type throws
            // ClassCastException here.
            this.location.copyFrom((NamedLocation) intent.getSerializableExtra(LRILL));
            this.radius.copyFrom((Distance) intent.getSerializableExtra(LRIDUI));
        }
    }
}
