/*
 * Stores an audio stream type and a volume step on that stream, and rates the step as low, mid or
 * high against the stream's maximum as reported by AudioManager. Values are collected in a Builder
 * with nullable fields and frozen into int fields by build(). VolumeLevel maps each rating to an
 * icon resource.
 */
package com.jalleria.alarm_me.model.alarm_settings;

import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.Nullable;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.util.Logger;

import java.io.Serializable;

public class StreamVolume implements Serializable {
    /**
     * Transient, so the logger is left out of the serialized form.
     */
    private transient final Logger log = new Logger(StreamVolume.class);

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder implements Serializable {
        private final Logger log = new Logger(Builder.class);
        private Integer streamType = null;
        private Integer volume = null;

        private Builder() {
        }

        /**
         * Null settings empties both fields; otherwise both values are copied, so the builder ends
         * up matching the source.
         */
        public Builder copyFrom(@Nullable StreamVolume settings) {
            if (settings == null) {
                clear();
            } else {
                setStreamType(settings.getStreamType());
                setVolume(settings.getVolume());
            }
            return this;
        }

        public Builder clear() {
            setStreamType(null);
            setVolume(null);
            return this;
        }

        public Integer getStreamType() {
            return streamType;
        }

        public Builder setStreamType(Integer streamType) {
            this.streamType = streamType;
            return this;
        }

        public Integer getVolume() {
            return volume;
        }

        public Builder setVolume(Integer volume) {
            this.volume = volume;
            return this;
        }

        /**
         * Without a stream type there is nothing to rate, so null is returned and callers receive
         * no volume at all.
         */
        public StreamVolume build() {
            if (streamType == null) {
                return null;
            }
            return new StreamVolume(streamType, volume);
        }
    }

    private final int streamType;
    private final int volume;

    private StreamVolume(int streamType, int volume) {
        this.streamType = streamType;
        this.volume = volume;
    }

    public int getStreamType() {
        return streamType;
    }

    public int getVolume() {
        return volume;
    }

    public VolumeLevel getVolumeLevel(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Read as float so the division below is floating-point rather than integer division.
            float maxVolumeForStream = audioManager.getStreamMaxVolume(streamType);
            // fraction of the stream's maximum volume, split into thirds
            double percentage = (volume / maxVolumeForStream);

            // Example: volume 3 on a stream whose maximum is 7 gives about 0.43, past the first
            // cut-off, so MID.
            if (percentage < 0.3333333333333333) {
                return VolumeLevel.LOW;
            }
            if (percentage < 0.6666666666666666) {
                return VolumeLevel.MID;
            }
            return VolumeLevel.HIGH;
        }
        // Without an AudioManager no maximum is known; the failure is logged and null is returned
        // instead of a level.
        log.logThrowable(new IllegalStateException("Could not get volume level...no audio manager to work with!"));
        return null;
    }

    public enum VolumeLevel {
        LOW(R.drawable.volume_low_icon), MID(R.drawable.volume_medium_icon), HIGH(R.drawable.volume_high_icon);

        private final int iconRes;

        VolumeLevel(int iconRes) {
            this.iconRes = iconRes;
        }

        public int getIconRes() {
            return iconRes;
        }
    }
}
