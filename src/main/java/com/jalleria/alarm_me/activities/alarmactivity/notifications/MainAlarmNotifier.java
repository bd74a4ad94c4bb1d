/*
 * Keeps the main notification for all active alarms: GPS signal state, active alarm count, one
 * alarm's title and distance, and a stop-all button. Callers build an immutable
 * MainNotificationState with MainNotificationBuilder and pass it to updateNotificationState, which
 * builds it and posts it under id 2314. showForegroundNotification posts a separate group summary
 * under 2325, and hideNotification cancels that id. The stop-all button sends a STOP_ALL_ALARMS
 * broadcast. The inner StopAllReceiver, registered by the constructor, handles it by running the
 * onStop Runnable taken from the most recently built state.
 */
package com.jalleria.alarm_me.activities.alarmactivity.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmAction;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmDistance;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService.GpsSignalState.GpsSignalStatus;
import com.jalleria.alarm_me.activities.alarmactivity.ui.notifications.channel.ChannelGroup;
import com.jalleria.alarm_me.activities.alarmactivity.ui.notifications.channel.ChannelType;
import com.jalleria.alarm_me.model.receiver.RegisteredReceiver;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.PendingIntentFactory;

public class MainAlarmNotifier extends
    BaseNotifier<MainAlarmNotifier.MainNotificationState> {

  private final static Logger LOG = new Logger(MainAlarmNotifier.class);
  /**
   * Written by buildNotification and read by StopAllReceiver. It stays null until a state has been
   * built, and stop-all broadcasts that arrive before then are ignored.
   */
  private Runnable stopAllAction;
  private final StopAllReceiver receiver;

  public MainAlarmNotifier(Context context) {
    super(context);
    receiver = new StopAllReceiver(context);
    receiver.register();
  }

  public Notification buildNotification(MainNotificationState notificationState) {

    LOG.logToCrashlytics("Creating main active alarm notification");
    // The check runs before the stored action is replaced. A state without onStop therefore throws
    // while the previous action remains active, and updateNotificationState logs the error.
    checkStopAction(notificationState);
    stopAllAction = notificationState.getOnStop();

    final NotificationCompat.Builder poiNotificationBuilder = createForegroundBuilder();

    RemoteViews customView;
    RemoteViews customViewExpanded;
    // DISABLED and DISABLED_NEED_HIGH_ACCURACY_MODE use the "bad" layouts; every other status uses
    // the "good" ones. A state built without setSignalStatus holds null here, and a switch on a
    // null enum throws NullPointerException.
    switch (notificationState.getSignalStatus()) {
      case DISABLED_NEED_HIGH_ACCURACY_MODE:
      case DISABLED:
        customView = new RemoteViews(getContext().getPackageName(),
            R.layout.bad_main_active_alarm_notification);
        customViewExpanded = new RemoteViews(getContext().getPackageName(),
            R.layout.bad_main_active_alarm_notification_large);
        String gpsIsOffString = getContext().getString(R.string.gps_is_off);
        customView.setTextViewText(R.id.statusText, gpsIsOffString);
        // In the expanded bad layout, the alarm-name slot holds the GPS-off message, and the
        // distance slot below it shows N/A.
        customViewExpanded.setTextViewText(R.id.alarmName, gpsIsOffString);
        customViewExpanded.setTextViewText(R.id.distanceIndicator, "N/A");
        poiNotificationBuilder.setContentText(gpsIsOffString);
        break;
      default:
        customView = new RemoteViews(getContext().getPackageName(),
            R.layout.good_main_active_alarm_notification);
        customViewExpanded = new RemoteViews(getContext().getPackageName(),
            R.layout.good_main_active_alarm_notification_large);
        customView.setTextViewText(R.id.statusText,
            getContext().getString(R.string.is_running_status));
        // A null or empty title or status is shown as N/A rather than left blank.
        customViewExpanded.setTextViewText(R.id.alarmName,
            notificationState.getTitle() == null || notificationState.getTitle().isEmpty() ? "N/A" : notificationState.getTitle());
        customViewExpanded.setTextViewText(R.id.distanceIndicator,
            notificationState.getStatus() == null || notificationState.getStatus().isEmpty() ? "N/A" : notificationState.getStatus());
        break;
    }

    // Concatenating with "" turns the count into text, so 3 is shown as "3".
    customView.setTextViewText(R.id.activeAlarmsCount,
        "" + notificationState.getAlarmCount());
    customViewExpanded.setTextViewText(R.id.activeAlarmsCount,
        "" + notificationState.getAlarmCount());

    customView.setImageViewResource(R.id.gpsIcon,
        notificationState.getSignalStatus().getIcon());
    customViewExpanded.setImageViewResource(R.id.gpsIcon,
        notificationState.getSignalStatus().getIcon());
    customView.setImageViewResource(R.id.flagIcon,
        R.drawable.ic_alarm_desti_all_white);
    customViewExpanded.setImageViewResource(R.id.flagIcon,
        R.drawable.ic_alarm_desti_all_white);

    customView.setImageViewResource(R.id.logo,
        R.drawable.alarm_me_main_2);
    customViewExpanded.setImageViewResource(R.id.logo,
        R.drawable.alarm_me_main_2);

    // The intent has no extras and never changes, so one PendingIntent with request code 0 serves
    // every rebuild. The broadcast reaches StopAllReceiver through its action filter.
    customViewExpanded.setOnClickPendingIntent(R.id.stopAllAlarmsButton,
        PendingIntent.getBroadcast(getContext(),
            0, new Intent(
                AlarmAction.STOP_ALL_ALARMS
                    .getAction()),
            PendingIntent.FLAG_UPDATE_CURRENT));

    poiNotificationBuilder.setCustomContentView(customView);
    poiNotificationBuilder.setCustomBigContentView(customViewExpanded);

    return poiNotificationBuilder.build();
  }

  private void checkStopAction(MainNotificationState notificationState) {
    if (notificationState.getOnStop() == null) {
      throw new RuntimeException("NEED RUNNABLE TO STOP ALL ALARMS");
    }
  }

  /**
   * Uses id 2325, apart from the 2314 used by updateNotificationState, so the summary and the main
   * notification exist side by side. As group summary of the ActiveAlarm group, it heads the
   * per-alarm notifications from ActiveAlarmNotifier.
   */
  public void showForegroundNotification() {
    showNotification(2325,
        new NotificationCompat.Builder(getContext(),
            ChannelType.ActiveAlarm.getId())
            .setSmallIcon(R.drawable.alarm_me_main_notification_colored_icon)
            .setContentTitle(getContext().getString(R.string.app_name))
            .setContentText(getContext().getString(R.string.is_running_status))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setVibrate(null)
            .setGroupSummary(true)
            .setGroup(ChannelGroup.ActiveAlarm.getId())
            .setContentIntent(
                PendingIntentFactory
                    .resumeActivityIntent(getContext()))
            .build());
  }

  public void hideNotification() {
    cancelNotification(2325);
  }

  /**
   * Same group as the summary but not the summary itself. The sort key "a" sets its order among
   * the group's notifications.
   */
  private NotificationCompat.Builder createForegroundBuilder() {
    return new NotificationCompat.Builder(getContext(),
        ChannelType.ActiveAlarm
            .getId())
        .setSmallIcon(R.drawable.alarm_me_main_notification_colored_icon)
        .setContentTitle(getContext().getString(R.string.app_name))
        .setContentText(getContext().getString(R.string.is_running_status))
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setOnlyAlertOnce(true)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setSortKey("a")
        .setVibrate(null)
        .setGroup(ChannelGroup.ActiveAlarm
            .getId())
        .setContentIntent(
            PendingIntentFactory
                .resumeActivityIntent(getContext()));
  }

  /**
   * Every failure is caught and logged, including a missing onStop, so a bad state never reaches
   * the caller.
   */
  public void updateNotificationState(MainNotificationState state) {
    LOG.logLine("updating notification!");
    try {
      showNotification(2314,
          buildNotification(state));
    } catch (Exception e) {
      LOG.logCrash("FAILED TO UPDATE NOTIFICATION.");
      LOG.logThrowable(e);
    }
  }

  /**
   * Registration is controlled only by the constructor and these two methods. Once unregistered,
   * stop-all clicks are not handled until registerReceiver is called.
   */
  public void unregisterReceiver() {
    receiver.unregister();
  }

  public void registerReceiver() {
    receiver.register();
  }

  private class StopAllReceiver extends RegisteredReceiver {

    protected StopAllReceiver(Context context) {
      super(context);
    }

    @Override
    protected void addFilterActions(IntentFilter intentFilter) {
      intentFilter.addAction(
          AlarmAction.STOP_ALL_ALARMS.getAction());
    }

    @Override
    public void onReceive(Context context,
        Intent intent) {
      // No state has been built yet, so there is no action to run.
      if (stopAllAction == null) {
        return;
      }

      // The intent's action is checked again even though the filter only admits STOP_ALL_ALARMS,
      // and an intent with a null action is ignored.
      if (intent.getAction() != null && intent.getAction().equals(
          AlarmAction.STOP_ALL_ALARMS
              .getAction())) {
        LOG.logCrash("User clicked stop all active alarms");
        stopAllAction.run();
      }
    }
  }

  /**
   * Unset fields stay null, or 0 for alarmCount. A state without onStop or signalStatus later
   * fails in buildNotification.
   */
  public static class MainNotificationBuilder {

    private String title;
    private String status;
    private int alarmCount;
    private GpsSignalStatus signalStatus;
    private Runnable onStop;

    public MainNotificationBuilder setTitle(String title) {
      this.title = title;
      return this;
    }

    public MainNotificationBuilder setStatus(String status) {
      this.status = status;
      return this;
    }

    public MainNotificationBuilder setAlarmCount(int alarmCount) {
      this.alarmCount = alarmCount;
      return this;
    }

    /**
     * Overwrites both title and status. Calling setTitle or setStatus afterwards overrides them,
     * so the order of calls decides what is shown.
     */
    public MainNotificationBuilder setAlarm(Context context,
        AlarmDistance activeAlarm) {
      this.status = activeAlarm.formatDistance(context);
      this.title = activeAlarm.getAlarm().getTitle();
      return this;
    }

    public MainNotificationBuilder setSignalStatus(
        GpsSignalStatus signalStatus) {
      this.signalStatus = signalStatus;
      return this;
    }

    public MainNotificationBuilder setOnStop(Runnable onStop) {
      this.onStop = onStop;
      return this;
    }

    public MainNotificationState build() {
      return new MainNotificationState(title, status,
          alarmCount, signalStatus, onStop);
    }
  }

  /**
   * An immutable snapshot of what the main notification shows. Its private constructor means it
   * can only be made through MainNotificationBuilder.build.
   */
  public static class MainNotificationState {

    private final String title;
    private final String status;
    private final int alarmCount;
    private final GpsSignalStatus signalStatus;
    private final Runnable onStop;

    private MainNotificationState(String title, String status,
        int alarmCount, GpsSignalStatus signalStatus,
        Runnable onStop) {
      this.title = title;
      this.status = status;
      this.alarmCount = alarmCount;
      this.signalStatus = signalStatus;
      this.onStop = onStop;
    }

    public String getTitle() {
      return title;
    }

    public String getStatus() {
      return status;
    }

    public int getAlarmCount() {
      return alarmCount;
    }

    public GpsSignalStatus getSignalStatus() {
      return signalStatus;
    }

    public Runnable getOnStop() {
      return onStop;
    }
  }
}
