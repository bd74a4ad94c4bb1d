// Stand-in for Google Play services' PatternItem: one piece of a stroke pattern (Dash or Gap).
package com.google.android.gms.maps.model;

public class PatternItem {
    PatternItem() {
    }
}
