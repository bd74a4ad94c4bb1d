package com.jalleria.alarm_me.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.FeedbackTable;
import com.jalleria.alarm_me.feedback.FeedbackSender;
import com.jalleria.alarm_me.util.Logger;

/**
 * Rating activity show the user several screens asking him to rate the app, or input a feedback
 * to the developer.
 */
public class RatingActivity extends AppCompatActivity {

    /**
     * Instance of logger.
     */
    private static final Logger LOG = new Logger(RatingActivity.class);

    /**
     * Layout of the first rating step.
     */
    private LinearLayout firstStepLayout;

    /**
     * Layout of the second rating step, shown after the user chose to rate.
     */
    private LinearLayout secondStepLayout;

    /**
     * Rating step 3, shows the feedback input layout.
     */
    private LinearLayout feedbackInputLayout;

    /**
     * Layout shown when the user likes the app.
     */
    private LinearLayout likedFeedbackLayout;

    /**
     * The layout that is used to go to the store pages.
     */
    private LinearLayout goToRatingsLayout;

    /**
     * Layout whose click submits the typed feedback, only after the input is checked for text.
     */
    private LinearLayout sendFeedbackLayout;

    private LinearLayout doNotLikeLayout;
    private LinearLayout likeTheAppLayout;
    private LinearLayout remindMeLaterStepLikeLayout;
    private LinearLayout dontRemindLayout;
    private LinearLayout sureRateLayout;
    private LinearLayout remindMeLaterLayout;
    private LinearLayout closeButtonLayout;
    private LinearLayout rateOptionsLayout;

    /**
     * Edittext with the user input.
     */
    private EditText userFeedbackText;

    /**
     * TextView to be shown when the users attempts to send an empty feedback.
     */
    private TextView warningEmptyFeedBackText;

    /**
     * Quickcheck for the user to check if he does not want to be asked again or not.
     */
    private CheckBox dontRemindCheckBox;

    /**
     * Current rating step.
     * The back button is blocked while the like or the feedback step is shown.
     */
    private int ratingStep = 1;

    /**
     * Never assigned in the shown code, so it stays null for the life of the activity.
     */
    private String lastAction = null;

    /**
     * Gateway for feedback.
     */
    private FeedbackSender feedbackSender;

    /**
     * Database helper.
     */
    private AlarmsDbHelper dbHelper;

    /**
     * The local copy of lastAction is not used, so this behaves like the default onDestroy.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        String action = lastAction;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);
        // The helper is created only once per instance, so a repeated onCreate keeps the existing
        // one.
        if (dbHelper == null) {
            dbHelper = new AlarmsDbHelper(this);
        }
        feedbackSender = new FeedbackSender();
        firstStepLayout = (LinearLayout) findViewById(R.id.firstStep);
        secondStepLayout = (LinearLayout) findViewById(R.id.secondStepView);
        feedbackInputLayout = (LinearLayout) findViewById(R.id.feedbackInputLayout);
        likedFeedbackLayout = (LinearLayout) findViewById(R.id.likedFeedBack);
        goToRatingsLayout = (LinearLayout) findViewById(R.id.goToRatings);
        remindMeLaterStepLikeLayout = (LinearLayout) findViewById(R.id.remindMeLaterStepLike);
        sendFeedbackLayout = (LinearLayout) findViewById(R.id.sendFeedback);

        likeTheAppLayout = (LinearLayout) findViewById(R.id.likeTheApp);
        doNotLikeLayout = (LinearLayout) findViewById(R.id.doNotLike);

        dontRemindCheckBox = (CheckBox) findViewById(R.id.dontRemindCheckBox);
        dontRemindLayout = (LinearLayout) findViewById(R.id.dontRemind);
        sureRateLayout = (LinearLayout) findViewById(R.id.sureRate);
        remindMeLaterLayout = (LinearLayout) findViewById(R.id.remindMeLater);
        rateOptionsLayout = (LinearLayout) findViewById(R.id.rateOptions);

        userFeedbackText = (EditText) findViewById(R.id.userFeedbackText);

        closeButtonLayout = (LinearLayout) findViewById(R.id.closeButtonRate);


        warningEmptyFeedBackText = (TextView) findViewById(R.id.warningEmptyFeedBack);

        // Listeners are bound before any step is shown, so the layouts are clickable whichever
        // step the intent selects.
        bindClickListeners();

        // check for passed command
        String action = getIntent() != null ? getIntent().getAction() : null;
        // The intent action picks the opening step: "ACTION_FEEDBACK_STEP" opens step 3,
        // "ACTION_LIKE_STEP" opens step 2, and anything else or no action opens step 1. The
        // ratingStep value has to match, because the back button and the remind-later record both
        // read it.
        if (action != null) {
            if (action.equals("ACTION_FEEDBACK_STEP")) {
                showFeedbackStep();
                ratingStep = 3;
            }  else if (action.equals("ACTION_LIKE_STEP")) {
                showLikeStep();
                ratingStep = 2;
            } else { // go to the first step of the activity
                showFirstStep();
            }
        } else { // go to the first step of the activity
            showFirstStep();
        }
    }

    /**
     * Helper to tell if there is some actual feedback in the input box.
     * @return true if the input holds feedback text.
     */
    private boolean hasFeedbackText() {
        // A single space or an empty string counts as no feedback, but two or more spaces still
        // count as text.
        String text = userFeedbackText.getText()!=null?userFeedbackText.getText().toString():null;
        return text!=null && !text.isEmpty() && !text.equals("") && !text.equals(" ");
    }

    @Override
    public void onBackPressed() {

        // On steps 2 and 3 back does nothing, so the user has to pick an option on screen. Step 1
        // is the only step where back closes the activity.
        if (ratingStep == 2
                || ratingStep == 3) {

            // do not allow the user to ignore the rating
            // by just clicking the back button
        } else {

            super.onBackPressed();
        }
    }

    /**
     * One listener serves every clickable layout, and the view id picks the branch. Views bound in
     * bindClickListeners with no matching case are ignored.
     */
    private final View.OnClickListener clickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.likeTheApp:
                    showLikeStep();
                    ratingStep = 2;
                    break;

                // The second step leaves ratingStep unchanged, so back is still allowed here when
                // the flow came from step 1.
                case R.id.sureRate:
                    showSecondStep();
                    break;

                case R.id.sendFeedback:
                    sendFeedback();
                    break;

                // The activity finishes before the store page opens, so the store view comes up in
                // its place and pressing back there does not return to the rating screens.
                case R.id.goToRatings:
                    finishWithResult();
                    openMarketPage();
                    break;

                case R.id.remindMeLater:
                case R.id.remindMeLaterStepLike:
                    // The current step is stored with the remind-later choice, so the saved value
                    // depends on ratingStep being set before this click.
                    FeedbackTable.updateRemindLater(ratingStep, dbHelper);
                    finishWithResult();
                    break;
                case R.id.doNotLike:
                    showFeedbackStep();
                    ratingStep = 3;
                    break;

                case R.id.closeButtonRate:
                    closeRating();
                    break;

                // The whole row toggles the checkbox, so the checkbox state and the visible
                // options are switched together.
                case R.id.dontRemind:

                    boolean newValue = !dontRemindCheckBox.isChecked();
                    dontRemindCheckBox.setChecked(newValue);

                    updateDontRemindState(newValue);

                    break;
            }
        }
    };

    /**
     * Bind the click listeners for this acivity.
     * Set the onclick listener for each one.
     */
    private void bindClickListeners() {
        dontRemindLayout.setOnClickListener(clickListener);
        sureRateLayout.setOnClickListener(clickListener);
        closeButtonLayout.setOnClickListener(clickListener);
        remindMeLaterLayout.setOnClickListener(clickListener);
        likeTheAppLayout.setOnClickListener(clickListener);
        doNotLikeLayout.setOnClickListener(clickListener);
        goToRatingsLayout.setOnClickListener(clickListener);
        remindMeLaterStepLikeLayout.setOnClickListener(clickListener);
        sendFeedbackLayout.setOnClickListener(clickListener);
    }

    /**
     * Each show method makes exactly one of the four step layouts visible and hides the other
     * three.
     */
    private void showFirstStep() {
        firstStepLayout.setVisibility(View.VISIBLE);
        secondStepLayout.setVisibility(View.GONE);
        feedbackInputLayout.setVisibility(View.GONE);
        likedFeedbackLayout.setVisibility(View.GONE);
    }

    private void showSecondStep() {
        firstStepLayout.setVisibility(View.GONE);
        secondStepLayout.setVisibility(View.VISIBLE);
        feedbackInputLayout.setVisibility(View.GONE);
        likedFeedbackLayout.setVisibility(View.GONE);
    }

    private void showFeedbackStep() {
        firstStepLayout.setVisibility(View.GONE);
        secondStepLayout.setVisibility(View.GONE);
        feedbackInputLayout.setVisibility(View.VISIBLE);
        likedFeedbackLayout.setVisibility(View.GONE);
    }

    private void showLikeStep() {
        firstStepLayout.setVisibility(View.GONE);
        secondStepLayout.setVisibility(View.GONE);
        feedbackInputLayout.setVisibility(View.GONE);
        likedFeedbackLayout.setVisibility(View.VISIBLE);
    }

    private void openMarketPage() {
        // Feedback is marked as sent before the store is opened, so the prompt is not shown again
        // even if no store app can handle the link.
        FeedbackTable.markFeedbackSent(dbHelper);

        final Uri uri = Uri.parse("market://details?id=" + getPackageName());
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // Without a store app the error is only logged, and the activity has already been
            // finished by the caller.
            LOG.logError("App not found in market.", e);
        }
    }

    private void closeRating() {

        // Closing saves the "don't remind" choice only when the box is ticked. Otherwise it just
        // finishes, with no remind-later record.
        if (dontRemindCheckBox.isChecked()) {
            FeedbackTable.markFeedbackSent(dbHelper);
        }
        finishWithResult();
    }

    /**
     * Sends the typed feedback, or shows a warning when the input is empty.
     */
    private void sendFeedback() {

        // An empty input keeps the activity open with a warning shown, and nothing is submitted.
        if (hasFeedbackText()) {
            warningEmptyFeedBackText.setVisibility(View.GONE);
            String text = userFeedbackText.getText().toString();
            feedbackSender.submitFeedback(text, this, dbHelper);
            finishWithResult();
        } else {
            warningEmptyFeedBackText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * RESULT_OK is returned on every exit path that goes through here, whatever the user chose.
     */
    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
        // The transition has to be overridden right after finish to replace the default exit
        // animation.
        overridePendingTransition(R.animator.fadein, R.animator.fadeout);
    }

    /**
     * A ticked box swaps the rate options for the close button, so the user can only close, which
     * saves the choice.
     */
    private void updateDontRemindState(boolean checked) {

        if (checked) {
            closeButtonLayout.setVisibility(View.VISIBLE);
            rateOptionsLayout.setVisibility(View.GONE);
        } else {
            closeButtonLayout.setVisibility(View.GONE);
            rateOptionsLayout.setVisibility(View.VISIBLE);
        }
    }
}
