/*
 * Runs the main map screen, where the user picks a place by tapping the map or choosing a search
 * suggestion and then finishes an alarm in a quick-create sheet or moves on to the full editor.
 * Saving is handed to AlarmSaveController and activation to AlarmActivator. Their listeners here
 * answer subscription questions, request missing permissions and show errors in the top pop-up
 * layer. The alarm service reports active alarms through a binder stub, and each of its callbacks
 * hops onto the UI thread to update one shared list, activeAlarms. That list drives the markers,
 * the info bar, the summary sheet and what the main button does. Resume connects billing and the
 * alarm service and pause disconnects them, while sheet callbacks keep the map's bottom padding in
 * step with the sheets.
 */
package com.jalleria.alarm_me.activities.mapsactivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.AhsInterface;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.ServiceListener;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmInfo;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmInfoList;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.Coordinates;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.maptype.MapTypeController;
import com.jalleria.alarm_me.activities.mapsactivity.location.LocationSettingsHelper;
import com.jalleria.alarm_me.activities.mapsactivity.location.WhatsNewChecker;
import com.jalleria.alarm_me.activities.subscription.BillingHelper;
import com.jalleria.alarm_me.database.ActiveAlarmTable;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.model.Coordinate;
import com.jalleria.alarm_me.model.LocationBias;
import com.jalleria.alarm_me.model.OnceRunnable;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.custom_view.custom_coordinator_views.bottom_sheet.controllers.SummaryController;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.ActiveAlarmResourcesInformationBarView;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.ActiveAlarmSummaryBottomSheet;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.MapAlarmMeView;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.PopUpCircleMenu;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.suggestive_view.LocatedSuggestion;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.suggestive_view.OnLocationSelectedListener;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.suggestive_view.SuggestiveSearchBarView;
import com.jalleria.alarm_me.model.dialog.ViewDialogHost;
import com.jalleria.alarm_me.model.message.panel.MessageTypes;
import com.jalleria.alarm_me.model.dialog2.WarningDialog;
import com.jalleria.alarm_me.model.tips.callbacks.DialogButton;
import com.jalleria.alarm_me.service.AlarmServiceConnector;
import com.jalleria.alarm_me.util.DimensionUtils;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.NetworkUtils;
import com.jalleria.alarm_me.util.PermissionHelper;
import com.jalleria.alarm_me.alarm.control.AlarmActivator;
import com.jalleria.alarm_me.alarm.control.AlarmSaveController;
import com.jalleria.alarm_me.geo.AlarmLocation;
import com.jalleria.alarm_me.geo.RadiusLocation;
import com.jalleria.alarm_me.geo.ZoomLocation;
import com.jalleria.alarm_me.util.message.Navigator;
import com.jalleria.alarm_me.validation.ValidationError;
import com.jalleria.alarm_me.validation.ValidationField;
import com.jalleria.alarm_me.permission.media.MediaValidator;
import com.jalleria.alarm_me.permission.required.PermissionChecker;
import com.jalleria.alarm_me.permission.required.RequiredPermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainMapsActivity extends AppCompatActivity {
    private final Logger log = new Logger(MainMapsActivity.class);
    /**
     * UI-thread list of the alarms the service reports as active. Every service callback changes
     * it inside runOnUiThread. Whether it is empty decides the main button's icon and action,
     * whether the info bar shows, and whether search suggestions are expanded after a sheet
     * closes.
     */
    private final List<AlarmInfo> activeAlarms = new ArrayList<>();
    private final View.OnClickListener clickListener = new ClickHandler();
    private final MapAlarmMeView.MapChangeStateListener mapCallback = new MapCallbacks();
    private final ServiceCallbacks serviceCallback = new ServiceCallbacks();
    private FloatingActionButton multiActionButton, alarmListButton;
    private SuggestiveSearchBarView searchBar;
    private PopUpCircleMenu popUpMenu;
    private ActiveAlarmSummaryBottomSheet alarmSummarySheet;
    private WarningDialog confirmDialogs;
    private PermissionChecker permissionChecker;
    private WhatsNewChecker whatsNewChecker;
    private SummaryController quickCreateView;
    private AlarmSaveController alarmSaveController;
    private AlarmActivator alarmActivator;
    private ViewDialogHost topPopUpLayer;
    /**
     * Map padding always uses fabMargin left and right and mapPaddingTop at the top, while the
     * bottom value follows whichever sheet is moving. All four values are set in onCreate.
     */
    private int mapPaddingTop;
    private int markerPadding;
    private int fabMargin;
    private int fabSize;
    private AlarmServiceConnector alarmServiceConnection;
    private LocationSettingsHelper locationController;
    private AlarmsTable alarmRepository;
    private ActiveAlarmResourcesInformationBarView alarmInfoBar;
    private BillingHelper subscriptionManager;
    private MapTypeController mapTypeController;
    private MapAlarmMeView mapView;
    private PermissionHelper permissionManager;

    /**
     * Builds the alarm from the stored template and the map-type preferences, then sets the tapped
     * coordinate and a name. The name is null when the alarm comes from a map click and is the
     * suggestion subtitle when it comes from search. The sheet is only shown once billing is
     * connected, because its save paths ask the billing service whether the user is subscribed.
     */
    private void createAlarmAt(final LatLng latLng, final String address) {
        final Alarm.AlarmBuilder builder = Alarm.newBuilder().applyTemplate(alarmRepository, mapTypeController.getUserPreferences());
        builder.getLocationBuilder()
                .setCoordinate(new Coordinate(latLng))
                .setName(address);
        subscriptionManager.runWhenConnected(new Runnable() {
            @Override
            public void run() {
                searchBar.collapseSuggestions();
                // The pointer is drawn from a OnceRunnable passed to the sheet, using the
                // builder's coordinate and its radius in kilometres. markerPadding keeps the
                // circle clear of the screen edges while the camera animates.
                quickCreateView.show(builder, new OnceRunnable() {
                    @Override
                    public void execute() {
                        mapView.showPointer(new RadiusLocation(builder.getLocationBuilder().getCoordinate().toLatLng(),
                                builder.getRadiusBuilder().getInKilometers(), MapAlarmMeView.CameraAnimation.ANIMATE, markerPadding));
                    }
                });
            }
        });
    }

    /**
     * Used when the service reports onStarted, so the screen starts from an empty set before new
     * alarm updates arrive.
     */
    private void clearActiveAlarms() {
        activeAlarms.clear();
        updateAlarmViews();
    }

    /**
     * Replaces the whole list with a full snapshot from the service instead of merging it, then
     * redraws.
     */
    private void setActiveAlarms(List<AlarmInfo> items) {
        activeAlarms.clear();
        activeAlarms.addAll(items);
        updateAlarmViews();
    }

    /**
     * Redraws from activeAlarms alone. Markers are only added or refreshed here, and all of them
     * are cleared only when the list is empty. A single alarm leaving the list must have its
     * marker removed by the caller, as onProgress and onAlarmRemoved do.
     */
    private void updateAlarmViews() {
        log.logInfo("new size active alarm: " + activeAlarms.size());

        for (AlarmInfo i : activeAlarms) {
            mapView.showPointer(new AlarmLocation.AlarmLocationBuilder().fromAlarmRecord(i));
            // refresh the summary sheet if it is showing this alarm
            if (alarmSummarySheet.getAlarmIdBeingShown() == i.getAlarmId()) {
                alarmSummarySheet.showAlarm(i);
            }
        }

        // The count is set before the branch, so the bar still reads zero when it is hidden.
        alarmInfoBar.setActiveAlarmsCount(activeAlarms.size());
        // With active alarms, the main button opens the pop-up menu and the info bar shows. With
        // none, it creates an alarm, the info bar hides and the suggestions are shown instead.
        if (!activeAlarms.isEmpty()) {
            alarmInfoBar.show();
            multiActionButton.setImageResource(R.drawable.ic_pop_up_menu_icon);
        } else {
            searchBar.expandSuggestions();
            mapView.clearMarkers();
            alarmInfoBar.hide();
            multiActionButton.setImageResource(R.drawable.create_alarm_icon);
            alarmSummarySheet.hide();
        }
    }

    /**
     * Each step consumes the back press only when it reports that it changed something, so the
     * order sets priority: pop-up menu, then quick-create sheet, then search bar, then summary
     * sheet, then the default close. For example, with both sheets open and the menu collapsed,
     * the first press hides only the quick-create sheet and the second hides the summary sheet.
     */
    @Override
    public void onBackPressed() {
        if (popUpMenu.collapse())
            return;
        if (quickCreateView.hide()) {
            // Mirrors the empty branch of updateAlarmViews, so suggestions come back only when no
            // alarm is active.
            if (activeAlarms.isEmpty())
                searchBar.expandSuggestions();
            mapView.removeSelectedMarker();
            return;
        }
        if (searchBar.handleBack())
            return;
        if (alarmSummarySheet.hide())
            return;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_maps);

        // dpToPx gives a fractional pixel value, and the int cast drops the fraction.
        mapPaddingTop = (int) DimensionUtils.dpToPx(this, 145);
        markerPadding = (int) DimensionUtils.dpToPx(this, 60);
        fabMargin = getResources().getDimensionPixelOffset(R.dimen.main_maps_fab_margins);
        fabSize = getResources().getDimensionPixelSize(R.dimen.main_maps_fab_size);

        multiActionButton = (FloatingActionButton) findViewById(R.id.multiActionButton);
        multiActionButton.setOnClickListener(clickListener);
        // Starts in create mode because activeAlarms is empty until the service reports alarms.
        multiActionButton.setImageResource(R.drawable.create_alarm_icon);

        popUpMenu = (PopUpCircleMenu) findViewById(R.id.popUpCircleMenu);
        popUpMenu.setVisibility(View.VISIBLE);
        popUpMenu.setListener(new PopUpMenuCallbacks());

        alarmListButton = (FloatingActionButton) findViewById(R.id.alarmListButton);
        alarmListButton.setOnClickListener(clickListener);

        alarmInfoBar = (ActiveAlarmResourcesInformationBarView) findViewById(R.id.activeAlarmResourceInformationBarView);

        searchBar = SuggestiveSearchBarView.findInActivity(R.id.suggestiveSearchBarView, this);
        searchBar.setOnLocationSelected(new LocationSelectedListener());
        topPopUpLayer = new ViewDialogHost((ViewGroup) findViewById(R.id.topPopUpMessageLayer));
        locationController = new LocationSettingsHelper(this, new LocationServicesCallbacks());

        // One database helper is shared by the alarm table, the map-type controller, the
        // what's-new checker and the active-alarm table built below.
        final AlarmsDbHelper helper = new AlarmsDbHelper(this);
        alarmRepository = new AlarmsTable(helper);
        // The controller is created before mapView is assigned. This works because MapViewProvider
        // reads the field each time it is called rather than capturing it here.
        mapTypeController = new MapTypeController(helper, new MapViewProvider());
        mapView = new MapAlarmMeView.Builder()
                .setAllowUserInteraction(true)
                .build(this, R.id.alarmMeMapView, mapCallback);

        alarmSummarySheet = (ActiveAlarmSummaryBottomSheet) findViewById(R.id.activeAlarmSelectedInformationView);
        alarmSummarySheet.setListener(new SheetCallbacks());
        // The behaviour comes from the wrapper view, not the sheet view itself, and the sheet is
        // then given it to drive its own expand and hide.
        BottomSheetBehavior alarmSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomSheetWrapper));
        alarmSummarySheet.setBottomSheetBehaviour(alarmSheetBehavior);

        permissionManager = new PermissionHelper(this, PermissionHelper.RequestCode.MAIN_MAPS_ACTIVITY, new PermissionCallbacks());
        permissionChecker = new PermissionChecker(this);
        alarmServiceConnection = new AlarmServiceConnector(this, new ActiveAlarmListener(), new AlarmServiceConnector.AlarmConnectionListener() {

        });
        whatsNewChecker = new WhatsNewChecker(helper);

        quickCreateView = new SummaryController(this, R.id.quickCreateAlarmSummary, new QuickCreateCallbacks());
        // Hidden at start, so isShown() is false until createAlarmAt opens the sheet.
        quickCreateView.hide();

        // This local checker is a separate instance from the field of the same name. Only this one
        // goes to the activator, and the field is what onEdit uses.
        final PermissionChecker permissionChecker = new PermissionChecker(this);
        MediaValidator mediaValidator = new MediaValidator(this);
        ActiveAlarmTable dao = new ActiveAlarmTable(helper);
        alarmActivator = new AlarmActivator(permissionChecker, mediaValidator, dao, new AlarmActivationListener());
        // The save controller receives the activator, the alarm table and the active-alarm table,
        // and reports back through AlarmCreateCallbacks.
        alarmSaveController = new AlarmSaveController(this, alarmActivator, alarmRepository, dao, new AlarmCreateCallbacks());

        subscriptionManager = new BillingHelper(this, new BillingHelper.BillingListener() {

        });
        confirmDialogs = new WarningDialog(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        whatsNewChecker.checkWhatsNew();
    }

    @Override
    protected void onResume() {
        // Billing connects before anything that later calls runWhenConnected. The service
        // connection is opened and then given serviceCallback, so start and pause run once it is
        // bound. Each resume queues the callback again for the new connection.
        super.onResume();
        subscriptionManager.connect();
        locationController.handleResume();
        searchBar.loadSavedPlaces();
        mapView.registerLightListener();
        mapTypeController.applyToMap();
        alarmServiceConnection.connect();
        alarmServiceConnection.runWhenConnected(serviceCallback);
        permissionManager.onActivityResumed();
    }

    @Override
    protected void onPause() {
        // Undoes the billing, light-sensor and service steps from onResume. Location checks and
        // dialogs are only stopped in onDestroy.
        super.onPause();
        subscriptionManager.disconnect();
        mapView.unregisterLightListener();
        alarmServiceConnection.disconnect();
    }

    /**
     * onResume loads the saved places and onStop cancels a pending search. Keep this pairing when
     * moving either call.
     */
    @Override
    protected void onStop() {
        super.onStop();
        searchBar.cancelPendingSearch();
    }

    @Override
    protected void onDestroy() {
        // Dismisses any dialog still showing so its window does not outlive the activity, and
        // stops the location checks started by the settings helper.
        super.onDestroy();
        permissionManager.dismissDialog();
        confirmDialogs.dismissFully();
        locationController.stopChecks();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionManager.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first handler that claims the result wins: location settings first, then the
        // activator, then the default.
        if (locationController.handleActivityResult(requestCode, resultCode))
            return;
        if (alarmActivator.onActivityResult(requestCode, resultCode, data))
            return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gives MapTypeController the map view through a getter, so it always sees the current field
     * value.
     */
    private class MapViewProvider extends MapTypeController.MapHost {
        @Override
        public MapAlarmMeView getMapView() {
            return mapView;
        }
    }

    /**
     * Receives the save controller's results for quick-create. Conflicts and validation problems
     * are not resolved here. An error message sends the user to the normal create screen instead.
     */
    private final class AlarmCreateCallbacks implements AlarmSaveController.AlarmSaveListener {

        @Override
        public boolean hasPermission() {
            // Being subscribed is the only check used to answer whether saving is allowed.
            return subscriptionManager.getBillingService().isSubscribed();
        }

        @Override
        public void onSetConflicts(Set<Object> objects) {
            topPopUpLayer.showError(getString(R.string.must_be_subscriber_to_create_alarm), MessageTypes.Severity.ERROR);
        }

        @Override
        public void onRequirementsNeeded(final Set<RequiredPermission> locationAccess, final Alarm.AlarmBuilder builder, final AlarmSaveController.SaveMode mode) {
            // Missing permissions are requested with a OnceRunnable that retries saveAlarm with
            // the same mode and builder.
            permissionManager.requestPermissions(new OnceRunnable() {
                @Override
                public void execute() {
                    saveAlarm(mode, builder);
                }
            }, locationAccess);
        }

        @Override
        public void onConflictsFound(Map<ValidationField, Collection<ValidationError>> map) {
            topPopUpLayer.showError(getString(R.string.something_wrong_with_alarm_use_normal_create_alarm), MessageTypes.Severity.ERROR);
        }

        @Override
        public void onError(Exception e) {
            log.logThrowable(e);
        }

        @Override
        public void onConflictMessage(String message, Alarm.AlarmBuilder builder, AlarmSaveController.SaveMode mode) {
            log.logThrowable(new UnsupportedOperationException());
            topPopUpLayer.showError(getString(R.string.something_wrong_with_alarm_use_normal_create_alarm), MessageTypes.Severity.ERROR);
        }

        @Override
        public void onAlarmSaved(Alarm alarm) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void onScheduleChanged() {
        }

        @Override
        public void onScheduleRemoved() {
        }
    }

    /**
     * Receives the activator's results. hasTier ignores which tier is asked for, so any
     * subscription answers true for every tier.
     */
    private final class AlarmActivationListener implements AlarmActivator.ActivationListener {
        @Override
        public boolean hasTier(AlarmActivator.SubscriptionTier subscription) {
            return subscriptionManager.getBillingService().isSubscribed();
        }

        @Override
        public void onPermissionsRequired(Set<RequiredPermission> permissions, final Set<Alarm> alarms) {
            // After the permission request, the same set of alarms is activated again, but only
            // once billing is connected, because activation asks hasTier.
            permissionManager.requestPermissions(new OnceRunnable() {
                @Override
                public void execute() {
                    subscriptionManager.runWhenConnected(new Runnable() {
                        @Override
                        public void run() {
                            alarmActivator.activate(alarms);
                        }
                    });
                }
            }, permissions);
        }

        @Override
        public void onSubscriptionRequired(AlarmActivator.SubscriptionTier requiredTier, Set<Alarm> basicAlarms, Set<Alarm> premiumAlarms) {
        }

        @Override
        public void onPremiumResult(boolean hasPremium) {
            // The premium flag becomes the creatingAlarm argument, so location requests resume
            // only when it is true.
            onQuickAlarmCreated(hasPremium);
        }

        @Override
        public void onCorruptAlarms(Set<Alarm> alarms, Set<Alarm> corruptAlarms) {
            log.logThrowable(new IllegalStateException("Alarm corrupt already"));
            topPopUpLayer.showError(getString(R.string.default_ringtone_notification_is_corrup_use_normal_create), MessageTypes.Severity.ERROR);
        }
    }

    private final class QuickCreateCallbacks extends SummaryController.SummaryCallback {

        @Override
        protected void onPeekHeightChanged(int peekHeight) {
            // The sheet's peek height becomes the map's bottom padding, so the map's padded area
            // ends where the sheet starts.
            mapView.getMap().setPadding(
                    fabMargin,
                    mapPaddingTop,
                    fabMargin,
                    peekHeight);
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
            // Interpolates from the collapsed height, which is the summary sheet's calculated
            // height, up to the full measured height. For example, collapsed 300 px, measured 900
            // px and slideOffset 0.5 give 300 + 600 × 0.5 = 600 px of bottom padding.
            int peekHeight = alarmSummarySheet.getCalculatedSheetHeight() + (int) ((bottomSheet.getMeasuredHeight() - (alarmSummarySheet.getCalculatedSheetHeight())) * slideOffset);
            mapView.getMap().setPadding(
                    fabMargin,
                    mapPaddingTop,
                    fabMargin,
                    peekHeight
            );
            // The buttons shrink linearly as the sheet opens. For example, with fabSize 168 px, an
            // offset of 0.25 gives 126 px and an offset of 1 gives 0 px.
            int buttonSize = (int) (fabSize * (1 - slideOffset));
            applyButtonSize(alarmListButton, buttonSize);
            applyButtonSize(multiActionButton, buttonSize);
        }

        private void applyButtonSize(FloatingActionButton button, int buttonSize) {
            // The existing params are changed and then passed back through setLayoutParams, which
            // makes the view lay out again at the new size.
            ViewGroup.LayoutParams p = button.getLayoutParams();
            p.height = buttonSize;
            p.width = buttonSize;
            button.setLayoutParams(p);
        }

        @Override
        public void onSave(final Alarm.AlarmBuilder builder) {
            saveAlarm(AlarmSaveController.SaveMode.SAVE, builder);
        }

        @Override
        public void onStart(final Alarm.AlarmBuilder builder) {
            saveAlarm(AlarmSaveController.SaveMode.SAVE_AND_USE, builder);
        }

        @Override
        public void onContinue(Alarm.AlarmBuilder builder) {
            // Hands the built, unsaved alarm to the full editor, then closes quick-create exactly
            // as a successful plain save does.
            Navigator.openEditAlarmFromContext(MainMapsActivity.this, builder.build());
            mapView.removeSelectedMarker();
            quickCreateView.hide();
            if (activeAlarms.isEmpty())
                searchBar.expandSuggestions();
        }
    }

    /**
     * Both modes wait for billing to connect. Any mode other than SAVE and SAVE_AND_USE throws.
     */
    private void saveAlarm(final AlarmSaveController.SaveMode mode, final Alarm.AlarmBuilder builder) {
        subscriptionManager.runWhenConnected(new Runnable() {
            @Override
            public void run() {
                if (AlarmSaveController.SaveMode.SAVE_AND_USE.equals(mode)) {
                    // On success the sheet closes through onQuickAlarmCreated(true). On failure
                    // the sheet stays open, and the save controller's callbacks report the reason.
                    if (alarmSaveController.saveAndUse(builder, null))
                        onQuickAlarmCreated(true);
                } else if (AlarmSaveController.SaveMode.SAVE.equals(mode)) {
                    // NO_ALARM_ID means nothing was stored, so the sheet and its marker are left
                    // as they are.
                    if (alarmSaveController.save(builder, null) != Alarm.AlarmBuilder.NO_ALARM_ID) {
                        locationController.resumeRequest();
                        mapView.removeSelectedMarker();
                        quickCreateView.hide();
                        if (activeAlarms.isEmpty())
                            searchBar.expandSuggestions();
                    }
                } else throw new UnsupportedOperationException();
            }
        });
    }

    /**
     * Records the quick-create event, then closes the sheet and removes its marker. Location
     * requests resume only when creatingAlarm is true.
     */
    private void onQuickAlarmCreated(boolean creatingAlarm) {
        Answers.getInstance().logCustom(new CustomEvent("Main Page Quick Alarm"));
        quickCreateView.hide();
        mapView.removeSelectedMarker();
        if (creatingAlarm)
            locationController.resumeRequest();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to the search bar first, so it can close the keyboard, and is then
        // dispatched normally.
        searchBar.dismissKeyboardOnTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Runs each time the service connection becomes ready after a resume, calling start and then
     * pause in that order. A RemoteException is thrown on to the connector.
     */
    private class ServiceCallbacks implements AlarmServiceConnector.AlarmAction {
        @Override
        public void onServiceReady(AhsInterface service) throws RemoteException {
            service.start();
            service.pause();
        }
    }

    private class LocationSelectedListener implements OnLocationSelectedListener {
        @Override
        public void onLocationSelected(LocatedSuggestion location) {
            // The suggestion subtitle becomes the alarm's name, and the location becomes its
            // coordinate.
            createAlarmAt(location.getLocation().toLatLng(), location.getSubtitle());
        }
    }

    private final class LocationServicesCallbacks implements LocationSettingsHelper.LocationSettingsCallback {

        @Override
        public void onLocationReady() {
        }

        @Override
        public void onLocationCancelled() {
            // The error's action calls resumeRequest, which runs the location settings request
            // again.
            topPopUpLayer.showGpsError(new ViewDialogHost.DialogAction() {
                @Override
                public void run() {
                    locationController.resumeRequest();
                }

                @Override
                public String getLabel() {
                    return getString(R.string.toggle_location_services);
                }
            });
        }

        @Override
        public void onLocationError() {
            topPopUpLayer.showLocatingModeError();
        }
    }

    private class PermissionCallbacks implements PermissionHelper.PermissionsCallback {
        @Override
        public void onRequired(Collection<RequiredPermission> required) {
            // With several missing permissions, one message per permission is listed under a
            // shared header. With exactly one, a single requirement message is shown. An empty
            // collection shows nothing.
            if (required.size() > 1) {
                List<String> messagesList = new ArrayList<>();
                for (RequiredPermission p : required)
                    messagesList.add(getString(p.getMessageResId()));

                topPopUpLayer.showPermissionError(getString(R.string.general_header_need_permissions), messagesList, MessageTypes.Severity.ERROR);
            } else if (required.size() == 1) {
                topPopUpLayer.showRequirement(required.iterator().next().getMessageResId());
            }
        }
    }

    private class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.locationSearchButton:
                    // When online, this case does nothing further here.
                    if (!NetworkUtils.isConnected(MainMapsActivity.this)) {
                        topPopUpLayer.showError(getString(R.string.no_connection_no_search), MessageTypes.Severity.ERROR);
                    }
                    break;
                case R.id.multiActionButton:
                    // With no active alarm, the main button opens the create screen. Otherwise it
                    // toggles the pop-up menu.
                    if (activeAlarms.isEmpty()) {
                        Navigator.openCreateAlarm(MainMapsActivity.this);
                    } else {
                        if (popUpMenu.isExpanded())
                            popUpMenu.collapse();
                        else
                            popUpMenu.expand();
                    }
                    break;
                case R.id.alarmListButton:
                    Navigator.openAlarmList(MainMapsActivity.this);
                    break;
            }
        }
    }

    private class SheetCallbacks implements ActiveAlarmSummaryBottomSheet.SheetListener {

        @Override
        public void onSlide(float slideOffset) {
            // The map can be null before it has loaded, so padding is skipped then.
            if (mapView.getMap() == null)
                return;
            // slideOffset is cast to int and used directly as pixels of bottom padding.
            mapView.getMap().setPadding(
                    fabMargin,
                    mapPaddingTop,
                    fabMargin,
                    (int) slideOffset
            );
        }

        @Override
        public void onEdit(int viewAlarmId) {
            // Only the alarm's base permissions are checked. When any are missing, an error shows
            // with the value 5 and the editor opens from the OnceRunnable passed to the permission
            // request.
            final Alarm alarm = alarmRepository.getAlarm(viewAlarmId);
            Set<RequiredPermission> missing = permissionChecker.getBasePermissions(alarm);
            if (!missing.isEmpty()) {
                topPopUpLayer.showError(getString(R.string.cannot_edit_alarm) + ". " + getString(R.string.requires_permissiones), MessageTypes.Severity.ERROR, 5);
                permissionManager.requestPermissions(new OnceRunnable() {
                    @Override
                    public void execute() {
                        Navigator.openEditAlarm(MainMapsActivity.this, alarm);
                    }
                }, missing);
            } else
                Navigator.openEditAlarm(MainMapsActivity.this, alarm);
        }

        @Override
        public void onStop(int viewAlarmId) {
            // Any exception, including one from a missing service, is logged rather than shown to
            // the user.
            try {
                alarmServiceConnection.getAlarmService().setMode(viewAlarmId);
            } catch (Exception e) {
                log.logThrowable(e);
            }
        }

        @Override
        public void onSpotlight(int groupId) {
            // A false result means the camera did not move, and the user is told.
            if (!mapView.showSpotlightMarker(groupId)) {
                topPopUpLayer.showError("Failed to move camera", MessageTypes.Severity.ERROR);
            }
        }

        @Override
        public void onFocusWithLocation(int groupId) {
            if (!mapView.animateToMarker(groupId)) {
                topPopUpLayer.showError("Failed to move camera", MessageTypes.Severity.ERROR);
            }
        }

    }

    private class PopUpMenuCallbacks implements PopUpCircleMenu.MenuListener {
        @Override
        public void onStopAllAlarms() {
            try {
                final AhsInterface service = alarmServiceConnection.getAlarmService();
                if (service != null)
                    service.stop();
            } catch (RemoteException e) {
                log.logThrowable(e);
            }
        }

        @Override
        public void onSettings() {
            Navigator.openSettings(MainMapsActivity.this);
        }

        @Override
        public void onShowAllAlarms() {
            mapView.showAllMarkers();
        }

        @Override
        public void onCreateAlarm() {
            Navigator.openCreateAlarm(MainMapsActivity.this);
        }
    }

    private class MapCallbacks implements MapAlarmMeView.MapChangeStateListener {

        @Override
        public void onMapAttached(GoogleMap map) {
            // ignore
        }

        @Override
        public void onMapInitialized(final GoogleMap map) {
            // Posted to the sheet's message queue, so the heights are read after this callback
            // returns rather than during it.
            quickCreateView.post(new Runnable() {
                @Override
                public void run() {
                    int peek;
                    if (quickCreateView.isShown()) {
                        // The bottom padding is the larger of the two sheet heights while
                        // quick-create is showing. For example, a summary height of 300 and a
                        // quick-create height of 450 give 450.
                        peek = alarmSummarySheet.getCalculatedSheetHeight() >= quickCreateView.getLayoutHeight() ? alarmSummarySheet.getCalculatedSheetHeight() : quickCreateView.getLayoutHeight();
                    } else peek = alarmSummarySheet.getCalculatedSheetHeight();
                    mapView.getMap().setPadding(
                            fabMargin,
                            mapPaddingTop,
                            fabMargin,
                            peek
                    );
                }
            });

        }

        @Override
        public void onMapPrepared(GoogleMap map) {
            // ignore
        }

        @Override
        public void onMapClick(final LatLng latLng) {
            // Every tap is saved as a location bias, even when the user then declines the dialog.
            LocationBias.saveLocation(MainMapsActivity.this, latLng, LocationBias.BiasType.CLICK);
            // With alarms already active, a yes/no dialog asks first, and only yes calls
            // createAlarmAt. With none, the alarm is created straight away.
            if (!activeAlarms.isEmpty()) {
                confirmDialogs.show(new WarningDialog.WarningDialogBuilder()
                        .setFirstButton(new DialogButton() {
                            @Override
                            public void onClick() {
                                createAlarmAt(latLng, null);
                            }

                            @Override
                            public String getLabel() {
                                return getString(R.string.yes_normal);
                            }

                        }).setSecondButton(new DialogButton() {
                            @Override
                            public String getLabel() {
                                return getString(R.string.no_normal);
                            }

                            @Override
                            public void onClick() {
                            }
                        }).setDismissOnBoth(true).setCancelable(true).setCanceledOnTouchOutside(true)
                        .build(R.drawable.warning_icon, getString(R.string.create_an_alarm_question)));
                return;
            }
            createAlarmAt(latLng, null);
        }

        @Override
        public void onMapLongPress() {
            // While quick-create is open, a long press asks whether to cancel, and yes undoes the
            // sheet the same way the back button does. Otherwise a long press only hides the
            // summary sheet.
            if (quickCreateView.isShown()) {
                confirmDialogs.show(new WarningDialog.WarningDialogBuilder()
                        .setCanceledOnTouchOutside(true)
                        .setDismissOnBoth(true)
                        .setCancelable(true)
                        .setFirstButton(new DialogButton() {

                            @Override
                            public void onClick() {
                                quickCreateView.hide();
                                if (activeAlarms.isEmpty())
                                    searchBar.expandSuggestions();
                                mapView.removeSelectedMarker();
                            }

                            @Override
                            public String getLabel() {
                                return getString(R.string.yes_normal);
                            }
                        }).setSecondButton(new DialogButton() {
                            @Override
                            public String getLabel() {
                                return getString(R.string.no_normal);
                            }

                            @Override
                            public void onClick() {

                            }
                        }).build(R.drawable.warning_icon, getString(R.string.cancel_create_alarm_question)));
                return;
            }
            alarmSummarySheet.hide();
        }

        @Override
        public void onMarkerSelected(final int alarmId) {
            // Linear search of activeAlarms by id. A match opens the summary sheet, and its
            // runnable moves the camera to the marker. The quick-create sheet and its marker are
            // closed in the same step.
            for (AlarmInfo i : activeAlarms) {
                if (i.getAlarmId() == alarmId) {
                    alarmSummarySheet.showAlarm(i, new Runnable() {
                        @Override
                        public void run() {
                            if (!mapView.animateToMarker(alarmId)) {
                                topPopUpLayer.showError(getString(R.string.failed_to_move_camera), MessageTypes.Severity.ERROR);
                            }
                        }
                    });
                    mapView.removeSelectedMarker();
                    quickCreateView.hide();
                    return;
                }
            }
            // Reached only when no entry has that id.
            log.logThrowable(new IllegalStateException("Alarm selected but could not find in the list of active alarms!"));
        }

        @Override
        public void onMapDetached(GoogleMap map) {
            // ignore
        }

    }

    /**
     * Binder stub for the alarm service's callbacks. Binder calls do not arrive on the main
     * thread, so each one posts its work with runOnUiThread, and activeAlarms and the views are
     * only touched there.
     */
    private class ActiveAlarmListener extends ServiceListener.Stub {
        @Override
        public void onAlarmUpdated(final AlarmInfo item, int alarmCount) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The item is appended to the list, and all views are then redrawn from it.
                    activeAlarms.add(item);
                    updateAlarmViews();
                    locationController.resumeRequest();
                    // Suggestions collapse only when the search query is empty, so a typed query
                    // keeps its results visible.
                    if (searchBar.isQueryEmpty()) {
                        searchBar.collapseSuggestions();
                    }
                }
            });
        }

        @Override
        public void onProgress(final int alarmId, int alarmCount) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Handled as a removal. The marker and the list entry go, the summary sheet
                    // hides if it shows that alarm, and views are redrawn. A missing entry is
                    // logged, and the redraw still happens.
                    mapView.removeMarker(alarmId);
                    AlarmInfo theAlarm = null;
                    for (AlarmInfo i : activeAlarms) {
                        if (i.getAlarmId() == alarmId) {
                            theAlarm = i;
                            break;
                        }
                    }
                    if (theAlarm == null) {
                        log.logThrowable(new IllegalStateException("Could not find removed alarm!"));
                    } else activeAlarms.remove(theAlarm);
                    if (alarmSummarySheet.getAlarmIdBeingShown() == alarmId) {
                        alarmSummarySheet.hide();
                    }
                    updateAlarmViews();
                }
            });
        }

        @Override
        public void onStarted() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearActiveAlarms();
                }
            });
        }

        @Override
        public void onLocationUpdate(final Coordinates location, final float bearing, boolean hasAlarms) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The user's position is shown with the bearing reported by the service.
                    mapView.showPointer(new ZoomLocation(location.toLatLng(), bearing));
                }
            });
        }

        @Override
        public void onMessage(final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Enum.valueOf throws IllegalArgumentException when the message is not exactly
                    // the name of a GpsSignalStatus constant.
                    AlarmHereService.GpsSignalState.GpsSignalStatus statusEnum = AlarmHereService.GpsSignalState.GpsSignalStatus.valueOf(message);
                    alarmInfoBar.setGPSStatus(statusEnum);
                }
            });
        }

        @Override
        public void onAlarmChanged(final AlarmInfoList items) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A full snapshot replaces the list without clearing markers first.
                    setActiveAlarms(items.getItems());
                }
            });
        }

        @Override
        public void onAlarmRemoved(final AlarmInfoList items) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // markers can only be rebuilt once the map has loaded
                    mapView.runWhenMapLoaded(new OnceRunnable() {
                        @Override
                        public void execute() {
                            // All markers are cleared first because updateAlarmViews only adds
                            // markers. Without this, markers of removed alarms would stay on the
                            // map.
                            mapView.clearMarkers();
                            setActiveAlarms(items.getItems());
                            // Location settings are requested again and suggestions collapsed only
                            // when some alarm is left. showAllMarkers runs in either case.
                            if (!activeAlarms.isEmpty()) {
                                locationController.requestLocationSettings();
                                searchBar.collapseSuggestions();
                            }
                            mapView.showAllMarkers();
                        }
                    });
                }
            });
        }
    }
}
