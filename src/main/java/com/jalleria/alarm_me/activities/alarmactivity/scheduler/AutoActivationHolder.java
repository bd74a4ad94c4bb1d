/*
 * Wraps the auto-activate checkbox and an info panel that is visible exactly when the box is
 * checked. bindToggle decides whether the box may be turned on. When it may not, each click forces
 * the box back off and shows an informational message, with an action that opens the subscription
 * screen.
 */
package com.jalleria.alarm_me.activities.alarmactivity.scheduler;

import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.dialog.DialogHost;
import com.jalleria.alarm_me.model.dialog.ViewDialogHost.DialogAction;
import com.jalleria.alarm_me.model.message.panel.MessageTypes;
import com.jalleria.alarm_me.util.message.Navigator;

class AutoActivationHolder {
    private final AppCompatCheckBox autoActivateCheckBox;
    private final View infoPanel;
    private final DialogHost presenter;
    /**
     * The label and the navigation both read the presenter's context when the action is used, not
     * at construction.
     */
    private final DialogAction premiumAction;


    AutoActivationHolder(ViewGroup view, final DialogHost presenter) {
        this.presenter = presenter;
        autoActivateCheckBox = view.findViewById(R.id.automaticallyActivateAlarm);
        infoPanel = view.findViewById(R.id.info_message_panel_scheduled_alarm_for_auto_activation);
        infoPanel.setVisibility(View.GONE);

        premiumAction = new DialogAction() {
            @Override
            public String getLabel() {
                return presenter.getContext().getString(R.string.get_premium);
            }

            @Override
            public void run() {
                Navigator.openSubscription(presenter.getContext());
            }
        };
    }

    /**
     * The Boolean is unboxed for setChecked, so passing null throws NullPointerException.
     */
    public void setAutoActivate(Boolean autoActivate) {
        autoActivateCheckBox.setChecked(autoActivate);
        infoPanel.setVisibility(autoActivateCheckBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * The click listener captures enabled and errorMessage, so this must be called again whenever
     * either changes; each call replaces the previous listener.
     */
    void bindToggle(final boolean enabled, final String errorMessage) {

        // When turning on is not allowed, any checked state already present is cleared at once,
        // not only on the next click.
        if (!enabled) {
            autoActivateCheckBox.setChecked(false);
            infoPanel.setVisibility(View.GONE);
        }

        autoActivateCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // CompoundButton toggles before the click listener runs, so isChecked already
                // holds the new state here.
                if (enabled) {
                    infoPanel.setVisibility(autoActivateCheckBox.isChecked() ? View.VISIBLE : View.GONE);
                } else {
                    // Undoes the toggle that the click just made, so the box can never end up
                    // checked while disabled.
                    autoActivateCheckBox.setChecked(false);
                    infoPanel.setVisibility(View.GONE);
                    presenter.showError(errorMessage, MessageTypes.Severity.INFO, 6, premiumAction);
                }
            }
        });
    }

    public Boolean isAutoActivate() {
        return autoActivateCheckBox.isChecked();
    }
}
