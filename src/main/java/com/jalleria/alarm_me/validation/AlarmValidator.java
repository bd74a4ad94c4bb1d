/*
 * Checks an alarm builder field by field and collects the failures into a map keyed by
 * ValidationField. validate runs the name, distance, location and alert-type checks first. It
 * checks the ringtone and volume only when the chosen alert types use audio output, and last it
 * merges in the errors of any attached schedule. Each check is a Validator subclass whose
 * collectErrors fills a fresh set, and ErrorMaps drops empty sets, so only failing fields get an
 * entry.
 */
package com.jalleria.alarm_me.validation;

import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.model.Distance;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.alarm.NamedLocation;
import com.jalleria.alarm_me.model.alarm_settings.StreamVolume;
import com.jalleria.alarm_me.model.ringtone.RingtoneSource;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class to validate the requested alarm settings. Each field will have its own validation, which is encapsulated
 * into this class.
 */
public final class AlarmValidator {
    private final DistanceValidator distanceValidator = new DistanceValidator();
    private final LocationValidator locationValidator = new LocationValidator();
    // shared with the schedule validator
    private final NotificationSettingsValidator notificationSettingsValidator = new NotificationSettingsValidator();
    private final RingtoneValidator ringtoneValidator = new RingtoneValidator();
    private final MediaConfigurationValidator mediaConfigurationValidator = new MediaConfigurationValidator();
    /**
     * Built with the repository because duplicate names are found by a database lookup.
     */
    private final AlarmNameValidator nameValidator;
    private final ScheduleValidator scheduleValidator;

    public AlarmValidator(final AlarmsDbHelper repository) {
        this.nameValidator = new AlarmNameValidator(repository);
        // ScheduleValidator receives these same ringtone, media and notification validator
        // instances, so the scheduled sound follows the main alert's rules. Each validate call
        // builds its own error set, so sharing them carries no state between calls.
        this.scheduleValidator = new ScheduleValidator(notificationSettingsValidator, ringtoneValidator,
                mediaConfigurationValidator);
    }

    /**
     * Validate the given alarm information. Return the complete validation errors, keyed by field. If the returned
     * map is empty, no validation errors exist.
     * @param alarmBuilder     alarm to validate
     * @return validation errors
     */
    public Map<ValidationField, Collection<ValidationError>> validate(
            final Alarm.AlarmBuilder alarmBuilder) {
        // A new HashMap on every call. An empty result therefore means the alarm passed.
        final Map<ValidationField, Collection<ValidationError>> errors = new HashMap<>();

        // validate name
        ErrorMaps.putIfNotEmpty(errors, ValidationField.ALARM_NAME_VALIDATION,
                nameValidator.validate(alarmBuilder));

        // ensure there is a distance
        ErrorMaps.putIfNotEmpty(errors, ValidationField.DISTANCE,
                distanceValidator.validate(alarmBuilder.getRadiusBuilder()));

        // The distance and location validators dereference the radius and location builders
        // without a null check, so the alarm builder must carry both.
        ErrorMaps.putIfNotEmpty(errors, ValidationField.LOCATION_VALIDATION,
                locationValidator.validate(alarmBuilder.getLocationBuilder()));

        // alarm type
        ErrorMaps.putIfNotEmpty(errors, ValidationField.NOTIFICATION_TYPE_VALIDATION,
                notificationSettingsValidator.validate(alarmBuilder.getAlertTypes()));

        // do not validate the alert if no audio outputs are being used
        if (AlertType.usesAudioOutput(alarmBuilder.getAlertTypes())) {
            // With audio outputs but no alert builder, only NO_MEDIA_SELECTED is reported, and
            // neither the ringtone check nor the volume check runs.
            if (alarmBuilder.getAlertBuilder() == null) {
                errors.put(ValidationField.MAIN_ALARM_MEDIA_ITEM,
                        Collections.singleton(ValidationError.NO_MEDIA_SELECTED));
            } else {
                // Ringtone and volume are checked independently, so one alert can report errors
                // under both media keys.
                ErrorMaps.putIfNotEmpty(errors, ValidationField.MAIN_ALARM_MEDIA_ITEM_RINGTONE,
                        ringtoneValidator.validate(alarmBuilder.getAlertBuilder().getRingtone()));
                ErrorMaps.putIfNotEmpty(errors, ValidationField.MAIN_ALARM_MEDIA_CONFIGURATION,
                        mediaConfigurationValidator.validate(alarmBuilder.getAlertBuilder().getVolumeBuilder()));
            }
        }

        // return early if no schedule exists
        if (alarmBuilder.getSchedule() == null) {
            return errors;
        }
        // Every key ScheduleValidator can return is a SCHEDULE or SCHEDULED field, so putAll never
        // replaces an entry added above.
        final Map<ValidationField, Collection<ValidationError>> scheduleErrors =
                scheduleValidator.validate(alarmBuilder.getSchedule());
        if (!scheduleErrors.isEmpty()) {
            errors.putAll(scheduleErrors);
        }
        return errors;
    }

    /**
     * Check to make sure the distance has units and a value within range.
     */
    private final class DistanceValidator extends Validator<Distance.DistanceBuilder> {
        @Override
        void collectErrors(final Set<ValidationError> errors,
                final Distance.DistanceBuilder inputData) {
            // Checking stops at the first missing piece: no unit gives only NO_DISTANCE_UNITS,
            // even when the value is missing too.
            if (inputData.getUnit() == null) {
                errors.add(ValidationError.NO_DISTANCE_UNITS);
                return;
            }
            if (inputData.getValue() == null) {
                errors.add(ValidationError.NO_DISTANCE_VALUE);
                return;
            }
            // The lower bound tests the raw value, while the upper bound tests getInMiles(). A
            // value of 0 gives RADIUS_TOO_SMALL and never reaches the upper check; a getInMiles()
            // of 4000 or more gives RADIUS_TOO_BIG.
            if (inputData.getValue() <= 0.0) {
                errors.add(ValidationError.RADIUS_TOO_SMALL);
            } else if (inputData.getInMiles() >= 4000.0) {
                errors.add(ValidationError.RADIUS_TOO_BIG);
            }
        }
    }

    private final class LocationValidator extends Validator<NamedLocation.NamedLocationBuilder> {
        @Override
        void collectErrors(final Set<ValidationError> errors,
                final NamedLocation.NamedLocationBuilder inputData) {
            if (inputData.getCoordinate() == null) {
                errors.add(ValidationError.NO_LOCATION);
            }
        }
    }

    public static final class NotificationSettingsValidator extends Validator<List<AlertType>> {
        @Override
        void collectErrors(final Set<ValidationError> errors, final List<AlertType> inputData) {
            // A null list and an empty list both report NO_NOTIFICATION, and the
            // output-combination check is skipped.
            if (inputData == null || inputData.isEmpty()) {
                errors.add(ValidationError.NO_NOTIFICATION);
                return;
            }
            // Having SPEAKER and HEADPHONE together is rejected as one combined error.
            if (inputData.contains(AlertType.SPEAKER) &&
                    inputData.contains(AlertType.HEADPHONE)) {
                errors.add(ValidationError.BAD_NOTIFICATION_SETTINGS);
            }
        }
    }

    /**
     * Validate a ringtone and check to make sure that it has a non-empty uri.
     */
    final class RingtoneValidator extends Validator<RingtoneSource> {
        @Override
        void collectErrors(final Set<ValidationError> errors, final RingtoneSource inputData) {
            // A null ringtone, a null URI string and an empty URI string all give the same error.
            if (inputData == null || inputData.getUriString() == null || inputData.getUriString().isEmpty()) {
                errors.add(ValidationError.INVALID_RINGTONE_FILE);
            }
        }
    }

    /**
     * Simple validator to check if the stream volume information will be valid.
     */
    final class MediaConfigurationValidator
            extends Validator<StreamVolume.Builder> {
        /**
         * Lowest accepted stream type: -1 passes, while -2 gives INVALID_STREAM_MODE.
         */
        private final int defaultStreamMode = -1;

        @Override
        void collectErrors(final Set<ValidationError> errors,
                final StreamVolume.Builder inputData) {
            if (inputData == null) {
                errors.add(ValidationError.NO_MEDIA_CONFIGURATION);
                return;
            }
            // Stream type and volume are checked separately, so a null stream type with volume 0
            // reports both errors.
            if (inputData.getStreamType() == null || inputData.getStreamType() < defaultStreamMode) {
                errors.add(ValidationError.INVALID_STREAM_MODE);
            }
            if (inputData.getVolume() == null || inputData.getVolume() <= 0) {
                errors.add(ValidationError.VOLUME_IS_ZERO);
            }
        }
    }

    /**
     * Simple name validator. Ensures that a name was given and that the name does not already exist.
     */
    public static final class AlarmNameValidator extends Validator<Alarm.AlarmBuilder> {
        private final AlarmsDbHelper repository;

        public AlarmNameValidator(final AlarmsDbHelper repository) {
            this.repository = repository;
        }

        @Override
        void collectErrors(final Set<ValidationError> errors,
                final Alarm.AlarmBuilder inputData) {
            final Alarm editedAlarm = inputData.getSource();
            final String inputName = inputData.getTitle();
            // A missing title returns here, so no database lookup is made.
            if (inputName == null || inputName.isEmpty() || "".equals(inputName)) {
                errors.add(ValidationError.NO_ALARM_NAME);
                return;
            }

            // While editing, keeping the alarm's own title, even in different case, skips the
            // lookup. For example, source 'Home' with input 'HOME' passes unchecked, while 'Work'
            // is looked up.
            if (editedAlarm != null) {
                if (!inputName.equalsIgnoreCase(editedAlarm.getTitle()) &&
                        AlarmsTable.existsByName(inputName, repository)) {
                    errors.add(ValidationError.ALARM_NAME_ALREADY_EXISTS);
                }
            } else {
                if (AlarmsTable.existsByName(inputName, repository)) {
                    errors.add(ValidationError.ALARM_NAME_ALREADY_EXISTS);
                }
            }
        }
    }
}
