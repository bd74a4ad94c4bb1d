/*
 * Shows a read-only summary of an alarm being built and offers continue, save and start actions.
 * showAlarm renders the builder's current state and keeps the builder. Each button then passes
 * that same builder to the matching Listener method, so the caller decides what each action does
 * with it.
 */
package com.jalleria.alarm_me.model.custom_view.custom_coordinator_views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.AlarmSimpleSummaryView;

public final class QuickCreateAlarmSummaryView extends StyleableCoordinatorView {
    private AlarmSimpleSummaryView summaryView;
    private View startButton;
    private View saveButton;
    private View continueButton;
    private Alarm.AlarmBuilder alarmBuilder;

    private Listener listener;

    public QuickCreateAlarmSummaryView(Context context) {
        super(context);
    }

    public QuickCreateAlarmSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickCreateAlarmSummaryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void inflateLayout(LayoutInflater layoutInflater) {
        layoutInflater.inflate(R.layout.quick_create_alarm_summay_layout, this);

        summaryView = (AlarmSimpleSummaryView) findViewById(R.id.alarmSimpleSummaryView);

        startButton = findViewById(R.id.start);
        saveButton = findViewById(R.id.save);
        continueButton = findViewById(R.id.continueConfiguration);

        // One handler for the three buttons, chosen by view id; other ids do nothing.
        final ClickHandler clickHandler = new ClickHandler();
        continueButton.setOnClickListener(clickHandler);
        saveButton.setOnClickListener(clickHandler);
        startButton.setOnClickListener(clickHandler);
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /**
     * The summary is drawn from a fresh build at call time; the builder is stored only after build
     * returns, so a throwing build leaves the previous builder in place.
     */
    public void showAlarm(Alarm.AlarmBuilder alarmBuilder) {
        summaryView.setAlarm(alarmBuilder.build(), true);
        this.alarmBuilder = alarmBuilder;
    }

    /**
     * Each callback receives the builder that was last shown.
     */
    public interface Listener {
        void onContinue(Alarm.AlarmBuilder alarmBuilder);

        void onSave(Alarm.AlarmBuilder alarmBuilder);

        void onStart(Alarm.AlarmBuilder alarmBuilder);
    }

    /**
     * Until showAlarm runs, the stored builder is null, and that null is what the listener
     * receives.
     */
    private final class ClickHandler implements OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.continueConfiguration:
                    listener.onContinue(alarmBuilder);
                    break;
                case R.id.save:
                    listener.onSave(alarmBuilder);
                    break;
                case R.id.start:
                    listener.onStart(alarmBuilder);
                    break;
            }
        }
    }
}
