/*
 * Serializable holder of a ringtone's uri string. Subclasses decide how it resolves to a playable
 * uri and a title, while getUri simply parses the stored string on every call.
 */
package com.jalleria.alarm_me.model.ringtone;

import android.content.Context;
import android.net.Uri;

import java.io.Serializable;

public abstract class RingtoneSource implements Serializable{
    private final String uriString;

    RingtoneSource(final String uriString) {
        this.uriString = uriString;
    }

    public final String getUriString() {
        return uriString;
    }

    public final Uri getUri() {
        return Uri.parse(uriString);
    }

    public abstract Uri resolveUri(final Context context);

    public abstract String getTitle(final Context context);
}
