/*
 * Configures a warning dialog for deleting one alarm. Fluent setters record the alarm name,
 * whether the alarm is active, and a confirm action. createDialog turns them into the message and
 * two buttons, then builds through the base builder.
 */
package com.jalleria.alarm_me.model.tips.dialogs;

import android.content.Context;
import android.support.annotation.NonNull;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.dialog2.WarningDialog;
import com.jalleria.alarm_me.model.tips.callbacks.DialogButton;

/**
 * Custom builder for deleting an alarm
 */

public class DeleteAlarmDialog extends WarningDialog.WarningDialogBuilder {

    /**
     * Chooses the prompt: an active alarm gets its own delete warning wording.
     */
    private boolean active = false;
    private String alarmName;
    private Runnable onCancel;//none for now
    private Runnable onConfirm;

    public DeleteAlarmDialog setAlarmName(String alarmName) {
        this.alarmName = alarmName;
        return this;
    }

    public DeleteAlarmDialog setActive(boolean active) {
        this.active = active;
        return this;
    }

    public DeleteAlarmDialog setOnConfirm(Runnable onConfirm) {
        this.onConfirm = onConfirm;
        return this;
    }

    public WarningDialog.WarningDialogOptions createDialog(@NonNull final Context context) {
        String message;
        if (!active) {
            // The alarm name is formatted into either prompt when createDialog runs, so it must be
            // set first; the confirm runnable, by contrast, is read only when the button is
            // clicked.
            message = context.getString(R.string.delete_alarm_dynamic, alarmName);
        } else {
            message = context.getString(R.string.alarm_active_delete_variable, alarmName);
        }

        setSecondButton(new DialogButton() {
            @Override
            public void onClick() {
                // Both buttons do nothing when their runnable is unset.
                if (onCancel == null) return;
                onCancel.run();
            }

            @Override
            public String getLabel() {
                return context.getString(R.string.cancel_normal);
            }
        });
        setFirstButton(new DialogButton() {
            @Override
            public void onClick() {
                if (onConfirm == null) return;
                onConfirm.run();
            }

            @Override
            public String getLabel() {
                return context.getString(R.string.yes_normal);
            }
        });
        setDismissOnBoth(true);
        return super.build(R.drawable.warning_icon, message);
    }
}
