/*
 * Finds the hour, minute and AM/PM pickers inside a parent view and converts between them and a
 * 12-hour TimeOfDay. The AM/PM picker's value is an index into Meridiem.values(), and its labels
 * come from Meridiem.names(), so the order of the two must match.
 */
package com.jalleria.alarm_me.activities.alarmactivity.scheduler;

import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.TimeOfDay;
import com.jalleria.alarm_me.util.Logger;

import java.util.Locale;

@SuppressWarnings({"deprecation", "Convert2Lambda"})
public class TimePickerPanel {
    private static final Logger log = new Logger(TimePickerPanel.class);
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private NumberPicker amPmPicker;
    private View root;

    public TimePickerPanel(ViewGroup parent) {
        this.hourPicker = parent.findViewById(R.id.hourPicker);
        this.minutePicker = parent.findViewById(R.id.minutePicker);
        this.amPmPicker = parent.findViewById(R.id.amOrPmPicker);
        this.root = parent;

        setupHourPicker(this.hourPicker);
        setupMinutePicker(this.minutePicker);
        setupPeriodPicker(this.amPmPicker);
    }

    public View getRoot() {
        return this.root;
    }

    // The meridiem is taken by index. For example, a picker value of 1 gives Meridiem.values()[1].
    // The hour is always in the range 1 to 12.
    public TimeOfDay getTimeValue() {
        return new TimeOfDay.TimeOfDayBuilder()
                .setHour(this.hourPicker.getValue())
                .setMinute(this.minutePicker.getValue())
                .setMeridiem(TimeOfDay.Meridiem.values()[this.amPmPicker.getValue()])
                .build();
    }

    // The hour and minute are set directly. The meridiem index is found by a linear search. If
    // nothing matches, the error is logged and the AM/PM picker keeps its previous value. time
    // must not be null.
    public void setTime(TimeOfDay time) {
        this.hourPicker.setValue(time.getHour());
        this.minutePicker.setValue(time.getMinute());
        for (int cx = 0; cx < TimeOfDay.Meridiem.values().length; cx++) {
            if (TimeOfDay.Meridiem.values()[cx] == time.getMeridiem()) {
                this.amPmPicker.setValue(cx);
                return;
            }
        }
        log.logThrowable(
                new IllegalStateException(
                        "Could not find equivalent for TimePeriod indicator: "
                                + time.getMeridiem().name()
                )
        );
    }

    // Uses 12-hour values with no hour 0, matching the meridiem picker.
    private void setupHourPicker(NumberPicker hourPicker) {
        hourPicker.setMinValue(1);
        hourPicker.setMaxValue(12);
    }

    private void setupMinutePicker(NumberPicker minutePicker) {
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        // Pads to two digits, so 5 is shown as "05". A fixed locale keeps this independent of the
        // device settings.
        minutePicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.CANADA, "%02d", value);
            }
        });
    }

    private void setupPeriodPicker(NumberPicker amPmPicker) {
        amPmPicker.setMinValue(0);
        // With N meridiem constants, the range is 0 to N-1, one index for each displayed name.
        amPmPicker.setMaxValue(TimeOfDay.Meridiem.values().length - 1);
        amPmPicker.setDisplayedValues(TimeOfDay.Meridiem.names());
    }
}
