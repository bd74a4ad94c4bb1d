/*
 * Turns an AlarmDistance and its alarm into a fixed, parcelable snapshot that can be handed
 * between screens. The snapshot holds the alarm id, the label, the location, the alert types, the
 * radius in kilometres, and text that is ready to show for the distance and the ringtone.
 * fromAlarm builds the snapshot from the live model objects and uses a Context to resolve the
 * text. The Parcel constructor and writeToParcel carry it across Parcel boundaries. Those two
 * methods must keep one field order: id, label, location, alert-type names, ringtone name,
 * distance text, radius, enabled.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmDistance;
import com.jalleria.alarm_me.model.alarm.AlertType;

import java.util.ArrayList;

/**
 * Simplified POJO class that describes the alarm information.
 */
public final class AlarmInfo implements Parcelable {
    private final int alarmId;
    private final String label;
    private final Coordinates location;
    private final ArrayList<AlertType> alertTypes;
    private final String distanceText;
    private final String ringtoneName;
    private final double radiusKm;
    private final boolean enabled;

    /**
     * The parameters put ringtoneName before distanceText, which is not the field order, so a
     * caller that swaps the two String arguments compiles but shows the wrong text.
     */
    private AlarmInfo(int alarmId, String label, Coordinates location, ArrayList<AlertType> alertTypes,
                      String ringtoneName,
                      String distanceText, double radiusKm, boolean enabled) {
        this.alarmId = alarmId;
        this.label = label;
        this.location = location;
        this.alertTypes = alertTypes;
        this.distanceText = distanceText;
        this.ringtoneName = ringtoneName;
        this.radiusKm = radiusKm;
        this.enabled = enabled;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one side without
     * the other makes every later read pick up the wrong bytes.
     */
    protected AlarmInfo(Parcel in) {
        alarmId = in.readInt();
        label = in.readString();
        location = in.readParcelable(Coordinates.class.getClassLoader());
        alertTypes = new ArrayList<>();
        // Alert types travel as enum names, so a name no longer in AlertType makes valueOf throw
        // while the parcel is being read.
        for (final String value : in.createStringArrayList()) {
            alertTypes.add(AlertType.valueOf(value));
        }
        ringtoneName = in.readString();
        distanceText = in.readString();
        radiusKm = in.readDouble();
        // The flag travels as an int; only 1 reads back as true.
        enabled = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(alarmId);
        dest.writeString(label);
        dest.writeParcelable(location, flags);
        // Each enum is sent by its name() so writeStringList can carry the list; the reader turns
        // the names back with valueOf.
        final ArrayList<String> alertTypeNames = new ArrayList<>();
        for (final AlertType value : alertTypes) {
            alertTypeNames.add(value.name());
        }
        dest.writeStringList(alertTypeNames);
        dest.writeString(ringtoneName);
        dest.writeString(distanceText);
        dest.writeDouble(radiusKm);
        dest.writeInt(enabled ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public int getAlarmId() {
        return alarmId;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns the stored list itself, so changes made through it are seen by every holder of this
     * instance.
     */
    public ArrayList<AlertType> getAlertTypes() {
        return alertTypes;
    }

    public String getDistanceText() {
        return distanceText;
    }

    public String getRingtoneName() {
        return ringtoneName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public double getRadiusKm() {
        return radiusKm;
    }

    public Coordinates getLocation() {
        return location;
    }

    /**
     * The ringtone name is resolved only when the outputs use audio, otherwise it stays null;
     * enabled means a distance is available.
     */
    public static AlarmInfo fromAlarm(final AlarmDistance alarmDistance, final Context context) {
        final String ringtone = AlertType.usesAudioOutput(alarmDistance.getAlarm().getAlertTypes()) ? alarmDistance.getAlarm().getAlert().getRingtone().getTitle(context) : null;
        // The alert types are copied into a new list so the snapshot does not share the alarm's
        // list. The location is converted to LatLng and then wrapped in Coordinates so it can be
        // written to a Parcel. The radius is stored already converted to kilometres.
        return new AlarmInfo(alarmDistance.getAlarm().getAlarmId(), alarmDistance.getAlarm().getTitle(), new Coordinates(alarmDistance.getAlarm().getLocation().getCoordinate().toLatLng()), new ArrayList<>(alarmDistance.getAlarm().getAlertTypes()),
                ringtone, alarmDistance.formatDistance(context), alarmDistance.getAlarm().getRadius().inKilometers(), alarmDistance.hasDistance());
    }

    /**
     * Android's Parcelable mechanism looks this public static CREATOR field up by name to rebuild
     * instances from a Parcel.
     */
    public static final Creator<AlarmInfo> CREATOR = new Creator<AlarmInfo>() {
        @Override
        public AlarmInfo createFromParcel(Parcel in) {
            return new AlarmInfo(in);
        }

        @Override
        public AlarmInfo[] newArray(int size) {
            return new AlarmInfo[size];
        }
    };
}
