/*
 * An immutable RadiusLocation that also carries an alarm id, title, address and active flag.
 * Instances come only from the nested builder, either through its setters and then build(alarmId,
 * latLng), or through fromAlarmRecord or fromAlarm, which fill the setters from an AlarmInfo or an
 * Alarm and then call build. The builder is mutable and is not reset by build. The from methods
 * overwrite radius, title, address and active, but keep the camera animation and bounds padding
 * set earlier on the same builder.
 */
package com.jalleria.alarm_me.geo;

import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmInfo;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.MapAlarmMeView;

/**
 * A radius location that belongs to an alarm
 */
public class AlarmLocation extends RadiusLocation {

    private final int alarmId;

    private final String title;

    private final String address;

    private final boolean active;

    /**
     * Private, so an AlarmLocation can only be made through AlarmLocationBuilder.build.
     */
    private AlarmLocation(final LatLng latLng,
                          final double radius,
                          final MapAlarmMeView.CameraAnimation cameraAnimation,
                          final int boundsPaddingPx,
                          final int alarmId,
                          final String title,
                          final String address,
                          final boolean active) {

        super(latLng, radius, cameraAnimation, boundsPaddingPx);

        this.alarmId = alarmId;

        this.title = title;
        this.address = address;
        this.active = active;

    }

    public int getAlarmId() {
        return alarmId;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Any field whose setter is never called reaches the constructor with its Java default: null,
     * 0 or false.
     */
    public static class AlarmLocationBuilder {

        private String title, address;

        private double radius;

        private boolean active;

        private MapAlarmMeView.CameraAnimation cameraAnimation;

        private int boundsPaddingPx;

        public AlarmLocationBuilder setTitle(final String title) {
            this.title = title;
            return this;
        }

        public AlarmLocationBuilder setRadius(final double radius) {
            this.radius = radius;
            return this;
        }

        public AlarmLocationBuilder setAddress(final String address) {
            this.address = address;
            return this;
        }

        public AlarmLocationBuilder setActive(final boolean active) {
            this.active = active;
            return this;
        }

        public AlarmLocationBuilder setCameraAnimation(final MapAlarmMeView.CameraAnimation cameraAnimation) {
            this.cameraAnimation = cameraAnimation;
            return this;
        }

        public AlarmLocationBuilder setBoundsPaddingPx(final int boundsPaddingPx) {
            this.boundsPaddingPx = boundsPaddingPx;
            return this;
        }

        /**
         * The alarm id and position are passed here, not set on the builder. Each call makes a new
         * instance from the builder's current values, so one builder can produce several locations
         * that share settings.
         */
        public AlarmLocation build(final int alarmId, final LatLng latLng) {

            return new AlarmLocation(latLng, radius, cameraAnimation, boundsPaddingPx, alarmId, title, address, active);

        }

        /**
         * Create based off the alarm info
         */
        public AlarmLocation fromAlarmRecord(final AlarmInfo alarmInfo) {

            // The address is taken from the record's ringtone name, as stored on AlarmInfo.
            this.setRadius(alarmInfo.getRadiusKm());
            this.setTitle(alarmInfo.getLabel());
            this.setAddress(alarmInfo.getRingtoneName());
            this.setActive(alarmInfo.isEnabled());

            // The record's location is turned into a Maps LatLng for the base class.
            return this.build(alarmInfo.getAlarmId(), alarmInfo.getLocation().toLatLng());

        }

        /**
         * The radius is taken in kilometres, the address is the fixed text "N/A" and active is
         * always false, whatever state the alarm is in.
         */
        public AlarmLocation fromAlarm(final Alarm alarm) {

            this.setRadius(alarm.getRadius().inKilometers());
            this.setTitle(alarm.getTitle());
            this.setAddress("N/A");
            this.setActive(false);

            // The position comes from the alarm location's coordinate, converted to a Maps LatLng.
            return this.build(alarm.getAlarmId(), alarm.getLocation().getCoordinate().toLatLng());

        }
    }

}
