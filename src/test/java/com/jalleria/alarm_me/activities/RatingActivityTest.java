/*
 * Tests the rating and feedback screen: which step opens for a given intent action, how each
 * button moves between steps, and what each choice writes to FeedbackTable. `feedbackRow` flattens
 * the first table row into "message|sent|remind|step", so every outcome is one string comparison.
 * Sending feedback starts an email intent, and liking starts a store intent. The remind-later and
 * don't-remind buttons only change the row. A test without an email app checks that feedback that
 * could not be sent stays marked unsent.
 */
package com.jalleria.alarm_me.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.database.AlarmsDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RatingActivityTest {

    /**
     * Builds and fully sets up the screen with the given action. A null action leaves the intent
     * without one.
     */
    private RatingActivity open(String action) {
        return Robolectric.buildActivity(RatingActivity.class, new Intent(action)).setup().get();
    }

    /**
     * True only for VISIBLE, so both INVISIBLE and GONE count as hidden.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** message|sent|remind-later set|step */
    private static String feedbackRow(Activity activity) {
        // The remind-later column is reduced to 0 or 1 by IS NOT NULL, so its stored value does
        // not matter. A NULL message comes back from `getString` as null and is joined as the text
        // "null".
        Cursor c = new AlarmsDbHelper(activity).getReadableDatabase().rawQuery("SELECT COLUMN_FEEDBACK_MSG, COLUMN_SENT_FEEDBACK,"
                + " COLUMN_REMIND_ME_LATER IS NOT NULL, COLUMN_STEP_TO_RESUME FROM FeedbackTable", null);
        // Only the first row is read. Each test expects a single feedback row that every step
        // updates.
        c.moveToFirst();
        String row = c.getString(0) + "|" + c.getInt(1) + "|" + c.getInt(2) + "|" + c.getInt(3);
        c.close();
        return row;
    }

    @Test
    public void dislikeSendsTheTypedFeedbackByEmail() {
        RatingActivity activity = open(null);
        assertTrue(shown(activity, R.id.firstStep));
        activity.findViewById(R.id.doNotLike).performClick();
        assertTrue(shown(activity, R.id.feedbackInputLayout));
        assertFalse(shown(activity, R.id.firstStep));
        // Back on the feedback input step does not close the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.userFeedbackText)).setText(" ");
        activity.findViewById(R.id.sendFeedback).performClick();
        assertTrue(shown(activity, R.id.warningEmptyFeedBack));
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.userFeedbackText)).setText("Too loud");
        activity.findViewById(R.id.sendFeedback).performClick();
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("Too loud", email.getStringExtra(Intent.EXTRA_TEXT));
        // After a send, the row reads message "Too loud", sent 1, no reminder, step 1.
        assertEquals("Too loud|1|0|1", feedbackRow(activity));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void withoutAnEmailAppTheFeedbackStaysPending() {
        // `checkActivities(true)` makes starting an activity with no matching handler fail, so the
        // email intent cannot open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // This action opens the screen straight at the feedback input.
        RatingActivity activity = open("ACTION_FEEDBACK_STEP");
        assertTrue(shown(activity, R.id.feedbackInputLayout));
        ((EditText) activity.findViewById(R.id.userFeedbackText)).setText("Too loud");
        activity.findViewById(R.id.sendFeedback).performClick();
        // Unsent feedback is stored with sent 0, and the screen still closes.
        assertEquals("Too loud|0|0|1", feedbackRow(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void likeOpensTheStorePageOnce() {
        RatingActivity activity = open("ACTION_LIKE_STEP");
        assertTrue(shown(activity, R.id.likedFeedBack));
        assertFalse(shown(activity, R.id.firstStep));
        // Back on the like step does not close the screen either.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.goToRatings).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.jalleria.alarm_me", store.getDataString());
        // Going to the store marks the row as sent, with no message stored.
        assertEquals("null|1|0|1", feedbackRow(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void remindLaterKeepsTheStepAndDontRemindClosesForGood() {
        RatingActivity activity = open("OTHER");
        activity.findViewById(R.id.likeTheApp).performClick();
        assertTrue(shown(activity, R.id.likedFeedBack));
        // Remind later from the like step stores a reminder and step 2, so the like step resumes
        // next time.
        activity.findViewById(R.id.remindMeLaterStepLike).performClick();
        assertEquals("null|0|1|2", feedbackRow(activity));

        // Reopening updates the same row. Remind later from the second step stores step 1.
        activity = open(null);
        activity.findViewById(R.id.sureRate).performClick();
        assertTrue(shown(activity, R.id.secondStepView));
        activity.findViewById(R.id.remindMeLater).performClick();
        assertEquals("null|0|1|1", feedbackRow(activity));

        activity = open(null);
        activity.findViewById(R.id.sureRate).performClick();
        // Don't remind hides the rate options and shows a close button. Closing sets sent to 1,
        // while the reminder stored earlier stays set.
        activity.findViewById(R.id.dontRemind).performClick();
        assertTrue(shown(activity, R.id.closeButtonRate));
        assertFalse(shown(activity, R.id.rateOptions));
        activity.findViewById(R.id.closeButtonRate).performClick();
        assertEquals("null|1|1|1", feedbackRow(activity));
        assertTrue(activity.isFinishing());
    }
}
