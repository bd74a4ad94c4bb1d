/*
 * Hosts the map screen where a place is picked by search or tap, a radius is set, and a location
 * alarm is created, edited or shown while active. onCreate wires the views, dialogs, MapController
 * and ResultHandler, and onStart and onResume decide the mode in checkActiveAlarmMode and bind
 * AlarmHereService. The service connection registers alarmServiceListener, whose callbacks post
 * bar and map updates to the UI thread. Results from the search, alarm list, edit and units
 * screens return through onActivityResult, which passes alarms through handleAlarmWithPermissions
 * and handleNewAlarm to startAlarmHereService. The flags isChoosingLocation and isAddAlarmFromList
 * switch to a pick-location mode that returns coordinates instead of starting alarms and keeps the
 * service binding alive. isNavigating blocks duplicate navigation until onResume clears it.
 */
package com.jalleria.alarm_me.activities.mapsactivity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.AlarmListeners;
import com.jalleria.alarm_me.AlarmService;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.RatingActivity;
import com.jalleria.alarm_me.activities.alarmactivity.AlarmEditActivity;
import com.jalleria.alarm_me.activities.alarmactivity.AlarmListActivity;
import com.jalleria.alarm_me.activities.alarmactivity.map.MapController;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.location.ActiveLocation;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.prefs.LocationPrefs;
import com.jalleria.alarm_me.activities.mapsactivity.results.ResultHandler;
import com.jalleria.alarm_me.activities.subscription.billing.BillingService;
import com.jalleria.alarm_me.activities.suggestiveactivity.SuggestiveSearchActivity;
import com.jalleria.alarm_me.storage.AlarmRepository;
import com.jalleria.alarm_me.storage.DatabaseHelper;
import com.jalleria.alarm_me.storage.DefaultAlarmSettings;
import com.jalleria.alarm_me.storage.FeedbackSettings;
import com.jalleria.alarm_me.storage.SubscriptionState;
import com.jalleria.alarm_me.storage.VersionSettings;
import com.jalleria.alarm_me.custom_application.AlarmMeApplication;
import com.jalleria.alarm_me.feedback.FeedbackSender;
import com.jalleria.alarm_me.utils.DeviceChecks;
import com.jalleria.alarm_me.utils.Logger;
import com.jalleria.alarm_me.utils.PermissionResults;
import com.jalleria.alarm_me.utils.SavedLocation;
import com.jalleria.alarm_me.utils.maps.MapUpdate;
import com.jalleria.alarm_me.utils.gps.ProviderInstaller;
import com.jalleria.alarm_me.model.Coordinates;
import com.jalleria.alarm_me.model.Distance;
import com.jalleria.alarm_me.model.LocationStore;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.views.MessageBar;
import com.jalleria.alarm_me.model.views.dialogs.DialogPresenter;
import com.jalleria.alarm_me.model.views.dialogs.DistanceSelector;
import com.jalleria.alarm_me.model.views.messages.bar.types.MessageType;
import com.jalleria.alarm_me.model.enums.DistanceUnits;
import com.jalleria.alarm_me.model.enums.LocationSource;

import java.io.FileOutputStream;

/**
 * Implements MapController.Listener, so map readiness, camera movement, and the back and cancel
 * requests raised by the map controller are routed to the callbacks below.
 */
public class MapsActivity extends AppCompatActivity implements MapController.Listener {

    /**
     * Owns the GoogleMap and its overlays; setTopPadding and the list button check getMap() for
     * null because the map can be absent before it is ready.
     */
    private MapController mapController;
    private TextView searchEntry;
    private ImageButton clearButton;
    private LinearLayout listButton;
    private RelativeLayout alarmHereButton;
    private RelativeLayout distanceInputLayout;
    private TextView distanceUnitIndicator = null;
    private TextView distanceInput;
    private LinearLayout distanceUnitsDropDown;
    private LinearLayout showHintsButton;
    private LinearLayout suggestiveBarPanel;
    /**
     * The request codes searchRequestCode, alarmListRequestCode and onTheFlyRequestCode are
     * matched in onActivityResult to decide how the returned Intent is read.
     */
    public final int searchRequestCode = 3958;
    public final int alarmListRequestCode = 3968;
    public final int onTheFlyRequestCode = 3954;
    private final Logger log = new Logger(getClass());
    private InputMethodManager inputMethodManager;
    /**
     * Matched in onActivityResult to read the selected DistanceUnits from the result and push the
     * new radius to the map.
     */
    private final int unitsRequestCode = 54753;
    private TranslateAnimation startAnimation;
    private TranslateAnimation endAnimation;
    /**
     * Shared distance state holding units, value and radius; the distance selector writes to it,
     * and createAlarmFromMap, the map radius and the outgoing intents all read from it.
     */
    private final Distance.DistanceState distanceSettings = Distance.provider().getState();
    private DialogPresenter dialogManager;
    private DistanceSelector distanceSelector;
    /**
     * Null while no active alarm is displayed; ensureAlarmBar creates it once, and it is dismissed
     * and nulled when the service reports no alarm or the alarm stops.
     */
    private ActiveAlarmBar activeAlarmBar = null;
    private MessageBar messageBar;
    /**
     * Holds an alarm that handleNewAlarm chose to defer instead of starting right away.
     */
    private Alarm pendingAlarm = null;
    /**
     * True between onServiceConnected and either unbinding or disconnection; unbindService is only
     * called while it is true.
     */
    private boolean isBound = false;
    private AlarmService alarmService;
    private ResultHandler resultHandler;
    private BillingService billingService;
    /**
     * Duration in milliseconds of both top-bar slide animations.
     */
    private int animationDuration = 350;
    /**
     * Starts true because createAnimations plays the hide animation at once; showTopBar and
     * hideTopBar only act when this flag says the bar is in the opposite state.
     */
    private boolean isTopBarHidden = true;
    /**
     * Pick-location mode, set by checkActiveAlarmMode when the caller is AlarmEditActivity or the
     * list action is used; in this mode createAlarmFromMap returns coordinates and the alarm
     * service is neither bound nor unbound.
     */
    private boolean isChoosingLocation = false;
    /**
     * Set when the intent action is ADD_ALARM_FROM_LIST; createAlarmFromMap then opens
     * AlarmEditActivity with the picked location instead of returning a result.
     */
    private boolean isAddAlarmFromList = false;
    /**
     * Name of the searched place, forwarded as PASSED_LOC_REAL_NAME; it is cleared by
     * onBackRequested, so a place tapped afterwards carries no name.
     */
    private String selectedPlaceName = null;
    /**
     * Once true, bindAlarmServiceIfNeeded stops clearing the search text and map on later resumes
     * while the service is unbound.
     */
    private boolean shouldRebindService = false;
    /**
     * Set after search or units results in pick mode, so onResume skips restarting the map and
     * re-running mode detection, and checkActiveAlarmMode reuses the current flags.
     */
    private boolean resumeFromEditScreen = false;
    /**
     * An alarm waiting for permission; onStart and the 141 permission result replay it through
     * handleNewAlarm, which clears it first.
     */
    private Alarm alarmAfterPermission = null;
    /**
     * Quarter-size map snapshot; when it is non-null, the list screen is told about the
     * maps_bg.png background file.
     */
    private Bitmap mapScreenshot = null;
    private AlarmRepository alarmDao;
    private DatabaseHelper preferences;
    /**
     * Set by requestInterstitialIfNeeded when an interstitial is due for a non-premium user, and
     * read by shouldDeferNewAlarm.
     */
    private boolean shouldRequestInterstitial = false;
    /**
     * Limits showMinimalHints to one display per activity instance.
     */
    private boolean minimalHintsShown = false;
    private LocationPrefs locationPrefs;
    /**
     * While true, onCancelRequested leaves the map untouched; clearTouchGuard sets it back to
     * false 600 ms after the keyboard is dismissed.
     */
    private boolean isTouchGuarded = false;
    /**
     * Guards against starting two screens from repeated taps; it is set before leaving and reset
     * in onResume.
     */
    private boolean isNavigating = false;
    /**
     * Kept so the no-GPS dialog can be dismissed before a new one is built and on destroy, which
     * avoids a window leak.
     */
    private AlertDialog gpsDialog = null;
    private ProviderInstaller providerInstaller;
    /**
     * One-shot bypass of the small-radius warning; createAlarmFromMap resets it right after the
     * radius checks pass.
     */
    private boolean skipRadiusWarning = false;
    private boolean isFeedbackShowing = false;

    /**
     * Restores the listeners removed before navigation; the alarm-here button only gets its
     * listener while the top bar is visible, so a slid-away button cannot create alarms.
     */
    private void setupClickListeners(){
        searchEntry.setOnClickListener(clickListener);
        clearButton.setOnClickListener(clickListener);
        listButton.setOnClickListener(clickListener);
        alarmHereButton.setOnClickListener(isTopBarHidden ? null : clickListener);
        updateClearButtonVisibility();
    }

    /**
     * Called before opening another screen so repeated taps cannot launch it twice; onResume calls
     * setupClickListeners to re-enable them.
     */
    private void removeClickListeners() {
        searchEntry.setOnClickListener(null);
        clearButton.setOnClickListener(null);
        listButton.setOnClickListener(null);
        alarmHereButton.setOnClickListener(null);
    }

    /**
     * Clears the picked target, restores the default distance, refreshes the distance labels,
     * empties the search field and hides the keyboard; the input manager null check covers calls
     * made before onCreate sets it.
     */
    private void resetMapState() {
        mapController.reset();
        distanceSettings.reset();
        updateDistanceText();
        clearSearchField();
        if(inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(distanceInput.getWindowToken(), 0);
        }
    }

    private void clearSearchField() {
        searchEntry.setText("");
        clearButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the clear button only when the search field holds text, for example after
     * handleSearchResult writes the place name.
     */
    private void updateClearButtonVisibility() {
        String searchText = searchEntry.getText().toString();
        boolean shouldClear = !searchText.isEmpty()
                && !searchText.equals("");
        if (shouldClear) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Validates in a fixed order: a searched or tapped location must exist, the checked radius
     * must be below 4000, the radius must be positive, and a radius under 600 shows a warning
     * unless bypassed. Example: with radius 300 and no bypass, showRadiusWarning runs and returns;
     * choosing "it's okay" sets skipRadiusWarning and re-enters this method, which now passes on
     * to creation.
     */
    private void createAlarmFromMap() {
        if (!mapController.hasLocationFrom(LocationSource.SEARCHED, LocationSource.CLICK)) {
            messageBar.show(getString(R.string.need_a_location_first),
                    MessageType.ERROR, 4);
            return;
        }
        if (distanceSettings.getCheckedRadius() >= 4000) {
            messageBar.show(getString(R.string.radius_too_large),
                    MessageType.ERROR, 4);
            return;
        }
        if (distanceSettings.getRadius() <= 0) {
            messageBar.show(getString(R.string.greater_than_zero),
                    MessageType.ERROR, 4);
            return;
        }
        if (!skipRadiusWarning && distanceSettings.getRadius() < 600) {
            showRadiusWarning();
            return;
        }
        // Resets the bypass before the navigation guard so the next alarm attempt shows the
        // warning again.
        skipRadiusWarning = false;
        // A second tap while a screen is already opening stops here; onResume clears isNavigating.
        if (isNavigating) {
            return;
        }
        isNavigating = true;

        // Read before resetMapState runs at the end, which clears the target.
        LatLng targetLatLng = mapController.getTargetLocation();
        // create the alarm / update the location
        if (isAddAlarmFromList || isChoosingLocation) {

            // remove click listeners so they can't spaz out if they keep clicking
            removeClickListeners();
            Intent intent = new Intent(this, AlarmEditActivity.class);
            log.info("----------------Passing realName to ADDALARM : " +
                    selectedPlaceName);
            Coordinates coords =
                    new Coordinates(targetLatLng.latitude,
                            targetLatLng.longitude);

            intent.putExtra("LOCATION_DISTANCE_UNITS",
                    distanceSettings.getDistance());
            intent.putExtra("PASSED_LOC_REAL_NAME",
                    selectedPlaceName);
            // From the list, a new editor is started with the same action and coordinate key that
            // createAlarmAtLocation uses; from the editor, the coordinates are returned to the
            // caller through setResult before finish.
            if (isAddAlarmFromList) {
                intent.setAction("ACBA1232");
                intent.putExtra("PLTOAAA5454587", coords);
                startActivity(intent);
            } else {
                intent.putExtra("PASSED_LOC_ASDJAJKHF", coords);
                setResult(RESULT_OK,
                        intent);
            }
            // finish activity back to AddAlarm

            finish();
        } else {
            // Opens the editor for a result, which returns under onTheFlyRequestCode.
            createAlarmAtLocation(targetLatLng);
        }
        // Runs after either branch, so the picked spot and distance are cleared once the location
        // has been handed on.
        resetMapState();
        overridePendingTransition(R.animator.fadein, R.animator.fadeout);
        shouldDeferNewAlarm();
    }

    /**
     * When no dialog exists or the user has turned the warning off, it falls back to the bypass
     * path so creation is not blocked. Otherwise it registers two actions and shows the
     * RADIUS_RECOMMENDATION dialog: the first action sets the bypass and retries creation, while
     * the second leaves the map unchanged so the radius can be edited.
     */
    private void showRadiusWarning() {
        if(dialogManager == null) {
            log.error(new IllegalStateException("Trying to process warning radius but dialog is null!"));
            skipRadiusWarningAndCreate();
            return;
        }
        if(!locationPrefs.getHintPrefs().shouldShowRadiusWarning()) {
            log.warn("Not showing radius recommendation, user don't want to see anymore");
            skipRadiusWarningAndCreate();
            return;
        }
        dialogManager.show(new DialogPresenter.Action(R.string.it_s_okay, true) {
            @Override public void execute() {
                skipRadiusWarning = true;
                createAlarmFromMap();
            }
        }, new DialogPresenter.Action(R.string.return_text, true) {
            @Override public void execute() {
                // do nothing
            }
        });
        dialogManager.show(DialogPresenter.DialogType.RADIUS_RECOMMENDATION);
    }

    /**
     * Sets the bypass and re-runs createAlarmFromMap, which skips the under-600 check once.
     */
    private void skipRadiusWarningAndCreate() {
        skipRadiusWarning = true;
        createAlarmFromMap();
    }

    /**
     * Shows the full maps hint dialog, and does nothing except log when the dialog presenter is
     * missing.
     */
    private void showMapsHints() {
        if(dialogManager == null) {
            log.error(new IllegalStateException("Trying to show dialog with a null dialog!"));
            return;
        }
        dialogManager.show(DialogPresenter.DialogType.MAPS);
        shouldDeferNewAlarm();
    }

    /**
     * Shows the minimal hints only when the hint preferences allow it; minimalHintsShown is set
     * only after a real display, so a missing dialog leaves the chance for a later call.
     */
    private void showMinimalHints() {
        if(!minimalHintsShown) {
            if (!locationPrefs.getHintPrefs().shouldShowMinimalHints()) {
                return;
            }
            if(dialogManager == null) {
                log.error(new IllegalStateException("Trying to show dialog with a null dialog!"));
                return;
            }
            dialogManager.show(DialogPresenter.DialogType.MAPS_MINIMAL);
            minimalHintsShown = true;
        }
    }

    /**
     * Runs when the service reports the alarm stopped; it drops the active bar, the overlays and
     * the search text so the map returns to its idle state.
     */
    private void resetMapAndSearch() {
        if (activeAlarmBar != null) {
            activeAlarmBar.dismiss();
            activeAlarmBar = null;
        }
        searchEntry.setText("");
        mapController.clearOverlays();
        mapController.reset();
        updateClearButtonVisibility();
    }

    /**
     * Only the add-from-list mode shows the minimal hints here, once the map exists to sit under
     * the dialog.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        if(isAddAlarmFromList) {
            // needs to be showing this the first time
            showMinimalHints();
        }
    }

    /**
     * The suggestive bar and the hints button are shown and hidden together.
     */
    private void showSuggestiveBar() {
        suggestiveBarPanel.setVisibility(View.VISIBLE);
        showHintsButton.setVisibility(View.VISIBLE);
    }

    private void hideSuggestiveBar() {
        suggestiveBarPanel.setVisibility(View.GONE);
        showHintsButton.setVisibility(View.GONE);
    }

    private void hideMessages() {
        resultHandler.cancel();
    }

    /**
     * Tells the bound service that location is usable only when both the GPS provider and device
     * location are on; it is skipped while unbound, and remote failures are logged.
     */
    private void updateGpsAvailability() {
        if(alarmService == null) {
            return;
        }
        log.info("Checking location GPS availability ");
        try {
            boolean isGpsEnabled = DeviceChecks.isGpsEnabled(this);
            boolean enabled = isGpsEnabled && DeviceChecks.isLocationEnabled(this);
            alarmService.setGpsAvailable(enabled);
        } catch (NullPointerException | RemoteException e) {
            log.error(e);
        }
    }

    /**
     * Persists the picked point with its source so refreshLocationFromSaved and hasNoSavedLocation
     * can find it later.
     */
    public void saveSelectedLocation(LatLng location, LocationStore.Source source) {
        LocationStore.save(this, location, source);
    }

    /**
     * Returns true when the cancel was handled by clearing the map and hiding the top bar, and
     * false while the touch guard is set.
     */
    @Override
    public boolean onCancelRequested() {
        if(!isTouchGuarded) {
            resetMapState();
            hideTopBar();
            return true;
        }
        return false;
    }

    /**
     * On connect it converts the binder through the AIDL stub, registers the listener, then asks
     * for the active alarm id. With an active alarm it loads that alarm, draws it, moves to the
     * service's last location, creates the bar and reports GPS state. With none it removes any
     * stale bar, clears the map and sets shouldRebindService so bindAlarmServiceIfNeeded does not
     * clear again.
     */
    private ServiceConnection alarmServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            log.debug(" - onServiceConnected");
            isBound = true;
            alarmService = AlarmService.Stub.asInterface(service);
            if (alarmService == null) {
                log.error(
                        new IllegalStateException(
                                "FAILED TO BIND WITH ALARM SVC!"
                        )
                );
                return;
            }
            try {
                log.debug(
                        "Connected successfully "
                                + "with service"
                                + "...registering alarm service" +
                                " listner..."
                );
                alarmService.registerListener(alarmServiceListener);
                int alarmIdUsed = alarmService.getActiveAlarmId();

                // Alarm.Ids.NONE is the sentinel the service returns when no alarm is running.
                if(alarmIdUsed != Alarm.Ids.NONE) {
                    Alarm alarmActive = alarmDao.findById(alarmIdUsed);
                    // Pending result messages are cancelled so they do not cover the active alarm
                    // display.
                    resultHandler.cancel();
                    log.info("There's an alarm "
                            +
                            "active from service");
                    mapController.showAlarm
                            (alarmActive);
                    updateAlarmButtons();
                    ActiveLocation currentLoc =
                            alarmService.getActiveLocation();
                    if (currentLoc != null) {
                        LatLng latLngTarg = currentLoc.getLatLng();
                        mapController.moveTo(latLngTarg);
                    }

                    // show it since there's one active already
                    ensureAlarmBar(alarmActive);
                    updateGpsAvailability();
                } else {
                    if(activeAlarmBar != null) {
                        activeAlarmBar.dismiss();
                        activeAlarmBar = null;
                    }
                    log.info("Active alarm is null!" +
                            " clearing");
                    clearSearchText();
                    refreshWholeMap();
                    // Marks the cleanup as done for bindAlarmServiceIfNeeded.
                    shouldRebindService = true;
                }

            } catch (Exception e) {
                log.error(e);
            }
        }

        // Android calls this when the connection is lost, for example when the service process
        // dies; the proxy is dropped so later calls see null and skip.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            log.info("---- Disconnected from servic" +
                    "es Resetting mBind to false!");
            alarmService = null;
            isBound = false;
        }
    };

    /**
     * Dispatches by view id. The list button takes a map snapshot first when a map and a network
     * are available, and snapshotListener then opens the list; otherwise the list opens directly.
     * Search is refused without a network and does not set isNavigating, so the user can retry.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.clearFieldButton:
                    clearSearchField();
                    break;
                case R.id.listActivityButton:
                    if(isNavigating) {
                        return;
                    }
                    isNavigating = true;
                    if (mapController.getMap() != null) {
                        if (!DeviceChecks.isNetworkAvailable(MapsActivity.this)) {
                            openAlarmList();
                        } else {
                            mapController.getMap().snapshot(snapshotListener);
                        }
                    } else {
                        openAlarmList();
                    }
                    // Listeners are removed after the snapshot request too, so taps made while the
                    // snapshot renders do nothing.
                    removeClickListeners();
                    break;
                case R.id.searchEntryText:
                case R.id.searchBarIcon:
                    if (!DeviceChecks.isNetworkAvailable(MapsActivity.this)) {
                        // show chat bubble that there's no connection
                        messageBar.show(getString(R.string.no_connection_no_search),
                                MessageType.ERROR);
                    } else {
                        if(isNavigating) {
                            return;
                        }
                        isNavigating = true;
                        Intent intentSearch = new Intent(MapsActivity.this,
                                SuggestiveSearchActivity.class);
                        startActivityForResult(intentSearch, searchRequestCode);
                        removeClickListeners();
                        overridePendingTransition(R.animator.fadein, R.animator.fadeout);
                    }
                    break;
                case R.id.alarmHereIcon:
                    createAlarmFromMap();
                    break;
                case R.id.distanceInputInMapsEditText:
                case R.id.distanceUnitsDropDownClick:
                    // Both the distance field and the units dropdown open the same selector; its
                    // onSelected, defined in onCreate, writes the choice back.
                    distanceSelector.show(distanceSettings);
                    break;
                case R.id.showHints:
                    showMapsHints();
                    shouldDeferNewAlarm();
                    break;
            }
        }
    };

    /**
     * The stop action asks the service to stop the alarm; edit opens the editor, not for a result,
     * with the active alarm under EDIT_ACTIVE_ALARM; dismiss cancels pending result messages.
     */
    private ActiveAlarmBar.Listener activeAlarmBarListener =
            new ActiveAlarmBar.Listener() {
                @Override
                public void onStopClicked() {
                    stopCurrentAlarm();
                    shouldDeferNewAlarm();
                }
                @Override
                public void onEditClicked(Alarm alarm) {
                    if (alarm != null) {
                        shouldDeferNewAlarm();
                        Intent editIntent = new Intent(MapsActivity.this, AlarmEditActivity.class);
                        editIntent.setAction("EDIT_ACTIVE_ALARM");
                        editIntent.putExtra("ALARM_PASSED_TO_EDIT12312r4", alarm);
                        startActivity(editIntent);
                        overridePendingTransition(R.animator.fadein, R.animator.fadeout);
                    }
                }
                @Override
                public void onDismissed() {
                    hideMessages();
                }
            };

    /**
     * Callbacks can arrive off the main thread from the service, so each one posts its view and
     * map work through runOnUiThread.
     */
    private AlarmListeners.Listener alarmServiceListener =
            new AlarmListeners.Listener() {
                @Override
                public void onAlarmStopped() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showListButton();
                            resetMapAndSearch();
                        }
                    });
                }

                @Override
                public void onDistanceChanged(final double distanceLeft) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            log.trace("NEW DISTANCE TO SHOW: "
                                    +
                                    distanceLeft);

                            updateActiveAlarmDistance(distanceLeft);
                        }
                    });
                }

                @Override
                public void onBearingChanged(final float bearing) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mapController.setBearing(bearing);
                        }
                    });
                }

                @Override
                public void onAlarmActivated(final int id) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Alarm alarm = alarmDao.findById(id);
                            showActiveAlarm(alarm);
                            updateAlarmButtons();
                        }
                    });
                }

                @Override
                public void onLocationChanged(final ActiveLocation activeLocation) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mapController.moveTo(activeLocation.getLatLng());
                        }
                    });
                }

                // Tag under which the service identifies this listener.
                @Override
                public String getTag() {
                    return MapsActivity.class.getSimpleName();
                }

                // The state string must equal a Signal.Quality constant name; valueOf throws
                // IllegalArgumentException for any other text.
                @Override
                public void onStateChanged(final String state) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlarmHereService.Signal.Quality qualityPassed = AlarmHereService.Signal
                                    .Quality.valueOf
                                            (
                                                    state);
                            updateAlarmStatus(qualityPassed);
                        }
                    });
                }

                // When shouldUseDistance is false, null is passed so the bar shows no distance; in
                // both cases the status is set to BAD.
                @Override
                public void onDistanceUpdate(final boolean shouldUseDistance,
                                             final double distance) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            log.debug("shouldU" +
                                    "seDistancePassed??" +
                                    shouldUseDistance);
                            if (shouldUseDistance) {
                                updateDistanceLabel(distance);
                            } else {
                                updateDistanceLabel((Double) null);
                            }
                            updateAlarmStatus(AlarmHereService.Signal.Quality.BAD);
                        }
                    });
                }

                // Sets the NO_SIGNAL status and shows the no-signal display, each only when the
                // bar exists.
                @Override
                public void onNoSignal() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateAlarmStatus(AlarmHereService.Signal.Quality.NO_SIGNAL);
                            showNoSignal();
                        }
                    });
                }

                @Override
                public void onMapCleared() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mapController.clearTarget();
                        }
                    });
                }
            };

    @Override
    public void onMapMoveStarted(GoogleMap map) {

    }

    /**
     * Padding is recomputed on every camera move; outside pick-location mode the bottom padding is
     * added as well.
     */
    @Override
    public void onMapMoved(GoogleMap map) {
        setTopPadding(!isChoosingLocation);
    }

    @Override
    public void onMapMoveEnded(GoogleMap map) {
    }

    /**
     * Without an active alarm, a back request clears the place name and shows the top bar so a new
     * spot can be set, and returns true as handled.
     */
    @Override
    public boolean onBackRequested() {
        if (!hasActiveAlarm()) {
            selectedPlaceName = null;
            showTopBar();
            return true;
        }
        return false;
    }

    /**
     * Shows nothing when no active alarm bar exists.
     */
    private void showNoSignal() {
        if (activeAlarmBar != null) {
            activeAlarmBar.showNoSignal();
        }
    }

    /**
     * The listener is unregistered while the remote proxy still works, before unbinding; failures
     * are logged, and the proxy is nulled even if unregistering fails.
     */
    private void unbindAlarmService() {
        if (alarmService != null) {
            try {
                alarmService.unregisterListener(
                        alarmServiceListener);
            } catch (NullPointerException | RemoteException e) {
                log.error(e);
            }
            alarmService = null;
        }
        if (isBound) {
            log.info("--- Unbinding" +
                    " from service!!");
            if(alarmServiceConnection != null) {
                unbindService(alarmServiceConnection);
                log.info("--- unbinded sucessfully");
            }
            isBound = false;
        }
    }

    /**
     * Rebuilds the map overlays and hides the top bar and the alarm-here controls; callers such as
     * onActivityResult may show the bar again right after.
     */
    private void refreshWholeMap() {
        log.info("Refreshing whole map" +
                " to clean up!~ ");
        mapController.refreshAll();
        hideListButtonAndBar();
        hideTopBar();
    }
    /**
     * Saves the snapshot, then opens the list for a result; the PBMBG extra names the background
     * file only when a scaled bitmap was stored.
     */
    private GoogleMap.SnapshotReadyCallback snapshotListener = new GoogleMap.SnapshotReadyCallback() {
        @Override
        public void onSnapshotReady(Bitmap bitmap) {

            saveMapScreenshot(bitmap);
            Intent alamListAct = new
                    Intent(MapsActivity.this,
                    AlarmListActivity.class);
            if(mapScreenshot != null) {
                alamListAct.putExtra("PBMBG", "maps_bg.png");
            }
            startActivityForResult(alamListAct, alarmListRequestCode);
            overridePendingTransition(R.animator.slide_out, R.animator.slide_up);
            shouldDeferNewAlarm();
        }
    };
    /**
     * Clears the touch guard after 600 ms on the main thread, so a cancel arriving with the same
     * tap that dismissed the keyboard is ignored.
     */
    private void clearTouchGuard() {
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                isTouchGuarded = false;
            }
        }, 600);
    }
    /**
     * Billing state: bound flag, screen visibility, premium status, ad eligibility, and whether
     * billing data has loaded.
     */
    private boolean isBillingBound = false;
    private boolean isActivityVisible = false;
    private boolean isPremium = false;
    private boolean isAdEligible = false;
    private boolean isBillingLoaded = false;

    /**
     * Only responses 610 and 999 refresh premium status and, for non-premium users, ad
     * eligibility; every response marks billing as loaded.
     */
    private BillingService.BillingListener billingListener =
            new BillingService.BillingListener() {
        @Override
        public void onBillingResponse(int response) {
            if(response == 610 || response == 999) {
                log.info("handling success...");
                if(isBillingBound && billingService != null) {
                    isPremium = billingService.isPremium();
                }
                if(!isPremium) {
                    isAdEligible = SubscriptionState.shouldShowAds(preferences);
                }
            }
            isBillingLoaded = true;
        }
    };

    /**
     * The binder is cast to the local BillingBinder, so the billing service runs in this process.
     * The listener is only added while the activity is visible, matching the add and remove in
     * onResume and onPause. A loaded inventory is read right away; otherwise an update is
     * requested and its answer reaches billingListener.
     */
    private ServiceConnection billingServiceConnection = new ServiceConnection() {

        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            log.info("ServiceConnected BS");
            isBillingBound = true;
            BillingService.BillingBinder binder = (BillingService.BillingBinder) service;
            billingService = binder.getService();
            if(billingService == null) {
                log.info("mBillingService is null... on connect!");
                return;
            }
            if(isActivityVisible) {
                log.info("activity is visible...setting listner");
                billingService.addListener(billingListener);
            } else {
                log.info("activity is NOT visible...not setting listener");
            }
            if(billingService.isInventoryLoaded()) {
                log.info("inventory already loaded....grabbing needed infos");
                isPremium = billingService.isPremium();
                if(!isPremium) {
                    isAdEligible = SubscriptionState.shouldShowAds(preferences);
                }
                isBillingLoaded = true;
            } else {
                log.info("inventory not loaded...requesting updates..");
                billingService.requestUpdates(MapsActivity.class);
            }
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            log.info("ServiceDisconnected BS");
            isBillingBound = false;
        }

    };

    /**
     * Adds the billing listener and requests fresh updates, only when the service is bound and its
     * reference is set.
     */
    private void registerBillingListener() {
        if(isBillingBound && billingService != null) {
            billingService.addListener(billingListener);
            billingService.requestUpdates(MapsActivity.class);
        }
    }

    /**
     * Removes the billing listener only when the service is bound and its reference is set.
     */
    private void unregisterBillingListener() {
        if(isBillingBound && billingService != null) {
            billingService.removeListener();
        }
    }

    /**
     * Binds once; isBillingBound is set in onServiceConnected, so a second call before the
     * connection completes would bind again.
     */
    private void bindBillingService() {
        if (!isBillingBound) {
            log.info("binding with BS");
            Intent intent = new Intent(this, BillingService.class);
            bindService(intent, billingServiceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds and resets the bound flag only when the billing service is bound.
     */
    private void unbindBillingService() {
        if(isBillingBound) {
            if(billingServiceConnection != null) {
                unbindService(billingServiceConnection);
                log.info("Unbinding with BS");
            } else {
                log.info("Failed attempt to unbind with BS");
            }
            isBillingBound = false;
        }
    }

    /**
     * Opens the list without a background image; used when the map or the network is missing.
     */
    private void openAlarmList() {
        Intent alamListAct =
                new Intent(MapsActivity.this,
                        AlarmListActivity.class);
        startActivityForResult(alamListAct, alarmListRequestCode);
        overridePendingTransition(R.animator.slide_out, R.animator.slide_up);
        shouldDeferNewAlarm();
    }

    /**
     * Responds to SuggestiveSearch activity
     *
     * @param data data passed
     */
    private void handleSearchResult
    (Intent data) {
        log.info("processing USER SELECTED!");
        String placeName = data.getStringExtra("PLACE_NAME");
        double searchLng = data.getDoubleExtra("lng", 0.0);
        double searchLat = data.getDoubleExtra("lat", 0.0);
        selectedPlaceName = placeName;
        searchEntry.setText(placeName);

        LatLng latLng = new LatLng(searchLat,
                searchLng);
        saveSelectedLocation(latLng, LocationStore.Source.SEARCH);

        MapUpdate update = new MapUpdate.Builder()
                .distance(distanceSettings.getRadius())
                .location(latLng, LocationSource.SEARCHED);

        mapController.apply(update);
        showTopBar();
    }

    /**
     * Scales the snapshot to a quarter of each side (for example 1080x1920 becomes 270x480) and
     * writes it to the private file maps_bg.png. PNG is lossless, so the quality value of 10 has
     * no effect. Failures are logged and not rethrown.
     */
    private void saveMapScreenshot(Bitmap screenshot) {
        try {
            Bitmap resizedBitMap = Bitmap.createScaledBitmap
                    (screenshot, screenshot.getWidth()/4, screenshot
                                    .getHeight
                                    ()/4,
                            false);
            mapScreenshot = resizedBitMap;
            FileOutputStream bitMapStream = openFileOutput("maps_bg.png",
                    MODE_PRIVATE);
            resizedBitMap.compress(Bitmap.CompressFormat.PNG, 10,
                    bitMapStream);
            bitMapStream.close();
            resizedBitMap.recycle();
        } catch (Exception e) {
            log.info("Trying to save maps ss");
            log.error(e);
        }
    }

    /**
     * Carries the same name, distance and coordinate extras as the list path; the editor's answer
     * arrives under onTheFlyRequestCode with the alarm under ALARM_PASSED_TO_MAPS213548.
     */
    private void createAlarmAtLocation(LatLng location) {
        Intent addAlarmFromMaps = new Intent(this,
                AlarmEditActivity.class);
        log.info("------------onFlyAlarm! got name: " + selectedPlaceName);
        addAlarmFromMaps.setAction("ACBA1232");
        addAlarmFromMaps.putExtra("PASSED_LOC_REAL_NAME", selectedPlaceName);
        addAlarmFromMaps.putExtra("LOCATION_DISTANCE_UNITS", distanceSettings.getDistance());
        addAlarmFromMaps.putExtra("PLTOAAA5454587",
                 new Coordinates(location.latitude, location.longitude));
        startActivityForResult(addAlarmFromMaps, onTheFlyRequestCode);
    }

    /**
     * Creates the bar before drawing the alarm so distance and status updates have a target.
     */
    private void showActiveAlarm(Alarm alarm) {
        ensureAlarmBar(alarm);
        mapController.showAlarm(alarm);
    }

    /**
     * Ignored while no active alarm bar exists.
     */
    private void updateAlarmStatus(AlarmHereService.Signal.Quality quality) {
        if (activeAlarmBar != null) {
            activeAlarmBar.setStatus(quality);
        }
    }

    /**
     * A null distance is passed through to the bar unchanged.
     */
    private void updateDistanceLabel(Double distance) {
        log.trace("updateTopBarToEnabled has new distance of:" + distance);
        if (activeAlarmBar != null) {
            activeAlarmBar.updateDistanceLabel(distance);
        }
    }

    /**
     * Converts dp to pixels with the display density; at density 2.0 the top is 250 px and the
     * bottom 104 px. Both branches keep the 125 dp top, and only the bottom inset differs. It
     * returns early while the map is not ready.
     */
    private void setTopPadding(boolean shouldPad) {
        if(mapController.getMap() == null) {
            return;
        }
        Resources resources = getResources();
        if (shouldPad) {
            int top = (int) TypedValue
                    .applyDimension(
                            TypedValue
                                    .COMPLEX_UNIT_DIP, 125,
                            resources
                                    .getDisplayMetrics());
            int bottom = (int) TypedValue
                    .applyDimension
                            (TypedValue
                                            .COMPLEX_UNIT_DIP, 52,
                                    resources.getDisplayMetrics());
            log.info("Setting the top padding for the google" +
                    " stuff");
            mapController.getMap().setPadding(0, top, 0, bottom);
        } else {
            int top = (int) TypedValue
                    .applyDimension(
                            TypedValue
                                    .COMPLEX_UNIT_DIP, 125,
                            resources
                                    .getDisplayMetrics());
            mapController.getMap().setPadding(0, top, 0, 0);
            log.info("Removing the top padding for the google" +
                    " stuff");
        }
    }

    /**
     * Ensures the alarm info bar is visible/set
     *
     * @param alarm alarm to display
     */
    private void ensureAlarmBar(Alarm alarm) {
        if (activeAlarmBar == null) {
            activeAlarmBar = new ActiveAlarmBar
                    (
                    alarm,
                    (ViewGroup) findViewById(R.id
                            .activity_maps_layout),
                    this,
                    activeAlarmBarListener
            );
            log.info("creating activeAlarmBar");
        }
    }

    /**
     * Only the service can stop the alarm; while unbound the request is logged as an error and
     * dropped.
     */
    public void stopCurrentAlarm() {
        log.debug(">>>>>>>>>>>>>>>>>>>>>> " +
                "STOPPING CURRENT ALARM if there is any <<<<<<<<<<<<<<<<<<<");
        if(alarmService != null) {
            try {
                alarmService.stopAlarm();
            } catch (NullPointerException | RemoteException e) {
                log.error(e);
            }
            log.debug("Was able to fire stop alarm for ser" +
                    "vice");
        } else {
            log.error(new IllegalStateException("Unable to fire stop alarm for service"));
        }
        log.debug(">>>>>>>>>>>>>>>>>>>>>> Done stopping" +
                " current alarm if there was any <<<<<<<<<<<<<<<<<<<");
    }

    /**
     * @param alarm the alarm to pass
     */
    private void handleNewAlarm(Alarm alarm) {
        if(alarm == null) {
            return;
        }
        log.debug("Handling new alarm!");
        alarmAfterPermission = null;
        if (!PermissionResults.hasLocationPermission(this)) {
            log.debug("Permission not given for location, therefor will ignore alarm and forget.");
            return;
        }

        // A deferred alarm waits in pendingAlarm instead of starting.
        if (shouldDeferNewAlarm()) {
            pendingAlarm = alarm;
        } else {
            resetMapState();
            resultHandler.prepare();
            resultHandler.cancel();

            startAlarmHereService(alarm);
            hideTopBar();
        }
    }

    /**
     * Without alarm permission the alarm is parked until the 141 permission result or the next
     * onStart replays it; with permission it continues straight to handleNewAlarm.
     */
    private void handleAlarmWithPermissions(Alarm alarm) {
        if (!PermissionResults.hasAlarmPermission(this)) { // no permissions, need them
            alarmAfterPermission = alarm;
            // I'll need to wait until the request permission is given and THEN handle
            log.debug("Has NO permissions to use alarm");
        } else {
            // has permissions, so let's just proceed
            log.debug("Has permissions to use alarm");
            handleNewAlarm(alarm);
        }
    }

    /**
     * Does not bind by itself. When bound with location enabled it clears stale messages; when
     * unbound it clears the search and the map once, guarded by shouldRebindService.
     */
    private void bindAlarmServiceIfNeeded() {
        log.info("...Attempting to bind");
        log.info("...are we binded??");

        if (isBound) { // it was bound
            if(alarmService != null
                    && DeviceChecks.isLocationEnabled(this)) {
                messageBar.clear();
            }
        } else {
            log.info(" in the else statement of toBIndmethod");
            if (!shouldRebindService) {
                clearSearchText();
                refreshWholeMap();
                shouldRebindService = true;
            }
        }
        log.info("Finish...Attempt to bind");
    }

    /**
     * Passes only the alarm id under "aI"; ContextCompat starts a foreground service on Android 8
     * and later, and a plain service on earlier versions.
     */
    private void startAlarmHereService(Alarm alarm) {
        if(alarm == null) {
            log.error(new IllegalArgumentException("Trying to start service when passed a null alarm!"));
            return;
        }
        Intent serviceIntent = new Intent(this, AlarmHereService.class);
        serviceIntent.putExtra("aI", alarm.getId());
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * Moves the camera to the last saved location on every resume.
     */
    private void refreshLocationFromSaved() {
        locationPrefs.load();
        SavedLocation savedLocation = locationPrefs.getSavedState();
        mapController.moveTo(savedLocation.getLatLng());
    }

    /**
     * LocationStore is loaded first because getSavedLocation reads what load filled in.
     */
    private boolean hasNoSavedLocation() {
        LocationStore.load(this);
        if (LocationStore.getSavedLocation() == null) {
            return true;
        }
        log.info("There is a saved location");
        return false;
    }

    /**
     * A first launch records the current version as seen so new users skip the update screen;
     * returning users see WhatsNewActivity once per unseen version code. Any failure, including
     * the application cast, is only logged.
     */
    private void showWhatsNewIfNeeded() {
        try{
            int versionCode = ((AlarmMeApplication)getApplicationContext()).getVersionCode();
            if(SubscriptionState.isFirstLaunch(preferences)) {
                log.debug("User first time using app...not showing whats new dialog");
                VersionSettings.recordVersion(versionCode, true, preferences);
            } else { // returning user
                log.debug("User has been using app...check if need to show update dialog");
                boolean needToShowUpdate =
                        !VersionSettings.isVersionSeen(versionCode, preferences);
                if(needToShowUpdate) {
                    log.debug("showing new update dialog...");
                    startActivity(new Intent(this, WhatsNewActivity.class)
                            .setAction(WhatsNewActivity.WhatsNewTarget.MAPS.name()));
                }
            }
        } catch(Exception e) {
            log.error(e);
        }
    }

    /**
     * resultHandler receives every result before the branching. Only RESULT_OK results with known
     * codes are processed, while the feedback code 2929 clears isFeedbackShowing for any result
     * code. The clear button is refreshed last, since several branches change the search text.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        resultHandler.onResult(requestCode, resultCode);
        if(resultCode == RESULT_OK) {
            if(requestCode == searchRequestCode) {
                log.info("Got data from search activity");
                // The map is cleared first, then handleSearchResult applies the new place and
                // shows the top bar again.
                clearSearchText();
                refreshWholeMap();
                handleSearchResult(data);
                shouldRebindService = true;
                if (isChoosingLocation || isAddAlarmFromList) {
                    // Keeps onResume from re-running mode detection and restarting the map, which
                    // would drop the pick-location state.
                    resumeFromEditScreen = true;
                }
            } else if(requestCode == alarmListRequestCode) {
                log.debug("Using chosen alarm from LIST");
                // Devices without GPS get an error message and the alarm is ignored.
                if(isGpsUnsupported()) {
                    return;
                }
                Alarm alarmSelected = (Alarm) data.getSerializableExtra
                        ("ALARM_PASSED");
                searchEntry.setText("");
                handleAlarmWithPermissions(alarmSelected);
            } else if(requestCode == onTheFlyRequestCode) {
                log.debug("Using alarm via ON THE FLY");
                if(isGpsUnsupported()) {
                    return;
                }
                Alarm fly = (Alarm) data.getSerializableExtra("ALARM_PASSED_TO_MAPS213548");
                searchEntry.setText("");
                handleAlarmWithPermissions(fly);
            } else if(requestCode == unitsRequestCode) {
                DistanceUnits selectedUnits = (DistanceUnits) data.getSerializableExtra
                        ("PASSED_UNITS_LAKLDASJ");
                // Label, stored units and map radius are all updated so they stay in step.
                distanceUnitIndicator.setText(selectedUnits.getLabel(this));
                distanceSettings.setUnits(selectedUnits);
                log.debug("units passed: " + selectedUnits.toString() + " before, enum val");
                if (isChoosingLocation || isAddAlarmFromList) {
                    resumeFromEditScreen = true;
                }
                mapController.setDistance(distanceSettings.getRadius());
            }
        }

        if(requestCode == 2929) {
            isFeedbackShowing = false;
        }
        updateClearButtonVisibility();
    }

    /**
     * Order matters: the database helper comes before the repository and prefs built on it, the
     * views are found before listeners and createAnimations use them, and messageBar exists before
     * ResultHandler receives it. A default alarm, if set, preloads its distance into the shared
     * settings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.debug("MA onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        preferences = new DatabaseHelper(this);
        alarmDao = new AlarmRepository(preferences);
        locationPrefs = new LocationPrefs(preferences);
        inputMethodManager = (InputMethodManager) getSystemService
                (INPUT_METHOD_SERVICE);
        searchEntry = (TextView) findViewById(R.id
                .searchEntryText);
        clearButton = (ImageButton) findViewById(R.id
                .clearFieldButton);
        listButton = (LinearLayout) findViewById(R.id
                .listActivityButton);
        alarmHereButton = (RelativeLayout) findViewById(R.id
                .alarmHereIcon);
        distanceInput = (TextView) findViewById(R.id.distanceInputInMapsEditText);
        distanceInputLayout = (RelativeLayout) findViewById(R.id.distanceInputInMaps);
        distanceUnitIndicator = (TextView) findViewById(R.id.distanceUnitIndicatorMaps);
        distanceUnitsDropDown = (LinearLayout) findViewById(R.id.distanceUnitsDropDownClick);
        showHintsButton = (LinearLayout) findViewById(R.id.showHints);
        suggestiveBarPanel = (LinearLayout) findViewById(R.id.suggestiveBarPanel);
        distanceInput.setOnClickListener(clickListener);
        setupClickListeners();
        createAnimations();
        distanceUnitsDropDown.setOnClickListener(clickListener);
        dialogManager = new DialogPresenter(this);
        // Selector callback that stores the units and value, then refreshes the labels and the map
        // radius from the derived radius.
        distanceSelector = new DistanceSelector(this) {
            @Override
            public void onSelected(DistanceUnits units, int value) {
                distanceSettings.setUnits(units);
                distanceSettings.setValue(value);
                updateDistanceText();
                mapController.setDistance(distanceSettings.getRadius());
            }
        };
        findViewById(R.id.showHints).setOnClickListener(clickListener);
        findViewById(R.id.searchBarIcon).setOnClickListener(clickListener);
        // Hides the alarm-here and distance controls until a mode or location is known.
        hideListButtonAndBar();
        mapController = new MapController.Builder()
                .enableMyLocation(true)
                .build(this, this);
        updateClearButtonVisibility();
        if(messageBar == null) {
            messageBar = new MessageBar((ViewGroup) findViewById(R.id.activity_maps_layout));
        }
        if(resultHandler == null) {
            resultHandler = new ResultHandler(this, messageBar);
        }
        onSetupComplete();
        checkGpsFeature();
        DefaultAlarmSettings alarmSettings = new DefaultAlarmSettings(preferences);
        int defaultAlarmId = alarmSettings.getDefaultAlarmId();
        if(defaultAlarmId != Alarm.Ids.NONE) {
            Alarm alarm = alarmDao.findById(defaultAlarmId);
            if(alarm != null) {
                distanceSettings.setDistance(alarm.getDistance());
                updateDistanceText();
            } else {
                log.error(new IllegalStateException("Found default alarm id but could not find in " + "" +
                        "alarm db!"));
            }
        }
        log.debug("MA onCreate end");
    }

    private void onSetupComplete() {
    }

    /**
     * Its result decides in handleNewAlarm whether an alarm waits in pendingAlarm.
     */
    boolean shouldDeferNewAlarm() {
        if(isBillingLoaded && !isPremium && shouldRequestInterstitial) {
        }
        return false;
    }

    /**
     * A tap outside the focused EditText clears focus and hides the keyboard, then starts the
     * touch-guard timer; the event is still dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if ( v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context
                        .INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    clearTouchGuard();
                }
            }
        }
        return super.dispatchTouchEvent( ev );
    }

    /**
     * Runs only on devices without the GPS feature: it installs a provider when one is missing,
     * then shows a non-cancelable dialog to continue or leave. Any earlier dialog is dismissed
     * first so dialogs do not stack.
     */
    private void checkGpsFeature() {
        boolean hasGpsOnDevice = DeviceChecks.hasGpsFeature(getPackageManager());
        if (!hasGpsOnDevice) {
            if (providerInstaller == null) {
                providerInstaller = new ProviderInstaller(this);
            }
            if (!providerInstaller.isInstalled()) {
                try {
                    providerInstaller.install();
                } catch (Exception e) {
                    log.error(e);
                }
            }
            dismissGpsDialog();
            gpsDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.oh_no)
                    .setMessage(R.string.no_gps_feature_detected)
                    .setNegativeButton(R.string.its_okay, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    MapsActivity.this.dismissGpsDialog();
                }
            }).setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    try {
                        moveTaskToBack(true);
                    } catch (Exception e) {
                        log.error(e);
                    }
                    finish();
                }
            }).setCancelable(false).show();
        }
    }

    private void dismissGpsDialog() {
        if(gpsDialog != null) {
            log.info("dismissing GPS feature dialog");
            gpsDialog.dismiss();
            gpsDialog = null;
        }
    }

    /**
     * Sets the interstitial flag once when one is due for a non-premium user; premium users only
     * get a log entry.
     */
    private void requestInterstitialIfNeeded() {
        if (!isPremium && !shouldRequestInterstitial) {
            if(SubscriptionState.isInterstitialDue(preferences)) {
                log.debug("requesting new interstitial");
                shouldRequestInterstitial = true;
            }
        } else if(isPremium) {
            log.info("You are premium subscribed...not loading ad");
        }
    }

    /**
     * The start animation slides in from the right edge of the parent (x 1.0 to 0.0), and the end
     * animation slides back out. fillAfter keeps the final position. The hide animation runs at
     * once so the screen starts with the top bar hidden.
     */
    private void createAnimations() {
        startAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        startAnimation.setFillEnabled(true);
        startAnimation.setFillAfter(true);
        startAnimation.setDuration(animationDuration);

        endAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        endAnimation.setFillEnabled(true);
        endAnimation.setFillAfter(true);
        endAnimation.setDuration(animationDuration);
        endAnimation.setAnimationListener(animationListener);

        alarmHereButton.startAnimation(endAnimation);
        distanceInputLayout.startAnimation(endAnimation);

        isTopBarHidden = true;
    }


    /**
     * When the hide animation ends, the views become GONE and the alarm-here click is removed. The
     * listener then detaches itself, and showTopBar attaches it again.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            alarmHereButton.setVisibility(View.GONE);
            alarmHereButton.setOnClickListener(null);
            distanceInput.setVisibility(View.GONE);
            distanceUnitsDropDown.setVisibility(View.GONE);
            distanceInputLayout.setVisibility(View.GONE);
            endAnimation.setAnimationListener(null);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };


    /**
     * Shows an error and returns true when the device has no GPS feature.
     */
    private boolean isGpsUnsupported() {
        boolean unsupported = !DeviceChecks.hasGpsFeature(getPackageManager());
        if (unsupported) {
            log.debug("Detected: current device does not support GPS location services...cannot user alarm");
            messageBar.show(
                    getString(R.string.need_gps_location_services_cannot_use_alarm),
                    MessageType.ERROR);
            return true;
        }
        return false;
    }

    private void clearSearchText() {
        searchEntry.setText(null);
    }

    /**
     * Views are made visible before the slide-in starts so the animation is seen; the end listener
     * is attached again because it removes itself after each hide.
     */
    private void showTopBar() {
        if(isTopBarHidden) {
            alarmHereButton.setVisibility(View.VISIBLE);
            alarmHereButton.setOnClickListener(clickListener);
            distanceInputLayout.setVisibility(View.VISIBLE);
            distanceInput.setVisibility(View.VISIBLE);
            distanceUnitsDropDown.setVisibility(View.VISIBLE);
            distanceInputLayout.startAnimation(startAnimation);
            alarmHereButton.startAnimation(startAnimation);
            endAnimation.setAnimationListener(animationListener);
            isTopBarHidden = false;
        }
    }

    /**
     * The views only become GONE when the slide-out finishes, through animationListener.
     */
    private void hideTopBar() {
        if(!isTopBarHidden) {
            alarmHereButton.startAnimation(endAnimation);
            distanceInputLayout.startAnimation(endAnimation);
            isTopBarHidden = true;
        }
    }

    /**
     * Skipped in pick-location modes and without location permission; BIND_AUTO_CREATE creates the
     * service if it is not already running.
     */
    private void bindAlarmHereService() {
        if (!isChoosingLocation && !isAddAlarmFromList) {
            if(!PermissionResults.hasLocationPermission(this)) {
                // we still need permission
                log.info("CANNOT BINDING/START SERVICE" +
                        " - PERMISSION NOT ALLOWED");
                return;
            }
            if(!isBound) {
                log.debug("BINDING WITH AHS");
                bindService(new Intent(this, AlarmHereService.class), alarmServiceConnection,
                        BIND_AUTO_CREATE);
            }
        } else {
            log.info("SKIPPING BINDING/STARTING SERVICE WE EDIT/ADD ALARM MODE");
        }
    }

    /**
     * Dismisses the GPS dialog and releases the dialog owners, and resets the mode flags.
     */
    @Override
    protected void onDestroy() {
        log.trace("Maps onDestroy");
        super.onDestroy();
        isChoosingLocation = false;
        isAddAlarmFromList = false;
        dismissGpsDialog();
        dialogManager.release();
        distanceSelector.release();
        log.trace("Maps onDestroy");
    }

    /**
     * Marks the activity hidden before removing the billing listener, so a billing connection that
     * completes later does not add it back.
     */
    @Override
    protected void onPause() {
        log.trace("Maps onPause");
        isActivityVisible = false;
        super.onPause();
        unregisterBillingListener();
        mapController.pause();
        log.trace("Maps onPause end");
    }

    /**
     * PermissionResults gets the first chance; otherwise request code 141 binds the alarm service
     * and replays any alarm that was waiting for permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(PermissionResults.handleResult(messageBar, requestCode, permissions, grantResults)) {
            log.trace("Able to handle results maps");
            return;
        } else {
            if (requestCode == 141) {
                log.trace("processing unhandled results");
                bindAlarmHereService();

                // came back from permissions
                if (alarmAfterPermission != null) {
                    handleNewAlarm(alarmAfterPermission);
                }
            }
        }
    }

    /**
     * A value of 0 or less is shown in the bad-data color, matching the greater-than-zero check in
     * createAlarmFromMap.
     */
    private void updateDistanceText() {
        distanceUnitIndicator.setText(distanceSettings.getUnits().getLabel(this));
        distanceInput.setText(distanceSettings.getValue() + "");
        if(distanceSettings.getValue() <= 0) {
            distanceInput.setTextColor(ContextCompat.getColor(this, R.color.bad_data_color));
        } else {
            distanceInput.setTextColor(Color.WHITE);
        }
    }

    /**
     * Needs a network. Stored feedback text is sent through FeedbackSender. Otherwise
     * RatingActivity opens with an action picked by step: step 3 gives the feedback step, step 2
     * the like step, and any other step STEP_INTO_STRING. With no step, STEP_INTO_STRING is used
     * only when remind-later is set, and nothing opens otherwise. isFeedbackShowing blocks a
     * second launch until the result returns.
     */
    private void maybeShowFeedback() {
        if(!DeviceChecks.isNetworkAvailable(this)) {
            return;
        }
        boolean readyForFeedback = SubscriptionState.hasPendingFeedback(preferences);
        if(readyForFeedback && !FeedbackSettings.hasSentFeedback(preferences)) {
            int launchDays = SubscriptionState.getLaunchDays(preferences);
            log.debug("has not send feedback yet");
            log.info("It has been: " + launchDays + " showing feedback...");
            String pendingFeedback = FeedbackSettings.getPendingFeedback(preferences);
            log.info(" attempting to send feedback: " + pendingFeedback);
            if(pendingFeedback != null) {
                new FeedbackSender().send(pendingFeedback, this, preferences);
            } else {
                Integer feedbackStep = FeedbackSettings.getFeedbackStep(preferences);

                Intent intent = new Intent(this, RatingActivity.class);
                if(feedbackStep != null) {
                    if(feedbackStep == 3) {
                        intent.setAction("ACTION_FEEDBACK_STEP");
                    } else if(feedbackStep == 2) {
                        intent.setAction("ACTION_LIKE_STEP");
                    } else {
                        intent.setAction("STEP_INTO_STRING");
                    }
                } else {
                    boolean wantsToRateLater = FeedbackSettings.isRemindLater(preferences);
                    if(wantsToRateLater) {
                        intent.setAction("STEP_INTO_STRING");
                    } else {
                        log.info("not showing feedback because has remind me, and respecting time ");
                        return;
                    }
                }
                if(isFeedbackShowing) {
                    return;
                } else {
                    isFeedbackShowing = true;
                }
                startActivityForResult(intent, 2929);
            }
        }
    }

    /**
     * A normal resume restarts the map, detects the mode, updates the buttons, binds the service
     * and checks for an interstitial, while a resume after pick-mode results skips all of that.
     * Click listeners are always restored and isNavigating is cleared so navigation works again.
     */
    @Override
    protected void onResume() {
        log.debug("Maps onResume");
        super.onResume();
        isActivityVisible = true;
        registerBillingListener();
        log.info("---- resumeFromEditScreen -- " + resumeFromEditScreen);
        refreshLocationFromSaved();
        if(!resumeFromEditScreen) {
            mapController.start();
            bindAlarmServiceIfNeeded();
            if (checkActiveAlarmMode()) {
                updateAlarmButtons();
            } else {
                showListButton();
            }
            bindAlarmHereService();

            if(!isAddAlarmFromList && !isChoosingLocation &&
                    SubscriptionState.isInterstitialDue(preferences)) {
                requestInterstitialIfNeeded();
            }
        }
        setupClickListeners();
        updateClearButtonVisibility();
        isNavigating = false;
        mapController.resume();
        resultHandler.resume();
        log.debug("Maps onResume end");
    }


    /**
     * Binds billing and records the launch before the version and intro checks, then sets the
     * buttons from the current mode, binds the alarm service, replays any alarm waiting for
     * permission and may show feedback.
     */
    @Override
    protected void onStart() {
        log.debug("Maps onStart");
        super.onStart();
        bindBillingService();
        SubscriptionState.recordLaunch(this, preferences);
        showWhatsNewIfNeeded();
        if (hasNoSavedLocation()) {
            maybeShowIntro();
        }
        if (checkActiveAlarmMode()) {
            updateAlarmButtons();
        } else {
            showListButton();
        }
        bindAlarmHereService();
        if (alarmAfterPermission != null) {
            log.trace(" - onStart with an alarm before permission");
            handleNewAlarm(alarmAfterPermission);
        } else {
            log.trace(" - onStart without alarm to use before permissions an alarm");
        }
        maybeShowFeedback();
        log.trace("Maps onStart end");
    }

    /**
     * In pick-location modes the alarm service stays bound so the caller's flow keeps its
     * connection; otherwise it is unbound.
     */
    @Override
    protected void onStop() {
        log.trace("Maps onStop");
        super.onStop();
        unbindBillingService();
        log.info("are we on editMode:" + isChoosingLocation +
                " or are we on AddAlarmMode: " + isAddAlarmFromList);
        if ((isChoosingLocation || isAddAlarmFromList)) {
            log.info("Not UNBINDING SERVICE" +
                    " WE EDIT MODE");
        } else {
            unbindAlarmService();

        }
        log.trace("Resetting to false camera updated to see both");
        overridePendingTransition(R.animator.fadein, R.animator.fadeout);
        log.trace("Maps onStop end");
    }

    /**
     * Distance updates that arrive before the bar exists are only logged.
     */
    public void updateActiveAlarmDistance(final double distanceLeft) {
        if (activeAlarmBar != null) {
            activeAlarmBar.updateDistance(distanceLeft);
        } else {
            log.info("cannot update active alarmbar, it's" +
                    " null?"
                    +
                    (activeAlarmBar == null));
        }
    }

    /**
     * Shows the full hints and marks the intro as seen, only when no location has been saved and
     * the intro was never seen.
     */
    private void maybeShowIntro() {
        boolean seenIntro = SubscriptionState.hasSeenIntro(preferences);
        if(!seenIntro) {
            showMapsHints();
            SubscriptionState.markIntroSeen(preferences);
        }
    }

    /**
     * Outside pick-location mode the alarm-here button is hidden. With an active alarm the list
     * button is shown with padding and the suggestive bar is hidden; without one the list button
     * is hidden and the bottom padding removed.
     */
    private void updateAlarmButtons() {
        log.info("Hide the listButton");
        if(!isChoosingLocation) {
            alarmHereButton.setVisibility(View.GONE);
            alarmHereButton.setOnClickListener(null);

        }
        if (hasActiveAlarm()) {
            setTopPadding(true);
            hideSuggestiveBar();
            listButton.setVisibility(View.VISIBLE);
        } else {
            listButton.setVisibility(View.GONE);
            setTopPadding(false);
        }
    }

    /**
     * Returns false while unbound or when the remote call fails.
     */
    private boolean hasActiveAlarm() {
        boolean hasActiveAlarm = false;
        if(alarmService == null) {
            return hasActiveAlarm;
        }
        try {
            int activeAlarm = alarmService.getActiveAlarmId();
            hasActiveAlarm = activeAlarm != Alarm.Ids.NONE;
        } catch (RemoteException e) {
            log.error(e);
        }
        log.info("has Active alarm? " + hasActiveAlarm);
        return hasActiveAlarm;
    }

    /**
     * Idle layout: the alarm-here button is active, the list button and suggestive bar are
     * visible, and the map is padded.
     */
    private void showListButton() {
        alarmHereButton.setVisibility(View.VISIBLE);
        alarmHereButton.setOnClickListener(clickListener);
        listButton.setVisibility(View.VISIBLE);
        setTopPadding(true);
        showSuggestiveBar();
    }

    /**
     * Unlike hideTopBar, this hides the controls at once without animation.
     */
    private void hideListButtonAndBar() {
        alarmHereButton.setVisibility(View.GONE);
        alarmHereButton.setOnClickListener(null);
        distanceInput.setVisibility(View.GONE);
        distanceUnitsDropDown.setVisibility(View.GONE);
        distanceInputLayout.setVisibility(View.GONE);
    }

    /**
     * Decides the mode. When resuming from pick results, the current flags are reused. If the
     * caller is AlarmEditActivity, which is only known when this screen was started for a result,
     * pick mode is set and any passed distance and coordinates are applied with the CLICK source
     * so creation accepts them. The ADD_ALARM_FROM_LIST action sets both flags. The return value
     * is true in pick mode or while an alarm is active.
     */
    private boolean checkActiveAlarmMode() {
        log.info("checking if we on ACTIVE ALARM MODE");
        if (resumeFromEditScreen) {
            log.info("inside return -- resumeFromEditScreen chooseLocMOde:" +
                    isChoosingLocation + "/ activeAlarm:" + hasActiveAlarm());
            return isChoosingLocation || hasActiveAlarm();
        }
        // check if we're on edit mode
        ComponentName parent = getCallingActivity();
        String action = getIntent().getAction();
        if (parent != null) {
            // Matches on the simple class name within the caller's full class name.
            if (parent.getClassName().contains(
                    AlarmEditActivity.class.getSimpleName())) {
                isChoosingLocation = true;
                if(getIntent().getExtras() != null) {
                    Distance distance = (Distance) getIntent().getExtras().getSerializable
                            ("LOCATION_DISTANCE_UNITS_TO_MAPS");
                    Coordinates coords =
                            (Coordinates) getIntent().getExtras().getSerializable
                                    ("PASSED_LOC_TO_POINT_FROM_EDIT");
                    // A missing distance or missing coordinates are passed to the builder as null.
                    MapUpdate editUpdate = new MapUpdate.Builder()
                            .distance(distance == null ? null : distance.getRadius())
                            .coordinates(coords != null ? coords.toLatLng() : null)
                            .source(LocationSource.CLICK)
                            .build();
                    mapController.apply(editUpdate);
                    distanceSettings.setDistance(distance);
                    updateDistanceText();
                }
            } else {
                isChoosingLocation = false;
            }
        } else if (action != null && action.equals("ADD_ALARM_FROM_LIST")) {
            isAddAlarmFromList = true;
            isChoosingLocation = true;
            log.info("Started by List!");
        } else {
            isChoosingLocation = false;
        }
        return isChoosingLocation || hasActiveAlarm();
    }

}
