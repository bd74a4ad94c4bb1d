/*
 * Holds an alarm's optional ringtone and optional stream volume as an immutable value built
 * through RingtoneBuilder. The builder routes every way of setting a ringtone (source, Uri, path)
 * into setRingtonePath, which picks AppRingtone or ExternalRingtone from the path text. Volume is
 * edited through a nested StreamVolume.Builder that the builder owns for its whole life. build()
 * turns that builder into a StreamVolume, or into null when no stream type was set.
 */
package com.jalleria.alarm_me.model.alarm_settings;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.jalleria.alarm_me.model.ringtone.AppRingtone;
import com.jalleria.alarm_me.model.ringtone.ExternalRingtone;
import com.jalleria.alarm_me.model.ringtone.RingtoneSource;
import com.jalleria.alarm_me.util.Logger;

import java.io.Serializable;

public class AlarmRingtone implements Serializable {
    public static RingtoneBuilder builder() {
        return new RingtoneBuilder();
    }

    public static class RingtoneBuilder implements Serializable {
        private static final Logger log = new Logger(RingtoneBuilder.class);
        private RingtoneSource ringtone = null;
        /**
         * Created once and refilled in place by setVolume and clear, so a reference obtained from
         * getVolumeBuilder keeps pointing at this builder's live volume.
         */
        private StreamVolume.Builder volume = StreamVolume.builder();

        private RingtoneBuilder() {
        }

        @Nullable
        public RingtoneSource getRingtone() {
            return ringtone;
        }

        /**
         * Null or empty paths clear the ringtone; any other path is classified by
         * AppRingtone.isAlarmMeUri and wrapped in the matching source type.
         */
        public RingtoneBuilder setRingtonePath(@Nullable String ringtonePath) {
            log.logLine("setting new ringtone...file path: " + ringtonePath);
            if (ringtonePath != null && !ringtonePath.isEmpty()) {
                final RingtoneSource ringtone;
                if (AppRingtone.isAlarmMeUri(ringtonePath)) {
                    log.logLine("is a alarmMeRingtone");
                    ringtone = new AppRingtone(ringtonePath);
                } else {
                    log.logLine("is a genericRingtoneFile");
                    ringtone = new ExternalRingtone(ringtonePath);
                }
                this.ringtone = ringtone;
            } else {
                this.ringtone = null;
            }
            return this;
        }

        /**
         * The given object is not kept; it is rebuilt from the string form of its Uri, so its
         * class is derived again from the path.
         */
        public RingtoneBuilder setRingtone(@Nullable RingtoneSource ringtone) {
            if (ringtone == null) {
                this.ringtone = null;
            } else {
                setRingtoneUri(ringtone.getUri());
            }
            return this;
        }

        /**
         * A null source resets both the ringtone and the volume to empty.
         */
        public RingtoneBuilder copyFrom(@Nullable AlarmRingtone settings) {
            if (settings == null) {
                clear();
            } else {
                setRingtone(settings.getRingtone());
                setVolume(settings.getVolume());
            }
            return this;
        }

        public RingtoneBuilder clear() {
            setRingtone(null);
            setVolume(null);
            return this;
        }

        public RingtoneBuilder setRingtoneUri(@Nullable Uri ringtone) {
            if (ringtone == null) {
                this.ringtone = null;
            } else {
                setRingtonePath(ringtone.toString());
            }
            return this;
        }

        public StreamVolume.Builder getVolumeBuilder() {
            return volume;
        }

        public RingtoneBuilder setVolume(@Nullable StreamVolume volume) {
            if (volume == null) {
                this.volume.clear();
            } else {
                this.volume.copyFrom(volume);
            }
            return this;
        }

        /**
         * Volume comes from StreamVolume.Builder.build, which returns null while no stream type is
         * set.
         */
        public AlarmRingtone build() {
            return new AlarmRingtone(ringtone, volume.build());
        }
    }

    private final RingtoneSource ringtone;
    private final StreamVolume volume;

    private AlarmRingtone(@Nullable RingtoneSource ringtone, @Nullable StreamVolume volume) {
        this.ringtone = ringtone;
        this.volume = volume;
    }

    @Nullable
    public RingtoneSource getRingtone() {
        return ringtone;
    }

    @Nullable
    public StreamVolume getVolume() {
        return volume;
    }
}
