package com.jalleria.alarm_me.model.custom_view.custom_normal_views.slidebars;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A seek bar that only moves when its thumb is dragged: a touch that starts off the thumb is
 * ignored, so a tap on the track cannot jump to the end.
 */
public class SlideOnlySeekBar extends AppCompatSeekBar {

    public SlideOnlySeekBar(Context context) {
        super(context);
    }

    public SlideOnlySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the first touch is checked. Returning false on ACTION_DOWN drops the rest of that
        // gesture, so a drag that starts on the thumb goes on as usual.
        if (event.getAction() == MotionEvent.ACTION_DOWN && getThumb() != null) {
            Rect thumb = getThumb().getBounds();
            // Moves the touch x into the thumb drawable's space: drop the left padding, then add
            // the thumb offset.
            float x = event.getX() - getPaddingLeft() + getThumbOffset();
            if (x < thumb.left || x > thumb.right) {
                return false;
            }
        }
        return super.onTouchEvent(event);
    }
}
