/*
 * Decides whether a set of alarms may be started and, if so, starts one foreground
 * AlarmHereService per alarm. activate first checks the projected number of active alarms against
 * a limit of two for users without the premium tier. It then runs validate, which checks
 * permissions, then media corruption, then subscription needs. The first check that fails reports
 * to the ActivationListener and stops activation. The listener also supplies the user's tier, and
 * onActivityResult passes request code 981 on to it as a premium result.
 */
package com.jalleria.alarm_me.alarm.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService;
import com.jalleria.alarm_me.database.ActiveAlarmTable;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.permission.media.MediaValidator;
import com.jalleria.alarm_me.permission.required.PermissionChecker;
import com.jalleria.alarm_me.permission.required.RequiredPermission;
import com.jalleria.alarm_me.util.message.Navigator;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlarmActivator {

    private static final Logger log = new Logger(AlarmActivator.class);

    private final PermissionChecker requirementChecker;
    private final ActiveAlarmTable alarmStore;
    private final Context context;
    private final ActivationListener listener;
    private final MediaValidator mediaValidator;

    public enum SubscriptionTier {
        FREE,
        PREMIUM
    }


    /**
     * Implemented by the caller; activate and validate ask it for the tier and report each failed
     * check to it, so the caller decides how to prompt the user.
     */
    public interface ActivationListener {
        boolean hasTier(SubscriptionTier tier);
        void onPermissionsRequired(Set<RequiredPermission> permissions, Set<Alarm> alarms);



        void onSubscriptionRequired(SubscriptionTier tier, Set<Alarm> ignored, Set<Alarm> subscription);

        void onPremiumResult(boolean success);

        void onCorruptAlarms(Set<Alarm> alarms, Set<Alarm> corruptAlarms);
    }


    /**
     * The context comes from alarmStore, so the store must be non-null; the same context is used
     * for the toast, navigation and service starts.
     */
    public AlarmActivator(PermissionChecker requirementChecker, MediaValidator mediaValidator, ActiveAlarmTable alarmStore, ActivationListener listener) {
        this.context = alarmStore.getContext();
        this.requirementChecker = requirementChecker;
        this.mediaValidator = mediaValidator;
        this.alarmStore = alarmStore;
        this.listener = listener;
    }

    /**
     * Returns true only when every check passed and a service start was issued for each alarm.
     * Example: 2 active plus 1 new gives 3, which is over the limit, so a non-premium user is sent
     * to the max-alarms screen and false is returned. 1 active plus 1 new gives 2, which passes.
     */
    public boolean activate(Set<Alarm> alarms) {

        final int projectedCount = alarmStore.countActiveAlarms() + alarms.size();
        if (projectedCount > 2) {
            log.logLine("current active alarm count: " + projectedCount);
            if (!listener.hasTier(SubscriptionTier.PREMIUM)) {
                log.logLine("maximum active alarm reached! launch activity...");
                Navigator.openMaxActiveAlarms(context, alarms);
                return false;
            }
        }

        log.logLine("validating alarm to use...");
        // validate has already notified the listener when it returns false, so nothing more is
        // reported here.
        if (!validate(alarms)) return false;
        log.logLine("set passed use validation");
        log.logCrash("using alarms...");
        Toast.makeText(context,R.string.loading_text_with_dots,Toast.LENGTH_LONG).show();
        for (Alarm alarm : alarms) {
            Intent intent = new Intent(context, AlarmHereService.class);
            // Each alarm gets its own intent carrying only its id, under the key "aI".
            intent.putExtra("aI", alarm.getAlarmId());

            // Start the alarm service for this alarm.
            android.support.v4.content.ContextCompat.startForegroundService(context, intent);

        }
        log.logLine("USE ALARM END+");
        return true;
    }

    /**
     * The checks run in this order, and each returns at its first failure, so a corruption is only
     * reported once all permissions are granted.
     */
    private boolean validate(Set<Alarm> alarms) {
        log.logCrash("Checking required permissions");
        // A HashSet merges a permission needed by several alarms into one request.
        Set<RequiredPermission> requirementSet = new HashSet<>();
        for (Alarm alarm : alarms) {
            requirementSet.addAll(getRequirements(alarm));
        }

        if (!requirementSet.isEmpty()) {
            log.logCrash("Alarm set failed validation");
            listener.onPermissionsRequired(requirementSet, alarms);
            return false;
        }
        log.logInfo("user has provided required permissions for alarm set");

        //corruption check
        Set<Alarm> corruptionSet = new HashSet<>();
        for (Alarm alarm : alarms) {
            // Only alarms whose alert types play audio go through the media validator; other
            // alarms cannot be marked corrupt.
            if (AlertType.usesAudioOutput(alarm.getAlertTypes())) {
                log.logInfo("alarm uses media player...checking if alarm is corrupt..");
                if (isCorrupt(alarm)) corruptionSet.add(alarm);
            }
        }

        if (!corruptionSet.isEmpty()) {
            log.logCrash("Found a corrupt alarm in set");
            // The listener gets the whole set and the corrupt subset, so it can retry with the
            // remaining alarms.
            listener.onCorruptAlarms(alarms, corruptionSet);
            return false;
        }

        //subscription check
        log.logCrash("Checking if alarm set requires premium user...");
        // Premium users skip the per-alarm subscription scan entirely.
        if (!listener.hasTier(SubscriptionTier.PREMIUM)) {
            log.logCrash("no premium, check if alarm set has any required subscription");
            Set<Alarm> subscriptionSet = new HashSet<>();
            for (Alarm alarm : alarms) {
                // An alarm needs a subscription when its requirement list is non-empty.
                if (!getSubscriptionRequirements(alarm).isEmpty()) {
                    subscriptionSet.add(alarm);
                }
            }
            if (!subscriptionSet.isEmpty()) {
                log.logCrash("alarm set requires premium subscription");
                listener.onSubscriptionRequired(SubscriptionTier.PREMIUM, alarms, subscriptionSet);
                return false;
            }
        } else log.logCrash("User has premium status");
        log.logCrash("Passed alarm validation using alarm now...");
        return true;
    }

    private List<Object> getSubscriptionRequirements(Alarm alarm) {
        return Collections.emptyList();
    }

    /**
     * An alarm counts as corrupt when the media validator returns any entries for it.
     */
    private boolean isCorrupt(Alarm alarm) {
        Set<?> corruptions = mediaValidator.validate(alarm);
        return !corruptions.isEmpty();
    }

    public Set<RequiredPermission> getRequirements(Alarm alarm) {
        return requirementChecker.getRequiredPermissions(alarm);
    }

    /**
     * Returns true only for request code 981. RESULT_OK maps to success, and any other result code
     * maps to failure.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 981:
                final boolean success = resultCode == Activity.RESULT_OK;
                listener.onPremiumResult(success);
                return true;
            default:
                return false;
        }
    }
}
