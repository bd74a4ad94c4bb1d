/*
 * Holds immutable fade settings that can only be made through MediaFadeBuilder, since the
 * constructor is private. The has checks combine the on switch with a positive duration. A fade of
 * 0 seconds, or any fade with the switch off, therefore means no fade, even though the stored
 * seconds remain. Durations are kept in seconds and turned into milliseconds on request.
 */
package com.jalleria.alarm_me.model;

/**
 * The media fade setting: whether it is on, the ringtone's fade-in and the fade of the user's own
 * audio, both in seconds.
 */
public class MediaFade {
    private final boolean enabled;
    private final int ringtoneFadeSeconds;
    private final int externalFadeSeconds;

    private MediaFade(boolean enabled, int ringtoneFadeSeconds, int externalFadeSeconds) {
        this.enabled = enabled;
        this.ringtoneFadeSeconds = ringtoneFadeSeconds;
        this.externalFadeSeconds = externalFadeSeconds;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getRingtoneFadeSeconds() {
        return ringtoneFadeSeconds;
    }

    public int getExternalFadeSeconds() {
        return externalFadeSeconds;
    }

    /**
     * True when the fade is on and the user's own audio has seconds to fade over.
     */
    public boolean hasExternalFade() {
        return enabled && externalFadeSeconds > 0;
    }

    public boolean hasRingtoneFade() {
        // Applies the same rule to the ringtone: a duration of zero or less counts as no fade.
        return enabled && ringtoneFadeSeconds > 0;
    }

    public long getExternalFadeMillis() {
        // The long literal makes the multiplication run in long, so large second counts cannot
        // overflow int; for example, 5 s gives 5000 ms.
        return externalFadeSeconds * 1000L;
    }

    public long getRingtoneFadeMillis() {
        return ringtoneFadeSeconds * 1000L;
    }

    /**
     * The fields start as false and 0, so an untouched builder yields a disabled fade.
     */
    public static class MediaFadeBuilder {
        private boolean enabled;
        private int ringtoneFadeSeconds;
        private int externalFadeSeconds;

        /**
         * Copies all three fields, so the builder can be edited and rebuilt without touching the
         * original object.
         */
        public MediaFadeBuilder copyFrom(MediaFade mediaFade) {
            return setEnabled(mediaFade.isEnabled()).setRingtoneFadeSeconds(mediaFade.getRingtoneFadeSeconds()).setExternalFadeSeconds(mediaFade.getExternalFadeSeconds());
        }

        public MediaFadeBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public MediaFadeBuilder setRingtoneFadeSeconds(int ringtoneFadeSeconds) {
            this.ringtoneFadeSeconds = ringtoneFadeSeconds;
            return this;
        }

        public MediaFadeBuilder setExternalFadeSeconds(int externalFadeSeconds) {
            this.externalFadeSeconds = externalFadeSeconds;
            return this;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getRingtoneFadeSeconds() {
            return ringtoneFadeSeconds;
        }

        public int getExternalFadeSeconds() {
            return externalFadeSeconds;
        }

        public MediaFade build() {
            return new MediaFade(enabled, ringtoneFadeSeconds, externalFadeSeconds);
        }
    }
}
