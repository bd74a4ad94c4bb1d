/*
 * Wraps a Google map fragment in a custom view that shows the user's current position, one movable
 * pick marker, and a set of alarm markers keyed by alarm id, each drawn as a marker plus a dashed
 * radius circle. init must run first: it finds the fragment, requests the map asynchronously, and
 * wires click, load and style callbacks. Work requested before the map exists or has loaded is
 * parked in the pending pointer, camera update and action fields and replayed from onMapReady or
 * onMapLoaded. The map style follows the shared light sensor: night style while dark, the user's
 * chosen style while light. Marker and circle clicks are matched back to alarm ids and reported
 * through MapChangeStateListener.
 */
package com.jalleria.alarm_me.model.custom_view.custom_normal_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.maps.android.SphericalUtil;
import com.jalleria.alarm_me.AppStyleables;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.custom_application.AlarmMeApplication;
import com.jalleria.alarm_me.custom_application.light.LightSensorManager;
import com.jalleria.alarm_me.custom_application.listener.LightListener;
import com.jalleria.alarm_me.model.LocationBias;
import com.jalleria.alarm_me.model.OnceRunnable;
import com.jalleria.alarm_me.model.SparseList;
import com.jalleria.alarm_me.model.map.MapOverlays;
import com.jalleria.alarm_me.util.DimensionUtils;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.geo.AlarmLocation;
import com.jalleria.alarm_me.geo.LocatedItem;
import com.jalleria.alarm_me.geo.MapStyle;
import com.jalleria.alarm_me.geo.RadiusLocation;
import com.jalleria.alarm_me.geo.ZoomLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapAlarmMeView extends BaseCustomView implements LightListener {

    private final static Logger LOG = new Logger(MapAlarmMeView.class);

    /**
     * True once onLightOff has loaded the night style; applyMapType resets it so the next dark
     * period loads the night style again instead of skipping it.
     */
    private boolean nightModeApplied = false;
    /**
     * Set at the end of onMapReady, after the first style pass, so that first applyMapType call
     * always loads its style even if currentMapStyle already matches.
     */
    private boolean mapReady = false;
    private boolean allowUserInteraction;
    private MapStyle mapType;

    private LightSensorManager lightSensorManager;
    private GoogleMap map;
    private MapChangeStateListener listener;
    /**
     * Set by the map-loaded callback; until then camera animations are parked in
     * pendingCameraUpdate and runWhenMapLoaded parks its action.
     */
    private boolean mapLoaded = false;
    /**
     * Only one parked action is held; a second runWhenMapLoaded before load replaces the first.
     */
    private OnceRunnable pendingAction;
    private CameraUpdate pendingCameraUpdate;
    private Marker currentLocationMarker;
    /**
     * A pointer requested while map was null; onMapReady posts a runnable that shows it once the
     * fragment view is laid out.
     */
    private LocatedItem pendingPointer = null;
    /**
     * Style last loaded by applyMapType, used to skip reloading the same raw style; onLightOff
     * sets it to null so the next applyMapType reloads.
     */
    private MapStyle currentMapStyle = null;
    /**
     * Alarm overlays keyed by alarm id; click handlers scan this list to turn a clicked marker or
     * circle back into its id.
     */
    private SparseList<MapOverlays> markers = new SparseList<MapOverlays>();

    /**
     * The single pick marker and circle placed by showMarkerAt; it is moved on later picks and is
     * kept out of markers.
     */
    private MapOverlays selectedMarkerPair;
    private View loadingView;
    private View loadingPanel;
    private int boundsPaddingPx;
    private int markerPaddingPx;

    public MapAlarmMeView(Context context) {
        super(context);
    }

    public MapAlarmMeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapAlarmMeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Does nothing until the map exists; onMapReady calls it again so a flag set earlier still
     * takes effect.
     */
    private void updateInteractionSettings() {
        if (map == null) {
            return;
        }
        UiSettings settings = map.getUiSettings();
        settings.setAllGesturesEnabled(allowUserInteraction);
    }

    public void setAllowUserToInteractWithMap(boolean allowUser) {
        allowUserInteraction = allowUser;
        updateInteractionSettings();
    }

    /**
     * Returning true tells the map the click was handled, which suppresses its default centering
     * and info window; false, when there is no listener or no alarm match, keeps the default.
     * Matching is by overlay id with a linear scan of all alarm entries.
     */
    private boolean handleMarkerClick(Marker clickedMarker) {
        if (listener == null) {
            return false;
        }
        if (markers.size() == 0) {
            return false;
        }
        for (int key : markers.keys()) {
            MapOverlays pair = markers.get(key);
            Marker test = pair.getMarker();
            if (test.getId().equals(clickedMarker.getId())) {
                listener.onMarkerSelected(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Same id matching as handleMarkerClick, for the alarm's radius circle; a click on the pick
     * circle matches nothing and is ignored.
     */
    private void handleCircleClick(Circle clicked) {
        if (listener == null) {
            return;
        }
        if (markers.size() == 0) {
            return;
        }
        for (int key : markers.keys()) {
            MapOverlays pair = markers.get(key);
            Circle test = pair.getCircle();
            if (test.getId().equals(clicked.getId())) {
                listener.onMarkerSelected(key);
                return;
            }
        }
    }

    public GoogleMap getMap() {
        return map;
    }

    /**
     * A null style falls back to DEFAULT and is logged. The new style is applied right away only
     * while the light is on; otherwise onLightOn applies it later. Must be called after init,
     * since mapType and lightSensorManager are set there.
     */
    public void setUserDefaultMapType(MapStyle defaultMapType) {
        if (defaultMapType == null) {
            defaultMapType = MapStyle.DEFAULT;

            Throwable t = new IllegalStateException("Passed a null MAP TYPE!");
            LOG.logThrowable(t);
        }
        if (mapType.equals(defaultMapType)) {
            return;
        }
        mapType = defaultMapType;

        if (lightSensorManager.getLightOn() && map != null) {
            applyMapType();
        }
    }

    /**
     * Taps and long presses reach the listener only while user interaction is allowed, so a
     * read-only map ignores them even though the map still delivers the events.
     */
    private void registerMapListeners() {
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                if (allowUserInteraction) {
                    listener.onMapClick(point);
                }
            }
        });
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {
                if (allowUserInteraction) {
                    listener.onMapLongPress();
                }
            }
        });
    }

    /**
     * Sets up state, then starts the async map request; the pending fields cover calls made before
     * the callbacks fire. The activity hosting this view must be an AppCompatActivity holding a
     * SupportMapFragment with id map.
     */
    public void init(final MapChangeStateListener listener, MapStyle mapStyle, boolean allowUserInteraction) {
        lightSensorManager = ((AlarmMeApplication) getContext().getApplicationContext()).getLightSensorManager();

        this.listener = listener;
        mapType = mapStyle;
        this.allowUserInteraction = allowUserInteraction;

        final SupportMapFragment mapFrag = (SupportMapFragment) ((android.support.v7.app.AppCompatActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.map);
        // Padding converted once from dp: 5 dp is the default for single-location camera fits, 60
        // dp for fits that include several points.
        markerPaddingPx = (int) DimensionUtils.dpToPx(getContext(), 5);
        boundsPaddingPx = (int) DimensionUtils.dpToPx(getContext(), 60);

        OnMapReadyCallback onMapReadyListener = new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                // Steps below run in order: store the map and apply the interaction flag, hide
                // built-in controls, jump to the last saved location, register the load callback,
                // apply the light-based style, then mark ready and attach click listeners.
                if (googleMap == null) {
                    throw new IllegalStateException("onMapReady returned a NULL MAP!");
                }
                LOG.logCrash("Map is ready");
                map = googleMap;
                updateInteractionSettings();

                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);


                ((AlarmMeApplication) getContext().getApplicationContext()).restoreLastLocation();
                // Starts near the last known position at zoom 9.5 instead of the whole world;
                // skipped when no previous location type was saved.
                if (LocationBias.getLastType() != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LocationBias.getLastLat(), LocationBias.getLastLng()), 9.5f));
                }
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        LOG.logCrash("Map is loaded");

                        // The flag is set before the parked update is replayed, because
                        // animateCamera parks it again while mapLoaded is false.
                        mapLoaded = true;

                        if (pendingCameraUpdate != null) {

                            animateCamera(pendingCameraUpdate);
                        }
                        loadingView.setVisibility(GONE);
                        listener.onMapInitialized(map);

                        // Runs after onMapInitialized, so the parked action sees a listener that
                        // already knows the map; cleared so it cannot run twice.
                        if (pendingAction != null) {

                            pendingAction.run();
                            pendingAction = null;
                        }
                    }
                });
                // Picks night or user style from the current light reading; mapReady is still
                // false here, which forces applyMapType to load its style.
                if (lightSensorManager.getLightOn()) {
                    onLightOn();
                } else {
                    onLightOff();
                }
                mapReady = true;
                registerMapListeners();
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        return handleMarkerClick(marker);
                    }
                });
                googleMap.setOnCircleClickListener(new GoogleMap.OnCircleClickListener() {
                    @Override
                    public void onCircleClick(Circle clicked) {
                        handleCircleClick(clicked);
                    }
                });
                listener.onMapAttached(map);
                listener.onMapPrepared(map);

                // Posted to the fragment view so a pointer requested before the map existed is
                // drawn after this callback and its listener calls have finished.
                mapFrag.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingPointer != null) {
                            LOG.logLine("Found a location, to show (before map was ready)");

                            showPointer(pendingPointer);
                        }
                    }
                });
            }
        };
        mapFrag.getMapAsync(onMapReadyListener);
    }

    /**
     * Detaches the overlays from the map through release and drops the id from the list.
     */
    public void removeMarker(int alarmId) {
        MapOverlays pair = markers.get(alarmId);
        markers.remove(alarmId);
        pair.release();
    }

    public void clearMarkers() {
        for (MapOverlays pair : markers.getValues()) {
            pair.release();
        }
        markers.clear();
    }

    /**
     * Only the pick marker is affected; alarm markers stay.
     */
    public void removeSelectedMarker() {
        if (selectedMarkerPair != null) {
            selectedMarkerPair.release();
            selectedMarkerPair = null;
        }
    }

    public LatLng getLatLngOfSelectedMarker() {
        return selectedMarkerPair.getMarker().getPosition();
    }

    /**
     * Runs at once if loaded, otherwise holds the runnable for onMapLoaded.
     */
    public void runWhenMapLoaded(OnceRunnable onceRunnable) {
        if (isMapLoaded()) {
            onceRunnable.run();
        } else {
            pendingAction = onceRunnable;
        }
    }

    /**
     * Fits the camera around both the user's position and the alarm's whole circle; returns false,
     * moving nothing, when there are no alarms or the current position is not yet known.
     */
    public boolean showSpotlightMarker(int alarmId) {
        LOG.logInfo("Spotlight marker....");
        if (markers.size() == 0) {
            return false;
        }

        if (currentLocationMarker == null) {
            return false;
        }

        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        bounds.include(currentLocationMarker.getPosition());
        MapOverlays pair = markers.get(alarmId);
        extendBounds(pair.getMarker().getPosition(), pair.getCircle().getRadius(), bounds);

        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds.build(),
                boundsPaddingPx);

        animateCamera(update);
        return true;
    }

    /**
     * The circle radius is in metres, while RadiusLocation holds kilometres, hence the division: a
     * 2000 m circle becomes 2, and includeLocation multiplies it back to 2000 m. The 60 dp padding
     * replaces the 5 dp default.
     */
    public boolean animateToMarker(int alarmId) {
        LOG.logInfo("Spotlight marker....");
        if (markers.size() == 0) {
            return false;
        }

        MapOverlays pair = markers.get(alarmId);
        RadiusLocation center = new RadiusLocation(pair.getMarker().getPosition(), pair.getCircle().getRadius() / 1000, CameraAnimation.ANIMATE, boundsPaddingPx);
        handleCameraUpdate(center);

        return true;
    }

    /**
     * The field is cleared first so a replayed update is not kept; it is stored again only if the
     * map is still missing or not loaded. An IllegalStateException from the map is logged rather
     * than thrown.
     */
    private void animateCamera(CameraUpdate pendingCameraUpdate) {
        try {

            this.pendingCameraUpdate = null;
            if (map != null && mapLoaded) {
                LOG.logLine("animating to show both...");

                map.animateCamera(pendingCameraUpdate);
            } else {
                // Kept until the map has loaded.
                this.pendingCameraUpdate = pendingCameraUpdate;
            }
        } catch (IllegalStateException e) {

            LOG.logThrowable(e);
        }
    }

    /**
     * The current position is included when known; every alarm circle is included whole. Nothing
     * happens with no alarms, since building empty bounds would fail.
     */
    public void showAllMarkers() {
        if (markers.size() == 0) {
            return;
        }
        LOG.logLine("Showing All markers.");
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        if (currentLocationMarker != null) {
            bounds.include(currentLocationMarker.getPosition());
        }
        for (MapOverlays pair : markers.getValues()) {
            extendBounds(pair.getMarker().getPosition(), pair.getCircle().getRadius(), bounds);

        }

        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds.build(),
                boundsPaddingPx);
        animateCamera(update);
    }

    /**
     * Skips quietly when no animation mode is given or the map is not ready. A padding of 0 on the
     * location falls back to the 5 dp marker padding.
     */
    public void handleCameraUpdate(RadiusLocation location) {
        if (location.getCameraAnimation() == null || map == null) {
            return;
        }
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        includeLocation(location, bounds);

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds.build(), location.getBoundsPaddingPx() == 0 ? markerPaddingPx : location.getBoundsPaddingPx());

        if (CameraAnimation.NO_ANIMATION.equals(location.getCameraAnimation())) {
            map.moveCamera(cameraUpdate);
        } else if (CameraAnimation.ANIMATE.equals(location.getCameraAnimation())) {
            map.animateCamera(cameraUpdate);
        } else {
            throw new UnsupportedOperationException("Do not know how to handle this camera update");
        }
    }

    /**
     * RadiusLocation radius is in kilometres; extendBounds wants metres.
     */
    private void includeLocation(RadiusLocation location, LatLngBounds.Builder bounds) {
        LatLng latLng = location.getLatLng();
        double radius = location.getRadius() * 1000;
        extendBounds(latLng, radius, bounds);
    }

    /**
     * Offsetting by radius times the square root of two along the 45 and 225 degree bearings
     * reaches the north-east and south-west corners of the square around the circle. For a 1000 m
     * radius each offset is about 1414 m, so the bounds reach 1000 m north, south, east and west
     * of the centre.
     */
    private void extendBounds(LatLng latLng, double radius, LatLngBounds.Builder bounds) {
        // Include two opposite corners of the square around the circle.
        double sqrt = Math.sqrt(2);
        radius *= sqrt;
        LatLng corner1 = SphericalUtil.computeOffset(latLng, radius, 45);
        LatLng corner2 = SphericalUtil.computeOffset(latLng, radius, 225);
        bounds.include(corner1).include(corner2);
    }

    public boolean isMapLoaded() {
        return mapLoaded;
    }

    /**
     * Before the map exists, the item is parked, the loading view shown and the listener told the
     * map is detached. Afterwards, an AlarmLocation updates its alarm overlays, any other
     * RadiusLocation moves the pick marker, and both then fit the camera; a ZoomLocation moves the
     * current-position marker, and any other type is only logged.
     */
    public void showPointer(LocatedItem info) {
        if (map == null) {
            pendingPointer = info;
            loadingView.setVisibility(VISIBLE);
            listener.onMapDetached(null);
            return;
        }
        pendingPointer = null;
        if (info instanceof RadiusLocation) {
            RadiusLocation radiusLocation = (RadiusLocation) info;
            if (radiusLocation instanceof AlarmLocation) {
                showAlarmLocation(((AlarmLocation) radiusLocation));
            } else {
                showMarkerAt(radiusLocation);
            }
            handleCameraUpdate(radiusLocation);
        } else if (info instanceof ZoomLocation) {
            showCurrentLocation(((ZoomLocation) info));
        } else {

            LOG.logThrowable(new UnsupportedOperationException("do not know how to handle pointer type" + info.getClass().getName()));
        }
    }

    /**
     * The first call creates a flat marker centred on the point; later calls slide it there over
     * 500 ms. If the camera is zoomed out below 5, either path zooms in to 9 on the point. The
     * heading from the location is applied on both paths, overriding the initial 180-degree
     * rotation.
     */
    public void showCurrentLocation(ZoomLocation zooming) {
        if (currentLocationMarker != null) {

            animateMarker(currentLocationMarker, zooming.getLatLng(), false);
        } else if (map != null) {
            if (map.getCameraPosition().zoom < 5) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(zooming.getLatLng(), 9.0f));
            }
            MarkerOptions opt = new MarkerOptions();
            opt.position(zooming.getLatLng());
            opt.icon(BitmapDescriptorFactory.fromBitmap(createBitmapFromLayout(R.layout.current_loc_arrow)));
            opt.rotation(180.0f);
            opt.anchor(0.5f, 0.5f);
            opt.flat(true);
            currentLocationMarker = map.addMarker(opt);
        }
        if (currentLocationMarker != null) {

            currentLocationMarker.setRotation(zooming.getBearing());
        }
    }

    /**
     * Reuses the one pick marker and circle when they exist, moving both and resizing the circle
     * from kilometres to metres; the options built above are used only on the first call. New
     * markers anchor at bottom centre so the icon's tip sits on the point.
     */
    private void showMarkerAt(RadiusLocation markerPoint) {

        LOG.logInfo("Clicked/Searched to put a marker!");

        MarkerOptions opt = new MarkerOptions();
        opt.position(markerPoint.getLatLng());

        if (selectedMarkerPair != null) {

            LOG.logInfo("moving marker!");
            selectedMarkerPair.getMarker().setPosition(markerPoint.getLatLng());

            selectedMarkerPair.getCircle().setCenter(markerPoint.getLatLng());
            selectedMarkerPair.getCircle().setRadius(markerPoint.getRadius() * 1000);
        } else {

            LOG.logInfo("creating a new marker!");

            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(createBitmapFromLayout(R.layout.click_marker));
            opt.icon(markerIcon).anchor(.5f, 1f);
            Marker marker = map.addMarker(opt);

            CircleOptions cir = createCircleOptions(markerPoint);
            Circle circle = map.addCircle(cir);
            circle.setClickable(true);
            selectedMarkerPair = new MapOverlays(marker, circle);
        }
    }

    /**
     * Dashed circle outline: 20 px dash then 10 px gap, repeated.
     */
    private final List<PatternItem> dashPattern = new ArrayList<>(
            Arrays.asList(new Dash(20), new Gap(10)));

    /**
     * Radius converted from kilometres to metres; the circle has no fill, only a dashed outline.
     */
    private CircleOptions createCircleOptions(RadiusLocation markerPoint) {
        CircleOptions cir = new CircleOptions();
        cir.center(markerPoint.getLatLng());
        cir.radius(markerPoint.getRadius() * 1000);
        cir.strokeWidth(6.0f);
        cir.strokePattern(dashPattern);
        cir.strokeColor(Color.parseColor("#79ffffff"));

        return cir;
    }

    /**
     * An alarm already on the map is updated in place, with title, position and radius; a new one
     * zooms the camera to 13 on it, shows its info window, and is stored under its alarm id so
     * clicks can be mapped back.
     */
    private void showAlarmLocation(AlarmLocation alarmLocation) {
        MapOverlays old = markers.get(alarmLocation.getAlarmId());
        if (old != null) {
            old.getMarker().setTitle(alarmLocation.getAddress());
            old.getMarker().setPosition(alarmLocation.getLatLng());

            old.getCircle().setCenter(alarmLocation.getLatLng());
            old.getCircle().setRadius(alarmLocation.getRadius() * 1000);
        } else {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(alarmLocation.getLatLng(), 13.0f));

            MarkerOptions opt = new MarkerOptions();
            opt.position(alarmLocation.getLatLng());

            opt.icon(BitmapDescriptorFactory.fromBitmap(createBitmapFromLayout(R.layout.destination_loc_icon)));
            opt.anchor(.2f, 1f);
            opt.rotation(-9.0f);
            Marker marker = map.addMarker(opt);
            marker.showInfoWindow();

            CircleOptions cir = createCircleOptions(alarmLocation);
            Circle circle = map.addCircle(cir);
            circle.setClickable(true);
            markers.put(alarmLocation.getAlarmId(), new MapOverlays(marker, circle));
        }
    }

    /**
     * Applies the user's style. Normal-based styles force the normal map type and reload their raw
     * style only when it differs from currentMapStyle or during the first pass; the hybrid branch
     * only changes the map type and records the style when the type changes. An unknown style is
     * treated as DEFAULT.
     */
    private void applyMapType() {
        if (map == null) {
            return;
        }
        nightModeApplied = false;
        if (mapType == MapStyle.DEFAULT) {
            if (map.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            if (!mapReady || currentMapStyle != MapStyle.DEFAULT) {
                currentMapStyle = MapStyle.DEFAULT;
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.normal_mode));
            }
        } else if (mapType == MapStyle.HYBRID) {
            if (map.getMapType() != 4) {
                map.setMapType(4);
                currentMapStyle = MapStyle.HYBRID;
            }
        } else if (mapType == MapStyle.NIGHT) {
            if (map.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            if (!mapReady || currentMapStyle != MapStyle.NIGHT) {
                currentMapStyle = MapStyle.NIGHT;
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.night_mode));
            }
        } else if (mapType == MapStyle.RETRO) {
            if (map.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            if (!mapReady || currentMapStyle != MapStyle.RETRO) {
                currentMapStyle = MapStyle.RETRO;
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.retro_mode));
            }
        } else if (mapType == MapStyle.MIDNIGHT) {
            if (map.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            if (!mapReady || currentMapStyle != MapStyle.MIDNIGHT) {
                currentMapStyle = MapStyle.MIDNIGHT;
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.midnight_mode));
            }
        } else {
            if (map.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            if (!mapReady || currentMapStyle != MapStyle.DEFAULT) {
                currentMapStyle = MapStyle.DEFAULT;
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.normal_mode));
            }
        }
    }

    /**
     * Moves the marker in a straight line in latitude and longitude over 500 ms, updating about
     * every 16 ms on the handler's thread. The start point is read back from the marker's screen
     * position. For example, 250 ms in, t is 0.5 and the marker sits halfway. At the end it is
     * shown or hidden according to hideMarker.
     */
    private void animateMarker(final Marker marker, final LatLng toPosition, final boolean hideMarker) {
        if (toPosition == null) {
            LOG.logThrowable(new RuntimeException("trying to animate a null LatLng"));
            return;
        }
        if (map.getCameraPosition().zoom < 5) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(toPosition, 9.0f));
        }
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = map.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (toPosition == null) {
                    return;
                }
                if (startLatLng == null) {
                    return;
                }
                if (marker == null) {
                    return;
                }
                if (interpolator == null) {
                    return;
                }
                long elapsed = SystemClock.uptimeMillis() - start;
                double t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }

    /**
     * Renders a layout into a bitmap for a marker icon: inflate, measure and lay out against the
     * screen size, then draw into an ARGB_8888 bitmap sized to the measured width and height. The
     * context must be an AppCompatActivity.
     */
    private Bitmap createBitmapFromLayout(int resId) {
        View view = LayoutInflater.from(getContext()).inflate(resId, null);

        DisplayMetrics dm = new DisplayMetrics();
        ((android.support.v7.app.AppCompatActivity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        view.setLayoutParams(new android.support.v4.widget.DrawerLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(dm.widthPixels, dm.heightPixels);
        view.layout(0, 0, dm.widthPixels, dm.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * After registering, the sensor manager can call onLightOn and onLightOff on this view;
     * unregister stops those calls.
     */
    public void registerLightListener() {
        lightSensorManager.register(this);
    }

    public void unregisterLightListener() {
        lightSensorManager.unregister(this);
    }

    /**
     * Brings back the user's chosen style.
     */
    @Override
    public void onLightOn() {
        if (map == null) {
            return;
        }
        applyMapType();
    }

    /**
     * Dark conditions force the normal map type with the night style, loaded once per dark period
     * thanks to nightModeApplied. currentMapStyle is cleared so onLightOn reloads the user style
     * even if it was the same before.
     */
    @Override
    public void onLightOff() {
        if (map != null) {
            if (map.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            if (!nightModeApplied) {
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.night_mode));
                nightModeApplied = true;
            }
        }
        currentMapStyle = null;
    }

    @Override
    protected void inflateLayout(LayoutInflater inflater) {
        inflater.inflate(R.layout.map_alarm_me_view, this);
        loadingView = findViewById(R.id.loadingIcon);
        loadingPanel = findViewById(R.id.loadingIconPanel);

    }

    @Override
    protected int[] getStyleableAttribute() {
        return AppStyleables.ViewStyleables.MapAlarmMeView;
    }

    @Override
    protected void applyAttributes(TypedArray a) {
        // Index 0 of the styleable array gives a top padding in pixels for the loading panel, 0 if
        // unset.
        int topPadding = a.getDimensionPixelSize(0, 0);

        loadingPanel.setPadding(0, topPadding, 0, 0);
    }

    /**
     * Has no setter for mapType, so build always passes DEFAULT. build looks the view up in the
     * activity by id, so the layout must already be set, and calls init; a null listener is
     * rejected at once.
     */
    public static class Builder {
        private boolean allowUserInteraction = false;
        private MapStyle mapType = MapStyle.DEFAULT;

        public Builder setAllowUserInteraction(boolean allowUserInteraction) {
            this.allowUserInteraction = allowUserInteraction;
            return this;
        }

        public MapAlarmMeView build(android.support.v7.app.AppCompatActivity activity, int resId, MapChangeStateListener onMapChangeStateListener) {
            if (onMapChangeStateListener == null) {
                throw new IllegalArgumentException("onMapChangeStateListner cannot be null!");
            }
            MapAlarmMeView mapAlarmMeView = (MapAlarmMeView) activity.findViewById(resId);
            mapAlarmMeView.init(onMapChangeStateListener, mapType, allowUserInteraction);
            return mapAlarmMeView;
        }
    }

    public enum CameraAnimation {
        ANIMATE, NO_ANIMATION
    }

    /**
     * Callbacks in order of use: onMapAttached and onMapPrepared when the map is ready,
     * onMapInitialized when it has loaded, onMapDetached(null) when a pointer arrives before the
     * map exists.
     */
    public interface MapChangeStateListener {
        void onMapPrepared(GoogleMap map);

        void onMapClick(LatLng point);

        void onMapLongPress();

        void onMapInitialized(GoogleMap map);

        void onMarkerSelected(int alarmId);

        void onMapAttached(GoogleMap map);

        void onMapDetached(GoogleMap map);
    }
}
