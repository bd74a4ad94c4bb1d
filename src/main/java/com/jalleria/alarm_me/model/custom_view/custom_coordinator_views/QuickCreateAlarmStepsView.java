/*
 * Drives a three-step quick alarm creation screen: choose a location, set a radius, then review
 * the result. showStep shows the controls for one step, fills them from the shared AlarmBuilder,
 * and sets the progress indicator, title and button labels from the Step's resources. Clicks go to
 * a Listener along with the step held by the progress view, and the same listener gets radius
 * changes through the inner distance chooser. The view never advances by itself; moving on means
 * calling showStep again.
 */
package com.jalleria.alarm_me.model.custom_view.custom_coordinator_views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.AlarmSimpleSummaryView;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.CreateAlarmProgressView;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.FancyDescriptionView;

public class QuickCreateAlarmStepsView extends StyleableCoordinatorView {
    private AlarmSimpleSummaryView summaryView;
    private CreateAlarmProgressView progressView;
    private View stepButtons;
    private TextView stepLabel;
    private TextView leftButton;
    private TextView rightButton;
    private DistanceChooserView distanceChooser;
    private FancyDescriptionView locationText;

    private Listener listener;

    public QuickCreateAlarmStepsView(Context context) {
        super(context);
    }

    public QuickCreateAlarmStepsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickCreateAlarmStepsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void inflateLayout(LayoutInflater layoutInflater) {
        layoutInflater.inflate(R.layout.quick_create_alarm_steps_view, this);

        progressView = (CreateAlarmProgressView) findViewById(R.id.createAlarmProgressView);
        distanceChooser = (DistanceChooserView) findViewById(R.id.distanceChooserView);
        summaryView = (AlarmSimpleSummaryView) findViewById(R.id.alarmSimpleSummaryView);
        // Group shown only on step THREE, alongside the summary.
        stepButtons = findViewById(R.id.thirdStepButtons);
        final View saveButton = findViewById(R.id.save);
        final View editButton = findViewById(R.id.edit);
        stepLabel = (TextView) findViewById(R.id.stepText);
        leftButton = (TextView) findViewById(R.id.leftButton);
        rightButton = (TextView) findViewById(R.id.rightButton);
        locationText = (FancyDescriptionView) findViewById(R.id.locationSelected);

        // One handler for all four buttons; it tells them apart by view id.
        final ClickHandler clickHandler = new ClickHandler();
        saveButton.setOnClickListener(clickHandler);
        editButton.setOnClickListener(clickHandler);
        leftButton.setOnClickListener(clickHandler);
        rightButton.setOnClickListener(clickHandler);
    }

    /**
     * One-based, as set by showStep: ONE is 1 and THREE is 3.
     */
    public int getCurrentStep() {
        return progressView.getCurrentStep();
    }

    /**
     * Passed on to the distance chooser as well, so radius edits reach the same listener; null
     * detaches both.
     */
    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
        distanceChooser.setListener(listener);
    }

    /**
     * Each branch sets the visibility of all four content areas, so any step can be shown after
     * any other.
     */
    public void showStep(Step step, Alarm.AlarmBuilder alarmBuilder) {
        // The progress view counts from 1 while ordinals count from 0; for example TWO has ordinal
        // 1 and shows as step 2.
        progressView.setCurrentStep(step.ordinal() + 1);
        stepLabel.setText(step.titleRes);
        rightButton.setText(step.actionRes);
        leftButton.setText(step.secondaryRes);

        switch (step) {
            case ONE:
                // A location without a coordinate counts as none chosen; the action then stays
                // as the step's search label.
                if (alarmBuilder.getLocationBuilder() == null || alarmBuilder.getLocationBuilder().getCoordinate() == null) {
                    locationText.setText(getContext().getString(R.string.no_location_selected));
                } else {
                    locationText.setText(alarmBuilder.getLocationBuilder().build().toString());
                    rightButton.setText(R.string.next);
                }
                locationText.setVisibility(View.VISIBLE);
                distanceChooser.setVisibility(View.GONE);
                stepButtons.setVisibility(View.GONE);
                summaryView.setVisibility(View.GONE);
                break;
            case TWO:
                locationText.setVisibility(View.GONE);
                distanceChooser.setVisibility(View.VISIBLE);
                // The chooser selects the radius builder's unit and places its value within that
                // unit's range.
                distanceChooser.setDistanceItem(alarmBuilder.getRadiusBuilder());

                stepButtons.setVisibility(View.GONE);
                summaryView.setVisibility(View.GONE);
                break;
            case THREE:
                locationText.setVisibility(View.GONE);
                distanceChooser.setVisibility(View.GONE);
                stepButtons.setVisibility(View.VISIBLE);
                summaryView.setVisibility(View.VISIBLE);
                // Builds the alarm from the builder at the moment the step is shown; later builder
                // edits are not reflected until showStep runs again.
                summaryView.setAlarm(alarmBuilder.build(), true);
                break;
        }
    }

    /**
     * Extends the chooser listener so one object handles distance changes and the step buttons.
     */
    public interface Listener extends DistanceChooserView.Listener {

        void onSave();

        void onEdit();

        void onLeft(int currentStep);

        void onRight(int currentStep);
    }

    /**
     * Each step carries its title, primary (right) button and secondary (left) button labels.
     */
    public enum Step {
        ONE(R.string.select_a_location, R.string.search, R.string.cancel_normal),
        TWO(R.string.set_a_radius, R.string.next, R.string.back_normal),
        THREE(R.string.final_step, R.string.start, R.string.back_normal);

        final int titleRes;
        final int actionRes;
        final int secondaryRes;

        Step(int titleRes, int actionRes, int secondaryRes) {
            this.titleRes = titleRes;
            this.actionRes = actionRes;
            this.secondaryRes = secondaryRes;
        }

        /**
         * Inverse of the ordinal + 1 mapping in showStep; any value outside 1 to 3 throws.
         */
        public static Step fromStep(int step) {
            switch (step) {
                case 1:
                    return ONE;
                case 2:
                    return TWO;
                case 3:
                    return THREE;
            }
            throw new UnsupportedOperationException("step not supported");
        }
    }

    private final class ClickHandler implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Clicks that arrive before a listener is set are dropped.
            if (listener == null) {
                return;
            }
            final int id = v.getId();
            switch (id) {
                case R.id.leftButton:
                    // Passes the one-based step so the listener can tell which step's button was
                    // pressed.
                    listener.onLeft(progressView.getCurrentStep());
                    break;
                case R.id.rightButton:
                    listener.onRight(progressView.getCurrentStep());
                    break;
                case R.id.save:
                    listener.onSave();
                    break;
                case R.id.edit:
                    listener.onEdit();
                    break;
            }
        }
    }
}
