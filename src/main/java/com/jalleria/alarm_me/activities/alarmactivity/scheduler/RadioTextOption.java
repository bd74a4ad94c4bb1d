/*
 * Builds a tappable text option from an inflated layout, adds it to the given parent and keeps a
 * selected flag that sets its background and text color. Each tap flips the flag and then tells an
 * optional listener the new state. Nothing here deselects other options, so any one-of-many
 * behaviour has to come from whoever owns several options. Margins are given in dp and converted
 * to pixels.
 */
package com.jalleria.alarm_me.activities.alarmactivity.scheduler;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.util.DimensionUtils;

public class RadioTextOption {
    private final int unselectedColor;
    private final int selectedColor;
    private final View root;

    private ActivationListener listener;
    private TextView label;
    private boolean selected;

    @SuppressWarnings({"DefaultLocale", "ConstantConditions"})
    public RadioTextOption(ViewGroup parent, String optionText) {
        this.unselectedColor = Color.WHITE;
        this.selected = false;
        this.selectedColor = ContextCompat.getColor(parent.getContext(), R.color.alarm_me_dark_accent3);
        LayoutInflater layoutInflater = (LayoutInflater) parent
                .getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the view is not attached yet; the layout params are set
        // explicitly below, and the view is only added to the parent at the end of the
        // constructor.
        this.root = layoutInflater.inflate(R.layout.innertext_checkbox_layout, null);
        // Width wraps the text and height is 45 dp converted to pixels. The weight of 1 makes
        // options in the same LinearLayout share the leftover space equally along its orientation.
        root.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) DimensionUtils.dpToPx(root.getContext(), 45), 1.0f
        ));
        this.label = root.findViewById(R.id.text);
        this.label.setText(optionText);

        this.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is toggled before the listener runs, so the listener receives the new
                // state. Tapping an option that is already selected deselects it.
                setSelected(!isSelected());
                if (listener != null) {
                    listener.onActivationChanged(isSelected());
                }
            }
        });
        // Applies the unselected background and white text at start, because the field default
        // alone does not style the view.
        setSelected(false);
        parent.addView(this.root);
    }

    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Only updates the look and the flag and never calls the listener. Changes made from code are
     * silent, and only taps notify.
     */
    @SuppressWarnings("SameParameterValue")
    void setSelected(boolean selected) {
        if (selected) {
            root.setBackgroundResource(R.drawable.selected_text_radio_button);
            this.label.setTextColor(this.selectedColor);
            this.selected = true;
        } else {
            root.setBackgroundResource(R.drawable.unselected_text_radio_button);
            this.label.setTextColor(this.unselectedColor);
            this.selected = false;
        }
    }

    void setListener(ActivationListener activationListener) {
        this.listener = activationListener;
    }

    RadioTextOption setRightMargin(int dps) {
        return setMargins(0, 0, dps, 0);
    }

    /**
     * Builds new params from the current width and height only, so any margins set earlier are
     * replaced rather than merged. Each value is in dp, converted with DimensionUtils.dpToPx and
     * truncated to int.
     */
    RadioTextOption setMargins(int left, int top, int right, int bottom) {
        root.getLayoutParams();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                root.getLayoutParams().width,
                root.getLayoutParams().height
        );
        params.setMargins(
                (int) DimensionUtils.dpToPx(root.getContext(), left),
                (int) DimensionUtils.dpToPx(root.getContext(), top),
                (int) DimensionUtils.dpToPx(root.getContext(), right),
                (int) DimensionUtils.dpToPx(root.getContext(), bottom)
        );
        this.root.setLayoutParams(params);
        return this;
    }
}
