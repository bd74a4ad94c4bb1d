/*
 * Implements the dialog host by turning every error, permission and requirement request into a
 * call on one MessageManager built over the given view group. The overloads funnel inward. The
 * two- and three-argument showError fill in a zero duration and no action. The fixed-purpose
 * methods (GPS, high-accuracy mode, permissions, requirements) pick an ERROR severity, a duration
 * and a DialogAction whose run opens the matching setting through OverlayPermissionUtils. The
 * context taken from the view group is kept for string lookups and for those actions.
 */
package com.jalleria.alarm_me.model.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.message.MessageManager;
import com.jalleria.alarm_me.model.message.panel.MessageTypes;
import com.jalleria.alarm_me.util.OverlayPermissionUtils;

import java.util.List;

/**
 * ALarm Me based dialog host.
 * <p>
 * Mainly responsible for displaying views provided by custom activities
 */
public class ViewDialogHost implements DialogHost {
    /**
     * Every show method here ends in either addMessage or addMessageList on this one manager.
     */
    private final MessageManager messageManager;

    private final Context context;

    public ViewDialogHost(final ViewGroup frameLayout) {
        // Both the stored context and the inflater come from the view group, so strings and
        // inflated messages use the hosting screen's context.
        context = frameLayout.getContext();
        final LayoutInflater inflater = (LayoutInflater) frameLayout.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        messageManager = new MessageManager(inflater, frameLayout);
    }

    @Override
    public void showError(final String message, final MessageTypes.Severity severity) {
        // Delegates with a duration of 0 and, through the next overload, a null action; what 0
        // seconds means is up to MessageManager.
        showError(message, severity, 0);
    }

    @Override
    public void showError(final String message, final MessageTypes.Severity severity, final int durationSeconds) {
        showError(message, severity, durationSeconds, null);
    }

    @Override
    public void showError(final String message, final MessageTypes.Severity severity, final int durationSeconds, final DialogAction clickAction) {
        messageManager.addMessage(message, severity, durationSeconds, clickAction);
    }

    @Override
    public void showRequirement(final int messageRes) {
        // Builds the text as the alarm_me_needs string, a space, then the given resource's string.
        // It routes this to the one-argument showPermissionError, so it appears as a 7-second
        // ERROR with a permissions toggle.
        showPermissionError(context.getString(R.string.alarm_me_needs) + " " +
                context.getString(messageRes));
    }

    @Override
    public void showLocatingModeError() {
        // Uses the high-accuracy message for 30 seconds, with an action whose label and run both
        // concern toggling the device locating mode.
        showHighAccuracyError(new DialogAction() {
            @Override
            public void run() {
                OverlayPermissionUtils.toggleLocatingMode(context);
            }

            @Override
            public String getLabel() {
                return context.getString(R.string.toggle_locating_mode);
            }
        });
    }

    @Override
    public void showGpsError(final DialogAction onSettingsClick) {
        // The caller supplies the action; the message stays 10 seconds at ERROR severity.
        showError(context.getString(R.string.requires_gps_to_be_on),
                MessageTypes.Severity.ERROR, 10, onSettingsClick);
    }

    public void showHighAccuracyError(final DialogAction clickAction) {
        // Resource-id variant: the string is looked up from the stored context before it reaches
        // MessageManager.
        showError(R.string.high_accuracy_mode, MessageTypes.Severity.ERROR, 30, clickAction);
    }

    public void showPermissionError(final String message) {
        showError(message, MessageTypes.Severity.ERROR, 7, new DialogAction() {
            @Override
            public void run() {
                OverlayPermissionUtils.togglePermissions(getContext());
            }

            @Override
            public String getLabel() {
                return context.getString(R.string.toggle_permissions);
            }
        });
    }

    @Override
    public void showPermissionError(final String message, final List<String> explanations,
                                    final MessageTypes.Severity severity) {
        // Sends the explanations as a list at ERROR severity for 10 seconds, with a permissions
        // toggle as the action.
        showPermissionError(message, explanations, MessageTypes.Severity.ERROR, 10, new DialogAction() {
            @Override
            public void run() {
                OverlayPermissionUtils.togglePermissions(getContext());
            }

            @Override
            public String getLabel() {
                return context.getString(R.string.toggle_permissions);
            }
        });
    }

    public void showError(final int errorRes, final MessageTypes.Severity severity,
                          final int durationSeconds, final DialogAction clickAction) {
        messageManager.addMessage(context.getString(errorRes), severity, durationSeconds, clickAction);
    }

    public void showPermissionError(final String message, final List<String> explanations,
                                    final MessageTypes.Severity severity, final int durationSeconds,
                                    final DialogAction clickAction) {
        // The list variant takes the heading message plus the explanation lines in one call.
        messageManager.addMessageList(message, explanations, severity, durationSeconds, clickAction);
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Clickable action for a displayed message.
     */
    public interface DialogAction {
        /**
         * Runs action.
         */
        void run();

        /**
         * Click event label.
         *
         * @return the label
         */
        String getLabel();
    }
}
