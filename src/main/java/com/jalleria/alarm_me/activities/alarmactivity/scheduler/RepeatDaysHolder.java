/*
 * Builds one table row per weekday, each with a checkbox and a time label, and keeps each row's
 * Frequency in rowToTime. Clicking an unchecked day or its time button opens the shared
 * DateTimePickerDialog for that row's Frequency. The bulk options open the dialog with a
 * description of all days, weekdays or the weekend. updateTime and applySelection write chosen
 * times back and check rows. A row counts as selected only through its checkbox: getCheckedTimes
 * returns the stored Frequency of each checked row, while setTimes, resetRows and showErrors bring
 * rows in line with data or validation results.
 */
package com.jalleria.alarm_me.activities.alarmactivity.scheduler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings;
import com.jalleria.alarm_me.activities.alarmactivity.section.SectionHolder;
import com.jalleria.alarm_me.model.Frequency;
import com.jalleria.alarm_me.model.RepeatDescription;
import com.jalleria.alarm_me.model.TimeOfDay;
import com.jalleria.alarm_me.model.dialog2.DateTimePickerDialog;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.validation.ValidationError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class RepeatDaysHolder extends SectionHolder<List<Frequency>> {
    private static final Logger logger = new Logger(RepeatDaysHolder.class);
    /**
     * Maps each row view to its Frequency. A row's day never changes; only the Frequency stored
     * for it is replaced. HashMap iteration has no fixed order, so results built from it are in no
     * particular day order.
     */
    private final HashMap<View, Frequency> rowToTime = new HashMap<>();
    private View noFqError;
    private TableLayout table;
    /**
     * Links each weekday to its own missing-time validation error; showErrors uses it to color
     * per-day labels.
     */
    private final Map<AlarmSettings.Weekday, ValidationError> noTimeErrorByDay = new HashMap<>();


    RepeatDaysHolder(ViewGroup view, final DateTimePickerDialog dialog) {
        super(view);

        noTimeErrorByDay.put(AlarmSettings.Weekday.MON, ValidationError.MON_NO_TIME_SELECTED);
        noTimeErrorByDay.put(AlarmSettings.Weekday.TUES, ValidationError.TUES_NO_TIME_SELECTED);
        noTimeErrorByDay.put(AlarmSettings.Weekday.WED, ValidationError.WED_NO_TIME_SELECTED);
        noTimeErrorByDay.put(AlarmSettings.Weekday.THURS, ValidationError.THURS_NO_TIME_SELECTED);
        noTimeErrorByDay.put(AlarmSettings.Weekday.FRI, ValidationError.FRI_NO_TIME_SELECTED);
        noTimeErrorByDay.put(AlarmSettings.Weekday.SAT, ValidationError.SAT_NO_TIME_SELECTED);
        noTimeErrorByDay.put(AlarmSettings.Weekday.SUN, ValidationError.SUN_NO_TIME_SELECTED);

        table = view.findViewById(R.id.tableLayout);
        noFqError = view.findViewById(R.id.no_fq_selected_error);
        // The table starts with no error shown, before any day is selected.
        hideError();

        // Bulk choices do not check rows directly; they open the dialog with a description of the
        // days, and rows change only when a selection is applied afterwards.
        view.findViewById(R.id.selectAllOption).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final RepeatDescription description = new RepeatDescription.RepeatDescriptionBuilder()
                        .setDays(AlarmSettings.ALL_DAYS)
                        .buildDescription(getContext());

                dialog.show(description);
            }
        });

        view.findViewById(R.id.deselectAllOption).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only unchecks the rows; stored times and labels stay, and the error state is not
                // updated.
                uncheckAll();
            }
        });

        view.findViewById(R.id.weekdaysOnlyOption).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final RepeatDescription description = new RepeatDescription.RepeatDescriptionBuilder()
                        .setDays(AlarmSettings.WEEKDAYS)
                        .buildDescription(getContext());

                dialog.show(description);
            }
        });

        view.findViewById(R.id.weekendsOnlyOption).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final RepeatDescription description = new RepeatDescription.RepeatDescriptionBuilder()
                        .setDays(AlarmSettings.WEEKEND)
                        .buildDescription(getContext());

                dialog.show(description);
            }
        });

        // The bulk panel starts collapsed, with the indicator at rotation 0 to match; the toggle
        // switches between 0 with GONE and 180 with VISIBLE.
        final View bulkSelectionPanel = view.findViewById(R.id.bulkSelectionPanel);
        bulkSelectionPanel.setVisibility(View.GONE);

        final View expandButtonIndicator = view.findViewById(R.id.expandButtonIndicator);
        expandButtonIndicator.setRotation(0);

        view.findViewById(R.id.bulkSelectionHeaderToggle).setOnClickListener(new OnClickListener() {
            @SuppressLint("SwitchIntDef")
            @Override
            public void onClick(View v) {
                // This switch only alternates between VISIBLE and GONE, the two states set in this
                // class; any other visibility does nothing.
                switch (bulkSelectionPanel.getVisibility()) {
                    case View.VISIBLE:
                        expandButtonIndicator.setRotation(0);
                        bulkSelectionPanel.setVisibility(View.GONE);
                        break;
                    case View.GONE:
                        expandButtonIndicator.setRotation(180);
                        bulkSelectionPanel.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        // One builder is reused: setDay then build gives each row a Frequency carrying only its
        // day, since no time period is set on this builder.
        final Frequency.FrequencyBuilder frequencyBuilder = new Frequency.FrequencyBuilder();
        table.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One row per Weekday value, added to the table in enum declaration order.
        for (final AlarmSettings.Weekday d : AlarmSettings.Weekday.values()) {
            View entry = inflater.inflate(R.layout.repeat_alarm_table_row_layout, null);
            final AppCompatCheckBox checkBox = (AppCompatCheckBox) entry.findViewById(R.id.checkBox);
            TextView day = entry.findViewById(R.id.dayText);


            day.setText(d.getShortName(view.getContext()));

            entry.findViewById(R.id.dayToggleableView).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A checked day is unchecked directly. An unchecked day is not checked here;
                    // it opens the picker, and the row becomes checked only when a time is
                    // applied.
                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                        updateErrorState();
                    } else {
                        // v is the clickable day area; findTimeForRow locates the row that
                        // contains it.
                        showTimePicker(v, dialog);
                    }
                }
            });

            entry.findViewById(R.id.timeSelectButton).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTimePicker(v, dialog);
                }
            });

            table.addView(entry);

            // The row is registered only after being added to the table; each row gets a fresh
            // Frequency from the shared builder.
            rowToTime.put(entry, frequencyBuilder.setDay(d).build());
        }
    }

    /**
     * Opens nothing when no row matches the anchor; the failed lookup is already logged.
     */
    private void showTimePicker(final View anchor, DateTimePickerDialog dialog) {
        Frequency fq = findTimeForRow(anchor);
        if (fq != null) {
            dialog.show(fq);
        }
    }

    /**
     * Hides the error as soon as any checked row is found, otherwise shows it; for example,
     * unchecking the last checked day shows the no-frequency error.
     */
    private void updateErrorState() {
        for (View view : rowToTime.keySet()) {
            final AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(R.id.checkBox);
            if (checkBox.isChecked()) {
                hideError();
                return;
            }
        }

        showErrorState();
    }

    private void uncheckAll() {
        for (Map.Entry<View, Frequency> entry : rowToTime.entrySet()) {
            final View row = entry.getKey();
            final AppCompatCheckBox box = (AppCompatCheckBox) row.findViewById(R.id.checkBox);
            if (box.isChecked()) {
                box.setChecked(false);
            }
        }
    }

    /**
     * Null or empty input resets every row. Otherwise rows whose day matches an entry are checked
     * and given that entry's time, and rows with no match are left as they are, not unchecked.
     */
    public void setTimes(List<Frequency> times) {
        if (times == null || times.isEmpty()) {
            resetRows();
            return;
        }

        for (Map.Entry<View, Frequency> entry : rowToTime.entrySet()) {
            final Frequency toCheck = entry.getValue();

            // An entry with no time period ends the scan for the current row. Example: times [MON
            // without time, TUE 08:00] updates no row, because every row's scan stops at the first
            // entry.
            for (Frequency fr : times) {
                if (fr.getTimePeriod() == null) {
                    break;
                }

                if (toCheck.getValue().equals(fr.getValue())) {
                    final View view = entry.getKey();
                    final AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(R.id.checkBox);
                    checkBox.setChecked(true);
                    final TextView time = (TextView) view.findViewById(R.id.timeSelectText);
                    time.setText(fr.getTimePeriod().toString());

                    // Replacing the value of an existing key is not a structural change, so this
                    // put during iteration does not throw ConcurrentModificationException.
                    rowToTime.put(view, fr);
                    break;
                }
            }
        }
    }

    /**
     * Unchecks every row, sets its label back to the select-time text, and replaces its Frequency
     * with a fresh day-only one.
     */
    private void resetRows() {
        final Frequency.FrequencyBuilder freqBuilder = new Frequency.FrequencyBuilder();

        for (Map.Entry<View, Frequency> entry : rowToTime.entrySet()) {
            final View view = entry.getKey();
            final AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(R.id.checkBox);
            checkBox.setChecked(false);
            final TextView time = (TextView) view.findViewById(R.id.timeSelectText);
            time.setText(R.string.select_time);

            // The stored Frequency supplies the day; the put only replaces an existing key's
            // value, so the iteration stays valid.
            rowToTime.put(view, freqBuilder.setDay(entry.getValue().getValue()).build());
        }
    }

    /**
     * Returns the stored Frequency of each checked row in HashMap order, not weekday order.
     */
    public List<Frequency> getCheckedTimes() {
        final List<Frequency> checkedList = new ArrayList<>();

        for (Map.Entry<View, Frequency> entry : rowToTime.entrySet()) {
            final View row = entry.getKey();
            final AppCompatCheckBox checkBox = (AppCompatCheckBox) row.findViewById(R.id.checkBox);

            if (checkBox.isChecked()) {
                checkedList.add(entry.getValue());
            }
        }
        return checkedList;
    }

    /**
     * Clears old errors first, so per-day colors from an earlier call do not linger.
     */
    public void showErrors(Collection<ValidationError> validationErrors) {
        clearErrors();

        if (validationErrors == null || validationErrors.isEmpty()) {
            return;
        }

        // NO_FQ_SELECTED shows only the table-level error and skips the per-day colors; otherwise
        // each day's label turns warning-colored if its missing-time error is present, or normal
        // if not.
        if (validationErrors.contains(ValidationError.NO_FQ_SELECTED)) {
            showErrorState();
        } else {
            for (Map.Entry<AlarmSettings.Weekday, ValidationError> entry : noTimeErrorByDay.entrySet()) {
                AlarmSettings.Weekday day = entry.getKey();
                View view = findRowForDay(day);
                // A weekday without a row is logged and skipped rather than failing the whole
                // pass.
                if (view == null) {
                    logger.logThrowable(new UnsupportedOperationException("Do not know how to handle: " + day + " view"));
                    continue;
                }
                TextView timeSelectText = (TextView) view.findViewById(R.id.timeSelectText);

                if (validationErrors.contains(entry.getValue())) {
                    timeSelectText.setTextColor(ContextCompat.getColor(view.getContext(), R.color.warning_error_color));
                } else {
                    timeSelectText.setTextColor(ContextCompat.getColor(view.getContext(), R.color.good_edit_text_color));
                }
            }
        }
    }

    private void hideError() {
        noFqError.setVisibility(View.GONE);
        table.setBackground(null);
    }

    private void showErrorState() {
        noFqError.setVisibility(View.VISIBLE);
        table.setBackgroundResource(R.drawable.alarm_field_error_transparent);
    }

    /**
     * Linear scan by day over the seven rows; returns null when no row has that day.
     */
    private View findRowForDay(AlarmSettings.Weekday day) {
        for (Map.Entry<View, Frequency> entry : rowToTime.entrySet()) {
            if (entry.getValue().getValue().equals(day)) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Hides the table error and resets every time label to the normal color.
     */
    private void clearErrors() {
        hideError();

        for (View view : rowToTime.keySet()) {
            TextView timeSelectText = (TextView) view.findViewById(R.id.timeSelectText);
            timeSelectText.setTextColor(ContextCompat.getColor(timeSelectText.getContext(), R.color.good_edit_text_color));
        }
    }

    /**
     * Updates the row whose day matches the provided frequency with its time and checks it.
     *
     * @param freq frequency to update
     */
    public void updateTime(Frequency freq) {
        logger.logCrash("updating...");
        for (View view : rowToTime.keySet()) {
            Frequency previousFq = rowToTime.get(view);

            // Rows are matched by day. The first match gets the new Frequency, its time text, the
            // normal color and a checked box, and the table error is hidden. freq must carry a
            // time period, or toString on it throws.
            if (previousFq.getValue().equals(freq.getValue())) {
                logger.logCrash("successful update!");
                TextView timeSelectText = (TextView) view.findViewById(R.id.timeSelectText);
                timeSelectText.setTextColor(ContextCompat.getColor(timeSelectText.getContext(), R.color.good_edit_text_color));
                timeSelectText.setText(freq.getTimePeriod().toString());

                // Replaces the value of an existing key and then returns at once, so the keySet
                // iteration is not continued after the change.
                rowToTime.put(view, freq);

                ((AppCompatCheckBox) view.findViewById(R.id.checkBox)).setChecked(true);

                hideError();
                return;
            }
        }
        logger.logCrash("could not find match!");
    }

    /**
     * Every row has children with the same ids, so the row is found by looking up childView's id
     * inside each row and comparing the result with childView; only the row that actually holds it
     * matches.
     */
    private Frequency findTimeForRow(View childView) {
        for (Map.Entry<View, Frequency> entry : rowToTime.entrySet()) {
            if (entry.getKey().findViewById(childView.getId()).equals(childView)) {
                return entry.getValue();
            }
        }
        logger.logThrowable(new IllegalStateException("Cannot find FrequencyScheduledTime pair for view..."));
        return null;
    }

    /**
     * Unchecks everything, then checks exactly the rows whose day is in days and gives them
     * timeOfDay. Rows outside days stay unchecked but keep their old text. Example: the weekend
     * days with 07:30 leave only SAT and SUN checked, showing 07:30.
     */
    void applySelection(Set<AlarmSettings.Weekday> days, TimeOfDay timeOfDay) {
        uncheckAll();

        hideError();
        final Frequency.FrequencyBuilder frequencyBuilder = new Frequency.FrequencyBuilder()
                .setTimePeriod(timeOfDay);

        for (Map.Entry<View, Frequency> entry : rowToTime.entrySet()) {
            final View view = entry.getKey();

            // The builder already carries timeOfDay, so only the day changes per matched row.
            if (days.contains(entry.getValue().getValue())) {

                ((AppCompatCheckBox) view.findViewById(R.id.checkBox)).setChecked(true);

                TextView text = (TextView) view.findViewById(R.id.timeSelectText);

                text.setTextColor(ContextCompat.getColor(text.getContext(), R.color.good_edit_text_color));
                text.setText(timeOfDay.toString());
                // Entry.setValue changes the value in place, which is allowed while iterating the
                // entry set.
                entry.setValue(frequencyBuilder.setDay(entry.getValue().getValue()).build());
            }
        }
    }
}
