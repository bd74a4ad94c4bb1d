package com.jalleria.alarm_me.model.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.support.design.widget.BottomSheetDialog;

/**
 * Design based dialog
 */
abstract class DesignBaseDialog<T> extends BaseDialog<T> {
    /**
     * Creates new {@link BaseDialog} instance.
     *
     * @param context     the activity context
     * @param layoutResId layout resource id
     */
    DesignBaseDialog(final Context context, final int layoutResId) {
        super(context, layoutResId);
    }

    @Override
    protected Dialog createDialog() {
        // Using a bottom sheet replaces the touch handling in BaseDialog, so taps outside an
        // EditText no longer hide the keyboard.
        return new BottomSheetDialog(getContext());
    }
}
