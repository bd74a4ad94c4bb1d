/*
 * Holds an immutable record of a chosen search result, assembled with SavedPlaceBuilder because
 * the constructor is private. Fields not set on the builder stay null, or 0 for the timestamp.
 */
package com.jalleria.alarm_me.model;

/**
 * A place the user picked from the search: its id, its text (description), where it is
 * and when it was stored.
 */
public class SavedPlace {
    private final String placeId;
    private final String description;
    private final Coordinate location;
    /**
     * In milliseconds since the epoch when set through withDefaults.
     */
    private final long timestamp;

    private SavedPlace(String placeId, String description, Coordinate location, long timestamp) {
        this.placeId = placeId;
        this.description = description;
        this.location = location;
        this.timestamp = timestamp;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getDescription() {
        return description;
    }

    public Coordinate getLocation() {
        return location;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public static class SavedPlaceBuilder {
        private String placeId;
        private String description;
        private Coordinate location;
        private long timestamp;

        public SavedPlaceBuilder setPlaceId(String placeId) {
            this.placeId = placeId;
            return this;
        }

        public SavedPlaceBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public SavedPlaceBuilder setLocation(Coordinate location) {
            this.location = location;
            return this;
        }

        public SavedPlaceBuilder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Stamps the place with the current time.
         */
        public SavedPlaceBuilder withDefaults() {
            // Only the timestamp gets a default; id, description and location still need to be
            // set. Called after setTimestamp, it overwrites that value.
            return setTimestamp(System.currentTimeMillis());
        }

        /**
         * Builds from the builder's current fields. The builder can be reused, and later changes
         * to it do not alter a place already built.
         */
        public SavedPlace build() {
            return new SavedPlace(placeId, description, location, timestamp);
        }
    }
}
