/*
 * Tests MapAlarmMeView inside a Robolectric activity: drawing alarms with their radius, fitting
 * the camera, turning taps into marker selections or map clicks, light-driven styling, and the
 * selected and spotlight markers. setUp puts a bare MapAlarmMeView with a fixed id into the
 * activity, then builds the working instance from the activity and that id with user interaction
 * allowed. The map only exists after the main looper runs, so each test idles it before reading
 * map state. Every listener callback is logged by name in events, which tests clear before the
 * part they check.
 */
package com.jalleria.alarm_me.model.custom_view;

import static com.jalleria.alarm_me.TestSupport.tapMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.maptype.MapTypeController;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.UserPreferenceTable;
import com.jalleria.alarm_me.geo.AlarmLocation;
import com.jalleria.alarm_me.geo.MapStyle;
import com.jalleria.alarm_me.geo.RadiusLocation;
import com.jalleria.alarm_me.geo.ZoomLocation;
import com.jalleria.alarm_me.model.Coordinate;
import com.jalleria.alarm_me.model.OnceRunnable;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.NamedLocation;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.MapAlarmMeView;
import com.jalleria.alarm_me.model.enums.DistanceUnit;
import com.jalleria.alarm_me.util.AppConstants;
import com.jalleria.alarm_me.util.UserSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
    private static final int VIEW_ID = 4242;
    private final List<String> events = new ArrayList<>();
    private AppCompatActivity activity;
    private MapAlarmMeView mapView;

    /**
     * Logs each map callback by name; a full start logs detached, attached, prepared and loaded,
     * in that order.
     */
    private final MapAlarmMeView.MapChangeStateListener listener = new MapAlarmMeView.MapChangeStateListener() {
        @Override public void onMapPrepared(GoogleMap map) { events.add("prepared"); }
        @Override public void onMapClick(LatLng point) { events.add("click"); }
        @Override public void onMapLongPress() { events.add("longPress"); }
        @Override public void onMapInitialized(GoogleMap map) { events.add("loaded"); }
        @Override public void onMarkerSelected(int alarmId) { events.add("marker " + alarmId); }
        @Override public void onMapAttached(GoogleMap map) { events.add("attached"); }
        @Override public void onMapDetached(GoogleMap map) { events.add("detached"); }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MapAlarmMeView view = new MapAlarmMeView(activity);
        view.setId(VIEW_ID);
        activity.setContentView(view);
        mapView = new MapAlarmMeView.Builder().setAllowUserInteraction(true).build(activity, VIEW_ID, listener);
    }

    /**
     * Builds an AlarmLocation for an alarm with the given id, coordinate and radius in kilometres,
     * with camera animation turned off.
     */
    static AlarmLocation alarmAt(int id, double lat, double lng, double radiusKm) {
        Alarm alarm = Alarm.newBuilder().setTitle("Alarm " + id)
                .setLocation(new NamedLocation.NamedLocationBuilder().setCoordinate(new Coordinate(lat, lng)).build())
                .setRadius(radiusKm, DistanceUnit.KM).buildWithId(id);
        return new AlarmLocation.AlarmLocationBuilder()
                .setCameraAnimation(MapAlarmMeView.CameraAnimation.NO_ANIMATION).fromAlarm(alarm);
    }

    /**
     * The map fragment's view, whose size is the visible screen area used by onScreen.
     */
    private View mapSurface() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    /**
     * Taps the screen point of a coordinate through the shared test helper.
     */
    private void tap(LatLng at) {
        tapMap(activity, mapView.getMap(), at);
    }

    /**
     * True when the coordinate projects inside the map surface's bounds, edges included.
     */
    private boolean onScreen(LatLng at) {
        Point p = mapView.getMap().getProjection().toScreenLocation(at);
        return p.x >= 0 && p.y >= 0 && p.x <= mapSurface().getWidth() && p.y <= mapSurface().getHeight();
    }

    @Test
    public void drawsAlarmsWithTheirRadiusAndFitsTheCameraOnceTheMapIsReady() {
        final List<String> ran = new ArrayList<>();
        // A pointer and a callback are queued before the map exists; getMap() is still null here,
        // and both take effect once the looper is idled.
        mapView.showPointer(alarmAt(1, 49.49, -117.29, 2));
        mapView.runWhenMapLoaded(new OnceRunnable() {
            @Override public void execute() { ran.add("after load"); }
        });
        assertEquals(null, mapView.getMap());

        shadowOf(Looper.getMainLooper()).idle();
        // The queued callback runs after the lifecycle events, and only once.
        assertEquals("[detached, attached, prepared, loaded]", events.toString());
        assertEquals("[after load]", ran.toString());
        mapView.showPointer(alarmAt(2, 49.28, -123.12, 1));
        mapView.showAllMarkers();
        shadowOf(Looper.getMainLooper()).idle();
        // showAllMarkers moves the camera so both alarm centres lie within the map surface.
        assertTrue(onScreen(new LatLng(49.49, -117.29)) && onScreen(new LatLng(49.28, -123.12)));

        events.clear();
        // A tap on alarm 2's centre selects its marker.
        tap(new LatLng(49.28, -123.12));
        LatLng center = new LatLng(49.49, -117.29);
        // After moving to alarm 1, points 1.5 km and 2.5 km due east of its centre are tapped: the
        // first lies inside the 2 km radius and selects marker 1, the second lies outside it and
        // is a plain map click.
        mapView.animateToMarker(1);
        tap(SphericalUtil.computeOffset(center, 1500, 90));
        tap(SphericalUtil.computeOffset(center, 2500, 90));
        assertEquals("[marker 2, marker 1, click]", events.toString());
    }

    @Test
    public void appliesTheSavedStyleAndTheNightStyleWhileItIsDark() {
        // A light sensor is added to the shadow SensorManager so that registerLightListener has a
        // sensor to listen to.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);
        AlarmsDbHelper db = new AlarmsDbHelper(activity);
        // Saves HYBRID as the map style; MapTypeController reads it back from the database and
        // applies it to the host's map view.
        new UserPreferenceTable(db).saveSettings(new UserSettings(false, false, MapStyle.HYBRID, false, false,
                AppConstants.DEFAULT_ALERT_TIMEOUTS));
        new MapTypeController(db, new MapTypeController.MapHost() {
            @Override public MapAlarmMeView getMapView() { return mapView; }
        }).applyToMap();
        mapView.registerLightListener();
        shadowOf(Looper.getMainLooper()).idle();
        // The saved style gives map type 4 while no light reading has arrived.
        assertEquals(4, mapView.getMap().getMapType());

        // A reading of 2 lux switches the map to the normal type; a reading of 300 lux brings back
        // the saved style's type.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{2f}).build());
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, mapView.getMap().getMapType());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{300f}).build());
        assertEquals(4, mapView.getMap().getMapType());
    }

    @Test
    public void oneSelectedMarkerMovesAndTheSpotlightFramesYouAndTheAlarm() {
        shadowOf(Looper.getMainLooper()).idle();
        LatLng here = new LatLng(43.65, -79.38);
        // No marker with id 1 exists yet, so the spotlight request returns false.
        assertFalse(mapView.showSpotlightMarker(1));
        // The here point and alarm 1 are placed first; the spotlight then frames both of them on
        // screen.
        mapView.showPointer(new ZoomLocation(here, 0));
        mapView.showPointer(alarmAt(1, 45.42, -75.70, 1));
        assertTrue(mapView.showSpotlightMarker(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(onScreen(here) && onScreen(new LatLng(45.42, -75.70)));

        LatLng first = new LatLng(44.0, -78.0);
        LatLng second = new LatLng(44.5, -77.5);
        // Two radius locations in a row leave only the second as the selected marker.
        mapView.showPointer(new RadiusLocation(first, 1, MapAlarmMeView.CameraAnimation.ANIMATE, 0));
        mapView.showPointer(new RadiusLocation(second, 1, MapAlarmMeView.CameraAnimation.ANIMATE, 0));
        assertEquals(second, mapView.getLatLngOfSelectedMarker());
        events.clear();
        // Tapping where the replaced marker stood is a plain map click; once interaction is
        // switched off, the same tap logs nothing.
        tap(first);
        mapView.setAllowUserToInteractWithMap(false);
        tap(first);
        assertEquals("[click]", events.toString());
    }
}
