/*
 * Keeps a list of one-off schedule dates and redraws it as rows, each with a remove icon and a
 * warning when its time has passed. Rows are rebuilt from the list on every change and added in
 * list order, so row i matches schedules.get(i); the remove handler and applyErrors depend on
 * that. addSchedule skips duplicates and clears the error, while removing the last row shows the
 * no-date error. applyErrors maps validation results onto the whole list or onto single past rows.
 */
package com.jalleria.alarm_me.activities.alarmactivity.scheduler;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.dateformat.DateFormats;
import com.jalleria.alarm_me.activities.alarmactivity.section.SectionHolder;
import com.jalleria.alarm_me.model.ScheduleDate;
import com.jalleria.alarm_me.model.dialog2.DateTimePickerDialog;
import com.jalleria.alarm_me.util.DimensionUtils;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.validation.ValidationError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

class DateSchedulesHolder extends SectionHolder<List<ScheduleDate>> {
    private static final Logger logger = new Logger(DateSchedulesHolder.class);
    /**
     * Holds the data the rows are drawn from; getSchedules returns copies, so callers cannot
     * change it directly.
     */
    private final List<ScheduleDate> schedules = new ArrayList<>();
    private final ViewGroup dateList;
    /**
     * 10 dp in pixels, used as the top and bottom padding of the empty-list message.
     */
    private final int padding;
    private final View noDateError;


    DateSchedulesHolder(ViewGroup view, DateTimePickerDialog dialog) {
        super(view);
        dateList = getViewGroup().findViewById(R.id.dateSelectedList);
        noDateError = getViewGroup().findViewById(R.id.no_date_selected_error);
        noDateError.setVisibility(View.GONE);
        padding = (int) DimensionUtils.dpToPx(getContext(), 10);
    }

    private void renderSchedules() {
        // A full rebuild: every row and listener is recreated from the current list.
        dateList.removeAllViews();

        // An empty list shows a single placeholder message instead of rows, so the container has
        // one child even with no schedules.
        if (schedules.size() == 0) {
            TextView noDateSelectedMessage = new TextView(dateList.getContext());
            noDateSelectedMessage.setText(R.string.please_select_date);
            noDateSelectedMessage.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            noDateSelectedMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.alarm_faded_white));
            noDateSelectedMessage.setTextSize(14);
            noDateSelectedMessage.setPadding(0, padding, 0, padding);
            dateList.addView(noDateSelectedMessage);
        } else {
            SimpleDateFormat dateFormat = DateFormats.defaultLocaleDate();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Now is read once, so every row is compared against the same instant.
            Calendar calendar = Calendar.getInstance();
            Date currentTime = calendar.getTime();

            for (ScheduleDate schedule : schedules) {
                View entry = inflater.inflate(R.layout.day_schedule_item_layout, null);
                TextView date = entry.findViewById(R.id.scheduleSelectedText);
                TextView timeText = entry.findViewById(R.id.timeText);

                date.setText(dateFormat.format(schedule.getValue()));
                timeText.setText(schedule.getTimePeriod().toString());

                View removeButton = entry.findViewById(R.id.removeDateIcon);

                // indexOfChild returns an int, so this calls List.remove(int) by position rather
                // than remove(Object); the position is valid because rows mirror the list order.
                removeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // the row is the grandparent of the remove icon
                        schedules.remove(dateList.indexOfChild((View) v.getParent().getParent()));
                        renderSchedules();

                        // The error appears only when the removal leaves the list empty.
                        if (getSchedules().size() == 0) {
                            showError();
                        }
                    }
                });


                // A schedule earlier than the captured now gets the error background and the
                // time-passed label; for example, an entry one minute in the past is flagged at
                // the next render even if it was in the future when added.
                Date scheduledTime = schedule.toCalendarTime();
                if (scheduledTime.before(currentTime)) {
                    entry.findViewById(R.id.dateWrapper).setBackgroundResource(R.drawable.alarm_field_error_transparent);
                    entry.findViewById(R.id.timePassedError).setVisibility(View.VISIBLE);
                }

                dateList.addView(entry);
            }
        }
    }

    private void showError() {
        noDateError.setVisibility(View.VISIBLE);
        dateList.setBackgroundResource(R.drawable.alarm_field_error_transparent);
    }

    /**
     * Duplicates are found with equals; a duplicate leaves the list, the rows and the error state
     * unchanged.
     */
    void addSchedule(ScheduleDate date) {
        for (ScheduleDate sc : schedules) {
            if (sc.equals(date)) {
                logger.logCrash("Schedule: " + date.toString() + " is a duplicate..will not add");
                return;
            }
        }
        logger.logCrash("Schedule: " + date.toString() + " is not a duplicate adding..");
        schedules.add(date);
        // Any no-date error is hidden before the redraw, since the list is now non-empty.
        hideError();
        renderSchedules();
    }

    private void hideError() {
        noDateError.setVisibility(View.GONE);
        dateList.setBackground(null);
    }

    /**
     * A null argument is treated as an empty list; the error state is not touched.
     */
    public void setSchedules(List<ScheduleDate> dateSchedules) {
        schedules.clear();
        if (dateSchedules != null) {
            schedules.addAll(dateSchedules);
        }
        renderSchedules();
    }

    /**
     * Returns a new copy on each call.
     */
    public List<ScheduleDate> getSchedules() {
        return new ArrayList<>(schedules);
    }

    /**
     * Null or empty input clears the list-level error; when both errors are present,
     * NO_DATE_SELECTED takes precedence and the per-row check is skipped.
     */
    public void applyErrors(Collection<ValidationError> validationErrors) {
        if (validationErrors == null || validationErrors.isEmpty()) {
            hideError();
            return;
        }

        if (validationErrors.contains(ValidationError.NO_DATE_SELECTED)) {
            showError();
        } else if (validationErrors.contains(ValidationError.DATE_SELECTED_BEFORE_TODAY)) {
            Calendar calendar = Calendar.getInstance();
            Date currentTime = calendar.getTime();

            // Re-reads the clock and marks only past rows via row i equals schedule i; it neither
            // clears earlier marks nor hides the list-level error.
            for (int i = 0; i < schedules.size(); i++) {
                final ScheduleDate date = schedules.get(i);
                Date scheduledTime = date.toCalendarTime();
                if (scheduledTime.before(currentTime)) {
                    View entry = dateList.getChildAt(i);
                    entry.findViewById(R.id.dateWrapper).setBackgroundResource(R.drawable.alarm_field_error_transparent);
                    entry.findViewById(R.id.timePassedError).setVisibility(View.VISIBLE);
                }
            }

        }
    }
}
