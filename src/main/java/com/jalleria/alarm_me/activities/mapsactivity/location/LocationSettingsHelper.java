/*
 * Pushes the user toward high-accuracy location settings, using the Play services settings check
 * first and the class's own dialogs as the fallback. The constructor starts connecting a
 * GoogleApiClient. requestLocationSettings then queries the settings API, or defers until
 * onConnected if the client is not connected yet. Any send failure, unresolvable status or
 * connection failure is handed to the inner GpsChecker. A system resolution dialog reports back
 * through handleActivityResult with code 103, and handleResume re-runs the checker after the user
 * confirms one of its dialogs. Four boolean flags shared by these paths stop a second request from
 * starting while one is in flight or has already been made.
 */
package com.jalleria.alarm_me.activities.mapsactivity.location;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.dialog2.WarningDialog;
import com.jalleria.alarm_me.model.tips.callbacks.DialogButton;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.NetworkUtils;
import com.jalleria.alarm_me.util.OverlayPermissionUtils;

public final class LocationSettingsHelper {

    private static final Logger log = new Logger(LocationSettingsHelper.class);

    /**
     * Built and connected once, from the constructor. requestLocationSettings checks isConnected
     * on every call instead of assuming the connection has finished.
     */
    private GoogleApiClient apiClient;

    private final Activity activity;
    /**
     * resolving marks a check in flight and blocks re-entry. requested silences repeat calls until
     * resumeRequest or handleResume resets it. pendingRequest records a call made before the
     * client connected. resolutionDone lets handleResume skip one reset after a resolution result.
     */
    private boolean resolving, requested, pendingRequest, resolutionDone;
    private LocationSettingsCallback callback;
    /**
     * Used only to cancel notification id 2320, and the same id is cancelled in each of the three
     * paths that find location ready.
     */
    private NotificationManagerCompat notificationManager;
    private final GpsChecker gpsChecker;

    public LocationSettingsHelper(Activity activity, LocationSettingsCallback callback) {
        this.activity = activity;
        this.callback = callback;
        notificationManager = NotificationManagerCompat.from(activity);
        gpsChecker = new GpsChecker(activity);
        // connect() is asynchronous, so a requestLocationSettings call made right after
        // construction may find the client unconnected and be deferred.
        connectApi(activity.getBaseContext());
    }

    private synchronized void connectApi(Context context) {
        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        log.logLine("google api connected");
                        // Only a request deferred for lack of a connection is replayed here. The
                        // flag is cleared first so that a later reconnect does not replay the same
                        // request twice.
                        if (pendingRequest) {
                            pendingRequest = false;
                            resumeRequest();
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        log.logLine("google api Suspended");
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        // A deferred request that can no longer reach the settings API drops to
                        // the manual GPS and mode checks instead.
                        if (pendingRequest) {
                            pendingRequest = false;
                            gpsChecker.checkLocationSettings();
                        }
                    }
                })
                .addApi(LocationServices.API)
                .build();
        apiClient.connect();
    }

    /**
     * Clears requested so the guard in requestLocationSettings lets this call through. This is
     * needed after a deferral, because deferring leaves requested set.
     */
    public void resumeRequest() {
        requested = false;
        requestLocationSettings();
    }

    /**
     * Does work only when no check is in flight and none has been requested yet. For example, a
     * second call while the settings result is pending hits the resolving guard and is logged. A
     * call after a SUCCESS result finds resolving cleared but requested still set, so it returns
     * silently.
     */
    public void requestLocationSettings() {
        if (resolving) {
            log.logCrash("API already request Location settings...");
            return;
        }
        if (requested) {
            return;
        } else {
            requested = true;
            // Stays set until a success result, the activity result for code 103, the manual
            // checker clears it, or the request is deferred until the client connects.
            resolving = true;
            log.logCrash("Requesting required location settings if needed...");
            if (apiClient.isConnected()) {
                log.logLine("connected with api...requesting location mode settings..");
                // The settings check is asked to satisfy a single request at high-accuracy
                // priority.
                LocationRequest request = new LocationRequest();
                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(apiClient, new LocationSettingsRequest.Builder()
                        .addLocationRequest(request).build());
                // The result arrives asynchronously. Every branch except a successful resolution
                // start ends resolving, either here or inside the checker, which clears it first.
                // A started resolution ends it in handleActivityResult.
                result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(LocationSettingsResult locationSettingsResult) {
                        Status status = locationSettingsResult.getStatus();
                        switch (status.getStatusCode()) {
                            case CommonStatusCodes.SUCCESS:
                                log.logLine("SUCCESS RESULT API");
                                clearResolving();
                                // removes the GPS request notification
                                notificationManager.cancel(2320);
                                break;
                            case CommonStatusCodes.RESOLUTION_REQUIRED:
                                log.logLine("RESOLUTION_REQUIRED API");
                                try {
                                    // The outcome of this system dialog comes back with request
                                    // code 103, which handleActivityResult matches.
                                    status.startResolutionForResult(activity, 103);
                                } catch (IntentSender.SendIntentException e) {
                                    gpsChecker.checkLocationSettings();
                                    log.logThrowable(e);
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                log.logCrash("SETTINGS_CHANGE_UNAVAILABLE API");
                                gpsChecker.checkLocationSettings();
                                break;
                            default:
                                log.logCrash("UNEXPECTED STATUS API: " + status.getStatusCode());
                                gpsChecker.checkLocationSettings();
                                break;
                        }
                    }
                });
            } else {
                log.logLine("google api not connected...failed to request location mode settings, waiting till connected");
                // resolving is cleared but requested stays set, so further calls return early
                // until onConnected replays the request through resumeRequest or handleResume
                // resets requested.
                clearResolving();
                pendingRequest = true;
            }
        }
    }

    /**
     * First re-runs the manual checks if the user tapped yes in a checker dialog, then re-arms
     * requestLocationSettings by clearing requested. The exception is a call following
     * handleActivityResult for code 103: that call consumes resolutionDone and leaves requested
     * set, so the settings request is not repeated right after its own resolution dialog closed.
     */
    public void handleResume() {
        gpsChecker.onDialogConfirmed();
        if (resolutionDone) {
            resolutionDone = false;
        } else {
            this.requested = false;
        }
    }

    /**
     * Dismisses both checker dialogs; the flags and the API client are left as they are.
     */
    public void stopChecks() {
        gpsChecker.dismissDialogs();
    }

    private void clearResolving() {
        resolving = false;
    }

    /**
     * Returns true only for code 103, so callers can offer other codes to other handlers. For that
     * code, any result clears resolving and sets resolutionDone, but only RESULT_OK and
     * RESULT_CANCELED reach the callback.
     */
    public boolean handleActivityResult(int requestCode, int resultCode) {
        switch (requestCode) {
            // request code of the location settings resolution
            case 103:
                clearResolving();
                resolutionDone = true;
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        notificationManager.cancel(2320);
                        callback.onLocationReady();
                        break;
                    case Activity.RESULT_CANCELED:
                        callback.onLocationCancelled();
                        log.logCrash("CANCELLED CALLED");
                        break;
                    default:
                        log.logThrowable(new UnsupportedOperationException("Do not know:" + resultCode));
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * In this class, onLocationReady follows a RESULT_OK resolution or a checker pass.
     * onLocationCancelled follows a cancelled resolution or the GPS dialog's cancel, and
     * onLocationError is raised only by the accuracy dialog's cancel.
     */
    public interface LocationSettingsCallback {
        void onLocationReady();

        void onLocationCancelled();

        void onLocationError();
    }

    /**
     * Checks that GPS is enabled, then that the location accuracy mode is correct.
     */
    private final class GpsChecker {

        /**
         * Created once with the checker, so repeated checks reuse the same two dialog instances.
         */
        private final WarningDialog gpsDialog, accuracyDialog;
        /**
         * Set when the user taps yes in either dialog. handleResume then re-runs
         * checkLocationSettings once, and that check resets the flag.
         */
        private boolean dialogConfirmed;

        private GpsChecker(Context context) {
            gpsDialog = new WarningDialog(context);
            accuracyDialog = new WarningDialog(context);
        }

        private void onDialogConfirmed() {
            if (dialogConfirmed) {
                dialogConfirmed = false;
                checkLocationSettings();
            }
        }

        private void dismissDialogs() {
            gpsDialog.dismissFully();
            accuracyDialog.dismissFully();
        }

        /**
         * Also serves as the fallback for every failed settings-API path, so it clears resolving
         * itself. The provider test runs before the mode test, so a user with GPS off sees only
         * the GPS dialog; any GPS dialog from an earlier pass is dismissed before the accuracy
         * dialog opens.
         */
        private void checkLocationSettings() {
            clearResolving();
            this.dialogConfirmed = false;
            if (!NetworkUtils.isProviderEnabled(activity.getBaseContext())) {
                log.logLine("GPS not on...requesting user");
                showGpsDialog();
            } else if (!NetworkUtils.isLocationModeOn(activity.getBaseContext())) {
                log.logLine("LOCATION MODE ACCURACY not correct...requesting user to updateWith");
                gpsDialog.dismissFully();
                showAccuracyDialog();
            } else {
                // Location is usable here: the notification and any leftover accuracy dialog are
                // cleared before readiness is reported.
                notificationManager.cancel(2320);
                if (accuracyDialog.isShowing()) {
                    accuracyDialog.dismiss();
                }
                callback.onLocationReady();
            }
        }

        private void showAccuracyDialog() {
            accuracyDialog.show(new WarningDialog.WarningDialogBuilder()
                    .setFirstButton(new DialogButton() {
                        @Override
                        public void onClick() {
                            // Marks a confirmation so the next handleResume re-checks the settings
                            // after toggleLocatingMode.
                            dialogConfirmed = true;
                            OverlayPermissionUtils.toggleLocatingMode(activity);
                        }

                        @Override
                        public String getLabel() {
                            return activity.getString(R.string.yes);
                        }
                    })
                    .setSecondButton(new DialogButton() {
                        @Override
                        public void onClick() {
                            // Cancelling this dialog reports an error, whereas cancelling the GPS
                            // dialog reports a cancellation.
                            callback.onLocationError();
                        }

                        @Override
                        public String getLabel() {
                            return activity.getString(R.string.cancel);
                        }
                    })
                    .setDismissOnLeft(true)
                    .setDismissOnRight(true)
                    .setCancelable(true)
                    .build(R.drawable.warning_icon, activity.getString(R.string.high_accuracy_mode)));
        }

        private void showGpsDialog() {
            gpsDialog.show(new WarningDialog.WarningDialogBuilder()
                    .setFirstButton(new DialogButton() {
                        @Override
                        public void onClick() {
                            // Same confirmation flag as the accuracy dialog, so either yes
                            // triggers one re-check on the next handleResume.
                            dialogConfirmed = true;
                            OverlayPermissionUtils.toggleLocatingMode(activity);
                        }

                        @Override
                        public String getLabel() {
                            return activity.getString(R.string.yes);
                        }
                    })
                    .setSecondButton(new DialogButton() {
                        @Override
                        public void onClick() {
                            callback.onLocationCancelled();
                        }

                        @Override
                        public String getLabel() {
                            return activity.getString(R.string.cancel);
                        }
                    })
                    .setDismissOnLeft(true)
                    .setDismissOnRight(true)
                    .setCancelable(true)
                    .build(R.drawable.satellite_icon_yellow, activity.getString(R.string.question_gps_services)));
        }
    }
}
