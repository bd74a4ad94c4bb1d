/*
 * Presents alarms one at a time. showAlert appends an alarm to a queue and starts it only when
 * nothing is alerting. startNextAlarm shows an overlay dialog for the head of the queue, plays
 * audio and vibrates as the alarm's alert types ask, and keeps the CPU awake with a partial wake
 * lock. The dialog button, the dialog timeout and each early exit all end the alarm through stop.
 * For the current alarm, stop tears down output and either starts the next queued alarm or clears
 * state, tells the listener and releases the wake lock.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers;

import android.content.Context;
import android.os.PowerManager;
import android.os.Vibrator;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.maptype.MapTypeController;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.ringtone.AlarmMediaPlayer;
import com.jalleria.alarm_me.activities.alarmactivity.notifications.ErrorNotifier;
import com.jalleria.alarm_me.model.Duration2;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.svc.alarming_dialog.AlarmingDialog;
import com.jalleria.alarm_me.util.AppConstants;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.PendingIntentFactory;
import com.jalleria.alarm_me.util.PermissionHelper;
import com.jalleria.alarm_me.permission.media.MediaValidator;
import com.jalleria.alarm_me.permission.required.PermissionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class AlertController {
    private final Logger logger = new Logger(AlertController.class);
    private final Context context;
    private final ErrorNotifier notifier;
    private final MapTypeController mapTypeController;
    private final AlarmingDialog alarmingDialog;
    private final Vibrator vibrator;
    private final Listener listener;

    /**
     * Holds queued alarms in arrival order. The alarm being shown stays at index 0 until stop
     * removes it, so the list is never empty while an alarm is current.
     */
    private final List<Alarm> alarmQueue = new ArrayList<>();
    /**
     * Null when nothing is alerting; showAlert starts a new alert only in that case.
     */
    private Alarm currentAlarm;
    /**
     * Created on the first audio alarm and reused for later ones.
     */
    private AlarmMediaPlayer mediaPlayer;
    private PowerManager powerManager;
    /**
     * A single wake lock, created lazily and released only once the queue has drained.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Android vibration pattern of alternating off and on times in ms: no delay, 400 on, 200 off,
     * 1000 on, 200 off.
     */
    private long[] vibratePattern = {0L, 400L, 200L, 1000L, 200L};

    private final PermissionChecker permissionChecker;
    private final MediaValidator mediaValidator;


    AlertController(Context context,
                 ErrorNotifier notifier,
                 MapTypeController mapTypeController,
                 AlarmingDialog alarmingDialog,
                 Vibrator vibrator,
                 Listener listener) {
        this.context = context;
        this.notifier = notifier;
        this.mapTypeController = mapTypeController;
        this.alarmingDialog = alarmingDialog;
        this.vibrator = vibrator;
        this.listener = listener;

        this.permissionChecker = new PermissionChecker(context);
        this.mediaValidator = new MediaValidator(context);
    }

    /**
     * If another alarm is already alerting, this one waits in the queue until stop reaches it.
     */
    void showAlert(Alarm alarm) {
        alarmQueue.add(alarm);
        if (currentAlarm == null)
            startNextAlarm();
    }

    /**
     * Gets the power service and the wake lock on first use, then acquires the lock with no
     * timeout. Wake locks are reference counted by default, so the isHeld check keeps a single
     * hold, and the one release in stop is enough.
     */
    private void acquireWakeLock() {
        if (powerManager == null)
            powerManager = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);

        if (wakeLock == null)
            wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "Alarm-Me:wakelock alarmHereService");

        if (!wakeLock.isHeld()) {
            logger.logCrash("cpu lock not held, holding now!");
            wakeLock.acquire();

        } else logger.logCrash(" cpu lock already held!");
    }

    /**
     * Needs a non-empty queue and reads the head without removing it. Its early exits call stop,
     * which dequeues the alarm and can start the next one, so this method can run again
     * recursively.
     */
    private void startNextAlarm() {
        final Alarm alarm = alarmQueue.get(0);
        currentAlarm = alarm;

        logger.logCrash("HANDLING ALARMING STATE");
        // When a text message is the only alert type, no dialog, sound or vibration is produced
        // here. The alarm is stopped at once, so the listener is told and the queue moves on.
        if (alarm.getAlertTypes().contains(AlertType.TEXT_MESSAGE) && alarm.getAlertTypes().size() == 1) {
            logger.logPlain(" NON NOTIFICATION TYPE! -- no need to show alert dialog and stop alarm right away --must send text though");
            stop(alarm);
            return;
        }

        // Without permission to draw over other apps the dialog cannot appear. A notification
        // whose content intent carries this alarm's id stands in, and the alarm is stopped.
        if (!PermissionHelper.canDrawOverlays(context)) {
            logger.logCrash("Could not show location reached dialog since no SystemAlarm permissions");
            logger.logCrash("Showing a small notification instead to notify user");
            notifier.showError(new ErrorNotifier.ErrorNotificationBuilder()
                    .setHeader(context.getString(R.string.failed_to_show_locationreached_dialog))
                    .setMessage(context.getString(R.string.missing_overlay_permissions))
                    .setIcon(R.drawable.warning_icon)
                    .setContentIntent(PendingIntentFactory.alarmActionIntent(context, alarm.getAlarmId()))
                    .setId(2316));
            stop(alarm);
            return;
        }

        // Taken only after the early exits, which never acquire it themselves.
        acquireWakeLock();

        AlarmingDialog.Options dialogOptions = new AlarmingDialog.Options()
                .setDialogTitle(context.getString(R.string.dynamic_alarming_message, alarm.getTitle()))
                .setDescription(alarm.getNote())
                .setPrimaryLabelResId(R.string.stop_alarm)
                .setIconResId(R.drawable.ic_destireached)
                .setPrimaryAction(new AlarmingDialog.Options.ResultCallback() {
                    @Override
                    public void onResult(AlarmingDialog.Options.Result result) {
                        stop(alarm);
                    }
                });

        // Audio problems do not abort the alert. A missing storage permission, a failed media
        // check or a playback exception each only add a warning to the dialog, and vibration and
        // the dialog still follow.
        if (AlertType.usesAudioOutput(alarm.getAlertTypes())) {
            Set<String> missingStoragePermissions = permissionChecker.getStoragePermissions(alarm.getAlertTypes());
            if (missingStoragePermissions.isEmpty()) {
                Set<String> mediaStateValidationError = mediaValidator.validate(alarm.getAlert());
                if (mediaStateValidationError.isEmpty()) {
                    try {
                        // Failures inside setUp are logged in setupMediaPlayer and do not reach
                        // this catch.
                        setupMediaPlayer(alarm);
                        mediaPlayer.startAlarm(mapTypeController.getUserPreferences().loadMediaFade());
                    } catch (Exception e) {
                        dialogOptions.setWarningMessage(context.getString(R.string.media_is_corrupt_cannot_play));
                        logger.logThrowable(e);
                    }
                } else
                    dialogOptions.setWarningMessage(context.getString(R.string.media_is_corrupt_cannot_play));

            } else
                dialogOptions.setWarningMessage(context.getString(R.string.couldn_t_play_ringtone_missing_permission));

        }
        // With repeat index 0 the pattern loops until stop cancels the vibrator.
        if (alarm.getAlertTypes().contains(AlertType.VIBRATE)) {
            vibrator.vibrate(vibratePattern, 0);
        }

        // Starts from the app default and keeps it if reading the user's alert timeouts throws.
        Duration2 timeout = AppConstants.DEFAULT_ALERT_TIMEOUTS.getLocationTimeoutDuration();
        try {
            timeout = mapTypeController.getUserSettings().getAlertTimeouts().getLocationTimeoutDuration();
        } catch (Exception e) {
            logger.logThrowable(e);
        }

        // When the dialog times out, a notification names the alarm and the alarm is stopped as if
        // it had been dismissed.
        alarmingDialog.show(dialogOptions, AlarmingDialog.AlarmType.LOCATION_REACHED, timeout, new Runnable() {
            @Override
            public void run() {
                notifier.showError(new ErrorNotifier.ErrorNotificationBuilder()
                        .setHeader(context.getString(R.string.destination_alarm_alert_timed_out))
                        .setMessage(context.getString(R.string.alarm_variable, alarm.getTitle()))
                        .setId(2321)
                        .setIcon(R.drawable.scheduled_alarm_icon_lite));
                stop(alarm);
            }
        });
    }

    /**
     * Accepts any queued alarm. One that is not current is only dequeued, and the current alert
     * keeps running.
     */
    void stop(Alarm alarm) {
        logger.logCrash("Stopping Current active alarm! - " + alarm.getAlarmId());
        alarmQueue.remove(alarm);

        if (!alarm.equals(currentAlarm)) {
            return;
        }

        if (alarmingDialog != null)
            alarmingDialog.hide();

        if (vibrator != null) {
            logger.logInfo("Turning off vibration");
            vibrator.cancel();
        }

        // the media player is only created once audio playback was actually set up
        if (currentAlarm != null && mediaPlayer != null && AlertType.usesAudioOutput(currentAlarm.getAlertTypes())) {
            mediaPlayer.fullStop(mapTypeController.getUserPreferences().loadMediaFade());
        }

        // Called before the next alarm starts, so the listener sees stops in order.
        listener.onAlertAlarmStopped(alarm);

        // The wake lock stays held here, and startNextAlarm replaces currentAlarm with the new
        // head.
        if (!alarmQueue.isEmpty()) {
            logger.logCrash("Cannot stop alarm alert service as alarm queue is not empty");
            logger.logCrash("alerting next alarm in queue");
            startNextAlarm();
            return;
        }

        // Cleared before onQueueEmpty, so the listener already sees no active alert.
        currentAlarm = null;
        listener.onQueueEmpty();

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            logger.logInfo("Lock held...releasing");
        }

        logger.logCrash(" active alarm stop! - " + alarm.getAlarmId());
    }

    /**
     * Returns null when idle.
     */
    public Alarm getActiveAlert() {
        return currentAlarm;
    }

    /**
     * Creates the player on first use with an error listener that only logs. It then loads the
     * alarm's audio stream, ringtone and volume; a setUp failure is logged and swallowed.
     */
    private void setupMediaPlayer(Alarm alarm) {
        logger.logCrash("Current alarm will need to use media player...setting up");
        if (mediaPlayer == null) {
            mediaPlayer = new AlarmMediaPlayer(context, new AlarmMediaPlayer.ErrorListener() {
                @Override
                public void onError(AlarmMediaPlayer.ErrorListener.ErrorType errorType,
                                    Exception e) {
                    // ON_PLAY and SETUP need no extra handling, while any other type is logged as
                    // unsupported. The attached exception is logged in every case when present.
                    switch (errorType) {
                        case ON_PLAY:
                        case SETUP:
                            break;
                        default:
                            logger.logThrowable(new UnsupportedOperationException("Do not know how to handle Error type: " + errorType));
                            break;
                    }
                    if (e != null) {
                        logger.logThrowable(e);
                    }
                }
            });
        }

        try {
            mediaPlayer.setUp(
                    AlertType.findAudioStream(alarm.getAlertTypes()),
                    alarm.getAlert().getRingtone(),
                    alarm.getAlert().getVolume().getVolume());

        } catch (Exception e) {
            logger.logException(e);
            logger.logThrowable(e);
        }
    }

    /**
     * onAlertAlarmStopped fires for each current alarm that is stopped, and onQueueEmpty fires
     * after the last queued one stops.
     */
    interface Listener {
        void onQueueEmpty();

        void onAlertAlarmStopped(Alarm alarm);
    }

}
