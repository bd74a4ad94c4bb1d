/*
 * Shows a modal walkthrough of gesture tips, one tip at a time, for a chosen TipGroup. showGroup
 * shows the dialog and then hands the group to setGroup. setGroup resets the position, shows the
 * opt-out checkbox only for groups that support it, and lets showCurrentGroup and updateTip fill
 * in the counter, icon, texts and button colours for currentIndex. The shared click listener moves
 * currentIndex or runs an optional TipAction, and a cancel goes to onPrepareHide, which stores the
 * opt-out choice in the user preference table. TipItem, TipGesture and TipGroup are static data:
 * each item pairs a message with a gesture, and each group is a fixed list of items.
 */
package com.jalleria.alarm_me.model.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.UserPreferenceTable;
import com.jalleria.alarm_me.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TipsDialog extends BaseDialog<TipsDialog.TipGroup> {

    private static final Logger LOG = new Logger(TipsDialog.class);
    private AppCompatCheckBox dontShowCheckBox;
    private ImageView fingerIllustration;
    private TextView instructionCount, actionTitle, actionContinuation;
    private Button nextButton, previousButton;
    private LinearLayout closeButton, topDivider, navigationButtons, dontShowAgainField;
    /**
     * Zero-based position in currentGroup's tips; setGroup resets it to 0 and the click listener
     * undoes any step that would leave the range, so updateTip can index the list directly.
     */
    private int currentIndex = 0;
    /**
     * Stays null until the first showGroup call, and onPrepareHide returns early in that case.
     */
    private TipGroup currentGroup = null;
    /**
     * When set, the next button runs this action instead of stepping forward, and the dialog
     * closes once the action reports completed; previousAction does the same for the previous
     * button, and onHide resets both to null.
     */
    private TipAction nextAction = null;
    private TipAction previousAction = null;
    /**
     * One listener serves the close, next and previous buttons and dispatches on the clicked
     * view's id.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.closeInstructionsDialog:
                    LOG.logLine("Pressed closed button...");
                    dismiss();
                    break;
                case R.id.nextButtonInstructions:
                    //special behaviour
                    if (nextAction != null) {
                        nextAction.perform();
                        if (nextAction.isCompleted()) {
                            //hide the dialog now
                            dismiss();
                        }
                    } else {
                        //go to next instruction
                        currentIndex++;
                        // Stepping past the last tip is undone, so next does nothing on the final
                        // tip: with 3 tips and currentIndex 2, the index becomes 3, fails this
                        // check and goes back to 2 without a redraw.
                        if (currentIndex < currentGroup.getTips().size()) {
                            updateTip();
                        } else {
                            //reverse back
                            currentIndex--;

                        }
                    }
                    break;
                case R.id.previousButtonInstructions:
                    //special behaviour
                    if (previousAction != null) {
                        previousAction.perform();
                        if (previousAction.isCompleted()) {
                            //hide the dialog now
                            dismiss();
                        }
                    } else {
                        //go to previous instruction
                        currentIndex--;
                        // Mirrors the next case: on the first tip the index drops to -1, fails the
                        // check and is restored to 0, so nothing is redrawn.
                        if (currentIndex >= 0) {
                            updateTip();
                        } else {
                            //reverse back
                            currentIndex++;

                        }
                    }
                    break;
            }
        }
    };
    /**
     * Target of the opt-out writes in onPrepareHide, built once per dialog over its own database
     * helper.
     */
    private UserPreferenceTable tipsPreferences;

    public TipsDialog(@NonNull Context context) {
        super(context, R.layout.tips_dialog_layout);

        //used to persist the "don't show again" choice
        tipsPreferences = new UserPreferenceTable(new AlarmsDbHelper(context));
    }

    /**
     * Binds every view the other methods write to and attaches the listeners, so setGroup,
     * showCurrentGroup and updateTip depend on this having run. The button labels come from the
     * optional actions and fall back to the plain next and previous strings.
     */
    @Override
    void setupDialog(@NonNull Dialog dialog) {
        instructionCount = (TextView) dialog.findViewById(R.id.instructionCount);
        actionTitle = (TextView) dialog.findViewById(R.id.actionTitle);
        actionContinuation = (TextView) dialog.findViewById(R.id.actionContinuation);
        fingerIllustration = (ImageView) dialog.findViewById(R.id.fingerIllustartion);
        closeButton = (LinearLayout) dialog.findViewById(R.id.closeInstructionsDialog);
        nextButton = (Button) dialog.findViewById(R.id.nextButtonInstructions);
        previousButton = (Button) dialog.findViewById(R.id.previousButtonInstructions);
        topDivider = (LinearLayout) dialog.findViewById(R.id.topDivider);
        navigationButtons = (LinearLayout) dialog.findViewById(R.id.mainNavigationButtons);
        dontShowAgainField = (LinearLayout) dialog.findViewById(R.id.dontShowAgainField);
        dontShowCheckBox = (AppCompatCheckBox) dialog.findViewById(R.id.dontShowCheckBox);

        closeButton.setOnClickListener(clickListener);
        previousButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);

        // A cancel, such as the back key, goes through onPrepareHide, so the opt-out checkbox is
        // honoured on that path too.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onPrepareHide();
            }
        });

        // Sets the starting colour of the previous button; updateTip recolours both buttons on
        // every tip change.
        if (currentIndex <= 0) {
            previousButton.setTextColor(Color.parseColor("#434343"));
        } else {
            previousButton.setTextColor(Color.WHITE);
        }

        if (nextAction != null) {
            nextButton.setText(nextAction.getMessage(getContext()));
        } else {
            nextButton.setText(R.string.next);
        }
        if (previousAction != null) {
            previousButton.setText(previousAction.getMessage(getContext()));
        } else {
            previousButton.setText(R.string.previous);
        }
    }

    /**
     * A null group is ignored and leaves the dialog as it was; otherwise the index goes back to 0,
     * so each new group starts at its first tip.
     */
    private void setGroup(TipGroup newGroup) {
        if (newGroup == null) {
            return;
        }

        currentIndex = 0;
        // Hidden first so that a group without the opt-out does not keep the field shown for an
        // earlier group; only MAPS_MINIMAL and RADIUS_RECOMMENDATION turn it back on, matching the
        // two groups onPrepareHide can persist.
        dontShowAgainField.setVisibility(View.GONE);
        currentGroup = newGroup;

        //deal with differences
        switch (newGroup) {
            case MAPS_MINIMAL:
            case RADIUS_RECOMMENDATION:
                dontShowAgainField.setVisibility(View.VISIBLE);
                break;
        }

        // currentGroup must be set before showCurrentGroup, which reads its tips.
        showCurrentGroup();
    }

    /**
     * Hides the divider and navigation row when there is nothing to step through: MAPS_MINIMAL has
     * one tip and no actions, so the row is hidden, while MAPS, with two tips, shows it.
     */
    private void showCurrentGroup() {
        //see if we have more than one action
        if (currentGroup.getTips().size() <= 1 && nextAction == null && previousAction == null) {
            topDivider.setVisibility(View.GONE);
            navigationButtons.setVisibility(View.GONE);
        } else {
            topDivider.setVisibility(View.VISIBLE);
            navigationButtons.setVisibility(View.VISIBLE);
        }

        //now that we have the group, initialise for multiple items
        updateTip();
    }


    /**
     * Redraws the dialog for currentIndex, which must lie within the group's tips, and recolours
     * the buttons to mark which directions can still move.
     */
    private void updateTip() {
        //counter label: ItemIndex+1/TotalItems when there is more than one tip
        int totalTips = currentGroup.getTips().size();
        // With the four tips of ALL and currentIndex 1, the counter reads the tip label followed
        // by " 2/4"; a single-tip group shows the label alone.
        if (totalTips > 1) {
            instructionCount.setText(getContext().getString(R.string.tip_or_hint)
                    + " " + (currentIndex + 1) + "/" + totalTips);
        } else {
            instructionCount.setText(getContext().getString(R.string.tip_or_hint));
        }

        TipItem currentTip = currentGroup.getTips().get(currentIndex);
        Integer resId = currentTip.gesture.getIconRes();
        // A gesture without an icon closes the dialog instead of showing a tip with no
        // illustration; the error is logged, not thrown.
        if (resId == null) {
            LOG.logThrowable(new IllegalStateException("ResIcon ID is null!...hiding dialog"));
            dismiss();
            return;
        }

        //update illustration source
        fingerIllustration.setImageResource(resId);

        //text titles
        actionTitle.setText(currentTip.gesture.getMessage(getContext()));
        // The gesture's string becomes the title, and the item's own string becomes the
        // continuation line.
        actionContinuation.setText(currentTip.getMessage(getContext()));

        //enable or disable some controls
        if (nextAction != null && previousAction != null) {
            //if we use the actions as complete replacements, then just set them as defaults
            previousButton.setTextColor(Color.parseColor("#eeeeee"));
            nextButton.setTextColor(Color.parseColor("#eeeeee"));
        } else if (currentIndex <= 0) {
            // The first tip gives previous the #434343 colour; this branch also wins for a one-tip
            // group, where next keeps #eeeeee.
            previousButton.setTextColor(Color.parseColor("#434343"));
            nextButton.setTextColor(Color.parseColor("#eeeeee"));
        } else if (currentIndex > 0 && currentIndex < currentGroup.getTips().size() - 1) {
            previousButton.setTextColor(Color.parseColor("#eeeeee"));
            nextButton.setTextColor(Color.parseColor("#eeeeee"));
        } else if (currentIndex < currentGroup.getTips().size()) {
            // Only the last tip reaches this branch, and there next gets #434343 instead: with 3
            // tips, index 2 skips the middle branch because 2 is not less than 2.
            nextButton.setTextColor(Color.parseColor("#434343"));
            previousButton.setTextColor(Color.parseColor("#eeeeee"));
        }
    }

    /**
     * A plain show call displays the ALL group rather than an empty dialog.
     */
    @Override
    public void show() {
        //default behaviour: show all tips
        showGroup(TipGroup.ALL);
    }

    public void showGroup(TipGroup theGroup) {
        super.show();
        LOG.logCrash("Showing dialog... for " + theGroup);
        // setGroup runs after super.show() and writes straight into the views assigned in
        // setupDialog, so those views must already be bound.
        setGroup(theGroup);
    }

    /**
     * Clearing both actions makes a later showing fall back to plain stepping and the default
     * button labels.
     */
    @Override
    protected void onHide() {
        //just set the actions to null
        nextAction = null;
        previousAction = null;
    }

    /**
     * Persists the opt-out when the checkbox is ticked, choosing the preference write by the group
     * being shown. A failed write is logged and reported with a short toast rather than rethrown.
     */
    @Override
    protected void onPrepareHide() {
        //if there is no instruction, then we can't proceed
        if (currentGroup == null) {
            LOG.logInfo("Instruction is null, cannot handle this cancel action!");
            return;
        }

        //if action is true disable tips on this
        if (dontShowCheckBox.isChecked()) {
            switch (currentGroup) {
                case MAPS_MINIMAL:
                    try {
                        //update
                        tipsPreferences.disableAddAlarmTip();
                    } catch (Exception e) {
                        LOG.logThrowable(e);

                        //notify
                        Toast.makeText(getContext(), R.string.something_went_wrong_general, Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case RADIUS_RECOMMENDATION:
                    try {
                        //update
                        tipsPreferences.disableRadiusTip();
                    } catch (Exception e) {
                        LOG.logThrowable(e);

                        //notify
                        Toast.makeText(getContext(), R.string.something_went_wrong_general, Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                // Any other group has no stored opt-out, so this is logged and nothing is written,
                // though the checkbox is still reset.
                default:
                    LOG.logThrowable(new UnsupportedOperationException("Do not know how to handle: " + currentGroup));
                    break;
            }

            //set this to default for show
            dontShowCheckBox.setChecked(false);
        }
    }

    /**
     * Optional replacement for a navigation button: perform runs on click, isCompleted decides
     * whether the dialog then closes, and getMessage supplies the button label in setupDialog.
     */
    public abstract static class TipAction implements Serializable {
        private Integer messageRes;
        private boolean completed;

        public abstract void perform();

        public boolean isCompleted() {
            return completed;
        }

        /**
         * Returns null when no message resource is set instead of looking one up; a null context
         * is rejected with IllegalArgumentException.
         */
        public String getMessage(@NonNull Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Need context to get message");
            }
            return messageRes == null ? null : context.getString(messageRes);
        }


    }

    /**
     * One tip: its own string is the continuation text, and its gesture supplies the title and the
     * illustration.
     */
    private static class TipItem {
        private final Integer messageRes;
        private TipGesture gesture;

        TipItem(Integer text, TipGesture gesture) {
            this.messageRes = text;
            this.gesture = gesture;
        }

        public String getMessage(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Need context to get message");
            }
            return messageRes == null ? null : context.getString(messageRes);
        }
    }

    /**
     * Gestures a tip can illustrate, each with a title string, an icon drawable and a highlight
     * flag.
     */
    private enum TipGesture implements Serializable {
        TAP_N_HOLD(R.string.tap_and_hold, R.drawable.ic_tapandhold, false),
        TWO_FINGER_HOLD_N_SPIN(R.string.two_finger_hold_and_rotate, R.drawable.ic_twofingers_rotate, false),
        LARGER_RADIUS(R.string.recommendation, R.drawable.ic_tips_radius, true);

        private final Integer messageRes, iconRes;

        @SuppressWarnings("FieldCanBeLocal")
        private final boolean highlighted;

        TipGesture(Integer text, Integer iconDrawable, boolean highlight) {
            this.messageRes = text;
            iconRes = iconDrawable;

            //highlighted is currently unused
            this.highlighted = highlight;
        }

        public Integer getIconRes() {
            return iconRes;
        }

        public String getMessage(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Need context to get message");
            }
            return messageRes == null ? null : context.getString(messageRes);
        }

    }

    /**
     * Fixed tip sequences the dialog can show, each holding its TipItem list in display order.
     */
    public enum TipGroup {
        MAPS_MINIMAL(new TipItem(R.string.action_mark_location, TipGesture.TAP_N_HOLD)),
        /**
         * MAPS reuses MAPS_MINIMAL's first item and adds a rotate tip; a constant can only reuse
         * constants declared above it, so the declaration order matters.
         */
        MAPS(MAPS_MINIMAL.getTips().get(0),
                new TipItem(R.string.action_map_rotate, TipGesture.TWO_FINGER_HOLD_N_SPIN)),
        LIST(new TipItem(R.string.action_show_more_controls, TipGesture.TAP_N_HOLD)),
        RADIUS_RECOMMENDATION(new TipItem(R.string.action_radius_recommendation, TipGesture.LARGER_RADIUS)),
        /**
         * ALL concatenates the lists in this order and ends up with four tips: the two MAPS tips,
         * the LIST tip, then the radius tip.
         */
        ALL(MAPS.getTips(), LIST.getTips(), RADIUS_RECOMMENDATION.getTips());

        private final List<TipItem> tips = new ArrayList<>();

        /**
         * Copies every given list into this constant's own list, keeping the order of the
         * arguments.
         */
        TipGroup(@NonNull List<TipItem>... lists) {
            this.tips.clear();
            //add every tip of every list
            for (List<TipItem> item : lists) {
                tips.addAll(item);
            }
        }

        /**
         * Wraps the single items as one list, so both forms share the list constructor.
         */
        TipGroup(@NonNull TipItem... items) {
            this(Arrays.asList(items));
        }

        public List<TipItem> getTips() {
            return tips;
        }
    }
}
