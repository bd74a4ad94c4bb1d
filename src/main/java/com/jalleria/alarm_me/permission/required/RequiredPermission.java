package com.jalleria.alarm_me.permission.required;

import android.Manifest;

import com.jalleria.alarm_me.R;

/**
 * A permission an alarm needs, with the text that tells the user why. Drawing over other apps is
 * granted in the system settings, not through a runtime request.
 */
public enum RequiredPermission {
    REQUIRES_LOCATION_PERMISSION(Manifest.permission.ACCESS_FINE_LOCATION, R.string.location_permission),
    REQUIRES_READ_EXTERNAL_STORAGE_PERMISSIONS(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.read_external_storage),
    REQUIRES_WRITE_EXTERNAL_STORAGE_PERMISSIONS(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.wire_external_storage),
    REQUIRES_SYSTEM_OVERLAY_PERMISSIONS(Manifest.permission.SYSTEM_ALERT_WINDOW, R.string.missing_overlay_permissions);

    private final String permission;
    /**
     * The text shown to the user about why this permission is needed.
     */
    private final int messageResId;

    RequiredPermission(String permission, int messageResId) {
        this.permission = permission;
        this.messageResId = messageResId;
    }

    public String getPermission() {
        return permission;
    }

    public int getMessageResId() {
        return messageResId;
    }

    /**
     * Null for a permission name that is not one of these.
     */
    public static RequiredPermission fromPermission(String permission) {
        for (RequiredPermission required : values()) {
            // An exact match on the full name, such as "android.permission.ACCESS_FINE_LOCATION".
            if (required.permission.equals(permission)) {
                return required;
            }
        }
        // A null name also ends here, since equals(null) is false.
        return null;
    }
}
