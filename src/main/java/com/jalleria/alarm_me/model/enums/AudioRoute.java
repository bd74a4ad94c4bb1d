/*
 * Maps each audio output route to a pair of drawable icons, one for light-themed alarms and one
 * for dark.
 */
package com.jalleria.alarm_me.model.enums;

import com.jalleria.alarm_me.R;

public enum AudioRoute {
    VIBRATE(R.drawable.ic_noun_vibrate_lite, R.drawable.ic_noun_vibrate_dark),
    HEADPHONE(R.drawable.ic_noun_headphones_lite, R.drawable.ic_noun_headphones_dark),
    SPEAKERS(R.drawable.ic_noun_volume_lite, R.drawable.ic_noun_volume_dark);
    private final int liteIconRes, darkIconRes;

    AudioRoute(int liteIconRes, int darkIconRes) {
        this.liteIconRes = liteIconRes;
        this.darkIconRes = darkIconRes;
    }

    public int getIconRes(boolean forLightAlarm) {
        return forLightAlarm ? liteIconRes : darkIconRes;
    }

    /**
     * Returns the opposite variant to getIconRes, so passing true yields the dark icon.
     */
    public int getAltIconRes(boolean forLightAlarm) {
        return forLightAlarm ? darkIconRes : liteIconRes;
    }
}
