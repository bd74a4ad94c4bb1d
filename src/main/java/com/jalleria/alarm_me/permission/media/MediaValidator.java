package com.jalleria.alarm_me.permission.media;

import android.content.Context;

import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm_settings.AlarmRingtone;
import com.jalleria.alarm_me.model.dialog2.RingtoneChooserDialog;
import com.jalleria.alarm_me.model.ringtone.AppRingtone;
import com.jalleria.alarm_me.model.ringtone.ExternalRingtone;
import com.jalleria.alarm_me.model.ringtone.RingtoneSource;
import com.jalleria.alarm_me.util.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Checks that an alarm's sound can still be played: a ringtone is set, an app ringtone is one the
 * app ships, and a ringtone file still exists.
 */
public class MediaValidator {

    private static final Logger log = new Logger(MediaValidator.class);

    private final Context context;

    public MediaValidator(Context context) {
        this.context = context;
    }

    public Set<String> validate(Alarm alarm) {
        return validate(alarm.getAlert());
    }

    /**
     * Empty when the sound can be played; otherwise what is wrong with it.
     */
    public Set<String> validate(AlarmRingtone sound) {
        // The branches exclude each other, so the set holds at most one entry.
        Set<String> errors = new HashSet<>();
        // A null sound and a sound without a ringtone both give "no ringtone".
        RingtoneSource ringtone = sound == null ? null : sound.getRingtone();
        if (ringtone == null) {
            errors.add("no ringtone");
        } else if (ringtone instanceof AppRingtone) {
            // An app ringtone is valid only when its uri string matches a built-in ringtone.
            if (RingtoneChooserDialog.BuiltInRingtone.fromFormattedString(ringtone.getUriString()) == null) {
                errors.add("unknown app ringtone: " + ringtone.getUriString());
            }
        } else if (!((ExternalRingtone) ringtone).fileExists(context)) {
            errors.add("missing media file: " + ringtone.getUriString());
        }
        if (!errors.isEmpty()) {
            // Every failed check is logged as a crash, once per call.
            log.logCrash("media cannot be played: " + errors);
        }
        return errors;
    }
}
