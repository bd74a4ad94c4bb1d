/*
 * Wires the scheduling section of an alarm screen: an enable switch, a chooser between by-day and
 * repeating schedules, holders for dates and repeat times, a shared date/time picker dialog, a
 * notification sound panel and an auto-activation toggle. loadState copies the given settings into
 * a builder kept for the panel's lifetime and pushes its values into each view. getSchedule reads
 * the views back into that same builder and builds the result. The picker's callbacks send single
 * dates to the dates holder and frequencies or day sets to the repeat holder. The host forwards
 * pause, resume, permission and activity results, and most of these end up at the sound panel.
 */
package com.jalleria.alarm_me.activities.alarmactivity.scheduler;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings;
import com.jalleria.alarm_me.activities.alarmactivity.musicselection.MusicSelectionPanel;
import com.jalleria.alarm_me.model.Frequency;
import com.jalleria.alarm_me.model.ScheduleDate;
import com.jalleria.alarm_me.model.TimeOfDay;
import com.jalleria.alarm_me.model.dialog.DialogHost;
import com.jalleria.alarm_me.model.dialog2.DateTimePickerDialog;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.validation.ValidationError;
import com.jalleria.alarm_me.validation.ValidationField;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("deprecation")
public class SchedulePanel {
    private static final Logger log = new Logger(SchedulePanel.class);
    /**
     * One builder is shared by loadState and getSchedule, so each getSchedule call writes on top
     * of whatever loadState copied in last.
     */
    private final AlarmSettings.Builder settingsBuilder = new AlarmSettings.Builder();
    /**
     * The id check means only the calendar button opens the picker, seeded with the ScheduleDate
     * that buildNow returns.
     */
    @SuppressWarnings("Convert2Lambda")
    private final View.OnClickListener calendarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.calendarButton) {
                ScheduleDate.ScheduleDateBuilder builder = new ScheduleDate.ScheduleDateBuilder();
                dateTimePicker.show(builder.buildNow());
            }
        }
    };

    private ScheduleTypeChooser typeChooser;

    private View scheduledReminderContent;
    private View configurableScheduledPanel;
    private View byDayOption;
    private View byRepeatOption;
    private Switch schedulerSwitch;
    private View scheduledNotificationTypeError;

    private TextView selectionTitle;
    private MusicSelectionPanel scheduledNotificationPanel;
    private DateTimePickerDialog dateTimePicker;
    private RepeatDaysHolder repeatDaysHolder;
    private DateSchedulesHolder dateSchedulesHolder;
    private AutoActivationHolder reminderPanel;

    public SchedulePanel(ViewGroup contentHolder, DialogHost dialogHost, Activity context) {
        this.byDayOption = contentHolder.findViewById(R.id.byDayOption);
        this.byRepeatOption = contentHolder.findViewById(R.id.byRepeatOption);
        this.scheduledReminderContent = contentHolder.findViewById(R.id.scheduledReminderContent);
        this.reminderPanel = new AutoActivationHolder((ViewGroup) this.scheduledReminderContent, dialogHost);
        this.configurableScheduledPanel = contentHolder.findViewById(R.id.configurableScheduledPanel);
        // Hidden until showScheduleType is given a type it handles.
        this.configurableScheduledPanel.setVisibility(View.GONE);
        this.schedulerSwitch = contentHolder.findViewById(R.id.schedulerEnabledSwitch);
        // When the user flips the switch, setSchedulerEnabled calls setChecked with the value the
        // switch already has, so the listener does not fire again; it then shows or hides the
        // content. When loadState passes a different value, setChecked fires this listener once,
        // and that call repeats the same visibility update.
        this.schedulerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                log.logPlain("OnCHECK CHANGED ALARM SCHD ENABLED!!!");
                setSchedulerEnabled(isChecked);
            }
        });
        contentHolder.findViewById(R.id.calendarButton).setOnClickListener(calendarClickListener);
        this.selectionTitle = contentHolder.findViewById(R.id.selectionTitle);
        // The callbacks read repeatDaysHolder and dateSchedulesHolder when they are called. Both
        // fields are assigned just below, so they are set before any selection can arrive from a
        // shown dialog.
        this.dateTimePicker = new DateTimePickerDialog(
                contentHolder.getContext(),
                new DateTimePickerDialog.SelectionListener() {
                    @Override
                    public void onFrequencySelected(Frequency time) {
                        log.logCrash("onFrequencyChosen received!!!");
                        repeatDaysHolder.updateTime(time);
                    }

                    @Override
                    public void onAllSelected(Set<AlarmSettings.Weekday> days, TimeOfDay time) {
                        repeatDaysHolder.applySelection(days, time);
                    }
                },
                new DateTimePickerDialog.TimeListener() {
                    @Override
                    public void onTimeSelected(ScheduleDate date) {
                        // A null date is dropped here instead of being passed to addSchedule.
                        if (date == null) {
                            return;
                        }
                        dateSchedulesHolder.addSchedule(date);
                    }
                }
        );
        // Both holders get the same picker instance that the calendar button and the callbacks
        // above use.
        this.repeatDaysHolder = new RepeatDaysHolder(contentHolder, this.dateTimePicker);
        this.dateSchedulesHolder = new DateSchedulesHolder(contentHolder, dateTimePicker);

        this.scheduledNotificationPanel = new MusicSelectionPanel(
                (ViewGroup) contentHolder.findViewById(R.id.scheduledNotificationSelectionPanel),
                MusicSelectionPanel.ListSource.SCHEDULED_LIST_SELECTION,
                dialogHost,
                context
        );
        this.scheduledNotificationTypeError = contentHolder.findViewById(R.id.scheduledNotificationTypeError);
        this.scheduledNotificationTypeError.setVisibility(View.GONE);
        this.typeChooser = new ScheduleTypeChooser((ViewGroup) contentHolder.findViewById(R.id.alarmScheduledChooserTypePanel));
        // Both listeners ignore the activated flag. A tap on an already selected option first
        // toggles it off inside RadioTextOption, then showScheduleType calls selectType and turns
        // it back on, so a type cannot be cleared by tapping it. A tap on the other option selects
        // it and deselects this one.
        this.typeChooser.setTypeListener(AlarmSettings.RepeatType.BY_DAY, new ActivationListener() {
            @Override
            public void onActivationChanged(boolean activated) {
                showScheduleType(AlarmSettings.RepeatType.BY_DAY);
            }
        });
        this.typeChooser.setTypeListener(AlarmSettings.RepeatType.REPEAT, new ActivationListener() {
            @Override
            public void onActivationChanged(boolean activated) {
                showScheduleType(AlarmSettings.RepeatType.REPEAT);
            }
        });
    }

    public View getContentView() {
        return scheduledReminderContent;
    }

    /**
     * selectType runs first so the chooser matches the panel even for null, which clears every
     * option. For example, REPEAT sets the title to the "every" string, hides the dates group and
     * shows the repeat group.
     */
    private void showScheduleType(AlarmSettings.RepeatType scheduleType) {
        this.typeChooser.selectType(scheduleType);
        if (scheduleType != null) {
            scheduledNotificationTypeError.setVisibility(View.GONE);
            configurableScheduledPanel.setVisibility(View.VISIBLE);
            switch (scheduleType) {
                case BY_DAY:
                    selectionTitle.setText(R.string.dates);
                    byDayOption.setVisibility(View.VISIBLE);
                    byRepeatOption.setVisibility(View.GONE);
                    return;

                case REPEAT:
                    selectionTitle.setText(R.string.every);
                    byDayOption.setVisibility(View.GONE);
                    byRepeatOption.setVisibility(View.VISIBLE);
                    return;

                default:
                    break;
            }
        }
        // Reached for null and for any type the switch does not handle, which hides the whole
        // configurable area.
        configurableScheduledPanel.setVisibility(View.GONE);
        byDayOption.setVisibility(View.GONE);
        byRepeatOption.setVisibility(View.GONE);
    }

    /**
     * The builder is filled first so every later read comes from it. The vibrate flag drives the
     * auto-activation toggle, and getSchedule writes it back the same way.
     */
    public void loadState(AlarmSettings schedule) {
        this.settingsBuilder.copyFrom(schedule);
        setSchedulerEnabled(this.settingsBuilder.isEnabled());
        showScheduleType(this.settingsBuilder.getUseType());
        this.dateSchedulesHolder.setSchedules(this.settingsBuilder.getDaysSelected());
        this.repeatDaysHolder.setTimes(this.settingsBuilder.getFrequencies());
        this.scheduledNotificationPanel.restoreState(
                new MusicSelectionPanel.PanelStateBuilder()
                        .setSelected(this.settingsBuilder.getOutputs())
                        .setRingtone(this.settingsBuilder.getSound().build())
                        .build()
        );
        this.reminderPanel.setAutoActivate(this.settingsBuilder.isVibrate());
    }

    /**
     * Passes premiumRequired and a message made by putting the auto-enable label into the
     * premium-required template.
     */
    public void showPremiumRequired(boolean premiumRequired, boolean premiumError) {
        this.reminderPanel.bindToggle(
                premiumRequired,
                getContentView().getContext().getString(
                        R.string.need_prem_user_for_variable_feature,
                        getContentView().getContext().getString(R.string.auto_enable_alarm)
                )
        );
    }

    /**
     * Changes only the switch state and the visibility of the reminder content; the chosen type
     * and the holders' data stay as they are.
     */
    private void setSchedulerEnabled(boolean enabled) {
        schedulerSwitch.setChecked(enabled);
        scheduledReminderContent.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * scheduleErrors is null when the map has no entry for the field, and it is passed to both
     * holders as is.
     */
    public void showValidation(Map<ValidationField, Collection<ValidationError>> results) {
        Collection<ValidationError> scheduleErrors = results.get(ValidationField.SCHEDULE_VALIDATION);
        repeatDaysHolder.showErrors(scheduleErrors);
        dateSchedulesHolder.applyErrors(scheduleErrors);

        // The type error is shown only when the schedule errors contain
        // SCHEDULE_TYPE_NOT_SPECIFIED; a null collection, an empty one, or one holding only other
        // errors hides it.
        if (scheduleErrors != null && !scheduleErrors.isEmpty()) {
            if (scheduleErrors.contains(ValidationError.SCHEDULE_TYPE_NOT_SPECIFIED)) {
                this.scheduledNotificationTypeError.setVisibility(View.VISIBLE);
            } else {
                this.scheduledNotificationTypeError.setVisibility(View.GONE);
            }
        } else {
            this.scheduledNotificationTypeError.setVisibility(View.GONE);
        }
        this.scheduledNotificationPanel.showErrors(results.get(ValidationField.SCHEDULED_NOTIFICATION_TYPE_VALIDATION));
        // Media errors are looked up by the sound panel from the whole map instead of from one
        // field.
        this.scheduledNotificationPanel.showMediaErrors(results);
    }

    /**
     * The picker is dismissed on pause so it does not remain open across the pause; only the sound
     * panel is resumed later.
     */
    public void onPause() {
        this.scheduledNotificationPanel.pause();
        this.dateTimePicker.dismissFully();
    }

    public void onResume() {
        this.scheduledNotificationPanel.resume();
    }

    /**
     * Returns whatever the sound panel reports for this request.
     */
    public boolean handlePermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        return this.scheduledNotificationPanel.handlePermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns whatever the sound panel reports for this result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return this.scheduledNotificationPanel.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * This also changes the screen: with BY_DAY chosen, frequencies become null and the repeat
     * holder is emptied, while the dates are kept. With REPEAT it is the reverse. Calling this
     * discards the entries of the type that is not selected from both the result and the view.
     */
    public AlarmSettings getSchedule() {
        this.settingsBuilder.setEnabled(schedulerSwitch.isChecked());
        MusicSelectionPanel.PanelState musicState = this.scheduledNotificationPanel.getState();
        this.settingsBuilder.setOutputs(musicState.getSelected());
        AlarmSettings.RepeatType scheduleType = this.typeChooser.getSelectedType();
        if (scheduleType != null) {
            switch (scheduleType) {
                case BY_DAY:
                    this.settingsBuilder.setUseType(AlarmSettings.RepeatType.BY_DAY);
                    this.settingsBuilder.setFrequencies(null);
                    this.repeatDaysHolder.setTimes(Collections.<Frequency>emptyList());
                    this.settingsBuilder.setDaysSelected(this.dateSchedulesHolder.getSchedules());
                    break;

                case REPEAT:
                    this.settingsBuilder.setUseType(AlarmSettings.RepeatType.REPEAT);
                    this.settingsBuilder.setDaysSelected(null);
                    this.dateSchedulesHolder.setSchedules(Collections.<ScheduleDate>emptyList());
                    this.settingsBuilder.setFrequencies(this.repeatDaysHolder.getCheckedTimes());
                    break;

                default:
                    // Any other type is only logged, and the builder keeps the type, frequencies
                    // and dates it already held.
                    log.logThrowable(new UnsupportedOperationException("Do not know how to handle scheduleType: " + scheduleType.name()));
                    break;
            }
        } else {
            this.settingsBuilder.setUseType(null);
            this.settingsBuilder.setFrequencies(null);
            this.settingsBuilder.setDaysSelected(null);
        }
        this.settingsBuilder.setSound(musicState.getRingtone());
        this.settingsBuilder.setVibrate(this.reminderPanel.isAutoActivate());
        return this.settingsBuilder.build();
    }
}
