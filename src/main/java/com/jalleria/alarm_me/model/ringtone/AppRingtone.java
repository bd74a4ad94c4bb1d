/*
 * Ringtone source for the app's bundled ringtones, whose uri string is a BuiltInRingtone formatted
 * string. resolveUri and getTitle both parse that string back to the enum. resolveUri turns it
 * into an android.resource uri, falling back to a plain parse of the stored string, and getTitle
 * gives the display name or null.
 */
package com.jalleria.alarm_me.model.ringtone;

import android.content.Context;
import android.net.Uri;

import com.jalleria.alarm_me.model.dialog2.RingtoneChooserDialog.BuiltInRingtone;
import com.jalleria.alarm_me.util.Logger;

/**
 * Default ringtone type which are ringtones created by us.
 */
public final class AppRingtone extends RingtoneSource {
    private final static Logger log = new Logger(AppRingtone.class);

    /**
     * Create new URI instance based on uri string.
     *
     * @param uriString the uri string
     */
    public AppRingtone(final String uriString) {
        super(uriString);
    }

    /**
     * Is an alarm me ringtone uri?
     *
     * @return true, if it is of our style.
     */
    public static boolean isAlarmMeUri(final String string) {
        // True exactly when the string parses as a formatted BuiltInRingtone.
        return BuiltInRingtone.fromFormattedString(string) != null;
    }

    @Override
    public Uri resolveUri(final Context context) {
        final String originalUri = getUriString();
        log.logCrash("Processing original URI [" + originalUri + "]");

        log.logCrash("check if it's our own ringtone uri..");
        final BuiltInRingtone ringtone = BuiltInRingtone.fromFormattedString(originalUri);

        try {
            if (ringtone != null) {
                return ringtone.getResourceUri(context);
            } else {
                throw new IllegalStateException("could not find corresponding alarm me ringtone");
            }
        } catch (final Exception ex) {
            log.logCrash("Failed to access alarm me ringtone for URI:" + originalUri);
            log.logThrowable(ex);
            // A string that does not parse, or a missing raw resource, lands here and yields
            // Uri.parse of the stored string.
            return getUri();
        }
    }

    @Override
    public String getTitle(final Context context) {
        log.logCrash("Getting Music title...");
        log.logCrash("is a alarm me ringtone");
        final BuiltInRingtone ringtone = BuiltInRingtone.fromFormattedString(getUriString());
        try {
            if (ringtone != null) {
                return ringtone.getDisplayName(context);
            } else {
                throw new IllegalStateException("Could not process uri as an Alarm-Me Ringtone");
            }
        } catch (final Exception ex) {
            log.logCrash("Failed to get music title");
            log.logThrowable(ex);
            // Callers get null rather than an exception when the string does not name a built-in
            // ringtone.
            return null;
        }
    }
}
