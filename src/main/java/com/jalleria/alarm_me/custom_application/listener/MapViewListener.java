package com.jalleria.alarm_me.custom_application.listener;

/**
 * Callbacks for when a map view becomes visible and when it is hidden.
 */
public interface MapViewListener {
 void onShow();
 void onHide();
}
