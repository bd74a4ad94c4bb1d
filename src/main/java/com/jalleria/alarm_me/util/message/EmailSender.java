package com.jalleria.alarm_me.util.message;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalleria.alarm_me.R;

/**
 * Opens the user's e-mail app on a new message about the app; the user fills in the rest.
 */
public class EmailSender {

    public static void send(Context context) {
        // ACTION_SENDTO with a bare mailto: offers only e-mail apps. No recipient is set, only the
        // app name as subject.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_email)));
    }
}
