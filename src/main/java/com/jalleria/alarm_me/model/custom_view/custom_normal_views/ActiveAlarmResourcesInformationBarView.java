/*
 * Top status bar that shows how many alarms are active and a GPS signal icon, slid vertically in
 * and out by a ShowHideAnimator acting on its translationY. Inflation fills in the defaults: the
 * not-available count text and the no-signal icon. Callers then update the count and GPS state and
 * call show() or hide().
 */
package com.jalleria.alarm_me.model.custom_view.custom_normal_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.message.ShowHideAnimator;

public class ActiveAlarmResourcesInformationBarView extends BaseCustomView {

    private static final Logger logger = new Logger(ActiveAlarmResourcesInformationBarView.class);
    private final ShowHideAnimator translationAnimator;
    private TextView activeAlarmsCountView;
    private ImageView gpsIconView;

    public ActiveAlarmResourcesInformationBarView(final Context context) {
        this(context, null);
    }

    public ActiveAlarmResourcesInformationBarView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActiveAlarmResourcesInformationBarView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // The animator is given 0 and the negated bar height. For example, a 48 px dimension gives
        // 0 and -48, and the bar starts at -48, lifted one bar height above its laid-out place.
        final float moveDistance = getContext().getResources().getDimensionPixelSize(R.dimen.active_alarm_resource_information_height) * 1.0f;
        final float hiddenYValue = -1.0f * moveDistance;

        translationAnimator = new ShowHideAnimator(new ShowHideAnimator.ShowHideTarget() {

            @Override
            public float getValue() {
                // The animator reads and writes only the vertical translation, so the bar's layout
                // position is left untouched.
                return getTranslationY();
            }

            @Override
            public void setValue(final float value) {
                setTranslationY(value);
            }

            @Override
            public Class getLogTag() {
                return ActiveAlarmResourcesInformationBarView.class;
            }
        }, moveDistance + hiddenYValue, hiddenYValue);
        setTranslationY(hiddenYValue);
    }

    @Override
    protected void inflateLayout(final LayoutInflater inflater) {
        inflater.inflate(R.layout.active_alarm_top_bar_status_layout, this, true);
        activeAlarmsCountView = (TextView) findViewById(R.id.activeAlarmsCount);
        // Starts with the not-available text, since 0 falls into the no-count branch.
        setActiveAlarmsCount(0);

        gpsIconView = (ImageView) findViewById(R.id.gpsIcon);
        setGPSStatus(AlarmHereService.GpsSignalState.GpsSignalStatus.NO_SIGNAL);
    }

    public void setActiveAlarmsCount(final int activeAlarmsCount) {
        // Zero or negative counts show the abbreviated not-available string, and positive counts
        // show the number itself.
        if(activeAlarmsCount <= 0) {
            activeAlarmsCountView.setText(R.string.not_available_abriv);
        } else {
            activeAlarmsCountView.setText(activeAlarmsCount + "");
        }
    }

    public void show() {
        translationAnimator.show();
    }

    public void hide() {
        translationAnimator.hide();
    }

    public void setGPSStatus(final AlarmHereService.GpsSignalState.GpsSignalStatus status) {
        // Each GpsSignalStatus carries its own icon resource.
        gpsIconView.setImageResource(status.getIcon());
    }
}
