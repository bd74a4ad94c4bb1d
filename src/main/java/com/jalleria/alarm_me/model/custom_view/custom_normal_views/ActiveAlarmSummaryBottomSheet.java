/*
 * Bottom sheet summarising one active alarm: its name, distance, ringtone and alert-type icons,
 * plus buttons that report the shown alarm's id to a SheetListener. Its BottomSheetBehavior is
 * supplied from outside through setBottomSheetBehaviour, which must run before showAlarm, hide,
 * the animator or any click, since each of them reads it. showAlarm fills the views and then
 * drives the peek height between 0 and peekHeight through a ShowHideAnimator. hide collapses the
 * sheet first when needed. Every peek or slide change is turned into a pixel height and passed to
 * SheetListener.onSlide, so callers can follow the sheet's top.
 */
package com.jalleria.alarm_me.model.custom_view.custom_normal_views;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmInfo;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.util.DimensionUtils;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.message.ShowHideAnimator;

public class ActiveAlarmSummaryBottomSheet extends BaseCustomView {

    private final Logger logger = new Logger(ActiveAlarmSummaryBottomSheet.class);

    /**
     * Registered on the behavior in setBottomSheetBehaviour; it finishes deferred hides and keeps
     * the arrow in step with the sheet state.
     */
    private final SheetCallback sheetCallback = new SheetCallback();

    /**
     * Null until setBottomSheetBehaviour is called.
     */
    private BottomSheetBehavior sheetBehavior;

    private TextView alarmNameView;
    private TextView mediaTitleView;
    private TextView distanceView;
    private View mediaFileNameView;
    private ImageView expandArrowView;
    private AppCompatImageView vibrateIcon;
    private AppCompatImageView headphoneIcon;
    private AppCompatImageView speakerIcon;

    private View expandButton;
    private View editButton;
    private View stopButton;

    private ShowHideAnimator sheetAnimator;
    private int peekHeight;
    /**
     * Set when hide() has to collapse an expanded sheet first; the callback then finishes the hide
     * once COLLAPSED is reached.
     */
    private boolean pendingHide = false;
    private SheetListener listener;
    /**
     * Holds NO_ALARM_ID when nothing is shown. It is set last in setInformation, reset by hide(),
     * and checked before the spotlight and focus clicks are forwarded.
     */
    private int alarmIdBeingShown = Alarm.AlarmBuilder.NO_ALARM_ID;

    public ActiveAlarmSummaryBottomSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public ActiveAlarmSummaryBottomSheet(Context context) {
        this(context, null);
    }

    public ActiveAlarmSummaryBottomSheet(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void inflateLayout(LayoutInflater inflater) {

        inflater.inflate(R.layout.active_alarm_information_view,this);
        alarmNameView = (TextView) findViewById(R.id.alarmName);
        distanceView = (TextView) findViewById(R.id.distance);
        expandArrowView = (ImageView) findViewById(R.id.expandArrow);
        expandButton = findViewById(R.id.expandArrowButton);
        mediaTitleView = (TextView) findViewById(R.id.mediaTitle);
        mediaFileNameView = findViewById(R.id.media_file_name);
        vibrateIcon = (AppCompatImageView) findViewById(R.id.vibrateIndicatorIcon);
        headphoneIcon = (AppCompatImageView) findViewById(R.id.headphoneIndicatorIcon);
        speakerIcon = (AppCompatImageView) findViewById(R.id.speakerIndicatorIcon);
        editButton = findViewById(R.id.editAlarmButton);
        stopButton = findViewById(R.id.stopAlarmButton);
        // The full peek height of 137 dp, converted to pixels for the current screen density.
        peekHeight = (int) DimensionUtils.dpToPx(getContext(),137);

        // The animated value is the behavior's peek height itself, cast to whole pixels. Each step
        // is reported to the listener so callers can move along with the sheet.
        sheetAnimator = new ShowHideAnimator(new ShowHideAnimator.ShowHideTarget() {
            @Override
            public float getValue() {
                return sheetBehavior.getPeekHeight();
            }

            @Override
            public void setValue(float value) {
                int sheetHeight = (int) value;
                sheetBehavior.setPeekHeight(sheetHeight);
                if(listener != null) {
                    listener.onSlide((float) sheetHeight);
                }
            }

            @Override
            public Class getLogTag() {
                return ActiveAlarmSummaryBottomSheet.class;
            }
        }, peekHeight, 0.0f);

        View.OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logInfo("on click id: " + v.getId());
                switch (v.getId()) {
                    // The arrow button toggles between expanded and collapsed. While dragging,
                    // settling or hidden, a tap does nothing, so a tap during the settle animation
                    // cannot reverse it.
                    case R.id.expandArrowButton:
                        logger.logInfo("STATE : " +  sheetBehavior.getState());
                        switch (sheetBehavior.getState()) {
                            case BottomSheetBehavior.STATE_EXPANDED:
                                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                break;
                            case BottomSheetBehavior.STATE_COLLAPSED:
                                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                                break;
                            case BottomSheetBehavior.STATE_DRAGGING:
                            case BottomSheetBehavior.STATE_HIDDEN:
                            case BottomSheetBehavior.STATE_SETTLING:
                            default:
                                // any other state is left as it is
                                break;
                        }
                        break;
                    // Both location actions need a listener and a shown alarm; otherwise the tap
                    // is dropped.
                    case R.id.focusWithLocation:
                        if(listener == null) {
                            return;
                        }
                        if(ActiveAlarmSummaryBottomSheet.this.alarmIdBeingShown == Alarm.AlarmBuilder.NO_ALARM_ID) {
                            return;
                        }
                        listener.onFocusWithLocation(ActiveAlarmSummaryBottomSheet.this.alarmIdBeingShown);
                        break;
                    case R.id.spotlight:
                        if(listener == null) {
                            return;
                        }
                        if(ActiveAlarmSummaryBottomSheet.this.alarmIdBeingShown == Alarm.AlarmBuilder.NO_ALARM_ID) {
                            return;
                        }
                        listener.onSpotlight(ActiveAlarmSummaryBottomSheet.this.alarmIdBeingShown);
                        break;
                    default:
                        break;
                }
            }
        };

        // Edit and stop are wired later in setInformation, because their listener captures the
        // alarm being shown.
        expandButton.setOnClickListener(clickListener);
        findViewById(R.id.spotlight).setOnClickListener(clickListener);
        findViewById(R.id.focusWithLocation).setOnClickListener(clickListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private void updateArrow() {
        // Points the arrow to -90 degrees when collapsed and 90 when expanded; any other state
        // keeps the last rotation.
        if(sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            expandArrowView.setRotation(-90);
        } else if(sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            expandArrowView.setRotation(90);
        }
    }

    private void setInformation(final AlarmInfo alarmInfo) {
        alarmNameView.setText(alarmInfo.getLabel());
        distanceView.setText(alarmInfo.getDistanceText());
        // The media row is shown only for alert types that use audio output. INVISIBLE rather than
        // GONE keeps its space in the layout.
        if (AlertType.usesAudioOutput(alarmInfo.getAlertTypes())) {
            mediaTitleView.setText(alarmInfo.getRingtoneName());
            mediaFileNameView.setVisibility(VISIBLE);
        } else {
            mediaFileNameView.setVisibility(INVISIBLE);
        }
        // Each of the three alert icons uses its light variant when that alert type is selected
        // and its dark variant otherwise.
        if(alarmInfo.getAlertTypes().contains(AlertType.VIBRATE)) {
            vibrateIcon.setImageResource(AlertType.VIBRATE.getLightIcon());
        } else {
            vibrateIcon.setImageResource(AlertType.VIBRATE.getDarkIcon());
        }
        if(alarmInfo.getAlertTypes().contains(AlertType.HEADPHONE)) {
            headphoneIcon.setImageResource(AlertType.HEADPHONE.getLightIcon());
        } else {
            headphoneIcon.setImageResource(AlertType.HEADPHONE.getDarkIcon());
        }
        if(alarmInfo.getAlertTypes().contains(AlertType.SPEAKER)) {
            speakerIcon.setImageResource(AlertType.SPEAKER.getLightIcon());
        } else {
            speakerIcon.setImageResource(AlertType.SPEAKER.getDarkIcon());
        }


        // A fresh listener is created on each call and captures this alarmInfo, so edit and stop
        // report the id of the alarm passed most recently.
        View.OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.editAlarmButton:
                        logger.logInfo("edit button");
                        listener.onEdit(alarmInfo.getAlarmId());
                        break;
                    case R.id.stopAlarmButton:
                        logger.logInfo("stop button");
                        listener.onStop(alarmInfo.getAlarmId());
                        break;
                    default:
                        return;
                }
            }
        };

        updateArrow();

        editButton.setOnClickListener(clickListener);
        stopButton.setOnClickListener(clickListener);

        alarmIdBeingShown = alarmInfo.getAlarmId();

    }

    public int getAlarmIdBeingShown () {
        return alarmIdBeingShown;
    }

    public void showAlarm(final AlarmInfo alarmInfo) {
        showAlarm(alarmInfo, null);
    }

    /**
     * Fills the views before starting the animation. The runnable is handed to the animator's
     * showThen and may be null, as the one-argument overload passes.
     */
    public void showAlarm(final AlarmInfo alarmInfo, final Runnable showEndRunnable) {
        setInformation(alarmInfo);
        sheetAnimator.showThen(showEndRunnable);
    }

    /**
     * When the sheet is already collapsed, returns the animator's hide() result. Otherwise it
     * collapses first and returns true, and SheetCallback calls hide() again once COLLAPSED is
     * reached. The shown id is cleared at once in both cases.
     */
    public boolean hide() {
        alarmIdBeingShown = Alarm.AlarmBuilder.NO_ALARM_ID;
        if (sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            return sheetAnimator.hide();
        }

        pendingHide = true;
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        return true;
    }

    public void setBottomSheetBehaviour(BottomSheetBehavior sheetBehavior) {
        this.sheetBehavior = sheetBehavior;
        // The sheet starts with a zero peek height, which is reported to the listener, and in the
        // hidden state; the state callback is attached last.
        this.sheetBehavior.setPeekHeight(0);
        if(listener != null) {
            listener.onSlide((float) this.sheetBehavior.getPeekHeight());
        }
        this.sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        this.sheetBehavior.setBottomSheetCallback(sheetCallback);
    }

    /**
     * onSlide receives the sheet's current visible height in pixels, as computed by the animator
     * target and by SheetCallback. The other methods receive the id of the alarm being shown.
     */
    public interface SheetListener {
        void onSlide(float bottom);
        void onEdit(int alarmId);
        void onStop(int alarmId);
        void onSpotlight(int alarmId);
        void onFocusWithLocation(int alarmId);
    }

    public SheetListener getListener () {
        return listener;
    }

    public void setListener(SheetListener listener) {
        this.listener = listener;
    }

    private final class SheetCallback extends BottomSheetBehavior.BottomSheetCallback {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // The second hide() now finds the sheet collapsed and starts the peek-height
            // animation. pendingHide is cleared afterwards, so later collapses only update the
            // arrow.
            if (pendingHide && newState == BottomSheetBehavior.STATE_COLLAPSED) {
                hide();
                pendingHide = false;
            } else {
                updateArrow();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
            // Interpolates between the peek height and the full height. For a 600 px sheet with a
            // 200 px peek and offset 0.5, the range is 400 and the reported height is 200 + 200 =
            // 400.
            int collapsedHeight = (bottomSheet.getMeasuredHeight() - ActiveAlarmSummaryBottomSheet.this.sheetBehavior.getPeekHeight());
            int bottom = (int) ((float) collapsedHeight * slideOffset) + ActiveAlarmSummaryBottomSheet.this.sheetBehavior.getPeekHeight();
            listener.onSlide((float) bottom);
        }
    }

    public int getCalculatedSheetHeight() {
        int peekHeight =  this.sheetBehavior.getPeekHeight();
        // Gives the full measured height when expanded and the current peek height in every other
        // state.
        if(this.sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            peekHeight = getMeasuredHeight();
        }
        return peekHeight;
    }
}
