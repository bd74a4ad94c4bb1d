/*
 * Lets the user pick a time in seconds on a seek bar whose positions are whole multiples of a step
 * size, showing the choice as minutes and seconds with unit labels. setRange sets the end labels,
 * the step and the slider maximum. setSelectedValue moves the slider and updates the text.
 * getTimeoutSelected maps the current position back to seconds. progressToValue is the shared
 * mapping between slider position and seconds. TimeRange and its builder carry min, default and
 * max seconds for callers.
 */
package com.jalleria.alarm_me.model.custom_view.slidebars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.util.LogSanitizer;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.model.Duration;
import com.jalleria.alarm_me.model.Duration.DurationUnit;
import com.jalleria.alarm_me.model.custom_view.InflatingCustomView;

public class TimeRangeSelectorView extends InflatingCustomView {

    private static final Logger LOG = new Logger(TimeRangeSelectorView.class);

    private TextView minValueText;
    private TextView selectedValueText;
    private TextView maxValueText;

    private SeekBar slider;

    /**
     * Seconds per slider position; it stays 1 until a successful setRange call.
     */
    private int stepSize = 1;

    private String unitMinute;
    private String unitSecond;

    public TimeRangeSelectorView(Context context) {
        super(context);
    }

    public TimeRangeSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeRangeSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Position 0 maps to one step, not zero: with stepSize 5, progress 0 is 5 s and progress 11 is
     * 60 s.
     */
    private int progressToValue(int progress) {
        return (progress + 1) * stepSize;
    }

    private void setSelectedValueText(int value) {
        // Minutes come from the integer part of the text form of value/60. For 95 that text is
        // 1.5833334, giving 1 minute, and 95 % 60 gives 35 seconds, so both print as zero-padded
        // pairs followed by the unit labels.
        Float rawDecimal = ((float) value)/60;
        Integer minutes = Integer.parseInt(rawDecimal.toString().split("\\.")[0]);
        Integer seconds = value % 60;
        String timerText = String.format("%02d" + unitMinute + " %02d" + unitSecond, minutes, seconds);
        selectedValueText.setText(timerText);
    }

    @Override
    protected void inflateLayout(LayoutInflater inflater) {
        inflater.inflate(R.layout.timer_selector_layout, this, true);

        minValueText =  (TextView) findViewById(R.id.minValueText);
        selectedValueText = (TextView) findViewById(R.id.selectedValueText);
        maxValueText =  (TextView) findViewById(R.id.maxValueText);
        slider =  (SeekBar) findViewById(R.id.timeSelectorBar);

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the text here, since setSelectedValue writes the text
                // itself.
                if (!fromUser) return;
                setSelectedValueText(progressToValue(progress));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // The unit labels are set only here, after inflation, and setSelectedValueText relies on
        // them.
        this.unitMinute = DurationUnit.MIN.getLabel(getContext());
        this.unitSecond = DurationUnit.SEC.getLabel(getContext());
    }

    public void setSelectedValue(Integer progressValue) {
        // Null or 0 falls back to 30 seconds.
        if (progressValue == null || progressValue == 0) {
            progressValue = 30;
        }
        // Inverse of progressToValue: with stepSize 5, 30 s gives progress 5.
        int progress = (int) ((progressValue/stepSize) -1);
        slider.setProgress(progress);
        setSelectedValueText(progressValue);
    }

    public void setRange(String minValueText, int maxValue, String maxValueText, int stepSize) {
        // If the step does not divide the maximum, the error is logged and the call returns early.
        // The earlier labels, step and maximum stay in place.
        if (maxValue % stepSize != 0) {
            LOG.logError((Throwable) new IllegalStateException("Intervals step "
                    +  LogSanitizer.sanitize(stepSize + "") + " does not divide properly with maxValue: "
                    + LogSanitizer.sanitize(maxValue + "")));
            return;
        }
        this.minValueText.setText(minValueText);
        this.maxValueText.setText(maxValueText);
        this.stepSize = stepSize;
        // The top position maps back to maxValue: with maxValue 300 and stepSize 5 the max is 59,
        // and progressToValue(59) is 300.
        this.slider.setMax((maxValue/stepSize) -1);
    }

    public int getTimeoutSelected() {
        return progressToValue(slider.getProgress());
    }

    /**
     * Immutable bounds in seconds; the constructor is private, so these are built only through
     * TimeRangeBuilder, whose unset fields stay 0.
     */
    public static class TimeRange {
        private final int minSeconds, defaultSeconds, maxSeconds;

        private TimeRange(int minSeconds, int defaultSeconds, int maxSeconds) {
            this.minSeconds = minSeconds;
            this.defaultSeconds = defaultSeconds;
            this.maxSeconds = maxSeconds;
        }
        public int getMinSeconds() {
            return minSeconds;
        }
        public int getDefaultSeconds() {
            return defaultSeconds;
        }
        public Duration getMinDuration () {
            return new Duration((long) minSeconds, DurationUnit.SEC);
        }
        public Duration getDefaultDuration () {
            return new Duration((long) defaultSeconds, DurationUnit.SEC);
        }
        public Duration getMaxDuration () {
            return new Duration((long) maxSeconds, DurationUnit.SEC);
        }

        public int getMaxSeconds() {
            return maxSeconds;
        }
    }

    public static class TimeRangeBuilder {
        private int minSeconds, defaultSeconds, maxSeconds;
        public TimeRange build() {
            return new TimeRange(minSeconds, defaultSeconds, maxSeconds);
        }

        public TimeRangeBuilder setMinSeconds(int minSeconds) {
            this.minSeconds = minSeconds;
            return this;
        }

        public TimeRangeBuilder setDefaultSeconds(int defaultSeconds) {
            this.defaultSeconds = defaultSeconds;
            return this;
        }

        public TimeRangeBuilder setMaxSeconds(int maxSeconds) {
            this.maxSeconds = maxSeconds;
            return this;
        }
    }
}
