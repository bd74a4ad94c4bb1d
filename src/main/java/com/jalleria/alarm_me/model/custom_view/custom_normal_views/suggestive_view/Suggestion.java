/*
 * Holds a place id and a display subtitle. Equality and hashing use only the place id, without
 * regard to case, so two suggestions that differ only in subtitle or in id casing count as the
 * same entry in sets and maps.
 */
package com.jalleria.alarm_me.model.custom_view.custom_normal_views.suggestive_view;

public class Suggestion {
    private String placeId;
    private String subtitle;

    public Suggestion(String placeId, String subtitle) {
        this.placeId = placeId;
        this.subtitle = subtitle;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Suggestion)) {
            return false;
        }

        Suggestion that = (Suggestion) obj;
        // Place ids are compared case-insensitively; subtitle is ignored. A null id throws here.
        return placeId.equalsIgnoreCase(that.placeId);
    }

    @Override
    public int hashCode() {
        // Hashing the lower-cased id keeps the hash in step with the case-insensitive equals.
        return placeId.toLowerCase().hashCode();
    }
}
