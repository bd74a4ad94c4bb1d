package com.jalleria.alarm_me.model.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.Distance;

public class RadiusChooserView extends InflatingCustomView {

    /**
     * Starts at the default distance, so getValue returns a usable value before setRadius is ever
     * called.
     */
    private Distance.DistanceState radius = Distance.getDefault().toState();
    private TextView radiusNumberText;
    private TextView radiusUnitsText;

    public RadiusChooserView(Context context) {
        super(context);
    }

    public RadiusChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadiusChooserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void inflateLayout(LayoutInflater inflater) {
        inflater.inflate(R.layout.distance_chooser_layout,this, true);
        radiusNumberText = (TextView) findViewById(R.id.radiusNumber);
        radiusUnitsText = (TextView) findViewById(R.id.radiusUnits);
    }

    public Distance getValue() {
        return radius.toDistance();
    }

    /**
     * Must be called after inflateLayout has run, since it writes straight to the two text views.
     */
    public void setRadius(Distance radius) {
        this.radius.set(radius);
        // Only the whole part of the amount is shown, so 2.7 displays as "2"; getValue still
        // returns the stored amount.
        radiusNumberText.setText((int) this.radius.getAmount().doubleValue() + "");
        radiusUnitsText.setText(this.radius.getUnit().getLabel(getContext()));
    }
}
