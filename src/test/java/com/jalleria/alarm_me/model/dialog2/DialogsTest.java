/*
 * Opens each dialog in a Robolectric activity, clicks its controls and checks what comes back
 * through listeners, result callbacks or the user preference table. The click helper taps a view
 * inside the dialog and idles the main looper so that posted dismissals and callbacks finish
 * before the asserts. Button actions and callback results go into the shared results list in call
 * order. The banner test uses ViewDialogHost on a plain FrameLayout instead of a dialog.
 */
package com.jalleria.alarm_me.model.dialog2;

import static com.jalleria.alarm_me.TestSupport.mediaPlaysFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings.Weekday;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.UserPreferenceTable;
import com.jalleria.alarm_me.geo.MapStyle;
import com.jalleria.alarm_me.model.dialog.ViewDialogHost;
import com.jalleria.alarm_me.model.message.panel.MessageTypes;
import com.jalleria.alarm_me.model.Frequency;
import com.jalleria.alarm_me.model.RepeatDescription;
import com.jalleria.alarm_me.model.ScheduleDate;
import com.jalleria.alarm_me.model.TimeOfDay;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.slidebars.TimeRangeSelectorView;
import com.jalleria.alarm_me.model.dialog2.RingtoneChooserDialog.BuiltInRingtone;
import com.jalleria.alarm_me.model.tips.callbacks.DialogButton;
import com.jalleria.alarm_me.model.tips.callbacks.ResultCallback;
import com.jalleria.alarm_me.model.tips.dialogs.DeleteAlarmDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private final List<Object> results = new ArrayList<>();
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static void click(BaseDialog<?> dialog, int id) {
        dialog.getDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TimeOfDay time(int hour, int minute, TimeOfDay.Meridiem meridiem) {
        return new TimeOfDay.TimeOfDayBuilder().setHour(hour).setMinute(minute).setMeridiem(meridiem).build();
    }

    /**
     * A dialog button that logs its label when clicked.
     */
    private DialogButton button(final String label) {
        return new DialogButton() {
            @Override public void onClick() { results.add(label); }
            @Override public String getLabel() { return label; }
        };
    }

    /**
     * Generic callback that appends each result, so the three menu dialogs write into one log.
     */
    private <T> ResultCallback<T> collect() {
        return new ResultCallback<T>() {
            @Override public void accept(T result) { results.add(result); }
        };
    }

    @Test
    public void warningDialogShowsTheFirstButtonOnTheRightAndRunsEachAction() {
        WarningDialog dialog = new WarningDialog(activity);
        // The first button, Retry, goes on the right and the second, Later, on the left; with
        // dismiss-on-left off, the left click keeps the dialog open and the right click closes it.
        dialog.show(new WarningDialog.WarningDialogBuilder().setButtons(button("Retry"), button("Later"))
                .setDismissOnLeft(false).build(R.drawable.warning_icon, "GPS is off"));
        assertEquals("GPS is off", ((TextView) dialog.getDialog().findViewById(R.id.description)).getText().toString());
        assertEquals("Retry", ((TextView) dialog.getDialog().findViewById(R.id.rightButton)).getText().toString());
        click(dialog, R.id.leftButton);
        assertTrue(dialog.isShowing());
        click(dialog, R.id.rightButton);
        assertFalse(dialog.isShowing());
        assertEquals("[Later, Retry]", results.toString());

        // The same WarningDialog instance then shows a delete confirmation; for an active alarm
        // the text names the alarm, and the left button closes without confirming.
        dialog.show(new DeleteAlarmDialog().setAlarmName("Work").setActive(true).setOnConfirm(new Runnable() {
            @Override public void run() { results.add("deleted"); }
        }).createDialog(activity));
        assertEquals(activity.getString(R.string.alarm_active_delete_variable, "Work"),
                ((TextView) dialog.getDialog().findViewById(R.id.description)).getText().toString());
        click(dialog, R.id.leftButton);
        assertFalse(dialog.isShowing());
        // Without setActive, the right button confirms, so deleted is logged exactly once.
        dialog.show(new DeleteAlarmDialog().setAlarmName("Work").setOnConfirm(new Runnable() {
            @Override public void run() { results.add("deleted"); }
        }).createDialog(activity));
        click(dialog, R.id.rightButton);
        assertEquals("[Later, Retry, deleted]", results.toString());
    }

    @Test
    public void dateTimePickerPicksADateThenATimeOrATimeForWeekdays() {
        final List<Object> picked = new ArrayList<>();
        DateTimePickerDialog dialog = new DateTimePickerDialog(activity, new DateTimePickerDialog.SelectionListener() {
            @Override public void onFrequencySelected(Frequency fq) { picked.add(fq.getValue() + " " + fq.getTimePeriod()); }
            @Override public void onAllSelected(Set<Weekday> days, TimeOfDay time) { picked.add(days.size() + " days " + time); }
        }, new DateTimePickerDialog.TimeListener() {
            @Override public void onTimeSelected(ScheduleDate date) { picked.add(date); }
        });
        // Starting from now, the calendar is shown first.
        dialog.show(new ScheduleDate.ScheduleDateBuilder().buildNow());
        View calendar = dialog.getDialog().findViewById(R.id.calendarView);
        assertEquals(View.VISIBLE, calendar.getVisibility());
        // Okay on the date step hides the calendar and moves on to the hour and minute pickers.
        click(dialog, R.id.okayButton);
        assertEquals(View.GONE, calendar.getVisibility());
        ((NumberPicker) dialog.getDialog().findViewById(R.id.hourPicker)).setValue(6);
        ((NumberPicker) dialog.getDialog().findViewById(R.id.minutePicker)).setValue(45);
        // The second okay returns today's date with the picked 6:45 and closes the dialog.
        click(dialog, R.id.okayButton);
        ScheduleDate date = (ScheduleDate) picked.get(0);
        Calendar day = Calendar.getInstance();
        day.setTime(date.getValue());
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));
        assertEquals(6, date.getTimePeriod().getHour());
        assertEquals(45, date.getTimePeriod().getMinute());
        assertFalse(dialog.isShowing());

        // A weekly frequency on Monday at 7:05 am comes back unchanged after okay.
        dialog.show(new Frequency.FrequencyBuilder().setDay(Weekday.MON).setTimePeriod(time(7, 5, TimeOfDay.Meridiem.AM)).build());
        click(dialog, R.id.okayButton);
        // A weekend repeat shows the weekends text and comes back as two days with the hour set to
        // 9.
        dialog.show(new RepeatDescription.RepeatDescriptionBuilder().setDays(AlarmSettings.WEEKEND).buildDescription(activity));
        assertEquals(activity.getString(R.string.weekends),
                ((TextView) dialog.getDialog().findViewById(R.id.selectedDateText)).getText().toString());
        ((NumberPicker) dialog.getDialog().findViewById(R.id.hourPicker)).setValue(9);
        click(dialog, R.id.okayButton);
        assertEquals("MON " + time(7, 5, TimeOfDay.Meridiem.AM), picked.get(1).toString());
        assertTrue(picked.get(2).toString().startsWith("2 days 9:"));
    }

    @Test
    public void timeOutsAndMediaFadeComeBackAsPicked() {
        TimeOutConfigDialog timeouts = new TimeOutConfigDialog(activity);
        // Before anything is shown there are no timeouts to return.
        assertNull(timeouts.getSelectedTimeouts(null));
        timeouts.show(new TimeRangeSelectorView.AlertTimeoutsBuilder().setLocationTimeout(60).setScheduledTimeout(120).setGpsLostTimeout(600).build());
        ((SeekBar) timeouts.getDialog().findViewById(R.id.gpsLostAlertTimeout).findViewById(R.id.timeSelectorBar)).setProgress(2);
        // Position 2 on the GPS-lost bar reads back as 90, replacing 600, while the other two
        // timeouts keep their values.
        TimeRangeSelectorView.AlertTimeouts range = timeouts.getSelectedTimeouts(null);
        assertEquals("60 120 90", range.getLocationTimeout() + " " + range.getScheduledTimeout() + " " + range.getGpsLostTimeout());

        UserPreferenceTable prefs = new UserPreferenceTable(new AlarmsDbHelper(activity));
        MediaToggleDialog fade = new MediaToggleDialog(activity);
        fade.show(prefs.loadMediaFade());
        View panel = fade.getDialog().findViewById(R.id.configurableMediaPanel);
        // The stored fade may be off, so the enable switch is toggled only when the panel is
        // hidden; toggling it while visible would turn the fade off.
        if (panel.getVisibility() != View.VISIBLE) {
            click(fade, R.id.enableMediaFade);
        }
        ((SeekBar) fade.getDialog().findViewById(R.id.alarmRingtoneFadeIn)).setProgress(12);
        ((SeekBar) fade.getDialog().findViewById(R.id.externalDurationFadeInAndOut)).setProgress(4);
        // Saving writes the enabled flag and both seekbar positions to the preference table, and
        // they read back as 12 and 4 seconds.
        click(fade, R.id.saveButton);
        com.jalleria.alarm_me.model.MediaFade saved = prefs.loadMediaFade();
        // AlarmMediaPlayer fades the ringtone in over getRingtoneFadeSeconds() and other media out over getExternalFadeSeconds().
        assertTrue(saved.isEnabled());
        assertEquals(12, saved.getRingtoneFadeSeconds());
        assertEquals(4, saved.getExternalFadeSeconds());
    }

    @Test
    public void bottomSheetMenusReportTheTappedItem() {
        // Each menu reports the enum constant of the tapped item, and the map type dialog closes
        // on its tap.
        MapTypeDialog mapTypes = new MapTypeDialog(activity, this.<MapStyle>collect());
        mapTypes.show();
        click(mapTypes, R.id.retroStyle);
        assertFalse(mapTypes.isShowing());
        DropDownMenuDialog menu = new DropDownMenuDialog(activity, this.<DropDownMenuDialog.DropDownItem>collect());
        menu.show();
        click(menu, R.id.sendEmail);
        MusicTypeDialog music = new MusicTypeDialog(activity, this.<MusicTypeDialog.MusicType>collect());
        music.show();
        click(music, R.id.song_music_libary);
        assertEquals("[RETRO, SEND_EMAIL, MUSIC_LIBRARY]", results.toString());
    }

    @Test
    public void tipsPageThroughTheGroupAndDontShowAgainIsSaved() {
        // A fresh tips dialog opens on page 1 of 4; previous does nothing on the first page, and
        // next stops at page 4 even after four clicks.
        TipsDialog tips = new TipsDialog(activity);
        tips.show();
        TextView count = (TextView) tips.getDialog().findViewById(R.id.instructionCount);
        assertTrue(count.getText().toString().endsWith(" 1/4"));
        click(tips, R.id.previousButtonInstructions);
        assertTrue(count.getText().toString().endsWith(" 1/4"));
        for (int i = 0; i < 4; i++) {
            click(tips, R.id.nextButtonInstructions);
        }
        assertTrue(count.getText().toString().endsWith(" 4/4"));
        // The don't-show-again field is hidden in this group, and closing leaves the add-alarm tip
        // flag at 0.
        assertEquals(View.GONE, tips.getDialog().findViewById(R.id.dontShowAgainField).getVisibility());
        click(tips, R.id.closeInstructionsDialog);

        AlarmsDbHelper db = new AlarmsDbHelper(activity);
        // Reads the flag straight from the preference table.
        String query = "SELECT " + UserPreferenceTable.COLUMN_DO_NOT_SHOW_ADD_ALARM_TIP + " FROM " + UserPreferenceTable.TABLE_NAME;
        assertEquals(0, DatabaseUtils.longForQuery(db.getReadableDatabase(), query, null));
        // MAPS_MINIMAL hides the navigation buttons; ticking the box and cancelling the dialog
        // stores 1.
        tips.showGroup(TipsDialog.TipGroup.MAPS_MINIMAL);
        assertEquals(View.GONE, tips.getDialog().findViewById(R.id.mainNavigationButtons).getVisibility());
        ((CheckBox) tips.getDialog().findViewById(R.id.dontShowCheckBox)).setChecked(true);
        tips.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, DatabaseUtils.longForQuery(db.getReadableDatabase(), query, null));
    }

    @Test
    public void ringtoneChooserPreviewsTheTappedRingtoneAndHandsBackThePick() {
        mediaPlaysFor(3000);
        RingtoneChooserDialog chooser = new RingtoneChooserDialog(activity);
        chooser.setListener(new RingtoneChooserDialog.RingtoneSelectListener() {
            @Override public void onRingtoneSelected(BuiltInRingtone ringtone) { results.add(ringtone); }
        });
        // With no ringtone chosen, positive keeps the dialog open.
        chooser.show(null);
        click(chooser, R.id.positiveButton);
        assertTrue(chooser.isShowing());

        ListView list = (ListView) chooser.getDialog().findViewById(R.id.ringtoneList);
        // Tapping the third row previews it, and the last audio focus request is for the music
        // stream.
        shadowOf(list).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audio).getLastAudioFocusRequest().streamType);
        // Positive then returns the tapped ringtone, the third constant, and closes the dialog.
        click(chooser, R.id.positiveButton);
        assertEquals("[" + BuiltInRingtone.values()[2] + "]", results.toString());
        assertFalse(chooser.isShowing());
    }

    @Test
    public void bannersSlideInDropRepeatsAndHideByThemselves() {
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        ViewDialogHost host = new ViewDialogHost(frame);
        // The repeated error is dropped and the permission banner is added, so two banners exist;
        // the first is visible and the second is sliding in.
        host.showError("GPS is off", MessageTypes.Severity.ERROR, 2);
        host.showError("GPS is off", MessageTypes.Severity.ERROR, 2);
        host.showPermissionError("Location permission needed");
        assertEquals(2, frame.getChildCount());
        assertTrue(frame.getChildAt(0).findViewById(R.id.singleTopMessagePanel).isShown());
        assertTrue(frame.getChildAt(1).getAnimation() instanceof TranslateAnimation);

        // After 3 seconds both banners remain; 8 seconds later both have removed themselves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, frame.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(0, frame.getChildCount());
    }
}
