/*
 * Shared base for the notifiers: it keeps the context and a NotificationManagerCompat, and posts
 * or cancels notifications by integer id. Any exception from the manager is logged and never
 * reaches the caller.
 */
package com.jalleria.alarm_me.activities.alarmactivity.notifications;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import com.jalleria.alarm_me.util.Logger;

abstract class BaseNotifier<T> {

  private final Logger logger = new Logger(BaseNotifier.class);
  private final NotificationManagerCompat notificationManager;
  private final Context context;

  BaseNotifier(Context context) {
    this.context = context;
    notificationManager = NotificationManagerCompat.from(context);
  }

  void showNotification(int id, Notification notification) {
    try {
      logger.logCrash("notifying...");
      // Posting again with an id that is already showing replaces that notification instead of
      // adding a new one.
      notificationManager.notify(id,
          notification);
    } catch (Exception e) {
      logger.logThrowable(e);
    }
  }

  /**
   * The notificationId must match the id passed to showNotification.
   */
  void cancelNotification(int notificationId) {
    try {
      notificationManager.cancel(notificationId);
    } catch (Exception e) {
      logger.logThrowable(e);
    }
  }

  Context getContext() {
    return context;
  }
}
