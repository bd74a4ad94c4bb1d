/*
 * Builds and posts one ongoing notification per active alarm, showing the alarm's title, location
 * name, formatted distance and whether its vibrate, speaker and headphone alerts are on. The alarm
 * id is used as the notification id, so updateNotification replaces an alarm's notification and
 * dismiss removes it by the same id. The static factories make the stop, stop-and-delete and
 * stop-all broadcast intents, and the expanded view's stop button fires the stop one. Posting and
 * cancelling go through BaseNotifier.
 */
package com.jalleria.alarm_me.activities.alarmactivity.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmAction;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmDistance;
import com.jalleria.alarm_me.activities.alarmactivity.ui.notifications.channel.ChannelGroup;
import com.jalleria.alarm_me.activities.alarmactivity.ui.notifications.channel.ChannelType;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.PendingIntentFactory;
import com.jalleria.alarm_me.debug.DebugToaster;

public class ActiveAlarmNotifier extends BaseNotifier<AlarmDistance> {

  /**
   * Extra key under which the stop intents carry the target alarm id; receivers read the id with
   * this key.
   */
  public static String ALARM_ID_EXTRA = "AIE";
  private final static Logger logger = new Logger(ActiveAlarmNotifier.class);
  /**
   * Created once in the constructor and shared by every alarm's notification, so tapping any of
   * them resumes the activity.
   */
  private final PendingIntent contentIntent;

  public ActiveAlarmNotifier(Context context) {
    super(context);
    contentIntent = PendingIntentFactory.resumeActivityIntent(getContext());
  }

  public void updateNotification(AlarmDistance alarmDistance) {
    logger.logLine("updating notification!");
    // Build failures are caught here and only logged, including validation errors that
    // buildNotification rethrows in debug mode. When that happens nothing is posted, and whatever
    // this alarm showed before stays unchanged.
    try {
      showNotification(alarmDistance.getAlarm().getAlarmId(),
          buildNotification(alarmDistance));
    } catch (Exception e) {
      logger.logCrash("FAILED TO UPDATE NOTIFICATION.");
      logger.logThrowable(e);
    }
  }

  public static Intent createStopIntent(int alarmId) {
    return new Intent(
        AlarmAction.STOP_ALARM.getAction())
        .putExtra(ALARM_ID_EXTRA, alarmId);
  }

  public static Intent createStopAndDeleteIntent(int alarmId) {
    return new Intent(
        AlarmAction.STOP_AND_DELETE_ALARM.getAction())
        .putExtra(ALARM_ID_EXTRA, alarmId);
  }

  /**
   * Carries no alarm id extra because the action covers every alarm.
   */
  public static Intent createStopAllIntent() {
    return new Intent(
        AlarmAction.STOP_AND_DELETE_ALL_ALARMS.getAction());
  }

  /**
   * The alarm id is also the request code, so each alarm gets its own PendingIntent. With one
   * shared code, FLAG_UPDATE_CURRENT would replace the id extra, and every stop button would stop
   * the most recently built alarm.
   */
  public PendingIntent createStopPendingIntent(int alarmId) {
    return PendingIntent
        .getBroadcast(getContext(),
            alarmId,
            createStopIntent(alarmId),
            PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public Notification buildNotification(AlarmDistance alarmDistance) {
    try {
      validate(alarmDistance);
    } catch (Exception e) {
      // invalid input only fails hard in debug mode
      if (DebugToaster.isDebugEnabled()) {
        // The catch clause can rethrow Exception because validate throws only unchecked
        // exceptions. Outside debug mode, a null alarmDistance still fails further on, in
        // createBuilder, with a NullPointerException.
        throw e;
      }
      logger.logThrowable(e);
    }
    // The collapsed and expanded layouts are filled separately. Only the expanded one gets the
    // location name and the stop button.
    RemoteViews customView = new RemoteViews(getContext().getPackageName(),
        R.layout.active_alarm_notification_layout);
    RemoteViews customViewExpanded = new RemoteViews(getContext().getPackageName(),
        R.layout.active_alarm_notification_layout_large);
    NotificationCompat.Builder poiNotificationBuilder = createBuilder(alarmDistance);

    customView.setImageViewResource(R.id.icon, R.drawable.ic_alarm_desti_all_white);
    customViewExpanded.setImageViewResource(R.id.icon, R.drawable.ic_alarm_desti_all_white);
    customView.setImageViewResource(R.id.bgFlag, R.drawable.ic_alarm_desti_all_white);
    customViewExpanded.setImageViewResource(R.id.bgFlag, R.drawable.ic_alarm_desti_all_white);

    customViewExpanded.setOnClickPendingIntent(R.id.stopAlarm,
        createStopPendingIntent(alarmDistance.getAlarm().getAlarmId()));

    // The title is shown in double quotes, so a title of Home appears as "Home".
    final String alarmName = "\"" + alarmDistance.getAlarm().getTitle() + "\"";
    customView.setTextViewText(R.id.alarmName, alarmName);
    customViewExpanded.setTextViewText(R.id.alarmName, alarmName);

    customViewExpanded.setTextViewText(R.id.locationName,
        alarmDistance.getAlarm().getLocation().getName());

    final String distanceText = alarmDistance.formatDistance(getContext());
    customView.setTextViewText(R.id.distanceIndicator, distanceText);
    customViewExpanded.setTextViewText(R.id.distanceIndicator, distanceText);
    // Replaces the placeholder "getting distance" text that createBuilder set.
    poiNotificationBuilder.setContentText(distanceText);

    // Each alert type shows its light icon when it is in the alarm's alert types and its dark icon
    // when it is not. Both views are set the same way.
    if (alarmDistance.getAlarm().getAlertTypes().contains(AlertType.VIBRATE)) {
      customView.setImageViewResource(R.id.vibrateIcon,
          AlertType.VIBRATE.getLightIcon());
      customViewExpanded.setImageViewResource(R.id.vibrateIcon,
          AlertType.VIBRATE.getLightIcon());
    } else {
      customView.setImageViewResource(R.id.vibrateIcon,
          AlertType.VIBRATE.getDarkIcon());
      customViewExpanded.setImageViewResource(R.id.vibrateIcon,
          AlertType.VIBRATE.getDarkIcon());
    }

    if (alarmDistance.getAlarm().getAlertTypes().contains(AlertType.SPEAKER)) {
      customView.setImageViewResource(R.id.speakerIcon,
          AlertType.SPEAKER.getLightIcon());
      customViewExpanded.setImageViewResource(R.id.speakerIcon,
          AlertType.SPEAKER.getLightIcon());
    } else {
      customView.setImageViewResource(R.id.speakerIcon,
          AlertType.SPEAKER.getDarkIcon());
      customViewExpanded.setImageViewResource(R.id.speakerIcon,
          AlertType.SPEAKER.getDarkIcon());
    }

    if (alarmDistance.getAlarm().getAlertTypes().contains(AlertType.HEADPHONE)) {
      customView.setImageViewResource(R.id.headphoneIcon,
          AlertType.HEADPHONE.getLightIcon());
      customViewExpanded.setImageViewResource(R.id.headphoneIcon,
          AlertType.HEADPHONE.getLightIcon());
    } else {
      customView.setImageViewResource(R.id.headphoneIcon,
          AlertType.HEADPHONE.getDarkIcon());
      customViewExpanded.setImageViewResource(R.id.headphoneIcon,
          AlertType.HEADPHONE.getDarkIcon());
    }

    poiNotificationBuilder.setCustomContentView(customView)
        .setCustomBigContentView(customViewExpanded);

    return poiNotificationBuilder.build();
  }

  public void dismissNotificationFor(AlarmDistance alarmDistance) {
    dismiss(alarmDistance.getAlarm().getAlarmId());
  }

  public void dismiss(int alarmId) {
    cancelNotification(alarmId);
  }

  /**
   * Ongoing and not auto-cancelled, so tapping it does not remove it and it stays until dismiss is
   * called. setOnlyAlertOnce stops repeated updates under the same id from alerting again.
   */
  private NotificationCompat.Builder createBuilder(AlarmDistance alarmDistance) {
    NotificationCompat.Builder poiNotificationBuilder =
        new NotificationCompat.Builder(getContext(),
            ChannelType.ActiveAlarm.getId())
            .setContentTitle(alarmDistance.getAlarm().getTitle())
            .setContentText(getContext().getString(R.string.getting_distance))
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setVibrate(null)
            .setAutoCancel(false)
            .setOngoing(true)
            .setContentIntent(contentIntent);

    // adding group
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // On N and later, the notification joins the group that MainAlarmNotifier's summary
      // notification heads, so the per-alarm notifications bundle under it.
      poiNotificationBuilder.setGroup(ChannelGroup.ActiveAlarm.getId());
    }

    // Setting the icon
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      poiNotificationBuilder.setSmallIcon(R.drawable.ic_alarm_desti_all_white);
    } else {
      poiNotificationBuilder.setSmallIcon(R.drawable.destination_icon_compat);
    }

    return poiNotificationBuilder;
  }

  /**
   * A null argument throws IllegalArgumentException, and a null or empty title throws
   * IllegalStateException.
   */
  private void validate(AlarmDistance alarmDistance) {
    if (alarmDistance == null) {
      throw new IllegalArgumentException("Cannot be null");
    }
    if (alarmDistance.getAlarm().getTitle() == null || alarmDistance.getAlarm().getTitle().isEmpty()) {
      throw new IllegalStateException("AlarmName cannot be null!");
    }
  }
}
