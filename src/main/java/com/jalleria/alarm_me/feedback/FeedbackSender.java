package com.jalleria.alarm_me.feedback;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.FeedbackTable;
import com.jalleria.alarm_me.util.Logger;

/**
 * Sends the user's feedback text by e-mail. The text is stored first, so it stays pending when no
 * e-mail app takes it; once one does, the feedback counts as sent.
 */
public class FeedbackSender {

    private static final Logger LOG = new Logger(FeedbackSender.class);

    public void submitFeedback(String text, Activity activity, AlarmsDbHelper dbHelper) {
        // Stored before the e-mail app is opened, so the text is kept when no app can take it.
        FeedbackTable.updateFeedbackMessage(text, dbHelper);
        // A bare "mailto:" with SENDTO lets only e-mail apps answer. No recipient is set, so the
        // user enters one.
        final Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
                .putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(email);
            // Counted as sent once an e-mail app opens, whether or not the mail then goes out.
            FeedbackTable.markFeedbackSent(dbHelper);
        } catch (ActivityNotFoundException e) {
            LOG.logError("No e-mail app to send the feedback with.", e);
        }
    }
}
