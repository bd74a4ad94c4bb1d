/*
 * Runs as a foreground service that handles each scheduled-alarm trigger intent. For each one it
 * looks up the alarm, re-arms its weekly repeat, and then either activates the alarm directly or
 * shows an overlay dialog with sound and vibration. No intent is handled until the billing service
 * is both bound and has its inventory loaded, so onStartCommand parks early intents in a FIFO
 * queue that the binding callbacks later drain. Triggers that arrive while a scheduled-alarm
 * dialog is visible also wait in that queue, so only one such dialog is up at a time. Most exit
 * paths (dialog buttons, timeout, lookup errors, activation results) end in stopServiceIfIdle. It
 * hands the next queued intent to handleScheduledAlarm, and only when nothing is queued and no
 * scheduled dialog is showing does it stop the service and unbind billing.
 */
package com.jalleria.alarm_me.svc;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.ManualActivateAlarmAndPermissionHandlerActivity;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.ringtone.AlarmMediaPlayer;
import com.jalleria.alarm_me.activities.alarmactivity.notifications.ErrorNotifier;
import com.jalleria.alarm_me.activities.alarmactivity.notifications.ErrorNotifier.ErrorNotificationBuilder;
import com.jalleria.alarm_me.activities.alarmactivity.ui.notifications.channel.ChannelType;
import com.jalleria.alarm_me.activities.subscription.billing.BillingService;
import com.jalleria.alarm_me.database.ActiveAlarmTable;
import com.jalleria.alarm_me.database.AlarmScheduleTable;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.database.UserPreferenceTable;
import com.jalleria.alarm_me.model.MediaFade;
import com.jalleria.alarm_me.model.Duration2;
import com.jalleria.alarm_me.model.Frequency;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.svc.alarming_dialog.AlarmingDialog;
import com.jalleria.alarm_me.svc.alarming_dialog.AlarmingDialog.Options;
import com.jalleria.alarm_me.svc.alarming_dialog.AlarmingDialog.Options.Result;
import com.jalleria.alarm_me.svc.alarming_dialog.AlarmingDialog.Options.ResultCallback;
import com.jalleria.alarm_me.util.AppConstants;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.NetworkUtils;
import com.jalleria.alarm_me.util.PendingIntentFactory;
import com.jalleria.alarm_me.util.PermissionHelper;
import com.jalleria.alarm_me.alarm.control.AlarmActivator;
import com.jalleria.alarm_me.alarm.control.AlarmActivator.ActivationListener;
import com.jalleria.alarm_me.alarm.control.AlarmActivator.SubscriptionTier;
import com.jalleria.alarm_me.debug.DebugToaster;
import com.jalleria.alarm_me.permission.media.MediaValidator;
import com.jalleria.alarm_me.permission.required.PermissionChecker;
import com.jalleria.alarm_me.permission.required.RequiredPermission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ScheduledAlarmSvc extends Service {
	
	private static final Logger log = new Logger( ScheduledAlarmSvc.class );
	
	/**
	 * alarmDatabase resolves alarms by id. scheduleStore is the schedule table taken from it, and
	 * weeklyScheduler re-arms repeating weekdays through the same database.
	 */
	private AlarmsTable alarmDatabase;
	private AlarmScheduleTable scheduleStore;
	private AlarmScheduler weeklyScheduler;
	
	/**
	 * GPS prompts go through gpsDialogManager, while every isShowing check in this class queries
	 * primaryDialogManager only, so a GPS prompt never holds back the queue.
	 */
	private AlarmingDialog primaryDialogManager;
	private AlarmingDialog gpsDialogManager;
	
	private ActiveAlarmTable activeAlarmTable;
	private UserPreferenceTable userPreferences;
	
	//plays music right here
	private AlarmMediaPlayer ringtonePlayer;
	
	/**
	 * Both flags must be true before handleScheduledAlarm may run. isBillingBound follows the
	 * connection state. isBillingLoaded turns true once the billing inventory is known.
	 */
	private BillingService billingService;
	private boolean isBillingBound = false;
	private boolean isBillingLoaded = false;
	
	private AlarmActivator alarmActivator;
	private PermissionChecker permissionChecker;
	private MediaValidator mediaValidator;
	
	private ErrorNotifier errorNotifier;
	
	private Vibrator vibrator;
	
	/**
	 * Trigger intents waiting for billing to be ready or for the visible scheduled dialog to
	 * close; they are appended at the end and taken from index 0.
	 */
	private List<Intent> pendingAlarmIntents = new ArrayList<>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// One helper is shared by the alarm, active-alarm and preference tables.
		AlarmsDbHelper dbHelper = new AlarmsDbHelper(this);
		alarmDatabase = new AlarmsTable(dbHelper);
		scheduleStore = alarmDatabase.getSchedules();
		weeklyScheduler  = new AlarmScheduler(alarmDatabase);
		
		primaryDialogManager = new AlarmingDialog(this);
		gpsDialogManager = new AlarmingDialog(this);
		
		activeAlarmTable = new ActiveAlarmTable(dbHelper);
		userPreferences = new UserPreferenceTable(dbHelper);
		
		ringtonePlayer = new AlarmMediaPlayer(this, new AlarmMediaPlayer.ErrorListener() {
            @Override
            public void onError(AlarmMediaPlayer.ErrorListener.ErrorType errorType, Exception e) {
                log.logCrash("Media error type: " + errorType);
                if( e != null ) {
                    log.logThrowable(e);
                }
            }
        });
		permissionChecker = new PermissionChecker(this);
		mediaValidator = new MediaValidator(this);
		// alarmListener is a field initialised at construction, so it is already non-null here
		// even though it is declared at the bottom of the class.
		alarmActivator = new AlarmActivator(permissionChecker, mediaValidator, activeAlarmTable, alarmListener);
		
		vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		errorNotifier = new ErrorNotifier(this);
		// Binding completes asynchronously in billingConnection, so the first onStartCommand
		// usually finds the flags false and queues its intent.
		bindBillingService();
	}

	private void bindBillingService() {
		//guard against rebinding
		if( !this.isBillingBound ) {
			log.logCrash("BINDING WITH BS");
			Intent intent = new Intent(this, BillingService.class);
			// BIND_AUTO_CREATE makes the system create BillingService if it is not already
			// running.
			bindService(intent, this.billingConnection, BIND_AUTO_CREATE);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log.logCrash("Service started for scheduled alarm");
		
		// Runs on every start, before any branching, so the service is in the foreground even when
		// the intent is only queued.
		startForegroundNotification();
		
		try {
            // Three outcomes: queue behind a visible scheduled dialog, handle now when billing is
            // ready, or queue until the billing callbacks call tryHandleNextAlarm.
            if( this.primaryDialogManager.isShowing(AlarmingDialog.AlarmType.SCHEDULED_ALARM) ) {
                log.logCrash("There's another notification being shown..adding this new notification to the wait queue");
                this.pendingAlarmIntents.add(intent);

            } else {
                log.logCrash("There's nothing in the wait queue..attempting to handle alarm schedule on start");
                if( this.isBillingBound && this.isBillingLoaded ) {
                    log.logCrash("Binded with both required services...");
                    handleScheduledAlarm(intent);

                } else {
                    log.logCrash("Not binded with the required services...adding this alarm schedule" +
                            "to the wait queue...");

                    // Skips an intent that is already in the queue.
                    if( !this.pendingAlarmIntents.contains(intent) ) {
                        this.pendingAlarmIntents.add(intent);

                    }
                }
            }

        } catch (RemoteException e) {
		    // After a RemoteException the service still tries to move on to the next queued
		    // intent, or to stop.
		    log.logThrowable(e);

		    try {
		        stopServiceIfIdle();

		    } catch (RemoteException e1) {
		        log.logThrowable(e1);
		    }
        }

		// START_REDELIVER_INTENT makes the system restart the service and redeliver the last
		// intent if the process is killed before the start is finished.
		return START_REDELIVER_INTENT;
	}
	
	private void startForegroundNotification() {
		Notification notification = new NotificationCompat.Builder(this, ChannelType.Scheduled.getId())
		.setSmallIcon(R.drawable.alarm_me_main_notification_colored_icon)
		.setContentTitle(getString(R.string.scheduled_alarm_notification_title))
		.setContentText(null)
		.setPriority(NotificationCompat.PRIORITY_MIN)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setAutoCancel(true)
		.build();
				
		// The fixed id means each start updates the same foreground notification rather than
		// posting another one.
		startForeground( 2323, notification );
	}

    /**
     * Called from the billing callbacks once binding or the inventory query finishes. After its
     * three gates it relies on stopServiceIfIdle to dequeue. Example: two intents queued before
     * binding; onResult handles the first, and if that shows a dialog the second waits until that
     * dialog's button or timeout calls stopServiceIfIdle again.
     */
    private void tryHandleNextAlarm() throws RemoteException {
        log.logCrash("Attempting to handle next alarm schedule intents");

        //there is a dialog being shown
        if( this.primaryDialogManager.isShowing(AlarmingDialog.AlarmType.SCHEDULED_ALARM))  {
            log.logCrash("There's currently a scheduled alarm being shown to the user...respecting that first");
            return;
        }

        if( !this.isBillingBound ) {
            log.logCrash("Cannot handle queued alarm schedule yet since not binded with required" +
                    "service...");
            return;
        }

        if( !this.isBillingLoaded ) {
            log.logCrash("Cannot handle queued alarm schedule yet since BS has not finished with query...");
            return;
        }

        //we should try handling the pending alarm intents if possible
        this.stopServiceIfIdle();
    }

	//handles the intent of the first element from the waiting queue
	private boolean handleNextQueuedAlarm() throws RemoteException {
		// The return value tells stopServiceIfIdle whether an intent was taken, and so whether the
		// service must stay alive.
		if( this.pendingAlarmIntents.isEmpty() ) {
			log.logCrash("There's no alarm schedule in the waiting queue");
			return false;
		}

		log.logCrash("There is currently a waiting queue for scheduled alarms");
		log.logCrash("Handling next queued alarm...(size of queue: " + this.pendingAlarmIntents.size() + ")");

		Intent intent = this.pendingAlarmIntents.get(0);
		// The intent is removed before it is handled. Nested stopServiceIfIdle calls made inside
		// handleScheduledAlarm therefore see the next element, not this one again.
		this.pendingAlarmIntents.remove(0);
		handleScheduledAlarm(intent);

		return true;
	}
	
	/**
	 * Throws IllegalStateException unless billing is bound and loaded. Each early return for a bad
	 * id, an unknown alarm or a missing schedule calls stopServiceIfIdle, which moves on to the
	 * next queued intent, recursing until the queue is empty.
	 */
	private void handleScheduledAlarm( Intent intent ) throws RemoteException {
		if( !this.isBillingBound ) {
			throw new IllegalStateException("Cannot handle alarming scheduled is not binded with BS");
		}
		
		if( !isBillingLoaded ) {
			throw new IllegalStateException("Billing service not finished querying yet..");
		}
		
		log.logCrash("Handling Scheduled alarm...");
		
		int alarmId = intent.getIntExtra("SSAR_AID", Alarm.AlarmBuilder.NO_ALARM_ID);
		
		if( alarmId == Alarm.AlarmBuilder.NO_ALARM_ID) {
			log.logThrowable( new IllegalStateException("scheduled alarm id passed is invalid!"));
			stopServiceIfIdle();
			return;
		}
		
		Alarm alarm = alarmDatabase.getAlarm(alarmId);
		
		if( alarm == null ) {
			log.logThrowable( new IllegalStateException("Could not find alarm with id: " + alarmId));
			stopServiceIfIdle();
			return;
		}
		
		if( alarm.getSchedule() == null ) {
			log.logThrowable( new IllegalStateException("Scheduled alarm does not have a scheduled alarm!"));
			stopServiceIfIdle();
			return;
		}
		
		boolean isAlarmStrategyRepeat = intent.getBooleanExtra("ISASTR", false);
		
		// The repeat is re-armed before the active check, so a repeating weekday keeps its
		// next-week trigger even when this occurrence is skipped because the alarm is already
		// active.
		if( isAlarmStrategyRepeat ) {
			String alarmRepeatStrategyfrequencyTag = intent.getStringExtra("SAFT");
			// Enum.valueOf throws IllegalArgumentException when the extra names no Weekday
			// constant, and NullPointerException when the extra is absent.
			AlarmSettings.Weekday frequencyWeek = AlarmSettings.Weekday.valueOf(alarmRepeatStrategyfrequencyTag);
			
			scheduleNextWeekFrequency(alarmId, frequencyWeek);
		}
		
		// An already active alarm gets only a toast. A subscribed user whose schedule has
		// isVibrate() true gets direct activation with no dialog. Everyone else gets the dialog.
		if( activeAlarmTable.isActive(alarmId) ) {
			log.logCrash("No need to show scheduled alarm, already being used.");
			
			Toast.makeText(this, getString(R.string.scheduled_alarm_already_being_used_variable, alarm.getTitle()), Toast.LENGTH_LONG).show();
			stopServiceIfIdle();
			
		} else if( alarm.getSchedule().isVibrate() && this.billingService.isSubscribed() ) {
			// If this RemoteException is caught, the user sees a toast and stopServiceIfIdle is
			// not called from this branch.
			try {
				useAlarmForPremiumUser(alarm);
				
			} catch (RemoteException e) {
				log.logCrash("Something went wrong trying to set up user's scheduled alarm!");
				log.logThrowable( e );
				Toast.makeText(this, "Something went wrong trying to use alarm", Toast.LENGTH_SHORT).show();
			}
			
		} else {
			showScheduledAlarmDialog(alarm);
		}
		
		// This extra defaults to 0 and is used only in the log lines below.
		int uniqueId = intent.getIntExtra("SAUID", 0);
		
		log.logInfo("--------------------------------------------");
		log.logInfo("UniqueId: " + uniqueId + "(alarmId: " + alarmId + ") isRepeating? " + isAlarmStrategyRepeat );
		log.logInfo("Finished handling triggered scheduled alarm");
		log.logInfo("--------------------------------------------");
	}
	
	/**
	 * Re-arms only the first frequency whose weekday equals repeatWeekday. If scheduleRepeat
	 * throws, the loop breaks with found still false, so both "no matching weekday" and
	 * "scheduling failed" log the same error.
	 */
	private void scheduleNextWeekFrequency(int alarmId, AlarmSettings.Weekday repeatWeekday) {
		//current frequency's schedule
		Iterable<Frequency> frequencies = scheduleStore.getSchedule(alarmId).getFrequencies();
		
		//current frequency to be scheduled
		boolean found = false;
		for( Frequency f:frequencies ) {
			if( f.getValue().equals(repeatWeekday)) {
				
				try {
					weeklyScheduler.scheduleRepeat(alarmId, f);
					found = true;
					break;
					
				} catch (Exception e) {
					log.logCrash("Something went wrong trying to schedule next weeks frequency!!");
					log.logThrowable( e );
					break;
				}
			}
		}
		
		if( !found ) {
			log.logThrowable( new IllegalStateException("Was not able to set up next week's scheduled alarm!!!") );
			
		} else {
			log.logCrash("Successfully set up next week alarm for FQ");
		}
	}
	
	private void showScheduledAlarmDialog(Alarm alarm) {
		log.logCrash( "Showing scheduled alarming dialog for alarm: " + alarm.getAlarmId() );
		
		// The overlay check comes before buildAlarmDialog because building the dialog starts the
		// ringtone; this way no sound plays when the dialog cannot appear.
		if( !checkOverlayPermission(alarm) ) {
			try {
				stopServiceIfIdle();
				
			} catch (RemoteException e) {
				log.logThrowable( e );
			}
			return;
		}
		
		Options scheduledAlarmDialog = buildAlarmDialog(alarm);
		Set<RequiredPermission> missingPermissions = this.alarmActivator.getRequirements(alarm);
		
		// Primary button precedence: missing permissions first, then a non-subscribed user gets
		// manual activation, and only a subscribed user with every permission gets Use.
		if( !missingPermissions.isEmpty() ) {
			showTogglePermissionsDialog(scheduledAlarmDialog, alarm.getAlarmId(), missingPermissions);
			
		} else if ( !this.billingService.isSubscribed() ) {
			showManualActivateDialog(scheduledAlarmDialog, alarm.getAlarmId());
			
		} else {
			addUseButton( scheduledAlarmDialog, alarm );
		}
		
		showAlarmDialogWithTimeout(alarm, scheduledAlarmDialog);
	}

	private void showAlarmDialogWithTimeout(final Alarm alarm, Options scheduledAlarmDialog) {
		// Repeat index 0 loops vibratePattern until vibrator.cancel(), which every dialog callback
		// and the timeout runnable call first.
		if( alarm.getSchedule().getOutputs().contains(AlertType.VIBRATE) ) {
			vibrator.vibrate(vibratePattern, 0);
		}

		Duration2 timeout = AppConstants.DEFAULT_ALERT_TIMEOUTS.getScheduledTimeoutDuration();

		try {
			// The preference is in seconds, so 30 becomes a 30 SEC duration. Any exception while
			// reading it keeps the default from AppConstants.
			timeout = new Duration2((long) this.userPreferences.getScheduledAlarmTimeout(), Duration2.TimeUnit.SEC);

		} catch (Exception e) {
			log.logThrowable(e);
		}

		this.primaryDialogManager.show(scheduledAlarmDialog, AlarmingDialog.AlarmType.SCHEDULED_ALARM, timeout, new Runnable() {

			@Override
			public void run() {
				// Runs only when the dialog was not answered within the timeout. It silences
				// vibration and ringtone, tries to move on, then posts a missed-alarm
				// notification; every missed alarm uses the fixed id 2319.
				vibrator.cancel();
				ringtonePlayer.reset();

				try {
					ScheduledAlarmSvc.this.stopServiceIfIdle();

				} catch (RemoteException e) {
					log.logThrowable( e );
				}

				//the alarm was missed, show that to user
				errorNotifier.showError(new ErrorNotifier.ErrorNotificationBuilder()
						.setHeader(ScheduledAlarmSvc.this.getString(R.string.missed_scheduled_alarm))
						.setMessage(ScheduledAlarmSvc.this.getString(R.string.alarm_variable, alarm.getTitle()))
						.setContentIntent(PendingIntentFactory.alarmIntent(ScheduledAlarmSvc.this, alarm.getAlarmId()))
						.setId(2319)
						.setIcon(R.drawable.scheduled_alarm_icon_lite));
			}
		});
	}

	/**
	 * Besides building the options, this starts the ringtone when the schedule outputs to the
	 * speaker, so callers must show the dialog afterwards. The secondary (cancel) action silences
	 * everything and tries to stop.
	 */
	private AlarmingDialog.Options buildAlarmDialog(Alarm alarm) {
		Options alarmDialog = new Options()
			.setDialogTitle( getString(R.string.variable_scheduled_reminder_for_alarm, alarm.getTitle()))
			.setSecondaryLabelResId( R.string.cancel_normal)
			.setIconResId( R.drawable.scheduled_alarm_icon )
			.setLabel( alarm.getSchedule().getLabel() )
			.setSecondaryAction(new Options.ResultCallback() {
				@Override
				public void onResult(Options.Result result) {
					vibrator.cancel();
					ringtonePlayer.reset();
					
					try {
						ScheduledAlarmSvc.this.stopServiceIfIdle();
						
					} catch (RemoteException e) {
						log.logThrowable( e );
					}
				}
			}).setDualAction( true );
		
		if( alarm.getSchedule().getOutputs().contains(AlertType.SPEAKER) ) {
			if( hasStoragePermissions(alarm.getSchedule()) ) {
				// validate returns the problems it finds with the sound; an empty result means the
				// media can be played.
				if( this.mediaValidator.validate(alarm.getSchedule().getSound()).isEmpty() ) {
					// Reset clears any previous playback before the player is configured with the
					// sound's stream type, ringtone and volume.
					ringtonePlayer.reset();
					
					ringtonePlayer.setUp(alarm.getSchedule().getSound().getVolume().getStreamType(), 
							alarm.getSchedule().getSound().getRingtone(), 
							alarm.getSchedule().getSound().getVolume().getVolume());
					
					MediaFade mediaFade = userPreferences.loadMediaFade();
					ringtonePlayer.startAlarm(mediaFade);
					
				} else {
					// When the sound cannot play, the dialog still shows but carries a warning
					// instead of sound.
					alarmDialog.setWarningMessage( getString(R.string.media_is_corrupt_cannot_play));
				}
				
			} else {
				alarmDialog.setWarningMessage( getString(R.string.couldn_t_play_ringtone_missing_permission));
			}
		}
		
		return alarmDialog;
	}
	
	private void showManualActivateDialog(Options scheduledAlarmDialog, int alarmId) {
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// The lock state is handed to the dialog options so the dialog can take it into account.
		boolean isLocked = km.inKeyguardRestrictedInputMode();
        log.logCrash("isPhoneLocked?" + isLocked);

		scheduledAlarmDialog
			.setPrimaryLabelResId(R.string.active_manually)
			.setPhoneLocked( isLocked )
			.setPrimaryAction(new Options.ResultCallback() {
				@Override
				public void onResult(Options.Result result) {
					vibrator.cancel();
					ringtonePlayer.reset();
					
					// Opens the manual activation activity with this alarm's id as an extra, then
					// tries to move on to the next alarm.
					startActivity( createManualActivateIntent(alarmId) );
					
					try {
						stopServiceIfIdle();
						
					} catch (RemoteException e) {
						log.logThrowable( e );
					}
				}
			});
	}
	
	private boolean checkOverlayPermission( Alarm alarm ) {
		if( !PermissionHelper.canDrawOverlays(this) ) {
			log.logCrash("Could not show scheduled alarming dialog since no SystemAlarm permissions");
			log.logCrash("Showing a small notification instead to notify user");
			
			//let's notify the user with a small notification so she can at least know that his alarming
			//dialog could not be shown
			errorNotifier.showError(new ErrorNotifier.ErrorNotificationBuilder()
					.setHeader(getString(R.string.failed_to_show_scheduled_alarm_dialog))
					.setMessage(
							getString(R.string.missing_overlay_permissions)
					)
					.setIcon(R.drawable.warning_icon)
					.setContentIntent(PendingIntentFactory.alarmIntent(this, alarm.getAlarmId()))
					.setId(alarm.getAlarmId()));
			return false;
			
		} else {
			return true;
		}
	}
	
	private Intent createManualActivateIntent(int alarmId) {
		// An invalid id is only logged; the intent is still built with NO_ALARM_ID.
		if( alarmId == Alarm.AlarmBuilder.NO_ALARM_ID ) {
			log.logThrowable( new IllegalStateException("passed a invalid alarm id!"));
		}
		
		return ManualActivateAlarmAndPermissionHandlerActivity.createIntent(this)
				.putExtra("PSIXAID", alarmId);
	}

	/**
	 * The Use button runs the same activation path as the direct premium branch in
	 * handleScheduledAlarm, after first silencing vibration and ringtone.
	 */
	private void addUseButton(Options scheduledAlarmDialog, Alarm alarm) {
		//this user is a premium user and wants to activate this alarm automatically
		scheduledAlarmDialog
		.setPrimaryLabelResId(R.string.use)
		.setPrimaryAction( new Options.ResultCallback() {

			@Override
			public void onResult(Options.Result result) {
				vibrator.cancel();
				ringtonePlayer.reset();
				
				try {
					useAlarmForPremiumUser(alarm);
					
				} catch (RemoteException e) {
					log.logCrash("Something went wrong trying to set up user's scheduled alarm!");
					log.logThrowable( e );
					Toast.makeText(ScheduledAlarmSvc.this, "Something went wrong trying to use alarm", Toast.LENGTH_SHORT).show();
				}
			}
		}) ;
	}

	/**
	 * Same flow as the manual activation button, plus a details line that lists the missing
	 * permissions.
	 */
	private void showTogglePermissionsDialog(Options scheduledAlarmDialog, 
			final int alarmId,
			Set<RequiredPermission> missingPermissions ) {
		
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		boolean isLocked = km.inKeyguardRestrictedInputMode();

        log.logCrash("isPhoneLocked?" + isLocked);
		
		scheduledAlarmDialog
			.setPrimaryLabelResId(R.string.toggle_permissions)
			.setPhoneLocked( isLocked )
			.setPrimaryAction( new ResultCallback() {
				@Override
				public void onResult(Result result) {
					vibrator.cancel();
					ringtonePlayer.reset();
					
					startActivity( createManualActivateIntent(alarmId) );
					
					try {
						stopServiceIfIdle();
						
					} catch (RemoteException e) {
						log.logThrowable( e );
					}
				}
			})
			.setDetails( describeMissingPermissions(missingPermissions));
	}
	
	/**
	 * Example: location and read storage missing give "Location, Read storage, ", and the trailing
	 * ", " is cut to leave "Location, Read storage". showScheduledAlarmDialog calls this only with
	 * a non-empty set.
	 */
	private String describeMissingPermissions( Set<RequiredPermission> missingPermissions ) {
		StringBuilder missingPermissionsMessage = new StringBuilder();
		
		if( missingPermissions.contains(RequiredPermission.REQUIRES_LOCATION_PERMISSION) ) {
			missingPermissionsMessage.append( getString(R.string.location_permission) );
			missingPermissionsMessage.append( ", ");
		}
		
		if( missingPermissions.contains( RequiredPermission.REQUIRES_READ_EXTERNAL_STORAGE_PERMISSIONS )) {
			missingPermissionsMessage.append( getString(R.string.read_external_storage) );
			missingPermissionsMessage.append( ", ");
		}
		
		if( missingPermissions.contains( RequiredPermission.REQUIRES_WRITE_EXTERNAL_STORAGE_PERMISSIONS )) {
			missingPermissionsMessage.append( getString(R.string.wire_external_storage) );
			missingPermissionsMessage.append( ", ");
		}
		
		String messageStr = missingPermissionsMessage.toString();
		return messageStr.substring(0, messageStr.length() - ", ".length() );
	}
	
	private boolean hasStoragePermissions( AlarmSettings s ) {
		// An empty set of missing storage permissions for the schedule's outputs means playback
		// may read the media.
		return permissionChecker.getStoragePermissions(s.getOutputs()).isEmpty();
	}

	private void useAlarmForPremiumUser(Alarm alarm) throws RemoteException {
		log.logCrash("Handling use alarm action for premium user...");
		
		// When activate returns false, this returns without vibrating or stopping the service.
		if( !alarmActivator.activate( Collections.singleton(alarm) )) {
			return;
		}
		
		// A single 400 ms buzz confirms activation, then location settings are checked.
		vibrator.vibrate(400);
		
		// While a GPS dialog is shown the service keeps running; that dialog's button calls
		// stopServiceIfIdle.
		if( !NetworkUtils.isProviderEnabled(this) ) {
			log.logCrash("GPS is not on.");
			showGpsDisabledDialog();
			
		} else if( !NetworkUtils.isLocationModeOn(this)) {
			log.logCrash("GPS is not configured properly, requires high accuracy");
			showHighAccuracyGpsDialog();
			
		} else {
			//we can start the alarm now
			log.logCrash("can start scheduled alarm with no re-direct");
			
			stopServiceIfIdle();
		}
	}
	
	private void showHighAccuracyGpsDialog() {
		// Without overlay permission this returns without showing anything and without stopping
		// the service.
		if( !PermissionHelper.canDrawOverlays( this ) ) {
			log.logCrash("Could not 'turn on GPS' alarming dialog since no SystemAlarm permissions");
			return;
		}
		
		log.logCrash("Showing turn on GPS alert dialog....");
		Options highAccuracyGpsDialog = buildGpsDialog();
		highAccuracyGpsDialog
		.setDialogTitle( getString(R.string.alarm_me_requires_high_accuracy_gps_mode) );
		
		// Shown without a timeout, unlike the scheduled-alarm dialog.
		this.gpsDialogManager.show(highAccuracyGpsDialog, AlarmingDialog.AlarmType.GPS_DISABLED);
	}
	
	private void showGpsDisabledDialog() {
		// Identical to showHighAccuracyGpsDialog except for the title.
		if( !PermissionHelper.canDrawOverlays( this ) ) {
			log.logCrash("Could not 'turn on GPS' alarming dialog since no SystemAlarm permissions");
			return;
		}
		
		log.logCrash("Showing turn on GPS alert dialog....");
		Options gpsDisabledDialog = buildGpsDialog();
		gpsDisabledDialog
			.setDialogTitle( getString(R.string.gps_is_disabled) );
		
		this.gpsDialogManager.show(gpsDisabledDialog, AlarmingDialog.AlarmType.GPS_DISABLED);
	}
	
	/**
	 * Both GPS dialogs share these options; each caller then sets its own title.
	 */
	private Options buildGpsDialog() {
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		boolean isLocked = km.inKeyguardRestrictedInputMode();

		log.logCrash("isPhoneLocked?" + isLocked);
		
		return new Options()
		.setDescription( getString(R.string.toggle_gps_settings_below_action) )
		.setIconResId( R.drawable.warning_icon )
		.setPhoneLocked( isLocked )
		.setPrimaryLabelResId( R.string.toggle_gps_settings )
		.setPrimaryAction( new ResultCallback() {
			@Override
			public void onResult(Result result) {
				// Opens the manual activation activity tagged with an action string rather than an
				// alarm id.
				startActivity( ManualActivateAlarmAndPermissionHandlerActivity.createIntent(ScheduledAlarmSvc.this)
						.setAction("SOFGT") );
				
				try {
					stopServiceIfIdle();
					
				} catch (RemoteException e) {
					log.logThrowable( e );
				}
			}
		});
		
	}
	
	/**
	 * Android vibration pattern of alternating off/on milliseconds: wait 0, buzz 400, pause 200,
	 * buzz 1000, pause 200, an 1800 ms cycle that repeats from index 0.
	 */
	private long[] vibratePattern = new long[] { 0, 400, 200, 1000, 200 }; 

	/**
	 * Despite the name, this first hands the oldest queued intent to handleScheduledAlarm, and
	 * returns if one was taken. It stops the service only when the queue is empty and no scheduled
	 * dialog is visible.
	 */
	private void stopServiceIfIdle() throws RemoteException {
		log.logCrash("Attempting to stop scheduled alarm service if possible");

        if( handleNextQueuedAlarm() ) {
            log.logCrash("Will not stop service since there's a waiting queue will check again later..");
            return;

        } else {
            log.logCrash("Nothing in the waiting queue...");
        }

		if (!this.primaryDialogManager.isShowing(AlarmingDialog.AlarmType.SCHEDULED_ALARM)) {
			log.logCrash("No other scheduled alarm dialog is showing, can stop service...");

			if (DebugToaster.isDebugEnabled()) {
				log.logCrash("is service running? " + isServiceRunning(ScheduledAlarmSvc.class.getName()));
			}

			// stopSelf does not unbind, so billing is released explicitly right after.
			stopSelf();

			unbindBillingService();

			if (DebugToaster.isDebugEnabled()) {
				// In debug builds this logs five seconds later whether the service is still listed
				// as running.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						ScheduledAlarmSvc.log.logCrash("AFTER 5 SECONDS CHECK IF STILL ALIVE..");
						ScheduledAlarmSvc.log.logCrash("is service still running? " + isServiceRunning(ScheduledAlarmSvc.class.getName()));
					}
				}, 5000);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// No cleanup here; billing is unbound in stopServiceIfIdle.
		super.onDestroy();
	}
	
	private void unbindBillingService() {
		// The flag check prevents unbinding twice.
		if( this.isBillingBound && billingConnection != null ) {
			this.billingService = null;
			log.logInfo("--- Unbinding from BS!!");
			unbindService(billingConnection);
			isBillingBound = false;
			log.logInfo("--- unbinded sucessfully");
		}
	}
	
	private BillingService.ResultListener billingListener = new BillingService.ResultListener() {
		
		@Override
		public void onResult(int responseCode) {
			// Any response code marks the inventory as loaded, and then the queue is drained.
			isBillingLoaded = true;
			
			try {
				tryHandleNextAlarm();
				
			} catch (RemoteException e) {
				log.logThrowable( e );
			}
		}
	};
	
	private ServiceConnection billingConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// cast the IBinder and get BillingService instance
		    BillingService.LocalBinder binder = (BillingService.LocalBinder) service;
		    
		    // Throws if the binder yields no service, leaving isBillingBound false.
		    if( binder == null || (billingService = binder.getService()) == null ) {
		    	throw new IllegalStateException("Could not bind with billing service.");
		    }
		    
		    // The listener is registered before any query so that the inventory result reaches
		    // billingListener.
		    billingService.setInventoryListener(billingListener);
		    
		    isBillingBound = true;
		    
		    //we should reload the inventory
		    if( !billingService.hasInventory() ) {
		    	//request inventory before using anything
		    	log.logPlain("inventory not loaded...requesting updates..");
		    	// The inventory is not loaded yet, so queued intents wait until
		    	// billingListener.onResult fires.
		    	isBillingLoaded = false;
		    	
	    		billingService.queryInventory(ScheduledAlarmSvc.class);
		    	
		    } else {
		    	// With the inventory already present the queue can be drained immediately.
		    	isBillingLoaded = true;
		    	log.logPlain("inventory already loaded....grabbing needed infos");
		    	
		    	try {
		    		tryHandleNextAlarm();
		    		
				} catch (RemoteException e) {
					log.logThrowable( e );
				}
		    }
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// isBillingLoaded is left as it was; only the bound state and the reference are reset.
			isBillingBound = false;
			billingService = null;
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means this service can only be started, not bound.
		return null;
	}
	
	/**
	 * Used only for the debug log lines in stopServiceIfIdle.
	 */
	public boolean isServiceRunning(String serviceClassName){
	    final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

	    for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
	        if (runningServiceInfo.service.getClassName().equals(serviceClassName)){
	            return true;
	        }
	    }
	    return false;
	}
	
	private final ActivationListener alarmListener = new ActivationListener() {
		
		@Override
		public boolean hasTier(SubscriptionTier tier) {
			// The tier argument is ignored; any active subscription counts.
			return billingService.isSubscribed();
		}
		
		@Override
		public void onPremiumResult(boolean isActivated) {
			// The activation paths in this class are expected not to produce a premium result, so
			// reaching this is only logged.
			log.logThrowable( new IllegalStateException("This should have not been called") );
		}
		
		@Override
		public void onSubscriptionRequired(SubscriptionTier tier,
										   Set<Alarm> loadedAlarms,
										   Set<Alarm> failedLoads) {
			try {
				// The notification id comes from the first failed alarm, so failedLoads must hold
				// at least one alarm.
				errorNotifier.showError(new ErrorNotifier.ErrorNotificationBuilder()
						.setHeader(ScheduledAlarmSvc.this.getString(R.string.failed_to_use_alarm))
						.setMessage(ScheduledAlarmSvc.this.getString(R.string.requires_subscription))
						.setIcon(R.drawable.warning_icon)
						.setContentIntent(PendingIntentFactory.resumeActivityIntent(ScheduledAlarmSvc.this))
						.setId(failedLoads.iterator().next().getAlarmId()));

				stopServiceIfIdle();
				
			} catch (RemoteException e) {
				log.logThrowable( e );
			}
		}
		
		@Override
		public void onPermissionsRequired(Set<RequiredPermission> missingPermissions, Set<Alarm> loadedAlarms) {
			// Only the first loaded alarm is used.
			Alarm alarmToShow = loadedAlarms.iterator().next();
			
			// Without overlay permission no dialog can appear, so the user gets a notification
			// keyed by the alarm id, and the service moves on.
			if( missingPermissions.contains(RequiredPermission.REQUIRES_SYSTEM_OVERLAY_PERMISSIONS) ) {
				log.logCrash("Could not show scheduled alarming dialog since no SystemAlarm permissions");
				log.logCrash("Showing a small notification instead to notify user");
				
				String missingOverlayPermissions = ScheduledAlarmSvc.this.getString(R.string.missing_overlay_permissions);
				ErrorNotificationBuilder scheduleNotificationBuilder = new ErrorNotificationBuilder()
					.setHeader(ScheduledAlarmSvc.this.getString(R.string.failed_to_show_scheduled_alarm_dialog))
					.setMessage(missingOverlayPermissions)
					.setIcon(R.drawable.warning_icon)
					.setContentIntent(PendingIntentFactory.alarmIntent(ScheduledAlarmSvc.this, alarmToShow.getAlarmId()))
					.setId(alarmToShow.getAlarmId());
				
				errorNotifier.showError(scheduleNotificationBuilder);
				
				try {
					stopServiceIfIdle();
					
				} catch (RemoteException e) {
					log.logThrowable( e );
				}
				return;
			}
			
			// Otherwise this repeats the missing-permissions branch of showScheduledAlarmDialog:
			// sound and dialog, a toggle-permissions button, and the timeout.
			Options scheduledAlarmDialog = buildAlarmDialog(alarmToShow);
			showTogglePermissionsDialog(scheduledAlarmDialog, alarmToShow.getAlarmId(), missingPermissions);
			showAlarmDialogWithTimeout(alarmToShow, scheduledAlarmDialog);
		}
		
		@Override
		public void onCorruptAlarms(Set<Alarm> corruptAlarms, Set<Alarm> loadedAlarms) {
			try {
				// The notification id comes from the first loaded alarm, so loadedAlarms must not
				// be empty.
				errorNotifier.showError(new ErrorNotificationBuilder()
						.setHeader(ScheduledAlarmSvc.this.getString(R.string.failed_to_use_alarm))
						.setMessage(ScheduledAlarmSvc.this.getString(R.string.media_files_corrupted))
						.setIcon(R.drawable.warning_icon)
						.setContentIntent(PendingIntentFactory.resumeActivityIntent(ScheduledAlarmSvc.this))
						.setId(loadedAlarms.iterator().next().getAlarmId()));
				
				stopServiceIfIdle();
				
			} catch (RemoteException e) {
				log.logThrowable( e );
			}
		}
	};
}
