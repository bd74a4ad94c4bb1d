/*
 * Shows a radius as a whole number plus a unit label in an inflated layout, and keeps the value in
 * a builder seeded from the default radius. setRadius updates the builder and both labels, and
 * getValue builds a Distance from the builder.
 */
package com.jalleria.alarm_me.model.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.Distance;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.BaseCustomView;
import com.jalleria.alarm_me.util.AppConstants;

public class RadiusChooserView extends BaseCustomView {

    /**
     * Seeded from the default radius, so getValue returns that value until setRadius is first
     * called.
     */
    private Distance.DistanceBuilder radius = Distance.newBuilder().copyFrom(AppConstants.DEFAULT_RADIUS);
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
        // Attaches the layout to this view, so the findViewById calls below can resolve the two
        // labels.
        inflater.inflate(R.layout.distance_chooser_layout,this, true);
        radiusNumberText = (TextView) findViewById(R.id.radiusNumber);
        radiusUnitsText = (TextView) findViewById(R.id.radiusUnits);
    }

    public Distance getValue() {
        return radius.build();
    }

    public void setRadius(Distance radius) {
        this.radius.copyFrom(radius);
        // Only the shown number is truncated toward zero, so 2.7 displays as 2. The text views
        // exist only once inflateLayout has run.
        radiusNumberText.setText((int) this.radius.getValue().doubleValue() + "");
        radiusUnitsText.setText(this.radius.getUnit().getLabel(getContext()));
    }
}
