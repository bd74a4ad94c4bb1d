/*
 * Lets the user edit the values new alarms start with; these are kept as a saved alarm whose id
 * the preference table holds. onCreate wires the database tables, an AlarmSaveController built on
 * an AlarmActivator, a music selection panel and a distance chooser, then loads the stored default
 * alarm into those views. Saving writes the views back into an edit builder and goes through the
 * controller's edit path. When permissions are missing, a retry of the same edit is handed to the
 * permission helper. Most save and activation callbacks only log an IllegalStateException.
 */
package com.jalleria.alarm_me.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings;
import com.jalleria.alarm_me.activities.alarmactivity.musicselection.MusicSelectionPanel;
import com.jalleria.alarm_me.database.ActiveAlarmTable;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.database.UserPreferenceTable;
import com.jalleria.alarm_me.model.Distance;
import com.jalleria.alarm_me.model.OnceRunnable;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.custom_view.custom_coordinator_views.DistanceChooserView;
import com.jalleria.alarm_me.model.dialog.DialogHost;
import com.jalleria.alarm_me.model.dialog.ViewDialogHost;
import com.jalleria.alarm_me.model.dialog2.WarningDialog;
import com.jalleria.alarm_me.model.tips.callbacks.DialogButton;
import com.jalleria.alarm_me.model.message.panel.MessageTypes;
import com.jalleria.alarm_me.util.AppConstants;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.PermissionHelper;
import com.jalleria.alarm_me.alarm.control.AlarmActivator;
import com.jalleria.alarm_me.alarm.control.AlarmSaveController;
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

public class NewAlarmDefaultValuesActivity extends AppCompatActivity implements View.OnClickListener {

    private static final Logger log = new Logger(NewAlarmDefaultValuesActivity.class);

    private DistanceChooserView distanceChooser;
    private MusicSelectionPanel notificationView;
    private UserPreferenceTable preferences;
    private AlarmsTable alarmsTable;
    private AlarmSaveController alarmSaver;
    private AlarmActivator alarmActivator;
    /**
     * One dialog instance, reused for every discard confirmation.
     */
    private WarningDialog dialogBuilder;
    private PermissionHelper permissionHelper;
    /**
     * Hosts the permission, requirement and error messages shown over the layout's topView.
     */
    private DialogHost topView;
    /**
     * Edit builder made from the stored default alarm in loadDefaults. saveDefaults overwrites
     * only its note, radius and alert settings, so every other property keeps its stored value.
     */
    private Alarm.AlarmBuilder defaultAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_alarm_default_values);
        AlarmsDbHelper settings = new AlarmsDbHelper(this);
        preferences = new UserPreferenceTable(settings);
        alarmsTable = new AlarmsTable(settings);
        ActiveAlarmTable activeAlarms = new ActiveAlarmTable(settings);
        // The activator is shared with the save controller and also receives activity results in
        // onActivityResult.
        alarmActivator = new AlarmActivator(new PermissionChecker(this), new MediaValidator(this), activeAlarms, new AlarmActivationListener());
        alarmSaver = new AlarmSaveController(this, alarmActivator, alarmsTable, activeAlarms, new SaveCallback());
        topView = new ViewDialogHost((ViewGroup) findViewById(R.id.topView));
        notificationView = new MusicSelectionPanel((ViewGroup) findViewById(R.id.notificationLayout), MusicSelectionPanel.ListSource.ALARM_LIST_SELECTION, topView, this);
        dialogBuilder = new WarningDialog(this);
        permissionHelper = new PermissionHelper(this, PermissionHelper.RequestCode.NEW_ALARM_DEFAULT_ACTIVITY, new PermissionCallback());
        distanceChooser = (DistanceChooserView) findViewById(R.id.distanceChooserView);
        findViewById(R.id.backButton).setOnClickListener(this);
        findViewById(R.id.saveButton).setOnClickListener(this);
        findViewById(R.id.resetToDefault).setOnClickListener(this);
        // Runs last because it fills the views found above.
        loadDefaults();
    }

    @Override
    protected void onResume() {
        super.onResume();
        notificationView.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        notificationView.pause();
    }

    private void loadDefaults() {
        // The panel state is read from the stored alarm itself, while the distance chooser edits
        // the builder's own radius builder in place.
        Alarm defaults = alarmsTable.getAlarm(preferences.getDefaultAlarmId());
        defaultAlarm = Alarm.editBuilder(defaults);
        notificationView.restoreState(new MusicSelectionPanel.PanelStateBuilder()
                .setSelected(defaults.getAlertTypes())
                .setRingtone(defaults.getAlert())
                .build());
        distanceChooser.setDistanceItem(defaultAlarm.getRadiusBuilder());
    }

    /**
     * Only the views change, and nothing is stored until save. The radius is copied into a new
     * builder so the chooser never edits the DEFAULT_RADIUS constant.
     */
    private void applyFactoryDefaults() {
        notificationView.restoreState(AppConstants.DEFAULT_ALARM_OPTIONS);
        distanceChooser.setDistanceItem(Distance.newBuilder().copyFrom(AppConstants.DEFAULT_RADIUS));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void saveDefaults() {
        //set defaults based on user settings
        defaultAlarm.setNote(AlarmSettings.newBuilder().getLabel()).setRadius(distanceChooser.getDistanceUnitsItem());
        MusicSelectionPanel.PanelState options = notificationView.getState();

        // An empty selection falls back to the factory alert types and keeps the builder's
        // existing ringtone. A non-empty selection takes both the types and the panel's ringtone.
        if (options.getSelected().isEmpty()) {
            defaultAlarm.setAlertTypes(AppConstants.DEFAULT_ALARM_OPTIONS.getSelected());
        } else {
            defaultAlarm.setAlertTypes(options.getSelected());
            defaultAlarm.setAlert(options.getRingtone());
        }

        // The screen closes only when edit returns true; otherwise it stays open for whatever
        // SaveCallback reports.
        if (alarmSaver.edit(defaultAlarm, null)) {
            Toast.makeText(this, R.string.default_alarm_settings_has_been_updated, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The permission helper is asked first, and only results it does not claim reach the
        // panel.
        if (permissionHelper.handlePermissionResult(requestCode, permissions, grantResults)) {
            return;
        }
        notificationView.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each handler claims a result by returning true. The panel is asked before the activator,
        // and anything unclaimed falls through to the superclass.
        if (notificationView.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (alarmActivator.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backButton:
                confirmDiscard();
                break;
            case R.id.saveButton:
                saveDefaults();
                break;
            case R.id.resetToDefault:
                applyFactoryDefaults();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        confirmDiscard();
    }

    private void confirmDiscard() {
        // The left button only dismisses the dialog and the right one finishes without saving;
        // both sides are set to dismiss.
        dialogBuilder.show(new WarningDialog.WarningDialogBuilder().setDismissOnLeft(true).setDismissOnRight(true).setFirstButton(new DialogButton() {
            @Override
            public String getLabel() {
                return NewAlarmDefaultValuesActivity.this.getString(R.string.cancel_normal);
            }

            // Empty, because the dialog is already set to dismiss on the left button.
            @Override
            public void onClick() {

            }
        }).setSecondButton(new DialogButton() {
            @Override
            public void onClick() {
                finish();
            }

            @Override
            public String getLabel() {
                return getString(R.string.it_s_okay);
            }
        }).build(R.drawable.warning_icon, getString(R.string.changes_made_will_not_be_saved)));
    }

    @Override
    public void finish() {
        super.finish();
        // Applied on every finish, after both saves and discards, so the screen fades out.
        overridePendingTransition(R.animator.fadein, R.animator.fadeout);
    }

    /**
     * Turns the permissions still needed into one message: a header with a list for two or more, a
     * single requirement for exactly one, and nothing for an empty collection.
     */
    private final class PermissionCallback implements PermissionHelper.PermissionsCallback {
        @Override
        public void onRequired(Collection<RequiredPermission> permissions) {
            if (permissions.size() > 1) {
                List<String> messages = new ArrayList<>();
                for (RequiredPermission permission : permissions) {
                    messages.add(getString(permission.getMessageResId()));
                }
                topView.showPermissionError(getString(R.string.general_header_need_permissions), messages, MessageTypes.Severity.ERROR);
            } else if (permissions.size() == 1) {
                topView.showRequirement(permissions.iterator().next().getMessageResId());
            }
        }
    }

    /**
     * Only onConflictsFound, onRequirementsNeeded and onError react here. The other callbacks log
     * an IllegalStateException, and hasPermission answers false.
     */
    private final class SaveCallback implements AlarmSaveController.AlarmSaveListener {
        @Override
        public void onAlarmSaved(Alarm alarm) {
            log.logThrowable(new IllegalStateException());
        }

        @Override
        public void onConflictsFound(Map<ValidationField, Collection<ValidationError>> errors) {
            // Notification-type errors go to the panel's error view. The full error map is also
            // passed on for media errors, and a plural error banner is shown on top.
            notificationView.showErrors(errors.get(ValidationField.NOTIFICATION_TYPE_VALIDATION));
            notificationView.showMediaErrors(errors);
            topView.showError(getString(R.string.alarm_error_plural), MessageTypes.Severity.ERROR);
        }

        @Override
        public void onSetConflicts(Set<Object> conflicts) {
            log.logThrowable(new IllegalStateException());
        }

        @Override
        public void onConflictMessage(String message, Alarm.AlarmBuilder builder, AlarmSaveController.SaveMode mode) {
            log.logThrowable(new IllegalStateException());
        }

        @Override
        public void onRequirementsNeeded(Set<RequiredPermission> permissions, final Alarm.AlarmBuilder builder, final AlarmSaveController.SaveMode mode) {
            topView.showError(getString(R.string.cannot_save_alarm_missing_critical_permissions), MessageTypes.Severity.ERROR);
            // The retry repeats the edit with the builder and mode the controller handed back. Any
            // mode other than EDIT only logs an IllegalStateException, and a successful retry
            // toasts and closes the screen just as a direct save does.
            OnceRunnable action = new OnceRunnable() {
                @Override
                public void execute() {
                    if (mode == AlarmSaveController.SaveMode.EDIT) {
                        if (alarmSaver.edit(builder, null)) {
                            Toast.makeText(getBaseContext(), R.string.default_alarm_settings_has_been_updated, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } else {
                        log.logThrowable(new IllegalStateException());
                    }
                }
            };
            // The retry is queued with the permission helper together with the missing
            // permissions.
            permissionHelper.requestPermissions(action, permissions);
        }

        @Override
        public void onScheduleChanged() {
            log.logThrowable(new IllegalStateException());
        }

        @Override
        public void onScheduleRemoved() {
            log.logThrowable(new IllegalStateException());
        }

        @Override
        public void onError(Exception e) {
            log.logThrowable(e);
        }

        @Override
        public boolean hasPermission() {
            return false;
        }
    }

    /**
     * Every activation callback logs an IllegalStateException, and hasTier also answers false.
     */
    private final class AlarmActivationListener implements AlarmActivator.ActivationListener {
        @Override
        public void onPermissionsRequired(Set<RequiredPermission> permissions, Set<Alarm> alarms) {
            log.logThrowable(new IllegalStateException());
        }

        @Override
        public boolean hasTier(AlarmActivator.SubscriptionTier tier) {
            log.logThrowable(new IllegalStateException());
            return false;
        }

        @Override
        public void onSubscriptionRequired(AlarmActivator.SubscriptionTier tier, Set<Alarm> affected, Set<Alarm> validAlarms) {
            log.logThrowable(new IllegalStateException());
        }

        @Override
        public void onPremiumResult(boolean isPremium) {
            log.logThrowable(new IllegalStateException());
        }

        @Override
        public void onCorruptAlarms(Set<Alarm> alarms, Set<Alarm> corruptAlarms) {
            log.logThrowable(new IllegalStateException());
        }
    }
}
