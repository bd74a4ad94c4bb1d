/*
 * A settings screen that loads the stored user settings into checkboxes and a map-style label. It
 * writes them back, and sends a broadcast, every time the screen pauses. One shared click listener
 * sends each button by view id to a confirmation dialog, a picker dialog or another screen;
 * location-dependent actions first go through the permission helper. On each resume the billing
 * helper connects, and once connected it decides whether a billing subscription, a free
 * subscription or neither is shown. A registered receiver and the snackbar host report outcomes
 * while the screen is visible.
 */
package com.jalleria.alarm_me.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.maptype.MapTypeController;
import com.jalleria.alarm_me.activities.settings.NewAlarmDefaultValuesActivity;
import com.jalleria.alarm_me.activities.subscription.BillingHelper;
import com.jalleria.alarm_me.activities.whats_new_activity.WhatsNewActivity;
import com.jalleria.alarm_me.custom_application.AlarmMeApplication;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.UserPreferenceTable;
import com.jalleria.alarm_me.database.UserTimeDao;
import com.jalleria.alarm_me.model.Duration2;
import com.jalleria.alarm_me.model.OnceRunnable;
import com.jalleria.alarm_me.model.dialog.ViewDialogHost;
import com.jalleria.alarm_me.model.message.panel.MessageTypes;
import com.jalleria.alarm_me.model.dialog2.MapTypeDialog;
import com.jalleria.alarm_me.model.dialog2.MediaToggleDialog;
import com.jalleria.alarm_me.model.dialog2.TimeOutConfigDialog;
import com.jalleria.alarm_me.model.dialog2.TipsDialog;
import com.jalleria.alarm_me.model.dialog2.WarningDialog;
import com.jalleria.alarm_me.model.tips.dialogs.SettingsDialog;
import com.jalleria.alarm_me.model.tips.callbacks.ResultCallback;
import com.jalleria.alarm_me.model.receiver.RegisteredReceiver;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.NetworkUtils;
import com.jalleria.alarm_me.util.PermissionHelper;
import com.jalleria.alarm_me.util.UserSettings;
import com.jalleria.alarm_me.geo.MapStyle;
import com.jalleria.alarm_me.util.message.Navigator;
import com.jalleria.alarm_me.permission.required.RequiredPermission;

import java.util.Collection;

public class SettingsActivity extends AppCompatActivity {
    private static final Logger LOG = new Logger(SettingsActivity.class);
    private LinearLayout expiresInBox;
    private AppCompatCheckBox
            nightModeBox,
            powerSaverBox,
            gpsLostBox,
            gpsOptimizeBox;
    private UserPreferenceTable settingsHolder;
    private LinearLayout settingsCancelButton,
            mapStyleSelector;
    private Button clearHistoryButton;
    private Button clearAlarmsButton;
    private BillingHelper subscriptionManager;
    private TextView
            expirationText,
            subscriptionTypeText,
            resetTipsButton,
            mapStyleText,
            versionText;
    /**
     * Set only in onResume, and only when billing reports no subscription; refreshSubscriptionInfo
     * uses it to choose the free branch.
     */
    private boolean hasFreeSubscription = false;
    private UserSettings userSettings;
    private PermissionHelper gpsPermissions;
    /**
     * Database helper shared by settingsHolder, MapTypeController and the UserTimeDao lookups.
     */
    private AlarmsDbHelper activityContext;
    /**
     * Set when the subscription screen is opened. While it is set, further subscription and
     * what's-new taps are ignored; onResume clears it again.
     */
    private boolean subscriptionClickBusy = false;
    private AlarmReceiver alarmReceiver;
    private ViewDialogHost snackbar;

    private TipsDialog infoDialog;
    private MapTypeDialog mapStylePicker;
    private WarningDialog settingsDialog;
    private MediaToggleDialog mediaFadeHelper;
    private TimeOutConfigDialog alertTimeoutHelper;

    /**
     * A single listener for all buttons, chosen by view id; ids with no case fall to the empty
     * default and do nothing.
     */
    private View.OnClickListener
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    switch (view.getId()) {
                        case R.id.hintsAndGuidesButton:
                            showInfoDialog();
                            break;
                        case R.id.settings_main_cancel_button:
                            finish();
                            overridePendingTransition(R.animator.fadein, R.animator.fadeout);
                            break;
                        case R.id.mapSelectorType:
                            showMapStyleChooser();
                            break;
                        case R.id.refreshGPSData:
                            // When permission is missing, ensureLocationPermission returns false.
                            // The runnable it is given calls onClick again with the same view, so
                            // the action is retried after the request.
                            if (!gpsPermissions.ensureLocationPermission(new OnceRunnable() {
                                @Override
                                public void execute() {
                                    onClick(view);
                                }
                            })) {
                                LOG.logCrash("refreshGPSData gps data pressed, but no permissions!, requesting now..");
                                return;
                            }

                            // Each destructive or data action follows the same pattern: a
                            // SettingsDialog is configured with its action and the snackbar for
                            // feedback, then built and shown inside the WarningDialog.
                            settingsDialog.show(new SettingsDialog()
                                    .configure(SettingsDialog.SettingsAction.ResetGpsData, snackbar)
                                    .buildDialog(SettingsActivity.this));

                            break;
                        case R.id.downloadNewGPSData:
                            if (!gpsPermissions.ensureLocationPermission(new OnceRunnable() {
                                @Override
                                public void execute() {
                                    onClick(view);
                                }
                            })) {
                                LOG.logCrash("Downland new gps data pressed, but no permissions!, requesting now..");
                                return;
                            }

                            // Mobile data is checked first, so when both mobile and Wi-Fi report
                            // connected, the OkayDownloadData confirmation is shown rather than
                            // DownloadGPSData.
                            if (NetworkUtils.isMobileConnected(SettingsActivity.this)) {
                                settingsDialog.show(new SettingsDialog()
                                        .configure(SettingsDialog.SettingsAction.OkayDownloadData, snackbar)
                                        .buildDialog(SettingsActivity.this));
                            } else if (NetworkUtils.isWifiConnected(SettingsActivity.this)) {
                                settingsDialog.show(new SettingsDialog()
                                        .configure(SettingsDialog.SettingsAction.DownloadGPSData, snackbar)
                                        .buildDialog(SettingsActivity.this));
                            } else {
                                snackbar.showError(getString(R.string.cannot_recalibrate_gps_need_internet),
                                        MessageTypes.Severity.ERROR, 4);

                                //  No dialog was opened for the user to select from.
                            }

                            break;
                        case R.id.resetTipsButton:
                            settingsDialog.show(new SettingsDialog()
                                    .configure(SettingsDialog.SettingsAction.ResetTips, snackbar)
                                    .buildDialog(SettingsActivity.this));
                            break;
                        case R.id.clearSuggestiveHistory:
                            settingsDialog.show(new SettingsDialog()
                                    .configure(SettingsDialog.SettingsAction.CleanSuggestiveHistory, snackbar)
                                    .buildDialog(SettingsActivity.this));
                            break;
                        case R.id.clearAlarmsButton:
                            settingsDialog.show(new SettingsDialog()
                                    .configure(SettingsDialog.SettingsAction.ClearAllAlarms, snackbar)
                                    .buildDialog(SettingsActivity.this));
                            break;
                        case R.id.toggleMediaFade:
                            // Opens on the media-fade value stored in the preference table, not on
                            // the loaded UserSettings.
                            mediaFadeHelper.show(settingsHolder.loadMediaFade());
                            break;
                        case R.id.alertTimeout:
                            // The dialog opens on the current time range; the choice is read back
                            // in saveUserSettings through getSelectedTimeouts.
                            alertTimeoutHelper.show(userSettings != null ? userSettings.getAlertTimeouts() : null);
                            break;
                        case R.id.toggleBatterOptimization:
                            Navigator.openBatteryOptimizationSettings(SettingsActivity.this);
                            break;
                        case R.id.subscriptionButton:
                            // Returning here has the same effect as break, because nothing follows
                            // the switch.
                            if (subscriptionClickBusy) return;

                            subscriptionClickBusy = true;
                            Navigator.openSubscription(SettingsActivity.this);
                            break;

                        case R.id.newAlarmDefaults:
                            openNewAlarmDefaults();
                            overridePendingTransition(R.animator.fadein, R.animator.fadeout);
                            break;

                        case R.id.whatsNewButton:
                            // Also blocked while the subscription screen is being opened, until
                            // onResume clears the flag.
                            if (subscriptionClickBusy) return;

                            startActivity(new Intent(SettingsActivity.this, WhatsNewActivity.class)
                                    .setAction(WhatsNewActivity.WhatsNewKind.SETTINGS.name()));

                            overridePendingTransition(R.animator.fadein, R.animator.fadeout);
                            break;
                        default:
                    }
                }
            };

    private void openNewAlarmDefaults() {
        startActivity(new Intent(this, NewAlarmDefaultValuesActivity.class));
    }

    /**
     * infoDialog is null after onDestroy, so a late click is logged rather than thrown.
     */
    private void showInfoDialog() {
        if (infoDialog == null) {
            LOG.logThrowable(new IllegalStateException("Trying to show dialog with a null dialog!"));
            return;
        }

        infoDialog.showGroup(TipsDialog.TipGroup.ALL);
    }

    /**
     * Only a billing subscription unlocks the picker; hasFreeSubscription is not checked. The
     * check waits until the billing helper is connected.
     */
    private void showMapStyleChooser() {
        subscriptionManager.runWhenConnected(new Runnable() {
            @Override
            public void run() {
                if (!subscriptionManager.getBillingService().isSubscribed()) {
                    snackbar.showError(getString(R.string.cannot_change_map_style_must_be_prem_sub),
                            MessageTypes.Severity.ERROR);

                    return;
                }

                mapStylePicker.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Connects on every resume, pairing with disconnect in onPause. The callback first looks
        // up the free subscription only when billing reports none, then refreshes the display.
        subscriptionManager.connect();
        subscriptionManager.runWhenConnected(new Runnable() {
            @Override
            public void run() {
                if (!subscriptionManager.getBillingService().isSubscribed()) {
                    hasFreeSubscription = UserTimeDao.isFreeSubActive(activityContext);
                }

                refreshSubscriptionInfo();
            }
        });

        alarmReceiver.register();
        subscriptionClickBusy = false;

        // Lets the permission helper react to the screen returning, such as after the system
        // permission screen closes.
        gpsPermissions.onActivityResumed();
    }

    @Override
    protected void onPause() {
        LOG.logLine("ON PAUSE SETTINGS");
        // Billing and the receiver are released before super.onPause. The checkbox states are
        // saved last, so every pause stores the latest choices.
        subscriptionManager.disconnect();
        alarmReceiver.unregister();

        super.onPause();

        saveUserSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nulled so that showInfoDialog's guard catches any use after destruction.
        infoDialog.dismissFully();
        infoDialog = null;

        settingsDialog.dismissFully();
        mediaFadeHelper.dismissFully();
        alertTimeoutHelper.dismissFully();
        mapStylePicker.dismissFully();

        gpsPermissions.dismissDialog();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded as is; the helper was created with the SETTINGS_ACTIVITY request code.
        gpsPermissions.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        activityContext = new AlarmsDbHelper(this);
        settingsHolder = new UserPreferenceTable(activityContext);

        infoDialog = new TipsDialog(this);
        mediaFadeHelper = new MediaToggleDialog(this);

        {
            settingsCancelButton = (LinearLayout) findViewById(R.id.settings_main_cancel_button);
            clearHistoryButton = (Button) findViewById(R.id.clearSuggestiveHistory);

            clearAlarmsButton = (Button) findViewById(R.id.clearAlarmsButton);

            settingsCancelButton.setOnClickListener(clickListener);
            clearHistoryButton.setOnClickListener(clickListener);
            clearAlarmsButton.setOnClickListener(clickListener);

            nightModeBox = (AppCompatCheckBox) findViewById(R.id.nightModeCheckBox);
            powerSaverBox = (AppCompatCheckBox) findViewById(R.id.powerSaverCheckBox);
            gpsLostBox = (AppCompatCheckBox) findViewById(R.id.gpsLostNotification);
            gpsOptimizeBox = (AppCompatCheckBox) findViewById(R.id.gpsOptimize);

            mapStyleSelector = (LinearLayout) findViewById(R.id.mapSelectorType);
            mapStyleText = (TextView) findViewById(R.id.choiceSelectorMapStyle);

            findViewById(R.id.subscriptionButton).setOnClickListener(clickListener);

            {
                View batteryOptimizationButton = findViewById(R.id.toggleBatterOptimization);
                // The button is shown and wired only when Navigator reports that battery
                // optimization can be ignored; otherwise it stays GONE without a listener.
                boolean showBatteryOptimization = Navigator.isBatteryOptimizationIgnorable(this);

                if (showBatteryOptimization) {
                    batteryOptimizationButton.setVisibility(View.VISIBLE);
                    batteryOptimizationButton.setOnClickListener(clickListener);
                } else {
                    batteryOptimizationButton.setVisibility(View.GONE);
                }
            }

            {
                View tipsButton = findViewById(R.id.hintsAndGuidesButton);
                tipsButton.setOnClickListener(clickListener);
            }

            {
                View whatsNewButton = findViewById(R.id.whatsNewButton);
                whatsNewButton.setOnClickListener(clickListener);
            }

        }

        gpsPermissions = new PermissionHelper(SettingsActivity.this, PermissionHelper.RequestCode.SETTINGS_ACTIVITY, new PermissionRequestCallback());

        alarmReceiver = new AlarmReceiver(this);

        // A listener with no overrides; this screen reads billing state only through
        // runWhenConnected.
        subscriptionManager = new BillingHelper(this, new BillingHelper.BillingListener() {});

        {
            expirationText = (TextView) findViewById(R.id.expirationInfo);
            subscriptionTypeText = (TextView) findViewById(R.id.subType);
            resetTipsButton = (TextView) findViewById(R.id.resetTipsButton);
            versionText = (TextView) findViewById(R.id.versionIdentifier);
            showVersion();

            expiresInBox = (LinearLayout) findViewById(R.id.expiresInBox);
            // Hidden until refreshSubscriptionInfo finds a billing or free subscription.
            expiresInBox.setVisibility(View.GONE);
        }

        mapStyleSelector.setOnClickListener(clickListener);
        resetTipsButton.setOnClickListener(clickListener);
        {
            findViewById(R.id.refreshGPSData).setOnClickListener(clickListener);
            findViewById(R.id.downloadNewGPSData).setOnClickListener(clickListener);
        }

        findViewById(R.id.toggleMediaFade).setOnClickListener(clickListener);

        // The controller gets no map host and is used here only to read the stored settings;
        // userSettings stays null when getUserSettings returns none, and the defaults below apply.
        MapTypeController mapTypeController = new MapTypeController(activityContext, null);
        this.userSettings = mapTypeController.getUserSettings();

        String saveMapTypeString = MapStyle.DEFAULT.getDisplayName(this);

        // Defaults used when there are no stored settings: night mode on, battery saver off,
        // GPS-lost notification on, GPS optimize off.
        boolean saveNightMode = true, savePreserveBattery = false, saveGpsLostNotification = true, saveGpsOptimize = false;

        if (userSettings != null) {
            // Each stored setting sets its checkbox.
            saveNightMode = userSettings.isNightMode();
            savePreserveBattery = userSettings.isPowerSaver();
            saveMapTypeString = userSettings.getMapStyle().getDisplayName(this);
            saveGpsLostNotification = userSettings.isGpsLostNotification();
            saveGpsOptimize = userSettings.isGpsOptimize();
        }

        nightModeBox.setChecked(saveNightMode);
        powerSaverBox.setChecked(savePreserveBattery);
        gpsLostBox.setChecked(saveGpsLostNotification);
        gpsOptimizeBox.setChecked(saveGpsOptimize);
        mapStyleText.setText(saveMapTypeString);

        findViewById(R.id.newAlarmDefaults).setOnClickListener(clickListener);

        snackbar = new ViewDialogHost((ViewGroup) findViewById(R.id.activity_settings));

        settingsDialog = new WarningDialog(this);
        // The callback only updates the label. The chosen style is persisted later by
        // saveUserSettings, which parses the label text.
        mapStylePicker = new MapTypeDialog(this, new ResultCallback<MapStyle>() {
            @Override
            public void accept(MapStyle t) {
                // A null style is logged, and the label keeps its previous text.
                if (t == null) {
                    LOG.logThrowable(new UnsupportedOperationException("Do not know how to handle a null MapStyle!"));
                    return;
                }

                mapStyleText.setText(t.getDisplayName(SettingsActivity.this));
            }
        });

        this.alertTimeoutHelper = new TimeOutConfigDialog(this);
        findViewById(R.id.alertTimeout).setOnClickListener(clickListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.animator.fadein, R.animator.fadeout);
    }

    /**
     * The style is saved by parsing the displayed name back, so the display names must round-trip
     * through MapStyle.fromName.
     */
    private void saveUserSettings() {
        try {
            // Built from the current checkbox states and label. The stored alert timeouts, or null
            // when no settings were loaded, are passed in with the dialog's selection.
            UserSettings build = new UserSettings(
                    nightModeBox.isChecked(),
                    powerSaverBox.isChecked(),
                    MapStyle.fromName(mapStyleText.getText().toString()),
                    gpsLostBox.isChecked(),
                    gpsOptimizeBox.isChecked(),
                    alertTimeoutHelper.getSelectedTimeouts(userSettings != null ? userSettings.getAlertTimeouts() : null)
            );

            // The broadcast is sent only after saveSettings returns. Any exception while building
            // or saving is logged, and no broadcast is sent.
            settingsHolder.saveSettings(build);

            LOG.logCrash("New update user setting update! broadcasting...");
            sendBroadcast(new Intent("BIUSC"));
        } catch (Exception e) {
            LOG.logThrowable(e);
        }
    }

    /**
     * Three display states. A billing subscription takes priority and shows premium with its
     * remaining time; otherwise an active free subscription shows free with its own time;
     * otherwise none, with the expiry box hidden. A null duration shows "N/A" instead of hiding
     * the box.
     */
    private void refreshSubscriptionInfo() {
        boolean isSubscribed = subscriptionManager.getBillingService().isSubscribed();
        String subscriptionInfo = null;

        if (isSubscribed) {
            Duration2 subscriptionTime = this.subscriptionManager.getBillingService().getSubscriptionInfo();

            if (subscriptionTime != null)
                subscriptionInfo = subscriptionTime.toString();

            expiresInBox.setVisibility(View.VISIBLE);

            expirationText.setText(subscriptionInfo != null ? subscriptionInfo : "N/A");
            subscriptionTypeText.setText(R.string.premium);
        } else if (hasFreeSubscription) {
            Duration2 subscriptionTime = UserTimeDao.getFreeSubscription(activityContext);

            if (subscriptionTime != null)
                subscriptionInfo = subscriptionTime.toString();

            expiresInBox.setVisibility(View.VISIBLE);

            expirationText.setText(subscriptionInfo != null ? subscriptionInfo : "N/A");
            subscriptionTypeText.setText(R.string.free);

        } else {
            subscriptionTypeText.setText("");
            expiresInBox.setVisibility(View.GONE);
            expirationText.setText("");
            subscriptionTypeText.setText(R.string.none);
        }
    }

    /**
     * Fills the version label from the application's version name; if reading it throws, the label
     * is left empty and the error is logged.
     */
    private void showVersion() {
        AlarmMeApplication app = (AlarmMeApplication) getApplication();

        try {
            String appVersion = app.getAppVersionName();
            versionText.setText(getString(R.string.version, appVersion));
        } catch (Exception e) {
            versionText.setText("");
            LOG.logException(e);
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so the message shows only while this
     * screen is visible. Any intent with the filtered action shows the same info message.
     */
    private final class AlarmReceiver extends RegisteredReceiver {
        private AlarmReceiver(Context context) {
            super(context);
        }

        @Override
        protected void addFilterActions(IntentFilter filter) {
            filter.addAction("LASVDAAB2");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            snackbar.showError(snackbar.getContext().getString(R.string.all_alarms_deleted),
                    MessageTypes.Severity.INFO);
        }
    }

    /**
     * Shows a requirement message only when location permission is among the missing ones; other
     * missing permissions produce no message here.
     */
    private final class PermissionRequestCallback implements PermissionHelper.PermissionsCallback {
        @Override
        public void onRequired(Collection<RequiredPermission> missingPermission) {
            if (missingPermission.contains(RequiredPermission.REQUIRES_LOCATION_PERMISSION)) {
                snackbar.showRequirement(R.string.need_location_services_permissions_to_configure_gps);
            }
        }
    }
}
