/*
 * A circular toggle button: the constructor inflates a 45 dp square layout, shows the unchecked
 * icon and appends itself to the given layout. Each tap flips the checked state, swapping
 * background and icon, and then tells the ActivationListener the new state. Calling setChecked
 * directly only changes the look and never notifies. setMargins and setRightMargin return the
 * button so calls can be chained.
 */
package com.jalleria.alarm_me.activities.alarmactivity.musicselection;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.scheduler.ActivationListener;
import com.jalleria.alarm_me.util.DimensionUtils;

public class SelectorButton {
    private final int uncheckedIcon;
    private final int checkedIcon;
    private final View root;
    private final AppCompatImageView iconView;

    private boolean checked = false;

    private ActivationListener changeListener;

    SelectorButton(final ViewGroup mainLayout, final int uncheckedIcon, final int checkedIcon) {
        root = ((LayoutInflater) mainLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.circle_checkbox_layout, null);

        // 45 dp is converted to pixels so the button keeps the same physical size across screen
        // densities.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int)DimensionUtils.dpToPx(root.getContext(),45),
                (int)DimensionUtils.dpToPx(root.getContext(),45));
        root.setLayoutParams(params);

        // The state is flipped before the listener runs, so onActivationChanged receives the new
        // value; with no listener set, only the look changes.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //flip current value
                setChecked(!isChecked());
                if(changeListener != null)
                    changeListener.onActivationChanged(isChecked());
            }
        });
        iconView = (AppCompatImageView) root.findViewById(R.id.checkBoxIcon);

        this.uncheckedIcon = uncheckedIcon;
        this.checkedIcon = checkedIcon;

        // Applies the unchecked background and icon before the view is added to the layout.
        setChecked(false);
        mainLayout.addView(root);
    }

    void setChangeListener(ActivationListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Sets only the right margin and zeroes the other three.
     */
    SelectorButton setRightMargin(int margin) {
        return setMargins(0, 0, margin, 0);
    }

    /**
     * Values are in dp and converted to pixels; the new params keep the current width and height
     * and replace any earlier margins.
     */
    SelectorButton setMargins(int left, int top, int right, int bottom) {
        root.getLayoutParams();
        LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(
                (root.getLayoutParams()).width,
                root.getLayoutParams().height);

        margins.setMargins(
                (int)DimensionUtils.dpToPx(root.getContext(), left),
                (int)DimensionUtils.dpToPx(root.getContext(), top),
                (int)DimensionUtils.dpToPx(root.getContext(), right),
                (int)DimensionUtils.dpToPx(root.getContext(), bottom)
        );
        root.setLayoutParams(margins);

        return this;
    }

    boolean isChecked() {
        return checked;
    }

    void setChecked(boolean checked) {
        if(checked) {
            root.setBackgroundResource(R.drawable.selected_radio_button);
            iconView.setImageResource(checkedIcon);
            this.checked = true;
        }
        else {
            root.setBackgroundResource(R.drawable.unselected_radio_button);
            iconView.setImageResource(uncheckedIcon);
            this.checked = false;
        }
    }
}
