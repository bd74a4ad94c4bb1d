package com.jalleria.alarm_me.svc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings;
import com.jalleria.alarm_me.activities.alarmactivity.dateformat.DateFormats;
import com.jalleria.alarm_me.database.AlarmScheduleTable;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.model.Frequency;
import com.jalleria.alarm_me.model.ScheduleDate;
import com.jalleria.alarm_me.model.ScheduledValue;
import com.jalleria.alarm_me.model.SparseList;
import com.jalleria.alarm_me.model.TimeOfDay;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.receivers.ScheduledAlarmReceiver;
import com.jalleria.alarm_me.svc.alarming_dialog.DaylightTimeAdjuster;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.calendar.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Registers exact AlarmManager broadcasts for each by-day date or weekly frequency of an alarm.
 * Each broadcast's request code is derived from the value's time, and this code is what lets a
 * later call find and cancel the broadcast.
 */
public class AlarmScheduler {
    private static final Logger log = new Logger(AlarmScheduler.class);

    private final AlarmManager alarmManager;
    private final AlarmScheduleTable scheduleStore;
    private final AlarmsTable dataSource;
    private final DaylightTimeAdjuster dstAdjuster = new DaylightTimeAdjuster();

    public AlarmScheduler(@NonNull AlarmsTable dataSource) {
        this.scheduleStore = dataSource.getSchedules();
        this.dataSource = dataSource;
        // The context comes from the schedule store, which is taken from the data source passed
        // in.
        alarmManager = (AlarmManager) scheduleStore.getContext().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Finds schedules that match the timestamps of the alarm settings
     *
     * @param ignoreAlarmId if we should ignore the alarm with this id
     * @param settings      the alarm settings to check
     * @return a map of the alarm id with the list of matching schedules
     */
    public SparseList<List<ScheduledValue>> findMatchingSchedules(int ignoreAlarmId, AlarmSettings settings) {
        SparseList<List<ScheduledValue>> alarmsWithMatches = new SparseList<>();
        //Match the schedule to all active scheduled alarms
        SparseArray<AlarmSettings> activeSchedules = scheduleStore.getEnabledSchedules();
        for (int i = 0; i < activeSchedules.size(); i++) {
            int existingAlarmId = activeSchedules.keyAt(i);
            //do not look at ignoring alarm, or ourselves
            if (ignoreAlarmId != Alarm.AlarmBuilder.NO_ALARM_ID && ignoreAlarmId == existingAlarmId) {
                continue;
            }
            //see if we match the schedule of the existing alarm...
            AlarmSettings existingAlarmSettings = activeSchedules.get(existingAlarmId);
            //find all matches (not return on first match because it won't give us all the
            //matches, just possibly enough to determine if we need to save a schedule)
            List<ScheduledValue> matches = findMatches(settings, existingAlarmSettings);
            if (matches.size() > 0) {
                alarmsWithMatches.put(existingAlarmId, matches);
            }
        }
        return alarmsWithMatches;
    }

    public void cleanUpStaleData() {
        log.logCrash("Initiating clean up stale alarm schedule data...");

        // Only BY_DAY schedules can go stale; weekly frequencies always repeat.
        SparseArray<AlarmSettings> activeSchedules = scheduleStore.getSchedulesByType(AlarmSettings.RepeatType.BY_DAY);
        removeStaleSchedules(activeSchedules);

        log.logCrash("Sucessfully finished cleaning up stale data.");
    }

    private void removeStaleSchedules(SparseArray<AlarmSettings> activeSchedules) {
        for (int i = 0; i < activeSchedules.size(); i++) {
            int alarmId = activeSchedules.keyAt(i);
            AlarmSettings currentScheduleSettings = activeSchedules.get(alarmId);
            if (AlarmSettings.RepeatType.BY_DAY.equals(currentScheduleSettings.getUseType())) {
                List<ScheduleDate> futureDates = filterFutureDates(currentScheduleSettings.getDaysSelected());
                // If the list sizes are equal, every date is still in the future, so nothing is
                // written.
                if (currentScheduleSettings.getDaysSelected().size() == futureDates.size()) {
                    log.logLine("No stale data here... skipping");
                } else {
                    //some data is stale
                    AlarmSettings.Builder scheduleBuilder = new AlarmSettings.Builder().copyFrom(currentScheduleSettings);
                    //make sure to turn off alarm in the db if all schedules are in the past
                    if (futureDates.isEmpty()) {
                        // If every date has passed, the schedule is disabled as well as emptied.
                        scheduleBuilder.setEnabled(false);
                    }
                    //make sure to remove dates that aren't in the future
                    scheduleBuilder.setDaysSelected(futureDates);
                    //save the cleaned up schedules
                    scheduleStore.save(alarmId, scheduleBuilder.build());
                }
            }
        }
    }

    public void activateScheduledAlarm(Alarm alarm) {
        //ensure alarm has a schedule!
        if (alarm.getSchedule() == null) {
            log.logThrowable(new IllegalStateException("trying to activate a scheduled alarm which do not have a alarm schedule!"));
            return;
        }
        //hand off to schedule setting without resetting schedule as we are just activating a
        // schedule...the schedule is already good to go :)
        scheduleStore.setEnabled(Collections.singleton(alarm.getAlarmId()), true);
        scheduleByType(alarm.getAlarmId(), alarm.getSchedule());
    }

    public void scheduleAlarm(int alarmId, AlarmSettings settings) {
        //delegate to the cancel/enabler to clean schedules and re-schedule them
        //we do not have any old schedule to cancel in this case
        updateSchedule(alarmId, settings, null);
    }

    /**
     * Both the new and the old values are cancelled before rescheduling, so values removed in the
     * edit don't keep firing and kept values aren't left duplicated.
     */
    public void updateSchedule(int alarmId, AlarmSettings newSettings, AlarmSettings currentSettings) {
        log.logCrash("Handling alarm schedule...");
        //cancel new schedules and the old schedules.
        cancelAlarmSchedules(alarmId, newSettings);
        if (currentSettings != null) {
            cancelAlarmSchedules(alarmId, currentSettings);
        }
        if (!newSettings.isEnabled()) {
            log.logCrash("Scheduled alarm is not enabled..");
            return;
        }
        log.logCrash("Alarm schedule is enabled...scheduling user's selected schedules");
        scheduleByType(alarmId, newSettings);
    }

    private void scheduleByType(int alarmId, AlarmSettings scheduleSettings) {
        switch (scheduleSettings.getUseType()) {
            case BY_DAY:
                log.logCrash("setting up by Day!");
                for (ScheduleDate day : scheduleSettings.getDaysSelected()) {
                    //setup the schedule
                    log.logCrash("Setting alarm schedule: " + day.toString());
                    PendingIntent alarmIntent = getAlarmIntent(alarmId, day);
                    // A date already in the past is rejected inside setAlarm and is not scheduled.
                    setAlarm(day.toCalendarTime(), alarmIntent);
                }
                log.logCrash("finished setting up by day schedule...");
                break;
            case REPEAT:
                log.logCrash("setting up by repeat!");
                for (Frequency fq : scheduleSettings.getFrequencies()) {
                    //schedule the FQ
                    scheduleRepeat(alarmId, fq);
                }
                log.logCrash("finished setting up by repeat schedule...");
                break;
            default:
                //not yet implemented
                log.logThrowable(new UnsupportedOperationException("Do not know how to handle this.."));
        }
    }

    public void scheduleAllActive() {
        log.logCrash("Setting up all active alarm schedules");
        //clean stale data first
        cleanUpStaleData();
        //note - we don't care about the schedule type in this case as we just want to make
        //        sure all active schedules are setup
        SparseArray<AlarmSettings> activeSchedules = scheduleStore.getEnabledSchedules();
        //for alarm id -> schedule
        for (int i = 0; i < activeSchedules.size(); i++) {
            int alarmId = activeSchedules.keyAt(i);
            AlarmSettings scheduleSettings = activeSchedules.get(alarmId);
            scheduleByType(alarmId, scheduleSettings);
        }
        log.logCrash("Finished setting up all active alarm schedules...");
    }

    void scheduleRepeat(int alarmId, Frequency frequency) {
        Integer calendarDayOfWeek = CalendarUtils.toCalendarDay(frequency.getValue());
        if (calendarDayOfWeek == null) {
            throw new IllegalStateException("Could not figure out Day of the week for frequency: " + frequency.toString());
        }
        //OK so we have a good day, now we need to figure out how far in the future is it
        Calendar today = Calendar.getInstance();
        // Example: if the target is Monday (2) and today is Wednesday (4), the difference is -2;
        // adding 7 gives 5 days ahead.
        int dateDifference = calendarDayOfWeek - today.get(Calendar.DAY_OF_WEEK);
        if (dateDifference < 0) {
            log.logInfo("FQ's day of week is before today's day of week, therefor will set for next week");
            //add 7 days as it is before
            dateDifference += 7;
        } else if (dateDifference == 0) {
            log.logInfo("Same Day of the week..comparing with time period instead");
            //same date then...now check for the time - we want the closes time, so
            TimeOfDay currentTime = new TimeOfDay.TimeOfDayBuilder().fromCalendar(today);
            // On the same weekday, a time equal to now or earlier is pushed to the following week,
            // so the alarm is never set for the current minute or the past.
            if (frequency.getTimePeriod().compareWith(currentTime) <= 0) {
                //FQ is not after this time, therefore we should set for next week
                dateDifference += 7;
                log.logInfo("Same day of the week but FQ is before current day's time period...adding one week!");
            } else {
                //FQ is still after current day's time period, so no need to schedule for next week
                log.logInfo("Same day of the week but FQ is still after current day's time period...no need set to next week");
            }
        }
        log.logCrash("Setting date difference for FQ: " + dateDifference);
        //add the difference to today
        today.add(Calendar.DAY_OF_YEAR, dateDifference);
        //apply the time selected
        CalendarUtils.applyAlarmTime(today, frequency.getTimePeriod());
        PendingIntent alarmIntent = getAlarmIntent(alarmId, frequency);
        log.logCrash("Setting up FQ schedule: " + frequency.toString() + " @ exact date " + DateFormats.dateTimeSecondsFormat().format(today.getTime()));
        setAlarm(today.getTime(), alarmIntent);
    }

    private void setAlarm(@NonNull Date time, @NonNull PendingIntent alarmIntent) {
        // Past times are logged and dropped, because AlarmManager would fire them at once.
        if (time.before(new Date())) {
            log.logThrowable(new IllegalStateException("Trying to set a scheduled alarm before the current time"));
            return;
        }
        //adjust for dst if required
        time = dstAdjuster.adjustForDst(time);
        // From KitKat on, the plain set call may be delayed by the system, so setExact is used to
        // keep the alarm on time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time.getTime(), alarmIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTime(), alarmIntent);
        }
    }

    /**
     * Build request ID based on the time
     *
     * @param scheduledValue the FQ or scheduleDate to generate the request from
     * @return the generated Request code
     */
    private int buildRequestCode(@NonNull ScheduledValue scheduledValue) {
        String timeId = formatTime(scheduledValue.getTimePeriod());
        if (scheduledValue instanceof Frequency) {
            Frequency frequency = (Frequency) scheduledValue;
            Integer calendarDay = frequency.getValue().ordinal() + 1;
            return Integer.valueOf(calendarDay + timeId);
        } else if (scheduledValue instanceof ScheduleDate) {
            ScheduleDate scheduleDate = (ScheduleDate) scheduledValue;
            Calendar calOfTime = Calendar.getInstance();
            calOfTime.setTime(scheduleDate.getValue());
            //day of year is unique assuming year
            int dayOfYear = calOfTime.get(Calendar.DAY_OF_YEAR);
            //format string, keeping leading zeros in mind, remember java does the autoboxing
            String year = calOfTime.get(Calendar.YEAR) + "";
            // Only the last two digits of the year are kept, so the code fits in an int. A
            // day-of-year of 215 or more, combined with a year and a late hour, would exceed the
            // int range and make Integer.valueOf throw.
            int shortFormYear = Integer.valueOf(year.substring(year.length() - 2));
            String dateId = String.format(Locale.US, "%d%02d", dayOfYear, shortFormYear);
            return Integer.valueOf(dateId + timeId);
        }
        throw new RuntimeException("do not know how to handle: " + scheduledValue.toString());
    }

    @NonNull
    private String formatTime(TimeOfDay time) {
        //Convert all to 24 hour time mode
        int hour = time.getHour();
        if (TimeOfDay.Meridiem.PM.equals(time.getMeridiem())) {
            hour += 12;
        }
        return String.format(Locale.US, "%02d%02d", hour, time.getMinute());
    }

    public void cancelAlarms(Collection<Integer> selectedAlarms) {
        //get the FQ before we disable the alarm which voids the info about the schedule
        List<Alarm> alarms = dataSource.getAlarms(selectedAlarms);
        //make sure to mark as not active in the database
        scheduleStore.setEnabled(selectedAlarms, false);
        //now cancel the schedules
        for (Alarm alarm : alarms) {
            AlarmSettings repeatSettings = alarm.getSchedule();
            if (repeatSettings == null) {
                continue;
            }
            cancelAlarmSchedules(alarm.getAlarmId(), repeatSettings);
        }
    }

    public void cancelSchedule(int alarmId, AlarmSettings settings) {
        // mark schedule disabled
        scheduleStore.setEnabled(Collections.singleton(alarmId), false);
        // cancel all the schedules for this alarm
        cancelAlarmSchedules(alarmId, settings);
    }

    /**
     * Request codes are rebuilt for every frequency and date. FLAG_NO_CREATE returns null when
     * nothing was registered, so values that were never scheduled are skipped.
     */
    public void cancelAlarmSchedules(int alarmId, AlarmSettings schedule) {
        log.logCrash("Canceling all active scheduled alarms for alarm: " + alarmId);
        //get all schedules
        List<ScheduledValue> allValues = new ArrayList<>();
        allValues.addAll(schedule.getFrequencies());
        allValues.addAll(schedule.getDaysSelected());
        //cancel the set alarm
        for (ScheduledValue scheduledValue : allValues) {
            //look up the existing pending intent
            PendingIntent cancelIntent = getCancelIntent(alarmId, scheduledValue);
            if (cancelIntent != null) {
                log.logCrash("Schedule alarm already exists...canceling");
                alarmManager.cancel(cancelIntent);
            }
        }
        log.logCrash("Finished cancelling all active scheduled alarms for: " + alarmId + " (" + allValues.size() + " affected)");
    }

    public void cancelAll() {
        //get all active schedules
        //note - we don't care about the schedule type in this case as we just want to make
        //        sure all active schedules are cancelled
        SparseList<AlarmSettings> activeSchedules = scheduleStore.getEnabledSchedules();
        for (int i = 0; i < activeSchedules.size(); i++) {
            int alarmId = activeSchedules.keyAt(i);
            AlarmSettings scheduleSettings = activeSchedules.get(alarmId);
            //cancel the schedule
            cancelAlarmSchedules(alarmId, scheduleSettings);
        }
    }

    @Nullable
    private PendingIntent getAlarmIntent(int alarmId, ScheduledValue value) {
        // FLAG_CANCEL_CURRENT replaces any earlier intent with the same request code, so
        // rescheduling the same value doesn't add a second alarm.
        return buildPendingIntent(alarmId, value, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Nullable
    private PendingIntent getCancelIntent(int alarmId, ScheduledValue value) {
        return buildPendingIntent(alarmId, value, PendingIntent.FLAG_NO_CREATE);
    }

    /**
     * Builds pending intent
     *
     * @param alarmId the ID of the pending alarm
     * @param value   the data for this scheduled value
     * @param flag    the intent/pending intent flags
     * @return build intent
     */
    @Nullable
    private PendingIntent buildPendingIntent(int alarmId, ScheduledValue value, int flag) {
        // The receiver, action and request code together identify the PendingIntent; the extras
        // don't count. Two values with the same code, even from different alarms, share one slot.
        Intent intent = new Intent(scheduleStore.getContext(), ScheduledAlarmReceiver.class);
        intent.setAction("com.jalleria.alarm_me.AS_AC_SCHDL_ALARM");
        intent.putExtra("SSAR_AID", alarmId);
        //set the alarm ID of this scheduled alarm
        int generatedId = buildRequestCode(value);
        intent.putExtra("SAUID", generatedId);
        if (value instanceof Frequency) {
            Frequency frequency = (Frequency) value;
            intent.putExtra("ISASTR", true);
            intent.putExtra("SAFT", frequency.getValue().name());
        }
        log.logInfo("Generated id: " + generatedId);
        return PendingIntent.getBroadcast(scheduleStore.getContext(),
                generatedId, intent, flag);
    }

    private List<ScheduleDate> filterFutureDates(List<ScheduleDate> dates) {
        List<ScheduleDate> futureDates = new ArrayList<>();
        Date currentTime = Calendar.getInstance().getTime();
        for (ScheduleDate eachDate : dates) {
            // A date whose time is exactly now counts as stale.
            if (currentTime.before(eachDate.toCalendarTime())) {
                futureDates.add(eachDate);
            }
        }
        return futureDates;
    }

    //Returns list of SD if Repeat, FQ IF BYDAY as they are the 'new' values
    private List<ScheduledValue> findMatches(AlarmSettings currentSchedule, AlarmSettings existingSchedule) {
        List<ScheduledValue> matches = new ArrayList<>();
        switch (currentSchedule.getUseType()) {
            case BY_DAY:
                switch (existingSchedule.getUseType()) {
                    case BY_DAY:
                        matches.addAll(intersect(currentSchedule.getDaysSelected(), existingSchedule.getDaysSelected()));
                        break;
                    case REPEAT:
                        matches.addAll(matchSchedules(currentSchedule.getDaysSelected(),
                                existingSchedule.getFrequencies(),
                                currentSchedule.getUseType()));
                        break;
                }
                break;
            case REPEAT:
                switch (existingSchedule.getUseType()) {
                    case BY_DAY:
                        matches.addAll(matchSchedules(existingSchedule.getDaysSelected(),
                                currentSchedule.getFrequencies(),
                                currentSchedule.getUseType()));
                        break;
                    case REPEAT:
                        matches.addAll(intersect(currentSchedule.getFrequencies(),
                                existingSchedule.getFrequencies()));
                        break;
                }
                break;
        }
        return matches;
    }

    private List<ScheduledValue> matchSchedules(List<ScheduleDate> daysSelected, List<Frequency> frequencies, AlarmSettings.RepeatType useType) {
        //loop through and match the days with the dates
        List<ScheduledValue> matches = new ArrayList<>();
        // Picks the list to iterate on based on the number of objects in each list.
        if (daysSelected.size() == frequencies.size() || daysSelected.size() > frequencies.size()) {
            for (ScheduleDate date : daysSelected) {
                for (Frequency frequency : frequencies) {
                    if (matches(date, frequency)) {
                        switch (useType) {
                            case BY_DAY:
                                matches.add(frequency);
                                break;
                            case REPEAT:
                                matches.add(date);
                                break;
                            default:
                                throw new UnsupportedOperationException("Do not know how to handle tisss");
                        }
                    }
                }
            }
        } else {
            for (Frequency frequency : frequencies) {
                for (ScheduleDate date : daysSelected) {
                    if (matches(date, frequency)) {
                        switch (useType) {
                            case BY_DAY:
                                matches.add(frequency);
                                break;
                            case REPEAT:
                                matches.add(date);
                                break;
                            default:
                                throw new UnsupportedOperationException("Do not know how to handle tisss");
                        }
                    }
                }
            }
        }
        return matches;
    }

    private boolean matches(ScheduleDate date, Frequency frequency) {
        // The date is turned into a weekday-plus-time Frequency, so a match relies on
        // Frequency.equals comparing those two fields.
        Frequency.FrequencyBuilder frequencyBuilder = new Frequency.FrequencyBuilder()
                //create a Frequency extrapolated from the date and time, ignoring the day selected
                .setTimePeriod(date.getTimePeriod());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date.getValue());
        frequencyBuilder.setCalendar(calendar);
        //use the default equals methods from frequency to check for a direct time + date of week match
        return frequency.equals(frequencyBuilder.build());
    }

    //generic on intersection of two lists
    private <T extends ScheduledValue> List<ScheduledValue> intersect(List<T> first, List<T> second) {
        //loop through and match the days with the dates
        List<ScheduledValue> intersection = new ArrayList<>();

        // The larger list is made the outer loop. The result holds elements of the larger list,
        // with one entry for each equal pair.
        if (first.size() != second.size() && first.size() <= second.size()) {
            //flip around, iterate over the bigger list first
            List<T> temp = second;
            second = first;
            first = temp;
        }
        for (T e : first) {
            for (T f : second) {
                if (e.equals(f)) {
                    intersection.add(e);
                }
            }
        }
        return intersection;
    }

}
