/*
 * Edits an existing location alarm or sets up a new one. onCreate builds the database-backed save
 * and activation controllers and the UI panels, loads an alarm builder from the launching intent,
 * and fills the form from it. Field edits write straight into that shared builder: the title on
 * each keystroke, and the location and radius when the picker returns. Panel state is copied in
 * only when saving. Saving waits for the billing connection and then goes through
 * AlarmSaveController, whose listener callbacks show field errors, conflict dialogs or permission
 * requests and clear the busy flag that blocks repeated taps.
 */
package com.jalleria.alarm_me.activities.alarmactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.SelectLocationAndRadiusActivity;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.maptype.MapTypeController;
import com.jalleria.alarm_me.activities.alarmactivity.scheduler.SchedulePanel;
import com.jalleria.alarm_me.activities.alarmactivity.musicselection.MusicSelectionPanel;
import com.jalleria.alarm_me.activities.subscription.BillingHelper;
import com.jalleria.alarm_me.database.ActiveAlarmTable;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.model.Distance;
import com.jalleria.alarm_me.model.OnceRunnable;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.NamedLocation;
import com.jalleria.alarm_me.model.custom_view.custom_coordinator_views.DistanceChooserView;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.MapAlarmMeView;
import com.jalleria.alarm_me.model.dialog.DialogHost;
import com.jalleria.alarm_me.model.dialog.ViewDialogHost;
import com.jalleria.alarm_me.model.dialog2.WarningDialog;
import com.jalleria.alarm_me.model.tips.callbacks.DialogButton;
import com.jalleria.alarm_me.model.message.panel.MessageTypes;
import com.jalleria.alarm_me.svc.InterstitialAdManager;
import com.jalleria.alarm_me.util.DimensionUtils;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.PermissionHelper;
import com.jalleria.alarm_me.alarm.control.AlarmActivator;
import com.jalleria.alarm_me.alarm.control.AlarmSaveController;
import com.jalleria.alarm_me.geo.RadiusLocation;
import com.jalleria.alarm_me.permission.FieldErrorDisplay;
import com.jalleria.alarm_me.validation.AlarmValidator;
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

/**
 * Hosts the alarm form. Nearly all state lives in the alarm builder field, and the nested listener
 * classes call back into this activity's private helpers.
 */
public class AlarmEditActivity extends android.support.v7.app.AppCompatActivity {

    private static final Logger LOG = new Logger(AlarmEditActivity.class);
    /**
     * Shared builder that every handler reads and writes. It starts empty and is either replaced
     * in loadPassedAlarm or filled in loadBasicAlarm; when the intent carries no known action, it
     * stays empty.
     */
    private Alarm.AlarmBuilder alarm = Alarm.newBuilder();
    private View clearTitleButton;

    private TextView addOrUpdateButton;

    /**
     * Created at field initialisation so it exists before onCreate binds it to buttons. Its busy
     * flag is the one guard against overlapping saves and picker launches.
     */
    private ActionClickListener clickListener = new ActionClickListener();
    private View clearDescriptionButton;
    private EditText descriptionField;
    private EditText titleField;
    private TextView titleLabel;
    private TextView characterCountLabel;
    private View sameNameErrorLayout;
    private TextView sameNameErrorText;
    private TextView distanceErrorText;
    private TextView locationField;
    private TextView locationErrorText;
    private LinearLayout titleLayout;
    private ScrollView scrollView;
    private LinearLayout notificationPanel;
    private AlarmValidator.AlarmNameValidator validator;
    private BillingHelper subscriptionHelper;
    private InterstitialAdManager adManager;
    private PermissionHelper permissionHelper;
    private DistanceChooserView distanceChooser;
    private WarningDialog cancelConfirmDialog;
    private DialogHost dialogHost;
    private MapTypeController mapTypeController;
    private MusicSelectionPanel musicSelectionPanel;
    private SchedulePanel schedulePanel;
    private View loadingIndicator;

    private MapAlarmMeView mapView;
    /**
     * Pixel paddings computed in onCreate before the map is built, then applied in
     * AlarmMapCallback.onMapInitialized.
     */
    private int mapBottomPadding;
    private int mapTopPadding;
    private AlarmSaveController saveController;
    private WarningDialog conflictDialog;
    private AlarmActivator alarmActivator;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister call in onPause so the listener is active only while the
        // activity is in the foreground.
        mapView.registerLightListener();
        subscriptionHelper.connect();
        // refreshAlarmState reads the billing service's subscription state, so it is queued until
        // the connection started on the previous line is ready. Because this runs on every resume,
        // conflicts are rechecked after returning from the picker or any other activity.
        subscriptionHelper.runWhenConnected(new Runnable() {
            @Override
            public void run() {
                refreshAlarmState();
            }
        });
        // Clears a busy flag left set by launchLocationPicker or by a save that did not finish, so
        // the buttons work again once the user is back on this screen.
        clickListener.resetBusyFlag();
        mapTypeController.applyToMap();
        permissionHelper.onActivityResumed();
        musicSelectionPanel.resume();
        schedulePanel.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.unregisterLightListener();
        // Matches the connect call in onResume; the connection is reopened on each resume.
        subscriptionHelper.disconnect();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_edit);
        // The bottom padding is a fixed 20dp, and the top padding comes from a dimension resource.
        // Both are applied once the map is initialized.
        mapBottomPadding = (int) DimensionUtils.dpToPx(this, 20);
        mapTopPadding = getResources().getDimensionPixelSize(R.dimen.alarm_config_map_top_padding);

        // One database helper is shared by both tables, the map type controller and the name
        // validator.
        AlarmsDbHelper dbHelper = new AlarmsDbHelper(this);
        AlarmsTable alarmRepository = new AlarmsTable(dbHelper);
        ActiveAlarmTable activeAlarmRepository = new ActiveAlarmTable(dbHelper);

        // MapHolderProvider reads the mapView field when asked, so the controller can be built
        // here even though mapView is assigned further down.
        mapTypeController = new MapTypeController(dbHelper, new MapHolderProvider());
        cancelConfirmDialog = new WarningDialog(this);
        // Built before the save controller because AlarmSaveController takes the activator as a
        // dependency.
        alarmActivator = new AlarmActivator(
                new PermissionChecker(this),
                new MediaValidator(this),
                activeAlarmRepository,
                new AlarmConflictListener());

        this.saveController = new AlarmSaveController(
                this,
                alarmActivator,
                alarmRepository,
                activeAlarmRepository,
                new AlarmValidationListener());

        validator = new AlarmValidator.AlarmNameValidator(dbHelper);
        subscriptionHelper = new BillingHelper(this, new SubscriptionCallback());
        // The policy callbacks read subscriptionHelper and dialogHost when they run, not now.
        // dialogHost is assigned later in onCreate, so these callbacks rely on running only after
        // onCreate completes.
        adManager = new InterstitialAdManager(this, InterstitialAdManager.AdPlacement.EDIT_ALARM, new InterstitialAdManager.AdPolicy() {
            @Override
            public boolean shouldShowAd() {
                return subscriptionHelper.getBillingService().isSubscribed();
            }

            @Override
            public void onAdWaiting() {
                dialogHost.showError(getString(R.string.loading_text_with_dots),
                        MessageTypes.Severity.INFO);
            }
        });
        // User interaction is switched off on this preview map; AlarmMapCallback still receives
        // its initialisation and long-press events.
        mapView = new MapAlarmMeView.Builder()
                .setAllowUserInteraction(false)
                .build(this, R.id.alarmMeMapView, new AlarmMapCallback());
        loadingIndicator = findViewById(R.id.loadingBlockerIndicator);
        LinearLayout addOrUpdateLayout = (LinearLayout) findViewById(R.id.add_button_bottom);
        titleLayout = (LinearLayout) findViewById(R.id.alarmTitleLayout);
        titleField = (EditText) findViewById(R.id.titleField);
        characterCountLabel = (TextView) findViewById(R.id.characterIdenti);
        clearTitleButton = findViewById(R.id.clearAlarmNameFieldButton);
        // Attached before populateFields, so writing the stored title into the field already runs
        // the character counter and name validation.
        titleField.addTextChangedListener(new TitleTextWatcher());
        sameNameErrorLayout = findViewById(R.id.errorMessageSameName);
        sameNameErrorText = (TextView) findViewById(R.id.errorMessageSameNameTextView);
        distanceErrorText = (TextView) findViewById(R.id.errorMessageDistance);
        titleLabel = (TextView) findViewById(R.id.alarmNameTitleLabel);
        notificationPanel = (LinearLayout) findViewById(R.id.mainAlarmNotificationSelectionPanel);
        scrollView = (ScrollView) findViewById(R.id.scrollViewEditAlarm);
        // bind description field
        clearDescriptionButton = findViewById(R.id.clearAlarmDescription);
        clearDescriptionButton.setVisibility(View.GONE);
        clearDescriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descriptionField.setText("");
            }
        });
        descriptionField = (EditText) findViewById(R.id.alarmUserDescription);
        descriptionField.addTextChangedListener(new DescriptionTextWatcher());
        // The initial counter text shows the full limit with the plural word until the first text
        // change replaces it.
        String maxTitleIndicator = getResources().getInteger(R.integer.max_char_alarm_title) + " " + getString(R.string.characters_indicator_plural);
        characterCountLabel.setText(maxTitleIndicator);

        dialogHost = new ViewDialogHost((ViewGroup) findViewById(R.id.activity_alarm_edit));
        musicSelectionPanel = new MusicSelectionPanel(notificationPanel,
                MusicSelectionPanel.ListSource.ALARM_LIST_SELECTION, dialogHost, this);

        permissionHelper = new PermissionHelper(this,
                PermissionHelper.RequestCode.ALARM_EDIT_ACTIVITY,
                new AlarmPermissionListener());
        LinearLayout locationFieldLayout = (LinearLayout) findViewById(R.id.mapsFieldLayout);
        locationField = (TextView) findViewById(R.id.locationField);
        locationErrorText = (TextView) findViewById(R.id.errorMessageLocation);
        // Bind save button
        addOrUpdateButton = (TextView) findViewById(R.id.addOrUpdateButton);
        // Bind distance chooser
        distanceChooser = (DistanceChooserView) findViewById(R.id.distanceChooserView);
        distanceChooser.setListener(new DistanceChooserListener());
        schedulePanel = new SchedulePanel((ViewGroup) findViewById(R.id.scheduledReminderPanel), dialogHost, this);
        View useAndSaveButton = findViewById(R.id.useAndSave);
        // The intent action decides how the builder is loaded. A null action skips the block, and
        // an unknown action is only logged; in both cases the builder stays empty. Only the
        // basic-alarm branch wires up the useAndSave button.
        if (getIntent().getAction() != null) {
            switch (getIntent().getAction()) {
                case "EDIT_ACTIVE_ALARM":
                    LOG.logCrash("Editing passed alarm....");
                    loadPassedAlarm();
                    useAndSaveButton.setVisibility(View.GONE);
                    break;
                case "ACBA1232":
                    LOG.logCrash("Creating a basic alarm...");
                    loadBasicAlarm();
                    useAndSaveButton.setVisibility(View.VISIBLE);
                    useAndSaveButton.setOnClickListener(clickListener);
                    break;
                default:
                    LOG.logThrowable(new UnsupportedOperationException("Do not know how to handle action: " + getIntent().getAction()));
            }

        }
        // Schedule state and form fields are loaded only after the switch because both read the
        // builder it has just filled.
        schedulePanel.loadState(alarm.getSchedule());
        conflictDialog = new WarningDialog(this);
        populateFields();
        //set listeners
        addOrUpdateLayout.setOnClickListener(clickListener);
        findViewById(R.id.back).setOnClickListener(clickListener);
        clearTitleButton.setOnClickListener(clickListener);
        locationFieldLayout.setOnClickListener(clickListener);
        findViewById(R.id.mapWrapper).setOnClickListener(clickListener);
        // Makes the clear button match whatever title populateFields left in the field.
        updateClearTitleButton();

    }

    /**
     * Replaces the builder with an edit builder wrapping the serialized alarm from the extras and
     * relabels the save button. The save click later chooses EDIT mode when the builder has a
     * non-null source. Missing extras are logged, and the empty builder is kept.
     */
    private void loadPassedAlarm() {
        if (getIntent().getExtras() == null) {
            LOG.logThrowable(new IllegalStateException("Cannot edit existing alarm since extras is null!"));
            return;
        }
        alarm = Alarm.editBuilder((Alarm) getIntent().getExtras().getSerializable("ALARM_PASSED_TO_EDIT12312r4"));
        addOrUpdateButton.setText(R.string.update);
    }

    /**
     * Copies the passed alarm into the existing builder instead of replacing it. Missing extras or
     * a missing alarm is logged, and the form then opens blank.
     */
    private void loadBasicAlarm() {
        if (getIntent().getExtras() == null) {
            LOG.logThrowable(new IllegalStateException("Cannot set up basic alarm since extras is null!"));
            return;
        }
        Alarm basicAlarm = (Alarm) getIntent().getExtras().getSerializable("AEAAO");
        if (basicAlarm == null) {
            LOG.logThrowable(new IllegalStateException("No alarm passed to configure !"));
            return;
        }
        alarm.copyFrom(basicAlarm);
    }

    /**
     * Runs once billing is connected. It tells the schedule panel the current subscription state
     * and asks the save controller to check the builder for conflicts; any results come back
     * through AlarmValidationListener.
     */
    private void refreshAlarmState() {
        schedulePanel.showPremiumRequired(subscriptionHelper.getBillingService().isSubscribed(), false);
        saveController.checkConflicts(alarm);
    }


    /**
     * A non-null distance becomes the new radius. A null one keeps the current radius and only
     * converts it to kilometres. Either way, the chooser is refreshed to show the result.
     */
    private void applyDistance(Distance distance) {
        if (distance != null) {
            alarm.setRadius(distance);
        } else {
            alarm.convertRadiusToKilometers();
        }
        updateDistanceView();
    }


    /**
     * Pushes builder values into the widgets. Setting the title fires TitleTextWatcher, which
     * writes the title back into the builder and validates it; setting the description fires
     * DescriptionTextWatcher.
     */
    private void populateFields() {
        titleField.setText(alarm.getTitle());
        updateLocationField();
        musicSelectionPanel.restoreState(new MusicSelectionPanel.PanelStateBuilder()
                .setSelected(alarm.getAlertTypes())
                .setRingtone(alarm.getAlertBuilder().build())
                .build());
        updateDistanceView();
        descriptionField.setText(alarm.getNote());
        updateDescriptionClearButton();
    }

    /**
     * Shown whenever the field has any text, including whitespace only, even though
     * readDescription saves such text as null.
     */
    private void updateDescriptionClearButton() {
        clearDescriptionButton.setVisibility(descriptionField.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the saved name when there is one, and otherwise falls back to the location's string
     * form.
     */
    private void updateLocationField() {
        // Shows the saved name when there is one, and otherwise falls back to the location's string
        // form.
        if (alarm.getLocationBuilder().getName() == null || alarm.getLocationBuilder().getName().isEmpty()) {
            locationField.setText(alarm.getLocationBuilder().build().toString());
        } else {
            locationField.setText(alarm.getLocationBuilder().getName());
        }
    }


    private void updateDistanceView() {
        // The chooser displays the builder's radius directly, so it must be called again after
        // every radius change.
        distanceChooser.setDistanceItem(alarm.getRadiusBuilder());
    }

    /**
     * The music and schedule panels are paused only here, while onResume resumes them on every
     * resume. Dialogs are dismissed so none stays open after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        musicSelectionPanel.pause();
        schedulePanel.onPause();
        conflictDialog.dismissFully();
        cancelConfirmDialog.dismissFully();
        permissionHelper.dismissDialog();
    }

    /**
     * A press outside the focused EditText clears its focus and hides the keyboard. Presses inside
     * it, and all other events, pass through unchanged because super is always called.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                // Global visible rect and raw event coordinates are both in screen space, so the
                // containment test compares like with like.
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The general permission helper gets the first chance at the result. If it declines, the music
     * panel tries next, and the schedule panel is asked only when the music panel also declines.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LOG.logInfo("handling permission result...");
        if (!permissionHelper.handlePermissionResult(requestCode, permissions, grantResults)) {
            LOG.logLine("Wasn't able to handle general action(s)..handling locally to the activity");
            if (musicSelectionPanel.handlePermissionResult(requestCode, permissions, grantResults)) {
                return;
            }
            schedulePanel.handlePermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the confirmation dialog instead of closing the screen directly.
        confirmCancel();
    }

    /**
     * Each delegate may claim the result, and the first one that returns true ends handling
     * without calling super. Results other than RESULT_OK are then ignored, also without calling
     * super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (musicSelectionPanel.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (schedulePanel.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (alarmActivator.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Result from the location picker started in launchLocationPicker. The distance is applied
        // before the location is replaced so that updateMapMarker sees both new values.
        if (requestCode == 6842) {
            LOG.logInfo("Got Data from maps!");
            // A null distance in the result falls back to convertRadiusToKilometers instead of
            // setRadius.
            applyDistance((Distance) data.getSerializableExtra("LRIDUI"));
            // Read under the same extra key that launchLocationPicker used to send the current
            // location.
            alarm.getLocationBuilder().copyFrom((NamedLocation) data.getSerializableExtra("LRILL"));
            String stringToDisplay;
            // Same name-or-string fallback as updateLocationField.
            if (alarm.getLocationBuilder().getName() == null || alarm.getLocationBuilder().getName().isEmpty()) {
                stringToDisplay = alarm.getLocationBuilder().build().toString();
            } else {
                stringToDisplay = alarm.getLocationBuilder().getName();
            }
            locationField.setText(stringToDisplay);
            updateMapMarker();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies only the values held by the panels and the description. The title, location and
     * radius are already written into the builder as they change.
     */
    private void collectFormData() {
        MusicSelectionPanel.PanelState panelState = this.musicSelectionPanel.getState();
        alarm.setAlert(panelState.getRingtone());
        alarm.setAlertTypes(panelState.getSelected());
        alarm.setNote(readDescription());
        alarm.setSchedule(schedulePanel.getSchedule());
    }

    /**
     * Whitespace-only input is stored as null rather than as an empty note.
     */
    private String readDescription() {
        String res = descriptionField.getText().toString().trim();
        if (res.isEmpty()) {
            return null;
        }
        return res;
    }

    /**
     * Each of these helpers receives null when the error map has no entry for its field.
     */
    private void showLocationErrors(Collection<ValidationError> validationErrors) {
        FieldErrorDisplay.showErrorState(locationErrorText, locationField, validationErrors);
    }

    private void showDistanceErrors(Collection<ValidationError> validationErrors) {
        FieldErrorDisplay.setVisibleIfInvalid(distanceErrorText, validationErrors);
    }

    private void showTitleErrors(Collection<ValidationError> validationErrors) {
        FieldErrorDisplay.applyFieldError(sameNameErrorLayout, sameNameErrorText, titleLayout, validationErrors);
    }

    private void scrollToView(final View view) {
        // Posting defers the scroll until after any pending layout pass, so getBottom reflects the
        // current layout.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, view.getBottom());
            }
        });
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the title field does not shift as
     * text appears or disappears.
     */
    private void updateClearTitleButton() {
        if (titleField.getText().toString().isEmpty()) {
            clearTitleButton.setVisibility(View.INVISIBLE);
        } else {
            clearTitleButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * setText fires TitleTextWatcher, which stores the empty title in the builder and revalidates
     * it.
     */
    private void clearTitle() {
        if (!titleField.getText().toString().isEmpty()) {
            titleField.setText("");
            updateClearTitleButton();
        }
    }

    /**
     * Both buttons dismiss the dialog. Yes finishes the activity; close leaves the form as it is.
     */
    private void confirmCancel() {
        cancelConfirmDialog.show(new WarningDialog.WarningDialogBuilder()
                .setButtons(new DialogButton() {
                    @Override
                    public void onClick() {
                        finish();
                    }

                    @Override
                    public String getLabel() {
                        return getString(R.string.yes_normal);
                    }
                }, new DialogButton() {
                    @Override
                    public String getLabel() {
                        return getString(R.string.close);
                    }

                    @Override
                    public void onClick() {
                    }
                })
                .setDismissOnRight(true)
                .setDismissOnLeft(true)
                .build(R.drawable.warning_icon, getString(R.string.cancel_alarm_configuration)));
    }

    /**
     * Every way of finishing, including saves and cancel, gets the same fade transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.animator.fadein, R.animator.fadeout);
    }

    /**
     * Centres the map on the builder's coordinate and fits the radius in kilometres without
     * animation. Used on map initialisation and after the picker returns.
     */
    private void updateMapMarker() {
        mapView.handleCameraUpdate(new RadiusLocation(alarm.getLocationBuilder().getCoordinate().toLatLng(),
                alarm.getRadiusBuilder().getInKilometers(),
                MapAlarmMeView.CameraAnimation.NO_ANIMATION,
                getResources().getDimensionPixelOffset(R.dimen.destination_marker_circle_padding)));
    }

    /**
     * Several missing permissions are shown as one listed error, and exactly one is shown as a
     * single requirement message. An empty collection shows nothing.
     */
    private final class AlarmPermissionListener implements PermissionHelper.PermissionsCallback {
        @Override
        public void onRequired(Collection<RequiredPermission> permissions) {
            if (permissions.size() > 1) {
                List<String> perms = new ArrayList<>();
                for (RequiredPermission perm : permissions) {
                    perms.add(getString(perm.getMessageResId()));
                }
                dialogHost.showPermissionError(getString(R.string.general_header_need_permissions),
                        perms,
                        MessageTypes.Severity.ERROR);
            } else if (permissions.size() == 1) {
                dialogHost.showRequirement(permissions.iterator().next().getMessageResId());
            }
        }
    }

    /**
     * Only result code 35 produces a message; every other code is ignored here.
     */
    private class SubscriptionCallback extends BillingHelper.BillingListener {
        @Override
        public void onResult(int code) {
            if (code == 35) {
                dialogHost.showError(
                        getString(R.string.cant_get_update_no_connection),
                        MessageTypes.Severity.ERROR);
            }
        }
    }

    private final class AlarmMapCallback implements MapAlarmMeView.MapChangeStateListener {
        @Override
        public void onMapInitialized(com.google.android.gms.maps.GoogleMap googleMap) {
            // The padding is set before the marker update so the camera fit accounts for the map's
            // top and bottom insets.
            mapView.getMap().setPadding(0, mapTopPadding, 0, mapBottomPadding);
            updateMapMarker();
        }

        @Override
        public void onMapLongPress() {
            // A long press opens the same picker as tapping the location row or the map wrapper.
            launchLocationPicker();
        }

        @Override
        public void onMarkerSelected(int key) {
            //NO-OP
        }

        @Override
        public void onMapClick(LatLng latLng) {
            //NO-OP
        }

        @Override
        public void onMapPrepared(com.google.android.gms.maps.GoogleMap googleMap) {
            //NO-OP
        }

        @Override
        public void onMapDetached(com.google.android.gms.maps.GoogleMap googleMap) {
            //NO-OP
        }

        @Override
        public void onMapAttached(com.google.android.gms.maps.GoogleMap googleMap) {
            //NO-OP
        }
    }

    /**
     * Stores the new radius first so the camera update reads it, then animates the camera, unlike
     * the unanimated updateMapMarker.
     */
    private final class DistanceChooserListener implements DistanceChooserView.Listener {
        @Override
        public void onDistanceChanged(Distance distance) {
            applyDistance(distance);
            mapView.handleCameraUpdate(new RadiusLocation(
                    alarm.getLocationBuilder().getCoordinate().toLatLng(),
                    alarm.getRadiusBuilder().getInKilometers(),
                    MapAlarmMeView.CameraAnimation.ANIMATE,
                    getResources().getDimensionPixelOffset(R.dimen.destination_marker_circle_padding)));
        }
    }

    /**
     * Receives save outcomes. Each failure callback here resets the busy flag so the user can try
     * again.
     */
    private class AlarmValidationListener implements AlarmSaveController.AlarmSaveListener {

        @Override
        public void onConflictsFound(Map<ValidationField, Collection<ValidationError>> errors) {
            //title errors
            Collection<ValidationError> errs = errors.get(ValidationField.ALARM_NAME_VALIDATION);
            showTitleErrors(errs);
            boolean isScrolling = false;
            if (errs != null && !errs.isEmpty()) {
                scrollToView(titleLabel);
                isScrolling = true;
            }
            //location errors
            errs = errors.get(ValidationField.LOCATION_VALIDATION);
            showLocationErrors(errs);
            if (!isScrolling && errs != null && !errs.isEmpty()) {
                scrollToView(locationField);
                isScrolling = true;
            }
            //distance errors
            errs = errors.get(ValidationField.DISTANCE);
            showDistanceErrors(errs);
            if (!isScrolling && errs != null && !errs.isEmpty()) {
                scrollToView(distanceChooser);
                isScrolling = true;
            }
            // notification errors
            errs = errors.get(ValidationField.NOTIFICATION_TYPE_VALIDATION);
            musicSelectionPanel.showErrors(errs);
            if (!isScrolling && errs != null && !errs.isEmpty()) {
                scrollToView(notificationPanel);
            }
            // Media and schedule checks take the whole error map and pick out their own entries.
            musicSelectionPanel.showMediaErrors(errors);

            schedulePanel.showValidation(errors);
            if (!isScrolling && errs != null && !errs.isEmpty()) {
                scrollToView(schedulePanel.getContentView());
            }
            // The busy flag is cleared before the summary error is shown, with 3 as its extra
            // argument.
            clickListener.resetBusyFlag();
            String errorMessage = getString(R.string.alarm_error_plural);
            LOG.logCrash(errorMessage + " " + errors.toString());
            dialogHost.showError(errorMessage, MessageTypes.Severity.ERROR, 3);
        }

        @Override
        public void onAlarmSaved(Alarm alarm) {

        }

        /**
         * Permission to save is decided purely by the current subscription state.
         */
        @Override
        public boolean hasPermission() {
            return subscriptionHelper.getBillingService().isSubscribed();
        }

        @Override
        public void onSetConflicts(Set<Object> objects) {
            clickListener.resetBusyFlag();
            dialogHost.showError(
                    "Subscription is required to save alarm",
                    MessageTypes.Severity.ERROR);
        }

        /**
         * Shows an error and asks for the missing permissions. The runnable retries saveAlarm in
         * the same mode with no conflict policy, which collects the form data again.
         */
        @Override
        public void onRequirementsNeeded(Set<RequiredPermission> requiredPermissions, final Alarm.AlarmBuilder alarm, final AlarmSaveController.SaveMode actionPerformed) {
            dialogHost.showError(
                    getString(R.string.cannot_save_alarm_missing_critical_permissions),
                    MessageTypes.Severity.ERROR);
            OnceRunnable onceRunnable = new OnceRunnable() {
                @Override
                public void execute() {
                    saveAlarm(actionPerformed, null);
                }
            };
            permissionHelper.requestPermissions(onceRunnable, requiredPermissions);
        }

        @Override
        public void onConflictMessage(String message, Alarm.AlarmBuilder alarm, final AlarmSaveController.SaveMode actionPerformed) {
            // Outside touches do not dismiss this dialog. The first button retries the save,
            // replacing the existing schedule; cancel only clears the busy flag.
            conflictDialog.show(new WarningDialog.WarningDialogBuilder()
                    .setDismissOnLeft(true)
                    .setDismissOnRight(true)
                    .setCanceledOnTouchOutside(false)
                    .setFirstButton(new DialogButton() {
                        @Override
                        public void onClick() {
                            saveAlarm(actionPerformed, AlarmSaveController.ConflictPolicy.REPLACE_EXISTING_SCHEDULE);
                        }

                        @Override
                        public String getLabel() {
                            return getString(R.string.disable_conflicts);
                        }
                    })
                    .setSecondButton(new DialogButton() {
                        @Override
                        public void onClick() {
                            clickListener.resetBusyFlag();
                        }

                        @Override
                        public String getLabel() {
                            return getString(R.string.cancel_normal);
                        }
                    })
                    .build(R.drawable.warning_icon, message));
        }

        @Override
        public void onScheduleChanged() {

        }

        @Override
        public void onError(Exception e) {
            // Logs the exception, re-enables the buttons and shows a generic error.
            LOG.logThrowable(e);
            clickListener.resetBusyFlag();
            dialogHost.showError(getString(R.string.general_error), MessageTypes.Severity.ERROR);
        }

        @Override
        public void onScheduleRemoved() {

        }
    }

    /**
     * Updates the remaining-character counter and validates the title on every change.
     */
    private class TitleTextWatcher implements TextWatcher {

        /**
         * Read once when the watcher is constructed, which happens in onCreate after the resources
         * are available.
         */
        private final int maxCharacters = getResources().getInteger(R.integer.max_char_alarm_title);
        private final String singularIndicator = getString(R.string.characters_indicator_singular);
        private final String pluralIndicator = getString(R.string.characters_indicator_plural);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String title = s.toString();
            // If the limit were 20, a 19-character title gives 1 and the singular word, while 18
            // gives 2 and the plural.
            int charactersRemaining = maxCharacters - title.length();
            characterCountLabel.setText(charactersRemaining + " " + (charactersRemaining > 1 ? pluralIndicator : singularIndicator));
            // At exactly the limit, the counter text is replaced with the max-reached message in
            // orange; any other length restores the grey colour.
            if (maxCharacters == title.length()) {
                characterCountLabel.setTextColor(Color.parseColor("#ff5521"));
                characterCountLabel.setText(R.string.max_characters_reached);
            } else {
                characterCountLabel.setTextColor(Color.parseColor("#e0e0e0"));
            }

            // Writes the title into the shared builder on every change and shows name errors
            // immediately, before any save is attempted.
            showTitleErrors(validator.validate(alarm.setTitle(title)));
            updateClearTitleButton();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Only afterTextChanged is used, to keep the clear button in step with the description.
     */
    private class DescriptionTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateDescriptionClearButton();
        }
    }

    /**
     * The busy flag blocks double launches. It stays set while the picker is open and is cleared
     * by onResume on return. The current location and radius are sent under the keys that
     * onActivityResult reads back.
     */
    private void launchLocationPicker() {
        if (clickListener.isBusy()) {
            return;
        }
        clickListener.busy = true;
        Intent mapActivityIntent = new Intent(AlarmEditActivity.this, SelectLocationAndRadiusActivity.class);
        mapActivityIntent.putExtra("LRILL", alarm.getLocationBuilder().build());
        mapActivityIntent.putExtra("LRIDUI", alarm.getRadiusBuilder().build());
        startActivityForResult(mapActivityIntent, 6842);
        overridePendingTransition(R.animator.fadein, R.animator.fadeout);
    }

    /**
     * Queued until billing is connected, so subscription checks made by the controller and its
     * listeners see current state. Form data is collected inside the queued runnable, so it
     * reflects the form at the moment the save actually runs.
     */
    private void saveAlarm(final AlarmSaveController.SaveMode mode, final AlarmSaveController.ConflictPolicy policy) {
        subscriptionHelper.runWhenConnected(new Runnable() {
            @Override
            public void run() {
                collectFormData();
                loadingIndicator.setVisibility(View.GONE);
                // EDIT shows a toast and then an ad before finishing. SAVE finishes when the
                // returned id is not NO_ALARM_ID. SAVE_AND_USE finishes when the call returns
                // true. When a call reports failure, the activity stays open.
                switch (mode) {
                    case EDIT:
                        if (saveController.edit(alarm, policy)) {
                                Toast.makeText(getBaseContext(),
                                        getString(R.string.alarm_variable_name_has_been_updated, alarm.getTitle()),
                                        Toast.LENGTH_SHORT)
                                        .show();
                                adManager.showAdThen(new OnceRunnable() {
                                    @Override
                                    public void execute() {
                                        finish();
                                    }
                                });
                        }
                        break;
                    case SAVE:
                        long savedAlarmId = saveController.save(alarm, policy);
                        if (savedAlarmId != Alarm.AlarmBuilder.NO_ALARM_ID) {
                        finish();
                    }
                    break;
                    case SAVE_AND_USE:
                        if (saveController.saveAndUse(alarm, policy)) {
                            finish();
                        }
                }

            }
        });
    }

    /**
     * A single instance serves every button. Its busy flag is shared with launchLocationPicker and
     * the save listeners.
     */
    private class ActionClickListener implements View.OnClickListener {
        private boolean busy = false;

        private void resetBusyFlag() {
            busy = false;
        }

        boolean isBusy() {
            return busy;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    confirmCancel();
                    break;
                case R.id.clearAlarmNameFieldButton:
                    clearTitle();
                    break;
                // EDIT is chosen when the builder has a source and SAVE otherwise. The first
                // attempt never passes a conflict policy; only the conflict dialog retries with
                // one.
                case R.id.add_button_bottom:
                    LOG.logInfo("Attempting to add a new alarm!");
                    if (isBusy()) {
                        return;
                    }
                    busy = true;
                    loadingIndicator.setVisibility(View.VISIBLE);
                    if (alarm.getSource() != null) {
                        saveAlarm(AlarmSaveController.SaveMode.EDIT, null);
                    } else {
                        saveAlarm(AlarmSaveController.SaveMode.SAVE, null);
                    }

                    break;
                case R.id.mapsFieldLayout:
                case R.id.mapWrapper:
                    launchLocationPicker();
                    break;
                // Same busy guard as the save button, but it always uses SAVE_AND_USE mode.
                case R.id.useAndSave:
                    if (isBusy()) {
                        return;
                    }
                    busy = true;
                    loadingIndicator.setVisibility(View.VISIBLE);
                    saveAlarm(AlarmSaveController.SaveMode.SAVE_AND_USE, null);
                    break;
            }
        }
    }

    /**
     * Handles activation callbacks. hasTier ignores the requested tier and returns the
     * subscription state. The permission and corrupt-alarm callbacks log an exception and show a
     * generic error, and onPremiumResult finishes the activity whatever its flag is.
     */
    private class AlarmConflictListener implements AlarmActivator.ActivationListener {

        @Override
        public boolean hasTier(AlarmActivator.SubscriptionTier tier) {
            return subscriptionHelper.getBillingService().isSubscribed();
        }

        @Override
        public void onPermissionsRequired(Set<RequiredPermission> conflicts, Set<Alarm> alarms) {
            LOG.logThrowable(new IllegalStateException("Why do you require permission here, when we should have validated this already?"));
            dialogHost.showError(getString(R.string.general_error), MessageTypes.Severity.ERROR);
        }

        @Override
        public void onCorruptAlarms(Set<Alarm> alarms, Set<Alarm> corruptAlarms) {
            LOG.logThrowable(new IllegalStateException("Why is the alarm corrupted here already?"));
            dialogHost.showError(getString(R.string.general_error), MessageTypes.Severity.ERROR);
        }

        @Override
        public void onSubscriptionRequired(AlarmActivator.SubscriptionTier tier, Set<Alarm> alarms, Set<Alarm> affectedAlarms) {
            dialogHost.showError(getString(R.string.requires_subscription),
                    MessageTypes.Severity.INFO);
        }

        @Override
        public void onPremiumResult(boolean isMigrated) {
                finish();
        }
    }

    /**
     * Gives MapTypeController access to the map view field at call time rather than at
     * construction.
     */
    private class MapHolderProvider extends MapTypeController.MapHost {
        @Override
        public MapAlarmMeView getMapView() {
            return mapView;
        }
    }

}
