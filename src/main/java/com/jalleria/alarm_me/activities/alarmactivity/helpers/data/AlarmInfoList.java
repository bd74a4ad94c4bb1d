/*
 * Wraps a list of AlarmInfo so a whole set of alarms can be passed as one Parcelable. fromAlarms
 * converts each AlarmDistance in input order with AlarmInfo.fromAlarm. The Parcel side writes the
 * list with writeList and reads it back with readArrayList, using AlarmInfo's class loader to
 * locate its CREATOR.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmDistance;

import java.util.ArrayList;
import java.util.List;

/**
 * A Parcelable list for AlarmInfo
 */
public final class AlarmInfoList implements Parcelable {
    private final List<AlarmInfo> items;

    public AlarmInfoList(List<AlarmInfo> items) {
        this.items = items;
    }

    protected AlarmInfoList(Parcel in) {
        // The AlarmInfo class loader lets the Parcel find AlarmInfo.CREATOR for each element. The
        // raw ArrayList that comes back is assigned to the typed field without a check.
        items = in.readArrayList(AlarmInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList writes each element with writeValue, which records a Parcelable's class name
        // before its fields; the reader needs this to rebuild the element.
        dest.writeList(items);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<AlarmInfo> getItems() {
        return items;
    }

    /**
     * An empty input gives an empty wrapped list. The Context is passed through so each item can
     * format its distance and ringtone title.
     */
    public static AlarmInfoList fromAlarms(final List<AlarmDistance> alarmList, final Context context) {
        final List<AlarmInfo> alarmInfoList = new ArrayList<>();
        for (AlarmDistance alarmDistance : alarmList) {
            alarmInfoList.add(AlarmInfo.fromAlarm(alarmDistance, context));
        }
        return new AlarmInfoList(alarmInfoList);
    }

    public static final Creator<AlarmInfoList> CREATOR = new Creator<AlarmInfoList>() {
        @Override
        public AlarmInfoList createFromParcel(Parcel in) {
            return new AlarmInfoList(in);
        }

        @Override
        public AlarmInfoList[] newArray(int size) {
            return new AlarmInfoList[size];
        }
    };
}
