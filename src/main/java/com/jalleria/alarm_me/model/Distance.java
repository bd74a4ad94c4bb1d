/*
 * Pairs an immutable Distance with a mutable builder. The builder can be filled field by field,
 * copied from an existing distance, and converted to kilometres in place. Unit conversions go
 * through DistanceUnit. The builder keeps the value boxed, so it can also be unset.
 */
package com.jalleria.alarm_me.model;

import android.content.Context;

import com.jalleria.alarm_me.model.enums.DistanceUnit;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * An amount in a distance unit, such as an alarm's radius.
 */
public class Distance implements Serializable {
    private final double value;
    private final DistanceUnit unit;

    public Distance(double value, DistanceUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public static DistanceBuilder newBuilder() {
        return new DistanceBuilder();
    }

    public double getValue() {
        return value;
    }

    public DistanceUnit getUnit() {
        return unit;
    }

    /**
     * DistanceUnit picks the conversion factor from this distance's unit.
     */
    public double inKilometers() {
        return DistanceUnit.toKilometers(this);
    }

    /**
     * For example "1.5 km".
     */
    public String toDisplayString(Context context) {
        // The pattern drops trailing zeros and keeps at most two decimals: 2.0 shows as 2 and
        // 1.256 as 1.26. The decimal mark follows the default locale.
        return new DecimalFormat("0.##").format(value) + " " + unit.getLabel(context);
    }

    public static class DistanceBuilder implements Serializable {
        /**
         * Boxed, so a cleared builder holds null rather than 0.
         */
        private Double value;
        private DistanceUnit unit;

        public DistanceBuilder setValue(double value) {
            this.value = value;
            return this;
        }

        public DistanceBuilder setUnit(DistanceUnit unit) {
            this.unit = unit;
            return this;
        }

        /**
         * A null distance clears the builder.
         */
        public DistanceBuilder copyFrom(Distance distance) {
            this.value = distance == null ? null : distance.getValue();
            this.unit = distance == null ? null : distance.getUnit();
            return this;
        }

        /**
         * Converts the amount to kilometres, e.g. 500 M becomes 0.5 KM.
         */
        public void setKilometers() {
            // Value and unit change together, so a later getInKilometers returns the same number
            // as the new value.
            this.value = DistanceUnit.convertToKilometers(value, unit);
            this.unit = DistanceUnit.KM;
        }

        public Double getValue() {
            return value;
        }

        public DistanceUnit getUnit() {
            return unit;
        }

        public double getInKilometers() {
            return DistanceUnit.convertToKilometers(value, unit);
        }

        public double getInMiles() {
            // One mile is 1.60934 km, so 5 km gives about 3.11 miles.
            return getInKilometers() / 1.60934;
        }

        public Distance build() {
            return new Distance(value, unit);
        }
    }
}
