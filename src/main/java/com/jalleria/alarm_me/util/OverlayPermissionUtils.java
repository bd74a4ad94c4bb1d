package com.jalleria.alarm_me.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens the system settings screens where the user grants what the app cannot ask for in a
 * dialog: drawing over other apps, the app's permissions and the location mode.
 */
public class OverlayPermissionUtils {

    public static void requestOverlayPermission(Activity activity) {
        // Started from an Activity, so no new-task flag is needed.
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri(activity)));
    }

    public static void togglePermissions(Context context) {
        // A plain Context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void toggleLocatingMode(Context context) {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static Uri packageUri(Context context) {
        // The package URI opens the screen for this app.
        return Uri.parse("package:" + context.getPackageName());
    }
}
