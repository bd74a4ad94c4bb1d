/*
 * Plays a looping alarm ringtone through an Android MediaPlayer and manages the stream volume,
 * transient audio focus and optional fades around it. setUp builds the player and prepares it
 * asynchronously. startAlarm saves the user's stream volume, may fade out music that is already
 * playing, and then calls startPlayback. startPlayback either waits for onPrepared, through
 * playRequested and requestedFade, or requests focus, sets the volume and starts the player.
 * fullStop restores the saved volume, sometimes fading it back in, and then reset releases the
 * player. setUp must run before startAlarm, because audioManager and streamType are only assigned
 * there.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers.ringtone;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.provider.MediaStore;

import com.jalleria.alarm_me.model.MediaFade;
import com.jalleria.alarm_me.model.ringtone.AppRingtone;
import com.jalleria.alarm_me.model.ringtone.ExternalRingtone;
import com.jalleria.alarm_me.model.ringtone.RingtoneSource;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.PermissionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles the alarm playback using the given data sources, including stream volume and audio focus.
 * The saved stream volume is restored when playback is fully stopped.
 */
public final class AlarmMediaPlayer {
    /**
     * Static so the static DataSourceSetter can log through the same logger.
     */
    private static final Logger log = new Logger(AlarmMediaPlayer.class);
    private final ErrorListener listener;
    private final Context context;
    /**
     * Null before setUp and after reset; the timer callbacks and onPrepared treat null as "alarm
     * already stopped".
     */
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    /**
     * Set true only in onPrepared; setUp clears it before prepareAsync, so startPlayback defers
     * until preparation finishes.
     */
    private boolean prepared = false;
    /**
     * Null until setUp assigns it; fullStop only touches the stream volume when this and
     * savedVolume are both non-null.
     */
    private Integer streamType = null;
    /**
     * Volume applied to the stream in startPlayback for the alarm stream, and for the music stream
     * when headphones are connected.
     */
    private Integer playbackVolume = null;
    /**
     * The user's stream volume, captured at the start of startAlarm and written back in fullStop.
     */
    private Integer savedVolume = null;
    /**
     * Holds the fade-in timer started by fullStop.
     */
    private CountDownTimer fadeTimer;
    //used for cases where playback is requested before the media player is prepared, it then starts once prepared
    private boolean playRequested = false;
    //the fade of the playback requested before the media player was prepared
    private MediaFade requestedFade = null;
    //used to know if previous error occurred stopping any further use of the media player.
    private boolean errorOccurred = false;
    /**
     * The same listener instance is passed to requestAudioFocus and abandonAudioFocus so the
     * abandon call matches the earlier request; focus changes themselves are ignored.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {

        }
    };

    /**
     * The error listener may be null; notifyError then only logs.
     */
    public AlarmMediaPlayer(Context context, ErrorListener errorListener) {
        this.context = context;
        this.listener = errorListener;
    }


    /**
     * Any exception thrown by release is caught and logged with the caller's class name, so
     * cleanup never throws.
     */
    public static void release(MediaPlayer targetPlayer, Class callerClass) {
        try {
            log.logCrash("Releasing media player.... for " + callerClass.getSimpleName());
            targetPlayer.release();
        } catch (Exception ex) {
            log.logThrowable(new Exception("ReleaseMediaPlayer for: " + callerClass.getSimpleName(), ex));
        }
    }

    /**
     * Sets up the media player with the given ringtone as data source and prepares it asynchronously.
     */
    public final void setUp(final Integer streamType, final RingtoneSource ringtone, final Integer musicPlaybackVolume) {
        // A second setUp is only allowed after reset has set mediaPlayer back to null, which is
        // what the server-died path in onError relies on.
        if (this.mediaPlayer != null) {
            throw new IllegalStateException("Attempting to set up media player when it is already set up.");
        }

        if (streamType == null) {
            throw new IllegalArgumentException("Attempting to set up media player when streamMode is NULL!");
        }
        if (ringtone == null) {
            throw new IllegalArgumentException("Attempting to set up media player when ringtone is NULL!");
        }
        if (musicPlaybackVolume == null) {
            throw new IllegalArgumentException("Attempting to set up media player when musicPlayback Vol is NULL!");
        }

        this.playbackVolume = musicPlaybackVolume;

        log.logCrash("Setting up media player...");
        // Fetched lazily, because fullStop sets audioManager to null and a later setUp has to
        // obtain it again.
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        this.streamType = streamType;
        // Only STREAM_MUSIC and STREAM_ALARM are accepted; any other value throws after streamType
        // and playbackVolume have already been stored.
        switch (this.streamType) {
            case AudioManager.STREAM_MUSIC:
                log.logCrash("Through headphone");
                break;
            case AudioManager.STREAM_ALARM:
                log.logCrash("Through Speakers");
                break;
            default:
                throw new IllegalStateException("Cannot set up media player, don't know how to stream such stream type: " + this.streamType);
        }

        //reset error flag cause we will set up the media player again
        errorOccurred = false;

        // The stream type is set before prepareAsync, since MediaPlayer ignores setAudioStreamType
        // once preparation has happened.
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setAudioStreamType(this.streamType);
        this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                log.logCrash("Media player is prepared...");
                // Preparation can finish after reset has released and nulled the player, so a late
                // callback must not mark it prepared.
                if (mediaPlayer == null) {
                    log.logCrash("Media player is prepared although media player is null/has been released!!");
                    AlarmMediaPlayer.this.prepared = false;
                    return;
                }
                AlarmMediaPlayer.this.prepared = true;

                //start playback that was requested before the media player was prepared
                if (playRequested) {
                    // Exceptions from startPlayback, for example after errorOccurred was set, are
                    // logged rather than thrown into the framework callback.
                    try {
                        startPlayback(requestedFade);
                    } catch (Exception e) {
                        log.logThrowable(e);
                    }
                }
            }
        });

        // Every error marks the player unusable and releases it. A server-died error rebuilds it
        // with the same arguments, and setUp clears errorOccurred. Because playRequested is still
        // true, onPrepared of the new player restarts playback with requestedFade.
        this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                log.logCrash("Media player error!");
                errorOccurred = true;
                reset();
                //The media player cannot be called from the Error state.

                if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    //set up a fresh media player
                    try {
                        setUp(streamType, ringtone, musicPlaybackVolume);
                    } catch (IllegalArgumentException | IllegalStateException ex) {
                        log.logThrowable(ex);
                    }

                } else {
                    log.logThrowable(new IllegalStateException("Something went wrong with the MediaPlayer, and do not know how to handle error: " + what + " extra:" + extra));
                    // Any other error is reported to the listener as ON_PLAY.
                    notifyError(ErrorListener.ErrorType.ON_PLAY, null);
                }

                return false;
            }
        });

        try {
            log.logCrash("Setting media data source....");
            // Throws FileNotFoundException when an external ringtone file is missing, which leads
            // to the FILE_NOT_FOUND report below.
            DataSourceSetter.setDataSource(context, this.mediaPlayer, ringtone);
            // Looping keeps the ringtone repeating until fullStop or reset stops it.
            this.mediaPlayer.setLooping(true);

            log.logCrash("Preparing the Media player");
            prepared = false;

            //prepareAsync does not block; the prepared listener is notified when done
            mediaPlayer.prepareAsync();
        } catch (FileNotFoundException ex) {
            // A missing file is reported together with its exception, so the listener can tell it
            // apart from other setup failures.
            notifyError(ErrorListener.ErrorType.FILE_NOT_FOUND, ex);
        } catch (Exception ex) {
            log.showToast(context, "Sorry, something went wrong while setting up your alarm sound :(");
            Uri uri = ringtone.resolveUri(context);
            log.logCrash("Failed to set up media player with " + uri.toString());
            log.logException(ex);
            // Any other failure sets the error flag and releases the player, so startPlayback
            // throws until setUp succeeds again.
            errorOccurred = true;
            reset();
            log.logThrowable(ex);
            notifyError(ErrorListener.ErrorType.SETUP, ex);
        }
    }

    public void startAlarm(final MediaFade fadeDuration) {
        // Saved before any fade changes the stream, so fullStop can restore the user's level
        // later.
        savedVolume = this.audioManager.getStreamVolume(streamType);

        // Only when other music is active does the external fade apply; otherwise playback starts
        // directly with the full fade object.
        if (this.audioManager.isMusicActive()) {
            //the user has music playing
            if (fadeDuration != null && fadeDuration.hasExternalFade()) {
                log.logCrash("Media fade is enabled and active there is active music!@");
                // With a saved volume of 0 there is nothing to fade, and no timer is started, so
                // the alarm starts right away.
                if (savedVolume > 0) {
                    final long duration = fadeDuration.getExternalFadeMillis();
                    //fade out the user's music, then start the alarm
                    log.logCrash("Media fade external duration: " + fadeDuration.getExternalFadeSeconds() + " @ mils " + duration);
                    // The fade-out timer is not stored; a stopped alarm is detected through
                    // mediaPlayer being null. Example: savedVolume 10, duration 5000 ms, tick with
                    // 2500 ms left gives t = 0.5 and a volume of 5, stepping down every 200 ms.
                    new CountDownTimer(duration, 200) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (mediaPlayer == null) {
                                log.logCrash("ignoring tick fade out external...stopped alarm early");
                                return;
                            }
                            // t falls from about 1 to 0 as the timer runs, so the volume goes from
                            // savedVolume down toward 0.
                            float t = (float) (millisUntilFinished / (duration * 1.0));
                            log.logInfo("Tick!! time progress" + t);
                            int volStep = (int) ((float) savedVolume * t);
                            log.logInfo("volStep: " + volStep);
                            audioManager.setStreamVolume(streamType, volStep, 0);
                        }

                        @Override
                        public void onFinish() {
                            log.logInfo("Finished! timer!");
                            if (mediaPlayer != null) {
                                // The last tick may leave a small non-zero step, so the volume is
                                // forced to 0 before the alarm starts.
                                audioManager.setStreamVolume(streamType, 0, 0);
                                // The same fade is passed on, but startPlayback only fades in
                                // when it has a ringtone fade.
                                startPlayback(fadeDuration);
                            } else {
                                log.logCrash("User stopped alarm early so not starting playing back");
                            }
                        }
                    }.start();

                } else {
                    startPlayback(fadeDuration);
                }
            } else {
                // Music is active but no external fade is set, so playback starts with no fade at
                // all, and a ringtone fade is dropped too.
                this.startPlayback(null);
            }
        } else {
            //no harm in trying to play
            this.startPlayback(fadeDuration);
        }
    }

    public void startPlayback(final MediaFade mediaFade) {
        log.logCrash("------------------------------- >>>>>>>> ATTEMPTING TO START MUSIC <<<<<<<<<<<<< -----------------");

        // After an error the listener is told first, then the call throws; only a new setUp clears
        // the flag.
        if (this.errorOccurred) {
            notifyError(ErrorListener.ErrorType.ON_PLAY, null);
            throw new IllegalStateException("Cannot start playback since there was an error with the media player");
        }

        // The request is recorded before the checks, so onPrepared can replay it with the same
        // fade if the player is not prepared yet.
        playRequested = true;
        requestedFade = mediaFade;

        if (this.mediaPlayer == null) {
            throw new IllegalStateException("Trying to start playback when media player is NULL");
        } else if (this.streamType == null) {
            throw new IllegalStateException("Trying to start playback when stream type is NULL!");
        } else if (!prepared) {
            log.logCrash("MediaPlayer is not yet prepared...waiting till is...");
            // Playback resumes from onPrepared with the fade requested here.
            return;
        } else {
            if (streamType == AudioManager.STREAM_MUSIC) {
                //its music stream
                log.logCrash("playing through headphone");
            } else if (streamType == AudioManager.STREAM_ALARM) {
                log.logCrash("playing through Speakers");
            }

            //request transient audio focus so other players know another app is playing a sound
            int audioFocusResult = this.audioManager.requestAudioFocus(this.focusListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            log.logInfo("----------------------------------Getting user setStreamVolume: " + savedVolume + " When alarmVol:" + playbackVolume);
            // When focus is denied, nothing is played and no error is reported.
            if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                log.logCrash("-Audio focus granted");
                if (streamType == AudioManager.STREAM_MUSIC) {
                    // On the music stream the alarm volume is used only with wired or Bluetooth
                    // A2DP output; otherwise the stream keeps savedVolume.
                    if ((audioManager.isWiredHeadsetOn()) || (audioManager.isBluetoothA2dpOn())) {
                        this.audioManager.setStreamVolume(streamType, playbackVolume, 0);
                    } else {
                        //no headphones plugged in, keep the user's current volume
                        this.audioManager.setStreamVolume(streamType, savedVolume, 0);
                        log.logInfo("Headphone is not plugged in, using current user volume settings : " + savedVolume);
                    }
                } else {
                    // The alarm stream always uses the configured alarm volume.
                    this.audioManager.setStreamVolume(streamType, playbackVolume, 0);
                }

                try {
                    // With a ringtone fade, the player volume (0 to 1) ramps up while the stream
                    // volume stays as set above.
                    if (mediaFade != null && mediaFade.hasRingtoneFade()) {
                        //start silent to avoid a burst of high volume
                        mediaPlayer.setVolume(0, 0);

                        final long fadeDurationInMills = mediaFade.getRingtoneFadeMillis();
                        log.logCrash("Media fade is enabled...duration for " + mediaFade.getRingtoneFadeSeconds());

                        //gradually increase volume to full
                        new CountDownTimer(mediaFade.getRingtoneFadeMillis(), 100) {

                            @Override
                            public void onTick(long millisUntilFinished) {
                                if (mediaPlayer == null) {
                                    return;
                                }
                                // Example: a fade of 10000 ms with 7000 ms left gives (10000 -
                                // 7000) / 10000 = 0.3 for both channels.
                                float vol = (fadeDurationInMills - millisUntilFinished) / (fadeDurationInMills * 1.0f);
                                mediaPlayer.setVolume(vol, vol);
                            }

                            @Override
                            public void onFinish() {
                                if (mediaPlayer != null) {
                                    mediaPlayer.setVolume(1.0f, 1.0f);
                                }
                                log.logCrash("Finished!");
                            }
                        }.start();
                    } else {
                        // Without a ringtone fade, the player volume is reset to full in case an
                        // earlier fade left it lower.
                        mediaPlayer.setVolume(1.0f, 1.0f);
                    }

                    // Calling start again while already playing is skipped, so a repeated request
                    // does not disturb the current playback.
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                } catch (IllegalStateException ise) {
                    log.logThrowable(ise);
                }
            }
        }

        log.logCrash("------------------------------- >>>>>>>> END TO START MUSIC <<<<<<<<<<<<< -----------------");
    }

    public void fullStop(final MediaFade mediaFade) {
        //stops everything and restores the saved user stream volume
        log.logCrash("fullStopAndResetMediaPlayer");

        // Cleared first, so a pending onPrepared does not start playback after the stop.
        playRequested = false;

        if (audioManager != null) {
            // The fade back to the user's volume runs only when the player was playing (or is
            // already gone) and an external fade is given.
            if ((mediaPlayer == null || mediaPlayer.isPlaying()) && (mediaFade != null && mediaFade.hasExternalFade())) {
                if ((streamType != null && savedVolume != null)) {

                    log.logCrash("External media fade is enabled...fading in");

                    audioManager.setStreamVolume(streamType, 0, 0);

                    // Focus is abandoned before the fade-in, so other players can resume while
                    // their volume rises.
                    audioManager.abandonAudioFocus(focusListener);
                    fadeTimer = new CountDownTimer(mediaFade.getExternalFadeMillis(), 200) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            float t = (mediaFade.getExternalFadeMillis() - millisUntilFinished) * 1.0f / mediaFade.getExternalFadeMillis();
                            int volStep = (int) (savedVolume * t);
                            log.logInfo("volStep: " + volStep);
                            audioManager.setStreamVolume(streamType, volStep, 0);
                        }

                        @Override
                        public void onFinish() {
                            audioManager.setStreamVolume(streamType, savedVolume, 0);
                            // audioManager is cleared only when the fade ends, because every tick
                            // still needs it.
                            audioManager = null;
                            log.logCrash("Finished resume fading in!");
                        }
                    };
                    fadeTimer.start();
                } else {
                    // Without a saved volume or stream type there is nothing to fade back to, so
                    // only focus is released.
                    audioManager.abandonAudioFocus(focusListener);
                    audioManager = null;
                }
            } else {
                log.logCrash("Media player was not playing / Media fade is not enabled..setting volume back the normal way");
                // Without a fade, or when the player was prepared but not playing, the saved
                // volume is restored at once.
                if (streamType != null && savedVolume != null) {
                    audioManager.setStreamVolume(streamType, savedVolume, 0);
                    log.logInfo("----------------------------------Using user setStreamVolum: " + savedVolume);
                }
                audioManager.abandonAudioFocus(focusListener);
                audioManager = null;
            }
        }

        // The player is released after the volume handling; the fade-in timer does not depend on
        // it.
        if (mediaPlayer != null) {
            reset();
        }
    }

    /**
     * Release resources.
     */
    public void reset() {
        log.logCrash("Resetting the Media Player fully and releasing...");
        // Safe to call repeatedly: once the player has been released, later calls return here.
        if (mediaPlayer == null) {
            log.logCrash("Trying to reset media player when it is null!");
            return; //nothing to reset
        }

        try {
            // stop is only valid on a playing player, so it is skipped otherwise; prepared is
            // cleared only in that branch.
            if (prepared && mediaPlayer.isPlaying()) {
                prepared = false;
                log.logCrash("Stopping the media player, since it's prepared and is playing.");
                mediaPlayer.stop();
            }
        } catch (Exception ex) {
            log.logThrowable(ex);
        } finally {
            // The finally block releases and nulls the player even when stop throws, so no
            // instance outlives reset.
            release(mediaPlayer, getClass());
            mediaPlayer = null;
        }
    }


    /**
     * Errors are passed on only when a listener was given; otherwise they are logged.
     */
    private void notifyError(ErrorListener.ErrorType type, Exception ex) {
        if (listener == null) {
            log.logThrowable(new IllegalStateException("Cannot notify about error, no listner!"));
            return;
        }
        listener.onError(type, ex);
    }

    public interface ErrorListener {
        /**
         * SETUP covers setUp failures other than a missing file, ON_PLAY covers player errors and
         * starts after an error, and FILE_NOT_FOUND covers a missing external file.
         */
        enum ErrorType {
            SETUP,
            ON_PLAY,
            FILE_NOT_FOUND
        }

        void onError(ErrorType errorType, Exception ex);
    }

    /**
     * Chooses how to feed the ringtone to a player from the ringtone's concrete type.
     */
    public static class DataSourceSetter {
        public static void setDataSource(Context context, MediaPlayer targetPlayer, RingtoneSource ringtoneSource) throws IOException {
            log.logPlain("setting media player data source compat...");

            if (ringtoneSource == null) {
                throw new IllegalArgumentException("Trying to set Media player with no ringtonefile!");
            }
            Uri ringtonePathUri = ringtoneSource.resolveUri(context);
            log.logCrash("Setting media player data source...compat mode with path: [" + ringtonePathUri.toString() + "]");
            if (targetPlayer == null) {
                throw new IllegalArgumentException("Trying to setMediaPlayerWithDataSource but is null!");
            }

            log.logCrash("Getting absolute proper path for music file...");

            // Any source that is not an AppRingtone is cast to ExternalRingtone, so another
            // subtype would throw ClassCastException.
            if (ringtoneSource instanceof AppRingtone) {
                targetPlayer.setDataSource(context, ringtonePathUri);
            } else {
                ExternalRingtone externalRingtone = (ExternalRingtone) ringtoneSource;
                // A missing file fails early with FileNotFoundException, before any data source
                // call is made.
                if (!externalRingtone.fileExists(context)) {
                    log.logCrash("Is read external permission allowed?" + PermissionHelper.hasReadStoragePermission(context));
                    log.logCrash("Is write external permission allowed?" + PermissionHelper.hasWriteStoragePermission(context));
                    throw new FileNotFoundException("cannot find file!");
                }

                // The resolved URI string is used directly as a file path by both strategies
                // below.
                String ringtonePath = ringtonePathUri.toString();


                // The file descriptor is tried first; if that fails, the file is looked up in the
                // media store.
                try {
                    log.logCrash("attempting setMediaPlayerDataSourceUsingFileDescriptor");
                    setDataSourceFromFileDescriptor(targetPlayer, ringtonePath);
                    log.logCrash("Success setMediaPlayerDataSourceUsingFileDescriptor!");
                } catch (Exception ex) {
                    //fall back to looking up the file in the media store
                    try {
                        log.logException(ex);
                        log.logCrash("Failed using setMediaPlayerDataSourceUsingFileDescriptor...attempting URIFromPath");
                        String ringtonePathForMediaPlayer = getRingtoneUriFromPath(context, ringtonePath);
                        // A path with no media store entry gives null and ends up as an
                        // IllegalStateException.
                        if (ringtonePathForMediaPlayer == null) {
                            throw new IllegalStateException("Cannot set ringtone.");
                        } else {
                            targetPlayer.setDataSource(ringtonePathForMediaPlayer);
                        }
                        log.logCrash("Success getRingtoneUriFromPath!");
                    } catch (Exception ex1) {
                        log.logCrash("Failed!! should notify user...bad media");
                        log.logCrash("Is read external permission allowed?" + PermissionHelper.hasReadStoragePermission(context));
                        log.logCrash("Is write external permission allowed?" + PermissionHelper.hasWriteStoragePermission(context));
                        // Only the fallback's exception reaches the caller; the first exception
                        // has already been logged.
                        throw ex1;
                    }
                }
            }
        }

        private static void setDataSourceFromFileDescriptor(MediaPlayer targetPlayer, String ringtonePath) throws IOException {
            log.logCrash("setMediaPlayerDataSourceUsingFileDescriptor....");
            FileInputStream fis = null;
            // The stream is closed in finally whether or not setDataSource succeeds.
            try {
                File f = new File(ringtonePath);
                fis = new FileInputStream(f);
                targetPlayer.setDataSource(fis.getFD());
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        }

        private static String getRingtoneUriFromPath(Context context, String filePath) {
            log.logCrash("getRingtoneUriFromPath");
            // Picks the internal or external audio table that matches the path, then looks up the
            // row whose _data column equals the path.
            Uri basedUri = MediaStore.Audio.Media.getContentUriForPath(filePath);
            Cursor c = null;
            String ringToneUriPath = null;
            try {
                c = context.getContentResolver().query(basedUri, null, "_data=?", new String[]{filePath}, null);

                // No matching row returns null, which the caller turns into a failure.
                if (c.getCount() == 0) {
                    return null;
                }
                c.moveToFirst();
                long ringtoneId = c.getLong(c.getColumnIndex(MediaStore.MediaColumns._ID));
                ringToneUriPath = ringtoneId + "";

                // The row id is appended to the base URI unless the base already ends with it.
                // Example: base ".../audio/media" with id 42 gives ".../audio/media/42".
                if (!basedUri.toString().endsWith(ringToneUriPath)) {
                    ringToneUriPath = basedUri + "/" + ringtoneId;
                } else {
                    ringToneUriPath = basedUri.toString();
                }


            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return ringToneUriPath;
        }

    }


}
