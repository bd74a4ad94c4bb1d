/*
 * Saves new alarms, edits stored ones and can activate them, reporting each outcome through
 * AlarmSaveListener. Each public entry gets a ValidationResolver result and runs it through
 * validate, which checks field errors, required permissions, schedule conflicts and then pending
 * objects. The first failing check notifies the listener and stops the save. Alarms that pass are
 * written by insertAlarm or updateAlarm, which also sync AlarmScheduler and fire the schedule
 * callbacks. saveAndUse and a changed active alarm are then passed to AlarmActivator.
 */
package com.jalleria.alarm_me.alarm.control;

import android.content.Context;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.database.ActiveAlarmTable;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.svc.AlarmScheduler;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.permission.check.ValidationResolver;
import com.jalleria.alarm_me.validation.AlarmValidator;
import com.jalleria.alarm_me.validation.ValidationError;
import com.jalleria.alarm_me.validation.ValidationField;
import com.jalleria.alarm_me.permission.required.RequiredPermission;
import com.jalleria.alarm_me.util.message.Navigator;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlarmSaveController {

    /**
     * A null policy asks the user through onConflictMessage; REPLACE_EXISTING_SCHEDULE cancels the
     * conflicting alarms' schedules.
     */
    public enum ConflictPolicy {
        REPLACE_EXISTING_SCHEDULE,
        APPEND_SCHEDULE
    }


    /**
     * Sent back with the builder on permission or conflict stops, so the caller knows which entry
     * point to repeat.
     */
    public enum SaveMode {
        SAVE,
        SAVE_AND_USE,
        EDIT
    }

    private static final Logger log = new Logger(AlarmSaveController.class);
    private final Context context;
    private final ActiveAlarmTable activeAlarmTable;
    private final AlarmsTable alarmStore;
    private final AlarmScheduler scheduler;
    private final AlarmSaveListener listener;
    private final AlarmValidator alarmValidator;
    private final ValidationResolver validationResolver;
    private final AlarmActivator activator;

    public interface AlarmSaveListener {

        boolean hasPermission();

        void onRequirementsNeeded(Set<RequiredPermission> permissions, Alarm.AlarmBuilder builder, SaveMode saveMode);

        void onConflictsFound(Map<ValidationField, Collection<ValidationError>> conflicts);

        void onSetConflicts(Set<Object> conflictSets);

        void onScheduleChanged();

        void onScheduleRemoved();

        void onAlarmSaved(Alarm alarmBuilder);

        void onError(Exception e);

        void onConflictMessage(String message,Alarm.AlarmBuilder builder,SaveMode saveMode);
    }


    /**
     * The scheduler, validator and resolver are built here. The scheduler wraps the same alarm
     * store, and the validator uses the active table's helper.
     */
    public AlarmSaveController(Context context, AlarmActivator activator, AlarmsTable alarmStore, ActiveAlarmTable activeAlarmTable, AlarmSaveListener listener) {
        this.context = context;
        this.activator = activator;
        this.alarmStore = alarmStore;
        this.activeAlarmTable = activeAlarmTable;
        this.scheduler = new AlarmScheduler(alarmStore);
        this.listener = listener;
        this.alarmValidator = new AlarmValidator(activeAlarmTable.getHelper());
        this.validationResolver = new ValidationResolver(context, scheduler, alarmValidator);
    }

    /**
     * Uses validationResolver.validate, while save and edit use validateWithGroup. Returns true
     * only if the insert succeeded and the activator started the alarm.
     */
    public boolean saveAndUse(Alarm.AlarmBuilder builder, ConflictPolicy policy) {
        try {
            final ValidationResolver.ValidationResult result = validationResolver.validate(builder);

            if (!validate(result, builder, policy,SaveMode.SAVE_AND_USE)) {
                return false;
            }
            // insertAlarm reports its own errors to the listener before returning NO_ALARM_ID.
            final int id = insertAlarm(builder.build());

            if (id == Alarm.AlarmBuilder.NO_ALARM_ID) {
                return false; //there was an error inserting alarm
            }
            // The alarm is reloaded by id so the activator works on the stored row, id included.
            Alarm alarm = alarmStore.getAlarm(id);
            return activator.activate(Collections.singleton(alarm));
        } catch (Exception e) {
            listener.onError(e);
            return false;
        }
    }

    /**
     * Returns the new id, or NO_ALARM_ID when validation stops the save or any exception is passed
     * to onError.
     */
    public int save(Alarm.AlarmBuilder builder, ConflictPolicy policy) {

        int id = Alarm.AlarmBuilder.NO_ALARM_ID;
        try {

            final ValidationResolver.ValidationResult result = validationResolver.validateWithGroup(builder);

            if (!validate(result, builder, policy,SaveMode.SAVE)) {
                return id;
            }

            return insertAlarm(builder.build());
        } catch (Exception e) {
            listener.onError(e);
            return id;
        }
    }

    /**
     * Returns false at the first blocking check, after the listener has been told. Conflicts are
     * handled only once fields and permissions pass.
     */
    private boolean validate(ValidationResolver.ValidationResult result, Alarm.AlarmBuilder builder, ConflictPolicy policy,SaveMode saveMode) {
        //validate field
        if (!result.getFieldErrors().isEmpty()) {
            listener.onConflictsFound(result.getFieldErrors());
            return false;
        }


        if (!result.getRequiredPermissions().isEmpty()) {
            listener.onRequirementsNeeded(result.getRequiredPermissions(),builder,saveMode);
            return false;
        }
        //resolve schedule conflicts
        if (!result.getConflictingAlarmIds().isEmpty()) {
            if (!resolveConflicts(result.getConflictingAlarmIds(), builder, policy,saveMode)) {
                return false;
            }
        }
        // Pending objects block the save only when the listener reports no permission.
        if (!result.getPendingObjects().isEmpty()) {
            if (!listener.hasPermission()) {
                listener.onSetConflicts(result.getPendingObjects());
                return false;
            }
        }
        return true;
    }

    /**
     * codes are the ids of alarms whose schedules conflict. With no policy a message is built, for
     * example names Work and Gym give the plural text, a space, then "Work,Gym"; a single name
     * gives the singular text and " Work".
     */
    private boolean resolveConflicts(Set<Integer> codes, Alarm.AlarmBuilder builder, ConflictPolicy policy,SaveMode saveMode) {
        if (policy == null) {
            List<String> names = alarmStore.getAlarmNames(codes);
            StringBuilder sb = new StringBuilder();
            sb.append(context.getString(names.size() > 1 ? R.string.theres_schd_conflic_msg_plural : R.string.theres_schd_conflic_msg_singular));
            sb.append(" ");
            String separator = "";
            for (String s : names) {
                sb.append(separator);
                separator = ",";
                sb.append(s);
            }
            listener.onConflictMessage(sb.toString(),builder,saveMode);
            return false;
        } else if (policy == ConflictPolicy.REPLACE_EXISTING_SCHEDULE) {
            try {
                // Once the conflicting schedules are cancelled, returning true lets the save
                // continue.
                scheduler.cancelAlarms(codes);
                return true;
            } catch (Exception e) {
                listener.onError(e);
                return false;
            }
        } else {
            listener.onError(new UnsupportedOperationException("need to implement " + policy.toString()));
            return false;
        }

    }


    /**
     * Validates as save does, then updates the builder's source alarm in place. Any failure
     * returns false.
     */
    public boolean edit(Alarm.AlarmBuilder builder, ConflictPolicy policy) {
        try {
            final ValidationResolver.ValidationResult result = validationResolver.validateWithGroup(builder);

            if (!validate(result, builder, policy,SaveMode.EDIT)) {
                return false;
            }

            return updateAlarm(builder.build(), builder.getSource());
        } catch (Exception e) {
            listener.onError(e);
        }
        return false;
    }

    /**
     * The row update must succeed or the method stops. Schedule sync errors are reported but do
     * not stop it, so true can be returned even after a schedule failure.
     */
    private boolean updateAlarm(Alarm updated, Alarm source) {
        try {
            alarmStore.updateAlarm(updated, source);
        } catch (Exception e) {
            listener.onError(e);
            return false;
        }
        try {
            if (updated.getSchedule() != null) {
                // updateSchedule gets both the new and the old schedule so it can replace the
                // earlier trigger.
                scheduler.updateSchedule(source.getAlarmId(), updated.getSchedule(), source.getSchedule());
                // Listener callbacks follow the shown code: a scheduled result reports a change,
                // and dropping an earlier schedule reports onScheduleRemoved.
                if (updated.getSchedule().isEnabled()) {
                    listener.onScheduleChanged();
                } else if (source.getSchedule() != null && source.getSchedule().isEnabled()) {
                    listener.onScheduleRemoved();
                }

            } else if (source.getSchedule() != null) {
                // The edited alarm has no schedule but the source had one, so the old schedule is
                // cancelled. onScheduleRemoved fires even if that schedule was disabled.
                scheduler.cancelSchedule(source.getAlarmId(), source.getSchedule());
                listener.onScheduleRemoved();
            }
        } catch (Exception e) {
            listener.onError(e);
        }
        // A running alarm is stopped and restarted from the reloaded row so it uses the edited
        // settings. onAlarmSaved is called only when that restart fails.
        if (activeAlarmTable.isActive(source.getAlarmId())) {
            Navigator.sendStopAlarm(context, source.getAlarmId());
            log.logLine("getting updated alarm from database");
            Alarm alarm = alarmStore.getAlarm(source.getAlarmId());
            if (!activator.activate(Collections.singleton(alarm))) {
                listener.onAlarmSaved(alarm);
            }
        }

        Answers.getInstance().logCustom(new CustomEvent("Edit Alarm"));
        return true;
    }

    /**
     * Reports only alarmValidator field conflicts; nothing is saved.
     */
    public void checkConflicts(Alarm.AlarmBuilder builder) {
        Map<ValidationField, Collection<ValidationError>> conflictMap = alarmValidator.validate(builder);
        if (!conflictMap.isEmpty()) {
            listener.onConflictsFound(conflictMap);
        }
    }


    private int insertAlarm(Alarm alarm) {
        // On NO_ALARM_ID the method returns before scheduling, analytics or the toast.
        final int id = alarmStore.insertAlarm(alarm);
        if (id == Alarm.AlarmBuilder.NO_ALARM_ID) {
            listener.onError(new RuntimeException("NO alarm ID detected on add alarm!"));
            return id;
        }
        if (alarm.getSchedule() != null) {
            try {
                // The schedule is registered even when it is disabled, but onScheduleChanged fires
                // only for an enabled one. A scheduling error is reported, and the id is still
                // returned.
                scheduler.scheduleAlarm(id, alarm.getSchedule());
                if (alarm.getSchedule().isEnabled()) {
                    listener.onScheduleChanged();
                }
            } catch (Exception e) {
                listener.onError(e);
            }
        }

        Answers.getInstance().logCustom(new CustomEvent("Saved Alarm"));
        Toast.makeText(context, context.getString(R.string.alarm_name_saved_as, alarm.getTitle()), Toast.LENGTH_SHORT).show();
        return id;
    }


}
