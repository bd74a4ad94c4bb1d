/*
 * A seek bar for choosing a timeout in whole steps of seconds, where progress p maps to (p + 1) *
 * stepSize, so the smallest choice is one step. setRange sets the labels, the step size and the
 * bar's maximum. setTimeout places the thumb for a seconds value, and getTimeoutSelected reads the
 * value back through the same mapping. The minutes-and-seconds text is refreshed on user drags and
 * by setTimeout, not on other programmatic changes. AlertTimeouts is an immutable set of three
 * second-based timeouts that only AlertTimeoutsBuilder creates, exposed as plain ints or as
 * Duration2 values.
 */
package com.jalleria.alarm_me.model.custom_view.custom_normal_views.slidebars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.Duration2;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.BaseCustomView;
import com.jalleria.alarm_me.util.Brackets;
import com.jalleria.alarm_me.util.Logger;

public class TimeRangeSelectorView extends BaseCustomView {
    private static final Logger LOG = new Logger(TimeRangeSelectorView.class);

    /**
     * Stays 1 until setRange succeeds, so before then progress p reads as p + 1 seconds.
     */
    private int stepSize = 1;
    private TextView minValueText;
    private TextView selectedValueText;
    private TextView maxValueText;
    private SeekBar timeSeekBar;

    /**
     * Localized unit suffixes, read once after inflation and used by setSelectedValueText.
     */
    private String minUnit;
    private String secUnit;

    public TimeRangeSelectorView(Context context) {
        super(context);
    }

    public TimeRangeSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeRangeSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void inflateLayout(LayoutInflater layoutInflater) {
        layoutInflater.inflate(R.layout.timer_selector_layout, this, true);
        minValueText = (TextView) findViewById(R.id.minValueText);
        selectedValueText = (TextView) findViewById(R.id.selectedValueText);
        maxValueText = (TextView) findViewById(R.id.maxValueText);
        timeSeekBar = (SeekBar) findViewById(R.id.timeSelectorBar);
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic changes are skipped here; setTimeout writes the text itself.
                if (!fromUser) {
                    return;
                }
                setSelectedValueText(progressToSeconds(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        minUnit = Duration2.TimeUnit.MIN.localize(getContext());
        secUnit = Duration2.TimeUnit.SEC.localize(getContext());
    }

    /**
     * With max 300 and step 30 the bar gets max 9, and progress 0..9 maps to 30..300 seconds. If
     * max is not a multiple of the step, the error is logged and the previous range stays. A
     * stepSize of 0 throws ArithmeticException at the modulo.
     */
    public void setRange(String min, int max, String maxText, int stepSize) {
        if (max % stepSize != 0) {
            RuntimeException e = new IllegalStateException(
                    "Intervals step " + Brackets.wrapSquareBrackets(stepSize + "")
                            + " does not divide properly with maxValue: "
                            + Brackets.wrapSquareBrackets(max + ""));
            LOG.logThrowable(e);
            return;
        }
        minValueText.setText(min);
        maxValueText.setText(maxText);
        this.stepSize = stepSize;
        timeSeekBar.setMax(max / stepSize - 1);
    }

    public int getTimeoutSelected() {
        return progressToSeconds(timeSeekBar.getProgress());
    }

    /**
     * Splits seconds into minutes and seconds. For 125 the float is 2.0833, its integer part gives
     * 2 minutes and 125 % 60 gives 5, so the text reads 02 then the minute unit, then 05 then the
     * second unit. Despite its name, totalSeconds holds the whole minutes.
     */
    private void setSelectedValueText(final int value) {
        float splitForMin = value * 1f / 60f;
        int totalSeconds = Integer.parseInt((splitForMin + "").split("\\.")[0]);
        int rest = value % 60;
        String totalString = String.format("%02d" + minUnit + " %02d" + secUnit, totalSeconds, rest);
        selectedValueText.setText(totalString);
    }

    // progress = 0  => 1 * step;
    // progress = 1  => 2 * step;
    private int progressToSeconds(int progress) {
        return (progress + 1) * stepSize;
    }

    /**
     * A null or 0 value falls back to 30 seconds. The progress is the inverse of
     * progressToSeconds, so 90 with step 30 gives progress 2, which maps back to 90.
     */
    public void setTimeout(Integer item) {
        if (item == null || item == 0) {
            item = 30;
        }
        int progress = item / stepSize - 1;
        timeSeekBar.setProgress(progress);
        setSelectedValueText(item);
    }

    /**
     * Any timeout not set is built as 0.
     */
    public static class AlertTimeoutsBuilder {
        private int locationTimeout;
        private int scheduledTimeout;
        private int gpsLostTimeout;

        public AlertTimeoutsBuilder setLocationTimeout(int locationTimeout) {
            this.locationTimeout = locationTimeout;
            return this;
        }

        public AlertTimeoutsBuilder setScheduledTimeout(int scheduledTimeout) {
            this.scheduledTimeout = scheduledTimeout;
            return this;
        }

        public AlertTimeoutsBuilder setGpsLostTimeout(int gpsLostTimeout) {
            this.gpsLostTimeout = gpsLostTimeout;
            return this;
        }

        public AlertTimeouts build() {
            return new AlertTimeouts(locationTimeout, scheduledTimeout, gpsLostTimeout);
        }
    }

    /**
     * The private constructor means instances come only from AlertTimeoutsBuilder, and the fields
     * never change after it.
     */
    public static class AlertTimeouts {
        private final int locationTimeout;
        private final int scheduledTimeout;
        private final int gpsLostTimeout;

        private AlertTimeouts(int locationTimeout, int scheduledTimeout, int gpsLostTimeout) {
            this.locationTimeout = locationTimeout;
            this.scheduledTimeout = scheduledTimeout;
            this.gpsLostTimeout = gpsLostTimeout;
        }

        public int getLocationTimeout() {
            return locationTimeout;
        }

        public int getScheduledTimeout() {
            return scheduledTimeout;
        }

        /**
         * Each Duration2 getter wraps the stored int as that many seconds.
         */
        public Duration2 getLocationTimeoutDuration() {
            return new Duration2((long) locationTimeout, Duration2.TimeUnit.SEC);
        }

        public Duration2 getScheduledTimeoutDuration() {
            return new Duration2((long) scheduledTimeout, Duration2.TimeUnit.SEC);
        }

        public Duration2 getGpsLostTimeoutDuration() {
            return new Duration2((long) gpsLostTimeout, Duration2.TimeUnit.SEC);
        }

        public int getGpsLostTimeout() {
            return gpsLostTimeout;
        }
    }
}
