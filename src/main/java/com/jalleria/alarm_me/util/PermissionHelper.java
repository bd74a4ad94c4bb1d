/*
 * Asks an activity's user for runtime permissions and for the draw-over-other-apps permission,
 * then runs a caller's action once they are granted, or reports what is still missing to
 * PermissionsCallback. Runtime permissions go through ActivityCompat.requestPermissions, and the
 * activity must forward its results to handlePermissionResult, which runs the stored
 * onGrantedAction. The overlay permission is granted in system settings after a warning dialog,
 * and the activity must call onActivityResumed so the stored overlay action can run on return.
 * Each helper answers only to the request code it was built with.
 */
package com.jalleria.alarm_me.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.OnceRunnable;
import com.jalleria.alarm_me.model.dialog2.WarningDialog;
import com.jalleria.alarm_me.model.tips.callbacks.DialogButton;
import com.jalleria.alarm_me.permission.required.RequiredPermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import static com.jalleria.alarm_me.permission.required.RequiredPermission.REQUIRES_LOCATION_PERMISSION;
import static com.jalleria.alarm_me.permission.required.RequiredPermission.REQUIRES_READ_EXTERNAL_STORAGE_PERMISSIONS;
import static com.jalleria.alarm_me.permission.required.RequiredPermission.REQUIRES_SYSTEM_OVERLAY_PERMISSIONS;
import static com.jalleria.alarm_me.permission.required.RequiredPermission.REQUIRES_WRITE_EXTERNAL_STORAGE_PERMISSIONS;

public class PermissionHelper {
    private static final Logger log = new Logger(PermissionHelper.class);
    private final Activity activity;
    private final WarningDialog dialogHelper;
    private final PermissionsCallback resultCallback;
    private final RequestCode requestCode;
    /**
     * Set by the runtime request path and cleared after it runs; a denied result leaves it in
     * place.
     */
    private OnceRunnable onGrantedAction;
    /**
     * Set when the user taps the dialog's settings button; checked and cleared on the next resume.
     */
    private OnceRunnable onOverlayGranted;

    public PermissionHelper(Activity activity, RequestCode requestCode, PermissionsCallback resultCallback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.resultCallback = resultCallback;
        this.dialogHelper = new WarningDialog(activity);
    }

    public static boolean canDrawOverlays(Context context) {
        // Below Android M there is no such check, so this always returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(context) : true;
    }

    public void onActivityResumed() {
        runPendingOverlayAction();
    }

    private void runPendingOverlayAction() {
        if (onOverlayGranted != null) {
            if (canDrawOverlays(activity)) {
                onOverlayGranted.run();
            }
            // Cleared whether or not the overlay was allowed, so returning from settings without
            // granting drops the action until a new request.
            onOverlayGranted = null;
        }
    }

    public void dismissDialog() {
        dialogHelper.dismissFully();
    }

    public boolean ensureLocationPermission(OnceRunnable onGranted) {
        boolean hasLocationPermission = hasLocationPermission(activity);
        // Returns the state at call time; when false, onGranted runs later through
        // handlePermissionResult, after the user grants.
        if (!hasLocationPermission) {
            requestPermissions(onGranted, Collections.singleton(REQUIRES_LOCATION_PERMISSION));
        }
        return hasLocationPermission;
    }

    public static boolean hasLocationPermission(Context context) {
        return checkPermission(REQUIRES_LOCATION_PERMISSION, context);
    }

    public static boolean hasReadStoragePermission(Context context) {
        return checkPermission(REQUIRES_READ_EXTERNAL_STORAGE_PERMISSIONS, context);
    }

    public static boolean hasWriteStoragePermission(Context context) {
        return checkPermission(REQUIRES_WRITE_EXTERNAL_STORAGE_PERMISSIONS, context);
    }

    private static boolean checkPermission(RequiredPermission permission, Context context) {
        // The overlay permission is not a runtime permission, so it is checked through Settings
        // rather than checkSelfPermission.
        if (permission.equals(REQUIRES_SYSTEM_OVERLAY_PERMISSIONS)) {
            return canDrawOverlays(context);
        } else {
            return ActivityCompat.checkSelfPermission(context, permission.getPermission()) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Runs the storage check with a no-op action.
     */
    public boolean ensureStoragePermissions() {
        return ensureStoragePermissions(new OnceRunnable() {
            @Override
            public void execute() {
            }
        });
    }

    /**
     * Collects whichever of read and write storage is missing and requests them together; for
     * example, read granted and write missing requests write alone and returns false, and
     * onGranted runs after a grant.
     */
    public boolean ensureStoragePermissions(OnceRunnable onGranted) {
        List<RequiredPermission> permissions = new ArrayList<>();
        if (!hasReadStoragePermission(activity)) {
            log.logInfo("No read external storage permission..adding");
            permissions.add(REQUIRES_READ_EXTERNAL_STORAGE_PERMISSIONS);
        }

        if (!hasWriteStoragePermission(activity)) {
            log.logInfo("No write external storage permission..adding");
            permissions.add(REQUIRES_WRITE_EXTERNAL_STORAGE_PERMISSIONS);
        } else {
            log.logInfo("Write external storage permission is granted");
        }

        if (!permissions.isEmpty()) {
            requestPermissions(onGranted, permissions);
            return false;
        } else {
            log.logInfo("Allowed read and write external storage");
            return true;
        }
    }

    public void requestPermissions(final OnceRunnable onGranted, final Collection<RequiredPermission> permissions) {
        //Reset pending overlay action
        onOverlayGranted = null;
        // Clearing the overlay action above stops one from an earlier request from running on the
        // next resume; an empty collection then returns without requesting anything or running
        // onGranted.
        if (permissions.isEmpty()) return;
        log.logLine("Requesting permissions for the following permissions:" + permissions.toString());

        // The overlay permission is handled first through the dialog; any runtime permissions wait
        // until the user comes back from settings with it allowed.
        if (permissions.contains(REQUIRES_SYSTEM_OVERLAY_PERMISSIONS)) {
            dialogHelper.show(new WarningDialog.WarningDialogBuilder()
                    .setFirstButton(new DialogButton() {
                        @Override
                        public void onClick() {
                            OverlayPermissionUtils.requestOverlayPermission(activity);
                            // With overlay as the only item, a grant runs onGranted directly;
                            // otherwise the action removes overlay from this same collection and
                            // calls requestPermissions again with the rest, so the collection must
                            // support remove. For example, overlay plus location becomes location
                            // alone, which then takes the runtime path.
                            if (permissions.size() == 1) {
                                onOverlayGranted = new OnceRunnable() {
                                    @Override
                                    public void execute() {
                                        onGranted.run();
                                    }
                                };
                            } else {
                                onOverlayGranted = new OnceRunnable() {
                                    @Override
                                    public void execute() {
                                        permissions.remove(REQUIRES_SYSTEM_OVERLAY_PERMISSIONS);
                                        PermissionHelper.this.requestPermissions(onGranted, permissions);
                                    }
                                };
                            }
                        }

                        @Override
                        public String getLabel() {
                            return activity.getString(R.string.toggle_permissions);
                        }
                    })
                    .setSecondButton(new DialogButton() {
                        @Override
                        public void onClick() {
                            // Cancel reports only the overlay permission as required, even when
                            // runtime permissions were also pending; those are not requested.
                            resultCallback.onRequired(Collections.singleton(REQUIRES_SYSTEM_OVERLAY_PERMISSIONS));
                        }

                        @Override
                        public String getLabel() {
                            return activity.getString(R.string.cancel_normal);
                        }
                    })
                    .setDismissOnRight(true)
                    .setDismissOnLeft(true)
                    .setCanceledOnTouchOutside(false)
                    .build(R.drawable.system_overlay_icon, activity.getString(R.string.need_overlay_permissions_msg))
            );
        } else {
            // Replaces any action stored by an earlier unanswered request.
            onGrantedAction = onGranted;
            String[] permissionArr = new String[permissions.size()];
            int i = 0;
            for (RequiredPermission permission : permissions) {
                permissionArr[i] = permission.getPermission();
                i++;
            }
            // The result arrives later in the activity's onRequestPermissionsResult, which must
            // pass it to handlePermissionResult.
            ActivityCompat.requestPermissions(activity, permissionArr, requestCode.getCode());
        }
    }

    /**
     * Returns true whenever the code is this helper's, granted or not; false means the result
     * belongs to another request.
     */
    public boolean handlePermissionResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == this.requestCode.getCode()) {
            List<RequiredPermission> requiredPermissions = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                // One denial among several is enough to report and to hold back the action; for
                // example, location granted and storage denied reports only storage.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // A denied permission that fromPermission maps to null is dropped, so it
                    // neither appears in the report nor holds back the action.
                    RequiredPermission permission = RequiredPermission.fromPermission(permissions[i]);
                    if (permission != null) {
                        requiredPermissions.add(permission);
                    }
                }
            }
            if (requiredPermissions.isEmpty()) {
                // An interrupted request delivers empty arrays, and a result with this code and no
                // pending request leaves onGrantedAction null; neither runs the action.
                if (grantResults.length > 0 && onGrantedAction != null) {
                    onGrantedAction.run();
                    onGrantedAction = null;
                }
            } else {
                resultCallback.onRequired(requiredPermissions);
            }
            return true;
        } else {
            return false;
        }
    }

    public interface PermissionsCallback {
        void onRequired(Collection<RequiredPermission> permissions);
    }

    /**
     * Distinct request codes, 122 to 132, let an activity tell which request a result answers.
     */
    public enum RequestCode {
        MAXIMUM_ACTIVE_ALARM_ACTIVITY(122),
        RESUME_ACTIVE_ALARM_ACTIVITY(123),
        MAIN_MAPS_ACTIVITY(124),
        MANUAL_ACTIVITY_ALARM_AND_PERMISSION(125),
        SETTINGS_ACTIVITY(126),
        ALARM_LIST_ACTIVITY(127),
        NEW_ALARM_DEFAULT_ACTIVITY(128),
        ALARM_EDIT_ACTIVITY(129),
        CREATE_ALARM_ACTIVITY(130),
        READ_EXTERNAL_STORAGE_MEDIA_MAIN_MEDIA_ALARM(131),
        READ_EXTERNAL_STORAGE_MEDIA_SCHEDULED_MEDIA_ALARM(132);
        private final int code;

        RequestCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

}
