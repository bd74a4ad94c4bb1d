/*
 * Drives a side drawer showing one selected alarm's details next to a map that points at that
 * alarm. The constructor locks the drawer closed, unlocks it only while it is open, builds the map
 * view with this controller as its listener, and routes the detail panel's three buttons to an
 * AlarmActionCallback. selectAlarm stores the alarm, opens the drawer and binds the details. If
 * the map is not loaded yet, onMapInitialized later draws the pointer for the alarm still shown.
 * The current alarm is reported only while the drawer is open, so a closed drawer counts as no
 * selection for every handler here.
 */
package com.jalleria.alarm_me.activities.alarmactivity.scheduler;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.section.AlarmDetailsView;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.MapAlarmMeView;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.alarm_list.AlarmListItemView;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.geo.AlarmLocation;

public class AlarmDrawerController implements MapAlarmMeView.MapChangeStateListener {
    private static final Logger logger = new Logger(AlarmDrawerController.class);

    private AlarmDetailsView alarmListMenu;
    private MapAlarmMeView mapView;
    private DrawerLayout drawer;
    private NavigationView navigationView;
    private View navHeader;
    private View loadingIcon;

    /**
     * 25 dp converted to pixels once in the constructor and passed as bounds padding whenever the
     * alarm's location is shown on the map.
     */
    private final int panelOffsetPx;

    /**
     * Set only by selectAlarm and never cleared here; getCurrentAlarm hides it whenever the drawer
     * is closed.
     */
    private AlarmListItemView.AlarmItemViewModel currentAlarm = null;

    public AlarmDrawerController(AppCompatActivity activity, DrawerLayout drawerLayout,
                                 final AlarmActionCallback callback) {

        drawer = drawerLayout;
        // Locked closed, the drawer cannot be swiped open by the user; it is opened only by the
        // openDrawer call in selectAlarm.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // the drawer is unlocked only while it is open
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Re-locks on close so the user can swipe the drawer shut but never swipe it open.
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });

        // Passing this as the listener is what makes onMapInitialized run once the map is ready.
        mapView = new MapAlarmMeView.Builder().build(activity, R.id.alarmMeMapView, this);


        navigationView = (NavigationView) drawerLayout.findViewById(R.id.alarmListNavigation);
        navHeader = drawerLayout.findViewById(R.id.navHeaderPanel);
        loadingIcon = drawerLayout.findViewById(R.id.loadingIcon);

        // Example: on a screen with display density 3.0, 25 dp becomes 75 px; the cast truncates
        // any fraction.
        panelOffsetPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, drawerLayout.getResources().getDisplayMetrics());
        alarmListMenu = new AlarmDetailsView(navigationView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dispatches on the clicked button's id; every case reads the alarm at click time,
                // so it is null if the drawer has closed meanwhile.
                switch (view.getId()) {
                    case R.id.useAlarmButton:
                        final AlarmListItemView.AlarmItemViewModel item = getCurrentAlarm();
                        if (item == null) {
                            break;
                        }
                        // The same button either uses or stops the alarm, chosen by whether the
                        // item's status is shown; both paths then close the drawer with animation.
                        if (!item.isStatusShown()) {
                            ignoredDrawerState(callback.useAlarm(item.getModel()));
                        } else {
                            callback.stopAlarm(item.getModel());
                        }

                        closeDrawerIfOpen(true, true);
                        break;
                    case R.id.editAlarmButton:
                        final AlarmListItemView.AlarmItemViewModel model = getCurrentAlarm();
                        // The callback may receive null here when no alarm is current, unlike the
                        // use/stop path, which breaks out early on null.
                        final boolean editDone = callback.editAlarm(model != null ? model.getModel() : null);
                        ignoredDrawerState(editDone);
                        // With check false, closeDrawerIfOpen never closes anything, so after an
                        // edit the drawer stays open whatever editDone is.
                        closeDrawerIfOpen(false, !editDone);
                        break;
                    case R.id.toggleScheduledAlarm:
                        final AlarmListItemView.AlarmItemViewModel alarm = getCurrentAlarm();
                        // Toggling leaves the drawer open; a null alarm is passed through when
                        // none is current.
                        callback.toggleScheduled(alarm != null ? alarm.getModel() : null);
                        break;
                    default:
                        // Unknown ids are logged rather than thrown, so a new button without a
                        // case does nothing visible.
                        logger.logThrowable(new UnsupportedOperationException("Do not know how to handle action"));
                }
            }
        });

    }


    /**
     * Closes only when the drawer is open and check is true, and returns whether it closed; for
     * example, open with check false returns false and leaves the drawer open.
     */
    private boolean closeDrawerIfOpen(boolean check, boolean animate) {
        if (drawer.isDrawerOpen(navigationView)) {
            if (check) {
                drawer.closeDrawer(navigationView, animate);
                return true;
            }
        }

        return false;
    }

    /**
     * Stores the alarm first so later reads through getCurrentAlarm see it once the drawer reports
     * open; the pointer is drawn here only when the map is already loaded, otherwise
     * onMapInitialized draws it.
     */
    public void selectAlarm(final AlarmListItemView.AlarmItemViewModel model) {
        logger.logCrash("Showing alarm");
        currentAlarm = model;

        if (!drawer.isDrawerOpen(navigationView)) {
            drawer.openDrawer(navigationView, true);
        }
        alarmListMenu.bind(model);

        if (mapView.isMapLoaded()) {
            logger.logCrash("map is already loaded showing alarm now");
            adjustMapPadding();
            // Earlier markers are removed before pointing at the newly selected alarm.
            mapView.clearMarkers();
            // Builds the location with no camera animation and panelOffsetPx of bounds padding,
            // the same settings onMapInitialized uses.
            AlarmLocation location = new AlarmLocation.AlarmLocationBuilder()
                    .setBoundsPaddingPx(panelOffsetPx)
                    .setCameraAnimation(MapAlarmMeView.CameraAnimation.NO_ANIMATION)
                    .fromAlarm(model.getModel());
            mapView.showPointer(location);
        } else {
            logger.logCrash("map is not yet loaded will set up map visuals once map is loaded");
        }
    }

    /**
     * Offsets the map padding and the loading icon by the height of the header panel.
     */
    private void adjustMapPadding() {
        // requestLayout only schedules a new layout pass, so the height read next comes from the
        // last completed layout, and is 0 if the header has never been laid out.
        navHeader.requestLayout();

        final int height = navHeader.getHeight();

        logger.logLine("PANEL HEIGHT: " + height);
        // Top padding equals the header height; for example, a 120 px header gives padding (0,
        // 120, 0, 0), moving the map's usable area below it.
        mapView.getMap().setPadding(0, height, 0, 0);

        // The loading icon's layout params must be MarginLayoutParams, or this cast throws
        // ClassCastException.
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) loadingIcon.getLayoutParams();
        layoutParams.setMargins(0, height, 0, 0);
        loadingIcon.requestLayout();
    }

    /**
     * Re-registers the map's light listener and closes the drawer when no alarm is current;
     * because getCurrentAlarm is null whenever the drawer is closed, the close call matters only
     * for an open drawer.
     */
    public void refresh() {
        getMapView().registerLightListener();

        if (getCurrentAlarm() == null) {
            drawer.closeDrawer(navigationView);
        }
    }

    /**
     * Returns the stored alarm only while the drawer is open, otherwise null; the button handlers
     * and onMapInitialized rely on this.
     */
    public AlarmListItemView.AlarmItemViewModel getCurrentAlarm() {
        if (drawer.isDrawerOpen(navigationView)) {
            return currentAlarm;
        } else {
            return null;
        }
    }

    /**
     * Animated close; returns true only if the drawer was open and a close was requested.
     */
    public boolean closeDrawer() {
        if (drawer.isDrawerOpen(navigationView)) {
            drawer.closeDrawer(navigationView, true);
            return true;
        }

        return false;
    }

    /**
     * Draws the pointer for an alarm that was selected before the map finished loading; unlike
     * selectAlarm it does not clear markers first.
     */
    @Override
    public void onMapInitialized(GoogleMap map) {
        logger.logCrash("map loaded");
        final AlarmListItemView.AlarmItemViewModel alarm = getCurrentAlarm();

        if (alarm != null) {
            logger.logCrash("detected alarm currently showing but map not updated with it..showing this alarm now");

            adjustMapPadding();
            AlarmLocation location = new AlarmLocation.AlarmLocationBuilder()
                    .setBoundsPaddingPx(panelOffsetPx)
                    .setCameraAnimation(MapAlarmMeView.CameraAnimation.NO_ANIMATION)
                    .fromAlarm(alarm.getModel());
            mapView.showPointer(location);
        }
    }

    /**
     * The remaining map events are not used by the drawer and are left empty.
     */
    @Override
    public void onMapLongPress() {

    }

    @Override
    public void onMapClick(LatLng point) {

    }

    @Override
    public void onMarkerSelected(int alarmId) {

    }

    @Override
    public void onMapAttached(GoogleMap map) {

    }

    @Override
    public void onMapDetached(GoogleMap map) {

    }

    @Override
    public void onMapPrepared(GoogleMap map) {

    }

    public MapAlarmMeView getMapView() {
        return mapView;
    }


    @Deprecated
    private void ignoredDrawerState(boolean ignore) {
        if (!ignore) {
            return;
        }

    }

    /**
     * Actions the detail panel hands to the host; useAlarm and stopAlarm are called only after a
     * current alarm was found, while editAlarm and toggleScheduled can receive null.
     */
    public interface AlarmActionCallback {
        boolean useAlarm(Alarm alarm);

        void stopAlarm(Alarm alarm);

        boolean editAlarm(Alarm alarm);

        void toggleScheduled(Alarm alarm);
    }
}
