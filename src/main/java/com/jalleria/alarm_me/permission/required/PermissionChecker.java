package com.jalleria.alarm_me.permission.required;

import android.content.Context;

import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.util.PermissionHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the permissions an alarm still lacks: the base ones (storage, for an alarm that plays
 * media) before it is saved or edited, and with them location and drawing over other apps before
 * it is used.
 */
public class PermissionChecker {

    private final Context context;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    /**
     * The storage permission names still missing; none when the alert types play no media.
     */
    public Set<String> getStoragePermissions(List<AlertType> alertTypes) {
        Set<String> missing = new HashSet<>();
        // Alert types that play no media need no storage permission at all.
        if (!AlertType.usesAudioOutput(alertTypes)) {
            return missing;
        }
        // Read and write are checked apart, so either one or both may come back.
        if (!PermissionHelper.hasReadStoragePermission(context)) {
            missing.add(RequiredPermission.REQUIRES_READ_EXTERNAL_STORAGE_PERMISSIONS.getPermission());
        }
        if (!PermissionHelper.hasWriteStoragePermission(context)) {
            missing.add(RequiredPermission.REQUIRES_WRITE_EXTERNAL_STORAGE_PERMISSIONS.getPermission());
        }
        return missing;
    }

    public Set<RequiredPermission> getBasePermissions(Alarm alarm) {
        Set<RequiredPermission> missing = new HashSet<>();
        for (String permission : getStoragePermissions(alarm.getAlertTypes())) {
            // Every name from getStoragePermissions belongs to a constant, so no null is added
            // here.
            missing.add(RequiredPermission.fromPermission(permission));
        }
        return missing;
    }

    public Set<RequiredPermission> getRequiredPermissions(Alarm alarm) {
        // A new set from getBasePermissions, so adding to it changes nothing else.
        Set<RequiredPermission> missing = getBasePermissions(alarm);
        if (!PermissionHelper.hasLocationPermission(context)) {
            missing.add(RequiredPermission.REQUIRES_LOCATION_PERMISSION);
        }
        // Drawing over other apps is checked with canDrawOverlays, since it is granted in the
        // system settings.
        if (!PermissionHelper.canDrawOverlays(context)) {
            missing.add(RequiredPermission.REQUIRES_SYSTEM_OVERLAY_PERMISSIONS);
        }
        return missing;
    }
}
