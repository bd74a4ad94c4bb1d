/*
 * Shows a message with an icon and up to two action buttons, set for each showing by an immutable
 * WarningDialogOptions made with WarningDialogBuilder. setupDialog looks up the views and attaches
 * one shared click listener. show fills the text and icon, assigns the button actions and copies
 * the dismiss and cancel flags. ButtonClickListener then uses those flags and actions on each tap.
 */
package com.jalleria.alarm_me.model.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.tips.callbacks.DialogButton;

public class WarningDialog extends BaseDialog<WarningDialog.WarningDialogOptions> {
    private TextView leftButton;
    private TextView rightButton;
    private TextView description;
    private AppCompatImageView icon;

    /**
     * Actions for the current showing; a null action hides its button and makes a click on that
     * side do nothing.
     */
    private DialogButton leftAction;
    private DialogButton rightAction;

    /**
     * Copied from the options in show; when false, tapping that button runs its action but leaves
     * the dialog open.
     */
    private boolean dismissOnLeft;
    private boolean dismissOnRight;

    public WarningDialog(Context context) {
        super(context, R.layout.warning_dialog_layout);
    }

    @Override protected void setupDialog(Dialog dialog) {
        final ButtonClickListener clickListener = new ButtonClickListener();
        dialog.setCanceledOnTouchOutside(true);
        icon = (AppCompatImageView) dialog.findViewById(R.id.icon);
        description = (TextView) dialog.findViewById(R.id.description);
        leftButton = (TextView) dialog.findViewById(R.id.leftButton);
        leftButton.setOnClickListener(clickListener);
        rightButton = (TextView) dialog.findViewById(R.id.rightButton);
        rightButton.setOnClickListener(clickListener);
    }

    /**
     * The views used here are assigned in setupDialog, so that must have run first. The options'
     * first button is passed as the right-hand action and the second as the left.
     */
    public void show(WarningDialogOptions options) {
        super.show();
        description.setText(options.getText());
        icon.setImageResource(options.getIconResId());
        setButtonActions(options.getFirstButton(), options.getSecondButton());

        dismissOnLeft = options.isDismissOnLeft();
        dismissOnRight = options.isDismissOnRight();
        // Applied after super.show() so these options replace the defaults set in setupDialog.
        getDialog().setCancelable(options.cancelable);
        getDialog().setCanceledOnTouchOutside(options.isCanceledOnTouchOutside());
    }

    /**
     * Parameters are right then left, so setButtons(ok, cancel) on the builder shows ok on the
     * right and cancel on the left. A null action hides its side with GONE, taking no layout
     * space.
     */
    private WarningDialog setButtonActions(DialogButton rightAction, DialogButton leftAction) {
        this.rightAction = rightAction;
        if (rightAction != null) {
            rightButton.setText(rightAction.getLabel());
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.GONE);
        }

        this.leftAction = leftAction;
        if (leftAction != null) {
            leftButton.setText(leftAction.getLabel());
            leftButton.setVisibility(View.VISIBLE);
        } else {
            leftButton.setVisibility(View.GONE);
        }
        return this;
    }

    private final class ButtonClickListener implements View.OnClickListener {
        /**
         * When dismissal is requested it happens before the action runs, and the action still runs
         * after it.
         */
        @Override public void onClick(View view) {
            switch (view.getId()) {
                case R.id.leftButton:
                    if (dismissOnLeft) {
                        dismiss();
                    }

                    if (leftAction != null) {
                        leftAction.onClick();
                    }

                    break;
                case R.id.rightButton:
                    if (dismissOnRight) {
                        dismiss();
                    }

                    if (rightAction != null) {
                        rightAction.onClick();
                    }

                    break;
            }
        }
    }

    /**
     * Collects options for WarningDialogOptions. Every flag defaults to true and both buttons to
     * null, so a bare build gives an icon and message with no buttons that can be cancelled by
     * back or an outside touch.
     */
    public static class WarningDialogBuilder {
        private DialogButton firstButton;
        private DialogButton secondButton;
        private boolean dismissOnLeft = true;
        private boolean dismissOnRight = true;
        private boolean canceledOnTouchOutside = true;
        private boolean cancelable = true;


        public WarningDialogBuilder setFirstButton(DialogButton firstButton) {
            this.firstButton = firstButton;
            return this;
        }

        public WarningDialogBuilder setSecondButton(DialogButton secondButton) {
            this.secondButton = secondButton;
            return this;
        }

        public WarningDialogBuilder setButtons(DialogButton first, DialogButton second) {
            setFirstButton(first);
            setSecondButton(second);
            return this;
        }

        public WarningDialogBuilder setDismissOnLeft(boolean dismissOnLeft) {
            this.dismissOnLeft = dismissOnLeft;
            return this;
        }

        public WarningDialogBuilder setDismissOnRight(boolean dismissOnRight) {
            this.dismissOnRight = dismissOnRight;
            return this;
        }

        public WarningDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public WarningDialogBuilder setDismissOnBoth(boolean dismiss) {
            setDismissOnLeft(dismiss);
            setDismissOnRight(dismiss);
            return this;
        }

        public WarningDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Snapshots the builder's current values, so later builder changes do not touch options
         * already built; imageId is the drawable shown as the icon.
         */
        public WarningDialogOptions build(@DrawableRes int imageId, @NonNull String message) {
            return new WarningDialogOptions(message, imageId, firstButton, secondButton, dismissOnLeft, dismissOnRight, canceledOnTouchOutside, cancelable);
        }

    }

    /**
     * Immutable settings for one showing. Its private getters are reachable from WarningDialog
     * because the enclosing class can see private members of a nested class, and cancelable is
     * read there directly as a field.
     */
    public static class WarningDialogOptions {
        private final String text;

        @DrawableRes private final int iconResId;
        private final DialogButton firstButton;
        private final DialogButton secondButton;
        private final boolean dismissOnLeft;
        private final boolean dismissOnRight;
        private final boolean canceledOnTouchOutside;
        private final boolean cancelable;

        private WarningDialogOptions(String text, @DrawableRes int iconResId, @Nullable DialogButton firstButton, @Nullable DialogButton secondButton,
                                    boolean dismissOnLeft, boolean dismissOnRight, boolean canceledOnTouchOutside, boolean cancelable) {
            this.text = text;
            this.iconResId = iconResId;
            this.firstButton = firstButton;
            this.secondButton = secondButton;
            this.dismissOnLeft = dismissOnLeft;
            this.dismissOnRight = dismissOnRight;
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            this.cancelable = cancelable;
        }

        private String getText() {
            return text;
        }

        @DrawableRes private int getIconResId() {
            return iconResId;
        }

        private DialogButton getFirstButton() {
            return firstButton;
        }

        private DialogButton getSecondButton() {
            return secondButton;
        }

        private boolean isDismissOnLeft() {
            return dismissOnLeft;
        }

        public boolean isDismissOnRight() {
            return dismissOnRight;
        }

        public boolean isCanceledOnTouchOutside() {
            return canceledOnTouchOutside;
        }
    }
}
