// Stand-in for Google Play services' LocationRequest: the accuracy a caller asks for (real values).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /**
     * PRIORITY_BALANCED_POWER_ACCURACY, the real default.
     */
    private int priority = 102;

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getPriority() {
        return priority;
    }
}
