/*
 * Lets the user pick when an alarm fires, in one of three modes chosen by the type passed to show:
 * a calendar day then a time, a time for one weekday, or one time for a set of weekdays. show
 * records the mode in displayType and moves to a step, and setStep swaps which panel is visible.
 * The shared okay button goes through onDonePressed, which acts according to the mode. The
 * single-day mode walks DATE then TIME and reports a ScheduleDate to the TimeListener, while the
 * weekday modes start on TIME and report through the SelectionListener, closing the dialog when
 * done.
 */
package com.jalleria.alarm_me.model.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings.Weekday;
import com.jalleria.alarm_me.activities.alarmactivity.scheduler.TimePickerPanel;
import com.jalleria.alarm_me.model.Frequency;
import com.jalleria.alarm_me.model.RepeatDescription;
import com.jalleria.alarm_me.model.ScheduleDate;
import com.jalleria.alarm_me.model.ScheduledValue;
import com.jalleria.alarm_me.model.TimeOfDay;
import com.jalleria.alarm_me.util.Logger;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DateTimePickerDialog extends BaseDialog<ScheduledValue> {
    private final static Logger log = new Logger(DateTimePickerDialog.class);
    /**
     * Receives the weekday-mode results; the single-day result goes to timeListener instead.
     */
    private final SelectionListener selectionListener;
    private final TimeListener timeListener;
    /**
     * Weekdays the chosen time applies to. showFrequency and showAllSelected clear and refill it,
     * and onAllSelected is handed this same set instance rather than a copy.
     */
    private final Set<Weekday> selectedFrequencies = new HashSet<>();
    private MaterialCalendarView calendarView;
    private TimePickerPanel timeChooser;
    /**
     * Current panel; null until show runs, and read by both the back and okay handlers.
     */
    private Step step;
    private View backButton;
    private TextView selectedDateText;
    /**
     * Mode set by show; decides how onDonePressed reports the result.
     */
    private DisplayType displayType;

    public DateTimePickerDialog(Context context, SelectionListener selectionListener, TimeListener timeListener) {
        super(context, R.layout.time_picker_dialog);
        this.timeListener = timeListener;
        this.selectionListener = selectionListener;
    }

    @Override void setupDialog(Dialog dialog) {
        dialog.setCanceledOnTouchOutside(true);
        dialog.findViewById(R.id.okayButton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onDonePressed();
            }
        });

        backButton = dialog.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackPressed();
            }
        });

        calendarView = (MaterialCalendarView) dialog.findViewById(R.id.calendarView);
        timeChooser = new TimePickerPanel((ViewGroup) dialog.findViewById(R.id.time_chooser_layout));


        selectedDateText = (TextView) dialog.findViewById(R.id.selectedDateText);
    }

    /**
     * Back only does something on the TIME step of the single-day flow, where it returns to the
     * calendar; on DATE it does nothing. The weekday modes hide the button.
     */
    private void onBackPressed() {
        switch (step) {
            case DATE:
                break;
            case TIME:
                setStep(Step.DATE);
                break;
            default:
                log.logThrowable(new UnsupportedOperationException("Do not know how to handle backPress with step: " + step.name()));
                break;
        }
    }

    /**
     * Entering TIME resets the picker to the current time and copies the chosen calendar day into
     * the header, so a caller that wants another time or header must set it after this call.
     */
    private void setStep(Step step) {
        this.step = step;
        switch (step) {
            case DATE:
                backButton.setVisibility(View.GONE);
                timeChooser.getRoot().setVisibility(View.GONE);
                calendarView.setVisibility(View.VISIBLE);
                break;
            case TIME:
                backButton.setVisibility(View.VISIBLE);
                timeChooser.setTime(new TimeOfDay.TimeOfDayBuilder().fromCurrentTime());
                timeChooser.getRoot().setVisibility(View.VISIBLE);
                calendarView.setVisibility(View.GONE);
                selectedDateText.setText(formatDate(getSelectedDate()));
                break;
            default:
                log.logThrowable(new UnsupportedOperationException("Do not know how to handle step: " + step.name()));
                break;
        }
    }

    /**
     * The first press on the calendar advances to TIME. The second press joins the chosen day with
     * the picker time into a ScheduleDate, hands it to the TimeListener and closes.
     */
    private void onSingleDayDone() {
        switch (step) {
            case DATE:
                setStep(Step.TIME);
                break;
            case TIME:
                Date date = getSelectedDate();
                // With no day selected, the current date and time are used after logging, so the
                // listener still gets a value.
                if (date == null) {
                    log.logThrowable(new IllegalStateException("handled a null/no date selected time step!"));
                    date = Calendar.getInstance().getTime(); // default
                }

                timeListener.onTimeSelected(new ScheduleDate.ScheduleDateBuilder().setDate(date).setTimePeriod(timeChooser.getTimeValue()).build());
                dismiss();
                break;
            default:
                log.logThrowable(new UnsupportedOperationException("Do not know how to handle step: " + step.name()));
                break;
        }
    }

    /**
     * Each weekday mode reports the picker's current time with its weekday or weekdays and then
     * dismisses; the single-day mode needs two presses.
     */
    private void onDonePressed() {
        switch (displayType) {
            case SINGLE_DAY:
                onSingleDayDone();
                break;
            case SINGLE_FREQUENCY:
                // HashSet iteration has no defined order, so with several entries the weekday
                // picked is not fixed.
                Weekday weekday = null;
                // Extra weekdays are logged but not fatal; one is still picked below.
                if (selectedFrequencies.size() > 1) {
                    log.logThrowable(new IllegalStateException("Single FQ selected but FQ list shows there's more!"));
                }

                // only the first selected frequency is used
                for (Weekday fq : selectedFrequencies) {
                    weekday = fq;
                    break;
                }

                if (weekday != null) {
                    log.logCrash("Notifying time selected for fq: " + weekday.name() + " time @ " + timeChooser.getTimeValue().toString());
                    selectionListener.onFrequencySelected(new Frequency.FrequencyBuilder().setDay(weekday).setTimePeriod(timeChooser.getTimeValue()).build());
                } else {
                    log.logThrowable(new IllegalStateException("No FQ was selected but user is show a single FQ selector!"));
                }

                // Reached whether or not a weekday was found, so the dialog closes even on that
                // logged error.
                dismiss();
                break;
            case ALL_SELECTED:
                log.logCrash("Selected time period for all selected");
                // A later show call clears and refills this set, which the listener receives
                // directly.
                selectionListener.onAllSelected(selectedFrequencies, timeChooser.getTimeValue());
                dismiss();
                break;
            default:
                log.logThrowable(new UnsupportedOperationException("Not implemented! " + displayType.name()));
                break;
        }
    }

    /**
     * Returns null for a null date; otherwise the full month name, two-digit day and four-digit
     * year in the device locale.
     */
    private String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(date);
    }

    /**
     * Converts the calendar's selected day to a Date, or null when none is selected.
     */
    private Date getSelectedDate() {
        return calendarView.getSelectedDate() == null ? null : calendarView.getSelectedDate().getDate();
    }

    /**
     * Picks the mode from the runtime type of showType; the views it touches are assigned in
     * setupDialog, so that must have run first. A ScheduleDate's fields are not read: the calendar
     * is limited to today onward, today is preselected and the DATE step is shown. Any other type
     * is only logged and leaves displayType as it was.
     */
    public void show(ScheduledValue showType) {
        super.show();
        if (showType instanceof ScheduleDate) {
            displayType = DisplayType.SINGLE_DAY;
            Calendar calendar = Calendar.getInstance();
            calendarView.state()
                    .edit()
                    .setMinimumDate(calendar.getTime())
                    .commit();

            setSelectedDate(calendar.getTime());
            setStep(Step.DATE);
        } else if (showType instanceof Frequency) {
            displayType = DisplayType.SINGLE_FREQUENCY;
            showFrequency((Frequency) showType);
        } else if (showType instanceof RepeatDescription) {
            displayType = DisplayType.ALL_SELECTED;
            showAllSelected((RepeatDescription) showType);
        } else {
            log.logThrowable(new UnsupportedOperationException("Do not know how to handle showType: " + showType.getClass().getSimpleName()));
        }
    }

    private void showFrequency(Frequency fq) {
        // setStep(TIME) must come first, because it shows the back button, writes the date header
        // and sets the time to now; the three lines after it replace each of those for this mode.
        setStep(Step.TIME);
        backButton.setVisibility(View.GONE);
        selectedFrequencies.clear();
        selectedFrequencies.add(fq.getValue());
        selectedDateText.setText(fq.getValue().getName(backButton.getContext()));
        timeChooser.setTime(fq.getTimePeriod() == null ? new TimeOfDay.TimeOfDayBuilder().fromCurrentTime() : fq.getTimePeriod());
    }

    private void showAllSelected(RepeatDescription desc) {
        setStep(Step.TIME);
        backButton.setVisibility(View.GONE);
        selectedFrequencies.clear();
        // All weekdays of the description share the single time chosen in the picker.
        selectedFrequencies.addAll(desc.getValue());
        selectedDateText.setText(desc.getDescription());
        timeChooser.setTime(desc.getTimePeriod() == null ? new TimeOfDay.TimeOfDayBuilder().fromCurrentTime() : desc.getTimePeriod());
    }

    private void setSelectedDate(Date date) {
        calendarView.setSelectedDate(date);
    }

    /**
     * Panels of the single-day flow: calendar first, then time picker.
     */
    public enum Step {
        DATE, TIME
    }

    private enum DisplayType {
        SINGLE_DAY, SINGLE_FREQUENCY, ALL_SELECTED
    }

    /**
     * Callbacks for the weekday modes; onAllSelected gets the whole weekday set with one shared
     * time.
     */
    public interface SelectionListener {
        void onFrequencySelected(Frequency fq);

        void onAllSelected(Set<Weekday> fq, TimeOfDay timePeriod);
    }

    /**
     * Callback for the single-day mode, given the chosen day joined with the picked time.
     */
    public interface TimeListener {
        void onTimeSelected(ScheduleDate date);
    }
}
