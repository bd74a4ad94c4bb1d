/*
 * Base for the app's dialogs. It holds a context and layout id and builds the platform Dialog
 * lazily on the first show, then configures it: no title, the layout as content, screen width,
 * transparent background and strong dim. Only then does it call the subclass's setupDialog to bind
 * views. dismiss runs the onPrepareHide and onHide hooks, dismisses and drops the dialog, so the
 * next show builds and sets up a fresh one; dismissFully only dismisses and keeps the instance.
 * The default createDialog clears focus and hides the keyboard when a touch lands outside a
 * focused EditText.
 */
package com.jalleria.alarm_me.model.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.jalleria.alarm_me.util.DimensionUtils;
import com.jalleria.alarm_me.util.Logger;

/**
 * Usual alarm me dialog.
 */
abstract class BaseDialog<T> {
    private static final Logger log = new Logger(BaseDialog.class);
    private final Context context;
    private final int layoutResId;
    /**
     * Null until the first show and again after dismiss; getDialog returns null and isShowing
     * returns false in that state.
     */
    private Dialog dialog;

    BaseDialog(final Context context, final int layoutResId) {
        this.context = context;
        this.layoutResId = layoutResId;
    }

    private void configureDialog() {
        // requestFeature has to come before setContentView, since Android refuses window features
        // once content has been set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutResId);
        // Set before setupDialog runs, so a subclass may turn outside-touch cancel back on.
        dialog.setCanceledOnTouchOutside(false);
        //sets width of window to screen width.
        dialog.getWindow().setLayout(DimensionUtils.getScreenWidth(dialog.getContext()), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        // 0.9 dims the window behind almost fully; the dim applies only because FLAG_DIM_BEHIND is
        // added next.
        dialog.getWindow().getAttributes().dimAmount = 0.9f;
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setupDialog(dialog);
    }

    /**
     * Shows the dialog. Should create a new instance if not present.
     */
    public void show() {
        log.logCrash("showing dialog...");
        if (dialog == null) {
            log.logCrash("dialog not yet created so creating one..");
            initDialog();
        }

        dialog.show();
    }

    /**
     * Releases dialog from parent.
     */
    public void dismiss() {
        log.logCrash("hiding dialog..");
        onPrepareHide();
        onHide();
        dialog.dismiss();
        // Clearing the field makes the next show rebuild the dialog and rerun setupDialog, so
        // views a subclass saved are replaced with new ones.
        dialog = null;
    }


    private void initDialog() {
        dialog = createDialog();
        configureDialog();
    }

    /**
     * Sets up dialog.
     *
     * @param dialog the created dialog
     */
    abstract void setupDialog(Dialog dialog);

    protected Dialog createDialog() {
        return new Dialog(context) {
            @Override
            public boolean dispatchTouchEvent(final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    final View view = getCurrentFocus();
                    if (view instanceof EditText) {
                        final Rect outRect = new Rect();
                        view.getGlobalVisibleRect(outRect);
                        // Raw event coordinates are screen-based like the global visible rect, so
                        // the containment test holds wherever the dialog sits.
                        if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                            view.clearFocus();
                            final InputMethodManager imm = (InputMethodManager) getContext()
                                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                }

                // The event is still dispatched, so the tap that dropped focus also reaches
                // whatever view lies under it.
                return super.dispatchTouchEvent(event);
            }
        };
    }

    /**
     * Hook called while hiding, right before the dialog is dismissed.
     */
    protected void onHide() {

    }

    /**
     * Hook called first while hiding the dialog.
     */
    protected void onPrepareHide() {

    }

    public Dialog getDialog() {
        return dialog;
    }

    public boolean isShowing() {
        if (dialog == null) {
            return false;
        }

        return dialog.isShowing();
    }

    /**
     * Unlike dismiss, this skips the hooks and keeps the instance, so a later show reopens the
     * same dialog without running setupDialog again. It does nothing before the first show.
     */
    public void dismissFully() {
        log.logCrash("dismissing dialog...fully ending");
        if (dialog == null) {
            return;
        }

        dialog.dismiss();
    }

    protected Context getContext() {
        return context;
    }
}
