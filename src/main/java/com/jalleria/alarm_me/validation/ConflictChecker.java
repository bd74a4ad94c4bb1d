package com.jalleria.alarm_me.validation;

import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings;
import com.jalleria.alarm_me.model.ScheduledValue;
import com.jalleria.alarm_me.model.SparseList;
import com.jalleria.alarm_me.svc.AlarmScheduler;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class simply checks if any of the current alarms are conflicting in some way with the schedule that
 * the alarm is currently being given.
 */
public final class ConflictChecker {
    /**
     * Supplies the schedules already stored, to compare against.
     */
    private final AlarmScheduler alarmScheduler;

    public ConflictChecker(final AlarmScheduler alarmScheduler) {
        this.alarmScheduler = alarmScheduler;
    }

    /**
     * Returns the ids of alarms whose schedules match the proposed one; empty when the schedule is
     * missing or disabled.
     */
    public Set<Integer> findConflicts(final int alarmId, final AlarmSettings proposedRepeatInformation) {
        // return immediately if there is no enabled schedule
        if (proposedRepeatInformation == null || !proposedRepeatInformation.isEnabled()) {
            return Collections.emptySet();
        }
        final SparseList<List<ScheduledValue>> alarms = alarmScheduler.findMatchingSchedules(alarmId,
                proposedRepeatInformation);
        // An empty result still returns the shared empty set rather than a new one.
        if (alarms.size() <= 0) {
            return Collections.emptySet();
        }
        // The keys of the sparse list are the ids of the conflicting alarms.
        return new HashSet<>(alarms.keys());
    }
}
