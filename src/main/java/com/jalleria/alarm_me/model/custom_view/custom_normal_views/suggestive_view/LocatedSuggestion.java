/*
 * Extends a suggestion with a map coordinate by copying the place id and subtitle from an existing
 * suggestion; equality still comes from the parent, so the coordinate is not compared.
 */
package com.jalleria.alarm_me.model.custom_view.custom_normal_views.suggestive_view;

import com.jalleria.alarm_me.model.Coordinate;

public final class LocatedSuggestion extends Suggestion {
    private final Coordinate location;

    /**
     * Package-private, so only code in this package attaches coordinates to suggestions.
     */
    LocatedSuggestion(Suggestion suggestion, Coordinate coordinate) {
        super(suggestion.getPlaceId(), suggestion.getSubtitle());
        location = coordinate;
    }

    public Coordinate getLocation() {
        return location;
    }


    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }
}
