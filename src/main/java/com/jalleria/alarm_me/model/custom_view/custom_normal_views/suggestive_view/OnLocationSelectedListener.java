/*
 * Callback that receives the suggestion, with its coordinate, that the user picked.
 */
package com.jalleria.alarm_me.model.custom_view.custom_normal_views.suggestive_view;

public interface OnLocationSelectedListener {
    void onLocationSelected(LocatedSuggestion location);
}
