/*
 * Builds and posts error notifications described by an ErrorNotificationBuilder, which holds the
 * header, message, icon, id and tap intent. showError builds the notification and posts it under
 * the builder's id, and dismissError cancels that same id. Each notification uses the General
 * channel at maximum priority, cancels itself when tapped, and uses a single-line custom layout
 * stamped with the time it was built.
 */
package com.jalleria.alarm_me.activities.alarmactivity.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.dateformat.DateFormats;
import com.jalleria.alarm_me.activities.alarmactivity.ui.notifications.channel.ChannelType;
import com.jalleria.alarm_me.util.Logger;

import java.util.Calendar;

public class ErrorNotifier extends
    BaseNotifier<ErrorNotifier.ErrorNotificationBuilder> {

  private final Logger logger = new Logger(ErrorNotifier.class);

  public ErrorNotifier(Context context) {
    super(context);
  }

  /**
   * ErrorNotificationBuilder is used only as a holder of values here. Its private fields are read
   * directly, which Java allows because it is a nested class of this one.
   */
  public Notification buildNotification(ErrorNotificationBuilder errorNotification) {
    final String header = errorNotification.header;
    final String message = errorNotification.message;
    final NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(),
        ChannelType.General
            .getId())
        .setSmallIcon(R.drawable.alarm_me_main_notification_colored_icon)
        .setContentTitle(header)
        .setContentText(message)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setAutoCancel(true);
    final RemoteViews customViewExpanded = new RemoteViews(
        getContext().getPackageName(), R.layout.error_notification_singleline);
    customViewExpanded.setTextViewText(R.id.mainHeaderMessage, header);
    customViewExpanded.setTextViewText(R.id.message, message);

    // The timestamp is taken when the notification is built, so it shows when showError ran rather
    // than when the error happened.
    final String date = DateFormats.dateTimeFormat()
        .format(Calendar.getInstance().getTime());
    customViewExpanded.setTextViewText(R.id.timeStamp, date);
    customViewExpanded.setImageViewResource(R.id.warningIcon, errorNotification
        .getIcon());
    customViewExpanded.setImageViewResource(R.id.logo,
        R.drawable.alarm_me_main_2);
    builder.setCustomContentView(customViewExpanded);

    // Whatever intent the caller set is used as is; auto-cancel removes the notification once it
    // is tapped.
    builder.setContentIntent(errorNotification.contentIntent);

    return builder.build();
  }

  /**
   * Only the id is read, so any builder with the same id as the shown error dismisses it.
   */
  public void dismissError(ErrorNotificationBuilder errorBuilder) {
    cancelNotification(errorBuilder.id);
  }

  public void showError(ErrorNotificationBuilder errorNotificationBuilder) {
    logger.logInfo(
        "Showing errorNotification id " + errorNotificationBuilder.id + " header: "
            + errorNotificationBuilder.header);
    showNotification(errorNotificationBuilder.id,
        buildNotification(errorNotificationBuilder));
  }

  /**
   * Unset fields keep Java defaults, such as id 0. Errors shown without setId therefore share one
   * notification id and replace each other.
   */
  public static class ErrorNotificationBuilder {

    private String header;
    private String message;
    private int icon;
    private int id;
    private PendingIntent contentIntent;

    public ErrorNotificationBuilder setHeader(String header) {
      this.header = header;
      return this;
    }

    public ErrorNotificationBuilder setMessage(String message) {
      this.message = message;
      return this;
    }

    /**
     * Private, so only ErrorNotifier reads the icon.
     */
    private int getIcon() {
      return this.icon;
    }

    public ErrorNotificationBuilder setIcon(int drawableID) {
      this.icon = drawableID;
      return this;
    }

    public ErrorNotificationBuilder setContentIntent(PendingIntent contentIntent) {
      this.contentIntent = contentIntent;
      return this;
    }

    public ErrorNotificationBuilder setId(int id) {
      this.id = id;
      return this;
    }
  }
}
