/*
 * Distance units, each with string resources for its name, plus static helpers that convert a
 * value in any unit to kilometers or meters.
 */
package com.jalleria.alarm_me.model.enums;

import android.content.Context;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.Distance;
import com.jalleria.alarm_me.util.Logger;

import java.io.Serializable;

public enum DistanceUnit implements Serializable {
    KM(R.string.kilometer_full, R.string.kilometers),
    M(R.string.meters_full, R.string.meters),
    MI(R.string.miles_full, R.string.miles),
    YD(R.string.yards_full, R.string.yard),
    FT(R.string.feet_full, R.string.feet);

    private static final Logger log = new Logger(DistanceUnit.class);

    private final Integer fullNameRes, shortNameRes;

    DistanceUnit(Integer fullNameRes, Integer shortNameRes) {
        this.fullNameRes = fullNameRes;
        this.shortNameRes = shortNameRes;
    }

    /**
     * Resolves only the short name resource; a null context is rejected before any lookup.
     */
    public String getLabel(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Need context to get message");
        }
        return shortNameRes == null ? null : context.getString(shortNameRes);
    }

    /**
     * Scales by a fixed factor per unit, e.g. 2 MI gives 2 × 1.60934 = 3.21868 km; a unit without
     * a case logs and falls through to -1.
     */
    public static double convertToKilometers(double value, DistanceUnit from) {
        log.logLine("Converting :" + value + " " + from + " ...to km");
        switch (from) {
            case KM:
                return value;
            case M:
                return value * 0.001;
            case MI:
                return value * 1.60934;
            case FT:
                //foot to kilometer
                return value * 0.0003048;
            case YD:
                //Yard to kilometer
                return value * 0.0009144;
            default:
                log.logPlain("DISTANCE CALC ERROR, in default statement, cannot handle case:" + from.toString());
                break;
        }
        return -1;
    }

    /**
     * Reads value and unit from the Distance and delegates to convertToKilometers.
     */
    public static double toKilometers(Distance currentDistance) {
        return convertToKilometers(currentDistance.getValue(), currentDistance.getUnit());
    }

    /**
     * Units without a branch, here only M, return the value unchanged; e.g. 3 FT becomes 3 ×
     * 0.3048 = 0.9144 m.
     */
    public static double toMeters(double value, DistanceUnit unit) {
        if (unit == FT) {
            value = value * 0.3048;
        } else if (unit == KM) {
            value = value * 1000.0;
        } else if (unit == MI) {
            value = value * 1609.34;
        } else if (unit == YD) {
            value = value * 0.9144;
        }
        return value;
    }
}
