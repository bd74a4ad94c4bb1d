/*
 * A view for choosing a whole-number distance in one of five units through a unit picker, a seek
 * bar and step buttons. Each unit has an inclusive min–max Range, and the seek bar's progress
 * holds only the offset from the selected range's minimum, so the shown distance is progress plus
 * min. Picker value, ranges index and unitLabels index all refer to the same unit. Progress
 * changes refresh the text and button visibility, and finished user edits are reported to the
 * Listener as a Distance.
 */
package com.jalleria.alarm_me.model.custom_view.custom_coordinator_views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.Distance;
import com.jalleria.alarm_me.model.enums.DistanceUnit;
import com.jalleria.alarm_me.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class DistanceChooserView extends StyleableCoordinatorView {
    private static final Logger log = new Logger(DistanceChooserView.class);
    private View decrementButton;
    private View incrementButton;
    private TextView minText;
    private TextView maxText;
    private TextView distanceText;
    private AppCompatSeekBar seekBar;
    private NumberPicker unitsPicker;
    private List<Range<DistanceUnit>> ranges;
    private String[] unitLabels;
    private Listener listener;

    public DistanceChooserView(Context context) {
        super(context);
    }

    public DistanceChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DistanceChooserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface Listener {
        void onDistanceChanged(Distance distance);
    }

    @Override
    protected void inflateLayout(LayoutInflater layoutInflater) {
        layoutInflater.inflate(R.layout.distance_chooser_view, this);

        // One handler serves both step buttons, dispatching by view id; a press at the range edge
        // does nothing.
        final View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int id = v.getId();
                switch (id) {
                    case R.id.decrementButton: {
                        if (!canDecrement()) {
                            return;
                        }
                        // setProgress fires onProgressChanged, which refreshes the text and
                        // buttons; the listener is notified here because onStopTrackingTouch only
                        // runs for touch drags.
                        seekBar.setProgress(seekBar.getProgress() - 1);
                        notifyListener();
                    }
                    break;
                    case R.id.incrementButton:
                        if (!canIncrement()) {
                            return;
                        }
                        seekBar.setProgress(seekBar.getProgress() + 1);
                        notifyListener();
                        break;
                    default:
                        throw new UnsupportedOperationException("Cannot handle new resClick button!");
                }
            }
        };
        // Must run before the picker setup below, which reads unitLabels, and before selectUnit,
        // which reads ranges.
        loadUnits(getContext());

        unitsPicker = (NumberPicker) findViewById(R.id.unitsPicker);
        decrementButton = findViewById(R.id.decrementButton);
        decrementButton.setOnClickListener(buttonListener);

        incrementButton = findViewById(R.id.incrementButton);
        incrementButton.setOnClickListener(buttonListener);

        minText = (TextView) findViewById(R.id.minIndicator);
        maxText = (TextView) findViewById(R.id.maxIndicator);

        seekBar = (AppCompatSeekBar) findViewById(R.id.distanceSeekBar);
        distanceText = (TextView) findViewById(R.id.distanceNumberValue);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for both drags and programmatic setProgress calls, keeping the number and
                // button visibility in step with the progress.
                updateIndicators();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reports only once a drag ends, not on every intermediate progress step.
                notifyListener();
            }
        });

        // unit picker
        unitsPicker.setDisplayedValues(unitLabels);
        unitsPicker.setMinValue(0);
        unitsPicker.setMaxValue(unitLabels.length - 1);
        // Starts on the KM range; its seek bar span is 200 minus 1, so 199 steps.
        selectUnit(0);

        unitsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Only the seek bar span and labels change; progress is kept as an offset, so 5 KM
                // (progress 4) switched to M reports 204 M.
                selectUnit(newVal);
                notifyListener();
            }
        });
    }

    private void notifyListener() {
        if (listener == null) {
            return;
        }
        listener.onDistanceChanged(getDistanceUnitsItem());
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /**
     * Combines the picker's current range with the seek bar offset; for example the M range with
     * progress 150 yields 350 M.
     */
    public Distance getDistanceUnitsItem() {
        Range<DistanceUnit> range = ranges.get(unitsPicker.getValue());
        return Distance.newBuilder().setValue(currentDistance(range)).setUnit(range.getUnit()).build();
    }

    /**
     * Max is inclusive: incrementing stops once the current distance equals the range max, and
     * decrementing likewise at min.
     */
    private boolean canIncrement() {
        final Range<DistanceUnit> range = ranges.get(unitsPicker.getValue());
        return currentDistance(range) < range.getMax();
    }

    private boolean canDecrement() {
        final Range<DistanceUnit> range = ranges.get(unitsPicker.getValue());
        return currentDistance(range) > range.getMin();
    }

    /**
     * Fixed ranges per unit, in picker order; labels are resolved from each unit with the context.
     */
    private void loadUnits(Context context) {
        ranges = new ArrayList<>();
        ranges.add(new Range<>(DistanceUnit.KM, 1, 200));
        ranges.add(new Range<>(DistanceUnit.M, 200, 1000));
        ranges.add(new Range<>(DistanceUnit.MI, 1, 200));
        ranges.add(new Range<>(DistanceUnit.YD, 200, 2000));
        ranges.add(new Range<>(DistanceUnit.FT, 300, 3300));

        unitLabels = new String[ranges.size()];
        for (int valueIndex = 0; valueIndex < ranges.size(); valueIndex++) {
            final Range<DistanceUnit> unit = ranges.get(valueIndex);
            unitLabels[valueIndex] = unit.getUnit().getLabel(context);
        }
    }

    /**
     * At a range edge the button becomes INVISIBLE, which keeps its space in the layout while
     * hiding it.
     */
    private void updateIndicators() {
        distanceText.setText(currentDistance(ranges.get(unitsPicker.getValue())) + "");

        incrementButton.setVisibility(canIncrement() ? VISIBLE : INVISIBLE);
        decrementButton.setVisibility(canDecrement() ? VISIBLE : INVISIBLE);
    }

    /**
     * Maps seek bar progress 0..max-min onto min..max in the range's unit.
     */
    private int currentDistance(Range<DistanceUnit> range) {
        return seekBar.getProgress() + range.getMin();
    }

    private void selectUnit(int valueIndex) {
        final Range<DistanceUnit> unit = ranges.get(valueIndex);
        log.logLine("Handle using index: " + valueIndex + " (" + unit.getUnit().name() + ")");

        final int min = unit.getMin();
        final int max = unit.getMax();
        // The seek bar starts at 0, so its max is the span; for example M 200..1000 gives 800.
        seekBar.setMax(max - min);

        final String selectedDistanceUnit = unit.getUnit().getLabel(getContext());
        minText.setText(min + selectedDistanceUnit);
        maxText.setText(max + selectedDistanceUnit);
    }

    /**
     * Selects the range for the builder's unit, then places the seek bar at value minus min;
     * values of 0 or less go to progress 0, the range minimum. For example KM 5 gives progress 4.
     */
    public void setDistanceItem(Distance.DistanceBuilder distance) {
        final Range<DistanceUnit> unit = findRange(distance.getUnit());
        final int index = ranges.indexOf(unit);
        selectUnit(index);
        unitsPicker.setValue(index);

        int value = distance.getValue().intValue();
        seekBar.setProgress(value <= 0 ? 0 : value - unit.getMin());
        updateIndicators();
    }

    @Nullable
    private Range<DistanceUnit> findRange(DistanceUnit units) {
        for (Range<DistanceUnit> range : ranges) {
            if (range.getUnit() == units) {
                return range;
            }

        }
        return null;
    }

    /**
     * A unit with inclusive whole-number min and max bounds; generic only in the unit type.
     */
    private static class Range<T> {
        private final T unit;
        private final int min;
        private final int max;

        Range(T unit, int min, int max) {
            this.unit = unit;
            this.min = min;
            this.max = max;
        }

        public T getUnit() {
            return unit;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }
}
