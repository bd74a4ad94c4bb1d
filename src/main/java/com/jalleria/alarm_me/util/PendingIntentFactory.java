/*
 * Builds PendingIntents that open the app's activities. All use FLAG_UPDATE_CURRENT, so a call
 * matching an existing PendingIntent (same request code, intent equal in target and action, extras
 * ignored) replaces that intent's extras.
 */
package com.jalleria.alarm_me.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.jalleria.alarm_me.SplashScreen;
import com.jalleria.alarm_me.activities.ManualActivateAlarmAndPermissionHandlerActivity;
import com.jalleria.alarm_me.activities.ResumeActiveAlarmsActivity;

public final class PendingIntentFactory {

	public static PendingIntent resumeActivityIntent(Context context) {
		Intent intent = new Intent(context, SplashScreen.class).setAction("RA_Action");
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static PendingIntent manualActivateIntent(Context context) {
		Intent intent = ManualActivateAlarmAndPermissionHandlerActivity.createIntent(context).setAction("SOFGT");
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static PendingIntent alarmIntent(Context context, int id) {
		// The alarm id as request code keeps one PendingIntent per alarm; the action intent below
		// differs only by its action, so it stays separate from this one for the same id.
		return PendingIntent.getActivity(context, id, buildManualIntent(context, id), PendingIntent.FLAG_UPDATE_CURRENT);
	}


	public static PendingIntent alarmActionIntent(Context context, int id) {
		Intent intent = buildManualIntent(context, id).setAction("AJVANNTU");
		return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static Intent buildManualIntent(Context context, int id) {
		return ManualActivateAlarmAndPermissionHandlerActivity.createIntent(context).putExtra("PSIXAID", id);
	}

	public static PendingIntent resumeAlarmsIntent(Context context, int[] activeAlarmIds) {
		Intent intent = new Intent(context, ResumeActiveAlarmsActivity.class).putExtra("LASVAALE", activeAlarmIds);
		// With request code 0 and no action, each call overwrites the id array from the previous
		// one.
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
