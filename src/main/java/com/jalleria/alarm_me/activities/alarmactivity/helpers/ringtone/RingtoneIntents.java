/*
 * Builds the three intents that let a user choose a ringtone, from external audio, internal audio
 * or the system ringtone picker, and checks whether the device can handle any of them.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers.ringtone;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.MediaStore;

import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.message.Navigator;

public class RingtoneIntents {
    private static final Logger log = new Logger(RingtoneIntents.class);

    /**
     * True as soon as one intent resolves, checked in order: external pick, internal pick, then
     * ringtone picker; false only when none can be resolved.
     */
    public static boolean isRingtonePickerAvailable(PackageManager pManager) {
        return Navigator.isIntentResolvable(externalPickIntent(), pManager)
                || Navigator.isIntentResolvable(internalPickIntent(), pManager)
                || Navigator.isIntentResolvable(ringtonePickerIntent(), pManager);
    }

    public static Intent externalPickIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }

    public static Intent internalPickIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
    }

    public static Intent ringtonePickerIntent() {
        return new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
    }

}
