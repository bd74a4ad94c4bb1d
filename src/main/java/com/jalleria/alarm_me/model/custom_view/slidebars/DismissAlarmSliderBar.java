/*
 * A swipe-to-confirm bar that works in one of two modes: right swipe only, or swipe left or right.
 * Releasing the slider past a threshold hides the labels, fades in a check mark and then runs the
 * action for that side. Callers set the mode with setDualOptions or setSwipeOption, passing
 * SlideOption values. One of the two must be called before the user releases the slider, because
 * the release handler throws while the mode is unset. A release short of a threshold animates the
 * thumb back to its resting position.
 */
package com.jalleria.alarm_me.model.custom_view.slidebars;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.d.a.i;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalleria.alarm_me.R;

public class DismissAlarmSliderBar  extends LinearLayout {

    private Runnable leftAction;
    private Runnable rightAction;
    private TextView rightText;
    private TextView leftText;
    private SlideOnlySeekBar slider;
    private View leftColumn;
    private View rightColumn;
    private View swipeHeader;
    private View checkMarkIndicator;

    /**
     * Null until setDualOptions or setSwipeOption runs; it decides which thresholds the release
     * handler applies.
     */
    private SlideType type;

    /**
     * Fluent holder pairing a label with the action for one side; its getters are private, so only
     * the enclosing bar reads them.
     */
    public static class SlideOption {
        private Runnable action;
        private String text;

        public SlideOption withAction(Runnable task) {
            this.action = task;
            return this;
        }

        public SlideOption withText(String text) {
            this.text = text;
            return this;
        }

        private Runnable getAction() {
            return action;
        }

        private String getText() {
            return text;
        }
    }

    /**
     * Animates the thumb from its current progress to the target over 150 ms, decelerating, so a
     * short swipe visibly springs back.
     */
    private void animateProgress(int to) {
        final ObjectAnimator animation = ObjectAnimator.ofInt(slider,
                "progress", slider.getProgress(), to);

        animation.setDuration(150);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
        slider.clearAnimation();
    }

    private static enum SlideType {
        SINGLE, //swipe right only
        DUAL //swipe left or right
    }

    public DismissAlarmSliderBar(Context context) {
        this(context, null);
    }
    public DismissAlarmSliderBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so the child views are inflated and looked up before
     * any setter can run.
     */
    public DismissAlarmSliderBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews(context);
    }

    private void setupViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dissmiss_slidable_bar, this, true);
        checkMarkIndicator = findViewById(R.id.checkMarkGoodIndicator);
        leftColumn = findViewById(R.id.leftTextColumn);
        rightColumn = findViewById(R.id.rightTextColumn);
        swipeHeader = findViewById(R.id.swipeTextHeader);
        rightText = (TextView) findViewById(R.id.rightText);
        leftText = (TextView) findViewById(R.id.leftText);
        slider = (SlideOnlySeekBar) findViewById(R.id.swipableBar);

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // Reached only if the user releases the slider before either setter has configured
                // the mode.
                if (type == null) throw new RuntimeException("null type");
                switch (type) {
                    case DUAL:
                        // With progress 10 the left action runs, with 90 the right action runs,
                        // and with 40 the thumb animates back to the centre at 50.
                        if (seekBar.getProgress() <= 15) {
                            fadeOutThen(leftAction);
                        } else if (seekBar.getProgress() >= 85) {
                            fadeOutThen(rightAction);
                        } else {
                            animateProgress(50);
                        }
                        break;
                    case SINGLE:
                        // Single mode has no left outcome, so any release under 85 sends the thumb
                        // back to 0.
                        if (seekBar.getProgress() >= 85) {
                            fadeOutThen(rightAction);
                        } else {
                            animateProgress(0);
                        }
                        break;
                    default:
                        throw new UnsupportedOperationException("Need to handle type: " + type.toString());
                }
            }
        });
    }

    // Hides the slider and its labels, fades in the check mark, then runs the action.
    private void fadeOutThen(final Runnable action) {
        // INVISIBLE keeps the slider's space in the layout, while GONE collapses the text columns
        // and the header.
        slider.setVisibility(INVISIBLE);
        leftColumn.setVisibility(GONE);
        rightColumn.setVisibility(GONE);
        swipeHeader.setVisibility(GONE);
        checkMarkIndicator.setVisibility(VISIBLE);
        Animation fadeOut = new AlphaAnimation(0, 1);
        fadeOut.setDuration(800);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The action runs only when the 800 ms alpha animation from 0 to 1 finishes, so
                // the check mark is fully shown first.
                action.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        checkMarkIndicator.startAnimation(fadeOut);
    }

    /**
     * Also restores the view after an earlier completion: columns and slider are shown again and
     * the check mark hidden. The two-way thumb goes in, and progress is centred at 50, between the
     * 15 and 85 thresholds.
     */
    public void setDualOptions(SlideOption leftOption, SlideOption rightOption) {
        type = SlideType.DUAL;
        this.leftAction = leftOption.getAction();
        this.rightAction =rightOption.getAction();
        rightText.setText(rightOption.getText());
        leftText.setText(leftOption.getText());
        leftColumn.setVisibility(VISIBLE);
        rightColumn.setVisibility(VISIBLE);
        checkMarkIndicator.setVisibility(GONE);
        slider.setVisibility(VISIBLE);
        slider.setThumb(i.a(getResources(), R.drawable.ic_swip_both_slider_final, null));
        swipeHeader.setVisibility(VISIBLE);
        slider.setProgress(50);
    }

    /**
     * Hides the left column and starts the thumb at 0, so only a release at 85 or more completes.
     * leftAction keeps any earlier value but cannot be reached in this mode.
     */
    public void setSwipeOption(SlideOption rightOption) {
        type = SlideType.SINGLE;
        this.rightAction = rightOption.getAction();
        rightText.setText(rightOption.getText());
        leftColumn.setVisibility(GONE);
        rightColumn.setVisibility(VISIBLE);
        swipeHeader.setVisibility(VISIBLE);
        checkMarkIndicator.setVisibility(GONE);
        slider.setVisibility(VISIBLE);
        slider.setThumb(i.a(getResources(), R.drawable.ic_swip_right_slider_final, null));
        slider.setProgress(0);

    }
}
