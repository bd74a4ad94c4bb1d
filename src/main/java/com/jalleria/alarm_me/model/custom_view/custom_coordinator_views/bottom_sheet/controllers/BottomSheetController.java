package com.jalleria.alarm_me.model.custom_view.custom_coordinator_views.bottom_sheet.controllers;

import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import com.jalleria.alarm_me.model.OnceRunnable;

/**
 * A class that tracks a bottom sheet view. This class hosts common behavior in
 * an animated bottom sheet.
 */
public abstract class BottomSheetController<T extends CoordinatorLayout, Showable> {

    /**
     * Sheet controller for a coordinator layout; the second type parameter is the content type
     * passed to show and bindContent.
     */
    private final T layout;
    private final BottomSheetBehavior behavior;
    private final ShowCallback callback;
    private final LayoutListener layoutListener = new LayoutListener();

    BottomSheetController(final T layout, final ShowCallback callback) {
        this.layout = layout;
        this.callback = callback;

        behavior = BottomSheetBehavior.from(layout);
        behavior.setBottomSheetCallback(callback);
        // Called before the peek height is set to zero, so the collapsed sheet is fully out of
        // view.
        behavior.setHideable(false);
        behavior.setPeekHeight(0);

        // Clickable so touches on the sheet are consumed by it rather than passing to views
        // beneath.
        layout.setClickable(true);
    }

    /**
     * Show the bottom sheet
     *
     * @param content the content to be shown
     * @param onShown the runnable to be called when the sheet is shown
     */
    public void show(final Showable content, final OnceRunnable onShown) {
        // Posted so the behaviour is changed after the layout has been attached and measured.
        layout.post(new Runnable() {
            @Override
            public void run() {
                final OnceRunnable runWhenSheetIsAnimatedIntoPlace = new OnceRunnable() {
                    @Override
                    public void execute() {
                        // Report the new height whenever the layout's top moves
                        layout.removeOnLayoutChangeListener(layoutListener);
                        layout.addOnLayoutChangeListener(layoutListener);
                        onShown.run();
                    }
                };
                bindContent(layout, content);
                // When already expanded no state change will come, so the action runs now and any
                // stale pending action is cleared; otherwise it runs from ShowCallback once the
                // sheet reaches STATE_EXPANDED.
                if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    callback.setPendingAction(null);
                    runWhenSheetIsAnimatedIntoPlace.run();
                } else {
                    callback.setPendingAction(runWhenSheetIsAnimatedIntoPlace);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
    }

    /**
     * @return the layout
     */
    protected T getLayout() {
        return layout;
    }

    /**
     * Collapse the sheet.
     *
     * @return false if it was already collapsed
     */
    public boolean hide() {
        // Detached before collapsing so no height report fires while the sheet animates away.
        layout.removeOnLayoutChangeListener(layoutListener);
        if (behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            return false;
        }

        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        return true;
    }

    /**
     * @return true if the sheet is not collapsed
     */
    public boolean isShown() {
        return behavior.getState() != BottomSheetBehavior.STATE_COLLAPSED;
    }

    /**
     * Posts the runnable to the sheet layout.
     *
     * @param runnable the runnable
     */
    public void post(final Runnable runnable) {
        layout.post(runnable);
    }

    /**
     * @return the measured height of the sheet layout
     */
    public int getLayoutHeight() {
        return layout.getMeasuredHeight();
    }

    /**
     * Default does nothing; subclasses fill the layout with content before the sheet expands.
     */
    void bindContent(final T layout, final Showable content) {}

    public abstract static class ShowCallback extends BottomSheetBehavior.BottomSheetCallback {
        private OnceRunnable pendingAction;

        @Override
        public void onStateChanged(final View bottomSheet, final int newState) {
            // The pending action fires only on reaching STATE_EXPANDED and is cleared afterwards,
            // so each show runs it at most once.
            if (pendingAction != null && newState == BottomSheetBehavior.STATE_EXPANDED) {
                pendingAction.run();
                pendingAction = null;
            }
        }

        private void setPendingAction(final OnceRunnable pendingAction) {
            this.pendingAction = pendingAction;
        }

        /**
         * Called with the layout's measured height when its top position changes.
         */
        protected abstract void onPeekHeightChanged(int height);
    }

    private final class LayoutListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(final View v, final int left, final int top, final int right,
                                   final int bottom, final int oldLeft, final int oldTop,
                                   final int oldRight, final int oldBottom) {
            if (top != oldTop) {
                // One-shot: the listener removes itself after the first top change, and show
                // re-adds it.
                v.removeOnLayoutChangeListener(this);
                callback.onPeekHeightChanged(layout.getMeasuredHeight());
            }
        }
    }
}
