/*
 * Drives the ringtone and volume section of an alarm screen, keeping the user's edits in one
 * AlarmRingtone.RingtoneBuilder that every view and callback reads and writes. Tapping the chooser
 * row runs showChooser, which first secures storage permission and then either launches whichever
 * picker intent resolves or asks the user which kind of picker to use. Picks come back through
 * onActivityResult or the built-in ringtone dialog and are written into the builder, and
 * updateRingtoneView then refreshes the name, the player and the volume row. updateMediaConfig
 * derives the audio stream from the alert types and hides the whole section when no stream
 * applies, while onMediaUpdated loads a saved ringtone. The hosting activity must forward
 * onActivityResult, onRequestPermissionsResult, onPause and onResume, and reads the result through
 * getMediaHolder.
 */
package com.jalleria.alarm_me.activities.alarmactivity.musicselection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.ringtone.AlarmMediaPlayer;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.ringtone.RingtoneIntents;
import com.jalleria.alarm_me.model.OnceRunnable;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.alarm_settings.AlarmRingtone;
import com.jalleria.alarm_me.model.dialog.DialogHost;
import com.jalleria.alarm_me.model.dialog2.MusicTypeDialog;
import com.jalleria.alarm_me.model.dialog2.RingtoneChooserDialog;
import com.jalleria.alarm_me.model.tips.callbacks.ResultCallback;
import com.jalleria.alarm_me.model.message.panel.MessageTypes;
import com.jalleria.alarm_me.model.ringtone.RingtoneSource;
import com.jalleria.alarm_me.util.Brackets;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.PermissionHelper;
import com.jalleria.alarm_me.debug.DebugToaster;
import com.jalleria.alarm_me.util.message.Navigator;
import com.jalleria.alarm_me.permission.FieldErrorDisplay;
import com.jalleria.alarm_me.validation.ValidationError;
import com.jalleria.alarm_me.validation.ValidationField;
import com.jalleria.alarm_me.permission.required.RequiredPermission;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;

class MusicChooserConfig {
    private final Logger log = new Logger(MusicChooserConfig.class);

    /**
     * Each mode carries its own pair of activity request codes and its own permission request
     * code, so a main-alarm section and a scheduled-alarm section can tell apart which results and
     * permission answers belong to them.
     */
    public enum ChooserMode
    {
        MAIN_ALARM(1002, 1003, PermissionHelper.RequestCode.READ_EXTERNAL_STORAGE_MEDIA_MAIN_MEDIA_ALARM, ValidationField.MAIN_ALARM_MEDIA_ITEM_RINGTONE, ValidationField.MAIN_ALARM_MEDIA_CONFIGURATION),
        SCHEDULED_ALARM(1005, 1006, PermissionHelper.RequestCode.READ_EXTERNAL_STORAGE_MEDIA_SCHEDULED_MEDIA_ALARM, ValidationField.SCHEDULED_ALARM_MEDIA_ITEM_RINGTONE, ValidationField.SCHEDULED_ALARM_MEDIA_CONFIGURATION);

        /**
         * Request code used with the music-library intents in startChooserActivity;
         * onActivityResult reads that result from the returned data URI.
         */
        private final int selectRequestCode;
        /**
         * Request code used when launching the system ringtone picker; onActivityResult reads that
         * result from RingtoneManager.EXTRA_RINGTONE_PICKED_URI.
         */
        private final int pickRequestCode;
        private final PermissionHelper.RequestCode permission;

        private final ValidationField itemKind;
        private final ValidationField configKind;

        ChooserMode(final int selectRequestCode, final int pickRequestCode, final PermissionHelper.RequestCode permission,
                    final ValidationField itemKind, final ValidationField configKind)
        {
            this.selectRequestCode = selectRequestCode;
            this.pickRequestCode = pickRequestCode;
            this.permission = permission;
            this.itemKind = itemKind;
            this.configKind = configKind;
        }

        public int getSelectRequestCode() { return selectRequestCode;}
        public int getPickRequestCode() { return pickRequestCode;}

        public PermissionHelper.RequestCode getPermission() {
            return permission;
        }
    }

    /**
     * Fluent builder in which only the anchor can be set; build passes the anchor and the
     * container straight to the constructor, which inflates a fresh layout into the container when
     * no anchor is given.
     */
    static class MusicChooserConfigBuilder
    {
        private ViewGroup container;
        private View anchorView;

        MusicChooserConfigBuilder()
        {
        }

        MusicChooserConfigBuilder setAnchor(final View anchorView)
        {
            this.anchorView = anchorView;
            return this;
        }

        MusicChooserConfig build(final Activity activity, final DialogHost messageDisplayer, final ChooserMode requestCodes)
        {
            return new MusicChooserConfig(activity, messageDisplayer, requestCodes, container, anchorView);
        }
    }

    /**
     * Holds the edited ringtone, volume and stream type; getMediaHolder hands out this same object
     * rather than a copy.
     */
    private final AlarmRingtone.RingtoneBuilder mediaHolder;

    private final PermissionHelper permissions;
    private final AlarmMediaPlayer ringtonePlayer;
    /**
     * Receives the error and info messages, and is also the target of log.reportToListener when a
     * picked item cannot be used.
     */
    private DialogHost messageDisplayer;

    /**
     * Selects the request codes and permission code that route results back to this instance.
     */
    private final ChooserMode requestCodes;

    private Activity activity;

    private AudioManager audioManager;
    private View rootView;

    private View chooserLayout;
    private TextView musicNameView;
    private LinearLayout errorLayout;
    private TextView errorText;

    private View volumeLayout;

    private SeekBar volumeBar;
    private View volumeErrorView;
    private TextView volumePercentView;

    /**
     * Dialog listing the app's built-in ringtones; its listener stores the chosen one as a
     * formatted path string.
     */
    private RingtoneChooserDialog ringtoneSelector;

    /**
     * Asks which kind of picker to use; showChooser opens it only when both a music-library picker
     * and the system ringtone picker resolve.
     */
    private MusicTypeDialog chooserDialog;

    /**
     * Wires every listener up front, so the fields they use are assigned in this constructor
     * before any callback can fire. mainPanel is used only when view is null.
     */
    private MusicChooserConfig(final Activity activity, final DialogHost dialogHost, final ChooserMode requestCodes, final ViewGroup mainPanel, final View view)
    {
        this.mediaHolder = AlarmRingtone.builder();
        this.activity = activity;
        this.requestCodes = requestCodes;
        this.ringtoneSelector = new RingtoneChooserDialog(activity);

        // EmptyMediaListener ignores the helper's required-permission callbacks, so this class
        // learns about permission state only through the return values of
        // ensureStoragePermissions.
        this.permissions = new PermissionHelper(activity, requestCodes.getPermission(), new EmptyMediaListener());

        this.ringtoneSelector.setListener(new RingtoneChooserDialog.RingtoneSelectListener() {
            @Override
            public void onRingtoneSelected(RingtoneChooserDialog.BuiltInRingtone ringtone) {
                log.logCrash("Got selected alarm-me ringtone! " + ringtone.name());
                // The built-in ringtone is stored as a path string, the same form that the
                // ALARM_ME_RINGTONE case later parses with fromFormattedString to preselect it.
                mediaHolder.setRingtonePath(ringtone.toFormattedString());

                updateRingtoneView(mediaHolder.getRingtone());
            }
        });
        this.ringtonePlayer = new AlarmMediaPlayer(getContext(), new AlarmMediaPlayer.ErrorListener() {
            @Override
            public void onError(ErrorType t, Exception e) {
                // Only FILE_NOT_FOUND and SETUP produce a user message; any other error type goes
                // straight to the logging and reset below.
                switch (t)
                {
                    case FILE_NOT_FOUND:
                        dialogHost.showError(getContext().getString(R.string.cannot_use_ringtone_missing), MessageTypes.Severity.ERROR, 5);
                        break;
                    case SETUP:
                        dialogHost.showError(getContext().getString(R.string.something_went_wrong_setting_alarm_ringtone), MessageTypes.Severity.ERROR, 5);
                        break;
                }

                //file does not exist/something wrong with file, just clean up gracefully
                log.logCrash(requestCodes.name() + " - Failed to set up media player with " + (mediaHolder.getRingtone() != null ? mediaHolder.getRingtone().getUriString() : null));
                log.logCrash(requestCodes.name() + " - scheme " + Brackets.wrapSquareBrackets((mediaHolder.getRingtone() != null
                        ? mediaHolder.getRingtone().getUri().getScheme() : null)));
                log.logCrash("have external permissions? " + PermissionHelper.hasReadStoragePermission(getContext()));

                // Clearing the path and refreshing the view drops the unusable ringtone, showing
                // the choose-ringtone prompt again; the URI and scheme are logged above first
                // because afterwards the builder no longer holds them.
                log.logCrash("Resetting media edit object to default values...");
                mediaHolder.setRingtonePath(null);

                updateRingtoneView(mediaHolder.getRingtone());

                log.logException(e);
                log.logThrowable(e);
            }
        });

        this.messageDisplayer = dialogHost;

        // Used for the headphone checks, the stream's maximum volume and setting the stream volume
        // from the bar.
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // With no anchor view, the layout is inflated without a parent and appended to mainPanel;
        // with an anchor, that view becomes the root and nothing is added.
        if(view == null) {
            if(mainPanel == null)
                log.logThrowable(new IllegalStateException("View to add to is null! when main panel is also null!"));

            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.ringtone_chooser_layout, null);

            mainPanel.addView(rootView);
        }
        else {
            rootView = view;
        }
        chooserLayout = rootView.findViewById(R.id.musicChooserLayout);

        musicNameView = (TextView) rootView.findViewById(R.id.musicName);
        errorLayout = (LinearLayout) rootView.findViewById(R.id.errorMessageRingtone);
        // The error row starts hidden; updateWarnings later sets it from validation errors.
        errorLayout.setVisibility(View.GONE);
        errorText = (TextView) rootView.findViewById(R.id.ringtoneErrorText);

        chooserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id check ties showChooser to taps on the chooser row itself.
                if(view.getId() == R.id.musicChooserLayout) {
                    log.logInfo("Clicked music chooser!");
                    showChooser();
                }
            }
        });

        volumeLayout = rootView.findViewById(R.id.volumeLayout);
        volumeBar = (SeekBar) rootView.findViewById(R.id.volumeBar);
        volumeErrorView = rootView.findViewById(R.id.volumeError);
        volumeErrorView.setVisibility(View.GONE);
        volumePercentView = (TextView) rootView.findViewById(R.id.textVolumePercent);

        // The volume row stays hidden until a ringtone is set; updateVolumeVisibility shows it.
        hideVolumeLayout();

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change device volume; setVolumeProgress also fires this
                // listener, but with fromUser false.
                if(!fromUser)
                    return;
                if(mediaHolder.getVolumeBuilder().getStreamType() == null)
                    return; //no stream type, so there is no volume to adjust
                volumePercentView.setText(formatVolumePercent(progress));

                updateVolumeError(progress);

                //the music stream volume is only changed while headphones are connected
                if((mediaHolder.getVolumeBuilder().getStreamType() == AudioManager.STREAM_MUSIC) &&
                        !audioManager.isWiredHeadsetOn() && !audioManager.isBluetoothA2dpOn()) {
                    log.logInfo("can't updateWith volume because not headphone");
                }
                else {
                    // Flag 0 changes the stream volume without showing the system volume panel.
                    audioManager.setStreamVolume(mediaHolder.getVolumeBuilder().getStreamType(), progress, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The preview plays only while a finger is on the bar: it starts here and stops in
                // onStopTrackingTouch.
                playMusicPreview();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ringtonePlayer.fullStop(null);
            }
        });

        // The MUSIC_LIBRARY branch repeats showChooser's external-then-internal preference and
        // does nothing if neither intent resolves.
        chooserDialog = new MusicTypeDialog(activity, new ResultCallback<MusicTypeDialog.MusicType>() {
            @Override
            public void accept(MusicTypeDialog.MusicType type) {
                log.logCrash("User choose: " + type);
                switch (type)
                {
                    case DEFAULT_RINGTONE:
                        // launchRingtonePicker builds the same system-picker intent as
                        // launchDefaultRingtoneChooser, so its result arrives under the pick
                        // request code.
                        launchRingtonePicker();
                        break;
                    case MUSIC_LIBRARY:
                        final Intent external = RingtoneIntents.externalPickIntent();
                        final Intent internal = RingtoneIntents.internalPickIntent();

                        //if external picker exists, use it! This will display all chooses (including local chooses)
                        if(Navigator.isIntentResolvable(external, getContext().getPackageManager())) {
                            log.logCrash("The device supports external media chooser");
                            startChooserActivity(external);
                        }
                        else if(Navigator.isIntentResolvable(internal, getContext().getPackageManager())) {
                            log.logCrash("The device only supports internal and not external media chooser");
                            startChooserActivity(internal);
                        }
                        break;
                    case ALARM_ME_RINGTONE:
                        // Preselects the current built-in ringtone by parsing the stored URI
                        // string; with no ringtone set, null is passed to show.
                        RingtoneChooserDialog.BuiltInRingtone start = mediaHolder.getRingtone() != null ?
                                RingtoneChooserDialog.BuiltInRingtone.fromFormattedString(mediaHolder.getRingtone().getUriString()) :
                                null;
                        ringtoneSelector.show(start);
                        activity.overridePendingTransition(R.animator.fadein, R.animator.fadeout);
                        break;
                    default:
                        log.logException(new UnsupportedOperationException("Do not know how handle chooser type: " + type));
                }
            }
        });
    }

    private void hideVolumeLayout() {
        volumeLayout.setVisibility(View.GONE);
    }

    /**
     * Runs at each touch start on the volume bar and plays the current ringtone on the current
     * stream at the bar's current progress.
     */
    private void playMusicPreview() {
        log.logCrash("Attempting to play a music.... (" + (mediaHolder.getRingtone() == null ? null : "music is selected!") + ")");

        // No preview is played while ensureStoragePermissions returns false.
        if(!permissions.ensureStoragePermissions())
            return;

        //very important, check that user setup headphones correctly
        if((mediaHolder.getVolumeBuilder().getStreamType() == AudioManager.STREAM_MUSIC) && !audioManager.isWiredHeadsetOn() && !audioManager.isBluetoothA2dpOn()) {
            messageDisplayer.showError(getContext().getString(R.string.headphones_must_be_plugged_in), MessageTypes.Severity.INFO);
            return;
        }

        try
        {
            // Needs both a stream type and a ringtone; fullStop comes first so a still-running
            // preview is released before the player is set up again.
            if(mediaHolder.getVolumeBuilder().getStreamType() != null && mediaHolder.getRingtone() != null) {
                ringtonePlayer.fullStop(null);
                ringtonePlayer.setUp(mediaHolder.getVolumeBuilder().getStreamType(), mediaHolder.getRingtone(), volumeBar.getProgress());
                ringtonePlayer.startPlayback(null);
            }
            else {
                log.logCrash("Cannot start playing music, do not know type of notification or no music has been selected yet");
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            // Setup or playback failures of these two exception types are only logged, and the
            // preview simply does not play.
            log.logThrowable(e);
        }
    }

    /**
     * A null stream type leaves the bar's maximum unchanged; otherwise the maximum comes from
     * AudioManager, so a stream whose maximum is 7 gives a bar running from 0 to 7.
     */
    private void setVolumeMax(Integer streamType) {
        if(streamType != null) {
            final int max = audioManager.getStreamMaxVolume(streamType);
            volumeBar.setMax(max);
        }
    }

    /**
     * Shows the zero-volume warning for any progress of 0 or below and hides it otherwise;
     * updateVolumeErrors reuses this by passing 0 or 1.
     */
    private void updateVolumeError(int progress) {
        volumeErrorView.setVisibility((progress <= 0 ? View.VISIBLE : View.GONE));
    }

    /**
     * Null means no saved volume and becomes 0. The percent text is set here because the seek bar
     * listener returns early for changes not made by the user.
     */
    private void setVolumeProgress(Integer progress) {
        int value;
        if(progress == null) {
            value = 0;
        }
        else {
            value = progress;
        }

        //animated progress is only available from API 24
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            volumeBar.setProgress(value, true);
        }
        else {
            volumeBar.setProgress(value);
        }
        volumePercentView.setText(formatVolumePercent(value));
    }

    private String formatVolumePercent(int progress) {
        // Progress as a share of the bar maximum: 7 of 15 gives 46.67, which the "###" pattern
        // rounds to "47%", and 15 of 15 gives "100%".
        float percent = progress * 1f / volumeBar.getMax() * 1f * 100f;
        return new DecimalFormat("###").format(percent) + "%";
    }

    /**
     * Stops any preview first so the old ringtone does not keep playing. With a ringtone it shows
     * the title, prepares the player and passes no errors to updateWarnings; otherwise it shows
     * the choose-ringtone prompt.
     */
    private void updateRingtoneView(RingtoneSource path) {
        ringtonePlayer.fullStop(null);

        if(path != null) {
            final String name = path.getTitle(getContext());
            musicNameView.setText(name);

            setupPlayer();

            updateWarnings(null);
        }
        else {
            musicNameView.setText(R.string.choose_ringtone);
        }

        updateVolumeVisibility();
    }

    /**
     * Visibility follows whether the builder holds a ringtone, not the argument passed to
     * updateRingtoneView.
     */
    private void updateVolumeVisibility() {
        if(mediaHolder.getRingtone() != null) {
            volumeLayout.setVisibility(View.VISIBLE);
        }
        else {
            volumeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Loads a saved ringtone and the alarm's alert types into the section; updateMediaConfig runs
     * first so the stream type, bar maximum and section visibility are in place before the saved
     * media is applied.
     */
    public void onMediaUpdated(final AlarmRingtone ringtoneHolder, final List<AlertType> alarmTypes)
    {
        updateMediaConfig(alarmTypes);

        // Permission is checked only when the ringtone has no URI string; if
        // ensureStoragePermissions returns false, applyMedia is handed over as a OnceRunnable and
        // this call returns without applying anything.
        if(ringtoneHolder != null && ringtoneHolder.getRingtone() != null && ringtoneHolder.getRingtone().getUriString() == null) {
            //this is read of a path, this requires external storage permission
            final OnceRunnable onceRunnable = new OnceRunnable() {
                @Override
                public void execute() {
                    applyMedia(ringtoneHolder);
                }
            };
            if(!permissions.ensureStoragePermissions(onceRunnable))
                return;
        }

        applyMedia(ringtoneHolder);
    }

    /**
     * Prepares the player without starting it; this needs both a stream type and a ringtone, and
     * otherwise it only logs which one is missing.
     */
    private void setupPlayer() {
        try
        {
            if(mediaHolder.getVolumeBuilder().getStreamType() != null && mediaHolder.getRingtone() != null) {
                ringtonePlayer.setUp(mediaHolder.getVolumeBuilder().getStreamType(), mediaHolder.getRingtone(), volumeBar.getProgress());
            }
            else {
                log.logCrash("Cannot setup media play yet one item is not set up: streamMode[" + mediaHolder.getVolumeBuilder().getStreamType() + "], ringtone[" + mediaHolder.getRingtone() + "].");
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            log.logThrowable(e);
        }
    }

    /**
     * Copies the saved values into the shared builder, then refreshes the name, the volume
     * progress and the bar maximum in that order; null input resets the view and sets the bar to
     * 0.
     */
    private void applyMedia(AlarmRingtone ringtoneHolder) {
        mediaHolder.copyFrom(ringtoneHolder);

        if(ringtoneHolder != null) {
            updateRingtoneView(mediaHolder.getRingtone());
            setVolumeProgress(mediaHolder.getVolumeBuilder().getVolume());
            setVolumeMax(mediaHolder.getVolumeBuilder().getStreamType());
        }
        else {
            //clear the screen, we have no media
            updateRingtoneView(null);
            setVolumeProgress(null);
            setVolumeMax(null);
        }
    }

    /**
     * Takes the stream type from AlertType.findAudioStream. A null or empty list, or types that
     * map to no stream, leave the section hidden; a found stream resets the bar maximum and
     * prepares the player again.
     */
    public void updateMediaConfig(final List<AlertType> alarmTypes)
    {
        if(alarmTypes != null && !alarmTypes.isEmpty()) {
            //if we reset types to unknown, then make sure media stops playing
            ringtonePlayer.fullStop(null);

            Integer streamType = AlertType.findAudioStream(alarmTypes);

            mediaHolder.getVolumeBuilder().setStreamType(streamType);
            if(streamType != null) {
                setVolumeMax(mediaHolder.getVolumeBuilder().getStreamType());
                rootView.setVisibility(View.VISIBLE);

                setupPlayer();
            }
            else {
                //the alarm kind does not map to any android concrete stream type, so hide these settings (not applicable)
                rootView.setVisibility(View.GONE);
            }
        }
        else {
            mediaHolder.getVolumeBuilder().setStreamType(null);
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * The volume is written into the builder only here, so callers must read through this method
     * to get the bar's latest value.
     */
    public AlarmRingtone.RingtoneBuilder getMediaHolder()
    {
        mediaHolder.getVolumeBuilder().setVolume(volumeBar.getProgress());

        return mediaHolder;
    }

    /**
     * Returns true when an OK result carries one of this mode's two request codes, and false
     * otherwise so the host can pass the result on; canceled results return false even for these
     * codes.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == requestCodes.getSelectRequestCode()) {
                log.logInfo("---got music choice from user");

                // Music-library pickers return the item as the data URI; a null URI shows an
                // unable-to-process message but still counts as handled.
                Uri path = data.getData();
                if (path == null) {
                    log.reportToListener(messageDisplayer, getContext().getString(R.string.unable_to_process_music));
                    return true;
                }

                try
                {
                    // Any exception from storing or showing the URI is reported to the user and
                    // logged rather than propagated.
                    mediaHolder.setRingtoneUri(path);

                    updateRingtoneView(mediaHolder.getRingtone());
                } catch (Exception e) {
                    log.reportToListener(messageDisplayer, getContext().getString(R.string.unable_to_process_music));
                    log.logThrowable(e);
                }
            }
            else if(requestCode == requestCodes.getPickRequestCode()) {
                // The system ringtone picker returns its choice in the picked-URI extra rather
                // than in the data URI.
                Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                mediaHolder.setRingtoneUri(ringtone);
                updateRingtoneView(mediaHolder.getRingtone());
            }
            else {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Returns whatever handlePermissionResult returns for this answer.
     */
    public boolean onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        return this.permissions.handlePermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Attempts to display the chooser to the user. This will involve actually attempting to determine if and how
     * to display the chooser. A maximum of two popups can be displayed to the user (one for choosing the type of chooser
     * to use, and the other being the actual chooser dialog)
     */
    private void showChooser() {
        // If permission is not yet granted, this runnable lets showChooser run again, and the
        // current call returns without showing anything.
        final OnceRunnable onceRunnable = new OnceRunnable() {
            @Override
            public void execute() {
                showChooser();
            }
        };
        if(!permissions.ensureStoragePermissions(onceRunnable))
            return;

        final Intent external = RingtoneIntents.externalPickIntent();
        final Intent internal = RingtoneIntents.internalPickIntent();

        // Both a music-library picker and the system picker resolving opens the type dialog;
        // otherwise the order is external, then internal, then the system picker, then an error. A
        // device where only the system picker resolves goes straight to
        // launchDefaultRingtoneChooser.
        final boolean externalSupports = Navigator.isIntentResolvable(external, getContext().getPackageManager());
        final boolean internalSupports = Navigator.isIntentResolvable(internal, getContext().getPackageManager());
        final boolean defaultChooserExists = Navigator.isIntentResolvable(RingtoneIntents.ringtonePickerIntent(), getContext().getPackageManager());

        //if all choosers exist, then hand the choosing off to the user
        if((externalSupports || internalSupports) && defaultChooserExists) {
            log.logCrash("The device supports both Default and User Music chooser");

            //let the user pick which kind of chooser to use
            chooserDialog.show();
        }
        else {
            //if external picker exists, use it! This will display all chooses (including local chooses)
            if(externalSupports) {
                log.logCrash("The device supports external media chooser");
                startChooserActivity(external);
            }
            else if(internalSupports) {
                log.logCrash("The device only supports internal and not external media chooser");
                startChooserActivity(internal);
            }
            else if(defaultChooserExists) {
                log.logCrash("No internal/external media chooser option, using the default ringtone chooser");
                launchDefaultRingtoneChooser();
            }
            else
            {
                log.logCrash("The device does not support any media chooser");
                showNoChooserError();
            }
        }
    }

    private void showNoChooserError() {
        // Used only when no picker intent resolves.
        messageDisplayer.showError(getContext().getString(R.string.doesnot_support_music_chooser), MessageTypes.Severity.ERROR, 4);
    }

    /**
     * Opens the system alarm ringtone picker with the silent and default entries hidden; its
     * result comes back under the pick request code.
     */
    private void launchDefaultRingtoneChooser()
    {
        Uri currentRingtone = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_ALARM);

        Intent intent = RingtoneIntents.ringtonePickerIntent();
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getContext().getString(R.string.select_a_ringtone));

        //use the last selected ringtone, else the default alarm ringtone
        if(mediaHolder.getRingtone() != null && mediaHolder.getRingtone().getUri() != null) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, mediaHolder.getRingtone().getUri());
        }
        else {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentRingtone);
        }

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);

        activity.startActivityForResult(intent, requestCodes.getPickRequestCode());
        activity.overridePendingTransition(R.animator.fadein, R.animator.fadeout);
    }

    /**
     * Builds the same intent and extras as launchDefaultRingtoneChooser and is used for the type
     * dialog's DEFAULT_RINGTONE choice.
     */
    private void launchRingtonePicker() {
        Uri currentRingtone = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_ALARM);

        Intent intent = RingtoneIntents.ringtonePickerIntent();
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getContext().getString(R.string.select_a_ringtone));

        //use the last selected ringtone, else the default alarm ringtone
        if(mediaHolder.getRingtone() != null && mediaHolder.getRingtone().getUri() != null) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, mediaHolder.getRingtone().getUri());
        }
        else {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentRingtone);
        }

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);

        activity.startActivityForResult(intent, requestCodes.getPickRequestCode());
        activity.overridePendingTransition(R.animator.fadein, R.animator.fadeout);
    }

    /**
     * Launches a music-library picker under the select request code, so onActivityResult reads the
     * result from the data URI.
     */
    private void startChooserActivity(Intent intent)
    {
        if(intent == null)
            throw new IllegalArgumentException("Passed a null intent");

        activity.startActivityForResult(intent, requestCodes.getSelectRequestCode());
        activity.overridePendingTransition(R.animator.fadein, R.animator.fadeout);
    }

    /**
     * All resource lookups and system services go through the activity's base context.
     */
    private Context getContext() { return activity.getBaseContext(); }

    /**
     * Shows the first message for the given ringtone errors in the error row.
     */
    public void updateWarnings(Collection<ValidationError> validation) { FieldErrorDisplay.showFirstErrorMessage(errorText, errorLayout, validation); }

    /**
     * Reads only the MAIN_ALARM fields; showScheduledAlarmErrors reads the SCHEDULED_ALARM ones.
     */
    public void showMainAlarmErrors(Map<ValidationField, Collection<ValidationError>> result) {
        // Map.get gives null for an absent field, which updateVolumeErrors treats as no error and
        // so hides the zero-volume warning.
        updateWarnings(result.get(ValidationField.MAIN_ALARM_MEDIA_ITEM_RINGTONE));
        updateVolumeErrors(result.get(ValidationField.MAIN_ALARM_MEDIA_CONFIGURATION));
    }

    public void showScheduledAlarmErrors(Map<ValidationField, Collection<ValidationError>> result) {
        updateWarnings(result.get(ValidationField.SCHEDULED_ALARM_MEDIA_ITEM_RINGTONE));
        updateVolumeErrors(result.get(ValidationField.SCHEDULED_ALARM_MEDIA_CONFIGURATION));
    }

    /**
     * Only VOLUME_IS_ZERO shows the zero-volume warning, and a null or clean collection hides it;
     * INVALID_STREAM_MODE shows a generic message and, in debug builds, also logs an exception.
     */
    public void updateVolumeErrors(Collection<ValidationError> validation)
    {
        //only display if an error is defined
        updateVolumeError(validation != null && validation.contains(ValidationError.VOLUME_IS_ZERO) ? 0 : 1);

        if(validation != null && validation.contains(ValidationError.INVALID_STREAM_MODE)) {
            messageDisplayer.showError("Something is wrong with your media configuration.", MessageTypes.Severity.ERROR, 4);

            if(DebugToaster.isDebugEnabled())
                log.logThrowable(new IllegalStateException("Got a validation error of " + ValidationError.INVALID_STREAM_MODE.toString()));
        }
    }

    /**
     * Dismisses both dialogs and any permission dialog when the host activity pauses.
     */
    public void onPause()
    {
        ringtoneSelector.dismissFully();
        chooserDialog.dismissFully();

        permissions.dismissDialog();
    }

    /**
     * Forwards the host activity's resume to the permission helper.
     */
    public void onResume()
    {
        this.permissions.onActivityResumed();
    }

    /**
     * Permission callback that does nothing, so lists of required permissions are ignored.
     */
    private final class EmptyMediaListener implements PermissionHelper.PermissionsCallback
    {
        @Override
        public void onRequired(Collection<RequiredPermission> p) {
        }
    }
}
