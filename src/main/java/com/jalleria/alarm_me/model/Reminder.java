package com.jalleria.alarm_me.model;

/**
 * A place the user picked from the search: its id (name), its text (description), where it is
 * and when it was stored.
 */
public class Reminder {
    private final String name;
    private final String description;
    private final Coordinate location;
    private final long timestamp;

    private Reminder(String name, String description, Coordinate location, long timestamp) {
        this.name = name;
        this.description = description;
        this.location = location;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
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

    public static class ReminderBuilder {
        private String name;
        private String description;
        private Coordinate location;
        private long timestamp;

        public ReminderBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public ReminderBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public ReminderBuilder setLocation(Coordinate location) {
            this.location = location;
            return this;
        }

        public ReminderBuilder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Stamps the place with the current time.
         */
        public ReminderBuilder withDefaults() {
            return setTimestamp(System.currentTimeMillis());
        }

        public Reminder build() {
            return new Reminder(name, description, location, timestamp);
        }
    }
}
