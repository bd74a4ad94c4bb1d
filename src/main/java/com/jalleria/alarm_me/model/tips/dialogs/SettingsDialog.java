/*
 * Builds a confirmation dialog for a settings action and runs that action when the user agrees.
 * configure must be called before buildDialog: it stores the SettingsAction, whose string becomes
 * the dialog message, and installs the confirm button that calls the action's handler with the
 * dialog host. buildDialog adds a cancel button that does nothing and builds with the warning
 * icon. Each SettingsAction pairs a prompt with a handler that does its work through the database
 * tables or the location service and reports the outcome through the host.
 */
package com.jalleria.alarm_me.model.tips.dialogs;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.notifications.ActiveAlarmNotifier;
import com.jalleria.alarm_me.database.ActiveAlarmTable;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.database.PlacesTable;
import com.jalleria.alarm_me.database.UserPreferenceTable;
import com.jalleria.alarm_me.model.dialog.DialogHost;
import com.jalleria.alarm_me.model.dialog2.WarningDialog;
import com.jalleria.alarm_me.model.tips.callbacks.DialogButton;
import com.jalleria.alarm_me.model.message.panel.MessageTypes;
import com.jalleria.alarm_me.svc.AlarmScheduler;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.alarm.control.AlarmDeleter;

import java.io.Serializable;

public class SettingsDialog extends WarningDialog.WarningDialogBuilder {
    private static final Logger LOG = new Logger(SettingsDialog.class);
    /**
     * Read by buildDialog for the message, so it is null until configure runs.
     */
    private SettingsAction settingsAction;

    public SettingsDialog configure(final SettingsAction action, final DialogHost dialogHost) {
        settingsAction = action;
        // The handler receives the host at click time and uses its context for database and
        // service access and its message display for the result.
        super.setFirstButton(new DialogButton() {
            @Override
            public void onClick() {
                //execute action handler
                action.getHandler().handle(dialogHost);
            }

            @Override
            public String getLabel() {
                return dialogHost.getContext().getString(R.string.yes_normal);
            }
        });
        return this;
    }

    public WarningDialog.WarningDialogOptions buildDialog(@NonNull final Context context) {
        setSecondButton(new DialogButton() {
            @Override
            public String getLabel() {
                return context.getString(R.string.cancel_normal);
            }

            @Override
            public void onClick() {
                //do nothing
            }
        });
        setDismissOnBoth(true);
        return super.build(R.drawable.warning_icon, settingsAction.getMessage(context));
    }

    //an interface to pass in handlers to actions
    private interface ActionHandler {
        /**
         * Does one action's work; each SettingsAction constant supplies its own implementation.
         */
        void handle(@NonNull DialogHost dialogHost);
    }

    public enum SettingsAction implements Serializable {
        /**
         * With any active alarm nothing is deleted, and a stop-all broadcast is sent instead. Only
         * when none is active are all alarms deleted, and the info message appears only if
         * deleteAll returns true, so a failed delete shows nothing.
         */
        ClearAllAlarms(R.string.delete_all_alarms, new ActionHandler() {
            @Override
            public void handle(@NonNull DialogHost dialogHost) {
                //delete all
                AlarmsDbHelper dbHelper = new AlarmsDbHelper(dialogHost.getContext());

                //if we have active alarms sorry cannot do this
                if (new ActiveAlarmTable(dbHelper).hasActiveAlarms()) {
                    //send the signal to kill active alarm
                    dbHelper.getContext().sendBroadcast(ActiveAlarmNotifier.createStopAllIntent());
                } else {
                    //delete all non-active alarms
                    AlarmsTable alarmsTable = new AlarmsTable(dbHelper);
                    AlarmDeleter alarmDeleter = new AlarmDeleter(alarmsTable, new AlarmScheduler(alarmsTable));
                    boolean deleteSucess = alarmDeleter.deleteAll();
                    if (deleteSucess) {
                        dialogHost.showError(dialogHost.getContext().getString(R.string.all_alarms_deleted), MessageTypes.Severity.INFO);
                    }
                }
            }
        }),
        /**
         * Clears the stored places and always reports success, since no result is checked.
         */
        CleanSuggestiveHistory(R.string.clear_suggestive_search_history, new ActionHandler() {
            @Override
            public void handle(@NonNull DialogHost dialogHost) {
                //delete the recents
                PlacesTable.clearPlaces(new AlarmsDbHelper(dialogHost.getContext()));
                //notify use
                dialogHost.showError(dialogHost.getContext().getString(R.string.search_history_cleared), MessageTypes.Severity.INFO);
            }
        }),
        ResetTips(R.string.reset_tips_settings, new ActionHandler() {
            @Override
            public void handle(@NonNull DialogHost dialogHost) {
                // Any exception from building the table or resetting the tips is logged and shown
                // as a general error instead of the success message.
                try {
                    //delete the preferences
                    UserPreferenceTable userPreferencesTable = new UserPreferenceTable(new AlarmsDbHelper(dialogHost.getContext()));

                    //clear
                    userPreferencesTable.resetTips();

                    //notify use
                    dialogHost.showError(dialogHost.getContext().getString(R.string.user_guide_setting_has_been_reset), MessageTypes.Severity.INFO);
                } catch (Exception e) {
                    LOG.logThrowable(e);
                    //notify use
                    dialogHost.showError(dialogHost.getContext().getString(R.string.something_went_wrong_general), MessageTypes.Severity.ERROR, 7);
                }
            }
        }),
        ResetGpsData(R.string.refresh_gps_data, new ActionHandler() {
            @Override
            public void handle(@NonNull DialogHost dialogHost) {
                LocationManager locationManager = (LocationManager) dialogHost.getContext().getSystemService(Context.LOCATION_SERVICE);
                boolean commandExecuted = false;
                // The network command's result is ignored; only the GPS provider's return value
                // decides which message is shown, and an exception leaves it false.
                try {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("all", true);
                    locationManager.sendExtraCommand(LocationManager.NETWORK_PROVIDER, "delete_aiding_data", bundle);
                    commandExecuted = locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", bundle);
                } catch (Exception e) {
                    LOG.logThrowable(e);
                }


                if (commandExecuted) {
                    //notify use
                    dialogHost.showError(dialogHost.getContext().getString(R.string.gps_refreshed), MessageTypes.Severity.INFO, 3);
                } else {
                    //notify use
                    dialogHost.showError(dialogHost.getContext().getString(R.string.error_on_gps_refresh_data), MessageTypes.Severity.ERROR, 4);
                }
            }
        }),
        DownloadGPSData(R.string.recalibrate_gps_data, new ActionHandler() {
            @Override
            public void handle(@NonNull DialogHost dialogHost) {
                LocationManager locationManager = (LocationManager) dialogHost.getContext().getSystemService(Context.LOCATION_SERVICE);
                boolean commandExecuted = false;
                try {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("all", true);
                    locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", bundle);
                    // Success is taken from the GPS time command alone; the results of the xtra
                    // command and of both network commands are ignored.
                    commandExecuted = locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", bundle);

                    locationManager.sendExtraCommand(LocationManager.NETWORK_PROVIDER, "force_xtra_injection", bundle);
                    locationManager.sendExtraCommand(LocationManager.NETWORK_PROVIDER, "force_time_injection", bundle);
                } catch (Exception e) {
                    // An exception from any of the four commands forces failure, even one thrown
                    // by a network command after the GPS time command returned true.
                    LOG.logThrowable(e);
                    commandExecuted = false;
                }

                if (commandExecuted) {
                    //notify use
                    dialogHost.showError(dialogHost.getContext().getString(R.string.gps_recalibrated_succesfully), MessageTypes.Severity.INFO, 3);
                } else {
                    //notify use
                    dialogHost.showError(dialogHost.getContext().getString(R.string.error_recalibrate_gps), MessageTypes.Severity.ERROR, 4);
                }
            }
        }),
        OkayDownloadData(R.string.recalibrate_gps_over_data, new ActionHandler() {
            @Override
            public void handle(@NonNull DialogHost dialogHost) {
                // Does the same work as DownloadGPSData but is reached from a different prompt
                // string.
                DownloadGPSData.getHandler().handle(dialogHost);
            }
        });

        private final int messageRes;
        private final ActionHandler handler;

        /**
         * Each constant pairs the string used as the dialog message with the handler that the
         * confirm button runs.
         */
        SettingsAction(@StringRes int messageRes, @NonNull ActionHandler handler) {
            this.messageRes = messageRes;
            this.handler = handler;
        }

        public ActionHandler getHandler() {
            return handler;
        }

        public String getMessage(Context context) {
            return context.getString(messageRes);
        }
    }
}
