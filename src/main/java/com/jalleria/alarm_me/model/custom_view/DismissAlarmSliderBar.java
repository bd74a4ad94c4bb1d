/*
 * Provides a swipe-to-confirm control built from a seek bar, used to act on an alarm by dragging.
 * A setter must be called before the user lets go of the bar. setSwipeOption sets up a single
 * right swipe that starts at 0, and setDualSwipeOptions sets up left or right swipes that start at
 * 50. When the user releases the thumb, the final progress either triggers an action or animates
 * the thumb back to its start. A triggered action first hides the controls and fades in a check
 * mark, and the action's Runnable runs only when that fade ends.
 */
package com.jalleria.alarm_me.model.custom_view;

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

public class DismissAlarmSliderBar extends LinearLayout {
    private SlideOnlySeekBar swipeBar;
    private View swipeHeader;
    private View leftColumn;
    private View rightColumn;
    private View checkMarkIndicator;
    private TextView rightText;
    private TextView leftText;

    private SliderType sliderType;

    /**
     * leftAction is set only in dual mode, while rightAction is set by both setters.
     */
    private Runnable leftAction;
    private Runnable rightAction;

    public DismissAlarmSliderBar(Context context) {
        this(context, null);
    }

    public DismissAlarmSliderBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so the layout is always inflated however the view is
     * created.
     */
    public DismissAlarmSliderBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing attachToRoot=true adds the inflated views as children of this layout, so the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.dissmiss_slidable_bar, this, true);
        checkMarkIndicator = findViewById(R.id.checkMarkGoodIndicator);
        leftColumn = findViewById(R.id.leftTextColumn);
        rightColumn = findViewById(R.id.rightTextColumn);
        swipeHeader = findViewById(R.id.swipeTextHeader);
        rightText = ((TextView) findViewById(R.id.rightText));
        leftText = ((TextView) findViewById(R.id.leftText));
        swipeBar = (SlideOnlySeekBar) findViewById(R.id.swipableBar);

        swipeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // the action is dispatched in `onStopTrackingTouch`
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // sliderType stays null until one of the setters is called, so releasing the bar
                // before then throws.
                if (sliderType == null) {
                    throw new RuntimeException("null type");
                }

                switch (sliderType) {
                    case SINGLE:
                        // Single mode succeeds only near the right end. For example, releasing at
                        // 90 runs rightAction, while releasing at 60 slides the thumb back to 0.
                        if (seekBar.getProgress() >= 85) {
                            showConfirmationThen(rightAction);
                        } else {
                            animateProgressTo(0);
                        }
                        break;
                    case DUAL:
                        // Dual mode starts in the centre. For example, releasing at 10 runs
                        // leftAction, 92 runs rightAction, and 40 slides the thumb back to 50.
                        if (seekBar.getProgress() <= 15) {
                            showConfirmationThen(leftAction);
                        } else if (seekBar.getProgress() >= 85) {
                            showConfirmationThen(rightAction);
                        } else {
                            animateProgressTo(50);
                        }
                        break;
                    default:
                        // Both current constants have a case, so this branch catches any
                        // SliderType added later without its own case.
                        throw new UnsupportedOperationException("Need to handle type: " + sliderType.toString());
                }
            }
        });
    }

    /**
     * ObjectAnimator drives the bar's "progress" property through setProgress, moving from the
     * current value to the target over 150ms and slowing down towards the end.
     */
    private void animateProgressTo(int progress) {
        ObjectAnimator progressTo0 = ObjectAnimator.ofInt(swipeBar, "progress", swipeBar.getProgress(), progress);
        progressTo0.setDuration(150);
        progressTo0.setInterpolator(new DecelerateInterpolator());
        progressTo0.start();
        swipeBar.clearAnimation();
    }

    /**
     * The bar and text stay hidden after this runs. Only setSwipeOption or setDualSwipeOptions
     * makes them visible again. The action is run without a null check, so the chosen SwipeOption
     * must have its action set.
     */
    private void showConfirmationThen(final Runnable action) {
        swipeBar.setVisibility(INVISIBLE);
        leftColumn.setVisibility(GONE);
        rightColumn.setVisibility(GONE);
        swipeHeader.setVisibility(GONE);
        checkMarkIndicator.setVisibility(VISIBLE);
        AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
        alphaAnim.setDuration(800);
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {

            }

            @Override public void onAnimationEnd(Animation animation) {
                action.run();
            }

            @Override public void onAnimationRepeat(Animation animation) {

            }
        });
        checkMarkIndicator.startAnimation(alphaAnim);
    }


    /**
     * Resets every view's visibility, so a bar left in its confirmation state becomes usable
     * again. The left column is hidden, and starting progress at 0 means only a rightward drag can
     * pass the 85 threshold.
     */
    public void setSwipeOption(SwipeOption option) {
        sliderType = SliderType.SINGLE;
        rightAction = option.getAction();
        rightText.setText(option.getText());
        leftColumn.setVisibility(GONE);
        rightColumn.setVisibility(VISIBLE);
        swipeHeader.setVisibility(VISIBLE);
        checkMarkIndicator.setVisibility(GONE);
        swipeBar.setVisibility(VISIBLE);
        swipeBar.setThumb(i.a(getResources(), R.drawable.ic_swip_right_slider_final, null));
        swipeBar.setProgress(0);
    }

    /**
     * Starting progress at 50 puts the thumb midway between the two thresholds, 15 and 85.
     */
    public void setDualSwipeOptions(SwipeOption leftOption, SwipeOption rightOption) {
        sliderType = SliderType.DUAL;
        leftAction = leftOption.getAction();
        rightAction = rightOption.getAction();
        rightText.setText(rightOption.getText());
        leftText.setText(leftOption.getText());
        leftColumn.setVisibility(VISIBLE);
        rightColumn.setVisibility(VISIBLE);
        checkMarkIndicator.setVisibility(GONE);
        swipeBar.setVisibility(VISIBLE);
        swipeBar.setThumb(i.a(getResources(), R.drawable.ic_swip_both_slider_final, null));
        swipeHeader.setVisibility(VISIBLE);
        swipeBar.setProgress(50);
    }

    /**
     * A chained builder: each setter returns this. The getters are private, but the enclosing
     * class can still read them as a nested class's members.
     */
    public static class SwipeOption {

        private String text;
        private Runnable action;

        private String getText() {
            return text;
        }

        public SwipeOption setText(String text) {
            this.text = text;
            return this;
        }

        private Runnable getAction() {
            return action;
        }

        public SwipeOption setAction(Runnable action) {
            this.action = action;
            return this;
        }
    }

    /**
     * Selects which threshold logic onStopTrackingTouch applies.
     */
    private static enum SliderType {
        SINGLE, DUAL
    }

}
