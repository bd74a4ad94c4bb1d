/*
 * Validates an alarm's schedule settings and returns its errors keyed by the SCHEDULE and
 * SCHEDULED fields. A disabled schedule yields no errors. An enabled one is checked for its
 * schedule type, then its outputs, then its sound. The type check delegates to a date validator
 * for BY_DAY or a weekday validator for REPEAT. The notification, ringtone and media validators
 * come from AlarmValidator, so scheduled alerts follow the same rules as the main alert.
 */
package com.jalleria.alarm_me.validation;

import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings;
import com.jalleria.alarm_me.model.Frequency;
import com.jalleria.alarm_me.model.ScheduleDate;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.alarm_settings.AlarmRingtone;
import com.jalleria.alarm_me.util.Logger;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ScheduleValidator {
    private final ScheduleTypeValidator scheduleTypeValidator = new ScheduleTypeValidator();
    private final AlarmValidator.NotificationSettingsValidator notificationValidator;
    private final AlarmValidator.RingtoneValidator ringtoneValidator;
    private final AlarmValidator.MediaConfigurationValidator mediaConfigurationValidator;

    ScheduleValidator(final AlarmValidator.NotificationSettingsValidator notificationValidator,
            final AlarmValidator.RingtoneValidator ringtoneValidator,
            final AlarmValidator.MediaConfigurationValidator mediaConfigurationValidator) {
        this.notificationValidator = notificationValidator;
        this.ringtoneValidator = ringtoneValidator;
        this.mediaConfigurationValidator = mediaConfigurationValidator;
    }

    /**
     * inputData must be non-null because isEnabled() is called on it at once. AlarmValidator
     * checks for null before calling.
     */
    Map<ValidationField, Collection<ValidationError>> validate(
            final AlarmSettings inputData) {
        if (!inputData.isEnabled()) {
            // The disabled case returns an immutable empty map. The caller only tests isEmpty
            // before merging.
            return Collections.emptyMap();
        }
        final Map<ValidationField, Collection<ValidationError>> errors = new HashMap<>();
        ErrorMaps.putIfNotEmpty(errors, ValidationField.SCHEDULE_VALIDATION,
                scheduleTypeValidator.validate(inputData));
        ErrorMaps.putIfNotEmpty(errors, ValidationField.SCHEDULED_NOTIFICATION_TYPE_VALIDATION,
                notificationValidator.validate(inputData.getOutputs()));
        // As for the main alert, the sound is checked only when the outputs use audio, and a
        // missing sound reports only NO_MEDIA_SELECTED.
        if (AlertType.usesAudioOutput(inputData.getOutputs())) {
            if (inputData.getSound() == null) {
                errors.put(ValidationField.SCHEDULED_ALARM_MEDIA_ITEM,
                        Collections.singleton(ValidationError.NO_MEDIA_SELECTED));
            } else {
                ErrorMaps.putIfNotEmpty(errors, ValidationField.SCHEDULED_ALARM_MEDIA_ITEM_RINGTONE,
                        ringtoneValidator.validate(inputData.getSound().getRingtone()));
                // The sound is copied into a new AlarmRingtone builder because the shared media
                // validator takes a StreamVolume.Builder.
                ErrorMaps.putIfNotEmpty(errors, ValidationField.SCHEDULED_ALARM_MEDIA_CONFIGURATION,
                        mediaConfigurationValidator.validate(
                                AlarmRingtone.builder().copyFrom(inputData.getSound()).getVolumeBuilder()));
            }
        }
        return errors;
    }

    /**
     * A null list and an empty list both count as having no items.
     */
    private boolean hasItems(final List list) {
        return list != null && list.size() > 0;
    }

    /**
     * Check to ensure that 1. a schedule by day or day of week is selected and 2. if neither is selected, then
     * an error should be returned.
     */
    private final class ScheduleTypeValidator extends Validator<AlarmSettings> {
        private final Logger logger = new Logger(ScheduleTypeValidator.class);
        private final DateValidator dateValidator = new DateValidator();
        private final WeekdayValidator weekdayValidator = new WeekdayValidator();

        @Override
        void collectErrors(final Set<ValidationError> errors,
                final AlarmSettings inputData) {
            // A missing use type returns at once, so neither dates nor frequencies are examined.
            if (inputData.getUseType() == null) {
                errors.add(ValidationError.SCHEDULE_TYPE_NOT_SPECIFIED);
                return;
            }
            // Only the list that matches the use type is checked. For example, BY_DAY ignores any
            // frequencies that are set.
            switch (inputData.getUseType()) {
                case BY_DAY:
                    errors.addAll(dateValidator.validate(inputData.getDaysSelected()));
                    break;
                case REPEAT:
                    errors.addAll(weekdayValidator.validate(inputData.getFrequencies()));
                    break;
                // An unrecognised type is only logged and adds no error, so the schedule-type
                // field passes.
                default:
                    logger.logThrowable(new IllegalStateException(
                            "Could not validate schedule, do not know how to handle schedule type:" +
                                    inputData.getUseType()));
                    break;
            }
        }
    }

    /**
     * At least one schedule date must be selected, and none of them may lie before the current time.
     */
    private final class DateValidator extends Validator<List<ScheduleDate>> {
        @Override
        void collectErrors(final Set<ValidationError> errors,
                final List<ScheduleDate> inputData) {
            if (!hasItems(inputData)) {
                errors.add(ValidationError.NO_DATE_SELECTED);
                return;
            }
            // The current time is read once, so every date is compared against the same instant.
            final Date currentDate = Calendar.getInstance().getTime();
            for (final ScheduleDate scheduleDate : inputData) {
                if (scheduleDate.toCalendarTime().before(currentDate)) {
                    errors.add(ValidationError.DATE_SELECTED_BEFORE_TODAY);
                    // DATE_SELECTED_BEFORE_TODAY is reported once, at the first past date found.
                    return; // return early once it is invalid
                }
            }
        }
    }

    /**
     * The input data must not be empty.
     */
    private final class WeekdayValidator extends Validator<List<Frequency>> {
        private final Logger logger = new Logger(WeekdayValidator.class);

        @Override
        void collectErrors(final Set<ValidationError> errors,
                final List<Frequency> inputData) {
            // A null or empty frequency list stops here with a single error.
            if (!hasItems(inputData)) {
                errors.add(ValidationError.NO_FQ_SELECTED);
                return;
            }
            // every frequency must have a time
            for (final Frequency frequency : inputData) {
                // no valid time exists for this frequency
                if (frequency.getTimePeriod() == null) {
                    // Each day with no time adds its own day-specific error. Monday and Friday
                    // both lacking times give MON_NO_TIME_SELECTED and FRI_NO_TIME_SELECTED.
                    ValidationError error;
                    switch (frequency.getValue()) {
                        case MON:
                            error = ValidationError.MON_NO_TIME_SELECTED;
                            break;
                        case TUES:
                            error = ValidationError.TUES_NO_TIME_SELECTED;
                            break;
                        case WED:
                            error = ValidationError.WED_NO_TIME_SELECTED;
                            break;
                        case THURS:
                            error = ValidationError.THURS_NO_TIME_SELECTED;
                            break;
                        case FRI:
                            error = ValidationError.FRI_NO_TIME_SELECTED;
                            break;
                        case SAT:
                            error = ValidationError.SAT_NO_TIME_SELECTED;
                            break;
                        case SUN:
                            error = ValidationError.SUN_NO_TIME_SELECTED;
                            break;
                        default:
                            logger.logThrowable(new UnsupportedOperationException(
                                    "Do not know fq: " + frequency.getValue()));
                            error = null;
                    }
                    errors.add(error);
                }
            }
        }
    }
}
