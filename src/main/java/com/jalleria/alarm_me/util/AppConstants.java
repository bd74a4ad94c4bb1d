/*
 * Shared defaults for the app: fixed durations for timeouts and delays, a one-kilometre alarm
 * radius, an alert selection holding vibrate alone, a sample alarm built from those two, and alert
 * timeouts for the time-range selector. As interface fields, all are implicitly public, static and
 * final, and any class can read them through the interface.
 */
package com.jalleria.alarm_me.util;

import com.jalleria.alarm_me.activities.alarmactivity.musicselection.MusicSelectionPanel.PanelState;
import com.jalleria.alarm_me.activities.alarmactivity.musicselection.MusicSelectionPanel.PanelStateBuilder;
import com.jalleria.alarm_me.model.Coordinate;
import com.jalleria.alarm_me.model.Distance;
import com.jalleria.alarm_me.model.Duration2;
import com.jalleria.alarm_me.model.Duration2.TimeUnit;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.alarm.NamedLocation;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.slidebars.TimeRangeSelectorView;
import com.jalleria.alarm_me.model.enums.DistanceUnit;

import java.util.Collections;

public interface AppConstants {

	public Duration2 FOUR_MINUTES = new Duration2(4L, TimeUnit.MIN);

	public Duration2 TEN_SECONDS = new Duration2(10L, TimeUnit.SEC);
	public Duration2 TWO_SECONDS = new Duration2(2L, TimeUnit.SEC);
	public Duration2 FIVE_SECONDS = new Duration2(5L, TimeUnit.SEC);
	public Duration2 THREE_SECONDS = new Duration2(3L, TimeUnit.SEC);
	public Duration2 FIVE_SECONDS_DELAY = new Duration2(5L, TimeUnit.SEC);
	/**
	 * The longest wait for an interstitial ad before the action behind it runs without one.
	 */
	public Duration2 AD_LOAD_TIMEOUT = new Duration2(5L, TimeUnit.SEC);
	/**
	 * One kilometre; DEFAULT_ALARM below reuses this same instance as its radius.
	 */
	public Distance DEFAULT_RADIUS = Distance.newBuilder().setUnit(DistanceUnit.KM).setValue(1.0).build();
	public PanelState DEFAULT_ALARM_OPTIONS = new PanelStateBuilder().setSelected(Collections.singletonList(AlertType.VIBRATE)).build();
	/**
	 * Must stay below DEFAULT_ALARM_OPTIONS and DEFAULT_RADIUS, because interface fields are
	 * initialized in textual order and this initializer reads both; its location is the coordinate
	 * 0,0.
	 */
	public Alarm DEFAULT_ALARM = Alarm.newBuilder().setTitle("DEFAULT ALARM")
			.setLocation(new NamedLocation.NamedLocationBuilder().setCoordinate(new Coordinate(0.0, 0.0)).setName("DEFAULT LATLNG").build())
			.setAlertTypes(DEFAULT_ALARM_OPTIONS.getSelected())
			.setRadius(DEFAULT_RADIUS)
			.build();
	/**
	 * The location, scheduled and GPS-lost alert timeouts are all 240 seconds.
	 */
	TimeRangeSelectorView.AlertTimeouts DEFAULT_ALERT_TIMEOUTS = new TimeRangeSelectorView
			.AlertTimeoutsBuilder().setScheduledTimeout(240).setLocationTimeout(240).setGpsLostTimeout(240).build();
}
