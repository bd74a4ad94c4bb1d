/*
 * Builds a weekday repeat set together with its display text. The three preset sets map to fixed
 * string resources, and any other non-empty set becomes its day names joined by commas.
 */
package com.jalleria.alarm_me.model;

import android.content.Context;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings.Weekday;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The start time is always null when created through the builder.
 */
public class RepeatDescription extends ScheduledValue<Set<Weekday>> {
    private final String description;

    private RepeatDescription(Set<Weekday> value, TimeOfDay startTime, String description) {
        super(value, startTime);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public static class RepeatDescriptionBuilder implements Serializable {
        private final Set<Weekday> days = new HashSet<>();

        public RepeatDescriptionBuilder setDays(Set<Weekday> days) {
            // Replaces rather than merges, so calling setDays twice keeps only the second set.
            this.days.clear();
            this.days.addAll(days);
            return this;
        }

        public RepeatDescription buildDescription(Context context) {
            String description = null;
            if (AlarmSettings.WEEKDAYS.equals(days)) {
                description = context.getString(R.string.weekdays);
            } else if (AlarmSettings.WEEKEND.equals(days)) {
                description = context.getString(R.string.weekends);
            } else if (AlarmSettings.ALL_DAYS.equals(days)) {
                description = context.getString(R.string.everyday);
            } else if (days.size() > 0) {
                StringBuilder builder = new StringBuilder();

                // Names follow HashSet iteration order, not week order.
                for (Weekday weekday : days) {
                    builder.append(weekday.getName(context))
                            .append(", ");
                }

                String withComma = builder.toString();
                // Drops the trailing separator: names A and B give "A, B, " and then "A, B".
                description = withComma.substring(0, withComma.length() - ", ".length());
            }

            return new RepeatDescription(days, null, description);
        }
    }
}
