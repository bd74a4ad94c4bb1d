/*
 * Lists the features shown in the walkthrough, each with an icon resource, a title and detail
 * lines. Constant order sets both the summary order and the page order, since a feature's page is
 * its ordinal plus one. The number of constants sets the adapter's page total and the activity's
 * last-page checks, so adding a constant adds a page.
 */
package com.jalleria.alarm_me.activities.whats_new_activity;

import com.jalleria.alarm_me.R;

import java.util.Arrays;
import java.util.List;

enum WhatsNewFeature {

    /**
     * Each detail string becomes its own line on the feature page, in the order given.
     */
    MULTI_ALARM(
            R.drawable.ic_map_multi_marker_radius,

            "Multi Alarm Support",

            "Now supports multiple active alarms!",

            "Limited to 2 active alarms for non-premium users"
    ),
    QUICK_ALARM_CREATE(
            R.drawable.quick_create_alarm_icon,

            "Express Alarm Create",

            "Ability to quickly create an alarm with only a couple of clicks",

            "Uses your default alarm preferences (configurable via settings)"
    ),
    /**
     * A feature with a single detail line, as here, is shown without a bullet point.
     */
    NEW_ACTIVE_NOTIFICATION_UI_CHANGE(
            R.drawable.active_alarm_notification,

            "Revised Active Alarm Notification",

            "Now presented in a multi notification fashion to support the new multi alarm function"
    ),
    NEW_MAIN_MAP_UI_CHANGE(
            R.drawable.ic_outline_style_24px,

            "New Main Page UI",

            "Simplistic design",

            "Action Buttons for efficient  action"
    ),
    ALARM_LIST_UI_CHANGE(
            R.drawable.ic_outline_list_alt_24px,

            "Revised Alarm List UI",

            "Now indicates all active alarms",

            "Other minor theme adjustments"
    ),
    EDIT_ALARM_UI_CHANGE(
            R.drawable.ic_outline_view_quilt_24px,

            "Revised Edit Alarm Page UI",

            "Now supports a map view for more visual appeal",

            "Also have a new distance and location chooser page that is more streamlined",

            "Now support a \"Use & Save\" button for new alarms for quick alarm creations"
    ),
    BUG_FIX(
            R.drawable.bug_fix_icon,

            "Bug Fixes",

            "Sep. 16 - Fixed general error showing when creating alarms",

            "Fix some alarms not starting properly or suddenly stopping due to some race conditions",

            "Better alarm resource checks, to make sure that proper resources could be used when alarm is used to avoid crashes"
    ),MAJOR_BACKEND_REFINEMENT(
            R.drawable.optimization_icon,

            "Massive Backend Optimization",

            "Massive backend clean up and optimization"
    );

    /**
     * Drawable shown both in the summary row and at the top of this feature's own page.
     */
    private final int iconResId;
    private final String title;
    private final List<String> details;

    /**
     * The varargs become a fixed-size list backed by the array, so callers of getDetails cannot
     * add or remove lines; passing no details gives an empty list and an empty detail area.
     */
    WhatsNewFeature(int iconResId, String title, String... details) {
        this.iconResId = iconResId;
        this.title = title;
        this.details = Arrays.asList(details);
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getDetails() {
        return details;
    }

}
