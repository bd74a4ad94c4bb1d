/*
 * Fills a three-part alarm summary from an Alarm: two FancyDescriptionViews for the location and
 * radius text, and a NotificationSelectionView for the alert-type indicators. The child views are
 * looked up once when the layout is inflated, so setAlarm only writes into them.
 */
package com.jalleria.alarm_me.model.custom_view.custom_normal_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.alarm.Alarm;

/**
 * Summary row of an alarm: location, radius and alert-type indicators.
 */
public class AlarmSimpleSummaryView extends BaseCustomView {

    private FancyDescriptionView locationDescriptionView;
    private FancyDescriptionView radiusView;
    private NotificationSelectionView notificationView;

    public AlarmSimpleSummaryView(final Context context) {
        super(context);
    }

    public AlarmSimpleSummaryView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AlarmSimpleSummaryView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void inflateLayout(LayoutInflater inflater) {
        inflater.inflate(R.layout.alarm_simple_summary_view, this);

        locationDescriptionView = (FancyDescriptionView) findViewById(R.id.locationDescription);
        radiusView = (FancyDescriptionView) findViewById(R.id.radius);
        notificationView = (NotificationSelectionView) findViewById(R.id.notificationSelectionView);
    }

    /**
     * Requires a non-null alarm with a location, radius and alert types. The location is shown
     * through its toString and the radius through a context-aware display string.
     */
    public void setAlarm(final Alarm alarm, final boolean useLightIcons) {
        locationDescriptionView.setText(alarm.getLocation().toString());
        radiusView.setText(alarm.getRadius().toDisplayString(getContext()));
        // useLightIcons is passed through to the indicators together with the alert types.
        notificationView.updateIndicators(alarm.getAlertTypes(), useLightIcons);
    }
}
