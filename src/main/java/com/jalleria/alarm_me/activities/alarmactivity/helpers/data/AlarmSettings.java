/*
 * Holds an alarm's settings as a Serializable value built through the nested Builder: repeat type,
 * frequencies, selected dates, alert outputs, ringtone, vibrate, label and the enabled flag.
 * Builder collects the values, and copyFrom either seeds it from existing settings or resets it.
 * setOutputs also sets the ringtone volume's stream type from the chosen outputs. build() builds a
 * ringtone only when the outputs use audio and leaves the sound null otherwise. It copies the
 * frequency and date lists but hands over the outputs list itself. RepeatType and Weekday map
 * their constants to string resources, which need a Context to resolve.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers.data;

import android.content.Context;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.Frequency;
import com.jalleria.alarm_me.model.ScheduleDate;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.alarm_settings.AlarmRingtone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class contains the settings used for each alarm.
 */
public class AlarmSettings implements Serializable {
    //Enum storing what repeat type it uses - repeat, or by specific days
    public enum RepeatType {
        BY_DAY(R.string.by_day),
        REPEAT(R.string.repeat);

        private final int resId;

        RepeatType(int resId) {
            this.resId = resId;
        }

        /**
         * The resource is looked up on each call, so the text follows the Context's current
         * configuration.
         */
        public String getText(Context context) {
            return context.getString(resId);
        }
    }

    //Enum of weekday names, short and long.
    public enum Weekday {
        MON(R.string.monday_short, R.string.monday),
        TUES(R.string.tuesday_short, R.string.tuesday),
        WED(R.string.wednesday_short, R.string.wednesday),
        THURS(R.string.thursday_short, R.string.thursday),
        FRI(R.string.friday_short, R.string.friday),
        SAT(R.string.saturday_short, R.string.saturday),
        SUN(R.string.sunday_short, R.string.sunday);
        private final int shortNameRes;
        private final int nameRes;

        Weekday(int shortNameRes, int nameRes) {
            this.shortNameRes = shortNameRes;
            this.nameRes = nameRes;
        }

        //Returns the short name
        public String getShortName(final Context context) {
            return context.getString(shortNameRes);
        }

        //Returns the full name
        public String getName(final Context context) {
            return context.getString(nameRes);
        }
    }

    /**
     * Monday through Friday; together with WEEKEND it covers every Weekday value.
     */
    public static final Set<AlarmSettings.Weekday> WEEKDAYS =
            new HashSet<>(Arrays.asList(AlarmSettings.Weekday.MON, AlarmSettings.Weekday.TUES,
                    AlarmSettings.Weekday.WED, AlarmSettings.Weekday.THURS, AlarmSettings.Weekday.FRI));

    public static final Set<AlarmSettings.Weekday> WEEKEND =
            new HashSet<>(Arrays.asList(AlarmSettings.Weekday.SAT, AlarmSettings.Weekday.SUN));

    /**
     * Holds all seven days; each AlarmSettings constructor call adds them again, which leaves the set at
     * seven entries because it is a set.
     */
    public static final Set<AlarmSettings.Weekday> ALL_DAYS = new HashSet<>(Arrays.asList(Weekday.values()));

    /**
     * These lists start empty and the constructor copies into them, so later Builder edits to
     * frequencies or dates do not reach a built instance.
     */
    private final List<Frequency> frequencies = new ArrayList<>();
    private final List<ScheduleDate> daysSelected = new ArrayList<>();
    private final RepeatType useType;
    private final boolean vibrate;
    private final String label;
    private final List<AlertType> outputs;
    private final AlarmRingtone sound;
    private final boolean enabled;

    private AlarmSettings(final RepeatType useType, final List<Frequency> frequencies,
                          final List<ScheduleDate> daysSelected, final List<AlertType> outputs, final AlarmRingtone sound,
                          final boolean enabled, final boolean vibrate, final String label) {
        //List of all 7 days
        ALL_DAYS.addAll(WEEKDAYS);
        ALL_DAYS.addAll(WEEKEND);

        this.useType = useType;
        this.vibrate = vibrate;
        this.label = label;
        this.frequencies.clear();
        // The builder's lists are only ever cleared and refilled, never set to null, so addAll
        // gets a non-null argument when called from build().
        this.frequencies.addAll(frequencies);
        this.daysSelected.clear();
        this.daysSelected.addAll(daysSelected);

        // Unlike the two lists above, outputs is kept as the builder's own list. A later
        // setOutputs on the same builder therefore changes this instance's outputs too.
        this.outputs = outputs;
        // Null whenever the outputs include no audio output, as decided in build().
        this.sound = sound;
        this.enabled = enabled;
    }

    //Create a new alarm settings builder object
    public static Builder newBuilder() {
        return new Builder();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<Frequency> getFrequencies() {
        return frequencies;
    }

    public List<ScheduleDate> getDaysSelected() {
        return daysSelected;
    }

    public RepeatType getUseType() {
        return useType;
    }

    public List<AlertType> getOutputs() {
        return outputs;
    }

    public AlarmRingtone getSound() {
        return sound;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        // Reports only the repeat type, frequencies and selected dates; useType must be non-null
        // here because name() is called on it.
        return "Use Type: " + useType.name() + "\n " + "frequency: " + (frequencies != null ?
                frequencies.toString() : null) + "\n " + "daysSelected: " + (daysSelected != null ?
                daysSelected.toString() : null);
    }

    /**
     * A new Builder starts with no label, empty lists, no repeat type, disabled and not vibrating,
     * plus a fresh ringtone builder.
     */
    public static class Builder implements Serializable {
        private String label;
        private List<Frequency> frequencies = new ArrayList<>();
        private List<ScheduleDate> daysSelected = new ArrayList<>();
        private RepeatType useType = null;
        private boolean enabled = false;
        //Speaker and/or headphones
        private List<AlertType> outputs = new ArrayList<>();
        /**
         * This ringtone builder is never replaced: setSound copies into it, and setOutputs edits
         * its volume settings in place.
         */
        private AlarmRingtone.RingtoneBuilder sound = AlarmRingtone.builder();
        private boolean vibrate = false;

        //Uses the AlarmSettings class as the base to fill in the alarm settings for this class, or clear them all if alarmSettings is null
        public Builder copyFrom(final AlarmSettings alarmSettings) {
            // The null branch resets every field to its starting value. setOutputs(null) empties
            // the outputs but leaves the stream type unchanged, and resetting the sound is left to
            // RingtoneBuilder.copyFrom(null).
            if (alarmSettings == null) {
                setFrequencies(null);
                setDaysSelected(null);
                setUseType(null);
                setEnabled(false);
                setOutputs(null);
                setSound(null);
                setVibrate(false);
                setLabel(null);
            } else {
                // Each list setter copies contents, so this builder's lists stay separate from
                // those of alarmSettings.
                setFrequencies(alarmSettings.getFrequencies());
                setDaysSelected(alarmSettings.getDaysSelected());
                setUseType(alarmSettings.getUseType());
                setEnabled(alarmSettings.isEnabled());
                setOutputs(alarmSettings.getOutputs());
                setSound(alarmSettings.getSound());
                setVibrate(alarmSettings.isVibrate());
                setLabel(alarmSettings.getLabel());
            }
            return this;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Returns the live ringtone builder, so callers can edit the ringtone in place; setOutputs
         * uses this to set the stream type.
         */
        public AlarmRingtone.RingtoneBuilder getSound() {
            return sound;
        }

        public Builder setSound(AlarmRingtone sound) {
            // Copies into the existing ringtone builder instead of swapping it, so references
            // already obtained through getSound stay valid.
            this.sound.copyFrom(sound);
            return this;
        }

        public List<AlertType> getOutputs() {
            return outputs;
        }

        //Sets the output settings to use, and match the proper volume settings
        public Builder setOutputs(List<AlertType> outputs) {
            // Clearing first means an empty or null argument leaves no outputs, and the
            // stream-type branch below is skipped.
            this.outputs.clear();

            //If outputs is empty or null, leave the list empty, else add the outputs
            if (outputs != null && !outputs.isEmpty()) {
                this.outputs.addAll(outputs);

                //Select the stream type to use
                if (outputs.contains(AlertType.SPEAKER)) {
                    // SPEAKER takes priority: for [HEADPHONE, SPEAKER] the speaker stream is
                    // chosen, and HEADPHONE is only used when SPEAKER is absent.
                    getSound().getVolumeBuilder().setStreamType(AlertType.SPEAKER.getStreamType());
                } else if (outputs.contains(AlertType.HEADPHONE)) {
                    getSound().getVolumeBuilder().setStreamType(AlertType.HEADPHONE.getStreamType());
                } else {
                    // The outputs include neither SPEAKER nor HEADPHONE, so no stream type is set.
                    getSound().getVolumeBuilder().setStreamType(null);
                }
            }
            return this;
        }

        public List<ScheduleDate> getDaysSelected() {
            return daysSelected;
        }

        /**
         * A null or empty argument leaves the dates empty; otherwise the elements are copied, not
         * the list reference.
         */
        public Builder setDaysSelected(List<ScheduleDate> daysSelected) {
            this.daysSelected.clear();
            if (daysSelected != null && !daysSelected.isEmpty()) {
                this.daysSelected.addAll(daysSelected);
            }
            return this;
        }

        public List<Frequency> getFrequencies() {
            return frequencies;
        }

        /**
         * Same rule as setDaysSelected: null or empty clears the list, otherwise the contents are
         * copied.
         */
        public Builder setFrequencies(List<Frequency> frequencies) {
            this.frequencies.clear();
            if (frequencies != null && !frequencies.isEmpty()) {
                this.frequencies.addAll(frequencies);
            }
            return this;
        }

        public RepeatType getUseType() {
            return useType;
        }

        public Builder setUseType(RepeatType useType) {
            this.useType = useType;
            return this;
        }

        public boolean isVibrate() {
            return vibrate;
        }

        public Builder setVibrate(boolean vibrate) {
            this.vibrate = vibrate;
            return this;
        }

        public String getLabel() {
            return label;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public AlarmSettings build() {
            // AlertType.usesAudioOutput decides whether sound.build() runs; without an audio
            // output the sound is null and the ringtone builder's state is ignored.
            return new AlarmSettings(useType, frequencies, daysSelected,
                    outputs, AlertType.usesAudioOutput(outputs) ? sound.build() : null,
                    enabled, vibrate, label);
        }
    }
}
