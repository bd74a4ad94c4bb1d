/*
 * Settings screen that loads stored user settings into its checkboxes and map style label, sends
 * every tap through one shared click listener to dialogs, commands or other screens, and writes
 * the settings back on each pause. Between onStart and onStop it binds to BillingService. The
 * billing listener is attached only while the screen is visible, between onResume and onPause. The
 * isVisible, isPremium and hasFreeSubscription flags are shared by the lifecycle methods, the
 * service connection and the billing listener, and updateSubscriptionInfo turns them into the
 * subscription rows. The saved settings are rebuilt from the widgets, so each widget must hold its
 * final value before onPause runs.
 */
package com.jalleria.alarm_me.activities.alarmactivity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.settings.UserSettingsLoader;
import com.jalleria.alarm_me.activities.mapsactivity.WhatsNewActivity;
import com.jalleria.alarm_me.activities.settings.NewAlarmDefaultValuesActivity;
import com.jalleria.alarm_me.activities.subscription.SubscriptionActivity;
import com.jalleria.alarm_me.activities.subscription.billing.BillingService;
import com.jalleria.alarm_me.database.DatabaseHelper;
import com.jalleria.alarm_me.database.FadeSettings;
import com.jalleria.alarm_me.database.SubscriptionState;
import com.jalleria.alarm_me.custom_application.AlarmMeApplication;
import com.jalleria.alarm_me.utils.Logger;
import com.jalleria.alarm_me.utils.LocationUtils;
import com.jalleria.alarm_me.utils.PermissionResults;
import com.jalleria.alarm_me.utils.UserSettings;
import com.jalleria.alarm_me.utils.mapstyle.MapStyle;
import com.jalleria.alarm_me.utils.power.battery.BatteryOptimizationUtils;
import com.jalleria.alarm_me.model.Duration;
import com.jalleria.alarm_me.model.views.MessageBar;
import com.jalleria.alarm_me.model.views.dialogs.AlertDialogHelper;
import com.jalleria.alarm_me.model.views.dialogs.AlertTimeoutController;
import com.jalleria.alarm_me.model.views.dialogs.DialogPresenter;
import com.jalleria.alarm_me.model.views.dialogs.MapStylePicker;
import com.jalleria.alarm_me.model.views.dialogs.MediaFadeController;
import com.jalleria.alarm_me.model.views.dialogs.callbacks.OptionCallback;
import com.jalleria.alarm_me.model.views.dialogs.commands.CommandBuilder;
import com.jalleria.alarm_me.model.views.dialogs.commands.CommandBuilder.CommandType;
import com.jalleria.alarm_me.model.views.messages.bar.types.MessageType;

public class SettingsActivity extends AppCompatActivity {

    private static final Logger LOG = new Logger(SettingsActivity.class);
    private LinearLayout cancelButton;
    private Button clearSuggestiveHistoryButton;
    private Button clearAlarmsButton;
    private AppCompatCheckBox nightModeCheckBox;
    private AppCompatCheckBox powerSaverCheckBox;
    private AppCompatCheckBox gpsLostCheckBox;
    private AppCompatCheckBox gpsOptimizeCheckBox;
    private LinearLayout mapSelectorLayout;
    private TextView mapStyleText;
    /**
     * Loaded once in onCreate and null when the loader finds nothing; it only supplies the stored
     * alert timeout to the picker and to the save step.
     */
    private UserSettings userSettings;
    private MessageBar snackbarHelper;
    private TextView expirationText;
    private TextView subTypeText;
    private TextView resetTipsText;
    private TextView versionText;
    private LinearLayout expiresInBox;
    private BillingService billingService;
    private DialogPresenter dialogPresenter;
    private AlertDialogHelper alertDialogHelper;
    /**
     * One DatabaseHelper shared by fadeSettings, the settings loader and the free subscription
     * lookups.
     */
    private DatabaseHelper appPreferences;
    private FadeSettings fadeSettings;
    private MediaFadeController mediaFadeController;
    /**
     * Set true in onServiceConnected and false on disconnect or unbind; outside the connection
     * callback, every billingService call checks it first.
     */
    private boolean serviceBound = false;
    /**
     * Set on the first tap of the subscription button and cleared in onResume, so repeated taps
     * before this screen resumes open SubscriptionActivity only once; while it is set, the What's
     * New button is ignored too.
     */
    private boolean subscriptionPending = false;
    /**
     * True between onResume and onPause; onServiceConnected reads it to decide whether to attach
     * the billing listener.
     */
    private boolean isVisible = false;
    /**
     * Only changed from billingService answers, so it stays false until the service connects and
     * reports.
     */
    private boolean isPremium = false;
    private MapStylePicker mapStylePicker;
    private AlertTimeoutController alertTimeoutController;
    /**
     * One listener for all clickable views, dispatching on the view id; ids with no case do
     * nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View source) {
            final int id = source.getId();
            switch (id) {
                case R.id.settings_main_cancel_button:
                    finish();
                    overridePendingTransition(R.animator.fadein,R.animator.fadeout);
                    break;
                case R.id.subscriptionButton:
                    if (subscriptionPending)
                        break;
                    subscriptionPending = true;
                    openSubscription();
                    break;
                case R.id.toggleBatterOptimization:
                    BatteryOptimizationUtils.openSettings(SettingsActivity.this);
                    break;
                case R.id.hintsAndGuidesButton:
                    showHints();
                    break;
                case R.id.whatsNewButton:
                    if (subscriptionPending)
                        break;
                    startActivity(new Intent(SettingsActivity.this,
                            WhatsNewActivity.class)
                            .setAction(WhatsNewActivity.WhatsNewTarget.SETTINGS.name()));
                    overridePendingTransition(R.animator.fadein,
                            R.animator.fadeout);
                    break;
                case R.id.clearSuggestiveHistory:
                    alertDialogHelper.show(new CommandBuilder()
                            .withCommand(CommandType.CleanSuggestiveHistory, snackbarHelper)
                            .build(SettingsActivity.this));
                    break;
                case R.id.clearAlarmsButton:
                    alertDialogHelper.show(new CommandBuilder()
                            .withCommand(CommandType.ClearAllAlarms, snackbarHelper)
                            .build(SettingsActivity.this));
                    break;
                case R.id.mapSelectorType:
                    openMapStyleSelector();
                    break;
                case R.id.resetTipsButton:
                    alertDialogHelper.show(new CommandBuilder()
                            .withCommand(CommandType.ResetTips, snackbarHelper)
                            .build(SettingsActivity.this));
                    break;
                case R.id.refreshGPSData:
                    // Without location permission it returns before any dialog is built; the debug
                    // message notes that a request is being made.
                    if (!PermissionResults.ensureLocationPermission(SettingsActivity.this)) {
                        LOG.debug("refreshGPSData gps data pressed, but no permissions!, requesting now..");
                        return;
                    }

                    alertDialogHelper.show(new CommandBuilder()
                            .withCommand(CommandType.ResetGpsData, snackbarHelper)
                            .build(SettingsActivity.this));
                    break;
                case R.id.downloadNewGPSData:
                    if (!PermissionResults.ensureLocationPermission(SettingsActivity.this)) {
                        LOG.debug("Downland new gps data pressed, but no permissions!, requesting now..");
                        return;
                    }

                    // Wi-Fi is checked first: on Wi-Fi the OkayDownloadData command is shown, on
                    // any other internet connection DownloadGPSData, and with no connection only
                    // an error bar is shown, with duration 4.
                    if (LocationUtils.isWifiConnected(SettingsActivity.this)) {
                        alertDialogHelper.show(new CommandBuilder()
                                .withCommand(CommandType.OkayDownloadData, snackbarHelper)
                                .build(SettingsActivity.this));
                    } else {
                        if (LocationUtils.isInternetConnected(SettingsActivity.this)) {
                            alertDialogHelper.show(new CommandBuilder()
                                    .withCommand(CommandType.DownloadGPSData, snackbarHelper)
                                    .build(SettingsActivity.this));
                        } else {
                            snackbarHelper.showWithDuration(getString(R.string.cannot_recalibrate_gps_need_internet),
                                    MessageType.ERROR, 4);
                        }
                    }
                    break;
                case R.id.toggleMediaFade:
                    // The fade dialog opens on the media fade value currently stored in
                    // fadeSettings.
                    mediaFadeController.show(fadeSettings.getMediaFade());
                    break;
                case R.id.alertTimeout:
                    // With no stored settings the picker gets null instead of a stored timeout.
                    alertTimeoutController.showPicker(userSettings != null ? userSettings.getAlertTimeout() : null);
                    break;
                case R.id.newAlarmDefaults:
                    openNewAlarmDefaults();
                    overridePendingTransition(R.animator.fadein, R.animator.fadeout);
                    break;
            }
        }
    };
    /**
     * Only recomputed while isPremium is false, so after the user turns premium it keeps its last
     * value; updateSubscriptionInfo tests isPremium first, so premium still wins.
     */
    private boolean hasFreeSubscription = false;
    /**
     * Maps billing status codes to a refresh of the subscription flags, then always redraws the
     * subscription rows.
     */
    private BillingService.BillingListener billingListener = new BillingService.BillingListener() {
        @Override
        public void onBillingEvent(final int code) {
            // status codes reported by the billing service
            switch (code) {
                // For these codes isPremium is left as it was and only the free subscription state
                // is read again.
                case 35:
                case 36:
                case 888:
                    if (!isPremium) {
                        hasFreeSubscription = SubscriptionState.hasFreeSubscription(appPreferences);
                    }
                    updateSubscriptionInfo();
                    break;
                // For these codes isPremium is read again from the service, guarded because the
                // callback may arrive when the service is no longer bound.
                case 610:
                case 999:
                    LOG.info("handling success...");
                    if (serviceBound && null != billingService) {
                        isPremium = billingService.isPremium();
                    }
                    if (!isPremium) {
                        hasFreeSubscription = SubscriptionState.hasFreeSubscription(appPreferences);
                    }
                    updateSubscriptionInfo();
                    break;
                default:
                    // Any other code redraws the rows with the current flags unchanged.
                    updateSubscriptionInfo();
                    break;
            }

        }
    };
    /**
     * Connection callbacks for BillingService; binding completes asynchronously, so this may run
     * before or after onResume.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LOG.info("ServiceConnected BS");
            serviceBound = true;
            final BillingService.BillingBinder billingBinder = ((BillingService.BillingBinder) iBinder);
            billingService = billingBinder.getService();
            // If the binder yields no service, only the bound flag has changed; later calls check
            // billingService for null.
            if (null == billingService)
                return;

            // If onResume has already run, its startBillingUpdates found no service, so the
            // listener is attached here instead.
            if (isVisible) {
                LOG.info("activity is visible...setting listner");
                billingService.setListener(billingListener);
            } else {
                LOG.info("activity is NOT visible...not setting listener");
            }

            // When the inventory is not loaded, results arrive later through the listener;
            // otherwise the premium and free state is read and shown at once.
            if (!billingService.isInventoryLoaded()) {
                LOG.info("inventory not loaded...requesting updates..");
                billingService.requestUpdates(SettingsActivity.class);
            } else {
                LOG.info("inventory already loaded....grabbing needed infos");
                isPremium = billingService.isPremium();
                if (!isPremium) {
                    hasFreeSubscription = SubscriptionState.hasFreeSubscription(appPreferences);
                }
                updateSubscriptionInfo();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LOG.info("ServiceDisconnected BS");
            // billingService keeps its reference, but the cleared flag stops the guarded calls.
            serviceBound = false;
        }
    };

    private void openNewAlarmDefaults() {
        startActivity(new Intent(SettingsActivity.this,
                NewAlarmDefaultValuesActivity.class));
    }

    /**
     * dialogPresenter is nulled in onDestroy, so a late tap logs an error instead of failing.
     */
    private void showHints() {
        if (dialogPresenter == null) {
            LOG.error(new IllegalStateException("Trying to show dialog with a null dialog!"));
            return;
        }
        dialogPresenter.show(DialogPresenter.Scope.ALL);
    }

    private void openMapStyleSelector() {
        // Until billing reports premium, for example while the service is still connecting, every
        // tap shows the error bar instead of the picker.
        if (!isPremium) {
            snackbarHelper.show(getString(R.string.cannot_change_map_style_must_be_prem_sub), MessageType.ERROR);
            return;
        }

        mapStylePicker.show();
    }

    /**
     * Builds a new UserSettings from the current widget state and stores it through fadeSettings.
     * The map style is parsed back from the label text, so labels shown by the picker must
     * round-trip through MapStyle.fromLabel. Any exception is logged, and neither the save nor the
     * broadcast completes.
     */
    private void saveUserSettings() {
        try {
            fadeSettings.setUserSettings(new UserSettings(nightModeCheckBox.isChecked(),
                    powerSaverCheckBox.isChecked(),
                    MapStyle.fromLabel(mapStyleText.getText().toString()),
                    gpsLostCheckBox.isChecked(),
                    gpsOptimizeCheckBox.isChecked(),
                    alertTimeoutController.getSelectedTimeout(userSettings != null ? userSettings.getAlertTimeout() : null)));
            LOG.debug("New update user setting update! broadcasting...");
            // The broadcast with action BIUSC is sent only after setUserSettings has returned
            // without throwing.
            sendBroadcast(new Intent("BIUSC"));
        } catch (Exception ex) {
            LOG.error(ex);
        }
    }

    private void openSubscription() {
        startActivity(new Intent(SettingsActivity.this,
                SubscriptionActivity.class));
        overridePendingTransition(R.animator.fadein,
                R.animator.fadeout);
    }

    /**
     * Does nothing until binding has completed; in that case onServiceConnected attaches the
     * listener, because isVisible is already true.
     */
    private void startBillingUpdates() {
        if (serviceBound && null != billingService) {
            billingService.setListener(billingListener);
            billingService.requestUpdates(SettingsActivity.class);
        }
    }

    /**
     * Detaching the listener stops billing events from redrawing views while the screen is not
     * visible.
     */
    private void stopBillingUpdates() {
        if (serviceBound && null != billingService) {
            billingService.clearListener();
        }
    }

    /**
     * bindService returns before the connection is made; serviceBound is set only in
     * onServiceConnected.
     */
    private void bindBillingService() {
        if (!serviceBound) {
            LOG.info("binding with BS");
            bindService(new Intent(this, BillingService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Clearing the flag lets the next onStart bind again.
     */
    private void unbindBillingService() {
        if (serviceBound) {
            if (null != serviceConnection) {
                unbindService(serviceConnection);
                LOG.info("Unbinding with BS");
            } else {
                LOG.info("Failed attempt to unbind with BS");
            }
            serviceBound = false;
        }

    }

    /**
     * Premium takes priority, then a free subscription, then none. For example, if premium and
     * getExpiration returns null, the expiration row reads N/A; with a free subscription the
     * duration comes from the stored free expiration; with neither, the expiration box is hidden
     * and its text is cleared.
     */
    private void updateSubscriptionInfo() {
        if (isPremium) {
            final Duration expires =
                    (null != billingService) ? billingService.getExpiration() : null;
            String exp = (expires != null) ? expires.toString() : null;

            expiresInBox.setVisibility(View.VISIBLE);
            exp = (exp == null) ? "N/A" : exp;
            expirationText.setText(exp);
            subTypeText.setText(R.string.premium);

        } else if (hasFreeSubscription) {
            final Duration expires = SubscriptionState.getFreeExpiration(appPreferences);
            String exp = (expires != null) ? expires.toString() : null;
            expiresInBox.setVisibility(View.VISIBLE);
            exp = (exp == null) ? "N/A" : exp;
            expirationText.setText(exp);
            subTypeText.setText(R.string.free);
        } else {
            subTypeText.setText("");
            expiresInBox.setVisibility(View.GONE);
            expirationText.setText("");
            subTypeText.setText(R.string.none);
        }
    }

    /**
     * Any exception while reading the version name leaves the version label empty and is logged.
     */
    private void showAppVersion() {
        final AlarmMeApplication application = (AlarmMeApplication) getApplication();
        try {
            final String version = application.getVersionName();
            versionText.setText(getString(R.string.version, version));
        } catch (Exception ex) {
            versionText.setText("");
            LOG.error(ex);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super.onBackPressed so the fade replaces the default exit animation.
        overridePendingTransition(R.animator.fadein,R.animator.fadeout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        appPreferences = new DatabaseHelper(this);
        fadeSettings = new FadeSettings(appPreferences);
        dialogPresenter = new DialogPresenter(this);
        mediaFadeController = new MediaFadeController(this);
        cancelButton = (LinearLayout) findViewById(R.id.settings_main_cancel_button);
        clearSuggestiveHistoryButton = (Button) findViewById(R.id.clearSuggestiveHistory);
        clearAlarmsButton = (Button) findViewById(R.id.clearAlarmsButton);
        cancelButton.setOnClickListener(clickListener);
        clearSuggestiveHistoryButton.setOnClickListener(clickListener);
        clearAlarmsButton.setOnClickListener(clickListener);
        nightModeCheckBox = (AppCompatCheckBox) findViewById(R.id.nightModeCheckBox);
        powerSaverCheckBox = (AppCompatCheckBox) findViewById(R.id.powerSaverCheckBox);
        gpsLostCheckBox = (AppCompatCheckBox) findViewById(R.id.gpsLostNotification);
        gpsOptimizeCheckBox = (AppCompatCheckBox) findViewById(R.id.gpsOptimize);
        mapSelectorLayout = (LinearLayout) findViewById(R.id.mapSelectorType);
        mapStyleText = (TextView) findViewById(R.id.choiceSelectorMapStyle);
        View view = findViewById(R.id.subscriptionButton);
        view.setOnClickListener(clickListener);
        view = findViewById(R.id.toggleBatterOptimization);
        // The battery optimization row is shown and clickable only when supported; otherwise it is
        // removed from the layout.
        if (BatteryOptimizationUtils.isSupported(this)) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(clickListener);
        } else view.setVisibility(View.GONE);
        view = findViewById(R.id.hintsAndGuidesButton);
        view.setOnClickListener(clickListener);
        view = findViewById(R.id.whatsNewButton);
        view.setOnClickListener(clickListener);
        expirationText = (TextView) findViewById(R.id.expirationInfo);
        subTypeText = (TextView) findViewById(R.id.subType);
        resetTipsText = (TextView) findViewById(R.id.resetTipsButton);
        versionText = (TextView) findViewById(R.id.versionIdentifier);
        showAppVersion();
        expiresInBox = (LinearLayout) findViewById(R.id.expiresInBox);
        // Stays hidden until updateSubscriptionInfo finds a premium or free subscription.
        expiresInBox.setVisibility(View.GONE);
        mapSelectorLayout.setOnClickListener(clickListener);
        resetTipsText.setOnClickListener(clickListener);
        view = findViewById(R.id.refreshGPSData);
        view.setOnClickListener(clickListener);
        view = findViewById(R.id.downloadNewGPSData);
        view.setOnClickListener(clickListener);
        view = findViewById(R.id.toggleMediaFade);
        view.setOnClickListener(clickListener);
        // Defaults used only when no stored settings exist.
        boolean nightModeIsActive = true;
        boolean powerSaver = false;
        String mapStyle = MapStyle.DEFAULT.getLabel(this);
        boolean gpsLostNotification = true;
        boolean gpsOptimization = false;
        userSettings = new UserSettingsLoader(appPreferences).load();

        if (null != userSettings) {
            nightModeIsActive = userSettings.isNightMode();
            powerSaver = userSettings.isPowerSaver();
            mapStyle = userSettings.getMapStyle().getLabel(this);
            gpsLostNotification = userSettings.isGpsLostNotification();
            gpsOptimization = userSettings.isGpsOptimize();
        }
        nightModeCheckBox.setChecked(nightModeIsActive);
        powerSaverCheckBox.setChecked(powerSaver);
        gpsLostCheckBox.setChecked(gpsLostNotification);
        gpsOptimizeCheckBox.setChecked(gpsOptimization);
        mapStyleText.setText(mapStyle);
        view = findViewById(R.id.newAlarmDefaults);
        view.setOnClickListener(clickListener);

        // Messages are shown inside the root settings layout.
        snackbarHelper = new MessageBar((ViewGroup) findViewById(R.id.activity_settings));
        alertDialogHelper = new AlertDialogHelper(this);
        // The callback only changes the displayed label; the style itself is saved on the next
        // pause, read back from that label.
        mapStylePicker = new MapStylePicker(this, new OptionCallback<MapStyle>() {
            @Override
            public void onOptionSelected(MapStyle result) {
                // A null selection is logged and leaves the current label in place.
                if (result == null) {
                    LOG.error(new UnsupportedOperationException("Do not know how to handle a null MapStyle!"));
                    return;
                }
                mapStyleText.setText(result.getLabel(SettingsActivity.this));
            }
        });
        alertTimeoutController = new AlertTimeoutController(this);
        view = findViewById(R.id.alertTimeout);
        view.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        // Every dialog helper is released here; dialogPresenter is also nulled, which showHints
        // checks.
        super.onDestroy();
        dialogPresenter.release();
        dialogPresenter = null;
        alertDialogHelper.release();
        mediaFadeController.release();
        alertTimeoutController.release();
        mapStylePicker.release();
    }

    @Override
    protected void onPause() {
        // isVisible is cleared before billing updates stop. Settings are saved on every pause, so
        // leaving the screen in any way keeps the checkbox and label changes.
        LOG.verbose("ON PAUSE SETTINGS");
        isVisible = false;
        super.onPause();
        stopBillingUpdates();
        saveUserSettings();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 141 is handled; an empty result array, meaning the request was
        // cancelled, or a denial shows a message.
        if (requestCode == 141) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                snackbarHelper.showResource(R.string.need_location_services_permissions_to_configure_gps);
            }
        }
    }

    @Override
    protected void onResume() {
        // Set before startBillingUpdates so a connection arriving later attaches the listener
        // itself.
        isVisible = true;
        super.onResume();
        startBillingUpdates();
        // Re-enables the subscription and What's New buttons after returning from another screen.
        subscriptionPending = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unbind in onStop, so the service stays bound only while the screen is
        // started.
        bindBillingService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindBillingService();
        // The same fade transition is applied when the screen stops, for example when another
        // activity opens.
        overridePendingTransition(R.animator.fadein,R.animator.fadeout);
    }
}
