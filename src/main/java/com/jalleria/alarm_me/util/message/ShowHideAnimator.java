package com.jalleria.alarm_me.util.message;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import com.jalleria.alarm_me.util.Logger;

/**
 * Animates a value between a shown and a hidden state
 */
public class ShowHideAnimator {

    /**
     * Moves a target's value between two floats. The duration scales with the distance left, so
     * partial moves stay at the same speed.
     */
    private static final Logger log = new Logger(ShowHideAnimator.class);

    private final ShowHideTarget target;
    private final float shownValue;
    private final float hiddenValue;
    private final float range;
    private ValueAnimator showAnimator;
    private ValueAnimator hideAnimator;
    private Runnable pendingAction;

    /**
     * Creates our controller for showing and hiding a view
     * <p>
     * The calling code is responsible for calling {@link #show()} and {@link #hide()} when the
     * state is changing and for doing the actual showing and hiding.
     */
    public ShowHideAnimator(ShowHideTarget target, float shownValue, float hiddenValue) {
        this.shownValue = shownValue;
        this.hiddenValue = hiddenValue;
        this.target = target;
        // Range is the full show-to-hide distance. If shownValue equals hiddenValue, range is 0
        // and the ratio below divides by zero.
        this.range = Math.abs(this.shownValue - this.hiddenValue);
    }

    /**
     * Initiates the showing animation. If this is already showing, this method does nothing
     */
    public void show() {
        this.showThen(null);
    }

    /**
     * Initiates the showing animation. If this is already showing, the action specified is
     * immediately executed. If the animation was already in progress, the previously specified
     * action is replaced by the specified action and it will be executed instead.
     *
     * @param action runs after fully shown. Executes immediately if already shown.
     */
    public void showThen(Runnable action) {
        log.logInfo("shown val: " + this.shownValue + " hide val: " + this.hiddenValue);
        log.logInfo("showing animation..");

        // Exact float compare, so a value that only lands near shownValue counts as not shown.
        if (target.getValue() == shownValue) {
            log.logInfo("already showing");
            if (action != null) action.run();
            return;
        }

        // The hide animation is cancelled with its listeners removed, so its end callback cannot
        // snap the value back to hidden.
        cancelHideAnimation();
        // Set before the running check, so a call made during a show replaces the action the
        // running animation will run.
        pendingAction = action;

        if (this.showAnimator != null && this.showAnimator.isRunning()) {
            log.logInfo("already running show");
            // Just let it finish.
            return;
        }

        final float start = target.getValue();
        float delta = shownValue - start;
        // Fraction of the full range still to travel. With shown 0, hidden 100 and the value at
        // 50, the ratio is 0.5 and the duration is 125 ms out of 250.
        float ratio = delta / (range * 1.0f);

        long duration = (long) Math.abs((ratio) * 250);

        // Animates the offset from the start value rather than the absolute value, so updates add
        // it to the captured start.
        this.showAnimator = ValueAnimator.ofFloat(0, delta);
        this.showAnimator.setDuration(duration);
        this.showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                log.logForClass(target.getLogTag(), "show value changed: " + (float) animation.getAnimatedValue());
                float val = start + (float) animation.getAnimatedValue();
                target.setValue(val);
            }
        });
        this.showAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                log.logInfo("End show animation value changed ");
                // Snaps to the exact shown value so the equality checks match after rounding
                // drift.
                target.setValue(shownValue);
                runPendingAction();
            }
        });

        this.showAnimator.start();
    }

    /**
     * Clears the action before running it, so it runs once only.
     */
    private void runPendingAction() {
        if (pendingAction == null) return;
        Runnable action = pendingAction;
        pendingAction = null;
        action.run();
    }

    /**
     * Listeners are removed before cancel because cancel still fires onAnimationEnd, which would
     * set the hidden value and run the pending action.
     */
    private void cancelHideAnimation() {
        if (this.hideAnimator != null && this.hideAnimator.isRunning()) {
            log.logInfo("Hide animation running...stopping hide animation");
            hideAnimator.removeAllListeners();
            hideAnimator.cancel();
            hideAnimator = null;
        }
    }

    private void cancelShowAnimation() {
        if (showAnimator != null && showAnimator.isRunning()) {
            log.logInfo("show animation running...stopping show animation");
            showAnimator.removeAllListeners();
            showAnimator.cancel();
            showAnimator = null;
        }
    }

    /**
     * Cancels both animations without running the pending action and jumps straight to hidden.
     */
    public void hideImmediately() {
        cancelShowAnimation();
        cancelHideAnimation();
        target.setValue(hiddenValue);
    }

    /**
     * Initiates the hiding animation. If this is already hidden, this method does nothing.
     *
     * @see #showThen(Runnable)
     * @see #show()
     */
    public boolean hide() {
        return this.hideThen(null);
    }

    /**
     * Initiates the hiding animation. If this is already hidden, the action specified is
     * immediately executed. If the animation was already in progress, the previously specified
     * action is replaced by the specified action and it will be executed instead.
     *
     * @param action runs after fully hidden. Executes immediately if already hidden
     * @return false if already hidden, otherwise true
     * @see #showThen(Runnable)
     * @see #show()
     */
    public boolean hideThen(Runnable action) {
        log.logInfo("shown val: " + this.shownValue + " hide val: " + this.hiddenValue);
        // Returns true whenever a hide is started or already running.
        boolean hideStarted = false;
        log.logInfo("hiding animation..");

        if (target.getValue() == hiddenValue) {
            log.logInfo("already hidden");
            if (action != null) action.run();
            return hideStarted;
        }

        cancelShowAnimation();
        pendingAction = action;
        // While a hide is already running, only the pending action is swapped. The animation keeps
        // its original start and duration.
        if (this.hideAnimator == null || !this.hideAnimator.isRunning()) {
            final float start = target.getValue();
            float delta = hiddenValue - start;
            float ratio = delta / (range * 1.0f);

            long duration = (long) Math.abs((ratio) * 250);
            hideStarted = true;

            this.hideAnimator = ValueAnimator.ofFloat(0, delta);
            this.hideAnimator.setDuration(duration);
            this.hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    log.logForClass(target.getLogTag(), "hide value changed: " + (float) animation.getAnimatedValue());
                    float val = start + (float) animation.getAnimatedValue();
                    target.setValue(val);
                }
            });
            this.hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    log.logInfo("End hide animation value changed ");
                    // Snaps to the exact hidden value so isHidden and later equality checks
                    // succeed.
                    target.setValue(hiddenValue);
                    runPendingAction();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });

            this.hideAnimator.start();
        } else {
            log.logInfo("already running hide");
            hideStarted = true;
        }

        return hideStarted;
    }

    public boolean isHidden() {
        // Exact float compare against the hidden value, which the end listener sets precisely.
        return target.getValue() == hiddenValue;
    }

    public interface ShowHideTarget {
        float getValue();

        void setValue(float value);

        Class getLogTag();
    }
}
