/*
 * Edits the fade-in settings for alarm media and stores them through UserPreferenceTable. show
 * copies the given MediaFade into a builder and pushes its values into the checkbox, the two seek
 * bars and their seconds labels. The checkbox row toggles the fade panel, and Save reads the
 * widgets back into the same builder, stores it and closes. The builder is the only state carried
 * from show to save.
 */
package com.jalleria.alarm_me.model.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.UserPreferenceTable;
import com.jalleria.alarm_me.model.MediaFade;
import com.jalleria.alarm_me.util.Logger;

public class MediaToggleDialog extends BaseDialog<MediaFade> {
    private static final Logger log = new Logger(MediaToggleDialog.class);
    private final UserPreferenceTable settingsSaver;
    /**
     * Working copy: loaded in show, overwritten from the widgets in saveSettings, then built for
     * storage.
     */
    private final MediaFade.MediaFadeBuilder settingsStore = new MediaFade.MediaFadeBuilder();
    private View fadePanel;
    private AppCompatCheckBox enableFadeCheckBox;
    private TextView ringtoneDurationText;
    private SeekBar ringtoneFadeInSeekBar;
    private SeekBar externalFadeSeekBar;
    private TextView externalDurationText;

    public MediaToggleDialog(Context context) {
        super(context, R.layout.media_toggle_dialog);
        settingsSaver = new UserPreferenceTable(new AlarmsDbHelper(getContext()));
    }

    /**
     * Assigns the views used by showSettings and saveSettings, so it must have run before either
     * is called.
     */
    @Override void setupDialog(Dialog dialog) {
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.saveButton:
                        // The dialog then closes even when storing failed; the failure only shows
                        // as a toast.
                        saveSettings();
                        dismiss();
                        break;
                    case R.id.enableMediaFade:
                        // Clicks are taken on the whole row, so the checkbox is flipped by hand
                        // here and the panel's visibility follows its new state.
                        enableFadeCheckBox.setChecked(!enableFadeCheckBox.isChecked());
                        fadePanel.setVisibility(enableFadeCheckBox.isChecked() ? View.VISIBLE : View.GONE);
                        break;
                }
            }
        };

        dialog.setCanceledOnTouchOutside(true);
        enableFadeCheckBox = (AppCompatCheckBox) dialog.findViewById(R.id.enableMediaFadeCheckBox);

        dialog.findViewById(R.id.enableMediaFade).setOnClickListener(clickListener);
        dialog.findViewById(R.id.saveButton).setOnClickListener(clickListener);

        fadePanel = dialog.findViewById(R.id.configurableMediaPanel);

        ringtoneFadeInSeekBar = (SeekBar) dialog.findViewById(R.id.alarmRingtoneFadeIn);
        ringtoneFadeInSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags update the label; programmatic setProgress calls in
                // showSettings set the text themselves.
                if (b) { // from user only
                    // A drag to 7 shows "7s"; progress is taken as whole seconds, the same value
                    // saveSettings stores.
                    ringtoneDurationText.setText(i + "s");
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        externalFadeSeekBar = (SeekBar) dialog.findViewById(R.id.externalDurationFadeInAndOut);
        externalFadeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b) { // from user only
                    externalDurationText.setText(i + "s");
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The labels are found after the listeners are attached, but the listeners only read them
        // on later user drags, so they are set by then.
        ringtoneDurationText = (TextView) dialog.findViewById(R.id.ringtoneDurationText);
        externalDurationText = (TextView) dialog.findViewById(R.id.externalDurationText);
    }

    public void show(MediaFade settings) {
        super.show();
        settingsStore.copyFrom(settings);
        showSettings();
    }

    /**
     * Loads the builder into the widgets; the panel is shown only when fading is enabled, and each
     * label gets the seconds with an "s" suffix, so 10 becomes "10s".
     */
    private void showSettings() {

        fadePanel.setVisibility(settingsStore.isEnabled() ? View.VISIBLE : View.GONE);
        enableFadeCheckBox.setChecked(settingsStore.isEnabled());
        ringtoneFadeInSeekBar.setProgress(settingsStore.getRingtoneFadeSeconds());
        externalFadeSeekBar.setProgress(settingsStore.getExternalFadeSeconds());
        ringtoneDurationText.setText(settingsStore.getRingtoneFadeSeconds() + "s");
        externalDurationText.setText(settingsStore.getExternalFadeSeconds() + "s");
    }

    /**
     * Copies the checkbox and both seek bar positions into the builder, then builds and stores it;
     * any exception from building or storing is logged and reported with a generic toast instead
     * of being thrown on.
     */
    private void saveSettings() {
        settingsStore.setEnabled(enableFadeCheckBox.isChecked());
        settingsStore.setRingtoneFadeSeconds(ringtoneFadeInSeekBar.getProgress());
        settingsStore.setExternalFadeSeconds(externalFadeSeekBar.getProgress());
        try {
            settingsSaver.saveMediaFade(settingsStore.build());
        } catch (Exception e) {
            log.logThrowable(e);
            Toast.makeText(getContext(), R.string.something_went_wrong_general, Toast.LENGTH_SHORT).show();
        }
    }
}
