package com.jalleria.alarm_me.model.ringtone;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.jalleria.alarm_me.util.Logger;

import java.io.File;

/**
 * For processing system and generated ringtones from within the app.
 */
public class ExternalRingtone extends RingtoneSource {
    private final static Logger log = new Logger(ExternalRingtone.class);

    /**
     * Creates new instance.
     *
     * @param uriString the uri string
     */
    public ExternalRingtone(final String uriString) {
        super(uriString);
    }

    /**
     * Processes the provided uri to return something usable.
     *
     * @return the usable processed uri for the ringtone
     */
    @Override
    public Uri resolveUri(final Context context) {
        log.logCrash("Getting absolute file URI");
        // Settings uris are unwrapped first so that the DATA lookup below queries the media item
        // itself.
        Uri processedUri = resolveMediaUri(context);
        log.logCrash("Processing title URI returned [" + processedUri.toString() + "]");
        final String scheme = processedUri.getScheme();

        if (scheme == null) {
            log.logCrash("Failed to retrieve musicTile...scheme is null!");
            // A uri with no scheme, such as a bare path, is returned as is.
            return processedUri;
        }

        switch (scheme) {
            case ContentResolver.SCHEME_CONTENT:
                try {
                    log.logCrash("URI is a non special case content scheme...processing proper URI location if possible");
                    // For a content uri the result is the DATA path parsed as a uri, which carries
                    // no scheme when the column holds a plain path. On any failure the unwrapped
                    // content uri is returned.
                    return resolveDataPath(context, processedUri);
                } catch (final Exception ex) {
                    log.logCrash("Could not process URI");
                    log.logThrowable(ex);
                    return processedUri;
                }
            default:
                break;
        }

        // File and other schemes need no lookup and are returned unchanged.
        return processedUri;
    }

    /**
     * Gets the uri used for title processing, converting settings uris to the uri they hold.
     *
     * @param context the application context
     * @return the uri to process
     */
    private Uri resolveMediaUri(final Context context) {
        log.logCrash("getting uri for title processing...");
        Uri processedUri = getUri();
        log.logCrash("Processing original URI [" + processedUri.toString() + "]");
        final String scheme = processedUri.getScheme();

        if (scheme == null) {
            log.logCrash("Failed to retrieve musicTile...scheme is null!");
            return processedUri;
        }

        switch (scheme) {
            case ContentResolver.SCHEME_CONTENT:
                try {
                    if (processedUri.getAuthority() != null && processedUri.getAuthority().equals("settings")) {
                        return resolveSettingsUri(processedUri, context);
                    }
                    log.logCrash("URI is a non special case content scheme...processing proper URI location if possible");
                } catch (final Exception ex) {
                    log.logCrash("Could not process URI");
                    log.logThrowable(ex);
                }
                break;
            case ContentResolver.SCHEME_FILE:
                break;
            default:
                log.logCrash("Do not know how to handle URI: [" + processedUri.toString() + "]");
                break;
        }

        return processedUri;
    }

    /**
     * Gets music name
     *
     * @param context the application context
     * @return music title if applicable
     */
    @Override
    public String getTitle(final Context context) {
        log.logCrash("Getting Music title...");
        log.logCrash("Is a non alarm me ringtone");
        // Uses resolveMediaUri rather than resolveUri, so a content uri is still a content uri
        // here and can be queried for its title.
        final Uri processedUri = resolveMediaUri(context);
        final String scheme = processedUri.getScheme();
        if (scheme == null) {
            log.logCrash("Failed to retrieve musicTile...scheme is null!");
            return null;
        }

        log.logCrash("Getting music title for [" + processedUri.toString() + "]");

        switch (scheme) {
            case ContentResolver.SCHEME_CONTENT:
                try {
                    final String[] projection = {
                            MediaStore.Audio.Media.TITLE
                    };

                    // Only TITLE is projected, and only the first row is read.
                    final Cursor cursor = context.getContentResolver().query(
                            processedUri, projection, null, null, null);

                    if (cursor == null) {
                        log.logCrash("CR could not resolve URI");
                        throw new IllegalStateException("Could not get title from content URI for some reason.");
                    }

                    try {
                        if (cursor.getCount() == 0) {
                            log.logCrash("No title RESULTS returned for URI");
                            throw new IllegalStateException("Could not get title from content URI for some reason.");
                        }

                        cursor.moveToFirst();
                        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    } finally {
                        cursor.close();
                    }
                } catch (final Exception ex) {
                    // Before returning null, the log records whether the file exists, which reruns
                    // resolveUri and its queries.
                    log.logCrash("does file exists? " + fileExists(context));
                    log.logCrash("Could not get music title.");
                    log.logThrowable(ex);
                    return null;
                }
            case ContentResolver.SCHEME_FILE:
                return processedUri.getLastPathSegment();
            default:
                log.logCrash("Do not know how to handle URI: [" + processedUri.toString() + "] for title.");
                break;

        }

        return null;
    }

    /**
     * Resolves the actual data path of a content uri.
     *
     * @param context     the application context
     * @param settingsUri the content uri
     * @return the data path uri, or the given uri if there is no result
     */
    private Uri resolveDataPath(final Context context, final Uri settingsUri) {
        // Exceptions from this query are not caught here; resolveUri's catch handles them.
        final Cursor cursor = context.getContentResolver().query(settingsUri, new String[]{
                MediaStore.Audio.Media.DATA
        }, null, null, null);

        try {
            // With no cursor or no rows, the given uri is returned as already pointing at the
            // file.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                final String uriValue = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                log.logCrash("new absolute uri: " + uriValue);
                // A null DATA value makes Uri.parse throw, and resolveUri catches that too.
                return Uri.parse(uriValue);
            } else {
                log.logCrash("No cursor result. Already using absolute URI.");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return settingsUri;
    }

    /**
     * Resolve settings Uri.
     *
     * @param settingsUri the settings uri
     * @param context     the application context
     * @return the uri stored as the setting's value
     */
    private Uri resolveSettingsUri(final Uri settingsUri, final Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(settingsUri, new String[]{Settings.System.VALUE},
                            null, null, null);

            // moveToFirst is false for an empty cursor, so either no cursor or no row throws, and
            // resolveMediaUri falls back to the settings uri.
            if (cursor != null && cursor.moveToFirst()) {
                final String uriValue = cursor.getString(cursor.getColumnIndexOrThrow(Settings.System.VALUE));
                log.logCrash("new converted uri value: " + uriValue);
                return Uri.parse(uriValue);
            } else {
                throw new IllegalStateException("settings <- type media, but did not return a uri result.");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Does file exist? Mainly for checking.
     *
     * @return true if present
     */
    public final boolean fileExists(final Context context) {
        try {
            log.logCrash("Checking if file exists...");
            final Uri processedUri = resolveUri(context);
            // The File is built from the full uri string, so it matches a real file when
            // resolveUri produced a plain path.
            final File file = new File(processedUri.toString());
            log.logCrash("original file path: " + getUriString());
            log.logCrash("Checking if media file exists.... [" + processedUri.toString() + "]");
            if (file.exists()) {
                log.logCrash("File exists!");
            } else {
                log.logCrash("File does not exist! [" + processedUri.toString() + "]");
                log.logCrash("Trying absolute file path....");
                // getAbsoluteFile resolves a relative path against the process working directory;
                // an absolute path gives the same file again.
                final File altFile = file.getAbsoluteFile();
                if (altFile.exists()) {
                    return true;
                }
                log.logCrash("still does not exists....");
                return false;
            }
            return true;
        } catch (final Exception ex) {
            log.logThrowable(ex);
            // Any failure, including one inside resolveUri, counts as the file not existing.
            return false;
        }
    }
}
