/*
 * Shows three alert indicators, vibrate, headphone and speaker, each switched between its normal
 * icon at full opacity and an alternate icon at half opacity according to which alert types are
 * selected. The icons are looked up in inflateLayout, which must run before updateIndicators is
 * called.
 */
package com.jalleria.alarm_me.model.custom_view.custom_normal_views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.enums.AudioRoute;

import java.util.List;

public class NotificationSelectionView extends BaseCustomView {
    private AppCompatImageView vibrateIndicator;
    private AppCompatImageView headphoneIndicator;
    private AppCompatImageView speakerIndicator;

    public NotificationSelectionView(Context context) {
        super(context);
    }

    public NotificationSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationSelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void inflateLayout(LayoutInflater inflater) {
        // The layout must contain the three indicator ids as AppCompatImageView, or the casts
        // fail.
        inflater.inflate(R.layout.notification_selection_view, this);
        vibrateIndicator = ((AppCompatImageView) findViewById(R.id.vibrateIndicatorIcon));
        headphoneIndicator = (AppCompatImageView) findViewById(R.id.headphoneIndicatorIcon);
        speakerIndicator = (AppCompatImageView) findViewById(R.id.speakerIndicatorIcon);
    }

    /**
     * Each alert type is checked on its own, so any mix can be on. useLightIcons is passed on to
     * pick the icon set; the list must not be null.
     */
    public void updateIndicators(List<AlertType> selectedAlertTypes, boolean useLightIcons) {
        // A selected type gets the route's normal icon at alpha 1, an unselected one the alternate
        // icon at alpha 0.5. The speaker alert type maps to the SPEAKERS audio route.
        if (selectedAlertTypes.contains(AlertType.VIBRATE)) {
            vibrateIndicator.setImageResource(AudioRoute.VIBRATE.getIconRes(useLightIcons));
            vibrateIndicator.setAlpha(1.0f);
        } else {
            vibrateIndicator.setImageResource(AudioRoute.VIBRATE.getAltIconRes(useLightIcons));
            vibrateIndicator.setAlpha(0.5f);
        }

        if (selectedAlertTypes.contains(AlertType.HEADPHONE)) {
            headphoneIndicator.setImageResource(AudioRoute.HEADPHONE.getIconRes(useLightIcons));
            headphoneIndicator.setAlpha(1.0f);
        } else {
            headphoneIndicator.setImageResource(AudioRoute.HEADPHONE.getAltIconRes(useLightIcons));
            headphoneIndicator.setAlpha(0.5f);
        }

        if (selectedAlertTypes.contains(AlertType.SPEAKER)) {
            speakerIndicator.setImageResource(AudioRoute.SPEAKERS.getIconRes(useLightIcons));
            speakerIndicator.setAlpha(1.0f);
        } else {
            speakerIndicator.setImageResource(AudioRoute.SPEAKERS.getAltIconRes(useLightIcons));

            speakerIndicator.setAlpha(0.5f);
        }
    }
}
