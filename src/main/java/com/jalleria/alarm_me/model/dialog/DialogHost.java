package com.jalleria.alarm_me.model.dialog;

import android.content.Context;

import com.jalleria.alarm_me.model.message.panel.MessageTypes;

import java.util.List;

/**
 * Abstraction for alarm me error dialogs, toast and views
 */
public interface DialogHost {
    /**
     * Show an error to the user.
     *
     * @param message  the message
     * @param severity the severity
     */
    void showError(String message, MessageTypes.Severity severity);

    /**
     * Show an error to the user with timeout
     *
     * @param message    the message
     * @param severity   the severity
     * @param durationSeconds How many seconds the message shows
     */
    void showError(String message, MessageTypes.Severity severity, int durationSeconds);

    /**
     * Show an error to the user with timeout and custom action
     *
     * @param message     the message
     * @param severity    the severity
     * @param durationSeconds How many seconds the message shows
     * @param clickAction the click action
     */
    void showError(String message, MessageTypes.Severity severity, int durationSeconds, ViewDialogHost.DialogAction clickAction);

    /**
     * Show gps error dialog.
     *
     * @param onSettingsClick action to execute for turning on gps
     */
    void showGpsError(ViewDialogHost.DialogAction onSettingsClick);

    /**
     * High accuracy mode in device settings should be on.
     */
    void showLocatingModeError();

    /**
     * Permission is missing for a core feature of the app
     *
     * @param message Permission message
     * @param instances Instances of the permission missing
     * @param severity  Severity of level
     */
    void showPermissionError(String message, List<String> instances, MessageTypes.Severity severity);

    /**
     * Display a custom message error
     *
     * @param messageRes message of or layman term of permission
     */
    void showRequirement(int messageRes);

    /**
     * Get existing context.
     *
     * @return the context
     */
    Context getContext();
}
