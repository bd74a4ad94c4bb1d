/*
 * A slide-to-confirm bar in which the position where the user releases the seek bar decides which
 * configured action runs. setSwipeOption puts it in single mode, with the thumb at 0 and the right
 * action at progress 85 or more. setDualOptions puts it in dual mode, with the thumb at 50, the
 * left action at 15 or less and the right action at 85 or more. A release anywhere else animates
 * the thumb back to its start. On confirm, the bar and labels are hidden, a check mark fades in,
 * and the action runs when the fade ends; one of the two setters must be called before the first
 * release.
 */
package com.jalleria.alarm_me.model.custom_view.custom_normal_views.slidebars;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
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
    private SlideOnlySeekBar seekBar;
    private TextView leftText;
    private TextView rightText;
    private View leftColumn;
    private View rightColumn;
    private View swipeHeader;
    private View checkMarkIndicator;
    /**
     * Null until setSwipeOption or setDualOptions runs; the release handler reads it to pick the
     * thresholds.
     */
    private SlideType slideType;
    /**
     * Only used in DUAL mode; SINGLE mode confirms through rightAction alone.
     */
    private Runnable leftAction;
    private Runnable rightAction;

    public DismissAlarmSliderBar(Context context) {
        this(context, null);
    }

    public DismissAlarmSliderBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DismissAlarmSliderBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.dissmiss_slidable_bar, this, true);
        checkMarkIndicator = findViewById(R.id.checkMarkGoodIndicator);
        leftColumn = findViewById(R.id.leftTextColumn);
        rightColumn = findViewById(R.id.rightTextColumn);
        swipeHeader = findViewById(R.id.swipeTextHeader);
        rightText = (TextView) findViewById(R.id.rightText);
        leftText = (TextView) findViewById(R.id.leftText);
        seekBar = (SlideOnlySeekBar) findViewById(R.id.swipableBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A release before either setter has been called has no thresholds to apply, so it
                // fails loudly.
                if (slideType == null) {
                    throw new RuntimeException("null type");
                }
                switch (slideType) {
                    case SINGLE:
                        // Releasing at 90 confirms the right action, while releasing at 60 snaps
                        // back to 0, the start position set by setSwipeOption.
                        if (seekBar.getProgress() >= 85) {
                            animateConfirm(rightAction);
                        } else {
                            animateProgress(0);
                        }
                        break;
                    case DUAL:
                        // Releasing at 10 confirms left, 90 confirms right, and 40 snaps back to
                        // the centre value 50 set by setDualOptions.
                        if (seekBar.getProgress() <= 15) {
                            animateConfirm(leftAction);
                        } else if (seekBar.getProgress() >= 85) {
                            animateConfirm(rightAction);
                        } else {
                            animateProgress(50);
                        }
                        break;
                    default:
                        throw new UnsupportedOperationException(
                                "Need to handle type: " + slideType.toString());
                }
            }
        });
    }

    /**
     * ObjectAnimator drives the bar's "progress" property through setProgress, moving it from the
     * current value to the target over 150 ms and slowing toward the end.
     */
    private void animateProgress(int target) {
        ObjectAnimator animation = ObjectAnimator.ofInt(seekBar, "progress",
                seekBar.getProgress(), target);
        animation.setDuration(150);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
        seekBar.clearAnimation();
    }

    /**
     * The action runs in onAnimationEnd, so it fires about 800 ms after the release; the option's
     * action must be non-null or run() throws at that point.
     */
    private void animateConfirm(final Runnable action) {
        seekBar.setVisibility(View.INVISIBLE);
        leftColumn.setVisibility(View.GONE);
        rightColumn.setVisibility(View.GONE);
        swipeHeader.setVisibility(View.GONE);
        checkMarkIndicator.setVisibility(View.VISIBLE);
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(800);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                action.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        checkMarkIndicator.startAnimation(fadeIn);
    }

    /**
     * Shows only the right label and resets progress to 0, the same value a failed single-mode
     * swipe returns to.
     */
    public void setSwipeOption(SlideOption option) {
        slideType = SlideType.SINGLE;
        rightAction = option.getAction();
        rightText.setText(option.getText());
        leftColumn.setVisibility(View.GONE);
        rightColumn.setVisibility(View.VISIBLE);
        swipeHeader.setVisibility(View.VISIBLE);
        checkMarkIndicator.setVisibility(View.GONE);
        seekBar.setVisibility(VISIBLE);
        // The thumb drawable differs between modes; it is reloaded on every call so switching
        // modes swaps the icon.
        Drawable drawable = VectorDrawableCompat.create(getResources(),
                R.drawable.ic_swip_right_slider_final, null);
        seekBar.setThumb(drawable);
        seekBar.setProgress(0);
    }

    /**
     * Both labels and actions are taken from the two options, and progress 50 centres the thumb
     * between the left and right thresholds.
     */
    public void setDualOptions(SlideOption leftOption, SlideOption rightOption) {
        slideType = SlideType.DUAL;
        leftAction = leftOption.getAction();
        rightAction = rightOption.getAction();
        rightText.setText(rightOption.getText());
        leftText.setText(leftOption.getText());
        leftColumn.setVisibility(View.VISIBLE);
        rightColumn.setVisibility(View.VISIBLE);
        checkMarkIndicator.setVisibility(View.GONE);
        seekBar.setVisibility(VISIBLE);
        Drawable drawable = VectorDrawableCompat.create(getResources(),
                R.drawable.ic_swip_both_slider_final, null);
        seekBar.setThumb(drawable);
        swipeHeader.setVisibility(View.VISIBLE);
        seekBar.setProgress(50);
    }

    private enum SlideType {
        SINGLE, DUAL
    }

    /**
     * A fluent holder for a label and an action; its getters are private but the enclosing bar can
     * still read them as a nested class.
     */
    public static class SlideOption {
        private String text;
        private Runnable action;

        private String getText() {
            return text;
        }

        public SlideOption withText(String text) {
            this.text = text;
            return this;
        }

        private Runnable getAction() {
            return action;
        }

        public SlideOption withAction(Runnable action) {
            this.action = action;
            return this;
        }
    }
}
