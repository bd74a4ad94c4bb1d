package com.jalleria.alarm_me.custom_application.listener;

/**
 * Callbacks for when the surroundings turn light and when they turn dark.
 */
public interface LightListener {
 /**
  * Each is called on a change between light and dark, not on every reading.
  */
 void onLightOn();
 void onLightOff();
}
