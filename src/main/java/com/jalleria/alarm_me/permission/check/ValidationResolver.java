/*
 * Runs the checks an alarm must pass and collects their outcome in a ValidationResult. Both
 * validation methods work in a fixed order: field validation on the builder, then required
 * permissions on the built alarm, then schedule conflicts, then the objects from
 * EmptyPermissionProvider. They stop at the first stage that reports anything, so a result carries
 * at most one non-empty category. The two methods differ only in which permission set they ask for
 * and which alarm id they pass to the conflict check.
 */
package com.jalleria.alarm_me.permission.check;

import android.content.Context;

import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.svc.AlarmScheduler;
import com.jalleria.alarm_me.permission.empty.EmptyPermissionProvider;
import com.jalleria.alarm_me.permission.required.PermissionChecker;
import com.jalleria.alarm_me.permission.required.RequiredPermission;
import com.jalleria.alarm_me.validation.AlarmValidator;
import com.jalleria.alarm_me.validation.ConflictChecker;
import com.jalleria.alarm_me.validation.ValidationError;
import com.jalleria.alarm_me.validation.ValidationField;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A class that consolidates checks and provides missing permissions
 */
public final class ValidationResolver {

    private final PermissionChecker permissionChecker;
    private final AlarmValidator alarmValidator;
    private final EmptyPermissionProvider emptyPermissionProvider;
    private final ConflictChecker conflictChecker;

    /**
     * The permission checker, conflict checker and provider are created here from the context and
     * scheduler; only the alarm validator is supplied by the caller.
     */
    public ValidationResolver(Context ctx, AlarmScheduler scheduler, AlarmValidator alarmValidator) {
        emptyPermissionProvider = new EmptyPermissionProvider();
        permissionChecker = new PermissionChecker(ctx);
        this.alarmValidator = alarmValidator;
        conflictChecker = new ConflictChecker(scheduler);
    }

    public ValidationResult validate(Alarm.AlarmBuilder builder) {
        ValidationResult validationResult = new ValidationResult();

        Map<ValidationField, Collection<ValidationError>> errors = alarmValidator.validate(builder);
        validationResult.setFieldErrors(errors);
        // Returns early so that build() is called only on a builder that passed field validation.
        if (!validationResult.getFieldErrors().isEmpty()) return validationResult;


        Alarm alarm = builder.build();

        Set<RequiredPermission> requiredPermissions = permissionChecker.getRequiredPermissions(alarm);
        validationResult.setRequiredPermissions(requiredPermissions);
        if (!validationResult.getRequiredPermissions().isEmpty()) return validationResult;

        // NO_ALARM_ID is always passed here, so the schedule is checked as for an alarm without an
        // existing id.
        Set<Integer> conflictingAlarmIds = conflictChecker.findConflicts(Alarm.AlarmBuilder.NO_ALARM_ID, builder.getSchedule());
        validationResult.setConflictingAlarmIds(conflictingAlarmIds);
        if (!validationResult.getConflictingAlarmIds().isEmpty()) return validationResult;

        // Reached only when there were no field errors, no missing permissions and no conflicts.
        Set<Object> stateSettingsRequired = emptyPermissionProvider.getPermissions(alarm);
        validationResult.setPendingObjects(stateSettingsRequired);
        return validationResult;
    }

    public ValidationResult validateWithGroup(Alarm.AlarmBuilder builder){
        ValidationResult validationResult = new ValidationResult();

        Map<ValidationField, Collection<ValidationError>> errors = alarmValidator.validate(builder);
        validationResult.setFieldErrors(errors);
        if (!validationResult.getFieldErrors().isEmpty()) return validationResult;


        Alarm alarm = builder.build();

        // Asks for the base permission set rather than getRequiredPermissions, as validate does.
        Set<RequiredPermission> requiredPermissions = permissionChecker.getBasePermissions(alarm);
        validationResult.setRequiredPermissions(requiredPermissions);
        if (!validationResult.getRequiredPermissions().isEmpty()) return validationResult;

        // When the builder has a source alarm its id is passed, otherwise NO_ALARM_ID, as in
        // validate.
        Set<Integer> conflictingAlarmIds = conflictChecker.findConflicts(
                builder.getSource()==null?Alarm.AlarmBuilder.NO_ALARM_ID : builder.getSource().getAlarmId(),
                builder.getSchedule());
        validationResult.setConflictingAlarmIds(conflictingAlarmIds);
        if (!validationResult.getConflictingAlarmIds().isEmpty()) return validationResult;

        Set<Object> stateSettingsRequired = emptyPermissionProvider.getPermissions(alarm);
        validationResult.setPendingObjects(stateSettingsRequired);
        return validationResult;
    }

    /**
     * Wrapper for the result of validation checks done to an alarm
     */
    public static class ValidationResult {
        private final Map<ValidationField, Collection<ValidationError>> fieldErrors;
        private final Set<Object> pendingObjects;
        private final Set<RequiredPermission> requiredPermissions;
        private final Set<Integer> conflictingAlarmIds;

        /**
         * All four collections start empty, so a stage that was never reached reads as empty
         * rather than null.
         */
        public ValidationResult() {
            fieldErrors = new HashMap<>();
            pendingObjects = new HashSet<>();
            requiredPermissions = new HashSet<>();
            conflictingAlarmIds = new HashSet<>();
        }

        /**
         * Setters clear and copy into the result's own collections, and getters return fresh
         * copies, so callers can't change a result after validation.
         */
        private void setFieldErrors(Map<ValidationField, Collection<ValidationError>> errors) {
            fieldErrors.clear();
            fieldErrors.putAll(errors);
        }

        public Map<ValidationField, Collection<ValidationError>> getFieldErrors() {
            return new HashMap<>(fieldErrors);
        }

        private void setPendingObjects(Set<Object> toSet) {
            pendingObjects.clear();
            pendingObjects.addAll(toSet);
        }

        public Set<Object> getPendingObjects() {
            return new HashSet<>(pendingObjects);
        }


        private void setRequiredPermissions(Set<RequiredPermission> toSet) {
            requiredPermissions.clear();
            requiredPermissions.addAll(toSet);
        }

        public Set<RequiredPermission> getRequiredPermissions() {
            return new HashSet<>(requiredPermissions);
        }


        public Set<Integer> getConflictingAlarmIds() {
            return new HashSet<>(conflictingAlarmIds);
        }

        private void setConflictingAlarmIds(Set<Integer> toSet) {
            conflictingAlarmIds.clear();
            conflictingAlarmIds.addAll(toSet);
        }
    }
}
