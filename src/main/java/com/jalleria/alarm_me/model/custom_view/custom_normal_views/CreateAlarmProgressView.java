/*
 * Shows which of three alarm-creation steps is current. Each step pairs an image's alpha with a
 * step view's square size, and one ShowHideAnimator drives both between 1 and 0 through a
 * StepAccessor. setCurrentStep shows the chosen step's animator and hides the other two.
 */
package com.jalleria.alarm_me.model.custom_view.custom_normal_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.util.DimensionUtils;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.message.ShowHideAnimator;

/**
 * A view to indicate the progress in creating an alarm
 */
public final class CreateAlarmProgressView extends BaseCustomView {

    private static final Logger logger = new Logger(CreateAlarmProgressView.class);

    /**
     * Filled in inflateLayout and used by every StepAccessor to turn an animator value into a
     * pixel size.
     */
    private int minSize;
    private int sizeRange;

    private ShowHideAnimator firstStepAnimator;
    private ShowHideAnimator secondStepAnimator;
    private ShowHideAnimator thirdStepAnimator;

    private int currentStep;

    public CreateAlarmProgressView(final Context context) {
        super(context);
    }

    public CreateAlarmProgressView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CreateAlarmProgressView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void inflateLayout(final LayoutInflater inflater) {
        inflater.inflate(R.layout.create_alarm_progress_view, this);

        final int maxSize = (int) DimensionUtils.dpToPx(getContext(), 45);
        minSize = (int) DimensionUtils.dpToPx(getContext(), 15);
        // sizeRange is the 30 dp span between the 15 dp and 45 dp sizes, in pixels.
        sizeRange = maxSize - minSize;

        firstStepAnimator = new ShowHideAnimator(new StepAccessor(findViewById(R.id.firstStepImage), findViewById(R.id.firstStep)), 1.0f, 0.0f);
        secondStepAnimator = new ShowHideAnimator(new StepAccessor(findViewById(R.id.secondStepImage), findViewById(R.id.secondStep)), 1.0f, 0.0f);
        thirdStepAnimator = new ShowHideAnimator(new StepAccessor(findViewById(R.id.thirdStepImage), findViewById(R.id.thirdStep)), 1.0f, 0.0f);

        // All three steps start at their hidden value without animation until setCurrentStep picks
        // one.
        firstStepAnimator.hideImmediately();
        secondStepAnimator.hideImmediately();
        thirdStepAnimator.hideImmediately();
    }

    /**
     * Accepts only 1, 2 or 3; any other value throws UnsupportedOperationException. Hiding the
     * other two steps lets a previously current step shrink back.
     */
    public void setCurrentStep(final int currentStep) {
        logger.logInfo("CURRENT SHOWING STEP SET: " + currentStep);
        this.currentStep = currentStep;
        switch (currentStep) {
            case 1:
                thirdStepAnimator.hide();
                secondStepAnimator.hide();
                firstStepAnimator.show();
                break;
            case 2:
                thirdStepAnimator.hide();
                secondStepAnimator.show();
                firstStepAnimator.hide();
                break;
            case 3:
                thirdStepAnimator.show();
                secondStepAnimator.hide();
                firstStepAnimator.hide();
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public int getCurrentStep() {
        return currentStep;
    }

    private final class StepAccessor implements ShowHideAnimator.ShowHideTarget {

        private final View imageView;
        private final View stepView;

        private StepAccessor(final View imageView, final View stepView) {
            this.imageView = imageView;
            this.stepView = stepView;
        }

        @Override
        public float getValue() {
            // The animator reads progress from the image alpha alone; the step size is recomputed
            // from it on each set.
            return imageView.getAlpha();
        }

        @Override
        public void setValue(final float value) {
            imageView.setAlpha(value);
            final ViewGroup.LayoutParams params = stepView.getLayoutParams();
            // Maps the value to a pixel size. 0 gives minSize and 1 gives minSize + sizeRange, so
            // with a 15 px minimum and a 30 px range, 0.5 gives 30 px. Width and height are set
            // equal.
            final int measure = (int) (sizeRange * value) + minSize;
            params.width = params.height = measure;
            stepView.setLayoutParams(params);
        }

        @Override
        public Class getLogTag() {
            return CreateAlarmProgressView.class;
        }
    }
}
