/*
 * Runs location-based alarms as a started and bindable Android service. Each start intent names an
 * alarm id; the alarm is loaded from the alarms table, added to ActiveAlarms and kept alive with a
 * foreground notification. Fixes from a GPS listener and a network listener both pass through
 * handleLocation. That method forwards the position to a bound ServiceListener, updates distances,
 * picks a GPS update rate from the first sorted alarm's distance, and hands reached alarms to
 * AlertController before cancelling them. GpsStatusChecker watches for missing fixes and drives
 * the signal status and the GPS-lost dialog. Binder calls are posted to the main thread, so they
 * share these unsynchronized fields with the receivers and lifecycle callbacks.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.Vibrator;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.AhsInterface;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.ServiceListener;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmInfo;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmInfoList;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.Coordinates;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.gpsstatus.GpsStatusChecker;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.maptype.MapTypeController;
import com.jalleria.alarm_me.activities.alarmactivity.notifications.ActiveAlarmNotifier;
import com.jalleria.alarm_me.activities.alarmactivity.notifications.ErrorNotifier;
import com.jalleria.alarm_me.activities.alarmactivity.notifications.MainAlarmNotifier;
import com.jalleria.alarm_me.custom_application.AlarmMeApplication;
import com.jalleria.alarm_me.database.ActiveAlarmTable;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.model.Distance;
import com.jalleria.alarm_me.model.LocationBias;
import com.jalleria.alarm_me.model.Duration2;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.enums.DistanceUnit;
import com.jalleria.alarm_me.svc.AlarmScheduler;
import com.jalleria.alarm_me.svc.alarming_dialog.AlarmingDialog;
import com.jalleria.alarm_me.util.AppConstants;
import com.jalleria.alarm_me.util.Brackets;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.NetworkUtils;
import com.jalleria.alarm_me.util.PendingIntentFactory;
import com.jalleria.alarm_me.util.PermissionHelper;
import com.jalleria.alarm_me.util.UserSettings;
import com.jalleria.alarm_me.alarm.control.AlarmDeleter;
import com.jalleria.alarm_me.geo.GeoUtils;
import com.jalleria.alarm_me.util.notification.NotificationCanceller;
import com.jalleria.alarm_me.permission.required.PermissionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AlarmHereService extends Service {

    private static final Logger log = new Logger(AlarmHereService.class);

    /**
     * Vibrator reads this as alternating off and on durations in milliseconds: no delay, 400 on,
     * 200 off, 1000 on, 200 off. showGpsLostDialog repeats it from index 0 until vibrator.cancel()
     * is called.
     */
    private long[] vibratePattern = {0, 400, 200, 1000, 200};

    /**
     * Callback of the bound client, set by registerListener and cleared by unregisterListener.
     * While it is set, distance-based GPS rates are not applied in notifyAlarmLocationUpdate, and
     * every remote call on it is guarded by hasServiceListener.
     */
    private ServiceListener serviceListener;
    private GpsStatusChecker gpsStatusChecker;
    private AlarmMeApplication application;
    /**
     * Ids reported as resumable by NotificationCanceller in onCreate. Null means no resume
     * notification is being managed; each alarm that starts is removed from it by
     * removeResumeAlarm.
     */
    private int[] resumeAlarmIds;

    /**
     * Together with lastLatLng this is the reference for updateLastLatLng. Both are loaded from
     * LocationBias at creation, and a new position is persisted only when nothing was saved yet or
     * it lies at least 5 km away.
     */
    private boolean hasSavedLocation = false;
    private LatLng lastLatLng = null;
    private MapTypeController mapTypeController;
    /**
     * Taken from the application, so a status set here is seen by anything else reading
     * AlarmMeApplication.getGpsSignalState().
     */
    private GpsSignalState gpsSignalState;
    private LocationManager locationManager;
    private PermissionChecker permissionChecker;

    /**
     * Last known connectivity, kept current by connectivityListener and first read in
     * registerConnectivity.
     */
    private boolean connected = false;
    /**
     * Records a network-listener request made while offline, so that connectivityListener can
     * complete it on reconnect.
     */
    private boolean networkRegistrationPending = false;

    /**
     * Created lazily by createGpsListener and reset to null by removeGpsUpdates. networkListener
     * follows the same pattern through registerNetworkLocationListener and removeNetworkUpdates.
     */
    private LocationListener gpsListener;
    private LocationListener networkListener;
    private Vibrator vibrator;

    private AlarmingDialog alarmingDialog;

    /**
     * Maps a distance to a GPS update Frequency and supplies the interval GpsStatusChecker runs
     * with. It is reset whenever an alarm starts or resources stop.
     */
    private FrequencyPolicy frequencyPolicy = new FrequencyPolicy();
    /**
     * Frequency of the current GPS registration. It is set only after requestLocationUpdates
     * succeeds and cleared by removeGpsUpdates, which lets applyFrequency skip re-registering the
     * same value.
     */
    private Frequency activeFrequency = null;

    /**
     * Last rate derived from the first sorted alarm's distance. resetFrequency reapplies it when
     * the client unbinds, and applyGpsOptimize drops it when no override is active.
     */
    private Frequency distanceFrequency = null;

    /**
     * Alarms currently watched, backed by ActiveAlarmTable, together with the last location used
     * to compute their distances.
     */
    private ActiveAlarms activeAlarms;

    private ActiveAlarmNotifier activeAlarmNotifier;
    private MainAlarmNotifier mainAlarmNotifier;

    private ErrorNotifier errorNotifier;

    /**
     * One builder instance is reused for every main-notification update, and each call site sets
     * only the fields it changes before build(). Its stop action cancels every alarm;
     * startForegroundAlarm installs an equivalent runnable again.
     */
    private MainAlarmNotifier.MainNotificationBuilder notificationBuilder =
            new MainAlarmNotifier.MainNotificationBuilder()
                    .setOnStop(new Runnable() {
                        @Override
                        public void run() {
                            cancelAllAlarms();
                        }
                    });

    /**
     * Created with the first started alarm. While it holds an active alert, stopResources keeps
     * the foreground state, and its onQueueEmpty callback retries the stop later.
     */
    private AlertController alertController;

    private AlarmActionReceiver alarmActionReceiver;

    private AlarmsTable alarmsTable;

    /**
     * Start ids from onStartCommand, in arrival order. Each rejected start and each cancelled
     * alarm consumes one through stopSelfWithLastId.
     */
    private final List<Integer> startIds = new ArrayList<>();

    /**
     * On reconnect, the network listener is registered only if a request was left pending. On
     * disconnect it is removed without being marked pending, so it comes back only after a later
     * startNetworkLocation call.
     */
    private AlarmMeApplication.ConnectivityListener connectivityListener = new AlarmMeApplication.ConnectivityListener() {
        @Override
        public void onConnectivityChanged(final boolean connected) {
            AlarmHereService.this.connected = connected;
            if (connected) {
                if (networkRegistrationPending) {
                    networkRegistrationPending = false;
                    registerNetworkLocationListener();
                }
            } else {
                removeNetworkUpdates();
            }
        }

    };

    /**
     * Binder methods arrive on binder threads. Each one posts its work to the main looper, so it
     * runs one at a time with the receivers and service callbacks that use the same fields.
     */
    private final AhsInterface.Stub binder = new AhsInterface.Stub() {
        @Override
        public void start() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (hasServiceListener()) {
                        // Sends the whole current alarm list to the client through onAlarmRemoved.
                        // A DeadObjectException means the client process has gone, and it is only
                        // logged.
                        List<AlarmDistance> list = activeAlarms.getSortedAlarms();
                        try {
                            serviceListener.onAlarmRemoved(AlarmInfoList.fromAlarms(list, AlarmHereService.this));
                        } catch (NullPointerException | DeadObjectException e) {
                            log.logException(e);
                        } catch (Exception e) {
                            log.logThrowable(e);
                        }
                    }
                }
            });
        }

        @Override
        public void setMode(final int alarmId) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // An id not found in activeAlarms is ignored; a found alarm goes through the
                    // same cancelAlarm path as the notification actions.
                    Alarm alarm = activeAlarms.getAlarmById(alarmId);
                    if (alarm != null) {
                        cancelAlarm(alarm);
                    }
                }
            });
        }

        @Override
        public void stop() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cancelAllAlarms();
                }
            });
        }

        @Override
        public void registerListener(final ServiceListener listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener == null) {
                        log.logThrowable(new IllegalArgumentException("Trying to register a null GPSListner!"));
                        return;
                    }
                    // Only one client is kept, so a later registration replaces the earlier one.
                    // Applying the default rate replaces any distance-based GPS rate for as long
                    // as a client is bound.
                    serviceListener = listener;
                    applyDefaultFrequency();
                }
            });
        }

        @Override
        public void unregisterListener(final ServiceListener listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener == null) {
                        log.logThrowable(new IllegalArgumentException("Trying to unregister with a null GPSListner!"));
                        return;
                    }

                    // The stored listener is cleared whichever non-null listener is passed. A
                    // GPS-lost alert deferred while the client was bound is shown now if alerting
                    // is on, and the last distance-based rate is restored.
                    serviceListener = null;
                    if (gpsLostPending && gpsStatusChecker.isAlertOnGpsLost()) {
                        showGpsLostDialog();
                    }
                    resetFrequency();
                }
            });
        }

        @Override
        public void pause() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (hasServiceListener()) {
                        // Pushes the latest known position and bearing to the client. Nothing is
                        // sent before the first location is known.
                        LatLng lng = activeAlarms.getLatLng();
                        if (lng == null) {
                            return;
                        }

                        try {
                            serviceListener.onLocationUpdate(new Coordinates(lng),
                                    activeAlarms.getLocation().getBearing(), activeAlarms.hasAlarms());
                        } catch (NullPointerException | DeadObjectException e) {
                            log.logException(e);
                        } catch (Exception e) {
                            log.logThrowable(e);
                        }
                    }
                }
            });
        }

        @Override
        public void resume() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    /**
     * Callbacks from GpsStatusChecker. With a client bound, a GPS-lost alert is deferred through
     * gpsLostPending until unregisterListener runs; with no client, the dialog shows at once.
     */
    private final GpsStatusChecker.Listener gpsStatusListener = new GpsStatusChecker.Listener() {
        @Override
        public void onAlert() {
            if (!hasServiceListener()) {
                log.logCrash("GPS has been lost and has been over max wait time..showing NO GPS notification....");
                showGpsLostDialog();
            } else {
                gpsLostPending = true;
            }
        }

        @Override
        public void onGpsStatus(GpsSignalState.GpsSignalStatus status) {
            updateGpsStatus(status);
        }

        @Override
        public void onWarning() {
            //make sure network listener is on
            startNetworkLocation();
        }

        // Tells the checker whether there are still alarms to watch for.
        @Override
        public boolean isActive() {
            return activeAlarms.hasAlarms();
        }

    };

    /**
     * Removes one alarm and consumes one start id, even when the alarm was not active and
     * findAlarm returns null, as when startAlarm rejects it for missing permissions. If alarms
     * remain, the main notification shows their count and the first sorted entry. The client then
     * gets onProgress with the cancelled id and the remaining count, "LASVSAAB" is broadcast, and
     * stopResources decides whether the service can leave the foreground.
     */
    private void cancelAlarm(Alarm alarm) {
        log.logInfo("canceling alarm: " + alarm.getAlarmId());
        AlarmDistance alarmDistance = activeAlarms.findAlarm(alarm.getAlarmId());
        activeAlarmNotifier.dismiss(alarm.getAlarmId());

        if (alarmDistance != null) {
            activeAlarms.removeAlarm(alarmDistance);
        }

        stopSelfWithLastId();
        List<AlarmDistance> list = activeAlarms.getSortedAlarms();
        if (!list.isEmpty()) {
            AlarmDistance next = list.get(0);
            mainAlarmNotifier.updateNotificationState(
                    notificationBuilder
                            .setAlarmCount(list.size())
                            .setAlarm(AlarmHereService.this, next)
                            .build());
        }

        if (hasServiceListener()) {
            try {
                serviceListener.onProgress(alarm.getAlarmId(), activeAlarms.getAlarmCount());
            } catch (NullPointerException | DeadObjectException e) {
                log.logException(e);
            } catch (RemoteException e) {
                log.logThrowable(e);
            }
        }

        sendBroadcast(new Intent("LASVSAAB"));
        stopResources();
    }

    /**
     * Consumes one start id per active alarm before clearing the list. Example: with alarms 4 and
     * 9 active, there are two stopSelf calls, then the list is cleared, the GPS-lost dialog
     * closed, and stopResources runs with zero alarms.
     */
    private void cancelAllAlarms() {
        log.logInfo("Cancelling all alarms...active alarms active: " + activeAlarms.getAlarmCount());
        for (AlarmDistance alarmDistance : activeAlarms.getAlarms()) {
            activeAlarmNotifier.dismissNotificationFor(alarmDistance);
            stopSelfWithLastId();
        }

        activeAlarms.clearAlarms();
        closeGpsLostDialog();
        sendBroadcast(new Intent("LASVSAAB"));
        stopResources();
    }

    /**
     * Takes the earliest recorded start id, not the newest. Service.stopSelf(int) stops the
     * service only when the id is that of the most recent start request. An empty list is logged
     * and left alone.
     */
    private void stopSelfWithLastId() {
        if (startIds.isEmpty()) {
            log.logThrowable(new IllegalStateException("Trying to stop self with no more start ids"));
            return;
        }

        stopSelf(startIds.get(0));
        startIds.remove(0);
    }

    /**
     * Runs after every cancel but acts only when no alarm remains and no alert is active;
     * AlertController's onQueueEmpty calls it again once the last alert ends. On the stop path the
     * client gets onStarted, and the checker, pending GPS-lost flag and rate policy are reset.
     * Location listeners are not removed here; onDestroy removes them.
     */
    private void stopResources() {
        log.logInfo("attempting to stop resources... alarms active..." + activeAlarms.getAlarmCount());
        if (activeAlarms.hasAlarms()) {
            log.logInfo("there are still alarms active cannot stop");
            return;
        }

        log.logInfo("there are no other alarms active");
        if (alertController != null && alertController.getActiveAlert() != null) {
            log.logInfo("there is an alert being shown cannot stop");
            return;
        }

        log.logInfo("There is also no alarm reach alert showing...attempting to stop resources now");
        if (hasServiceListener()) {
            try {
                serviceListener.onStarted();
            } catch (NullPointerException | DeadObjectException e) {
                log.logException(e);
            } catch (RemoteException e) {
                log.logThrowable(e);
            }
        }

        gpsLostPending = false;
        gpsStatusChecker.stop();
        gpsStatusChecker.stopAll();
        frequencyPolicy.reset();

        if (hasServiceListener()) {
            log.logCrash("service still has GPS listeners, resetting state instead");
            // A still-bound client keeps receiving GPS fixes at the default rate after the alarms
            // are gone.
            applyDefaultFrequency();
        }

        mainAlarmNotifier.hideNotification();
        log.logLine("stopping foreground!");
        // Passing true also removes the foreground notification; the service itself ends only
        // through stopSelf with a matching start id.
        stopForeground(true);
    }

    private void removeAllLocationListeners() {
        removeGpsUpdates();
        removeNetworkUpdates();
    }

    /**
     * Order matters here. activeAlarms must exist before initLocation seeds it, and
     * mapTypeController and gpsStatusChecker must exist before registerConnectivity reads and
     * applies the user settings. The last step shows a resume notification for the ids
     * NotificationCanceller returns.
     */
    @Override
    public void onCreate() {
        log.logCrash("Creating AHS");
        application = (AlarmMeApplication) getApplication();
        AlarmsDbHelper helper = new AlarmsDbHelper(this);
        alarmsTable = new AlarmsTable(helper);
        ActiveAlarmTable activeAlarmTable = new ActiveAlarmTable(helper);
        activeAlarms = new ActiveAlarms(activeAlarmTable);
        alarmActionReceiver = new AlarmActionReceiver(alarmsTable);
        mapTypeController = new MapTypeController(helper, new MapTypeController.MapHost() {
        });
        errorNotifier = new ErrorNotifier(this);
        mainAlarmNotifier = new MainAlarmNotifier(this);
        activeAlarmNotifier = new ActiveAlarmNotifier(this);
        gpsSignalState = application.getGpsSignalState();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager is only logged, and creation continues.
        if (locationManager == null) {
            log.logThrowable(new IllegalStateException("Do not know how to handle a no LOCATION_SERVICE state"));
        }

        gpsStatusChecker = new GpsStatusChecker(this, locationManager, gpsStatusListener);
        // Registered for the whole life of the service and unregistered in onDestroy.
        registerAppReceiver(userSettingsReceiver, new IntentFilter("BIUSC"));
        initLocation();
        updateResumeNotification(new NotificationCanceller(activeAlarmTable).cancelNotifications());
    }

    /**
     * From API 33 the flagged overload is used with RECEIVER_NOT_EXPORTED, which keeps broadcasts
     * from other apps away from the receiver. Older versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Rebuilds the resumable ids without any copy of alarmId, then refreshes the notification.
     * Example: [3, 7, 3] with alarmId 3 gives [7], so the notification counts one alarm; [3] gives
     * an empty array and the notification is dismissed. A null array means there is nothing to
     * update.
     */
    private void removeResumeAlarm(int alarmId) {
        if (resumeAlarmIds == null) {
            return;
        }
        List<Integer> remainingIds = new ArrayList<>();
        for (int otherAlarmId : resumeAlarmIds) {
            if (otherAlarmId != alarmId) {
                remainingIds.add(otherAlarmId);
            }
        }
        int[] result = new int[remainingIds.size()];
        for (int i = 0; i < remainingIds.size(); i++) {
            result[i] = remainingIds.get(i);
        }
        updateResumeNotification(result);
    }

    /**
     * Stores the ids, then always dismisses notification 2326 before showing it again with the new
     * count, so the count on screen matches the array. An empty array leaves it dismissed; null is
     * stored without touching any notification.
     */
    private void updateResumeNotification(int[] resumableIds) {
        resumeAlarmIds = resumableIds;
        if (resumeAlarmIds == null) {
            return;
        }
        errorNotifier.dismissError(new ErrorNotifier.ErrorNotificationBuilder().setId(2326));
        if (resumeAlarmIds.length < 1) {
            return;
        }
        errorNotifier.showError(new ErrorNotifier.ErrorNotificationBuilder()
                .setHeader(getString(R.string.alarm_me_stopped))
                .setMessage(getString(R.string.resume_active_variable_count_alarms, resumableIds.length))
                .setIcon(R.drawable.restore_icon)
                .setId(2326)
                .setContentIntent(PendingIntentFactory.resumeAlarmsIntent(AlarmHereService.this, resumableIds)));

    }

    /**
     * restoreLastLocation seeds the saved position and the default GPS rate. registerConnectivity
     * then starts network listening and applies the user settings.
     */
    private void initLocation() {
        restoreLastLocation();
        registerConnectivity();
    }

    private void applyGpsLostNotification(UserSettings options) {
        // Null settings leave the checker's current alert setting unchanged.
        if (options == null) {
            return;
        }
        gpsStatusChecker.setAlertOnGpsLost(options.isGpsLostNotification());
    }

    /**
     * Turns the rate override on or off from the setting. Once no override is active, the stored
     * distance rate is dropped, so resetFrequency does nothing until the next location computes a
     * new one.
     */
    private void applyGpsOptimize(UserSettings options) {
        if (options == null) {
            return;
        }
        frequencyPolicy.applyOverride(options.isGpsOptimize());
        if (!frequencyPolicy.hasOverride()) {
            distanceFrequency = null;
        }
    }

    /**
     * Reloads the user settings on "BIUSC" and reapplies GPS optimisation and GPS-lost alerting.
     * With alarms active, the notification's signal status is refreshed as well.
     */
    private final BroadcastReceiver userSettingsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            if (!intent.getAction().equals("BIUSC")) {
                return;
            }

            log.logCrash("New user setting update!");
            mapTypeController.loadUserSettings();
            UserSettings options = mapTypeController.getUserSettings();
            applyGpsOptimize(options);
            applyGpsLostNotification(options);
            if (activeAlarms.hasAlarms()) {
                mainAlarmNotifier.updateNotificationState(notificationBuilder.setSignalStatus(gpsSignalState.getStatus()).build());
                // With GPS optimization on, the override's frequency is kept and the
                // default is not applied again.
                if (!frequencyPolicy.hasOverride()) {
                    applyDefaultFrequency();
                    // The fix timer is restarted at the policy's interval only when it is not
                    // already counting.
                    if (!gpsStatusChecker.isFixTimerRunning()) {
                        gpsStatusChecker.startWithInterval(frequencyPolicy.getInterval());
                    }
                }
            }
        }
    };

    /**
     * The listener is added before the current state is read, so a change right after the read
     * still reaches connectivityListener. startNetworkLocation then either registers now or marks
     * the request as pending.
     */
    private void registerConnectivity() {
        log.logCrash("Registering CCL");
        application.addConnectivityListener(connectivityListener);
        connected = NetworkUtils.isConnected(this);
        startNetworkLocation();
        applyGpsLostNotification(mapTypeController.getUserSettings());
        applyGpsOptimize(mapTypeController.getUserSettings());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        log.logCrash("AHS on LOW MEMORY!");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        log.logCrash("AHS on TRIM Memory to lvl: " + level);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        log.logCrash("ASH on TASK REMOVED");
    }

    /**
     * The flags switch only logs, and a combined flag value falls to the default branch. A null
     * intent or a missing "aI" extra throws. START_REDELIVER_INTENT makes the system restart the
     * service with the same intent, flagged START_FLAG_REDELIVERY, until stopSelf is called for
     * that start id.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.logLine("Starting alarming service!");
        switch (flags) {
            case START_FLAG_REDELIVERY:
                log.logCrash("Service restarted since it was stopped before we actually stopped it");
                break;
            case START_FLAG_RETRY:
                log.logCrash("Service retrying");
                break;
            default:
                log.logCrash("AHS STARTING FROM BEGINNING (" + flags + ")");
                break;
        }
        if (intent == null) {
            throw new IllegalArgumentException("Passed a null intent on start command!!!");
        }
        int alarmId = intent.getIntExtra("aI", Alarm.AlarmBuilder.NO_ALARM_ID);
        if (alarmId == Alarm.AlarmBuilder.NO_ALARM_ID) {
            throw new IllegalArgumentException("Passed a null alarm for service to use! with flags: " + flags);
        }

        // Recorded before any check, so each rejection below can release a start id through
        // stopSelfWithLastId.
        startIds.add(startId);
        // Starting an alarm that is already active is rejected with a toast, and one start id is
        // released right away.
        if (activeAlarms.hasAlarm(alarmId)) {
            Toast.makeText(AlarmHereService.this, R.string.already_active_alarm, Toast.LENGTH_SHORT).show();
            stopSelfWithLastId();
            return Service.START_NOT_STICKY;
        }

        Alarm alarm = alarmsTable.getAlarm(alarmId);
        // No row is stored under this id, so nothing starts.
        if (alarm == null) {
            stopSelfWithLastId();
            return Service.START_NOT_STICKY;
        }

        startAlarm(alarm);
        return START_REDELIVER_INTENT;
    }

    /**
     * Missing permissions cancel the alarm before it is added. setupActiveAlarmTools must run
     * before startForegroundAlarm and ensureLocationFix: both can reach handleLocation
     * synchronously, through checkLocationEnabled and onLocationEnabled or through a cached fix,
     * and notifyAlarmLocationUpdate then needs alertController.
     */
    private void startAlarm(Alarm alarm) {
        if (permissionChecker == null) {
            permissionChecker = new PermissionChecker(this);
        }
        Set<?> requiredPermissions = permissionChecker.getRequiredPermissions(alarm);
        if (!requiredPermissions.isEmpty()) {
            log.logCrash("permissions missing: " + requiredPermissions.toString());
            Toast.makeText(this, getString(R.string.missing_ciritcal_permissions_for, alarm.getTitle()), Toast.LENGTH_SHORT).show();
            cancelAlarm(alarm);
            return;
        }
        // The alarm is running again, so it no longer belongs in the resume notification.
        removeResumeAlarm(alarm.getAlarmId());
        AlarmDistance alarmDistance = activeAlarms.addAlarm(alarm);
        if (hasServiceListener()) {
            try {
                serviceListener.onAlarmUpdated(
                        AlarmInfo.fromAlarm(alarmDistance, AlarmHereService.this),
                        activeAlarms.getAlarmCount());
            } catch (NullPointerException e) {
                log.logException(e);
            } catch (Exception e) {
                log.logThrowable(e);
            }
        }

        sendBroadcast(new Intent("LASVNAAB"));

        setupActiveAlarmTools();
        startForegroundAlarm(alarmDistance);
        applyDefaultFrequency();
        // With the provider off no fix is sought here; checkLocationEnabled in
        // startForegroundAlarm has already handled the disabled case.
        if (NetworkUtils.isProviderEnabled(AlarmHereService.this)) {
            ensureLocationFix();
        }

        Toast.makeText(AlarmHereService.this, getString(R.string.you_alarm_is_now_active_variable, alarm.getTitle()), Toast.LENGTH_LONG).show();
    }

    /**
     * Each object is created once and reused by later alarms, and the action receiver's registered
     * flag makes repeat calls a no-op. frequencyPolicy is reset on every start, so distance-based
     * tuning starts over whenever another alarm is added.
     */
    private void setupActiveAlarmTools() {
        log.logLine("Setting up needed tools for active alarm");
        if (alarmingDialog == null) {
            alarmingDialog = new AlarmingDialog(this);
        }
        if (vibrator == null) {
            vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (alertController == null) {
            alertController = new AlertController(this, errorNotifier, mapTypeController, alarmingDialog, vibrator, alertListener);
        }
        alarmActionReceiver.register();
        mainAlarmNotifier.registerReceiver();
        frequencyPolicy.reset();
    }

    /**
     * A recent cached fix is processed at once. Otherwise the network listener is requested and
     * the first-fix timer started.
     */
    private void ensureLocationFix() {
        if (!applyLastKnownLocation()) {
            startNetworkLocation();
            startInitialFixTimer();
        }
    }

    private void startInitialFixTimer() {
        // Keeps a fix timer that is already counting from being restarted.
        if (gpsStatusChecker.isFixTimerRunning()) {
            return;
        }

        log.logCrash("Handling first location fix timer..");
        gpsStatusChecker.start();
    }

    /**
     * Returns true only when a cached fix was recent enough and has been processed through
     * handleLocation.
     */
    private boolean applyLastKnownLocation() {
        log.logCrash("processing last know gps location...");
        Location lastKnownLocation = getLastKnownLocation();
        if (lastKnownLocation != null) {
            handleLocation(lastKnownLocation);
            return true;
        }
        return false;
    }

    private void checkLocationEnabled() {
        // Location counts as on only when the provider check and the location-mode check both
        // pass.
        if (NetworkUtils.isProviderEnabled(AlarmHereService.this) && NetworkUtils.isLocationModeOn(AlarmHereService.this)) {
            log.logInfo("location is enabled");
            onLocationEnabled();
        } else {
            log.logInfo("location is disabled");
            onLocationDisabled();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The default returns false, so later binds go through onBind again instead of onRebind.
        return super.onUnbind(intent);
    }

    /**
     * Removes both location listeners and the receivers registered here. The action receiver
     * unregisters only if its own flag says it was registered.
     */
    @Override
    public void onDestroy() {
        log.logCrash("AHS onDestroy");
        removeAllLocationListeners();
        unregisterReceiver(userSettingsReceiver);
        application.removeConnectivityListener(connectivityListener);
        mainAlarmNotifier.unregisterReceiver();
        alarmActionReceiver.unregister();
        super.onDestroy();
    }

    /**
     * hasSavedLocation is true whenever LocationBias reports a last type. activeAlarms is then
     * seeded from a cached system fix without any client callback, and GPS is registered at the
     * default rate.
     */
    private void restoreLastLocation() {
        LocationBias.loadLastLocation(AlarmHereService.this);
        hasSavedLocation = LocationBias.getLastType() != null;
        lastLatLng = LocationBias.getLastLatLng();
        seedActiveAlarmsLocation();
        applyDefaultFrequency();
    }

    /**
     * Reusing an existing listener means requestLocationUpdates replaces the old request instead
     * of adding a second one. The GPS provider's enable and disable events drive the location
     * status.
     */
    private void createGpsListener() {
        if (gpsListener != null) {
            return;
        }
        log.logInfo(" Creating a new GPS LocationListener");
        gpsListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                handleLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
                onLocationEnabled();
            }

            @Override
            public void onProviderDisabled(String provider) {
                onLocationDisabled();
            }
        };
    }

    /**
     * Oldest a cached fix may be for getLastKnownLocation to use it: one hour.
     */
    private static final Duration2 DEFAULT_MAX_PERIOD = new Duration2(1L, Duration2.TimeUnit.HR);

    /**
     * The GPS cache is preferred, and the network cache is used only when the GPS fix is missing
     * or stale. Example: a GPS fix 90 minutes old is skipped and a 10-minute-old network fix is
     * returned. Any exception yields null, the same as having no fix.
     */
    @SuppressLint("MissingPermission")
    private Location getLastKnownLocation() {
        if (!PermissionHelper.hasLocationPermission(this)) {
            return null;
        }
        try {
            log.logCrash("processing last known location");
            Location gpsLastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (isRecent(gpsLastLocation)) {
                return gpsLastLocation;
            }

            Location networkLastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (isRecent(networkLastLocation)) {
                return networkLastLocation;
            }
        } catch (Exception e) {
            log.logThrowable(e);
            return null;
        }

        return null;
    }

    /**
     * Compares wall-clock age against the limit, inclusive. Example: a fix from 59 minutes ago
     * passes and one from 61 minutes ago does not; a timestamp in the future gives a negative age
     * and passes. Null is never recent.
     */
    private boolean isRecent(Location location) {
        boolean result = false;
        if (location == null) {
            return result;
        }
        long maxPeriod = Duration2.toMillis(DEFAULT_MAX_PERIOD);
        long currentTime = System.currentTimeMillis();
        long passedTime = currentTime - location.getTime();
        if (passedTime <= maxPeriod) {
            result = true;
        }
        return result;
    }

    /**
     * Gives activeAlarms a starting position without notifying the client or changing the signal
     * status.
     */
    private void seedActiveAlarmsLocation() {
        Location lastLocation = getLastKnownLocation();
        if (lastLocation != null) {
            activeAlarms.setLocation(lastLocation);
        }
    }

    /**
     * Hides the dialog only while it shows the GPS-lost type, so another alert type in the same
     * dialog is left alone.
     */
    private void closeGpsLostDialog() {
        if (alarmingDialog == null || !alarmingDialog.isShowing(AlarmingDialog.AlarmType.GPS_LOST)) {
            return;
        }
        log.logCrash("Closing GPS LOST Dialog...");
        alarmingDialog.hide();
        stopGpsLostVibration();
    }

    /**
     * Runs whenever the GPS-lost dialog closes, is answered or times out. A null vibrator means
     * none was obtained, so there is nothing to cancel.
     */
    private void stopGpsLostVibration() {
        //an active alert keeps its own vibration
        if (alertController.getActiveAlert() != null) {
            return;
        }
        if (vibrator == null) {
            return;
        }

        log.logCrash("Stopping VIBRATION GPS LOST DIALOG CLOSE!");
        vibrator.cancel();
    }

    /**
     * The shared status is updated even with no alarm. The client message, which is the status
     * name, and the notification update happen only while alarms are active.
     */
    private void updateGpsStatus(GpsSignalState.GpsSignalStatus status) {
        log.logCrash("new gps status: " + status.toString());
        gpsSignalState.setStatus(status);
        if (!activeAlarms.hasAlarms()) {
            return;
        }

        if (hasServiceListener()) {
            try {
                serviceListener.onMessage(status.toString());
            } catch (NullPointerException | DeadObjectException e) {
                log.logException(e);
            } catch (RemoteException e) {
                log.logThrowable(e);
            }
        }

        mainAlarmNotifier.updateNotificationState(notificationBuilder.setSignalStatus(status).build());
    }

    /**
     * Set when the GPS-lost alert fires while a client is bound. It is consumed by
     * showGpsLostDialog, checked in unregisterListener and cleared in stopResources.
     */
    private boolean gpsLostPending = false;
    /**
     * Set from the dialog's secondary action. While it is true, showGpsLostDialog returns at once;
     * only another secondary-action result changes it.
     */
    private boolean ignoreGpsLostDialog = false;

    /**
     * Checks run in order: user ignore, active alarms, overlay permission, dialog already showing,
     * then an active alert. Without overlay permission, notification 2315 is shown instead, with
     * an intent carrying the first active alarm's id.
     */
    private void showGpsLostDialog() {
        if (ignoreGpsLostDialog) {
            log.logCrash("Not showing GPS lost dialog since user specified to ignore");
            return;
        }
        if (!activeAlarms.hasAlarms()) {
            return;
        }
        gpsLostPending = false;
        if (!PermissionHelper.canDrawOverlays(this)) {
            log.logCrash("Could not show 'no GPS fix' alarming dialog since no SystemAlarm permissions");
            log.logCrash("Showing a small notification instead to notify user");
            errorNotifier.showError(new ErrorNotifier.ErrorNotificationBuilder()
                    .setHeader(getString(R.string.failed_to_show_GPSLOST_dialog))
                    .setMessage(getString(R.string.missing_overlay_permissions))
                    .setIcon(R.drawable.warning_icon)
                    .setContentIntent(PendingIntentFactory.alarmActionIntent(this, activeAlarms.getAlarms().get(0).getAlarm().getAlarmId()))
                    .setId(2315));
            stopGpsLostVibration();
            return;
        }
        if (alarmingDialog.isShowing(AlarmingDialog.AlarmType.GPS_LOST)) {
            log.logCrash("GPS dialog already showing...no need to reshow");
            return;
        }
        if (alertController.getActiveAlert() != null) {
            log.logCrash("GPS state lost!, will not show gps lost dialog because already alarming...");
            return;
        }
        if (vibrator != null) {
            // A repeat index of 0 loops the whole pattern indefinitely. Every path that ends the
            // dialog calls stopGpsLostVibration.
            vibrator.vibrate(vibratePattern, 0);
        }

        // The app default is kept if reading the user's timeout throws.
        Duration2 period = AppConstants.DEFAULT_ALERT_TIMEOUTS.getGpsLostTimeoutDuration();
        try {
            period = mapTypeController.getUserSettings().getAlertTimeouts().getGpsLostTimeoutDuration();
        } catch (Exception e) {
            log.logThrowable(e);
        }
        alarmingDialog.show(
                new AlarmingDialog
                        .Options()
                        .setIconResId(R.drawable.ic_satellite_variant)
                        .setDialogTitle(getString(R.string.poor_connection))
                        .setPrimaryLabelResId(R.string.stop_alarm)
                        .setPrimaryAction(new AlarmingDialog.Options.ResultCallback() {
                            // The primary button stops the vibration and cancels every active
                            // alarm.
                            @Override
                            public void onResult(AlarmingDialog.Options.Result result) {
                                stopGpsLostVibration();
                                cancelAllAlarms();
                            }
                        })
                        .setSecondaryLabelResId(R.string.it_s_okay)
                        .setSecondaryAction(new AlarmingDialog.Options.ResultCallback() {
                            // The secondary button stops the vibration and keeps the result's
                            // ignore choice for later alerts.
                            @Override
                            public void onResult(AlarmingDialog.Options.Result result) {
                                stopGpsLostVibration();
                                ignoreGpsLostDialog = result.isIgnoreForAlarm();
                            }
                        })
                        .setDualAction(true)
                        .setTipTextVisible(true)
                        .setTipTextResId(R.string.tip_gps_signal),
                AlarmingDialog.AlarmType.GPS_LOST,
                period, new Runnable() {
                    // On timeout, notification 2322 reports it and the vibration stops; the alarms
                    // stay active.
                    @Override
                    public void run() {
                        errorNotifier.showError(new ErrorNotifier.ErrorNotificationBuilder()
                                .setHeader(getString(R.string.gps_lost_alert_timed_out))
                                .setMessage(null)
                                .setId(2322)
                                .setIcon(R.drawable.scheduled_alarm_icon_lite));
                        stopGpsLostVibration();
                    }
                });
    }

    /**
     * A request made while offline is remembered and completed by connectivityListener.
     */
    private void startNetworkLocation() {
        if (connected) {
            registerNetworkLocationListener();
        } else {
            networkRegistrationPending = true;
        }
    }

    /**
     * Does nothing if the device lacks the network location feature or the feature check throws,
     * and it keeps an existing listener. The listener only forwards fixes; provider events come
     * from the GPS listener.
     */
    private void registerNetworkLocationListener() {
        try {
            if (!NetworkUtils.hasNetworkLocationFeature(getPackageManager())) {
                log.logCrash("This device does not support network provider.");
                log.logThrowable(new IllegalStateException("Device does not support network provider."));
                return;
            }
        } catch (Exception e) {
            log.logThrowable(e);
            return;
        }

        if (networkListener != null) {
            log.logLine("Network listner already registered");
            return;
        }
        log.logLine("Creating and registering the network listner");
        networkListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                handleLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        log.logLine(" Turning ON NETWORK_PROVIDER,");
        registerNetworkUpdates();
    }

    /**
     * Only GPS and network fixes are accepted, and any fix stops the first-fix timer.
     * dispatchLocation runs before activeAlarms.setLocation because it compares the new bearing
     * against the previous location still held there.
     */
    private void handleLocation(Location location) {
        if (!LocationManager.GPS_PROVIDER.equals(location.getProvider())
                && !LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
            log.logCrash("Do not know how to handle provider: " + location.getProvider());
            log.logThrowable(new UnsupportedOperationException("Do not know how to handle provider: " + location.getProvider()));
            return;
        }

        if (gpsStatusChecker.isFixTimerRunning()) {
            gpsStatusChecker.stop();
        }

        dispatchLocation(location);
        activeAlarms.setLocation(location);

        notifyAlarmLocationUpdate();
    }

    /**
     * The whole body is wrapped in one catch, so an exception partway through the loop skips the
     * alarms after it. The main notification is updated twice: first the signal status, then the
     * first sorted alarm.
     */
    private void notifyAlarmLocationUpdate() {
        if (!activeAlarms.hasAlarms()) {
            return;
        }

        try {
            activeAlarms.updateDistances();
            List<AlarmDistance> list = activeAlarms.getSortedAlarms();
            mainAlarmNotifier.updateNotificationState(notificationBuilder.setSignalStatus(gpsSignalState.getStatus()).build());
            AlarmDistance first = list.get(0);
            // The distance is given in the unit of that alarm's radius, and the resulting rate is
            // stored whether or not it is applied.
            distanceFrequency = frequencyPolicy.frequencyFor(new Distance(first.getDistance(), first.getAlarm().getRadius().getUnit()));
            mainAlarmNotifier.updateNotificationState(
                    notificationBuilder
                            .setAlarm(this, first)
                            .build());
            // While a client is bound the rate is not changed, so the default set by
            // registerListener stays. unregisterListener later applies this value through
            // resetFrequency.
            if (hasServiceListener()) {
                try {
                    serviceListener.onAlarmChanged(AlarmInfoList.fromAlarms(list, AlarmHereService.this));
                } catch (NullPointerException | DeadObjectException e) {
                    log.logException(e);
                } catch (Exception e) {
                    log.logThrowable(e);
                }
            } else {
                applyFrequency(distanceFrequency);
            }

            // Restarted on every processed fix, so lost-signal detection follows the current
            // policy interval.
            gpsStatusChecker.startWithInterval(frequencyPolicy.getInterval());

            for (AlarmDistance alarmDistance : list) {
                activeAlarmNotifier.updateNotification(alarmDistance);
                // A reached alarm closes the GPS-lost dialog, raises its alert and is then
                // cancelled. The alert it starts keeps stopResources from leaving the foreground
                // until the alert queue empties.
                if (alarmDistance.isAlarmActive()) {
                    closeGpsLostDialog();
                    alertController.showAlert(alarmDistance.getAlarm());
                    activeAlarmNotifier.dismissNotificationFor(alarmDistance);
                    cancelAlarm(alarmDistance.getAlarm());
                }
            }

        } catch (Exception e) {
            log.logThrowable(e);
        }
    }

    /**
     * Null is ignored, and a value equal to the current registration is skipped. Example:
     * requesting the default twice logs "Frequency is same" on the second call and keeps the
     * existing registration.
     */
    private void applyFrequency(Frequency frequency) {
        if (frequency == null) {
            return;
        }

        if (frequency.equals(activeFrequency)) {
            log.logCrash("Frequency is same");
            return;
        }

        log.logCrash("have new frequency to use: " + frequency.toString());
        registerGpsUpdates(frequency);
    }

    /**
     * A minimum distance of 0 means updates are paced by time alone. Requesting again with the
     * same listener replaces the earlier request. activeFrequency is set only on success, so a
     * failed attempt is tried again by the next applyFrequency.
     */
    @SuppressLint("MissingPermission")
    private void registerGpsUpdates(Frequency frequency) {
        if (!NetworkUtils.hasGpsFeature(getPackageManager())) {
            log.logThrowable(
                    new IllegalStateException("User Does not have GPS feature...not registering.."));
            return;
        }

        if (!PermissionHelper.hasLocationPermission(getApplicationContext())) {
            log.logPlain("Location permission not provided cannot register gps");
            return;
        }

        createGpsListener();
        log.logLine("Registering GPS location listner");
        try {
            log.logCrash("Registering GPS with FQ: " + frequency.toString());
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, frequency.getMillis(), 0, gpsListener);
            activeFrequency = frequency;
        } catch (Exception e) {
            log.logCrash("Failed to register GPS location listner");
            log.logThrowable(e);
        }

    }

    /**
     * The signal status and dialog are updated first, then the location bias is saved, then the
     * client is notified. The branch only logs, so the bearing sent is always the new fix's own
     * bearing. Its third test reads activeAlarms.getLocation() only after hasLocation() has held.
     */
    private void dispatchLocation(Location toDispatch) {
        LatLng latLng = new LatLng(toDispatch.getLatitude(), toDispatch.getLongitude());
        handleProviderUpdate(toDispatch);
        updateLastLatLng(latLng);

        if (hasServiceListener()) {
            float bearing = toDispatch.getBearing();
            if (!activeAlarms.hasLocation() || toDispatch.getBearing() != 0
                    || toDispatch.getBearing() != activeAlarms.getLocation().getBearing()) {
                bearing = toDispatch.getBearing();
                log.logBlock("New bearing: " + Brackets.wrapSquareBrackets("" + bearing));
            }

            try {
                serviceListener.onLocationUpdate(new Coordinates(latLng), bearing, activeAlarms.hasAlarms());
            } catch (NullPointerException | DeadObjectException e) {
                log.logException(e);
            } catch (Exception e) {
                log.logThrowable(e);
            }

            log.logInfo("inside the handleLocationChanged...there's a mapactivity reference");
        }

    }

    /**
     * Example: a fix 3 km from the saved point keeps the old one, while 5.2 km saves the new point
     * and makes it the next reference. If hasSavedLocation is true but lastLatLng is null, the
     * distance stays 0 and nothing is saved.
     */
    private void updateLastLatLng(LatLng latLng) {
        double distance = 0;
        if (hasSavedLocation && lastLatLng != null) {
            distance = GeoUtils.distanceBetween(lastLatLng, latLng, DistanceUnit.KM);

        }

        if (!hasSavedLocation || (lastLatLng != null && distance >= 5)) {
            hasSavedLocation = true;
            LocationBias.loadLastLocation(AlarmHereService.this);
            LocationBias.saveLocation(AlarmHereService.this, latLng, LocationBias.BiasType.LOCATION_SERVICE);
            lastLatLng = latLng;
        }
    }

    /**
     * Any fix counts as a ping: the lost count resets and the GPS-lost dialog closes. A GPS fix
     * removes the network listener and sets GOOD; a network fix sets OK and leaves the GPS
     * listener in place.
     */
    private void handleProviderUpdate(Location location) {
        gpsStatusChecker.resetLostPingCount();
        closeGpsLostDialog();
        String provider = location.getProvider();
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            log.logInfo("handling location changed from GPS_PROVIDER");
            removeNetworkUpdates();
            updateGpsStatus(GpsSignalState.GpsSignalStatus.GOOD);

        } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            log.logInfo("handling location changed from NETWORK_PROVIDER");
            updateGpsStatus(GpsSignalState.GpsSignalStatus.OK);
        } else {
            log.logThrowable(new UnsupportedOperationException("Got a unsupported location update : " + provider));
        }
    }

    private void removeGpsUpdates() {
        if (gpsListener == null) {
            return;
        }

        // Cleared so the next applyFrequency registers again, even for the same value.
        activeFrequency = null;
        log.logCrash("Removing GPS location listener");
        locationManager.removeUpdates(gpsListener);
        gpsListener = null;
    }

    private void removeNetworkUpdates() {
        if (networkListener != null) {
            log.logCrash("Removing NETWORK Location Listner");
            locationManager.removeUpdates(networkListener);
            networkListener = null;
        }
    }

    private boolean hasServiceListener() {
        return serviceListener != null;
    }

    /**
     * Network fixes are requested every 1000 ms with no minimum distance; without location
     * permission nothing is requested.
     */
    @SuppressLint("MissingPermission")
    private void registerNetworkUpdates() {
        if (!PermissionHelper.hasLocationPermission(this)) {
            return;
        }
        log.logLine("Registering network listner");
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, networkListener);
        } catch (Exception e) {
            log.logThrowable(e);
        }
    }

    /**
     * Notification id passed to startForeground for the main alarm notification.
     */
    private static final int NO_SIGNAL_NOTIFICATION_ID = 2314;

    /**
     * Sets the status shown before any fix: DISABLED with the provider off,
     * DISABLED_NEED_HIGH_ACCURACY_MODE with the provider on but location mode off, NO_SIGNAL
     * otherwise. If going foreground fails, the alarm is cancelled, error notification 2324 is
     * shown and the exception is rethrown, so onStartCommand fails with it.
     */
    private void startForegroundAlarm(AlarmDistance alarmDistance) {
        log.logCrash("Attempting to start foreground and show notification for active alarm");
        if (!activeAlarms.hasAlarms()) {
            log.logInfo("Not showing notification, there is no active alarm");
            return;
        }

        if (NetworkUtils.isProviderEnabled(this)) {
            if (!NetworkUtils.isLocationModeOn(this)) {
                gpsSignalState.setStatus(GpsSignalState.GpsSignalStatus.DISABLED_NEED_HIGH_ACCURACY_MODE);
            } else {
                gpsSignalState.setStatus(GpsSignalState.GpsSignalStatus.NO_SIGNAL);
            }
        } else {
            gpsSignalState.setStatus(GpsSignalState.GpsSignalStatus.DISABLED);
        }

        notificationBuilder
                .setSignalStatus(gpsSignalState.getStatus())
                .setStatus(null)
                .setAlarmCount(activeAlarms.getAlarmCount())
                .setOnStop(new Runnable() {
                    @Override
                    public void run() {
                        cancelAllAlarms();
                    }
                })
                .setTitle(null);

        log.logCrash("Showing active alarm notification...");
        try {
            mainAlarmNotifier.showForegroundNotification();
            startForeground(NO_SIGNAL_NOTIFICATION_ID, mainAlarmNotifier.buildNotification(notificationBuilder.build()));
            activeAlarmNotifier.updateNotification(alarmDistance);
            // May replace NO_SIGNAL with BAD through onLocationEnabled, which also starts looking
            // for a fix.
            checkLocationEnabled();
        } catch (Exception e) {
            log.logCrash("FAILED TO START FOREGROUND SERVICE - stopping service....");
            cancelAlarm(alarmDistance.getAlarm());
            log.logCrash("Notifying user about error");
            errorNotifier.showError(new ErrorNotifier.ErrorNotificationBuilder()
                    .setIcon(R.drawable.warning_icon)
                    .setHeader(getString(R.string.internal_error))
                    .setMessage(getString(R.string.failed_alarm_setup))
                    .setContentIntent(PendingIntentFactory.alarmIntent(this, alarmDistance.getAlarm().getAlarmId()))
                    .setId(2324));
            throw new RuntimeException(e);
        }

    }

    /**
     * applyFrequency skips this when the default is already registered.
     */
    private void applyDefaultFrequency() {
        applyFrequency(FrequencyPolicy.defaultFrequency());
    }

    /**
     * The shared status becomes DISABLED even with no alarm. Error 2320 is shown only when the
     * provider is on but location mode is off. Both checker timers are stopped so no GPS-lost
     * alert fires while location is off.
     */
    private void onLocationDisabled() {
        log.logInfo("on location DISABLED!");
        gpsSignalState.setStatus(GpsSignalState.GpsSignalStatus.DISABLED);
        if (!activeAlarms.hasAlarms()) {
            return;
        }
        if (NetworkUtils.isProviderEnabled(this) && !NetworkUtils.isLocationModeOn(this)) {
            gpsSignalState.setStatus(GpsSignalState.GpsSignalStatus.DISABLED_NEED_HIGH_ACCURACY_MODE);

            errorNotifier.showError(new ErrorNotifier.ErrorNotificationBuilder()
                    .setIcon(R.drawable.warning_icon)
                    .setContentIntent(PendingIntentFactory.manualActivateIntent(this))
                    .setId(2320)
                    .setHeader(getString(R.string.GPS_error))
                    .setMessage(getString(R.string.high_accuracy_mode_is_required)));
        }

        mainAlarmNotifier.updateNotificationState(notificationBuilder.setSignalStatus(gpsSignalState.getStatus()).build());
        if (gpsStatusChecker.isGpsCheckRunning()) {
            gpsStatusChecker.stopAll();
        }
        if (gpsStatusChecker.isFixTimerRunning()) {
            gpsStatusChecker.stop();
        }
    }

    /**
     * BAD stands until the first fix arrives. With alarms active, the list is resent to the
     * client, the notification refreshed and a fix sought.
     */
    private void onLocationEnabled() {
        log.logInfo("--- Location services is enabled");
        gpsSignalState.setStatus(GpsSignalState.GpsSignalStatus.BAD);
        if (!activeAlarms.hasAlarms()) {
            log.logInfo("No Alarm, no need to handle LocationEnabled");
            return;
        }
        if (hasServiceListener()) {
            try {
                List<AlarmDistance> alarmDistances = activeAlarms.getSortedAlarms();
                serviceListener.onAlarmChanged(AlarmInfoList.fromAlarms(alarmDistances, this));
            } catch (NullPointerException | DeadObjectException e) {
                log.logException(e);
            } catch (RemoteException e) {
                log.logThrowable(e);
            }
        }
        mainAlarmNotifier.updateNotificationState(notificationBuilder.setSignalStatus(gpsSignalState.getStatus()).build());
        ensureLocationFix();
    }

    /**
     * Does nothing without alarms; a null distance rate is then ignored by applyFrequency.
     */
    private void resetFrequency() {
        if (activeAlarms.hasAlarms()) {
            log.logCrash("Resetting last given optimized FQ");
            applyFrequency(distanceFrequency);
        }
    }

    /**
     * The registered flag keeps register and unregister paired, since unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private class AlarmActionReceiver extends BroadcastReceiver {

        private boolean registered = false;
        private final AlarmDeleter alarmDeleter;

        private AlarmActionReceiver(AlarmsTable alarmsTable) {
            this.alarmDeleter = new AlarmDeleter(alarmsTable, new AlarmScheduler(alarmsTable));
        }

        private void register() {
            if (registered) {
                return;
            }

            registered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(AlarmAction.ITS_OKAY_GPS_LOST.getAction());
            filter.addAction(AlarmAction.STOP_ALARM.getAction());
            filter.addAction(AlarmAction.STOP_AND_DELETE_ALARM.getAction());
            filter.addAction(AlarmAction.STOP_AND_DELETE_ALL_ALARMS.getAction());
            registerAppReceiver(this, filter);
        }

        private void unregister() {
            if (!registered) {
                return;
            }

            registered = false;
            unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            log.logLine("ON AHS ACTION BROADCAST RECEIVED");
            AlarmAction action = AlarmAction.fromAction(intent.getAction());
            if (action == null) {
                log.logThrowable(new UnsupportedOperationException("Got a null action for passed action: " + intent.getAction()));
            } else {
                switch (action) {
                    case ITS_OKAY_GPS_LOST:
                        closeGpsLostDialog();
                        break;
                    case STOP_ALARM:
                        log.logLine("stopping alarm action");
                        int alarmId = intent.getIntExtra(ActiveAlarmNotifier.ALARM_ID_EXTRA, Alarm.AlarmBuilder.NO_ALARM_ID);
                        if (Alarm.AlarmBuilder.NO_ALARM_ID == alarmId) {
                            log.logThrowable(new IllegalStateException("Trying to stop alarm with a NO ALARM ID"));
                        } else {
                            // The alarm is read back from alarmsTable by id. A missing row is
                            // skipped, since cancelAlarm needs an alarm.
                            Alarm stopAlarm = alarmsTable.getAlarm(alarmId);
                            if (stopAlarm != null) {
                                cancelAlarm(stopAlarm);
                            }
                        }
                        break;
                    case STOP_AND_DELETE_ALARM:
                        int deleteAlarmId = intent.getIntExtra(ActiveAlarmNotifier.ALARM_ID_EXTRA, Alarm.AlarmBuilder.NO_ALARM_ID);
                        if (Alarm.AlarmBuilder.NO_ALARM_ID == deleteAlarmId) {
                            log.logThrowable(new IllegalStateException("Trying to stop alarm with a NO ALARM ID"));
                        } else {
                            Alarm alarm = alarmsTable.getAlarm(deleteAlarmId);
                            if (alarm != null) {
                                // The alarm is cancelled first, then deleted; the deleted
                                // broadcast goes out only if the deleter reports success.
                                cancelAlarm(alarm);
                                sendAlarmDeletedBroadcast(alarm);
                            }
                        }
                        break;
                    case STOP_AND_DELETE_ALL_ALARMS:
                        // Every active alarm is cancelled before the stored alarms are deleted.
                        cancelAllAlarms();
                        sendAllDeletedBroadcast();
                        break;
                    case GPS_SIGNAL_LOST:
                    case REACHED_DESTINATION:
                        break;
                    default:
                        log.logThrowable(new UnsupportedOperationException("Do not know how to handle action: " + action.getAction()));
                        break;
                }
            }
        }

        /**
         * Broadcasts "LASVDAAB2" only when deleteAll returns true. An exception is logged and no
         * broadcast is sent.
         */
        private void sendAllDeletedBroadcast() {
            try {
                if (alarmDeleter.deleteAll()) {
                    sendBroadcast(new Intent("LASVDAAB2"));
                }
            } catch (Exception e) {
                log.logThrowable(e);
            }

        }

        /**
         * Broadcasts "LASVDAAB" with the alarm's id and title only when the deletion succeeds. An
         * exception is logged and no broadcast is sent.
         */
        private void sendAlarmDeletedBroadcast(Alarm alarm) {
            try {
                if (alarmDeleter.deleteAlarm(alarm)) {
                    sendBroadcast(new Intent("LASVDAAB")
                            .putExtra("LASVAID", alarm.getAlarmId())
                            .putExtra("LASVAN", alarm.getTitle()));
                }
            } catch (Exception e) {
                log.logThrowable(e);
            }
        }
    }

    /**
     * onQueueEmpty gives stopResources the retry it skipped while alerts were still active.
     */
    private final AlertController.Listener alertListener = new AlertController.Listener() {

        @Override
        public void onAlertAlarmStopped(Alarm alarm) {
        }

        @Override
        public void onQueueEmpty() {
            stopResources();
        }
    };

    /**
     * Holds one signal status, NO_SIGNAL at first. One instance is shared through the application,
     * and getStatus and setStatus log each access.
     */
    public static class GpsSignalState {

        private static final Logger log = new Logger(GpsSignalState.class);

        /**
         * Each status pairs an icon for API 21 and later with an older one. NO_SIGNAL and both
         * DISABLED states share the same drawables.
         */
        public enum GpsSignalStatus {

            GOOD(R.drawable.ic_gps_signal_good, R.drawable.gps_signal_good),
            OK(R.drawable.ic_gps_signal_ok, R.drawable.gps_signal_ok),
            BAD(R.drawable.ic_gps_signal_bad, R.drawable.gps_signal_bad),
            NO_SIGNAL(R.drawable.ic_gps_signal_no_signal, R.drawable.gps_signal_no_signal),
            DISABLED(R.drawable.ic_gps_signal_no_signal, R.drawable.gps_signal_no_signal),
            DISABLED_NEED_HIGH_ACCURACY_MODE(R.drawable.ic_gps_signal_no_signal, R.drawable.gps_signal_no_signal);

            private final int modernIconRes;
            private final int legacyIconRes;

            GpsSignalStatus(int modernIconRes, int legacyIconRes) {
                this.modernIconRes = modernIconRes;
                this.legacyIconRes = legacyIconRes;
            }

            /**
             * Chooses by the running SDK level, so one status shows different drawables on old and
             * new devices.
             */
            public int getIcon() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return modernIconRes;
                }
                return legacyIconRes;
            }

        }

        private GpsSignalStatus status = GpsSignalStatus.NO_SIGNAL;

        GpsSignalStatus getStatus() {
            log.logInfo("returning status");
            return status;
        }

        void setStatus(GpsSignalStatus status) {
            log.logInfo("setting to status: " + status);
            this.status = status;
        }

    }

}
