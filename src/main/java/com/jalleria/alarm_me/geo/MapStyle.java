/*
 * Map styles, each tied to a string resource that gives its display name. fromName maps a stored
 * name back to a style, and falls back to DEFAULT.
 */
package com.jalleria.alarm_me.geo;

import android.content.Context;

import com.jalleria.alarm_me.R;

import java.io.Serializable;

public enum MapStyle implements Serializable {

    DEFAULT(R.string.defaultStyle), HYBRID(R.string.hybrid_map_style),

    NIGHT(R.string.night_map_style), RETRO(R.string.retro_map_style), MIDNIGHT(R.string.midnight_map_style);

    /**
     * A string resource id, resolved against a Context only when getDisplayName is called.
     */
    private final int styleResId;

    MapStyle(final int styleResId) {
        this.styleResId = styleResId;
    }

    public String getDisplayName(final Context context) {
        return context.getString(styleResId);
    }

    public static MapStyle fromName(final String name) {

        MapStyle style = null;

        for (int x = 0; x < MapStyle.values().length; x++) {
            // Compares against the constant's name without regard to case, so "night" matches
            // NIGHT. A null or unknown name matches nothing and gives DEFAULT.
            if (MapStyle.values()[x].toString().equalsIgnoreCase(name)) {
                style = MapStyle.values()[x];
                break;
            }
        }

        return style == null ? DEFAULT : style;

    }

}
