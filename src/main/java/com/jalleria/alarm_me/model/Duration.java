package com.jalleria.alarm_me.model;

/**
 * The media fade setting: whether it is on, the ringtone's fade-in (held as "minutes", in whole
 * seconds as the settings dialog shows it) and the fade of the user's own audio in seconds.
 */
public class Duration {
    private final boolean enabled;
    private final int minutes;
    private final int seconds;

    private Duration(boolean enabled, int minutes, int seconds) {
        this.enabled = enabled;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getSeconds() {
        return seconds;
    }

    /**
     * True when the fade is on and has seconds to fade over.
     */
    public boolean hasSeconds() {
        return enabled && seconds > 0;
    }

    public boolean hasMinutes() {
        return enabled && minutes > 0;
    }

    public long getMillis() {
        return seconds * 1000L;
    }

    public long getMillisOfMinutes() {
        return minutes * 1000L;
    }

    public static class DurationBuilder {
        private boolean enabled;
        private int minutes;
        private int seconds;

        public DurationBuilder setDuration(Duration duration) {
            return setEnabled(duration.isEnabled()).setMinutes(duration.getMinutes()).setSeconds(duration.getSeconds());
        }

        public DurationBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public DurationBuilder setMinutes(int minutes) {
            this.minutes = minutes;
            return this;
        }

        public DurationBuilder setSeconds(int seconds) {
            this.seconds = seconds;
            return this;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getMinutes() {
            return minutes;
        }

        public int getSeconds() {
            return seconds;
        }

        public Duration build() {
            return new Duration(enabled, minutes, seconds);
        }
    }
}
