/*
 * Bottom-sheet menu that ties each DropDownItem to a view in the drop_down_menu layout and reports
 * the tapped item to a callback. Any click dismisses the sheet first, then the clicked view's id
 * is matched against the items; an id outside the enum reports null.
 */
package com.jalleria.alarm_me.model.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.tips.callbacks.ResultCallback;

/**
 * Drop menu actions.
 */
public class DropDownMenuDialog extends DesignBaseDialog<Void> implements View.OnClickListener {
    private ResultCallback<DropDownItem> listener;

    public DropDownMenuDialog(final Context context, final ResultCallback<DropDownItem> listener) {
        super(context, R.layout.drop_down_menu);
        this.listener = listener;
    }

    @Override
    void setupDialog(final Dialog dialog) {
        // Overrides the base setting so tapping outside closes the menu; that path closes the
        // platform dialog directly and never calls the listener.
        dialog.setCanceledOnTouchOutside(true);
        for (final DropDownItem dropDownItem : DropDownItem.values()) {
            dialog.findViewById(dropDownItem.resId).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(final View view) {
        dismiss();
        for (final DropDownItem dropDownItem : DropDownItem.values()) {
            if (dropDownItem.resId == view.getId()) {
                listener.accept(dropDownItem);
                return;
            }
        }

        listener.accept(null);
    }

    /**
     * Item selection view.
     */
    public enum DropDownItem {
        SETTINGS(R.id.settingsTextMenu),
        SUBSCRIPTION(R.id.subscriptionPage),
        SHARE_APP(R.id.shareAppButton),
        SEND_EMAIL(R.id.sendEmail);

        private final int resId;

        DropDownItem(final int resId) {
            this.resId = resId;
        }
    }
}
