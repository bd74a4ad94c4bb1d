/*
 * show first hides any current dialog, then inflates the layout, fills its texts, builds the
 * slider options, adds the view as an overlay window and, when a timeout is given, posts a task
 * that hides it. dialogView, shownType and timeoutTask describe the one dialog on screen and are
 * cleared together by hide, which the answer runnables and the timeout task both call before their
 * callbacks. The handler uses the main looper, so the timeout runs on the main thread.
 */
package com.jalleria.alarm_me.svc.alarming_dialog;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.Duration2;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.slidebars.DismissAlarmSliderBar;
import com.jalleria.alarm_me.util.Logger;

/**
 * The alert a service draws over other apps (it needs the draw-over-apps permission). One dialog
 * shows at a time; showing another replaces it. The user answers on a swipe bar: the primary
 * action on the right, and in dual mode the secondary one on the left.
 */
public class AlarmingDialog {

    private static final Logger log = new Logger(AlarmingDialog.class);

    /**
     * Recorded as shownType when a dialog is added, so isShowing can tell which alert is on
     * screen.
     */
    public enum AlarmType {
        LOCATION_REACHED,
        GPS_LOST,
        SCHEDULED_ALARM,
        GPS_DISABLED
    }

    private final Context context;
    private final WindowManager windowManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while the view is added to the window manager.
     */
    private View dialogView;
    private AlarmType shownType;
    private Runnable timeoutTask;

    public AlarmingDialog(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void show(Options options, AlarmType type) {
        show(options, type, null, null);
    }

    /**
     * When no action is taken within the timeout, the dialog closes and onTimeout runs.
     */
    public void show(Options options, AlarmType type, Duration2 timeout, final Runnable onTimeout) {
        // Hiding first removes the old view and cancels its timeout task, so the old timer cannot
        // close the new dialog.
        hide();
        log.logCrash("Showing alarming dialog: " + type);
        dialogView = LayoutInflater.from(context).inflate(R.layout.alarming_dialog_layout, null);
        ((ImageView) dialogView.findViewById(R.id.alarmingIcon)).setImageResource(options.iconResId);
        setText(R.id.alarmingTitle, options.dialogTitle);
        setText(R.id.alarmingLabel, options.label);
        setText(R.id.alarmingDescription, options.description);
        setText(R.id.alarmingDetails, options.details);
        setText(R.id.alarmingWarning, options.warningMessage);
        // The tip is shown only when it is made visible and has a resource id other than 0;
        // otherwise null hides its view.
        setText(R.id.alarmingTip, options.tipTextVisible && options.tipTextResId != 0 ? context.getString(options.tipTextResId) : null);

        DismissAlarmSliderBar sliderBar = (DismissAlarmSliderBar) dialogView.findViewById(R.id.alarmingSliderBar);
        // The primary answer reports ignoreForAlarm false; only the secondary one reports true.
        DismissAlarmSliderBar.SlideOption primary = new DismissAlarmSliderBar.SlideOption()
                .withText(labelOf(options.primaryLabelResId))
                .withAction(answer(options.primaryAction, false));
        if (options.dualAction) {
            sliderBar.setDualOptions(new DismissAlarmSliderBar.SlideOption()
                    .withText(labelOf(options.secondaryLabelResId))
                    .withAction(answer(options.secondaryAction, true)), primary);
        } else {
            sliderBar.setSwipeOption(primary);
        }

        // Full width, content height and centred; TYPE_APPLICATION_OVERLAY from Android O on and
        // TYPE_PHONE before it, and the screen stays on while the dialog is up.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.TRANSLUCENT);
        if (options.phoneLocked) {
            params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        }
        params.gravity = Gravity.CENTER;
        // If adding the window fails, dialogView is cleared so hide and isShowing do not treat the
        // view as shown, and the exception goes to the caller with no timeout posted.
        try {
            windowManager.addView(dialogView, params);
        } catch (RuntimeException e) {
            dialogView = null;
            throw e;
        }
        // Set only after the window was added.
        shownType = type;

        if (timeout != null) {
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    // Logged before hide, which sets shownType to null.
                    log.logCrash("Alarming dialog timed out: " + shownType);
                    hide();
                    // onTimeout runs after the dialog is gone, so it may show another one.
                    if (onTimeout != null) {
                        onTimeout.run();
                    }
                }
            };
            // The delay is the timeout converted by Duration2.toMillis.
            handler.postDelayed(timeoutTask, Duration2.toMillis(timeout));
        }
    }

    /**
     * False when nothing is shown, whatever the type.
     */
    public boolean isShowing(AlarmType type) {
        return dialogView != null && type == shownType;
    }

    /**
     * Also works when nothing is shown: it then only cancels a pending timeout, if there is one.
     */
    public void hide() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        if (dialogView != null) {
            windowManager.removeView(dialogView);
            dialogView = null;
            shownType = null;
        }
    }

    private Runnable answer(final Options.ResultCallback callback, final boolean ignoreForAlarm) {
        return new Runnable() {
            @Override
            public void run() {
                // The dialog is hidden before the callback, so a callback that shows a new dialog
                // does not have it removed afterwards.
                hide();
                if (callback != null) {
                    callback.onResult(new Options.Result(ignoreForAlarm));
                }
            }
        };
    }

    /**
     * A resource id of 0 means no label.
     */
    private String labelOf(int resId) {
        return resId == 0 ? null : context.getString(resId);
    }

    private void setText(int viewId, String text) {
        TextView view = (TextView) dialogView.findViewById(viewId);
        view.setText(text);
        // Null or empty text sets the view to GONE, so an unset field takes no space; dialogView
        // must already be inflated.
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Settings for one show call, set through chained setters; unset texts stay null and their
     * views are hidden, unset ids stay 0 and unset flags stay false.
     */
    public static class Options {
        private String dialogTitle;
        private String label;
        private String description;
        private String details;
        private String warningMessage;
        private int iconResId;
        private boolean tipTextVisible;
        private int tipTextResId;
        private int primaryLabelResId;
        private ResultCallback primaryAction;
        private int secondaryLabelResId;
        private ResultCallback secondaryAction;
        private boolean dualAction;
        private boolean phoneLocked;

        public Options setDialogTitle(String dialogTitle) {
            this.dialogTitle = dialogTitle;
            return this;
        }

        public Options setLabel(String label) {
            this.label = label;
            return this;
        }

        public Options setDescription(String description) {
            this.description = description;
            return this;
        }

        public Options setDetails(String details) {
            this.details = details;
            return this;
        }

        public Options setWarningMessage(String warningMessage) {
            this.warningMessage = warningMessage;
            return this;
        }

        public Options setIconResId(int iconResId) {
            this.iconResId = iconResId;
            return this;
        }

        public Options setTipTextVisible(boolean tipTextVisible) {
            this.tipTextVisible = tipTextVisible;
            return this;
        }

        public Options setTipTextResId(int tipTextResId) {
            this.tipTextResId = tipTextResId;
            return this;
        }

        public Options setPrimaryLabelResId(int primaryLabelResId) {
            this.primaryLabelResId = primaryLabelResId;
            return this;
        }

        public Options setPrimaryAction(ResultCallback primaryAction) {
            this.primaryAction = primaryAction;
            return this;
        }

        public Options setSecondaryLabelResId(int secondaryLabelResId) {
            this.secondaryLabelResId = secondaryLabelResId;
            return this;
        }

        public Options setSecondaryAction(ResultCallback secondaryAction) {
            this.secondaryAction = secondaryAction;
            return this;
        }

        /**
         * Offers the secondary action beside the primary one.
         */
        public Options setDualAction(boolean dualAction) {
            this.dualAction = dualAction;
            return this;
        }

        /**
         * A locked phone gets the dialog over its lock screen, and the screen is turned on.
         */
        public Options setPhoneLocked(boolean phoneLocked) {
            this.phoneLocked = phoneLocked;
            return this;
        }

        /**
         * Called with the answer after the dialog is hidden; a null callback is skipped.
         */
        public interface ResultCallback {
            void onResult(Result result);
        }

        /**
         * The secondary action means the user goes on without this alert: it is ignored for the
         * alarm from then on.
         */
        public static class Result {
            private final boolean ignoreForAlarm;

            Result(boolean ignoreForAlarm) {
                this.ignoreForAlarm = ignoreForAlarm;
            }

            public boolean isIgnoreForAlarm() {
                return ignoreForAlarm;
            }
        }
    }
}
